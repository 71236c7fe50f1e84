/*
 * Connects the generic URI operator interface to the Connect remote service. Item lookups, file
 * downloads and session calls go to the injected ConnectService, and its asynchronous callbacks
 * are turned into the operator's callback types. A folder lookup sends two requests, one for the
 * item and one for its children, and a shared callback object merges both answers. A download
 * streams into a temp file and marks the URI with a downloading state in the context's state
 * manager until a terminal callback arrives, which also refuses a second download of the same URI.
 * The context and account managers receive this operator in the constructor, and service status
 * events are passed on to one optional listener.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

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
import com.prilenex.android.service.api.impl.ApiResponse;
import com.prilenex.android.service.connect.ConnectService;
import com.prilenex.android.service.connect.dto.ItemDto;
import com.prilenex.android.util.FilenameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Remote existence and modification checks are answered with constants rather than network calls,
 * so callers see every Connect item as existing and unmodified.
 */
public class ConnectOperatorImpl implements UriOperator, UriOperator.ServiceStatusListener {
	private final LocalStorage tempStorage;
	private final ConnectService itemService;
	private final OperatorMeta.Operator operatorType;
	private final String authority;
	private final UriIndexer indexer;
	private final String scheme;
	private final CheckoutManager checkoutManager;
	private final UriOperatorAccounts accountManager;
	private final UriMutatorDispatcher mutatorDispatcher;
	private final UriTasksService tasksService;
	
	private final UriContextManager contextManager;
	/**
	 * Extensions used to drop unsupported children when a folder is listed; setExtensionFilter
	 * stores them lower-cased.
	 */
	private final List<String> extensionFilter;
	/**
	 * Insertion-ordered set seeded with the MIME types for the two map extensions;
	 * setSupportedMimeTypes refills it in place, so the set reference never changes.
	 */
	private final Set<String> supportedMimeTypes;

	/**
	 * Single optional receiver of passed-on service events; it is null until
	 * setServiceStatusListener is called, and events that arrive before then are dropped.
	 */
	private UriOperator.ServiceStatusListener serviceListener;
	
	@Inject
	public ConnectOperatorImpl(OperatorMeta.Operator operatorType, ConnectService itemService, @Named("TempStorage") final LocalStorage tempStorage, UriMutatorDispatcher mutatorDispatcher, @Named("Authority") String authority, @Named("Scheme") String scheme, UriIndexer indexer, UriOperatorAccounts accountManager, UriContextManager contextManager, UriTasksService tasksService, CheckoutManager checkoutManager) {
		// The authority is required because getRoot, hasAuthority and every item conversion use
		// it, so a null value fails here at once.
		if (authority == null) throw new NullPointerException();
		this.operatorType = operatorType;
		this.itemService = itemService;
		this.tempStorage = tempStorage;
		this.mutatorDispatcher = mutatorDispatcher;
		this.authority = authority;
		this.scheme = scheme;
		this.indexer = indexer;
		this.accountManager = accountManager;
		this.extensionFilter = new ArrayList<String>();
		this.supportedMimeTypes = new LinkedHashSet<String>();
		this.contextManager = contextManager;
		this.checkoutManager = checkoutManager;
		
		// Registers this operator with the context and account managers so they can call back into
		// it, for example for its scheme.
		contextManager.setDependencies(this);
		supportedMimeTypes.add(FilenameUtil.getSupportedMimeTypeForExtension("mmap"));
		supportedMimeTypes.add(FilenameUtil.getSupportedMimeTypeForExtension("xmmap"));
		accountManager.setDependencies(this);
		this.tasksService = tasksService;
	}
	
	@Override
	public UriOperatorAccounts getAccountsManager() {
		return accountManager;
	}
	
	@Override
	public void get(Meta item, final Callbacks callbacks) {
		if (item == null) throw new NullPointerException();
		final String id = item.getId();
		
		// The type comparison ignores case, so "folder" or "Folder" also takes the two-request
		// path.
		if (item.getType().equalsIgnoreCase("FOLDER")) {
			// Folders need both the item itself and its children
			final DualWrappingCallback internalCallback = new DualWrappingCallback(item, callbacks);
			// Both requests share one callback, which reports only after both have answered, in
			// whichever order they arrive.
			getConnectService().getItem(id, internalCallback);
			getConnectService().get(id, internalCallback);
		} else {
			final Meta fileMeta = item;
			ConnectService.GetCallback interalCallback = new ConnectService.GetCallback() {
				
				@Override
				public void onPermissionDenied() {
					callbacks.onPermissionDenied();
				}
				@Override
				public void onItemNotFound() {
					callbacks.onItemNotFound(fileMeta);
				}
				// Network failures and general failures both reach the caller as a cancellation.
				@Override
				public void onNetworkFailure() {
					callbacks.onCancelled();
				}
				@Override
				public void onFailure() {
					callbacks.onCancelled();
				}
				@Override
				public void onGet(List<ItemDto> items) {
					// A file has no children, so the caller receives an empty list with the
					// refreshed item, which is converted using this operator's scheme and
					// authority.
					List<Meta> metaItems = new ArrayList<Meta>();
					Meta item = items.get(0).toMetaItem(scheme, authority);
					callbacks.onComplete(item, metaItems);
				}
			};
			
			getConnectService().getItem(id, interalCallback);
		}
	}
	
	/**
	 * Collects the results of the item request and the children request and
	 * reports to the main callback once both have completed.
	 */
	private class DualWrappingCallback implements ConnectService.GetCallback {
		private final UriOperator.Callbacks mainCallback;
		
		private Meta forItem;
		private Meta parent;
		/**
		 * Counts the answers from the two requests; the result is delivered when the count reaches
		 * two.
		 */
		private int completeCount;
		private boolean permissionDenied;
		/**
		 * Stops the cancellation from being reported twice when both requests hit a network
		 * failure.
		 */
		private boolean cancelled;
		private List<Meta> subItems;
		public DualWrappingCallback(final Meta forItem, final UriOperator.Callbacks mainCallback) {
			this.mainCallback = mainCallback;
			this.forItem = forItem;
			parent = null;
			subItems = new ArrayList<Meta>();
			completeCount = 0;
			permissionDenied = false;
			cancelled = false;
		}
		
		@Override
		public void onGet(List<ItemDto> items) {
			if (items.size() > 0){
				Meta item = items.get(0).toMetaItem(getScheme(), getAuthority());
				// Tells the two answers apart. If the first returned item has the requested URI,
				// it is the folder itself; otherwise the list is taken as the folder's children.
				// For example, the item request returning the folder sets parent, while a children
				// request returning three items, one of which passes the extension filter, adds
				// one sub item.
				if (item.getUri().equals(forItem.getUri())) {
					parent = item;
				} else {
					for (ItemDto itemDto : items) {
						Meta subItem = itemDto.toMetaItem(getScheme(), getAuthority());
						if (FilenameUtil.supportedItem(subItem, getExtensionFilter())){
							subItems.add(subItem);
						}
					}
				}
			}
			
			// An empty list still counts as an answer, so the pair can complete even when nothing
			// came back.
			onComplete();
		}

		private void onComplete() {
			completeCount++;
			// Once both requests have answered, a permission denial takes priority. Next, a folder
			// item that never arrived is reported as not found. Otherwise the folder and its
			// filtered children are delivered.
			if (completeCount > 1) {
				if (permissionDenied) {
					mainCallback.onPermissionDenied();
				} else if (parent == null){
					mainCallback.onItemNotFound(forItem);
				} else {
					mainCallback.onComplete(parent, subItems);
				}
			}
		}
		
		@Override
		public void onFailure() {
			onComplete();
		}
		
		@Override
		public void onItemNotFound() {
			onComplete();
		}

		@Override
		public void onNetworkFailure() {
			// Network failures do not count toward completion. If one request fails this way and
			// the other answers normally, the count stays at one and the main callback hears only
			// the cancellation.
			if (!cancelled){
				mainCallback.onCancelled();
				cancelled = true;
			}
		}

		@Override
		public void onPermissionDenied() {
			permissionDenied = true;
			onComplete();
		}
	}

	/**
	 * Every URI, name and content check returns true without contacting the service.
	 */
	@Override
	public boolean exists(Uri source) {
		return true;
	}
	
	@Override
	public boolean nameExists(Uri parent, String name) {
		return true;
	}

	@Override
	public boolean contentsExists(Uri source) {
		return true;
	}
	
	@Override
	public boolean isModified(Meta item) {
		return false;
	}
	
	@Override
	public void clear() {
		// Clearing the operator logs out of the Connect service session.
		getConnectService().logout();
	}

	@Override
	public void getAuthenticationDetails(Context context,
			GetReadyCallback callback) {
		
	}

	@Override
	public void getFile(final Meta item, final GetFileCallback callback) {
		final Uri uri = item.getUri();
		final StateManager stateManager = getContextManager().getStateManager();
		// A URI already in the downloading state is refused at once, so one URI cannot have two
		// downloads writing the same temp file.
		if (stateManager.hasState(uri, DownloadingState.class)) {
			callback.onFailure();
			
		} else {
			String id = Meta.getId(uri);
			// The download target is in temp storage, named with the item's id plus a .ctmp
			// suffix; for example, id 42 gives 42.ctmp. A later download of the same id overwrites
			// that file.
			final File tmp = new File(tempStorage.getPath().getPath(), id + ".ctmp");
			OutputStream stream;
			try {
				stream = new FileOutputStream(tmp);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				callback.onFailure();
				throw new IllegalArgumentException();
			}
			
			final DownloadingState stateData = new DownloadingState();
			ConnectService.GetFileCallback apiCallback = new ConnectService.GetFileCallback() {
				
				@Override
				public void onGetFile(ApiResponse response) {
					// Every terminal callback leaves the downloading state first, so the URI can
					// be downloaded again.
					stateManager.exitState(uri, DownloadingState.class);
					// The returned meta keeps the remote URI and points its location at the local
					// temp file.
					FileMeta fileMeta = new FileMeta(uri, "application/mmap");
					fileMeta.setLocation(Uri.fromFile(tmp));
					callback.onSuccess(fileMeta);
				}

				@Override
				public void onFailure() {
					stateManager.exitState(uri, DownloadingState.class);
					callback.onFailure();
				}

				@Override
				public void onProgress(long current, long total) {
					// The percentage is based on the item's recorded size, not on the total passed
					// in. For a size of 200 and a current value of 50, it computes 100/200 × 50 =
					// 25.
					stateData.setProgress((int) ((100f / item.getSize()) * current));
					getContextManager().getStateManager().setStateData(item.getUri(), stateData);
					callback.onProgress(current, total);
				}

				@Override
				public void onFailureFileNotFound() {
					stateManager.exitState(uri, DownloadingState.class);
					callback.onFailureNotFound();
				}

				@Override
				public void onNetworkFailure() {
					stateManager.exitState(uri, DownloadingState.class);
					callback.onFailure();
				}
			};
			
			// The caller may refuse the download from onStart. The state is entered only after
			// consent and before the request is sent, so a second getFile for the same URI is
			// refused while this one runs.
			if (callback.onStart()) {
				stateManager.enterState(uri, DownloadingState.class);
				getConnectService().getFile(id, apiCallback, stream);
			} else {
				callback.onFailure();
			}
		}
	}

	@Override
	public void edit(final Meta item, boolean secure,
			boolean performRemoteVersionCheck, final EditFileCallback callback) {
		// The secure and performRemoteVersionCheck flags are not used. Editing just downloads the
		// file.
		getFile(item, new GetFileCallback() {
			
			@Override
			public void onSuccess(FileMeta file) {
				callback.onReady(file, false);
			}
			
			@Override
			public void onProgress(long current, long total) {
			}
			
			@Override
			public boolean onStart() {
				// onStart always agrees, after showing a short notice in the context manager's
				// current Context.
				Toast.makeText(getContextManager().getContext(), "Please wait..", Toast.LENGTH_SHORT).show();
				return true;
			}
			
			// Both failure kinds are reported to the editor as file-not-found.
			@Override
			public void onFailureNotFound() {
				callback.onFileNotFound(item);
			}
			
			@Override
			public void onFailure() {
				callback.onFileNotFound(item);
			}
		});
	}

	@Override
	public void finishedEdit(Meta file) {
	}

	@Override
	public UriMutatorDispatcher getMutator() {
		return mutatorDispatcher;
	}

	@Override
	public void modify(UriCommand command, UriMutator.OnMutateCallback events, boolean local) {
		mutatorDispatcher.execute(command, events, local);
	}

	@Override
	public String getAuthority() {
		return authority;
	}

	@Override
	public UriIndexer getIndexer() {
		// The indexer is bound to this operator again on every access.
		indexer.setOperator(this);
		return indexer;
	}

	@Override
	public CheckoutManager getCheckoutManager() {
		return checkoutManager;
	}


	@Override
	public boolean isLocal(Meta item) {
		return false;
	}
	
	@Override
	public UriContextManager getContextManager() {
		return contextManager;
	}

	@Override
	public String getMime(Meta item) {
		// The MIME type is built from the name's extension; for example, "plan.xmmap" gives
		// "application/xmmap", and a name without an extension gives "application/".
		String ext = FilenameUtils.getExtension(item.getName());
		return "application/" + ext;
	}

	@Override
	public OperatorMeta.Operator getOperatorType() {
		return operatorType;
	}

	@Override
	public void getReady(GetReadyCallback callback) {
		getConnectService().getReady(callback);
	}

	/**
	 * This operator does not support the call, and calling it throws.
	 */
	@Override
	public void clearEdit(Uri uri, ClearEditFileCallback callback) {
        throw new AbstractMethodError();
	}
	

	@Override
	public Uri getRoot() {
		// The root URI uses the authority both before the colon and as the path; for example,
		// authority "acct" gives "acct:/acct".
		return Uri.parse(String.format("%s:/%s", getAuthority(), getAuthority()));
	}

	@Override
	public void getAll(Meta item, Callbacks callback) {
        throw new AbstractMethodError();
	}

	@Override
	public boolean isLocal(Uri location) {
		return false;
	}

	@Override
	public boolean hasAuthority(String authorityId) {
		// Compares exactly, with case, against the injected authority.
		return getAuthority().equals(authorityId);
	}

	/**
	 * Service status events are forwarded to the registered listener, if there is one.
	 */
	@Override
	public void onServiceLost() {
		if (serviceListener != null) {
			serviceListener.onServiceLost();
		}
	}

	@Override
	public void onServiceStarted() {
		if (serviceListener != null) {
			serviceListener.onServiceStarted();
		}
	}

	@Override
	public void onNetworkTimeout() {
		if (serviceListener != null) {
			serviceListener.onNetworkTimeout();
		}
	}

	@Override
	public void onSessionExpired() {
		if (serviceListener != null) {
			serviceListener.onSessionExpired();
		}
	}

	@Override
	public void setServiceStatusListener(UriOperator.ServiceStatusListener listener) {
		this.serviceListener = listener;
	}
	
	public ConnectService getConnectService() {
		return itemService;
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public void setExtensionFilter(List<String> extentions) {
		// Replaces the whole filter, storing each entry lower-cased.
		extensionFilter.clear();
		for (String ext : extentions) {
			extensionFilter.add(ext.toLowerCase());
		}
	}

	@Override
	public List<String> getExtensionFilter() {
		// Callers get a read-only view that still reflects later calls to setExtensionFilter.
		return Collections.unmodifiableList(extensionFilter);
	}

	@Override
	public List<String> getVetos() {
		// Always reports a single veto, "disallow_duplicates".
		return Arrays.asList("disallow_duplicates");
	}
	
	@Override
	public String getUniqueName(String name, Uri parent, boolean isDir) {
		// Names are returned unchanged, and no suffix is added when a name is already taken.
		return name;
	}

	@Override
	public Set<String> getSupportedMimeTypes() {
		// Returns the live set, so changes made by callers affect this operator directly.
		return supportedMimeTypes;
	}

	@Override
	public void setSupportedMimeTypes(Set<String> supportedMimeTypes) {
		this.supportedMimeTypes.clear();
		// The contents are copied into the existing set rather than replacing the reference.
		this.supportedMimeTypes.addAll(supportedMimeTypes);
	}

	@Override
	public UriTasksService getTasksService() {
		return tasksService;
	}

	@Override
	public String getEnvironmentUrl() {
		return itemService.getEnvironmentUrl();
	}
	
	@Override
	public String getPresentableEnvironmentUrl() {
		return itemService.getPresentableEnvironmentUrl();
	}
}
