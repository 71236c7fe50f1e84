/*
 * Identifies the Connect URI scheme by the fixed name "connect".
 */
package com.prilenex.android.manager.uri.impl;

import com.prilenex.android.manager.uri.UriScheme;

public class ConnectSchemeImpl implements UriScheme {
	protected final String name;
	
	public ConnectSchemeImpl(){
		this.name = "connect";
	}
	
	@Override
	public String getName() {
		return "connect";
	}
}
