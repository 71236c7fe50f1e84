/*
 * Logout event that carries no response, passing null to BaseEvent.
 */
package com.prilenex.android.service.connect.impl;

import com.prilenex.android.service.connect.BaseEvent;

public class LogoutEvent extends BaseEvent {

	public LogoutEvent() {
		super(null);
	}

}
