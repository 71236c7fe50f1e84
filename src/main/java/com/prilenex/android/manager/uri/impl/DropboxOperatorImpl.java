/*
 * Gives browsing, download and account access to a Dropbox account, and passes changes on to the
 * mutator dispatcher. The Dropbox API is built lazily. The first context change reported by the
 * context manager runs initApi, which builds a session from tokens stored in SharedPreferences and
 * shares the API with the mutator. Until then, get and getFile report cancellation or failure, and
 * getReady and getAuthenticationDetails throw IllegalStateException. Login starts in
 * getAuthenticationDetails, which saves the caller's callback. checkAuth, run on context changes
 * and before each listing, finishes the login, stores the tokens and fires that callback. Each
 * download holds DownloadingState on its URI in the state manager, and progress is reported
 * through it.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.state.impl.DownloadingState;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.service.dropbox.DropboxHelper;
import com.prilenex.android.util.FilenameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DropboxOperatorImpl implements UriOperator {
	private final OperatorMeta.Operator operatorType;

	/**
	 * Null until the first context change runs initApi.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;
	private static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";

	private final String authority;
	private final List<String> extensionFilter;
	private final UriMutatorDispatcher mutatorDispatcher;
	private final String scheme;
	private final Set<String> supportedMimeTypes;
	private final CheckoutManager checkoutManager = new DummyCheckoutManagerImpl();
	private final UriOperatorAccounts accountManager;
	private final UriIndexer indexer;
	private UriContextManager contextManager;
	/**
	 * Saved by getAuthenticationDetails, fired once by checkAuth when login succeeds, then
	 * cleared.
	 */
	private GetReadyCallback getReadyCallback;
	private final LocalStorage tempStorage;

	@Inject
	public DropboxOperatorImpl(
			@Named("TempStorage") LocalStorage tempStorage,
			UriMutatorDispatcher uriMutatorController,
			@Named("Authority") String authority,
			@Named("Scheme") String scheme,
			UriIndexer indexer,
			UriContextManager contextManager,
			UriOperatorAccounts accountManager
	) {
		if (authority == null) {
			throw new NullPointerException();
		}
		this.operatorType = OperatorMeta.Operator.DROPBOX;
		this.tempStorage = tempStorage;
		this.mutatorDispatcher = uriMutatorController;
		this.authority = authority;
		this.scheme = scheme;
		this.indexer = indexer;
		this.contextManager = contextManager;
		this.accountManager = accountManager;
		// Registers this operator with the indexer, context manager and account manager. The
		// context-change listener registered here is what later builds the Dropbox API.
		indexer.setOperator(this);
		getReadyCallback = null;
		contextManager.setDependencies(this);
		contextManager.setContextChangedListener(new OnContextChangeListener());
		accountManager.setDependencies(this);
		this.extensionFilter = new ArrayList<String>();
		// Must exist before setSupportedMimeTypes runs, because that method clears and refills
		// this set.
		this.supportedMimeTypes = new HashSet<String>();
		setSupportedMimeTypes(FilenameUtil.getSupportedMimeTypes());
	}

	@Override
	public boolean exists(Uri source) {
		throw new AbstractMethodError();
	}

	@Override
	public boolean nameExists(Uri parent, String name) {
		throw new AbstractMethodError();
	}

	@Override
	public boolean contentsExists(Uri source) {
		throw new AbstractMethodError();
	}

	@Override
	public boolean isModified(Meta item) {
		throw new AbstractMethodError();
	}

	@Override
	public void get(final Meta item, final Callbacks callbacks) {
		// With no API object no request can be made, so the caller is told the load was cancelled.
		if (mDBApi == null) {
			callbacks.onCancelled();
			return;
		}

		final Uri forLocation = item.getUri();

		Runnable r = new Runnable() {
			public void run() {
				// Get metadata.
				String path = "/" + Meta.getId(forLocation);

				try {
					// Completes any pending login before reading, so the first listing after the
					// login flow stores the new tokens.
					checkAuth();
					DropboxAPI.Entry existingEntry = null;
					// Lists up to 1000 entries with their children. A directory gives its
					// children, each kept only if FilenameUtil.supportedItem accepts it under the
					// extension filter. A file gives itself with an empty child list.
					existingEntry = mDBApi.metadata(path, 1000, null, true, null);


					List<Meta> children = new ArrayList<Meta>();
					Meta baseItem;
					if (existingEntry.isDir) {
						baseItem = DropboxHelper.getMeta(getScheme(), getAuthority(), existingEntry);
						for (DropboxAPI.Entry contents : existingEntry.contents) {
							Meta childItem = DropboxHelper.getMeta(getScheme(), getAuthority(), contents);
							if (FilenameUtil.supportedItem(childItem, getExtensionFilter())) {
								children.add(childItem);
							}
						}

					} else {
						baseItem = DropboxHelper.getMeta(getScheme(), getAuthority(), existingEntry);
					}
					callbacks.onComplete(baseItem, children);
				} catch (DropboxServerException e) {
					// A 404 is reported as the item being missing. Any other server error, or any
					// other Dropbox error, is reported as cancellation.
					if (e.error == DropboxServerException._404_NOT_FOUND) {
						callbacks.onItemNotFound(item);
					} else {
						callbacks.onCancelled();
					}
				} catch (DropboxException e) {
					callbacks.onCancelled();
				}
			}
		};
		Thread t = new Thread(r);
		t.start();

	}

	@Override
	public void getFile(final Meta item, final GetFileCallback callback) {
		if (mDBApi == null) {
			callback.onFailure();
			return;
		}

		final Uri uri = item.getUri();

		UriContextManager mgr = getContextManager();
		final StateManager stateManager = mgr.getStateManager();
		// Only one download per URI at a time, so a second request while DownloadingState is set
		// fails at once. The state is entered on the caller's thread, before the worker starts.
		if (stateManager.hasState(uri, DownloadingState.class)) {
			callback.onFailure();
			return;
		}

		stateManager.enterState(uri, DownloadingState.class);

		Runnable r = new Runnable() {
			public void run() {
				String path = "/" + Meta.getId(uri);

				// The download is written to a uniquely named .tmp file in temporary storage.
				File file = new File(tempStorage.getPath().getPath(), UUID.randomUUID().toString() + ".tmp");
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
					mDBApi.getFile(path, null, out,
							new DbProgressListener(item, callback));
					IOUtils.closeQuietly(out);
					// The state is left on success and on each caught failure, so a later download
					// of the same URI passes the check again.
					stateManager.exitState(uri, DownloadingState.class);
					String fileName = new File(uri.getPath()).getName();
					// The result keeps the Dropbox URI as its identity, takes its MIME type from
					// the file name, and points its location at the temp file.
					FileMeta localItem = new FileMeta(uri, FileMeta.extractMime(fileName));
					localItem.setLocation(Uri.fromFile(file));
					callback.onSuccess(localItem);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					stateManager.exitState(uri, DownloadingState.class);
					callback.onFailureNotFound();
				} catch (DropboxException e) {
					e.printStackTrace();
					stateManager.exitState(uri, DownloadingState.class);
					callback.onFailure();
				} finally {
					IOUtils.closeQuietly(out);
				}


			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	@Override
	public void getAll(Meta item, Callbacks callback) {
		throw new AbstractMethodError();
	}

	@Override
	public CheckoutManager getCheckoutManager() {
		return checkoutManager;
	}

	@Override
	public void clear() {
		// Needs the API to exist. Unlinks the session and stores nulls for both tokens, which
		// removes them in SharedPreferences, so the next session built starts unlinked.
		mDBApi.getSession().unlink();
		storeKeys(null, null);
	}

	@Override
	public void modify(UriCommand command, UriMutator.OnMutateCallback callback, boolean sequential) {
		mutatorDispatcher.execute(command, callback, sequential);
	}

	@Override
	public void edit(Meta item, boolean secure, boolean performRemoteVersionCheck, EditFileCallback callback) {
		throw new AbstractMethodError();
	}

	@Override
	public void finishedEdit(Meta item) {
		//do nothing
	}

	@Override
	public void clearEdit(Uri uri, ClearEditFileCallback callback) {
		throw new AbstractMethodError();
	}

	@Override
	public OperatorMeta.Operator getOperatorType() {
		return operatorType;
	}

	@Override
	public void getReady(GetReadyCallback callback) {
		if (mDBApi == null) {
			throw new IllegalStateException("Operator is not initialized");
		}
		// A linked session means usable tokens; otherwise the caller has to start a login.
		if (mDBApi.getSession().isLinked()) {
			callback.onSuccess();
		} else {
			callback.onLoginCredentialsRequired();
		}
	}

	@Override
	public boolean isLocal(Meta item) {
		return false;
	}

	@Override
	public boolean isLocal(Uri uri) {
		return false;
	}

	@Override
	public String getAuthority() {
		return authority;
	}

	@Override
	public Uri getRoot() {
		return Uri.parse(String.format("%s://%s", getScheme(), "/"));
	}

	@Override
	public UriMutatorDispatcher getMutator() {
		return mutatorDispatcher;
	}

	@Override
	public UriIndexer getIndexer() {
		return indexer;
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public UriContextManager getContextManager() {
		return contextManager;
	}

	@Override
	public void getAuthenticationDetails(Context context, GetReadyCallback callback) {
		if (mDBApi == null) {
			throw new IllegalStateException("Operator has not been initialized");
		}
		try {
			// Unlinking first forces a fresh login, and errors from unlinking are ignored. The
			// callback is not answered here; checkAuth fires it once the login succeeds.
			mDBApi.getSession().unlink();
		}catch(Exception e) {}
		if (!mDBApi.getSession().isLinked()) {
			getReadyCallback = callback;
			mDBApi.getSession().startAuthentication(context);
		}
	}

	@Override
	public UriOperatorAccounts getAccountsManager() {
		return accountManager;
	}

	@Override
	public String getMime(Meta serverItem) {
		String extension = FilenameUtils.getExtension(serverItem.getName());
		// Builds the type from the extension alone: "a.pdf" gives "application/pdf", and a name
		// without an extension gives "application/".
		return "application/" + extension;
	}


	@Override
	public void setServiceStatusListener(ServiceStatusListener listener) {

	}

	@Override
	public boolean hasAuthority(String authority) {
		// A null argument returns false.
		return getAuthority().equals(authority);
	}

	@Override
	public void setExtensionFilter(List<String> extensionFilter) {
		// Extensions are stored lower-cased, and getExtensionFilter returns a read-only view of
		// this list.
		this.extensionFilter.clear();
		for (String ext : extensionFilter) {
			this.extensionFilter.add(ext.toLowerCase());
		}
	}

	@Override
	public List<String> getExtensionFilter() {
		return Collections.unmodifiableList(extensionFilter);
	}

	@Override
	public List<String> getVetos() {
		return Arrays.asList("disallow_duplicates");
	}

	@Override
	public String getUniqueName(String fileName, Uri parentUri, boolean isDirectory) {
		// Returns the name unchanged; no collision check is made here.
		return fileName;
	}

	@Override
	public Set<String> getSupportedMimeTypes() {
		// Returns the live set, so changes made by callers change this operator's set.
		return supportedMimeTypes;
	}

	@Override
	public void setSupportedMimeTypes(Set<String> supportedMimeTypes) {
		this.supportedMimeTypes.clear();
		this.supportedMimeTypes.addAll(supportedMimeTypes);
	}

	@Override
	public UriTasksService getTasksService() {
		return null;
	}

	@Override
	public String getEnvironmentUrl() {
		return null;
	}

	@Override
	public String getPresentableEnvironmentUrl() {
		return null;
	}

	private void initApi() {
		AndroidAuthSession session = buildSession();
		// The cast needs the dispatcher's mutator to be a DropboxMutatorImpl, otherwise
		// ClassCastException is thrown. Handing it the same API object makes mutations use this
		// session.
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		((DropboxMutatorImpl) mutatorDispatcher.getMutator()).setApi(mDBApi);
	}

	private String[] getKeys() {
		// Returns key and secret only when both are stored, otherwise null. It needs a context and
		// throws NullPointerException without one.
		String[] ret = null;
		Context context = contextManager.getContext();
		if (context == null) {
			throw new NullPointerException();
		}
		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		if (key != null && secret != null) {
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
		}
		return ret;
	}

	private void storeKeys(String key, String secret) {
		// Save the access key for later
		Context context = contextManager.getContext();
		if (context == null) {
			throw new NullPointerException();
		}
		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(ACCESS_KEY_NAME, key);
		edit.putString(ACCESS_SECRET_NAME, secret);
		// commit writes the values before it returns.
		edit.commit();
	}

	private void checkAuth() {
		AndroidAuthSession session = mDBApi.getSession();

		// True once the login flow has come back successfully. The saved callback fires before
		// finishAuthentication, and an IllegalStateException from finishing or reading the tokens
		// is ignored.
		if (session.authenticationSuccessful()) {
			if(getReadyCallback != null) {
				getReadyCallback.onSuccess();
				getReadyCallback = null;
			}
			try {
				// Mandatory call to complete the auth
				session.finishAuthentication();

				// Store it locally in our app for later use
				TokenPair tokens = session.getAccessTokenPair();
				storeKeys(tokens.key, tokens.secret);

			} catch (IllegalStateException e) {
			}
		}
	}

	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session;

		String[] stored = getKeys();
		// Stored tokens give a session that is already linked. Without them the session stays
		// unlinked until login.
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
		}

		return session;
	}

	/**
	 * Sends download progress to the state manager as a percentage, and to the caller as raw byte
	 * counts.
	 */
	private class DbProgressListener extends ProgressListener {
				private final GetFileCallback callback;
				private final DownloadingState stateData;
				private final Meta serverItem;
				public DbProgressListener(Meta item, GetFileCallback callback) {
					this.callback = callback;
					this.stateData = new DownloadingState();
					this.serverItem = item;
				}

				@Override
				public long progressInterval() {
					// Interval in milliseconds between progress reports.
					return 1000;
				}

				@Override
				public void onProgress(long progress, long total) {
					// Percentage of the item's recorded size: size 4000 with progress 1000 gives
					// 100 / 4000 * 1000 = 25.
					stateData.setProgress((int)(100 / ((float)serverItem.getSize()) * progress));
					getContextManager().getStateManager().setStateData(serverItem.getUri(), stateData);
					callback.onProgress(progress, total);
				}
			}

	private class OnContextChangeListener implements UriContextManager.ContextChangedListener {
		@Override
		public void onContextChanged(Context context) {
			// The API is built on the first context change, because reading the stored tokens
			// needs a context. Every change then runs checkAuth to finish a login that has come
			// back in the meantime.
			if (mDBApi == null) {
				initApi();
			}
			checkAuth();
		}
	}

}
