/*
 * Supplies the fixed URI scheme name "file".
 */
package com.prilenex.android.manager.uri.impl;

import com.prilenex.android.manager.uri.UriScheme;

public class FileSchemeImpl implements UriScheme {
	
	protected final String name;
	
	public FileSchemeImpl() {
		this.name = "file";
	}

	@Override
	public String getName() {
		return "file";
	}
}
