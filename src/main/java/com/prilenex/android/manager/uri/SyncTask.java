/*
 * A runnable sync job that gets its target, callback, helpers and sync points through setters, and
 * can be polled and aborted.
 */
package com.prilenex.android.manager.uri;

import java.util.List;

public interface SyncTask extends Runnable {

    /**
     * Gives the job the cache operator it syncs, the callback it reports to, and the helpers it
     * moves items with.
     */
    void setDependencies(UriCacheOperator.SyncCallback callback, UriCacheOperator target, OperatorUtils operatorUtils, UriCommandBuilder commandBuilder);

    void setLocations(List<Meta> syncPoints);

    boolean isSyncing();

    void abort();
}
