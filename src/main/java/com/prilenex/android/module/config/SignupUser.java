/*
 * Returns constant sign-up credentials. The setters and clear ignore their input, so repeated
 * calls always give the same username and password. The server is always null.
 */
package com.prilenex.android.module.config;

import com.prilenex.android.service.connect.UserCredentials;

public class SignupUser implements UserCredentials {
	
	@Override
	public String getPassword() {		
		return "PASSWORD_PLACEHOLDER_2";
	}

	@Override
	public String getUsername() {
		 return "signup.client@example.com";
	}

	@Override
	public void setPassword(String password) {		
	}

	@Override
	public void setUsername(String username) {		
	}

	@Override
	public void clear() { }

    @Override
    public String getServer() {
        return null;
    }

    @Override
    public void setServer(String server) {
    }

}
