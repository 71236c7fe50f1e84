/*
 * Login event that hands its API response to the BaseEvent base.
 */
package com.prilenex.android.service.connect.impl;

import com.prilenex.android.service.api.impl.ApiResponse;
import com.prilenex.android.service.connect.BaseEvent;

public class LoginEvent extends BaseEvent {
	
	public LoginEvent(ApiResponse response) {
		super(response);
	}
	
}
