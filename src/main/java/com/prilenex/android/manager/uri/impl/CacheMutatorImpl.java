/*
 * Carries out mutations for the cache operator by picking, for each item, which layered operator
 * currently holds it. The layers are detail, queue, cache, deleted and scratch, and all of them
 * come from the front operator in setDependencies, which must run first. Rename and detail updates
 * prefer the detail layer and copy a cached item into it when needed. Deletes move items into the
 * deleted layer, and state updates store checkouts and then rewrite the cached entry. Each failure
 * path calls onFailure and then onComplete on the caller's callback.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.google.inject.Inject;
import com.prilenex.android.content.CheckoutTable;
import com.prilenex.android.content.LocalCheckoutTable;
import com.prilenex.android.manager.uri.Checkout;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.util.Logger;

import java.util.List;

public class CacheMutatorImpl implements UriMutator {

	/**
	 * All of these are null until setDependencies runs.
	 */
	UriCacheOperator front;
	UriOperator cache;
	UriOperator local;
	UriOperator remote;
	UriOperator queue;
	UriOperator deleted;
	UriOperator detail;
	UriOperator proxy;
	OperatorUtils operatorUtils;
	UriCommandBuilder commander;
	
	
	@Inject
	public CacheMutatorImpl(OperatorUtils operatorUtils, UriCommandBuilder commander) {
		this.commander = commander;
		this.operatorUtils = operatorUtils;
	}

	
	/**
	 * The argument must be a UriCacheOperator. Every sub-operator is read from it once and kept.
	 */
	public void setDependencies(UriOperator cacheOperator) {
		front = (UriCacheOperator) cacheOperator;
		cache = front.getCacheOperator();
		local = front.getScratchOperator();
		remote = front.getRemoteOperator();
		queue = front.getQueueOperator();
		deleted = front.getDeleteOperator();
		detail = front.getDetailOperator();
		proxy = front.getLocalProxyOperator();
	}

	/**
	 * New folders and uploads always go to the queue layer.
	 */
	public void createFolder(UriCommand command, OnMutateCallback callback) {
		queue.modify(command, callback, false);
	}

	public void putFile(UriCommand command, OnMutateProgressCallback callback) {
		queue.modify(command, callback, false);
	}

	/**
	 * Lookup order: detail first, then an item that is only in the queue, then the cache, which is
	 * promoted into detail. Anything else fails.
	 */
	public void rename(final UriCommand command, final OnMutateCallback callback) {
		Uri uri = getUri(command);	
		if (exists(detail, uri)) {
			detail.modify(command, callback, false);
		} else if (exists(queue, uri) && !exists(cache, uri)) { 
			queue.modify(command, callback, false);
		} else if (exists(cache, uri)) {
			Meta skeleton = new Meta(uri);
			skeleton.setType("FILE");
			
			// The item is read from the cache as a FILE, a detail entry is created from it, and
			// only then is the rename applied to detail.
			cache.get(skeleton, new UriOperator.Callbacks() {
				
				public void onPermissionDenied() {
					callback.onFailure();
					callback.onComplete();
				}
				
				public void onItemNotFound(Meta item) {
					callback.onFailure();
					callback.onComplete();
				}
				
				public void onCancelled() {
					// This get is not expected to be cancelled and throws if it is.
					throw new IllegalStateException("Should not happen");
				}
				
				public void onComplete(Meta item, List<Meta> subItems) {
					UriCommand entry = commander.createEntry(item);
					
					OnMutateCallback internalCallback = new OnMutateCallback() {
						
						public void onSuccess(Meta result) {
							detail.modify(command, callback, false);
						}

						public void onFailure() {
							callback.onFailure();
							callback.onComplete();
						}

						// Left empty so the caller's onComplete comes from the second
						// detail.modify and is not called twice.
						public void onComplete() {
						}
					};
					
					detail.modify(entry, internalCallback, false);
				}
			});
		} else {
			callback.onFailure();
			callback.onComplete();
		}
	}
	
	/**
	 * Not supported by this mutator. Calling it throws.
	 */
	public void move(Meta source, Uri dest, OnMutateCallback callback) {		
		throw new AbstractMethodError();
	}
	
	@Override
	public void updateParentReferences(Meta parentBefore, Uri newUri,
			OnMutateCallback callback) {
		throw new AbstractMethodError();
	}


	/**
	 * A queued item, or a cached item whose contents exist, is moved into the deleted layer. A
	 * cached item without contents gets only a deleted entry. A scratch item is deleted in place.
	 */
	public void delete(final UriCommand command, final OnMutateCallback callback) {
		
		OperatorUtils.OnActionCompleteCallback internalCallback = new OperatorUtils.OnActionCompleteCallback() {
			
			public void onProgress(long bytes, long total) {
			}
			
			public void onParentNotFound() {
				callback.onFailure();
				callback.onComplete();
			}
			
			public void onFailure() {
				callback.onFailure();
				callback.onComplete();
			}
			
			// A moved item loses offline status and is flagged deleted before the caller hears of
			// it.
			public void onSuccess(Meta newItem) {
				front.setOfflineEnabled(newItem, false);
				newItem.getVolatileState().setDeleted(true);
				callback.onSuccess(newItem);
				callback.onComplete();
			}
		};
		
		Uri uri = getUri(command);
		if (exists(queue, uri)) {
			operatorUtils.shunt(command.getItem(), null, queue, deleted, internalCallback);
		} else if (exists(cache, uri)) {
			if (front.contentsExists(uri)) {
				operatorUtils.shunt(command.getItem(), null, cache, deleted, internalCallback);
			} else {
				UriCommand delete = commander.createEntry(command.getItem());
				deleted.modify(delete, new DeleteEntryCallback(callback), false);
			}
		} else if (exists(local, uri)) {
			UriCommand delete = commander.delete(command.getItem());
			// Offline is turned off before the delete is issued.
			front.setOfflineEnabled(command.getItem(), false);
			local.modify(delete, callback, false);
		} else {
			callback.onFailure();
			callback.onComplete();
		}
	}

	public void createEntry(UriCommand command, OnMutateCallback callback) {
	}

	/**
	 * Uses the same lookup order as rename. A cached item is first duplicated into detail, and the
	 * update is then applied there.
	 */
	public void updateDetails(final UriCommand command, final OnMutateCallback callback) {
		Uri uri = getUri(command);

		if (exists(detail, uri)) {
			detail.modify(command, callback, false);
		} else if (exists(queue, uri) && !exists(cache, uri)) { 
			queue.modify(command, callback, false);
		} else if (exists(cache, uri)) {
			
			OperatorUtils.OnActionCompleteCallback internalCallback = new OperatorUtils.OnActionCompleteCallback() {
				
				public void onProgress(long bytes, long total) {
				}
				
				public void onParentNotFound() {
					callback.onFailure();
					callback.onComplete();
				}
				
				public void onFailure() {
					callback.onFailure();
					callback.onComplete();
				}
				
				public void onSuccess(Meta newItem) {
					detail.modify(command, callback, false);
				}
			};
			
			operatorUtils.duplicate(command.getItem(), null, cache, detail, internalCallback);
		} else {
			callback.onFailure();
			callback.onComplete();
		}
	}
	
	/**
	 * Checkouts are saved or deleted before the cache is examined, so they are stored even when
	 * the update itself fails.
	 */
	public void updateState(UriCommand command, final OnMutateCallback callback) {		
		Uri uri = getUri(command);	
		final Meta stateItem = command.getItem();
		
		Logger.log("CacheMutator", "Processing update state for:" + stateItem.toString());
		
		// Process the checkouts
		if (stateItem.isCheckedOut()) {
			Checkout checkout = stateItem.getCheckout();
			CheckoutTable.saveCheckout(checkout, front.getContextManager().getContent());
		} else {
			// When the item is not checked out, its checkout is removed from both the shared and
			// the local table.
			CheckoutTable.deleteCheckout(stateItem.getUri(), front.getContextManager().getContent());
			LocalCheckoutTable.deleteCheckout(stateItem.getUri(), front.getContextManager().getContent());
		}
		
		// Process the updates
		if (exists(cache, uri)) {
			cache.get(stateItem, new UriOperator.Callbacks() {
				
				@Override
				public void onPermissionDenied() {
					callback.onFailure();
					callback.onComplete();
				}
				
				@Override
				public void onItemNotFound(Meta item) {
					callback.onFailure();
					callback.onComplete();
				}
				
				@Override
				public void onComplete(Meta item, List<Meta> subItems) {
					// Copies the incoming state onto the cached item and writes it back through
					// the cache's own mutator.
					item.setState(stateItem);
					UriCommand command = commander.updateDetails(item);
					cache.getMutator().execute(command, new OnMutateCallback() {
						
						@Override
						public void onSuccess(Meta result) {
							callback.onSuccess(result);
						}
						
						@Override
						public void onFailure() {
							callback.onFailure();						
						}
						
						@Override
						public void onComplete() {
							callback.onComplete();
						}
					}, false);
				}
				
				@Override
				public void onCancelled() {
					callback.onFailure();
					callback.onComplete();
				}
			});
		} else {
			callback.onFailure();
			callback.onComplete();
		}
	}

	/**
	 * Authority and scheme come from the remote operator, not from any cache layer.
	 */
	public String getAuthority() {
		return remote.getAuthority();
	}

	public String getScheme() {
		return remote.getScheme();
	}
	
	class CacheMutateEvents implements OnMutateCallback {

		public void onSuccess(Meta result) {
		}

		public void onFailure() {
		}

		public void onComplete() {
		}
		
	}

	/**
	 * editEntry supplies the operator holding an editable entry for the URI, and the command is
	 * sent to it unchanged.
	 */
	public void addTags(final UriCommand command, final OnMutateCallback callback) {
		Uri uri = getUri(command);
		
		UriCacheOperator.EditEntryCallback editCallback = new UriCacheOperator.EditEntryCallback() {
			
			public void onReady(UriOperator operator) {
				operator.modify(command, callback, false);
			}
			
			public void onFailure() {
				callback.onFailure();
				callback.onComplete();
			}
		};
		
		front.editEntry(uri, editCallback);
	}

	/**
	 * Uses the same path as addTags, since the command is forwarded as is.
	 */
	public void removeTags(UriCommand command, OnMutateCallback callback) {
		addTags(command, callback);
	}
	
	private boolean exists(UriOperator operator, Uri uri) {
		return operator.exists(uri);
	}
	
	private Uri getUri(UriCommand command) {
		return command.getItem().getUri();
	}
	
	/**
	 * Flags the result as deleted and notifies the context manager before passing each call on.
	 */
	protected class DeleteEntryCallback implements OnMutateCallback {
		
		private final OnMutateCallback callback;
		
		public DeleteEntryCallback(OnMutateCallback callback) {
			this.callback = callback;
		}
		
		public void onSuccess(Meta result) {
			result.getVolatileState().setDeleted(true);
			front.getContextManager().notifyMetaUpdated(result);
			callback.onSuccess(result);
		}

		public void onFailure() {
			callback.onFailure();
		}

		public void onComplete() {
			callback.onComplete();
		}
	}
}
