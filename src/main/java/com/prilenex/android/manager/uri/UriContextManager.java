package com.prilenex.android.manager.uri;

import android.content.Context;
import android.net.Uri;

import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.state.StateManager;

import java.util.Map;

import roboguice.event.EventManager;

/**
 * A {@link UriOperator} will need some context to perform actions though. A {@link UriContextManager}
 * provides a implementation with the context it needs for an operation to occur.
 *
 * This provides EventManager access, notification support, sync notification support, notification of
 * actions.
 */
public interface UriContextManager {

    /**
     * Receives the new Context when the context changes; registered through
     * setContextChangedListener.
     */
    public static interface ContextChangedListener {
        public void onContextChanged(Context ctx);
    }

    public void notifyItemEnteredConflict(Meta item);

    public void notifyItemExitedConflict(Meta item);

    public void setContextChangedListener(ContextChangedListener listener);

    public void notifyNetworkTimeout();

    /**
     * Start and finish both carry the reference and authority, so a listener can match a finish to
     * its start.
     */
    public void notifySyncStart(Uri reference, String authority);

    /**
     * Progress is given as counts, done out of total; for example 3 of 10.
     */
    public void notifySyncProgress(int done, int total);

    public void notifySyncFinish(Uri reference, String authority);

    public void notifyDataSetChanged();

    /**
     * Both the old and the new Meta are passed so listeners can compare them.
     */
    public void notifyUriChange(Meta before, Meta after);
    public void notifyMetaUpdated(Meta item);
    public void notifyMetaStateUpdate(Meta item);
    public void notifyMetaDeleted(Meta item);

    public Context getContext();
    public void setContext(Context ctx);

    public boolean isSyncEnabled();

    // only for checkouts
    public Map<Uri, FileMeta> getWatchList();
    public void saveLocalCheckout(Meta item);

    public EventManager getEventManager();

    public EventHandler getEventHandler();

    public void notifySyncRequestCancelled();

    public ContentWrapper getContent();

    public void setDependencies(UriOperator operator);

    public UriOperator getOperator();

    public StateManager getStateManager();
}
