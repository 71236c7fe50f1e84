/*
 * Signs in through a temporary operator registered under the id "stub" and turns the accounts it
 * reports into saved account entries. The constructor registers that operator, sets the
 * credentials and calls getReady. ConnectLoginCallback then either requests the account views or
 * removes the stub and reports failure to the caller's callback. GetConnectAccountFoldersCallback
 * removes the stub and adds one OperatorMeta for each scheme the account manager does not yet
 * know. It then starts offline caching of each new account's root, saves username, password and
 * server in preferences, and reports success.
 */
package com.prilenex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.prilenex.android.content.CacheTable;
import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.impl.AccountManagerImpl;
import com.prilenex.android.manager.uri.impl.UriOperatorManagerImpl;
import com.prilenex.android.service.api.impl.AndroidSslConfig;
import com.prilenex.android.service.connect.PreferenceUser;
import com.prilenex.android.service.connect.SessionManager;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.event.EventManager;

public class LoginProcessor {
	private final UriOperatorManager operatorManager;
	private final UriAccountManager accountManager; 
	private final UriOperator.GetReadyCallback callback;
	private final String username;
	private final String password;
	/**
	 * Operator type chosen for this login; it becomes the type of every new account entry, and its
	 * name is saved as the server preference.
	 */
	private final OperatorMeta.Operator operatorType;
	/**
	 * Kept so new accounts can still read the authenticated user after the registered stub has
	 * been removed from the manager.
	 */
	private final UriOperator stubOperator;
	
	Context context;
	
	public LoginProcessor(Activity activity, OperatorMeta.Operator operatorType, String username, String password, UriOperator.GetReadyCallback callback, EventManager eventManager) {
		operatorManager = new UriOperatorManagerImpl(new AndroidSslConfig(), RoboGuice.getInjector(activity));
		accountManager = new AccountManagerImpl(new ContentWrapper(null, activity.getContentResolver()), eventManager);

		// Gives the manager the activity as its context before any operator is created.
		operatorManager.notifyContextChange(activity);
		
		// "stub" is the key that the callbacks later pass to operatorManager.get and remove.
		UriOperator connect = operatorManager.create(operatorType, "stub", "stub", "user", "user");
		operatorManager.register(connect);
		stubOperator = connect;
		
		// The session-level login callbacks are all empty; outcomes reach the caller through
		// getReady instead.
		connect.getAccountsManager().setUser(username, password, new LoginCallback());		
		connect.getReady(new ConnectLoginCallback());
		
		this.callback = callback;
		this.context = activity;
		this.username = username;
		this.password = password;
		this.operatorType = operatorType;
	}
	
	/**
	 * Every handler is empty, so root caching for new accounts is started without waiting for or
	 * reporting its result.
	 */
	public static class OnEmptyCacheEvent implements UriCacheOperator.CacheCallback {
		
		@Override
		public void onSuccess() {
		}
		
		@Override
		public void onProgress(long currentBytes, long totalBytes) {
		}
		
		@Override
		public void onFailureNotFound() {			
		}
		
		@Override
		public void onFailure() {
		}
	}
	
	/**
	 * Every handler is empty, so session login results are ignored here.
	 */
	private class LoginCallback implements SessionManager.LoginCallback {

		@Override
		public void onSuccess(String message) {
		}
		
		@Override
		public void onNoUserCredentials() {
		}
		
		@Override
		public void onNoNetwork() {
		}
		
		@Override
		public void onNetworkError() {
		}

		@Override
		public void onFail(String message) {
		}

	}
	
	class ConnectLoginCallback implements UriOperator.GetReadyCallback {
		public ConnectLoginCallback() {
		}

		@Override
		public void onSuccess() {
			
			// The stub is still registered at this point, so it can be fetched to request the
			// account folders.
			UriOperator connect = operatorManager.get("stub");
			connect.getAccountsManager().getAccountViews(new GetConnectAccountFoldersCallback());
		}

		@Override
		public void onLoginFail() {			
			// Failure paths unregister the stub before forwarding, so no temporary operator is
			// left in the manager.
			UriOperator connect = operatorManager.get("stub");
			operatorManager.remove(connect);
			
			callback.onLoginFail();
		}

		@Override
		public void onNoNetwork() {
			UriOperator connect = operatorManager.get("stub");
			operatorManager.remove(connect);
			
			callback.onNoNetwork();
		}

		@Override
		public void onLoginCredentialsRequired() {
			// Forwarded without removing the stub, which stays registered in the manager.
			callback.onLoginCredentialsRequired();
		}		
	}
	
	class GetConnectAccountFoldersCallback implements UriOperatorAccounts.GetAccountViewsCallback {

		@Override
		public void onSuccess(List<OperatorMeta> items) {
			
			// remove the stub connect operator in the operatorManager
			UriOperator connect = operatorManager.get("stub");
			// The temporary operator may already be gone. The operator created at construction then
			// serves below to read the authenticated user.
			if (connect != null) {
				operatorManager.remove(connect);
			} else {
				connect = stubOperator;
			}
			
			// Schemes already present are skipped, so a repeated login adds no duplicate accounts;
			// an empty list only saves preferences and reports success.
			for (OperatorMeta item : items) {
				String scheme = item.getScheme();
								
				// check whether the item exists already
				if (!accountManager.contains(scheme)) {

					// register a non-stub account entry for this scheme
					OperatorMeta proxy = new OperatorMeta(
							scheme, 
							operatorType, 
							0, 
							item.getName(), 
							item.getOwner(),
							connect.getAccountsManager().getAuthenticatedUser());
					
					accountManager.add(proxy);

					// add a root node
					String uriString = String.format("%s:/%s", scheme, scheme);
					// The root URI repeats the scheme as its path, so scheme "abc" gives
					// "abc:/abc".
					Meta root = CacheTable.getRootMeta(Uri.parse(uriString), scheme);
					
					// cache part
					UriOperator proxyOperator = operatorManager.create(
							proxy.getOperator(), 
							proxy.getScheme(), 
							proxy.getScheme(), 
							proxy.getOwner(), 
							proxy.getAuthenticatedUser());

					// Only operators that support caching get the root marked offline and its meta
					// cached; with any other operator only the account entry is kept.
					if (proxyOperator instanceof UriCacheOperator) {
						UriCacheOperator cacheOp = (UriCacheOperator) proxyOperator;

						cacheOp.setOfflineEnabled(root, true);
						cacheOp.cacheMeta(root, new OnEmptyCacheEvent());
					}
				}
			}
			
			// Saved only after all new accounts are added. The server field holds the enum
			// constant name of operatorType.
			PreferenceUser userPreference = new PreferenceUser();

			userPreference.setPassword(password);
			userPreference.setServer(operatorType.name());
			userPreference.setUsername(username);

			userPreference.savePreferences(context);

			callback.onSuccess();	
		}	

		@Override
		public void onNetworkFailure() {
			// When the folder fetch fails, the stub is removed and the caller is told there is no
			// network.
			UriOperator connect = operatorManager.get("stub");
			operatorManager.remove(connect);
			
			callback.onNoNetwork();
		}
	}
}
