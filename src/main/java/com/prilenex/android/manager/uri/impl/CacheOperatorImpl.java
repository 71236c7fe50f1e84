/*
 * Coordinates a set of storage operators behind one cache-facing interface. Reads go through a
 * proxy over the conflict, detail, queue, scratch and cache operators, while account, environment
 * and type queries go to the remote operator. Multi-item reads return the local children first,
 * then fetch the same location remotely on a new thread and reconcile the cache by id: new items
 * are cached, changed ones refreshed and vanished ones uncached. Offline-enabled locations live
 * both in CacheTable rows and in the in-memory offlineCache map, which is loaded at construction.
 * Sync runs one SyncTask at a time on its own thread; requests made while it runs wait in
 * syncQueue and start after the task reports completion.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.prilenex.android.content.CacheTable;
import com.prilenex.android.content.MetaTable;
import com.prilenex.android.manager.state.impl.DoNotResuscitateState;
import com.prilenex.android.manager.state.impl.EditingState;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.ConflictManager;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.SyncTask;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class CacheOperatorImpl implements UriCacheOperator, UriOperator.ServiceStatusListener {

	/**
	 * Read path over the five local operators; it is built in the constructor, not injected.
	 */
	private final UriOperator proxy;
	private final UriOperator cache;
	private final UriOperator local;
	private final UriOperator queue;
	private final UriOperator deleted;
	private final UriOperator detail;
	private final UriOperator conflict;
	private final UriOperator remote;
	private final UriOperator exposed;
	private final String scheme;
	private final UriMutatorDispatcher mutator;
	private final List<String> extensionFilter;
	private final Set<String> supportedMimeTypes;
	private final UriCommandBuilder commander;
	private final OperatorUtils operatorUtils;
	final OperatorMeta.Operator operatorType;
	private final String owner;
	private final String authenticatedUser;
	private final UriContextManager contextManager;
	private final Provider<SyncTask> syncTaskProvider;
	/**
	 * Stays null until setConflictManager is called.
	 */
	private ConflictManager conflictManager;
	/**
	 * Sync requests that arrived while a task was syncing; doNextSyncQueue drains them one per
	 * completed sync.
	 */
	private Queue<SyncQueue> syncQueue;
	/**
	 * The running task, or null. It is set inside synchronized doSync and cleared by
	 * SyncCallbackWrapper on completion or abort. It is volatile so that isSyncing, abortSync and
	 * onServiceLost read it from other threads.
	 */
	private volatile SyncTask syncTask;
	/**
	 * In-memory mirror of this authority's CacheTable rows, keyed by URI. isOfflineEnabled reads
	 * only this map, so every insert or delete of a row must be paired with a put or remove here.
	 */
	private final Map<Uri, Meta> offlineCache;

	@Inject
	public CacheOperatorImpl(OperatorMeta.Operator operatorType,
							 @Named("CacheOperator") UriOperator cache,
							 @Named("ScratchOperator") UriOperator local,
							 @Named("RemoteOperator") UriOperator remote,
							 @Named("QueueOperator") UriOperator queue,
							 @Named("DeletedOperator") UriOperator deleted,
							 @Named("DetailOperator") UriOperator detail,
							 @Named("ConflictOperator") UriOperator conflict,
							 @Named("PublicOperator") UriOperator exposed,
							 @Named("Scheme") String scheme,
							 @Named("Owner") String owner,
							 @Named("AuthenticatedUser") String authenticatedUser,
							 Provider<SyncTask> syncTaskProvider,
							 UriMutatorDispatcher mutatorDispatcher,
							 OperatorUtils operatorUtils,
							 UriCommandBuilder commandBuilder,
							 UriContextManager contextManager) {
		this.operatorType = operatorType;
		this.cache = cache;
		this.local = local;
		this.remote = remote;
		this.queue = queue;
		this.deleted = deleted;
		this.detail = detail;
		this.conflict = conflict;
		this.exposed = exposed;
		this.mutator = mutatorDispatcher;
		this.syncTaskProvider = syncTaskProvider;

		this.extensionFilter = new ArrayList<String>();
		this.supportedMimeTypes = new LinkedHashSet<String>();

		// Set up the proxy operator over the local operators, in lookup order
		List<UriOperator> operators = new ArrayList<UriOperator>();
		operators.add(conflict);
		operators.add(detail);
		operators.add(queue);
		operators.add(local);
		operators.add(cache);
		// getAuthority reads remote, so remote must already be assigned above. The proxy also
		// receives this operator and the deleted operator.
		this.proxy = new ProxyOperatorImpl(getAuthority(), cache, this, deleted, operators);

		this.commander = commandBuilder;
		this.operatorUtils = operatorUtils;
		this.scheme = scheme;
		this.owner = owner;
		this.authenticatedUser = authenticatedUser;
		this.conflictManager = null;
		this.contextManager = contextManager;
		this.syncQueue = new LinkedList<SyncQueue>();
		// Needs supportedMimeTypes created above; the remote operator's types are copied into the
		// set, not shared.
		setSupportedMimeTypes(remote.getSupportedMimeTypes());
		// Hands this operator to the context manager before construction finishes; offlineCache is
		// still null at this point.
		contextManager.setDependencies(this);
		contextManager.setContextChangedListener(new OnContextChangeListener());

		// Set up the offlineCache
		this.offlineCache = new HashMap<Uri, Meta>();
		// Needs contextManager and offlineCache assigned first; it loads every existing CacheTable
		// row for this authority.
		buildOfflineCache();
	}

	@Override
	public UriTasksService getTasksService() {
		return remote.getTasksService();
	}

	@Override
	public String getEnvironmentUrl() {
		return remote.getEnvironmentUrl();
	}

	@Override
	public String getPresentableEnvironmentUrl() {
		return remote.getPresentableEnvironmentUrl();
	}

	@Override
	public void get(final Meta item, UriOperator.Callbacks callbacks) {
		if (item == null) {
			throw new NullPointerException();
		}

		// Items with a file scheme skip the remote refresh even when a multi-get callback is
		// given.
		boolean localGet = item.getUri().getScheme().equalsIgnoreCase("file");

		if (callbacks instanceof UriCacheOperator.MultiGetCallback
				&& !localGet) {
			UriCacheOperator.MultiGetCallback castCallback = (UriCacheOperator.MultiGetCallback) callbacks;
			// The wrapper delivers the local result first and then starts the remote comparison.
			OnCacheMultiWrapperCallback internalCallback = new OnCacheMultiWrapperCallback(item, castCallback);
			proxy.get(item, internalCallback);
		} else {
			proxy.get(item, callbacks);
		}

	}

	@Override
	public void fixState(final Meta fixItem, final UriCacheOperator.FixStateCallback callback) {

		// Only onComplete acts, copying the state of the cached meta into fixItem; the other
		// outcomes leave fixItem unchanged.
		final UriOperator.Callbacks getCallback = new UriOperator.Callbacks() {
			@Override
			public void onItemNotFound(Meta item) {
			}

			@Override
			public void onComplete(Meta item, List<Meta> subItems) {
				fixItem.setState(item);
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onPermissionDenied() {
			}
		};

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					cache.get(fixItem, getCallback);
				} catch (IllegalArgumentException e) {
					Logger.log("Fix state exception", "Debug", e);
				}
			}
		};

		// The cache lookup runs on a new thread, so fixItem is updated after fixState has
		// returned.
		new Thread(r).start();

	}

	@Override
	public boolean exists(Uri source) {
		return proxy.exists(source);
	}

	@Override
	public boolean nameExists(Uri parent, String name) {
		return proxy.nameExists(parent, name);
	}

	@Override
	public boolean contentsExists(Uri source) {
		return cache.contentsExists(source);
	}

	@Override
	public void getFile(Meta item, UriOperator.GetFileCallback callback) {
		// An authority equal to this operator's scheme goes straight to the cache. Every other
		// authority is routed by getResponsibleOperator, which throws for unknown ones.
		if (item.getAuthority().equals(getScheme())) {
			cache.getFile(item, callback);
		} else {
			UriOperator op = getResponsibleOperator(item);
			op.getFile(item, callback);
		}
	}

	@Override
	public UriMutatorDispatcher getMutator() {
		return mutator;
	}

	@Override
	public void modify(UriCommand command, UriMutator.OnMutateCallback callback, boolean uiThread) {
		getMutator().execute(command, callback, uiThread);
	}

	@Override
	public void getAll(Meta item, UriOperator.Callbacks callback) {
		// Not supported here; callers get AbstractMethodError.
		throw new AbstractMethodError();
	}

	@Override
	public void edit(Meta item, boolean secure,
					 final boolean performRemoteVersionCheck,
					 UriOperator.EditFileCallback callback) {

		// Reopening a file removes the DoNotResuscitate state that finishedEdit set.
		if (getContextManager().getStateManager().hasState(item.getUri(), DoNotResuscitateState.class)) {
			Logger.log("CacheOperator", "Removing DoNotResuscitate state from: " + item.toString());
			getContextManager().getStateManager().exitState(item.getUri(), DoNotResuscitateState.class);
		}

		// Secure edits look for an existing copy in this order: queue, scratch, conflict. The
		// queue copy is reported with recovery mode false, the scratch and conflict copies with
		// true.
		if (secure) {
			if (queue.contentsExists(item.getUri())) {
				queue.edit(item, secure, false, new EditCheckoutWrapperCallback(callback, false));
			} else if (local.contentsExists(item.getUri())) {
				local.edit(item, secure, false, new EditCheckoutWrapperCallback(callback, true));
			} else if (conflict.contentsExists(item.getUri())) {
				conflict.edit(item, secure, false, new EditCheckoutWrapperCallback(callback, true));
			} else if (cache.contentsExists(item.getUri()) && (isOfflineEnabled(item) || !performRemoteVersionCheck)) {
				operatorUtils.duplicate(item, null, cache, detail, new OnEditMetaCreatedCallback(secure, local, callback));
			} else {
				// A version check is wanted and the item is not offline, so the cached meta is
				// fetched and handed to onRemoteReady. Without cached content the file is reported
				// as remote.
				if (cache.contentsExists(item.getUri()) && !isOfflineEnabled(item)) {
					cache.get(item, new FetchCacheVersionCallback(callback, item));
				} else {
					callback.onFileIsRemote(item);
				}
			}
		} else {

			// Non-secure edits use the public operator. An existing copy there is opened directly;
			// otherwise cached content is duplicated into it first.
			Uri uri = item.getUri();
			if (exposed.contentsExists(uri)) {
				exposed.edit(item, secure, false, new EditCheckoutWrapperCallback(callback, false));
			} else if (cache.contentsExists(uri)) {
				operatorUtils.duplicate(item, null, cache, exposed, new OnEditMetaCreatedCallback(secure, exposed, callback));
			} else {
				callback.onFileIsRemote(item);
			}
		}
	}

	@Override
	public void finishedEdit(Meta item) {
		// Marks the URI; edit clears the mark the next time the file is opened.
		getContextManager().getStateManager().enterState(item.getUri(), DoNotResuscitateState.class);
	}

	@Override
	public void editEntry(Uri uri, final UriCacheOperator.EditEntryCallback callback) {
		// An existing detail entry is used as is. Otherwise one is created from the cached meta,
		// and onReady runs only after that create succeeds.
		if (detail.exists(uri)) {
			callback.onReady(detail);
		} else if (cache.exists(uri)) {

			// The type is forced to FILE for the cache lookup.
			Meta fetch = new Meta(uri);
			fetch.setType("FILE");

			UriOperator.Callbacks fetchCallback = new UriOperator.Callbacks() {

				@Override
				public void onItemNotFound(Meta item) {
					throw new IllegalStateException("Should not happen");
				}

				@Override
				public void onCancelled() {
					throw new IllegalStateException("Should not happen");
				}

				@Override
				public void onComplete(Meta item, List<Meta> subItems) {
					UriCommand createEntry = commander.createEntry(item);
					UriMutator.OnMutateCallback onMutate = new UriMutator.OnMutateCallback() {

						@Override
						public void onSuccess(Meta result) {
							callback.onReady(detail);
						}

						@Override
						public void onFailure() {
						}

						@Override
						public void onComplete() {
						}
					};
					detail.modify(createEntry, onMutate, false);
				}

				@Override
				public void onPermissionDenied() {
				}
			};
			cache.get(fetch, fetchCallback);
		} else {
			// Neither the detail nor the cache operator knows the URI.
			callback.onFailure();
		}

	}

	@Override
	public CheckoutManager getCheckoutManager() {
		return remote.getCheckoutManager();
	}

	@Override
	public ConflictManager getConflictManager() {
		return conflictManager;
	}

	@Override
	public void setConflictManager(ConflictManager conflictManager) {
		this.conflictManager = conflictManager;
		// Wires the context manager into the new conflict manager; passing null throws here.
		conflictManager.setDependencies(contextManager);
	}

	@Override
	public void sync(boolean force, UriCacheOperator.SyncCallback syncCallback) {
		doSync(force, null, syncCallback);
	}

	@Override
	public void abortSync() {
		if (syncTask != null) {
			syncTask.abort();
		}
	}

	/**
	 * Synchronized so that checking and assigning syncTask happen as one step. A request runs only
	 * when forced or when sync is enabled. While a task is syncing, the request is queued; a task
	 * that exists but is not syncing causes no action.
	 */
	private synchronized void doSync(final boolean force, final List<Meta> locations, final UriCacheOperator.SyncCallback syncCallback) {
		if (force || getContextManager().isSyncEnabled()) {
			if (syncTask != null) {
				if (syncTask.isSyncing()) {
					SyncQueue queue = new SyncQueue(force, locations, syncCallback);
					addToSyncQueue(queue);
					// The caller's callback is not told about the wait; only the context manager
					// hears that the request was cancelled, and the request runs later from the
					// queue.
					contextManager.notifySyncRequestCancelled();
				}
			} else {
				// The task is created, given its dependencies and assigned before this thread
				// starts, so a later request sees it at once.
				final SyncTask task = syncTaskProvider.get();
				SyncCallbackWrapper internalCallback = new SyncCallbackWrapper(syncCallback);
				task.setDependencies(internalCallback, CacheOperatorImpl.this, operatorUtils, commander);
				syncTask = task;
				Runnable r = new Runnable() {

					@Override
					public void run() {
						List<Meta> forLocations;
						// A null location list means a full sync of every offline-enabled
						// location, read from CacheTable on the sync thread.
						if (locations == null) {
							forLocations = getOfflineEnabled();
						} else {
							forLocations = locations;
						}
						task.setLocations(forLocations);
						task.run();
					}

				};

				// Start the thread
				Thread t = new Thread(r);
				// Exceptions escaping the task are only logged.
				t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						Logger.log("SyncThread", "Uncaught exception", ex);
					}
				});
				t.start();
			}
		}
	}

	@Override
	public boolean isOfflineEnabled(Meta item) {
		// Folders count only by their own URI, files by their parent's URI or their own, and any
		// other type is false. Example: a file whose parent folder is in offlineCache returns true
		// without an entry of its own.
		if (item.getType().equalsIgnoreCase("folder")) {
			return isUriOffline(item.getUri());
		} else if (item.getType().equalsIgnoreCase("file")) {
			if (isUriOffline(item.getParent()) || isUriOffline(item.getUri())) {
				return true;
			}
		}
		return false;
	}

	private boolean isUriOffline(Uri uri) {
		return offlineCache.containsKey(uri);
	}

	@Override
	public boolean isCached(Uri location) {
		// Not supported here; callers get AbstractMethodError.
		throw new AbstractMethodError();
	}

	@Override
	public boolean isCached(Meta item) {

		// A file counts as cached only when its content is in the cache, a folder only when it is
		// offline-enabled; any other type is false.
		boolean isFolder = item.getType().equalsIgnoreCase("folder");
		boolean isFile = item.getType().equalsIgnoreCase("file");

		return (isFile && cache.contentsExists(item.getUri())) || (isFolder && isOfflineEnabled(item));
	}

	@Override
	public boolean isSyncing() {
		return syncTask != null && syncTask.isSyncing();
	}

	@Override
	public boolean isLocal(Meta item) {
		// Anything with a file scheme is local. A folder needs an offline entry; a file needs both
		// an offline entry and cached content.
		if (item.getUri().getScheme().equalsIgnoreCase("FILE")) {
			return true;
		} else {
			if (item.getType().equalsIgnoreCase("folder")) {
				return isOfflineEnabled(item);
			}
			return isOfflineEnabled(item) && isCached(item);
		}
	}

	@Override
	public boolean isLocal(Uri uri) {
		if (uri.getScheme().equalsIgnoreCase("file")) {
			return true;
		} else {
			// For non-file URIs only the presence of cached content counts, not the offline
			// setting.
			return cache.contentsExists(uri);
		}
	}

	@Override
	public boolean isMetaCached(Uri location) {
		return cache.exists(location);
	}

	@Override
	public void setOfflineEnabled(Meta item, boolean enabled) {

		// Check to see if this authoritive uri has already been cached
		boolean alreadyEnabled = isOfflineEnabled(item);

		// The parameter enabled holds the requested offline flag. A file under
		// an offline folder already counts as enabled, so it is not inserted on its own, and
		// disabling it leaves the parent's entry in place.
		if (enabled) {

			// If the uri doesn't exist, insert it.
			if (!alreadyEnabled) {

				// The row stores this operator's scheme in the authority column.
				ContentValues values = MetaTable.getValues(item);
				values.put("authority", getScheme());
				contextManager.getContent().insert(CacheTable.CONTENT_URI, values);
				// Kept in step with the row just written so isOfflineEnabled sees the change at
				// once.
				offlineCache.put(item.getUri(), item);
			}

		} else {
			if (alreadyEnabled) {
				//Simple deletion
				String[] args = new String[]{item.getUri().toString(), getScheme()};
				// Deletes the row matching this URI and scheme.
				contextManager.getContent().delete(CacheTable.CONTENT_URI, MetaTable.AUTHORITIVE_URI_SELECTION, args);
				offlineCache.remove(item.getUri());
			}
		}
		// Listeners are notified even when nothing changed.
		getContextManager().notifyDataSetChanged();
		getContextManager().notifyMetaUpdated(item);
	}

	private void clearOffline() {
		// Removes every offline row for this authority; clear empties the map separately.
		String[] args = new String[]{getAuthority()};
		contextManager.getContent().delete(CacheTable.CONTENT_URI, CacheTable.AUTHORITY_SELECTION, args);
	}

	private void buildOfflineCache() {
		// Starts empty so a rebuild drops entries whose rows are gone; an empty cursor leaves the
		// map empty.
		offlineCache.clear();

		String[] args = new String[]{getAuthority()};
		Cursor c = contextManager.getContent().query(CacheTable.CONTENT_URI,
				MetaTable.Columns.QUERY_COLUMNS, CacheTable.AUTHORITY_SELECTION, args, null);

		if (c.moveToFirst()) {
			do {
				Meta cacheMeta = MetaTable.getMeta(c);
				offlineCache.put(cacheMeta.getUri(), cacheMeta);
			} while (c.moveToNext());
		}
		c.close();
	}

	@Override
	public List<Meta> getOfflineEnabled() {
		// Reads CacheTable on every call instead of offlineCache and returns fresh Meta objects,
		// or an empty list when no rows exist.
		String[] args = new String[]{getAuthority()};
		List<Meta> cacheList = new ArrayList<Meta>();

		Cursor c = contextManager.getContent().query(CacheTable.CONTENT_URI,
				MetaTable.Columns.QUERY_COLUMNS, CacheTable.AUTHORITY_SELECTION, args, null);

		if (c.moveToFirst()) {
			do {
				Meta cacheMeta = MetaTable.getMeta(c);
				cacheList.add(cacheMeta);
			} while (c.moveToNext());
		}
		c.close();

		return cacheList;
	}

	@Override
	public OperatorMeta.Operator getOperatorType() {
		return operatorType;
	}

	@Override
	public boolean isModified(Meta item) {
		// An item is modified when the queue or the detail operator has meta for its URI.
		return (queue.exists(item.getUri()) || detail.exists(item.getUri()));
	}

	@Override
	public void queue(final FileMeta edit, final UriCacheOperator.OnQueueCallback callback) {
		Logger.log("CacheOperator", "Adding edit to the queue: " + edit.toString());
		OperatorUtils.OnActionCompleteCallback onActionCompleteCallback = new OperatorUtils.OnActionCompleteCallback() {

			@Override
			public void onSuccess(Meta newItem) {
				callback.onSuccess(newItem);
				getContextManager().notifyDataSetChanged();
				getContextManager().notifyMetaUpdated(newItem);
			}

			@Override
			public void onProgress(long read, long total) {
			}

			@Override
			public void onFailure() {
				callback.onFailure();
			}

			@Override
			public void onParentNotFound() {
				callback.onFailure();
			}
		};

		// Only the edit's URI and authority are carried over, with the type forced to FILE.
		Meta item = new Meta(edit.getUri(), edit.getAuthority());
		item.setType("FILE");
		// Files held by the scratch or cache operator are shunted into the queue
		if (edit.getAuthority().equals(local.getAuthority())) {
			// Scratch and cache copies are shunted into the queue; on success the caller is told
			// first, then listeners are notified.
			operatorUtils.shunt(item, null, local, queue, onActionCompleteCallback);
		} else if (edit.getAuthority().equals(cache.getAuthority())) {
			operatorUtils.shunt(item, null, cache, queue, onActionCompleteCallback);
		} else {
			// Any other authority is only looked up. The queue callback gets the found item and
			// hears nothing for the other outcomes.
			this.get(item, new OnFinishedSavingAndEditingCallback(callback));
		}
	}

	@Override
	public void quickSync(Meta item, UriCacheOperator.SyncCallback callback) {
		// Runs a non-forced sync of this single item, so nothing happens when sync is disabled.
		List<Meta> items = new ArrayList<Meta>();
		items.add(item);
		doSync(false, items, callback);
	}

	@Override
	public String getAuthority() {
		return remote.getAuthority();
	}

	@Override
	public Uri getRoot() {
		return remote.getRoot();
	}

	@Override
	public String getMime(Meta item) {
		return remote.getMime(item);
	}

	@Override
	public UriIndexer getIndexer() {
		return cache.getIndexer();
	}

	@Override
	public UriOperator getConflictOperator() {
		return conflict;
	}

	@Override
	public UriOperator getDetailOperator() {
		return detail;
	}

	@Override
	public UriOperator getQueueOperator() {
		return queue;
	}

	@Override
	public UriOperator getRemoteOperator() {
		return remote;
	}

	@Override
	public UriOperator getCacheOperator() {
		return cache;
	}

	@Override
	public UriOperator getScratchOperator() {
		return local;
	}

	@Override
	public UriOperator getDeleteOperator() {
		return deleted;
	}

	@Override
	public UriOperator getLocalProxyOperator() {
		return proxy;
	}

	@Override
	public UriOperator getResponsibleOperator(Meta item) {
		UriOperator operator;

		// Checks run in this fixed order with case-sensitive comparison, and the first matching
		// authority wins. Example: a remote-authority item with an http scheme resolves to remote.
		// With a file scheme it resolves to conflict if conflict knows the URI, else to queue if
		// queue does, else it throws.
		if (item.getAuthority().equals(cache.getAuthority())) {
			operator = cache;
		} else if (item.getAuthority().equals(deleted.getAuthority())) {
			operator = deleted;
		} else if (item.getAuthority().equals(conflict.getAuthority())) {
			operator = conflict;
		} else if (item.getAuthority().equals(local.getAuthority())) {
			operator = local;
		} else if (item.getAuthority().equals(detail.getAuthority())) {
			operator = detail;
		} else if (item.getAuthority().equals(queue.getAuthority())) {
			operator = queue;
		} else if (item.getAuthority().equals(remote.getAuthority())) {
			// Remote-authority items with a FILE scheme are served by the conflict or queue operator
			if (item.getUri().getScheme().equalsIgnoreCase("file")) {
				if (conflict.exists(item.getUri())) {
					operator = conflict;
				} else if (queue.exists(item.getUri())) {
					operator = queue;
				} else {
					throw new IllegalStateException("BUG: Item authority is resolving to remote for a URI with a FILE scheme...");
				}
			} else {
				operator = remote;
			}
		} else {
			throw new IllegalArgumentException("Unkown authority: " + item.getAuthority());
		}

		return operator;
	}

	@Override
	public UriContextManager getContextManager() {
		return contextManager;
	}

	@Override
	public void clearEdit(Uri uri, UriOperator.ClearEditFileCallback callback) {
		Meta item = new Meta(uri);
		item.setType("FILE");
		// While the file is in EditingState nothing is deleted and the caller gets onFailure.
		if (getContextManager().getStateManager().hasState(uri, EditingState.class)) {
			callback.onFailure();
		} else {
			UriCommand delete = commander.delete(item);
			if (local.exists(uri)) {
				local.modify(delete, new EmptyMutateCallback(), false);
			}
			// The detail entry is kept while a queued copy exists.
			if (detail.exists(uri) && !queue.exists(uri)) {
				detail.modify(delete, new EmptyMutateCallback(), false);
			}
			// Success is reported once the deletes are issued, without waiting for their results.
			callback.onSuccess();
		}
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public UriOperatorAccounts getAccountsManager() {
		return remote.getAccountsManager();
	}

	@Override
	public void clear() {
		// The event handler is shut down and sync is aborted before the operators are emptied.
		getContextManager().getEventHandler().destroy();
		abortSync();
		cache.clear();
		queue.clear();
		local.clear();
		conflict.clear();
		detail.clear();
		remote.clear();
		// Both the in-memory map and the stored offline rows are dropped, so no location stays
		// offline-enabled.
		offlineCache.clear();
		clearOffline();
	}

	@Override
	public boolean hasAuthority(String authority) {
		// Unlike getResponsibleOperator, this ignores case and also accepts the public operator's
		// authority.
		return cache.getAuthority().equalsIgnoreCase(authority)
				|| remote.getAuthority().equalsIgnoreCase(authority)
				|| queue.getAuthority().equalsIgnoreCase(authority)
				|| local.getAuthority().equalsIgnoreCase(authority)
				|| detail.getAuthority().equalsIgnoreCase(authority)
				|| conflict.getAuthority().equalsIgnoreCase(authority)
				|| deleted.getAuthority().equalsIgnoreCase(authority)
				|| exposed.getAuthority().equalsIgnoreCase(authority);
	}

	@Override
	public void getReady(UriOperator.GetReadyCallback callback) {
		remote.getReady(callback);
	}

	@Override
	public void getAuthenticationDetails(Context context, UriOperator.GetReadyCallback callback) {
		remote.getAuthenticationDetails(context, callback);
	}

	@Override
	public void cache(Meta item, UriCacheOperator.CacheCallback callback) {
		// No lookup happens: the given item goes straight into OnFetchCacheMeta as if it had been
		// fetched. A file is downloaded from remote and written to the cache; a folder has its
		// meta cached.
		OnFetchCacheMeta fetchCallback = new OnFetchCacheMeta(callback);
		fetchCallback.onComplete(item, Arrays.asList(item));
	}

	@Override
	public void setExtensionFilter(List<String> extensions) {
		// The local copy is lower-cased, while remote and proxy receive the list as given.
		extensionFilter.clear();
		for (String ext : extensions) {
			extensionFilter.add(ext.toLowerCase());
		}
		remote.setExtensionFilter(extensions);
		proxy.setExtensionFilter(extensions);
	}

	@Override
	public List<String> getExtensionFilter() {
		// A read-only view, so later calls to setExtensionFilter show through it.
		return Collections.unmodifiableList(extensionFilter);
	}

	@Override
	public List<String> getVetos() {
		return remote.getVetos();
	}

	@Override
	public String getUniqueName(String name, Uri parent, boolean isDir) {
		return UriHelper.getUniqueName(name, parent, isDir, this);
	}

	@Override
	public Set<String> getSupportedMimeTypes() {
		// Returns the live set, which setSupportedMimeTypes clears and refills in place.
		return supportedMimeTypes;
	}

	@Override
	public void setSupportedMimeTypes(Set<String> mimeTypes) {
		supportedMimeTypes.clear();
		supportedMimeTypes.addAll(mimeTypes);
	}

	@Override
	public void cacheMeta(Meta item, UriCacheOperator.CacheCallback callback) {
		// A null item, or a type other than file or folder, does nothing and the callback is never
		// called.
		if (item != null) {

			// The root item gets the root parent marker
			if (item.getUri().equals(getRoot())) {
				item.setParent(Meta.ROOT_URI);
			}

			// Files first look up the existing cached meta so that outdated content can be removed
			// before the new entry is written.
			if (item.getType().equalsIgnoreCase("file")) {
				cache.get(item, new OnCheckExistingContentCallback(item, callback));
			} else if (item.getType().equalsIgnoreCase("folder")) {
				// Folders are written with a createFolder command at their own URI.
				UriCommand command = commander.createFolder(item.getUri(), item);
				cache.modify(command, new OnMetaCachedCallback(callback), false);
			}
		}
	}

	@Override
	public void cacheMetaState(final Meta stateItem, final UriCacheOperator.CacheCallback callback) {
		// Loads the cached meta, copies the state of stateItem onto it and caches it again. If the
		// lookup does not complete, the callback is not called.
		cache.get(stateItem, new UriOperator.Callbacks() {

			@Override
			public void onPermissionDenied() {
			}

			@Override
			public void onItemNotFound(Meta item) {
			}

			@Override
			public void onComplete(Meta item, List<Meta> subItems) {
				item.setState(stateItem);
				cacheMeta(item, callback);
			}

			@Override
			public void onCancelled() {
			}
		});
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public String getAuthenticatedUser() {
		return authenticatedUser;
	}

	public void uncacheMeta(Meta item, UriCacheOperator.CacheCallback callback) {
		// The callback argument is not used; EmptyMutateCallback only notifies listeners on
		// success.
		UriCommand command = commander.delete(item);
		cache.modify(command, new EmptyMutateCallback(), false);
	}

	@Override
	public void setServiceStatusListener(UriOperator.ServiceStatusListener listener) {
	}

	@Override
	public void onServiceLost() {
		// If we have lost service we need to stop the syncing
		if (syncTask != null) {
			syncTask.abort();
		}
	}

	@Override
	public void onSessionExpired() {
	}

	@Override
	public void onNetworkTimeout() {
		// Notify the contextManager
		getContextManager().notifyNetworkTimeout();

	}

	@Override
	public void onServiceStarted() {
	}

	private void addToSyncQueue(SyncQueue queue) {
		// Only the head is compared. A full sync, which has null locations, is dropped when a full
		// sync is already at the head. Example: with queue [full], adding full is skipped and
		// adding [item] is appended; with queue [item], a full sync is appended.
		if (!syncQueue.isEmpty()) {
			SyncQueue head = syncQueue.peek();
			if (head.getLocations() == null && queue.getLocations() == null) {
				// Do nothing
				return;
			}
		}
		this.syncQueue.add(queue);
	}

	private void doNextSyncQueue() {
		if (!syncQueue.isEmpty()) {
			// Removes one request per call. SyncCallbackWrapper calls this after each completed
			// sync, which drains the queue one request at a time.
			SyncQueue queue = syncQueue.poll();
			List<Meta> locations = queue.getLocations();
			// A queued full sync is resolved here, so the offline list is read when the request
			// runs, not when it was queued.
			if (locations == null) {
				locations = getOfflineEnabled();
			}
			doSync(queue.isForce(), locations, queue.getCallback());
		}
	}

	/**
	 * Every outcome ends in onRemoteReady with no file meta; only a found item replaces the
	 * original.
	 */
	private class FetchCacheVersionCallback implements UriOperator.Callbacks {

		private final UriOperator.EditFileCallback callback;
		private final Meta original;

		public FetchCacheVersionCallback(UriOperator.EditFileCallback callback, Meta original) {
			this.callback = callback;
			this.original = original;
		}

		@Override
		public void onPermissionDenied() {
			callback.onRemoteReady(original, null);
		}

		@Override
		public void onItemNotFound(Meta item) {
			callback.onRemoteReady(original, null);
		}

		@Override
		public void onComplete(Meta item, List<Meta> subItems) {
			callback.onRemoteReady(item, null);
		}

		@Override
		public void onCancelled() {
			callback.onRemoteReady(original, null);
		}
	}

	/**
	 * Forwards edit results but replaces the recovery mode reported by the inner operator with the
	 * one fixed at construction.
	 */
	private class EditCheckoutWrapperCallback implements UriOperator.EditFileCallback {

		final UriOperator.EditFileCallback outerCallback;
		final boolean recoveryMode;

		public EditCheckoutWrapperCallback(UriOperator.EditFileCallback outercallback, boolean recoveryMode) {
			this.outerCallback = outercallback;
			this.recoveryMode = recoveryMode;
		}

		@Override
		public void onReady(FileMeta meta, boolean ignoredRecoveryMode) {
			outerCallback.onReady(meta, recoveryMode);
		}

		@Override
		public void onRemoteReady(Meta item, FileMeta fileMeta) {
			// Unused
		}

		@Override
		public void onFileNotFound(Meta meta) {
			outerCallback.onFileNotFound(meta);
		}

		@Override
		public void onFileIsRemote(Meta item) {
			outerCallback.onFileIsRemote(item);
		}
	}

	/**
	 * Callback that compares the remote children of a location with the cached children. Items
	 * missing remotely are uncached, new items are cached and changed items are updated, then the
	 * added, updated and removed lists are passed to the wrapped callback.
	 */
	private class OnRemoteGetWrapperCallback implements UriOperator.Callbacks {
		final UriCacheOperator.MultiGetCallback callback;
		final List<Meta> cacheSubItems;

		public OnRemoteGetWrapperCallback(List<Meta> cacheSubItems,
										  UriCacheOperator.MultiGetCallback callback) {
			this.callback = callback;
			this.cacheSubItems = cacheSubItems;
		}


		@Override
		public void onComplete(Meta container, List<Meta> subItems) {
			List<Meta> added = new ArrayList<Meta>();
			List<Meta> updated = new ArrayList<Meta>();
			List<Meta> removed = new ArrayList<Meta>();

			// Put the cache items and remote items into maps for better lookup
			Map<String, Meta> cacheMap = getMetaMap(cacheSubItems);
			Map<String, Meta> remoteMap = getMetaMap(subItems);

			// Ids in the cache but not in the remote result are removals. Example: cache ids {a,
			// b} and remote ids {b, c} give removed {a}, b as an update candidate, and c as added
			// unless the deleted operator holds its URI.
			Set<String> removedIds = new HashSet<String>(cacheMap.keySet());
			removedIds.removeAll(remoteMap.keySet());

			for (String id : removedIds) {
				removed.add(cacheMap.get(id));
			}

			for (Meta remoteItem : subItems) {
				if (cacheMap.containsKey(remoteItem.getId())) {
					Meta cacheItem = cacheMap.get(remoteItem.getId());

					// Only items of the cache authority are updated, and only if the remote item
					// is not in the deleted operator.
					if (cacheItem.getAuthority().equals(cache.getAuthority())) {
						// equalsMeta decides whether the item is counted as updated; equalsVersion
						// below decides what is rewritten.
						if (!remoteItem.equalsMeta(cacheItem) && !deleted.exists(remoteItem.getUri())) {
							updated.add(remoteItem);
						}
					}
				} else if (!deleted.exists(remoteItem.getUri())) {
					added.add(remoteItem);
				}
			}

			List<Meta> updates = new ArrayList<Meta>();
			updates.addAll(updated);
			// The container joins the updates and replaces its own entry in cacheMap, so later
			// version checks for it compare it with itself.
			if (container != null) {
				updates.add(container);
				cacheMap.put(container.getId(), container);
			}


			// Sort the results before mutating the cache.
			Comparator<Meta> sorter = new MetaComparator();
			Collections.sort(added, sorter);
			Collections.sort(updates, sorter);

			for (Meta item : updates) {
				if (item.getType().equalsIgnoreCase("FOLDER")) {
					// A folder is recached when it is the container or when its version differs
					// from the cached one.
					if (item == container || !item.equalsVersion(cacheMap.get(item.getId()))) {
						cacheMeta(item, new OnRemoteMetaCached());
					}
				}

				if (item.getType().equalsIgnoreCase("FILE")) {

					// If the meta state is out of date, store the new state.
					if (!item.equalsVersion(cacheMap.get(item.getId()))) {
						// A file whose version differs gets its cached state refreshed from the
						// remote item.
						cacheMetaState(item, new OnRemoteMetaCached());
					}

					// If the cache has an older version of the file
					if (!isOfflineEnabled(item)
							&& !item.equalsVersion(cacheMap.get(item.getId()))) {
						// If we have a file in our cache that we're now way behind on, delete all of that.
						if (cache.contentsExists(item.getUri())) {
							UriCommand delete = commander.delete(item);
							cache.modify(delete, new OnPurgeCacheCallback(item), false);
						} else {
							Logger.log("CacheOperator", "No need to wipe file cache: " + item.toString());
						}
					}
				}
			}

			// Handle additions
			for (Meta item : added) {
				cacheMeta(item, new OnRemoteMetaCached());
			}

			// Handle removals
			Iterator<Meta> iterator = removed.iterator();
			while (iterator.hasNext()) {
				Meta item = iterator.next();
				// NEVER REMOVE LOCAL FILES :)
				if (item.getUri().getScheme().equalsIgnoreCase("file")) {
					iterator.remove();
					continue;
				}
				// Uncaching uses the cached Meta, since removed items come from cacheMap.
				uncacheMeta(item, new OnRemoteMetaCached());
			}

			// Pass the result back
			callback.onUpdate(container, added, updated, removed);
		}

		@Override
		public void onCancelled() {
			// A cancelled remote get is reported as a network error.
			callback.onNetworkError();
		}

		@Override
		public void onItemNotFound(Meta item) {
		}

		@Override
		public void onPermissionDenied() {

		}

		/**
		 * For duplicate ids, the last item in list order is kept.
		 */
		private Map<String, Meta> getMetaMap(List<Meta> items) {
			Map<String, Meta> map = new HashMap<String, Meta>();
			for (Meta item : items) {
				map.put(item.getId(), item);
			}
			return map;
		}
	}

	private class OnMetaCachedCallback implements UriMutator.OnMutateCallback {

		private final UriCacheOperator.CacheCallback callback;

		public OnMetaCachedCallback(UriCacheOperator.CacheCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onComplete() {

		}

		@Override
		public void onFailure() {
			callback.onFailure();
		}

		@Override
		public void onSuccess(Meta result) {
			// Listeners hear of the stored meta before the caller's onSuccess.
			getContextManager().notifyMetaUpdated(result);
			callback.onSuccess();
		}

	}

	/**
	 * Callback for a multi get request. It passes the local results to the wrapped callback, then
	 * fetches the same location from the remote operator on a new thread and reconciles the cache
	 * with the remote results.
	 */
	private class OnCacheMultiWrapperCallback implements UriOperator.Callbacks {

		private final UriCacheOperator.MultiGetCallback callback;
		private final Meta source;

		public OnCacheMultiWrapperCallback(Meta source, UriCacheOperator.MultiGetCallback callback) {
			this.callback = callback;
			this.source = source;
		}

		@Override
		public void onComplete(Meta item, final List<Meta> subItems) {
			// Notify the callback the we found the local information.
			callback.onComplete(item, subItems);
			// Notify the callback that we're about to kick off an update
			callback.onUpdateInitiated();

			Runnable r = new Runnable() {

				@Override
				public void run() {
					// Runs on its own thread, so the remote get and the cache updates it triggers
					// happen after onComplete returns.
					remote.get(source, new OnRemoteGetWrapperCallback(subItems, OnCacheMultiWrapperCallback.this.callback));
				}
			};

			new Thread(r).start();
		}

		@Override
		public void onCancelled() {
			throw new IllegalStateException("Should not happen");
		}

		@Override
		public void onItemNotFound(Meta item) {
			// With nothing cached, every remote child counts as added. This remote get runs on the
			// calling thread, not a new one.
			List<Meta> emptyList = new ArrayList<Meta>();
			remote.get(source, new OnRemoteGetWrapperCallback(emptyList, callback));
		}

		@Override
		public void onPermissionDenied() {
			// A permission denial is passed on, and no remote refresh starts.
			callback.onPermissionDenied();
		}
	}

	private class EmptyMutateCallback implements UriMutator.OnMutateCallback {

		@Override
		public void onSuccess(Meta result) {
			getContextManager().notifyMetaUpdated(result);
		}

		@Override
		public void onFailure() {
		}

		@Override
		public void onComplete() {
		}
	}

	private class OnFetchCacheMeta implements UriOperator.Callbacks {

		private final UriCacheOperator.CacheCallback callback;

		public OnFetchCacheMeta(UriCacheOperator.CacheCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onComplete(Meta item, List<Meta> subItems) {

			// Files are downloaded from remote before their entry is written; folders only need
			// their meta cached.
			if (item.getType().equalsIgnoreCase("file")) {
				UriOperator.GetFileCallback nextCallback = new OnGetFileCallback(item, callback);
				remote.getFile(item, nextCallback);
			}
			if (item.getType().equalsIgnoreCase("folder")) {
				cacheMeta(item, callback);
			}
		}

		@Override
		public void onItemNotFound(Meta item) {
			// cache feeds the item in directly, so only onComplete is expected here.
			throw new IllegalStateException("Should not happen");
		}

		@Override
		public void onCancelled() {
			throw new IllegalStateException("Should not happen");
		}

		@Override
		public void onPermissionDenied() {
		}
	}

	private class OnContextChangeListener implements UriContextManager.ContextChangedListener {

		@Override
		public void onContextChanged(Context ctx) {
		}
	}

	private class OnCacheDetailsUpdatedCallback implements UriMutator.OnMutateCallback {

		private final UriCacheOperator.CacheCallback callback;
		private final Meta item;

		public OnCacheDetailsUpdatedCallback(Meta item, UriCacheOperator.CacheCallback callback) {
			this.callback = callback;
			this.item = item;
		}

		@Override
		public void onSuccess(Meta result) {
			// Both outcomes notify listeners; on failure the original item is sent because there
			// is no result.
			contextManager.notifyMetaUpdated(result);
			contextManager.notifyDataSetChanged();
			callback.onSuccess();
		}

		@Override
		public void onFailure() {
			getContextManager().notifyDataSetChanged();
			getContextManager().notifyMetaUpdated(item);
			callback.onFailure();

		}

		@Override
		public void onComplete() {
		}

	}

	private class OnGetFileCallback implements UriOperator.GetFileCallback {

		private final Meta serverItem;
		private final UriCacheOperator.CacheCallback callback;

		public OnGetFileCallback(Meta serverItem, UriCacheOperator.CacheCallback callback) {
			this.serverItem = serverItem;
			this.callback = callback;
		}

		@Override
		public boolean onStart() {
			return true;
		}

		@Override
		public void onSuccess(FileMeta fileMeta) {
			// Writes the downloaded file's location into the cache under the server's meta.
			UriCommand command = commander.putFile(fileMeta.getLocation(), serverItem);
			OnCacheDetailsUpdatedCallback nextCallback = new OnCacheDetailsUpdatedCallback(serverItem, callback);
			cache.modify(command, nextCallback, false);
		}

		@Override
		public void onFailureNotFound() {
			callback.onFailureNotFound();
		}

		@Override
		public void onFailure() {
			callback.onFailure();
		}

		@Override
		public void onProgress(long read, long total) {

		}
	}

	private class OnCheckExistingContentCallback implements UriOperator.Callbacks {

		private final Meta newItem;
		private final UriCacheOperator.CacheCallback callback;

		public OnCheckExistingContentCallback(Meta newItem, UriCacheOperator.CacheCallback callback) {
			this.newItem = newItem;
			this.callback = callback;
		}

		@Override
		public void onComplete(Meta item, List<Meta> subItems) {
			// The meta versions don't match so we need to update our meta state.
			if (!newItem.equalsVersion(item)) {

				// Delete the outdated cached content.
				if (contentsExists(newItem.getUri())) {
					UriCommand delete = commander.delete(item);
					cache.modify(delete, new OnFileDataDeletedCallback(), false);
					return;
				}
			}
			// onFinish runs here unless a delete was issued, in which case
			// OnFileDataDeletedCallback calls it once the delete completes.
			onFinish();
		}

		@Override
		public void onItemNotFound(Meta item) {
			// Nothing is cached yet, so the entry is written straight away.
			onFinish();
		}

		@Override
		public void onCancelled() {
			throw new RuntimeException("Should not happen");
		}

		@Override
		public void onPermissionDenied() {
			throw new RuntimeException("Should not happen");
		}

		protected void onFinish() {
			// Writes newItem, not the previously cached meta, as the cache entry.
			UriCommand entry = commander.createEntry(newItem);
			cache.modify(entry, new OnMetaCachedCallback(callback), false);
		}

		private class OnFileDataDeletedCallback implements UriMutator.OnMutateCallback {

			@Override
			public void onSuccess(Meta result) {
				Logger.log("CacheOperator", "Nuked old content for: " + result.toString());
			}

			@Override
			public void onFailure() {
			}

			@Override
			public void onComplete() {
				onFinish();
			}
		}
	}

	private class CheckoutWrapper implements UriOperator.CheckoutCallback {

		private final UriOperator.CheckoutCallback callback;

		public CheckoutWrapper(UriOperator.CheckoutCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(Meta item) {
			// The cache is updated with the checked-out details, and the caller is told without
			// waiting for that write.
			UriCommand command = commander.updateDetails(item);
			cache.modify(command, new EmptyMutateCallback(), false);
			callback.onSuccess(item);
		}

		@Override
		public void onFailAlreadyEdited() {
			callback.onFailAlreadyEdited();
		}

		@Override
		public void onFailAlreadyCheckedOut() {
			callback.onFailAlreadyCheckedOut();
		}

		@Override
		public void onCheckoutNotSupported() {
			callback.onCheckoutNotSupported();
		}

		@Override
		public void onFailure() {
			callback.onFailure();
		}
	}

	private class CheckinWrapper implements UriOperator.CheckinCallback {

		private final UriOperator.CheckinCallback callback;

		public CheckinWrapper(UriOperator.CheckinCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onCheckinNotSupported() {
			callback.onCheckinNotSupported();
		}

		@Override
		public void onSuccess(Meta item) {
			// As in CheckoutWrapper, the cached details are refreshed, then the caller is told
			// without waiting.
			UriCommand command = commander.updateDetails(item);
			cache.modify(command, new EmptyMutateCallback(), false);
			callback.onSuccess(item);
		}

		@Override
		public void onFailure(String response) {
			callback.onFailure(response);
		}
	}

	private class OnFinishedSavingAndEditingCallback implements UriOperator.Callbacks {

		private final UriCacheOperator.OnQueueCallback callback;

		public OnFinishedSavingAndEditingCallback(UriCacheOperator.OnQueueCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onComplete(Meta item, List<Meta> subItems) {
			// Success reports the item found by get; the other outcomes send nothing to the queue
			// callback.
			callback.onSuccess(item);
		}

		@Override
		public void onItemNotFound(Meta item) {
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPermissionDenied() {
		}
	}

	/**
	 * One waiting sync request; null locations mean a full sync of all offline-enabled locations.
	 */
	private class SyncQueue {
		private final List<Meta> locations;
		private final UriCacheOperator.SyncCallback callback;
		private final boolean force;

		public SyncQueue(boolean force, List<Meta> locations, UriCacheOperator.SyncCallback callback) {
			this.locations = locations;
			this.callback = callback;
			this.force = force;
		}

		public List<Meta> getLocations() {
			return locations;
		}

		public UriCacheOperator.SyncCallback getCallback() {
			return callback;
		}

		public boolean isForce() {
			return force;
		}
	}

	private class OnEditMetaCreatedCallback implements OperatorUtils.OnActionCompleteCallback {

		private final UriOperator.EditFileCallback callback;
		private final boolean secure;
		private final UriOperator destOperator;

		public OnEditMetaCreatedCallback(boolean secure, UriOperator destOperator, UriOperator.EditFileCallback callback) {
			this.callback = callback;
			this.secure = secure;
			this.destOperator = destOperator;
		}

		@Override
		public void onSuccess(Meta versionItem) {
			// Copy the version item into the destination operator, then edit the copy
			OperatorUtils.OnActionCompleteCallback copyCallback = new OperatorUtils.OnActionCompleteCallback() {
				@Override
				public void onSuccess(Meta newItem) {
					destOperator.edit(newItem, secure, false, callback);
				}

				@Override
				public void onFailure() {
					callback.onFileNotFound(null);
				}

				@Override
				public void onProgress(long read, long total) {
				}

				@Override
				public void onParentNotFound() {
					callback.onFileNotFound(null);
				}
			};
			// The version item is duplicated again, from the cache into the destination, and the
			// edit opens there. If this copy fails, onFileNotFound is called with null.
			operatorUtils.duplicate(versionItem, null, cache, destOperator, copyCallback);
		}

		@Override
		public void onFailure() {
		}

		@Override
		public void onProgress(long read, long total) {
		}

		@Override
		public void onParentNotFound() {
		}
	}

	private class OnPurgeCacheCallback implements UriMutator.OnMutateCallback {
		private final Meta newItem;

		public OnPurgeCacheCallback(Meta newItem) {
			this.newItem = newItem;
		}

		@Override
		public void onSuccess(Meta result) {
		}

		@Override
		public void onFailure() {
		}

		@Override
		public void onComplete() {
			// Once the delete completes, the new meta is cached through cacheMeta.
			Log.i("CacheNuke", "Cache nuked 2");
			cacheMeta(newItem, new OnRemoteMetaCached());
		}
	}

	/**
	 * Ignores every result, so background cache writes made during reconciliation report nothing
	 * back.
	 */
	private class OnRemoteMetaCached implements UriCacheOperator.CacheCallback {

		@Override
		public void onSuccess() {
		}

		@Override
		public void onFailure() {
		}

		@Override
		public void onFailureNotFound() {
		}

		@Override
		public void onProgress(long read, long total) {
		}
	}

	private class SyncCallbackWrapper implements UriCacheOperator.SyncCallback {

		private final UriCacheOperator.SyncCallback callback;

		public SyncCallbackWrapper(UriCacheOperator.SyncCallback callback) {
			this.callback = callback;
			// Sync start is announced when the wrapper is built, before the sync thread starts.
			getContextManager().notifySyncStart(null, getScheme());
		}

		@Override
		public void onSyncComplete(String scheme) {
			// Cleared before doNextSyncQueue so that the next doSync finds no task and starts one.
			syncTask = null;
			callback.onSyncComplete(scheme);
			getContextManager().notifySyncFinish(null, getScheme());
			doNextSyncQueue();
		}

		@Override
		public void onSyncAborted(String scheme) {
			// An aborted sync clears the task but does not start the next queued request.
			syncTask = null;
			callback.onSyncAborted(scheme);
			getContextManager().notifySyncFinish(null, getScheme());
		}

		@Override
		public void onSyncProgress(int itemsComplete, int itemsTotal) {
			callback.onSyncProgress(itemsComplete, itemsTotal);
			getContextManager().notifySyncProgress(itemsComplete, itemsTotal);
		}
	}
}
