/*
 * Reacts to app events for files owned by one cache operator and passes the matching work to that
 * operator. Each observer first drops events once the handler is destroyed or lingering
 * (onMetaUpdate excepted), then keeps only items whose authority or URI scheme belongs to the
 * operator. A modified, finished edit runs as a chain: checkMapName gives the file a name if it
 * has none, lineUp queues it, and the queue result gets a fresh modified time. That result is then
 * written through the responsible operator, and OnUpdateModifiedCallback ends the chain with a
 * quick sync.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;
import android.widget.Toast;

import com.google.inject.Inject;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.event.MetaUpdateEvent;
import com.prilenex.android.manager.uri.event.OnFinishedEditingEvent;
import com.prilenex.android.manager.uri.event.OnMapFailedOpenEvent;
import com.prilenex.android.manager.uri.event.OnMetaStateUpdatedEvent;
import com.prilenex.android.manager.uri.event.OnUriChangeEvent;
import com.prilenex.android.manager.uri.event.UriSourceUpdatedEvent;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.ui.event.OnSystemSyncEvent;
import com.prilenex.android.ui.event.OnUserSyncEvent;
import com.prilenex.android.ui.event.QueueItemAddedEvent;
import com.prilenex.android.util.Logger;

import java.util.List;

import roboguice.event.Observes;

public class CacheEventHandlerImpl extends EventHandlerImpl {

	@Inject
	public CacheEventHandlerImpl(UriCommandBuilder commandBuilder) {
		super(commandBuilder);
	}

	/**
	 * Modified edits enter the name-check, queue and sync chain. Unmodified edits on an owned
	 * authority only have their edit state cleared.
	 */
	protected void onFinishedEditing(@Observes OnFinishedEditingEvent event) {
		if (!isDestroyed() && !isLingering()) {
			final ResourceModel resource = event.getResource();
			final Uri uri = resource.getItem().getUri();
			final String authority = resource.getItem().getAuthority();
			
			if (event.getResource().wasModified() && getOperator().hasAuthority(authority)) {
				// Runs after checkMapName reports back, whether it renamed the item, found a name
				// already set, was denied, or found nothing.
				Runnable onFinished = new Runnable() {
					public void run() {
						lineUp(resource.getFileMeta());
					}
				};
				Logger.log("CacheEventHandler", "Observed finished editing event");
				new Meta(uri, authority);
				// The name is checked on the local proxy operator, which holds the edited copy,
				// before the file is queued.
				checkMapName(getOperator().getLocalProxyOperator(), uri, resource.getTitle(), onFinished);
			} else if (getOperator().hasAuthority(authority)) {
				getOperator().clearEdit(uri, new EmptyClearEditFileCallback());
			}
		}
	}

	protected void onUserSyncRequest(@Observes OnUserSyncEvent event) {
		doSync(true);
	}
	
	protected void onSystemSyncRequest(@Observes OnSystemSyncEvent event) {
		doSync(false);
	}
	
	/**
	 * User sync passes force as true and system sync passes false. It does nothing while the
	 * operator is not set yet.
	 */
	private void doSync(boolean force) {
		if (!isDestroyed() && !isLingering()) {
			if (getOperator() != null) {
				UriCacheOperator.SyncCallback callback = new UriCacheOperator.SyncCallback() {
					
					public void onSyncProgress(int itemsComplete, int itemsTotal) {
					}
					
					public void onSyncComplete(String scheme) {
					}
					
					public void onSyncAborted(String scheme) {
					}
				};
				getOperator().sync(force, callback);
			}
		}
	}
	
	// Fires a source update once if any of the updated items belongs to this operator
	protected void onMetaUpdate(@Observes MetaUpdateEvent event) {
		List<Meta> items = event.getItems();
		for (Meta item : items) {
			// An item matches if the operator owns its authority or its URI scheme equals the
			// operator's authority, compared without case.
			if (getOperator().hasAuthority(item.getAuthority()) || 
					item.getUri().getScheme().equalsIgnoreCase(getOperator().getAuthority())) {
				
				getEventManager().fire(new UriSourceUpdatedEvent(getOperator().getScheme(), getOperator().getAuthority()));
				return;
			}
		}
	}
	
	protected void onMapFailedOpen(@Observes OnMapFailedOpenEvent event) {
		if (!isDestroyed() && !isLingering()) {
			Meta item = event.getItem();
			if (getOperator().hasAuthority(item.getAuthority())) {
				// Clears the edit left behind when a map failed to open. The callback only logs
				// the result.
				getOperator().clearEdit(event.getItem().getUri(), new EmptyClearEditCallback());
			}
		}
	}
	
	protected void onMetaStateUpdate(@Observes OnMetaStateUpdatedEvent event) {
		if (!isDestroyed() && !isLingering()) {
			Meta item = event.getItem();
			if (getOperator().hasAuthority(item.getAuthority()) || 
					item.getUri().getScheme().equalsIgnoreCase(getOperator().getAuthority())) {
				
				Logger.log("CacheEventHandler", "Got state change for: " + item.toString());
				
				// Stores the new state in the cache. The results are ignored.
				getOperator().cacheMetaState(event.getItem(), new EmptyCacheStateCallback());
			}
		}
	}
	
	
	protected void onUriChangeEvent(@Observes OnUriChangeEvent event) {
		if (!isLingering() && !isDestroyed()) {
			if (getOperator().hasAuthority(event.getBefore().getAuthority())) {
				UriCacheOperator operator = getOperator();
				// Moves the offline flag from the old URI to the new one, but only if the old URI
				// had it set.
				if (operator.isOfflineEnabled(event.getBefore())) {
					operator.setOfflineEnabled(event.getBefore(), false);
					operator.setOfflineEnabled(event.getAfter(), true);
				}
			}
		}
	}

	/**
	 * The base operator must be a UriCacheOperator, or every call here throws ClassCastException.
	 */
	@Override
	protected UriCacheOperator getOperator() {
		return (UriCacheOperator) super.getOperator();
	}

	/**
	 * Queues the edited file when the operator owns it by scheme or authority.
	 */
	private void lineUp(FileMeta fileMeta) {
		if (fileMeta.getUri().getScheme().equalsIgnoreCase(getOperator().getAuthority()) ||
				getOperator().hasAuthority(fileMeta.getAuthority())) {
			
			UriCacheOperator.OnQueueCallback callback = new UriCacheOperator.OnQueueCallback() {
				
				// The queue stamps the item's modified time as now and writes it through whichever
				// operator is responsible for that item.
				public void onSuccess(Meta item) {
					item.setModified(System.currentTimeMillis());
					
					final UriCommand command = getCommandBuilder().updateDetails(item);
					getOperator().getResponsibleOperator(item).modify(command, new OnUpdateModifiedCallback(item), false);
				}
				
				public void onFailure() {
				}
			};
			
			// A queue that throws IllegalStateException is ignored. Debug builds show a toast.
			try {
				getOperator().queue(fileMeta, callback);
			} catch (IllegalStateException e) {
				if (App.debug) {
					Toast.makeText(getOperator().getContextManager().getContext(), "Caught/Ignored Illegal State Exeception...", Toast.LENGTH_SHORT).show();
				}
			}
			// A handler put into the lingering state while the edit was pending destroys itself
			// once the file has been handed to the queue.
			if (isLingering()) {
				this.destroy();
			}
		}
		// This event fires even when the file was not owned and nothing was queued.
		getEventManager().fire(new QueueItemAddedEvent());
	}
	
	
	/**
	 * Last step of the edit chain. It syncs just this item and ignores the progress.
	 */
	private void onItemUploadReady(Meta item) {
		
		getOperator().quickSync(item, new EmptySyncCallback());
		
	}
	
	private class EmptySyncCallback implements UriCacheOperator.SyncCallback {
		
		public void onSyncProgress(int itemsComplete, int itemsTotal) {
		}
		
		public void onSyncComplete(String scheme) {
		}
		
		public void onSyncAborted(String scheme) {
		}
	}
	
	/**
	 * Fetches the item as a FILE. A blank or null name is replaced with one built from the title
	 * before onFinished runs.
	 */
	private void checkMapName(final UriOperator operator, final Uri uri, final String title, final Runnable onFinished) {
		Meta item = new Meta(uri, operator.getAuthority());
		item.setType("FILE");
		operator.get(item, new UriOperator.Callbacks() {
			
			public void onPermissionDenied() {
				onFinished.run();
			}
			
			public void onCancelled() {
				
			}
			
			public void onComplete(Meta item, List<Meta> subItems) {
				if (item.getName() == null || item.getName().trim().length() == 0) {
					String filename = title;
					// Example: the title "My Map!" has no ".mmap", so the symbols are stripped and
					// the name becomes "My Map.mmap". The title "Plan.MMAP" already contains it
					// and is kept as is.
					if (filename.toLowerCase().indexOf(".mmap") == -1) {
						filename = filename.replaceAll("[^\\w\\s]","");
						filename = filename + ".mmap";
					}
					
					UriCommand command = getCommandBuilder().rename(item, filename);
					operator.modify(command, new UriMutator.OnMutateCallback() {

						public void onSuccess(Meta result) {
						}
						
						public void onFailure() {
						}
						
						// onFinished waits for onComplete, so it runs whether the rename succeeded
						// or failed.
						public void onComplete() {
							onFinished.run();
						}
					}, false);
				} else {
					onFinished.run();
				}
			}
			
			public void onItemNotFound(Meta item) {
				onFinished.run();
			}
		});
	}
	
	public class EmptyCacheStateCallback implements UriCacheOperator.CacheCallback {

		public void onSuccess() {
		}
		
		public void onProgress(long bytes, long total) {
		}
		
		public void onFailureNotFound() {
		}
		
		public void onFailure() {
		}
	};
	
	/**
	 * Keeps the item that was queued so the sync can still go ahead when the update returns no
	 * result.
	 */
	private class OnUpdateModifiedCallback implements UriMutator.OnMutateCallback {

		private final Meta original;
		private Meta result;

		public OnUpdateModifiedCallback(Meta original) {
			this.original = original;
			this.result = null;
		}
		
		public void onSuccess(Meta result) {
			this.result = result;
			getContextManager().notifyMetaUpdated(result);
		}

		public void onFailure() {
		}

		/**
		 * Uses the updated item if onSuccess ran and the original if not. A failed update still
		 * triggers the quick sync.
		 */
		public void onComplete() {
			Meta endResult = result;
			if (endResult == null) {
				endResult = original;
			}
			onItemUploadReady(endResult);
		}
		
	}
	

	private class EmptyClearEditCallback implements UriOperator.ClearEditFileCallback {

		public void onSuccess() {
			Logger.log("CacheEventHandler", "Successfully cleared edit for failed map open");
		}
		
		public void onFailure() {
			Logger.log("CacheEventHandler", "Failed cleared edit for failed map open");
		}
		
	}
	
	private class EmptyClearEditFileCallback implements UriOperator.ClearEditFileCallback {
		
		public void onSuccess() {
		}
		
		public void onFailure() {
		}
	};
}
