/*
 * Runs one sync pass for one scheme of a UriCacheOperator. run() starts a background thread that
 * crawls six stores (remote, cache, local proxy, deleted, queue and detail) over the configured
 * locations. On that thread it reduces the crawl results with set arithmetic into delta maps and
 * hands them to a DeltaCallback. The default ProcessDeltasCallback turns the deltas into local
 * commands, remote commands, a download queue and an upload queue. syncFlow then runs that work in
 * order, waiting on a one-count CountDownLatch after each step. The queues, the syncing and
 * aborting flags and the locations list are shared by all these steps; setDependencies and
 * setLocations must be called before run(), and abort() may be called at any point.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.state.impl.EditingState;
import com.prilenex.android.manager.state.impl.SavingState;
import com.prilenex.android.manager.state.impl.SyncPending;
import com.prilenex.android.manager.state.impl.UploadingState;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.ConflictManager;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.SyncTask;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.mapping.App;
import com.prilenex.android.util.FilenameUtil;
import com.prilenex.android.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * A single instance holds per-run state: both queues, the locations and two flags. These are
 * written from the caller's thread, from the crawl thread and from store callbacks, and
 * setDependencies is what resets them.
 */
public class SyncTaskImpl implements SyncTask {

    /**
     * Queue of uploads - we use a linked hash map to preserve insertion order
     */

    protected Map<Uri, Meta> uploadQueue;
    /**
     * Queue of downloads - we use a linked hash map to preserve insertion order
     */
    protected Map<Uri, Meta> downloadQueue;
    /**
     * Keeps track of file conflicts
     */
    protected ConflictManager conflictManager;
    /**
     * Callback for sync results
     */
    protected UriCacheOperator.SyncCallback callback;

    /**
     * The six stores here are taken from the UriCacheOperator in setDependencies, and getDeltas
     * crawls each of them once per sync.
     */
    protected UriOperator cache;

    protected UriOperator queue;

    protected UriOperator detail;

    protected UriOperator remote;

    protected UriOperator deleted;

    protected UriOperator localProxied;

    /**
     * Builds every UriCommand used here (updateDetails, updateState, rename, tags, delete, move),
     * which the stores' modify calls then execute.
     */
    protected UriCommandBuilder commander;

    protected OperatorUtils operatorUtils;
    /**
     * Set to true in run(). It is cleared by abort() or just before syncFlow's finish
     * notifications, and the thread-group handler checks it before aborting.
     */
    private boolean syncing;
    /**
     * Stays null until setLocations is called. getDeltas throws IllegalStateException while it is
     * null and aborts at once if it is empty.
     */
    private List<Meta> locations;
    protected int uploadQueueSize;
    protected int downloadQueueSize;
    protected UriContextManager contextManager;
    protected UriCacheOperator operator;
    /**
     * Set only by abort() and reset only by setDependencies. syncFlow checks it after each step
     * finishes, so an abort lets the current step complete before the flow returns.
     */
    private boolean aborting;

    /**
     * Must be called before run(). It creates fresh queues, pulls every store and manager from the
     * operator, and resets locations and both flags, so calling it again discards the previous
     * run's queues and requires setLocations again.
     */
    @SuppressWarnings("hiding")
    @Override
    public void setDependencies(final UriCacheOperator.SyncCallback callback,
                                final UriCacheOperator operator, final OperatorUtils operatorUtils, final UriCommandBuilder commandBuilder) {
        this.callback = callback;
        this.operatorUtils = operatorUtils;
        commander = commandBuilder;
        uploadQueue = new LinkedHashMap<Uri, Meta>();
        downloadQueue = new LinkedHashMap<Uri, Meta>();

        cache = operator.getCacheOperator();
        queue = operator.getQueueOperator();
        remote = operator.getRemoteOperator();
        deleted = operator.getDeleteOperator();
        localProxied = operator.getLocalProxyOperator();
        detail = operator.getDetailOperator();
        conflictManager = operator.getConflictManager();
        this.operator = operator;
        contextManager = operator.getContextManager();

        locations = null;
        syncing = false;
        aborting = false;

    }

    /**
     * syncing is set before getDeltas so that an exception on the crawl thread leads to an abort.
     * With no locations, the abort inside getDeltas clears syncing again before run() returns.
     */
    @Override
    public void run() {
        syncing = true;

        final UriCacheOperator.DeltaCallback callback = getDeltaCallback();

        getDeltas(callback);


    }

    /**
     * Releases SyncPending for every queued item, clears syncing, then reports the end twice: to
     * the context manager and to the sync callback. The queues themselves are not emptied.
     */
    @Override
    public void abort() {
        Logger.log("Sync " + operator.getScheme(), "Received abort signal");
        Logger.log("Sync " + operator.getScheme(),
                "Connected to Wireless:" + App.isOnWifi(operator.getContextManager().getContext()));
        aborting = true;
        syncing = false;


        // release the pending state of everything still queued
        final Collection<Meta> pending = new HashSet<Meta>();
        pending.addAll(uploadQueue.values());
        pending.addAll(downloadQueue.values());

        for (final Meta item : pending) {
            // Failures are caught per item, so one failed exitState does not stop the remaining
            // items from being released.
            try {
                contextManager.getStateManager()
                        .exitState(item.getUri(), SyncPending.class);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // tell everyone the sync ended
        contextManager.notifySyncFinish(null, operator.getScheme());
        callback.onSyncAborted(operator.getScheme());


    }

    /**
     * Overridable factory for the DeltaCallback that run() passes to getDeltas. The default turns
     * deltas into commands and runs syncFlow.
     */
    protected UriCacheOperator.DeltaCallback getDeltaCallback() {
        return new ProcessDeltasCallback();
    }

    /**
     * The type is compared without regard to case. Folders go straight to the conflict check
     * against the queue store. Files are first read again from the queue store, so the check works
     * on fresh metadata. Both paths hand the latch to OnUploadPreCheck.
     */
    protected void processUpload(final Meta item, final CountDownLatch latch) {
        if (item.getType().equalsIgnoreCase("folder")) {
            conflictManager.processItem(item, queue, new OnUploadPreCheck(
                    item, latch));
        }

        // for files, we need to get an uncached meta
        if (item.getType().equalsIgnoreCase("file")) {
            // GetFreshMetaCallback releases the latch itself on not-found, cancel or permission
            // denied. On completion it passes the fresh meta and the latch on to processItem.
            queue.get(item, new GetFreshMetaCallback(latch));
        }

    }

    /**
     * Upload a file to the server
     */

    private void uploadFile(final Meta item,
                            final UriCacheOperator.UploadCallback callback) {
        // Reached only after the conflict check succeeded. The item's SyncPending is cleared
        // before anything else, so it does not stay pending whichever branch runs below.
        Logger.log("Sync " + operator.getScheme(),
                "Upload file: " + item.toString());


        try {
            contextManager.getStateManager()
                    .exitState(item.getUri(), SyncPending.class);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // An item in EditingState or SavingState is reported as in use and not sent. Otherwise it
        // enters UploadingState and duplicate copies it from the queue store to the remote.
        // OnUploadTransmissionComplete leaves UploadingState on success, on failure and on a
        // missing parent.
        if (contextManager.getStateManager()
                .hasState(item.getUri(), EditingState.class)) {
            callback.onFailureFileInUse();
        } else if (contextManager.getStateManager()
                .hasState(item.getUri(), SavingState.class)) {
            callback.onFailureFileInUse();

        } else {

            operator.getContextManager().getStateManager()
                    .enterState(item.getUri(), UploadingState.class);

            operatorUtils.duplicate(item, null, queue, remote,
                    new OnUploadTransmissionComplete(item, callback));
        }


    }

    /**
     * Cache a file directly from the server to the cache.
     *
     * @param item
     */
    protected void cacheItem(final Meta item, final CountDownLatch latch,
                             final UriCacheOperator.CacheCallback callback) {

        // Drops SyncPending before asking the operator to cache the item. OnWrappedCacheCallback
        // counts the latch down before it forwards each terminal result to the given callback.
        contextManager.getStateManager()
                .exitState(item.getUri(), SyncPending.class);
        operator.cache(item, new OnWrappedCacheCallback(item, latch, callback));


    }


    @Override
    public void setLocations(final List<Meta> locations) {
        // Keeps the caller's list itself, not a copy. getDeltas and ProcessDeltasCallback read it
        // later, so changes the caller makes after this call are seen by the sync.
        this.locations = locations;

        for (final Meta location : locations) {
            Logger.log("Sync " + operator.getScheme(), "Set location: " + location.toString());
        }
    }

    /**
     * Checks locations on the calling thread, then does all crawling and set arithmetic on a new
     * thread. It calls the given callback on that same thread, so with the default callback the
     * whole sync flow runs there too.
     */
    @SuppressWarnings("deprecation")
    public void getDeltas(final UriCacheOperator.DeltaCallback callback) {

        if (locations == null) {
            throw new IllegalStateException("Locations has not been set");
        }


        if (locations.size() == 0) {
            // no locations - abort cleanly
            abort();
            return;
        }

        // dispatch this to another thread
        final Runnable r = new Runnable() {

            @Override
            public void run() {


                // 6 indexing trips.
                final CountDownLatch latch = new CountDownLatch(6);


                // One DeltaIndexEvents per crawl, all sharing the six-count latch. Each one counts
                // down once on completion, on a missing location or on cancel, so adding or
                // removing a crawl means changing that count to match.
                final DeltaIndexEvents remoteCrawl = new DeltaIndexEvents(latch);
                final DeltaIndexEvents cacheCrawl = new DeltaIndexEvents(latch);
                final DeltaIndexEvents proxyCrawl = new DeltaIndexEvents(latch);
                final DeltaIndexEvents deleteCrawl = new DeltaIndexEvents(latch);
                final DeltaIndexEvents queueCrawl = new DeltaIndexEvents(latch);
                final DeltaIndexEvents detailCrawl = new DeltaIndexEvents(latch);


                // All six crawls are started before any waiting, and they may finish in any order.
                // Each crawl receives the same locations list.
                detail.getIndexer().crawl(locations, detailCrawl);
                remote.getIndexer().crawl(locations, remoteCrawl);
                cache.getIndexer().crawl(locations, cacheCrawl);
                deleted.getIndexer().crawl(locations, deleteCrawl);
                localProxied.getIndexer().crawl(locations, proxyCrawl);
                queue.getIndexer().crawl(locations, queueCrawl);

                // The parent checks below compare Uris, so the location metas are reduced to their
                // Uris once here.
                final List<Uri> locationUris = new ArrayList<Uri>();
                for (final Meta location : locations) {
                    locationUris.add(location.getUri());
                }


                // An interrupt is only logged. Processing then continues with whatever results
                // have already arrived in each map.
                try {
                    latch.await();
                } catch (final InterruptedException e1) {
                    e1.printStackTrace();
                }


                // Only a cancelled remote crawl aborts the sync. A cancel or missing location in
                // the other five crawls just leaves their maps partly or wholly empty, and the
                // sync continues with them.
                if (remoteCrawl.isAborted()) {
                    abort();
                } else {

                    final Map<String, Meta> remoteMap = remoteCrawl.getResultMap();
                    final Map<String, Meta> cacheMap = cacheCrawl.getResultMap();
                    final Map<String, Meta> deleteMap = deleteCrawl.getResultMap();
                    final Map<String, Meta> localMap = proxyCrawl.getResultMap();
                    final Map<String, Meta> queueMap = queueCrawl.getResultMap();
                    final Map<String, Meta> detailMap = detailCrawl.getResultMap();

                    // Filled with the locations that exist remotely plus their direct remote
                    // children. Entries pending deletion or gone from the remote are removed
                    // further down.
                    final Map<String, Meta> offlineMap = new HashMap<String, Meta>();


                    // clean out cache items that probably shouldnt be cached.
                    for (Iterator<Meta> it = cacheMap.values().iterator(); it.hasNext(); ) {

                        // A file entry whose contents the operator does not have is dropped from
                        // cacheMap unless it is queued for upload. Once dropped it counts as
                        // uncached: if it is also remote and not pending delete, it ends up in
                        // pendingRemote and is downloaded again.
                        final Meta item = it.next();

                        //if cache item should be a file, but it doesn't exist.
                        if ((item.getType().equalsIgnoreCase("file")) && (!operator.contentsExists(item.getUri())) && (!queueMap.containsKey(item.getId()))) {
                            Logger.log("Sync", "Removing non-content item from cache map: " + item.toString());
                            it.remove();
                        }
                    }

                    // Add all locations to our offline list
                    // that exist in the remote

                    for (final Meta item : locations) {

                        // A location missing from the remote crawl is left out of offlineMap. It
                        // is still checked later, because ProcessDeltasCallback adds every
                        // location to its offline set.
                        if (remoteMap.containsKey(item.getId())) {
                            offlineMap.put(item.getId(), item);
                        }

                    }

                    // Add all remote items whose parent is one of the locations.

                    for (final Meta item : remoteMap.values()) {

                        // getParent is compared against the locations' Uris, so only direct
                        // children are added. Grandchildren are not.
                        if (locationUris.contains(item.getParent())) {
                            offlineMap.put(item.getId(), item);
                        }

                    }


                    // Any remote item that names itself as its own parent has its parent set to
                    // null, so later steps never see an item that is its own parent.
                    for (final Iterator<Meta> it = remoteMap.values().iterator(); it.hasNext(); ) {
                        final Meta item = it.next();

                        // root item in the cloud - fix its parent field.
                        if (item.getUri().equals(item.getParent())) {
                            item.setParent(null);
                        }

                    }


                    // localMap starts as the proxy crawl. For the same id, queue entries then
                    // overwrite proxy entries, and detail entries overwrite both.
                    localMap.putAll(queueMap);
                    localMap.putAll(detailMap);

                    // keySet returns live views, so remoteIds and cacheIds change if remoteMap or
                    // cacheMap gain entries later. The differences below are computed before that
                    // happens.
                    final Set<String> remoteIds = remoteMap.keySet();
                    final Set<String> cacheIds = cacheMap.keySet();
                    final Set<String> unioned = new HashSet<String>(cacheIds);
                    final Set<String> removedRemote = new HashSet<String>();
                    final Set<String> pendingRemote = new HashSet<String>();
                    final Set<String> pendingLocal = new HashSet<String>();
                    final Set<String> removedCache = new HashSet<String>(
                            deleteMap.keySet());


                    // Worked example: cache {a,b,c}, remote {b,c,d} and delete {d} give
                    // removedRemote {a} and pendingRemote {d} minus {d}, which is empty. unioned,
                    // once retained against remote, is {b,c}.
                    removedRemote.addAll(cacheIds);
                    removedRemote.removeAll(remoteIds);


                    pendingRemote.addAll(remoteIds);
                    pendingRemote.removeAll(cacheIds);
                    pendingRemote.removeAll(removedCache);

                    unioned.retainAll(remoteIds);

                    // A location present remotely but missing from cacheMap or localMap is filled
                    // in from its remote meta and added to unioned, so it is compared like any
                    // other item.
                    for (final Meta location : locations) {

                        if (!cacheMap.containsKey(location.getId()) && (remoteMap.containsKey(location.getId()))) {
                            cacheMap.put(location.getId(), remoteMap.get(location.getId()));
                            if (!unioned.contains(location)) {
                                unioned.add(location.getId());
                            }
                        }

                        if (!localMap.containsKey(location.getId()) && (remoteMap.containsKey(location.getId()))) {
                            localMap.put(location.getId(), remoteMap.get(location.getId()));

                            if (!unioned.contains(location)) {
                                unioned.add(location.getId());
                            }
                        }

                    }

                    // Every queue entry counts as a local edit. Because queueMap was merged into
                    // localMap above, each of these ids has a localMap entry.
                    pendingLocal.addAll(queueMap.keySet());

                    // we have to crawl the locations that are marked
                    // as offline (from the detail list) but not cached
                    // ie there is nothing in the cache but it should be there.


                    final List<Meta> fetchQueue = new ArrayList<Meta>();


                    // A detail entry missing from the cache is also put into localMap and unioned.
                    // The fetch loop below tries to add it to both cacheMap and remoteMap.
                    for (final Meta item : detailMap.values()) {
                        if (!cacheMap.containsKey(item.getId())) {

                            fetchQueue.add(item);
                            localMap.put(item.getId(), item);
                            unioned.add(item.getId());
                        }
                    }


                    // Fetches run one at a time, each waiting on its own latch. A failed fetch
                    // counts down without adding anything, so the id stays in unioned but is
                    // absent from remoteMap, and ProcessDeltasCallback then treats it as a stray.
                    for (final Meta item : fetchQueue) {

                        final CountDownLatch fetchLatch = new CountDownLatch(1);

                        // fetch the item; the callback stores it in the cache and remote maps
                        cache.get(item, new FetchCacheItemCallback(fetchLatch, cacheMap, remoteMap));
                        // block until done. if it fails the item wont be here :(

                        try {
                            fetchLatch.await();

                        } catch (final InterruptedException e) {

                            e.printStackTrace();

                        }

                    }


                    // for items pending deletion, we need to do
                    // two things

                    // 1. delete the link in offline map (saved locally)
                    // 2. delete the link in union map (saved local)

                    for (final String k : deleteMap.keySet()) {


                        // An id pending deletion is taken out of offlineMap and unioned, so the
                        // comparison loop in ProcessDeltasCallback does not touch it. It is
                        // handled through removedCache instead.
                        if (offlineMap.containsKey(k)) {
                            offlineMap.remove(k);
                        }

                        if (unioned.contains(k)) {
                            unioned.remove(k);
                        }

                    }


                    // For items removed from the remote (ie deleted)
                    // we should remove them from the offline and union maps
                    // as it is inconsistent.

                    for (final String k : removedRemote) {

                        // Ids that are in the cache but no longer remote leave both collections.
                        // They are handled only by the local delete queued from removedRemote.
                        if (unioned.contains(k)) {
                            unioned.remove(k);
                        }

                        if (offlineMap.containsKey(k)) {
                            offlineMap.remove(k);
                        }
                    }

                    // send off to callback
                    callback.onGetDeltas(remoteMap, cacheMap, offlineMap, localMap,
                            deleteMap, pendingLocal, pendingRemote, removedCache,
                            removedRemote, unioned);
                }
            }

        };

        // Overriding uncaughtException routes a throw on this thread to this log instead of the
        // default handler. That includes the NullPointerException and IllegalStateException thrown
        // in the callbacks. The thread then ends, and a sync still running is aborted from here.
        final ThreadGroup tg = new ThreadGroup("mjfa3_tg") {

            // Runs on the crashed thread after it has stopped executing the sync.
            @Override
            public void uncaughtException(final Thread t, final Throwable e) {
                Logger.log("SyncTask ThreadException Catcher", "Caught synctask exception", e);
                if (syncing) {
                    abort();
                }
            }

        };

        // Each getDeltas call creates a new thread and thread group. The crawl, the set arithmetic
        // and, with the default callback, the entire flow all run on this thread.
        final Thread t = new Thread(tg, r, "mjfa3");
        t.start();

    }

    /**
     * Becomes false after an abort, or right before the finish notifications at the end of
     * syncFlow.
     */
    @Override
    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Runs the sync flow: downloads, local operations, remote operations, then uploads.
     *
     * @param localOps      The local operatons ( list of UriCommands)
     * @param remoteOps     The remote operations (list of UriCommands)
     * @param uploadQueue   Upload queue
     * @param downloadQueue Download queue
     * @param orphanedEdits Edits left over without a matching operation
     * @throws InterruptedException
     */

    private void syncFlow(final List<UriCommand> localOps,
                          final List<UriCommand> remoteOps,
                          final Map<Uri, Meta> uploadQueue,
                          final Map<Uri, Meta> downloadQueue,
                          final Map<Uri, Meta> orphanedEdits) throws InterruptedException {

        // The order is fixed: downloads, then local commands, then remote commands, then uploads.
        // Each step blocks this thread until its latch reaches zero.
        Logger.log("Sync " + operator.getScheme(),
                String.format("Flow start %s, (Wireless:%s)", operator.getScheme(),
                        App.isOnWifi(operator.getContextManager().getContext())));

        // first we download.

        for (final Meta item : downloadQueue.values()) {

            Logger.log("Sync " + operator.getScheme(),
                    String.format("Flow: Processing download: %s", item.toString()));

            // The latch is passed both to OnWrappedCacheCallback and to
            // OnDownloadCompleteCallback. The wrapper releases it first, so the loop can move on
            // before the cache details update started by the inner callback has finished.
            final CountDownLatch latch = new CountDownLatch(1);
            cacheItem(item, latch, new OnDownloadCompleteCallback(item, latch));
            latch.await();
            if (aborting) {
                Logger.log("Sync " + operator.getScheme(),
                        "Abort signal caught");
                return;
            }

        }

        // at this point, we execute local operations. This includes
        // deletions, etc as well.


        for (final UriCommand command : localOps) {

            Logger.log("Sync " + operator.getScheme(),
                    String.format("Flow: Processing local operation: %s", command.toString()));
            final CountDownLatch latch = new CountDownLatch(1);

            // doLocalCommand passes the latch to OnSyncCacheMutateEvents, and only its onComplete
            // releases it. A store that never calls onComplete leaves this await blocked.
            doLocalCommand(command, latch);

            latch.await();

            if (aborting) {
                Logger.log("Sync " + operator.getScheme(),
                        "Abort signal caught");
                return;
            }
        }


        // then the remote operations, one at a time in order.

        for (final UriCommand command : remoteOps) {

            Logger.log("Sync " + operator.getScheme(),
                    String.format("Flow: Processing remote operation: %s", command.toString()));
            final CountDownLatch latch = new CountDownLatch(1);

            // Runs after every local command. Delete commands go through the conflict pre-check
            // first, and any other action is sent straight to the remote store.
            doRemoteCommand(command, latch);

            latch.await();

            if (aborting) {
                Logger.log("Sync " + operator.getScheme(),
                        "Abort signal caught");
                return;
            }
        }


        // we don't bother if we didn't have any uploads.

        if (uploadQueue.size() > 0) {

            // order the uploads so that parents are created first
            final List<String> rootAuthorities = new ArrayList<String>();
            // The operator's authority is the only root given to the prioritizer, which orders
            // uploads so that parents come before their children.
            rootAuthorities.add(operator.getAuthority());


            final UploadPrioritizer prioritizer = new UploadPrioritizer(rootAuthorities);


            final List<Meta> uploadList = new ArrayList<Meta>(uploadQueue.values());
            // The sort must return exactly as many items as the queue holds. A different count
            // aborts the whole sync instead of uploading a partial or padded list.
            final List<Meta> sortedList = prioritizer.prioritize(
                    uploadList);

            if (sortedList.size() != uploadQueue.size()) {

                Logger.log("Sync " + operator.getScheme(),
                        "Self abort: Sorted upload queue size is not the same as the original");

                // prioritization should never fail, but if it does, we simply give up
                // the sync operation

                abort();
                return;
            }

            // process each upload and wait for it to finish


            for (final Meta item : sortedList) {


                final CountDownLatch latch = new CountDownLatch(1);
                // Every path through processUpload and its callbacks has to count this latch down,
                // or the loop waits here. Paths that fail the conflict check or find the file in
                // use also count it down.
                processUpload(item, latch);
                latch.await();

                if (aborting) {
                    Logger.log("Sync " + operator.getScheme(),
                            "Abort signal caught");
                    return;
                }


            }

        }

        // log items that were orphaned

        for (final Meta item : orphanedEdits.values()) {

            // Nothing is done with these entries beyond logging. ProcessDeltasCallback passes this
            // map in empty.
            Logger.log("Sync " + operator.getScheme(),
                    "Flow: Clearing orphaned edit: " + item.toString());

        }

        // syncing is cleared first, followed in order by the finish notice, the conflict UI event
        // and onSyncComplete.
        syncing = false;

        contextManager.notifySyncFinish(null, operator.getScheme());
        conflictManager.raiseUiEvent();
        Logger.log("Sync " + operator.getScheme(),
                String.format("Flow finish %s", operator.getScheme()));
        // if we get here, it's time to sign off by calling completion handler
        callback.onSyncComplete(operator.getScheme());

        debugMetaTable();
    }

    /**
     * Every path ends in OnRemoteMutateEvents.onComplete, which releases the latch. For deletes,
     * that happens after the pre-check, via OnRemoteDeleteCallback forwarding onComplete,
     * including when the pre-check refuses the delete.
     */
    protected void doRemoteCommand(final UriCommand command,
                                   final CountDownLatch latch) {
        final OnRemoteMutateEvents remoteCallback = new OnRemoteMutateEvents(command.getItem(), latch);
        // conflict check for deletion
        if (command.getAction().equals(UriCommand.Action.DELETE)) {

            // The delete wrapper cleans up the local stores, then passes the result to
            // remoteCallback, which updates the cache and clears the edit.
            final OnRemoteDeleteCallback deleteWrapper = new OnRemoteDeleteCallback(command.getItem(), remoteCallback);
            conflictManager.preCheck(command.getItem(),
                    new OnDeleteConflictPrecheck(command, deleteWrapper));
        } else {
            remote.modify(command, remoteCallback, false);
        }


    }


    /**
     * isDelete tells the callback whether to announce a deletion and turn offline mode off. Both
     * branches release the latch through the same callback type.
     */
    protected void doLocalCommand(final UriCommand command,
                                  final CountDownLatch latch) {
        // state updates go through the operator, everything else through the cache

        final boolean isDelete = command.getAction().equals(UriCommand.Action.DELETE);

        // UPDATE_STATE commands go to the operator itself. All other actions, including deletes,
        // go to the cache store.
        if (command.getAction().equals(UriCommand.Action.UPDATE_STATE)) {
            operator.modify(command, new OnSyncCacheMutateEvents(command.getItem(),
                    isDelete, latch), false);
        } else {
            cache.modify(command, new OnSyncCacheMutateEvents(command.getItem(),
                    isDelete, latch), false);
        }


    }

    private void debugMetaTable() {

    }


    /**
     * Adds an item to the download queue.
     *
     * @param item The meta to queue for download
     */
    private void addToDownloadQueue(final Meta item) {

        // Unlike addToUploadQueue, the item is put into the queue even when it is already
        // SyncPending. Only entering the state is skipped in that case.
        final StateManager stateManager = contextManager.getStateManager();
        // add it to our download queue so we know the metadata

        if (!(stateManager.hasState(item.getUri(), SyncPending.class))) {
            stateManager.enterState(item.getUri(), SyncPending.class);
        }

        downloadQueue.put(item.getUri(), item);

    }


    /**
     * Adds an item to the upload queue
     *
     * @param item The meta to queue for upload
     */
    private void addToUploadQueue(final Meta item) {

        // add it to our upload queue

        final StateManager stateManager = contextManager.getStateManager();

        // skip it if it is already pending
        if (!(stateManager.hasState(item.getUri(), SyncPending.class))) {

            // Only items that were not SyncPending are queued, so an id reached twice in one pass
            // is queued once. The state is released in uploadFile or in abort().
            stateManager.enterState(item.getUri(), SyncPending.class);
            uploadQueue.put(item.getUri(), item);

        }

    }

    /**
     * Our callback when getting an item
     */

    private class GetFreshMetaCallback implements UriOperator.Callbacks {

        /**
         * Shared with OnUploadPreCheck on completion. Every other terminal callback releases it
         * here directly.
         */
        private final CountDownLatch latch;

        public GetFreshMetaCallback(final CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onComplete(final Meta item, final List<Meta> subItems) {


            // Uses the meta returned by the store rather than the queued one, so the conflict
            // check and the upload see current metadata.
            conflictManager.processItem(item, queue, new OnUploadPreCheck(
                    item, latch));


        }

        @Override
        public void onItemNotFound(final Meta item) {
            latch.countDown();

        }

        @Override
        public void onCancelled() {

            latch.countDown();

        }

        @Override
        public void onPermissionDenied() {
            latch.countDown();

        }

    }


    /**
     * Counts down the latch once a check-in has finished.
     */

    private class EmptyCheckinCallback implements CheckoutManager.ObtainCheckinCallback {
        /**
         * The upload loop's latch. It is released on both check-in success and check-in failure,
         * and only success notifies a state update.
         */
        private final CountDownLatch latch;

        public EmptyCheckinCallback(final CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onSuccess(final Meta item) {
            Logger.log("Checkin", "Checkin success : " + item.toString());
            operator.getContextManager().notifyMetaStateUpdate(item);
            latch.countDown();
        }

        @Override
        public void onFailure() {
            Logger.log("Checkin", "Checkin failure");
            latch.countDown();
        }

    }

    /**
     * Used for collecting deltas from the server.
     */

    class DeltaIndexEvents implements UriIndexer.IndexEvents {

        /**
         * Items from this crawl, keyed by id. getDeltas reads the map only after the shared latch
         * reaches zero.
         */
        final HashMap<String, Meta> resultMap = new HashMap<String, Meta>();
        final CountDownLatch latch;

        private boolean aborted = false;


        /**
         * The latch is shared by all indexes and counted down once per index.
         *
         * @param latch
         */

        public DeltaIndexEvents(final CountDownLatch latch) {
            this.latch = latch;
        }


        @Override
        public void onProgress(final Meta item) {

        }

        /**
         * A second onComplete throws IllegalStateException before touching the latch, so a
         * repeated completion cannot count the shared latch down twice.
         */
        private boolean completed = false;

        @Override
        public void onComplete(final Meta location, final Map<String, Meta> itemMap) {

            if (completed) {
                throw new IllegalStateException();
            }

            resultMap.putAll(itemMap);
            completed = true;

            latch.countDown();

        }

        /**
         * Counts down without setting aborted and without adding items, so the sync goes on with
         * whatever this map holds.
         */
        @Override
        public void onFailLocationNotFound(final Meta location) {
            latch.countDown();
        }

        /**
         * getDeltas checks isAborted only for the remote crawl. Cancels from the other crawls just
         * release their count.
         */
        @Override
        public void onCancelled() {
            aborted = true;
            latch.countDown();
        }

        public HashMap<String, Meta> getResultMap() {
            return resultMap;
        }


        public boolean isAborted() {
            return aborted;
        }

    }


    /**
     * Simple callack for fetching items into cache
     */

    private class FetchCacheItemCallback implements UriOperator.Callbacks {

        private final CountDownLatch latch;
        /**
         * Holds every target map passed in. getDeltas passes cacheMap and remoteMap, so one
         * fetched item appears in both under its id.
         */
        private final Map<String, Meta>[] resultMap;

        public FetchCacheItemCallback(final CountDownLatch latch, final Map<String, Meta>... putTarget) {
            this.latch = latch;
            resultMap = putTarget;
        }


        @Override
        public void onComplete(final Meta item, final List<Meta> subItems) {

            // A null item completes without adding anything. The latch is released in every case,
            // so the fetch loop always moves on.
            if (item != null) {

                for (int i = 0; i < resultMap.length; i++) {
                    resultMap[i].put(item.getId(), item);
                }

            }

            latch.countDown();

        }

        @Override
        public void onItemNotFound(final Meta item) {
            latch.countDown();

        }

        @Override
        public void onPermissionDenied() {
            latch.countDown();
        }

        @Override
        public void onCancelled() {
            latch.countDown();
        }

    }


    /**
     * Empty callback for mutations
     */

    protected class EmptyMutateCallback implements UriMutator.OnMutateCallback {


        /**
         * Only onSuccess does anything: it broadcasts the result as updated. Failures are silent,
         * and the callers here never wait on it.
         */
        @Override
        public void onSuccess(final Meta result) {

            // notify


            operator.getContextManager().notifyMetaUpdated(result);

        }

        @Override
        public void onFailure() {

        }

        @Override
        public void onComplete() {

        }

    }


    /**
     * Empty callback for conflict checks
     */

    protected class EmptyConflictManagerCallback implements ConflictManager.ConflictCallback {

        @Override
        public void onSuccess(final Meta item) {

        }

        @Override
        public void onSuccessSelfCheckedOut(final Meta item) {

        }

        @Override
        public void onFailure() {

        }

    }


    /**
     * Callback used for remote deletion.
     */

    protected class OnRemoteDeleteCallback implements UriMutator.OnMutateCallback {
        /**
         * The callback wrapped by this one. It is what releases the remote-command latch.
         */
        protected final OnRemoteMutateEvents callback;
        protected final Meta item;

        public OnRemoteDeleteCallback(final Meta item, final OnRemoteMutateEvents callback) {
            this.callback = callback;
            this.item = item;
        }

        @Override
        public void onSuccess(final Meta result) {


            // delete from our various caches

            // set delete tag
            result.getVolatileState().setDeleted(true);

            // set delete tag
            item.getVolatileState().setDeleted(true);

            // One delete command, built from the original item, is reused for both the proxy store
            // and the deleted store. Each store is only changed if it still holds the Uri.
            final UriCommand deleteCommand = commander.delete(item);

            // issue the delete to each store that still holds the item

            // delete from local proxy
            if (localProxied.exists(item.getUri())) {
                localProxied.modify(deleteCommand, new EmptyMutateCallback(), false);
            }

            // try to delete from delete database
            if (deleted.exists(item.getUri())) {
                deleted.modify(deleteCommand, new EmptyMutateCallback(), false);
            }

            // clear offline status
            if (operator.isOfflineEnabled(item)) {
                operator.setOfflineEnabled(item, false);
            }


            callback.onSuccess(result);


        }

        /**
         * Removes the pending-delete record and clears the tag. Because removedCache is built from
         * the deleted store, the delete is not tried again on the next sync.
         */
        @Override
        public void onFailure() {
            Logger.log("SyncTask", "Delete failed, removing delete tag");
            final UriCommand deleteCommand = commander.delete(item);

            if (deleted.exists(item.getUri())) {
                deleted.modify(deleteCommand, new EmptyMutateCallback(), false);
            }

            // clear delete tag
            item.getVolatileState().setDeleted(false);

            // A null result tells the wrapped OnRemoteMutateEvents to skip its cache update and
            // edit clearing. The latch is still released through onComplete.
            callback.onSuccess(null);


        }

        /**
         * For remote deletes, this is the only way the latch is released.
         */
        @Override
        public void onComplete() {
            // forward it.
            callback.onComplete();

        }

    }

    /**
     * Used after clearEdit. Success notifies an update only when an item was given, and strays
     * pass null so they get no notification.
     */
    protected class EmptyClearEditFileCallback implements UriOperator.ClearEditFileCallback {

        private final Meta item;

        public EmptyClearEditFileCallback(final Meta item) {
            this.item = item;
        }

        @Override
        public void onSuccess() {

            if (item != null) {
                contextManager.notifyMetaUpdated(item);
            }
        }

        @Override
        public void onFailure() {


        }

    }


    /**
     * Callback for delete preflight checks
     */
    protected class OnDeleteConflictPrecheck implements ConflictManager.ConflictPreCheckCallback {
        /**
         * The OnRemoteDeleteCallback wrapper. Failure paths call its onFailure and then its
         * onComplete, so the latch is still released.
         */
        protected final UriMutator.OnMutateCallback callback;
        protected final UriCommand command;

        public OnDeleteConflictPrecheck(final UriCommand command, final UriMutator.OnMutateCallback callback) {
            this.callback = callback;
            this.command = command;
        }

        @Override
        public void onSuccess(final Meta item, final boolean init) {

            remote.modify(command, callback, false);

        }

        @Override
        public void onFailCheckedOut(final Meta item) {
            callback.onFailure();
            callback.onComplete();

            //he cannot.
        }

        @Override
        public void onFailReadOnly(final Meta item) {
            // he cannot.
            callback.onFailure();
            callback.onComplete();

        }

        @Override
        public void onParentReadOnly(final Meta item) {
            // he cannot
            callback.onFailure();
            callback.onComplete();

        }

        /**
         * A version mismatch, self-checkout, or the item not being checked out locally or remotely
         * all still send the delete. A checkout by someone else, a read-only item or parent, an
         * invalid token, a missing item or a failed check all refuse it without contacting the
         * remote.
         */
        @Override
        public void onFailVersion(final Meta item) {
            onSuccess(item, false);

        }

        @Override
        public void onCheckFail() {
            // if the check fails, we cannot
            callback.onFailure();
            callback.onComplete();
        }

        @Override
        public void onFailSelfCheckedOut(final Meta item) {
            // we're good!
            onSuccess(item, false);

        }

        @Override
        public void onFailInvalidCheckoutToken(final Meta item) {
            callback.onFailure();
            callback.onComplete();

        }

        @Override
        public void onFailNotCheckedOutLocal(final Meta item) {
            // we're good!
            onSuccess(item, false);

        }

        @Override
        public void onFailNotCheckedOutRemote(final Meta item) {
            // we're good!
            onSuccess(item, false);

        }

        @Override
        public void onFailItemNotFound(final Meta item) {
            callback.onFailure();
            callback.onComplete();

        }

    }

    /**
     * Callback used for updating remote link
     */

    protected class OnRemoteMutateEvents implements UriMutator.OnMutateCallback {

        /**
         * Guards onComplete: a second call throws instead of counting the latch down again.
         */
        boolean called;
        final CountDownLatch latch;
        final Meta item;

        public OnRemoteMutateEvents(final Meta item, final CountDownLatch latch) {
            called = false;
            this.latch = latch;
            this.item = item;
        }

        @Override
        public void onSuccess(final Meta result) {

            // A non-null result is written back into the cache, and the edit flag is cleared for
            // its Uri. A null result, as sent after a failed delete, skips both steps.
            if (result != null) {
                // update the cache with the result
                final UriCommand modCache = commander.updateDetails(result);

                cache.modify(modCache, new EmptyMutateCallback(), false);
            }

            if (result != null) {
                // in this case, we need to clear the edit flag
                operator.clearEdit(result.getUri(), new EmptyClearEditFileCallback(result));
            }

        }

        @Override
        public void onFailure() {

        }

        @Override
        public void onComplete() {
            if (called) {
                throw new RuntimeException("Event already completed");
            }

            called = true;

            latch.countDown();
        }


    }

    /**
     * Callback used interacting w/ cache after server communication
     */

    protected class OnSyncCacheMutateEvents implements UriMutator.OnMutateCallback {
        /**
         * Works the same way as OnRemoteMutateEvents: only onComplete releases the latch, and a
         * second onComplete throws.
         */
        boolean called;
        final CountDownLatch latch;
        final Meta item;
        final boolean isDelete;

        public OnSyncCacheMutateEvents(final Meta item, final boolean isDelete, final CountDownLatch latch) {
            called = false;
            this.latch = latch;
            this.item = item;
            this.isDelete = isDelete;
        }

        @Override
        public void onSuccess(final Meta result) {

            // notify listeners
            if (isDelete) {
                contextManager.notifyMetaDeleted(result);

                // A deleted item that was marked offline has offline mode switched off along with
                // the delete notice.
                if (operator.isOfflineEnabled(result)) {
                    operator.setOfflineEnabled(result, false);
                }

            } else {
                contextManager.notifyMetaUpdated(result);
            }

            if (!isDelete) {
            }


        }

        @Override
        public void onFailure() {

        }

        @Override
        public void onComplete() {

            if (called) {
                throw new RuntimeException("Event already completed");
            }

            called = true;
            latch.countDown();
        }

    }

    /**
     * Callback for deltas
     */

    protected class ProcessDeltasCallback implements UriCacheOperator.DeltaCallback {


        @Override
        public void onCancelled() {

        }


        /**
         * Turns the delta sets into work in this order: local edits to upload, unioned
         * comparisons, pending remote downloads, remote removals, local deletions, then offline
         * checks. It then runs syncFlow on the calling thread.
         */
        @Override
        public void onGetDeltas(final Map<String, Meta> remoteItems,
                                final Map<String, Meta> cachedItems,
                                final Map<String, Meta> offlineItems,
                                final Map<String, Meta> localItems,
                                final Map<String, Meta> localDeletedItems,
                                final Set<String> pendingLocal,
                                final Set<String> pendingRemote,
                                final Set<String> removedCache,
                                final Set<String> removedRemote,
                                final Set<String> unioned) {


            // determine the changes needed for our local cache
            // to perform them, we will use our special flow

            final List<UriCommand> localOps = new ArrayList<UriCommand>();
            final List<UriCommand> remoteOps = new ArrayList<UriCommand>();
            // Starts as every unioned id. Each branch that queues work removes its id, so whatever
            // remains had no action in this pass.
            final Set<String> unactioned = new HashSet<String>();
            unactioned.addAll(unioned);

            // 0. determine if we had any local edits since the last sync point
            // in this case, we simply add them to the upload queue

            for (final String k : pendingLocal) {

                // Each pending local id was put into localMap by getDeltas from the queue crawl.
                // This check enforces that link between the two methods.
                if (localItems.get(k) == null) {
                    throw new NullPointerException();
                }

                addToUploadQueue(localItems.get(k));
                unactioned.remove(k);

            }


            // items in the union map that were removed from the remote
            // need to have their edit files cleared.

            for (final String k : unioned) {
                // remote does not know about this - must be stray.
                if (!remoteItems.containsKey(k)) {
                    // An id that is in unioned but unknown to the remote, for example a detail
                    // fetch that failed, is a stray. Its local edit is cleared, no other check
                    // runs for it, and it stays in unactioned.
                    Logger.log("SyncTask", "Found a stray...");

                    if (localItems.containsKey(k)) {

                        final Meta item = localItems.get(k);
                        Logger.log("SyncTask", "Clearing stray edit: " + item.toString());

                        operator.clearEdit(item.getUri(), new EmptyClearEditFileCallback(null));
                    }


                    continue;
                }

                // Any metadata difference queues a local details update built from the remote
                // meta. The root's parent is set to ROOT_URI on the copy, not on the remote map's
                // object.
                if (!remoteItems.get(k).equalsMeta(cachedItems.get(k))) {

                    final Meta copy = Meta.copy(remoteItems.get(k));

                    if (copy.getUri().equals(operator.getRoot())) {
                        copy.setParent(Meta.ROOT_URI);
                    }

                    localOps.add(commander.updateDetails(copy));
                    unactioned.remove(k);
                }


                // The three checks below run only for ids that have local metadata. Each can add
                // its own command, so one id can produce several commands.
                if (localItems.containsKey(k)) {


                    // 1. If the server state differs from the cache state,
                    // we update the local state.

                    if (!remoteItems.get(k).stateEquals(cachedItems.get(k))) {

                        // The server's state wins: a local updateState command brings the cache in
                        // line with the remote.
                        Logger.log("SyncTask", "Meta item state mismatch:" + cachedItems.get(k).toString());


                        // updated server side
                        final UriCommand command = commander.updateState(
                                remoteItems.get(k));
                        localOps.add(command);

                        unactioned.remove(k);
                    }

                    // 2. We try to fix name mismatches.
                    // in this case, we just rename the remote

                    if (!cachedItems.get(k).getName().equals(localItems.get(k).getName())) {

                        // The cached name is the baseline. If the local name differs from it, the
                        // remote item is renamed to the local name.
                        Logger.log("SyncTask", "Meta item name mismatch:" + cachedItems.get(k).toString());


                        final UriCommand command = commander.rename(remoteItems.get(k),
                                localItems.get(k).getName());

                        remoteOps.add(command);

                        unactioned.remove(k);
                    }

                    // 3. We need to fix up our tag mismatches

                    final Set<String> tags1 = new HashSet<String>(cachedItems.get(k).getTags());
                    // Both tag lists are compared as sets, so order and duplicates do not count as
                    // a mismatch. The differences below are taken from the lists themselves.
                    final Set<String> tags2 = new HashSet<String>(localItems.get(k).getTags());

                    // if they aren't the same, the local tags win
                    // and the remote gets the differences.

                    if (!tags1.equals(tags2)) {

                        Logger.log("SyncTask", "Meta item tags mismatch:" + cachedItems.get(k).toString());

                        final List<String> modifiedTags = localItems.get(k).getTags();
                        final List<String> cacheTags = cachedItems.get(k).getTags();


                        final List<String> removed = new ArrayList<String>(cacheTags);
                        final List<String> added = new ArrayList<String>(modifiedTags);

                        // Worked example: cache tags [a, b] and local tags [b, c, " "] give
                        // removed [a] and added [c, " "]. After blank tags are filtered out, added
                        // is [c], which yields one removeTags command and one addTags command.
                        removed.removeAll(modifiedTags);
                        added.removeAll(cacheTags);


                        // filter out blank tags

                        for (final Iterator<String> it = added.iterator(); it.hasNext(); ) {
                            final String tag = it.next();

                            if (tag.trim().length() == 0) {
                                it.remove();
                            }

                        }


                        for (final Iterator<String> it = removed.iterator(); it.hasNext(); ) {
                            final String tag = it.next();

                            if (tag.trim().length() == 0) {
                                it.remove();
                            }

                        }


                        // removeTags is queued before addTags, and remote commands run in list
                        // order, so removals reach the remote first.
                        if (removed.size() > 0) {
                            // do delete
                            final UriCommand command = commander.removeTags(remoteItems.get(k), removed);
                            remoteOps.add(command);
                            unactioned.remove(k);
                        }

                        if (added.size() > 0) {
                            // do add
                            final UriCommand command = commander.addTags(remoteItems.get(k), added);
                            remoteOps.add(command);
                            unactioned.remove(k);
                        }


                    }


                }


            }


            // Ids whose type is neither folder nor file, and files whose names fail
            // supportedFileType, are not downloaded.
            for (final String k : pendingRemote) {


                Logger.log("SyncTask", "Download pending item:" + remoteItems.get(k).toString());

                final Meta remoteItem = remoteItems.get(k);

                // The type is compared without regard to case, as in processUpload.
                final boolean isFolder = remoteItem.getType().equalsIgnoreCase("folder");
                final boolean isFile = remoteItem.getType().equalsIgnoreCase("file");

                if (isFolder) {

                    addToDownloadQueue(remoteItem);
                    unactioned.remove(k);
                }

                if (isFile) {
                    if (FilenameUtil.supportedFileType(remoteItem.getName())) {

                        addToDownloadQueue(remoteItem);
                        unactioned.remove(k);
                    }
                }

            }


            // for any item removed from the server
            // we queue up a local delete for it


            for (final String k : removedRemote) {

                // Every id here came from cacheIds, so the cached meta is what the local delete is
                // built from.
                final UriCommand command = commander.delete(cachedItems.get(k));
                localOps.add(command);
                unactioned.remove(k);

            }


            // Each id comes from the deleted store, so localDeletedItems holds its meta.
            for (final String k : removedCache) {

                // removedcache items are items that had the deleted flag

                final Meta item = localDeletedItems.get(k);

                // items outside the file scheme get a remote delete

                if (!item.getUri().getScheme().equals("file")) {
                    // Only metas whose Uri scheme is not "file" get a remote delete. File-scheme
                    // entries get no command here.
                    final UriCommand command = commander.delete(item);
                    remoteOps.add(command);
                    unactioned.remove(k);

                }


            }


            // Now we process metadata for offline items

            final Set<String> offlined = new HashSet<String>(offlineItems.keySet());

            // Every location is checked even if it is absent remotely, in which case it is only
            // logged.
            for (final Meta item : locations) {
                offlined.add(item.getId());
            }


            for (final String k : offlined) {

                if (remoteItems.containsKey(k)) {
                    final Meta remoteItem = remoteItems.get(k);

                    // Only folders are re-downloaded on a metadata mismatch, and only when they
                    // are already in the cache.
                    if (remoteItem.getType().equalsIgnoreCase("folder")) {

                        // an offline folder that is cached but not in sync is redownloaded

                        if ((cachedItems.containsKey(k))) {

                            if (!remoteItem.equalsMeta(cachedItems.get(k))) {
                                Logger.log("SyncTask", "Meta mismatch: " + cachedItems.get(k));
                                addToDownloadQueue(remoteItem);
                            }

                        }

                    }


                } else {
                    Logger.log("SyncTask", "Null remote item in offline list: " + k + " " + operator.getScheme());
                }


                // Items that are stored locally are fetched again
                // if they are different remotely

                if (unioned.contains(k) && (cache.contentsExists(cachedItems.get(k).getUri()))) {

                    // check the version from the remote and cache
                    final boolean invalid;

                    // scenario: if the item is NOT in the local cache
                    // it is invalid.
                    if (!(cache.contentsExists(remoteItems.get(k).getUri()))) {
                        invalid = true;
                    } else {
                        // A cached item with local contents is downloaded again when the remote
                        // Uri has no contents in the cache, or when the remote and cached versions
                        // differ.
                        invalid = !remoteItems.get(k).equalsVersion(cachedItems.get(k));
                    }


                    if (invalid) {
                        addToDownloadQueue(remoteItems.get(k));
                        unactioned.remove(k);
                    }

                }

            }
            // edits that were left without an operation
            Map<Uri, Meta> orphanedEdits = new HashMap<Uri, Meta>();

            // No id is changed here. Only items from the queue or detail stores that are in
            // EditingState or SavingState are logged.
            for (final String k : unactioned) {
                final Meta item = localItems.get(k);

                if (item == null || !(item.getAuthority().equals(queue.getAuthority())
                        || item.getAuthority().equals(detail.getAuthority()))) {

                } else {


                    if ((contextManager.getStateManager()
                            .hasState(item.getUri(), EditingState.class))
                            || (contextManager.getStateManager()
                            .hasState(item.getUri(), SavingState.class))) {
                        Logger.log("Sync", String.format("Sparing item from %s", item.getUri().toString()));
                    }
                }


            }


            // now we're at the point where we can now do the actual synchronization
            // dumped to a separate function

            try {
                // Runs on the thread that delivered the deltas, which with getDeltas is the crawl
                // thread. That thread therefore carries all downloads, commands and uploads.
                syncFlow(localOps, remoteOps, uploadQueue, downloadQueue, orphanedEdits);
            } catch (final InterruptedException e) {
                Logger.log("Sync", "Got interrupted", e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Callback used for updating metadata after new ID's are assigned on the
     * server (if file being added is not IN cloud).
     */

    protected class OnIdChangeCallback implements UriMutator.OnMutateCallback {
        /**
         * Runs after the queued item was moved to the id the server assigned. The old meta is
         * announced as deleted, then the Uri change, then the server meta as updated.
         */
        protected final Meta item;
        protected final Meta serverItem;
        protected final UriCacheOperator.UploadCallback callback;

        public OnIdChangeCallback(final Meta item, final Meta serverItem, final UriCacheOperator.UploadCallback callback) {
            this.item = item;
            this.serverItem = serverItem;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final Meta result) {

            debugMetaTable();

            contextManager.notifyMetaDeleted(item);
            contextManager.notifyUriChange(item, result);
            contextManager.notifyMetaUpdated(serverItem);

            // a null result type is treated as an error
            if (result.getType() == null) {
                throw new NullPointerException();
            }

            // Shunts the moved result from the queue store into the cache. OnPostUpload finishes
            // the upload and reports to the callback.
            operatorUtils.shunt(result, null, queue, cache, new OnPostUpload(serverItem, callback));


        }

        @Override
        public void onFailure() {
            callback.onFailure();
        }

        /**
         * This class never touches a latch. The upload latch is released through the upload
         * callback instead.
         */
        @Override
        public void onComplete() {


        }

    }

    protected class OnServerDetailsMatchCallback implements UriMutator.OnMutateCallback {

        /**
         * The last step of a shunted upload. The upload callback's success or failure reflects
         * whether the cache accepted the server details.
         */
        protected final UriCacheOperator.UploadCallback callback;

        public OnServerDetailsMatchCallback(final UriCacheOperator.UploadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(final Meta result) {
            contextManager.notifyDataSetChanged();
            contextManager.notifyMetaUpdated(result);

            callback.onSuccess(result);
        }

        @Override
        public void onFailure() {
            // A failure here is reported to the upload callback.
            callback.onFailure();

        }

        @Override
        public void onComplete() {

        }

    }

    /**
     * Used for cleanup after an item has been uploaded.
     */

    protected class OnPostUpload implements OperatorUtils.OnActionCompleteCallback {
        /**
         * The server's version of the uploaded item. Its Uri is used to clear the edit, and its
         * details are written into the cache.
         */
        protected final Meta serverItem;
        protected final UriCacheOperator.UploadCallback callback;

        public OnPostUpload(final Meta item, final UriCacheOperator.UploadCallback callback) {

            serverItem = item;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final Meta postShunt) {
            // done - this is cleanup


            operator.clearEdit(serverItem.getUri(), new EmptyClearEditFileCallback(serverItem));

            debugMetaTable();

            // The upload result is reported from this cache write through
            // OnServerDetailsMatchCallback. A failed shunt or a missing parent goes straight to
            // the upload callback instead.
            final UriCommand serverMatch = commander.updateDetails(serverItem);

            cache.modify(serverMatch, new OnServerDetailsMatchCallback(callback), false);

        }

        @Override
        public void onFailure() {


            callback.onFailure();
        }

        @Override
        public void onProgress(final long position, final long size) {

        }

        @Override
        public void onParentNotFound() {
            callback.onParentNotFound();
        }

    }


    /**
     * Callback after the upload to the remote server has been completed.
     */

    protected class OnUploadTransmissionComplete implements OperatorUtils.OnActionCompleteCallback {

        /**
         * The queued meta before upload. Its id is compared with the server's to detect an id the
         * server assigned.
         */
        protected final Meta item;
        protected final UriCacheOperator.UploadCallback callback;


        public OnUploadTransmissionComplete(final Meta item, final UriCacheOperator.UploadCallback callback) {
            this.item = item;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final Meta serverItem) {
            Logger.log("Sync " + operator.getScheme(),
                    "Upload complete: " + serverItem.toString());



            // Leaves UploadingState before branching, so the item is not left in that state
            // whichever branch runs.
            operator.getContextManager().getStateManager()
                    .exitState(item.getUri(), UploadingState.class);

            // if the ID's don't match up we need to change it

            if (!item.getId()
                    .equals(serverItem.getId())) {

                // move the queued item to the id assigned by the server

                final Uri dest = Uri.parse(String.format("%s:/%s",
                        operator.getScheme(), serverItem.getId()));

                // Worked example: with scheme s and server id 42, dest is s:/42. The queued item
                // is moved there before being shunted into the cache.
                final UriCommand move = commander.move(item, dest);

                queue.modify(move, new OnIdChangeCallback(item, serverItem, callback), false);

            } else {

                // items still being edited are not shunted into the cache
                if (!contextManager.getStateManager()
                        .hasState(item.getUri(), EditingState.class)) {
                    // An item that is no longer being edited moves from the queue store into the
                    // cache. One still in EditingState stays queued, and success is reported with
                    // the server meta without clearing its edit.
                    operatorUtils.shunt(item, null, queue, cache,
                            new OnPostUpload(serverItem, callback));
                } else {
                    callback.onSuccess(serverItem);
                }
            }

        }

        @Override
        public void onFailure() {


            Logger.log("Sync " + operator.getScheme(),
                    "Upload failure: " + item.toString());
            operator.getContextManager().getStateManager()
                    .exitState(item.getUri(), UploadingState.class);
            callback.onFailure();
        }

        @Override
        public void onProgress(final long position, final long size) {

            Logger.log("Sync " + operator.getScheme(),
                    "Upload progress: " + position + "/" + size);
        }

        @Override
        public void onParentNotFound() {
            Logger.log("Sync " + operator.getScheme(),
                    "Upload failure (parent not found): " + item.toString());
            operator.getContextManager().getStateManager()
                    .exitState(item.getUri(), UploadingState.class);
            callback.onParentNotFound();
        }

    }

    protected class EmptyUploadCallback implements UriCacheOperator.UploadCallback {


        @Override
        public void onSuccess(final Meta result) {

        }

        @Override
        public void onFailure() {

        }

        @Override
        public void onFailureFileInUse() {

        }

        @Override
        public void onParentNotFound() {

        }

    }


    /**
     * Our callback when an item has finished uploading; checks the result
     * back in if it is checked out.
     */

    protected class OnUploadCompleteCallback implements UriCacheOperator.UploadCallback {
        /**
         * The original queued meta. onParentNotFound puts this one into conflict, not the result.
         */
        private final Meta item;
        private final CountDownLatch latch;

        public OnUploadCompleteCallback(final Meta item, final CountDownLatch latch) {
            this.item = item;
            this.latch = latch;
        }


        @Override
        public void onSuccess(final Meta result) {

            // can get called if the item is not checked out.
            Logger.log("Upload callback", "Upload complete (success) " + result.toString());

            contextManager.notifyMetaUpdated(result);

            // Each outcome releases the upload loop's latch. When the result is checked out, the
            // release waits until check-in finishes.
            if (result.isCheckedOut()) {
                Logger.log("Upload callback", "Checking in file..");
                operator.getCheckoutManager().checkIn(result,
                        new EmptyCheckinCallback(latch));
            } else {
                Logger.log("Upload callback", "Result is not checked out?");
                latch.countDown();
            }


        }

        @Override
        public void onParentNotFound() {
            Logger.log("Upload callback", "Upload failure (parent not found)");

            // For a missing parent, the latch is released by this conflict callback rather than
            // directly.
            final ConflictManager.ConflictCallback internalCallback = new ConflictManager.ConflictCallback() {

                @Override
                public void onSuccessSelfCheckedOut(final Meta item) {


                    onSuccess(item);
                }

                @Override
                public void onSuccess(final Meta item) {


                    latch.countDown();
                }

                @Override
                public void onFailure() {

                    // Counts down before throwing, so the upload loop is released even though the
                    // exception propagates out of onFailure.
                    latch.countDown();
                    throw new IllegalStateException("Should not happen");
                }

            };


            // Marks the item as blocked by a missing parent, using whichever operator
            // getResponsibleOperator returns for it.
            operator.getConflictManager().putInConflict(item,
                    operator.getResponsibleOperator(item),
                    Meta.ConflictStatus.BLOCKED_MISSING_PARENT, internalCallback);

        }

        @Override
        public void onFailureFileInUse() {
            Logger.log("Upload callback", "Upload failed (file in use)");
            latch.countDown();
        }

        @Override
        public void onFailure() {
            Logger.log("Upload callback", "Upload failure (unknown)");

            latch.countDown();
        }

    }

    /**
     * The gate between the conflict check and the upload. It is called with the latch that the
     * syncFlow upload loop waits on.
     */
    protected class OnUploadPreCheck implements ConflictManager.ConflictCallback {
        private final Meta item;
        private final CountDownLatch latch;

        public OnUploadPreCheck(final Meta item, final CountDownLatch latch) {
            this.item = item;
            this.latch = latch;
        }

        @Override
        public void onSuccessSelfCheckedOut(final Meta item) {
            // pass it off
            onSuccess(item);
        }

        @Override
        public void onSuccess(final Meta item) {

            // Uploads the meta that the conflict check returned, which can differ from the stored
            // item. OnUploadCompleteCallback takes over the latch from here.
            uploadFile(item, new OnUploadCompleteCallback(item, latch));

        }

        @Override
        public void onFailure() {
            // When the check fails, listeners are refreshed for the stored item, and the latch is
            // released without uploading.
            Logger.log("Upload precheck", "Failed");
            contextManager.notifyDataSetChanged();
            contextManager.notifyMetaUpdated(item);

            latch.countDown();
        }

    }

    /**
     * After caching, it writes the item's details into the cache through the mutator directly.
     */
    protected class OnDownloadCompleteCallback implements UriCacheOperator.CacheCallback {

        private final CountDownLatch latch;
        private final Meta item;

        public OnDownloadCompleteCallback(final Meta item, final CountDownLatch latch) {
            this.latch = latch;
            this.item = item;
        }

        @Override
        public void onSuccess() {

            Logger.log("SyncTask", "Finished downloading: " + item.toString());

            final UriCommand command = commander.updateDetails(item);


            // The latch was already released by OnWrappedCacheCallback, so this countDown leaves
            // it at zero and the download loop may already have moved on.
            cache.getMutator().execute(command, new UriMutator.OnMutateCallback() {

                @Override
                public void onSuccess(final Meta result) {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onComplete() {
                    latch.countDown();
                }

            }, false);

        }

        @Override
        public void onProgress(final long bytes, final long total) {

        }

        @Override
        public void onFailureNotFound() {
            // Counting down a latch that is already at zero has no effect, so these calls only
            // matter when this callback is used without the wrapper.
            latch.countDown();

        }

        @Override
        public void onFailure() {

            latch.countDown();

        }

    }

    /**
     * Wraps the download callback with logging. It releases the latch before forwarding each
     * terminal result, so syncFlow's wait ends as soon as caching does.
     */
    protected class OnWrappedCacheCallback implements UriCacheOperator.CacheCallback {

        private final UriCacheOperator.CacheCallback callback;
        private final CountDownLatch latch;
        private final Meta item;

        public OnWrappedCacheCallback(final Meta item, final CountDownLatch latch, final UriCacheOperator.CacheCallback callback) {
            this.callback = callback;
            this.latch = latch;
            this.item = item;
            Logger.log("Sync " + operator.getScheme(), "Download item: " + item.toString());
        }

        @Override
        public void onSuccess() {

            Logger.log("Sync " + operator.getScheme(), "Download item success: " + item.toString());
            // Released before the inner callback runs, so work that the inner callback starts is
            // not waited for.
            latch.countDown();
            callback.onSuccess();
        }

        @Override
        public void onFailure() {
            Logger.log("Sync " + operator.getScheme(), "Download item failure: " + item.toString());
            latch.countDown();
            callback.onFailure();
        }

        @Override
        public void onProgress(final long bytes, final long total) {

            Logger.log("Sync " + operator.getScheme(),
                    "Download item progess: " + bytes + "/" + total);
            // Progress is forwarded without touching the latch.
            callback.onProgress(bytes, total);
        }

        @Override
        public void onFailureNotFound() {
            Logger.log("Sync " + operator.getScheme(),
                    "Download item failure (not found): " + item.toString());
            latch.countDown();
            callback.onFailureNotFound();
        }
    }

}
