/*
 * Operator that fronts a remote service with local parts: cache, scratch, queue, delete, version,
 * conflict and exposed operators, which OperatorFactory builds as virtual operators. Besides
 * normal operator calls it caches items and their metadata, queues files, tracks offline-enabled
 * items, syncs with the remote, and holds a conflict manager. Long-running calls report through
 * the nested callback interfaces instead of return values.
 */
package com.prilenex.android.manager.uri;

import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface UriCacheOperator extends UriOperator {

    UriOperator getCacheOperator();

    UriOperator getScratchOperator();

    UriOperator getQueueOperator();

    UriOperator getDeleteOperator();

    UriOperator getDetailOperator();

    UriOperator getRemoteOperator();

    UriOperator getConflictOperator();

    UriOperator getLocalProxyOperator();

    /**
     * Returns which of the wrapped operators is in charge of the given item.
     */
    UriOperator getResponsibleOperator(Meta meta);

    ConflictManager getConflictManager();

    /**
     * OperatorFactory sets this right after building the front, because the conflict manager
     * itself needs the front.
     */
    void setConflictManager(ConflictManager manager);

    /**
     * Syncs one item and reports to the same callback type as a full sync.
     */
    void quickSync(Meta item, final SyncCallback callback);

    List<Meta> getOfflineEnabled();

    boolean isOfflineEnabled(Meta meta);

    void setOfflineEnabled(Meta meta, boolean value);

    void abortSync();

    /**
     * With force, sync is requested even when it would otherwise be skipped; progress, completion
     * and abort go to the callback.
     */
    void sync(boolean force, SyncCallback callback);

    void cache(Meta meta, CacheCallback callback);

    void cacheMeta(Meta meta, CacheCallback callback);

    void queue(FileMeta meta, OnQueueCallback callback);

    void editEntry(Uri uri, EditEntryCallback callback);

    /**
     * Separate checks for cached content and for cached metadata only.
     */
    boolean isCached(Uri uri);

    boolean isCached(Meta meta);

    boolean isMetaCached(Uri uri);

    void cacheMetaState(Meta meta, CacheCallback callback);

    /**
     * Repairs an item's state and hands the resulting Meta to the callback.
     */
    void fixState(Meta item, FixStateCallback callback);

    String getOwner();

    String getAuthenticatedUser();

    boolean isSyncing();

    public interface FixStateCallback {
        void onFixState(Meta meta);
    }

    public interface SyncCallback {
        /**
         * Progress comes as a percentage plus the count of items in sync; completion and abort
         * name the scheme that was synced.
         */
        void onSyncProgress(int percent, int insync);

        void onSyncComplete(String scheme);

        void onSyncAborted(String scheme);
    }

    public interface CacheCallback {
        void onSuccess();

        void onFailure();

        /**
         * A distinct failure path for an item that was not found, apart from the general failure.
         */
        void onFailureNotFound();

        void onProgress(long done, long total);
    }

    public interface OnQueueCallback {
        void onSuccess(Meta meta);

        void onFailure();
    }

    public interface EditEntryCallback {

        /**
         * On success the caller gets the operator through which it should edit the entry.
         */
        void onReady(UriOperator editOperator);

        void onFailure();

    }

    public interface MultiGetCallback extends Callbacks {
        void onUpdateInitiated();

        /**
         * Each update names the parent item and lists the items added, updated and deleted under
         * it.
         */
        void onUpdate(Meta meta, List<Meta> added, List<Meta> updated, List<Meta> deleted);

        void onNetworkError();

        void onCancelled();

        void onComplete(Meta meta, List<Meta> selected);
    }

    public interface DeltaCallback {

        /**
         * Items arrive as maps keyed by id: remote, cached, offline, local and locally deleted. The
         * pending, removed and unioned groups arrive only as id sets, without Meta values.
         */
        void onGetDeltas(Map<String, Meta> remoteItems, Map<String, Meta> cachedItems, Map<String, Meta> offlineItems, Map<String, Meta> localItems, Map<String, Meta> localDeletedItems,
                            Set<String> pendingLocal, Set<String> pendingRemote, Set<String> removedCache, Set<String> removedRemote, Set<String> unioned);

        void onCancelled();

    }

    public interface DeltaSyncCallback {
        void onComplete();
    }

    public interface UploadSyncCallback {
        void onComplete();
    }

    public interface downloadCallback {
        void onComplete();
    }

    public interface UploadCallback {
        void onSuccess(Meta meta);

        void onFailure();

        /**
         * Upload has extra failure paths for a file that is in use and for a missing parent.
         */
        void onFailureFileInUse();

        void onParentNotFound();
    }
}
