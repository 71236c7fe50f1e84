/*
 * Handles account, sign-up and login operations for an operator backed by ConnectService.
 * setDependencies must receive a ConnectOperatorImpl, and every method reaches the service through
 * it. Service callbacks are adapted to the UriOperatorAccounts callback types: accounts become
 * OperatorMeta entries, and sign-up success hands back the credentials used.
 */
package com.prilenex.android.manager.uri.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.service.connect.ConnectService;
import com.prilenex.android.service.connect.SessionManager;
import com.prilenex.android.service.connect.UserCredentials;
import com.prilenex.android.service.connect.dto.ItemDto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectAccountManagerImpl implements UriOperatorAccounts {
	
	private ConnectOperatorImpl operator;
	
	
	/**
	 * Rejects any other operator type with IllegalArgumentException.
	 */
	public void setDependencies(UriOperator operator) {
		if (!(operator instanceof ConnectOperatorImpl)) 
			throw new IllegalArgumentException();
		this.operator = (ConnectOperatorImpl) operator;
	}
	
	public void getAccountViews(final GetAccountViewsCallback callback) {
		ConnectService.GetAccountsCallback internalCallback = new ConnectService.GetAccountsCallback() {
			
			public void onNetworkFailure() {
				callback.onNetworkFailure();
			}
			
			@Override
			public void onGetAccounts(List<ItemDto> accounts) {
				List<OperatorMeta> accountMetaList = new ArrayList<OperatorMeta>();
				for (ItemDto account : accounts) {
					String scheme = account.getId();
					OperatorMeta.Operator type = operator.getOperatorType();
										
					// Each account's id becomes the scheme. The operator's type and the current
					// authenticated user are shared by all entries.
					OperatorMeta opMeta = new OperatorMeta(scheme, type, 0, account.getName(), account.getCreatedBy(), 
							operator.getAccountsManager().getAuthenticatedUser());
					accountMetaList.add(opMeta);
				}
				
				callback.onSuccess(accountMetaList);
			}
		};
		
		operator.getConnectService().getAccounts(internalCallback);
	}
	
	  /**
	   * Reads "userRefId" from the service's user entity and returns null if that lookup throws
	   * JSONException.
	   */
	  public String getAuthenticatedUser() {
		JSONObject authenticatedUserEntity = operator.getConnectService().getAuthenticatedUserEntity();
		String userRefId = null;
		try {
			userRefId = authenticatedUserEntity.getString("userRefId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userRefId;
	  }

	public String getUserName() {
		return operator.getConnectService().getUser().getUsername();
	}

	
	/**
	 * The argument must be a JsonObject holding all six string members, or the read fails. The
	 * email is passed on as the username for the callback.
	 */
	public void signUp(JsonElement parameters, SignupCallback callback) {
		if (!(parameters instanceof JsonObject)) {
			throw new IllegalArgumentException();
		}
		
		JsonObject obj = (JsonObject) parameters;
		// get values from json object
		String firstname = obj.get("firstname").getAsString();
		String lastname = obj.get("lastname").getAsString();
		String password = obj.get("password").getAsString();
		String email = obj.get("email").getAsString();
		String ipAddress = obj.get("ipAddress").getAsString();
		String locale = obj.get("locale").getAsString();
				
		operator.getConnectService().signUp(firstname, lastname, password, email, ipAddress, locale, 
				new InternalSignUpCallback(email, password, callback));
	}
	
	private class InternalSignUpCallback implements ConnectService.SignupCallback {

		private final String username;
		private final String password;
		private final UriOperatorAccounts.SignupCallback callback;
		
		public InternalSignUpCallback(String username, String password, UriOperatorAccounts.SignupCallback callback) {
			this.username = username;
			this.password = password;
			this.callback = callback;
		}
		
		/**
		 * Returns the email and password used for sign-up so the caller can log in with them.
		 */
		public void onSuccess(String response) {
			callback.onSuccess(username,password);
		}
		
		public void onFailure(String response) {
			callback.onFailure(response);
		}
		
		public void onNetworkFailure() {
			callback.onNetworkFailure();
		}

		public void onFailureEmailAdressInUse() {
			callback.onFailureEmailAdressInUse();
		}
		
		public void onFailurePasswordComplexity() {
			callback.onFailurePasswordComplexity();
		}
		
		public void onFailureEmailAddressInvalid() {
			callback.onFailureEmailAddressInvalid();
		}
		
		public void onFailureFirstnameMissing() {
			callback.onFailureFirstnameMissing();
		}
		
		public void onFailureLastnameMissing() {
			callback.onFailureLastnameMissing();
		}
	}

	/**
	 * Logs out first, then gives the service fixed credentials whose setters and clear do nothing
	 * and whose server is null.
	 */
	public void setUser(final String username, final String password, SessionManager.LoginCallback callback) {
		UserCredentials user = new UserCredentials() {
			
			public void setUsername(String username) {
			}
			
			public void setServer(String server) {
			}
			
			public void setPassword(String password) {
			}
			
			public String getUsername() {
				return username;
			}
			
			public String getServer() {
				return null;
			}
			
			public String getPassword() {
				return password;
			}
			
			public void clear() {
			}
		};
		logout();
		operator.getConnectService().setUser(user, callback);
	}
	
	public void logout() {
		operator.getConnectService().logout();
	}
}
