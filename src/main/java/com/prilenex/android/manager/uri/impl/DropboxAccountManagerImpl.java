/*
 * Supplies account views for the Dropbox operator. It reports one fixed account tagged with the
 * operator's scheme, while sign-up, login and logout do nothing and the user names are constants.
 * setDependencies must be called before getAccountViews, because that method reads the operator's
 * scheme.
 */
package com.prilenex.android.manager.uri.impl;

import com.google.gson.JsonElement;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.service.connect.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class DropboxAccountManagerImpl implements UriOperatorAccounts {
	private UriOperator remote;
	
	@Override
	public void setDependencies(UriOperator dependency) {
		this.remote = dependency;
	}

	@Override
	public void signUp(JsonElement parameters, SignupCallback callback) {
	}

	@Override
	public void getAccountViews(GetAccountViewsCallback callback) {
		List<String> projections = new ArrayList<String>();
		projections.add("checkinout");
		
		OperatorMeta account = new OperatorMeta(remote.getScheme(),
				OperatorMeta.Operator.DROPBOX,
				0,
				"Dropbox",
				"User",
				"User"
			);
		List<OperatorMeta> accounts = new ArrayList<OperatorMeta>();
		accounts.add(account);
		// The callback always receives exactly one account, and no request is made.
		callback.onSuccess(accounts);
	}

	@Override
	public void setUser(String name, String password,
			SessionManager.LoginCallback callback) {
	}

	@Override
	public void logout() {
	}

	@Override
	public String getUserName() {
		// The user name is empty, while the authenticated user is the constant "User".
		return "";
	}

	@Override
	public String getAuthenticatedUser() {
		return "User";
	}



}
