/*
 * Holds the per-Context services a URI operator needs and publishes its changes as events. Each
 * setContext builds a child injector from the Context's RoboGuice injector and the supplied
 * module. It then obtains a state manager, event manager, content wrapper and event handler while
 * the Context scope is entered, and tells registered listeners about the new Context. The notify
 * methods fire events through the current event manager, tagged with the operator's scheme, so
 * setDependencies must supply the operator before they are called.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.prilenex.android.content.LocalCheckoutTable;
import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.state.StateManager;
import com.prilenex.android.manager.uri.EventHandler;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.event.OnItemEnteredConflict;
import com.prilenex.android.manager.uri.event.OnItemExitedConflict;
import com.prilenex.android.manager.uri.event.OnMetaDeletedEvent;
import com.prilenex.android.manager.uri.event.OnMetaStateUpdatedEvent;
import com.prilenex.android.manager.uri.event.OnMetaUpdatedEvent;
import com.prilenex.android.manager.uri.event.OnSyncCancelledEvent;
import com.prilenex.android.manager.uri.event.OnUriChangeEvent;
import com.prilenex.android.manager.uri.event.UriSourceUpdatedEvent;
import com.prilenex.android.mapping.App;
import com.prilenex.android.ui.event.OnSyncEvent;
import com.prilenex.android.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.inject.ContextScope;

public class ContextManagerImpl implements UriContextManager {
	private AbstractModule contextModule; // Installed in a child injector of the context's injector
	
	private EventHandler eventHandler;
	private EventManager eventManager;
	private StateManager stateManager;
	private ContentWrapper contentWrapper;

	private UriOperator operator;
	private List<ContextChangedListener> contextListeners;
	/**
	 * Map from URI to file meta returned by getWatchList; this class only creates it and always
	 * hands out the same instance.
	 */
	private final Map<Uri, FileMeta> watchList;
	/**
	 * Event handlers replaced by later setContext calls; each one is told to linger and is kept
	 * here rather than dropped.
	 */
	public volatile List<EventHandler> dormantEventHandlers;
	
	/**
	 * Held weakly so this manager does not keep a Context alive; getContext may return null after
	 * the Context is collected.
	 */
	private WeakReference<Context> weakContext;
	

	@Inject
	public ContextManagerImpl(AbstractModule contextModule, Context context) {
		watchList = new HashMap<Uri, FileMeta>();
		operator = null;
		contextListeners = new ArrayList<ContextChangedListener>();
		dormantEventHandlers = new ArrayList<EventHandler>();
		this.contextModule = contextModule;
		// The lists are created before setContext because that method reads eventHandler and
		// notifies contextListeners.
		setContext(context);
	}
	

	@Override
	public Context getContext() {
		return weakContext.get();
	}
	
	@Override
	public void setContext(Context context) {
		weakContext = new WeakReference<Context>(context);
		
		// Create a child injector of the context's injector that carries our module
		Injector injector = RoboGuice.getInjector(context);
		injector = injector.createChildInjector(contextModule);
		
		ContextScope scope = injector.getInstance(ContextScope.class);
		// Any previous handler lingers and is moved to the dormant list before the new one
		// replaces it.
		if (eventHandler != null) {
			eventHandler.linger();
			dormantEventHandlers.add(eventHandler);
		}
		
		/**
		 * 'ContextScope' keeps per-thread state while entered,
		 * so other threads must not enter it at the same time.
		 */
		synchronized (ContextScope.class) {
			scope.enter(context);
			try{
				// Scoped instances must be fetched while the scope is entered; the finally block
				// leaves the scope even if an injection fails.
				stateManager =  injector.getInstance(StateManager.class);
				eventManager = injector.getInstance(EventManager.class);
				contentWrapper = injector.getInstance(ContentWrapper.class);
				eventHandler = injector.getInstance(EventHandler.class);
			} finally {
				scope.exit(context);
			}
		}

		// The new handler is linked back to this manager after the scope is left, and then every
		// listener learns of the new Context.
		eventHandler.setDependencies(this);
		if (contextListeners != null) {
			for (ContextChangedListener listener : contextListeners) {
				listener.onContextChanged(context);
			}
		}
	}


	@Override
	public StateManager getStateManager() {
		return stateManager;
	}
	

	@Override
	public ContentWrapper getContent() {
		return contentWrapper;
	}

	@Override
	public EventManager getEventManager() {
		return eventManager;
	}

	@Override
	public EventHandler getEventHandler() {
		return eventHandler;
	}

	@Override
	public UriOperator getOperator() {
		return operator;
	}

	@Override
	public void setDependencies(UriOperator operator) {
		if (operator == null) throw new NullPointerException();
		this.operator = operator;
	}

	@Override
	public void setContextChangedListener(ContextChangedListener listener) {
		if (listener != null) {
			contextListeners.add(listener);
			// A new listener is called at once with the current Context, which may be null if it
			// has been collected.
			listener.onContextChanged(weakContext.get());
		}
	}

	@Override
	public Map<Uri, FileMeta> getWatchList() {
		return watchList;
	}
	
	@Override
	public boolean isSyncEnabled() {
		// Sync is allowed when no Context is available, when Wi-Fi-only sync is off, or when the
		// device is on Wi-Fi. It is blocked only when Wi-Fi-only sync is set and the device is off
		// Wi-Fi.
		return getContext() == null
			|| !App.wifiSyncOnly(getContext())
			|| App.isOnWifi(getContext());
	}

	@Override
	public void notifyDataSetChanged() {
		// Needs an operator set through setDependencies, as do the other notifications that read
		// its scheme.
		getEventManager().fire(new UriSourceUpdatedEvent(getOperator().getScheme(), getOperator().getAuthority()));
	}

	@Override
	public void notifyMetaUpdated(Meta item) {
		// A copy is sent so listeners do not share the caller's object, and a copy whose volatile
		// state is deleted is sent as a deletion instead.
		Meta contextCopy = Meta.copy(item);
		if (contextCopy.getVolatileState().isDeleted()) {
			notifyMetaDeleted(contextCopy);
		} else {
			getEventManager().fire(new OnMetaUpdatedEvent(contextCopy));
		}
	}

	@Override
	public void notifyMetaStateUpdate(Meta item) {
		Meta contextCopy = Meta.copy(item);
		Logger.log("ContextManager", "Notifying of meta state change for: " + contextCopy.toString());
		getEventManager().fire(new OnMetaStateUpdatedEvent(contextCopy));
	}
	
	@Override
	public void saveLocalCheckout(Meta meta) {
		LocalCheckoutTable.saveCheckout(meta.getCheckout(), getContent());		
	}
	
	@Override
	public void notifyMetaDeleted(Meta item) {
		// Marks the passed object itself as deleted before firing, rather than a copy of it.
		item.getVolatileState().setDeleted(true);
		getEventManager().fire(new OnMetaDeletedEvent(item));
	}

	@Override
	public void notifySyncStart(Uri source, String authority) {
		// Sync events carry the operator's scheme and a fixed display label.
		getEventManager().fire(new OnSyncEvent(getOperator().getScheme(), "Connect account", OnSyncEvent.SyncStage.STARTED));
	}

	@Override
	public void notifySyncRequestCancelled() {
		getEventManager().fire(new OnSyncCancelledEvent(getOperator().getScheme()));
	}

	@Override
	public void notifySyncProgress(int currentItem, int totalItemCount) {
		// Progress events carry the completed and total item counts as given; for example, 3 of
		// 10.
		OnSyncEvent syncEvent = new OnSyncEvent(getOperator().getScheme(), "Connect account", OnSyncEvent.SyncStage.PROGRESS);
		syncEvent.setItemsTotal(totalItemCount);
		syncEvent.setItemsCompleted(currentItem);
		getEventManager().fire(syncEvent);
	}

	@Override
	public void notifySyncFinish(Uri source, String authority) {
		getEventManager().fire(new OnSyncEvent(getOperator().getScheme(), "Connect account", OnSyncEvent.SyncStage.FINISHED));
	}

	@Override
	public void notifyUriChange(Meta oldItem, Meta newItem) {
		// The old item is marked deleted before the change event carries both the old and new
		// items.
		oldItem.getVolatileState().setDeleted(true);
		getEventManager().fire(new OnUriChangeEvent(oldItem, newItem));
	}

	@Override
	public void notifyNetworkTimeout() {
		Context context = getContext();
		// Without a live Context no toast can be shown, so the timeout notice is skipped.
		if (context == null) {
			return;
		}
		Toast.makeText(context, "An HTTP Timeout has occurred", Toast.LENGTH_LONG).show();
	}


	@Override
	public void notifyItemEnteredConflict(Meta item) {
		getEventManager().fire(new OnItemEnteredConflict(item));
	}


	@Override
	public void notifyItemExitedConflict(Meta item) {
		getEventManager().fire(new OnItemExitedConflict(item));
	}
}
