/*
 * Decides whether a locally changed item may be synced to its remote location, and moves items
 * between the conflict store, the upload queue and the cache. processItem runs preCheck, which
 * fetches the item's parent folder from the remote operator and searches that listing through
 * PreCheckCallback. The verdict lands in OnPreCheck, which passes the item on, clears a stale
 * conflict status, obtains a checkout, or calls putInConflict. Every move between stores goes
 * through OperatorUtils.shunt, whose completion callbacks set the conflict status, save it with an
 * updateDetails command and notify the context manager. stateCheck runs the same remote checks but
 * reports all of them as a bitmask of META_STATE ordinals instead of stopping at the first
 * failure. setDependencies must run before any path that touches the context manager.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.google.inject.Inject;
import com.prilenex.android.content.CacheTable;
import com.prilenex.android.manager.state.impl.SyncPending;
import com.prilenex.android.manager.uri.Checkout;
import com.prilenex.android.manager.uri.CheckoutManager;
import com.prilenex.android.manager.uri.ConflictManager;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.Meta.ConflictStatus;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.manager.uri.UriIndexer;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.event.ConflictUserInputRequiredEvent;
import com.prilenex.android.manager.uri.event.UriSourceUpdatedEvent;
import com.prilenex.android.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.evvonor.R;

public class ConflictManagerImpl implements ConflictManager
{
	public static int CHECKOUT_NONE = 0;

	public static int CHECKOUT_OTHER = 1;

	public static int CHECKOUT_SELF = 2;

	/**
	 * Remote operator; preCheck and stateCheck ask it for the parent folder listing.
	 */
	private final UriOperator remote;

	/**
	 * Store holding conflicted items: putInConflict shunts into it, the resolve methods shunt out
	 * of it, and raiseUiEvent crawls it.
	 */
	private final UriOperator conflict;

	/**
	 * Upload queue that resolved items are moved into; its scheme and authority are also what
	 * UriSourceUpdatedEvent reports after any shunt.
	 */
	private final UriOperator queue;

	private final UriOperator detail;

	/**
	 * Cache store; resolveAsNeverHappened checks it for an existing copy and otherwise shunts the
	 * item into it.
	 */
	private final UriOperator cache;

	/**
	 * The cache operator passed to the constructor, kept whole for quickSync, clearEdit, get,
	 * checkout and account lookups.
	 */
	private final UriCacheOperator front;

	/**
	 * Not final because setDependencies supplies it after construction; most paths dereference it,
	 * so they fail until that call has been made.
	 */
	private UriContextManager contextManager;

	/**
	 * Receives the delete command when resolveAsNeverHappened finds a cached copy.
	 */
	private final UriOperator delete;

	private final OperatorUtils operatorUtils;

	private final UriCommandBuilder commandBuilder;

	@Inject
	public ConflictManagerImpl( final UriCacheOperator cacheOperator, final OperatorUtils operatorUtils,
			final UriCommandBuilder commandBuilder )
	{
		// Each sub-operator is read once here and kept in a final field.
		this.remote = cacheOperator.getRemoteOperator();
		this.conflict = cacheOperator.getConflictOperator();
		this.queue = cacheOperator.getQueueOperator();
		this.detail = cacheOperator.getDetailOperator();
		this.cache = cacheOperator.getCacheOperator();
		this.delete = cacheOperator.getDeleteOperator();
		this.front = cacheOperator;
		this.operatorUtils = operatorUtils;
		this.commandBuilder = commandBuilder;
	}

	@Override
	public void setDependencies( final UriContextManager contextManager )
	{
		this.contextManager = contextManager;
	}

	/**
	 * The outcome reaches callback through OnPreCheck: onSuccess or onSuccessSelfCheckedOut when
	 * the item may be synced, and onFailure otherwise, including after the item has been moved
	 * into conflict.
	 */
	@Override
	public void processItem( final Meta version, final UriOperator source, final ConflictCallback callback )
	{
		OnPreCheck internalCallback = new OnPreCheck( version, source, callback );
		this.preCheck( version, internalCallback );

	}

	/**
	 * The parent is looked up as a FOLDER meta built from the item's parent URI and authority;
	 * PreCheckCallback searches the remote listing of that folder for the item.
	 */
	@Override
	public void preCheck( final Meta version, final ConflictPreCheckCallback callback )
	{
		PreCheckCallback internalCallback = new PreCheckCallback( version, callback );

		Meta parent = new Meta( version.getParent(), version.getAuthority() );
		parent.setType( "FOLDER" );

		// A parent with the file scheme has no remote folder to ask, so the item passes at once
		// with selfCheckedOut false and no remote call is made.
		if ( parent.getUri().getScheme().equalsIgnoreCase( "file" ) )
		{

			callback.onSuccess( version, false );
		}
		else
		{
			this.remote.get( parent, internalCallback );
		}

	}

	/**
	 * Turns each precheck verdict into an action: success is forwarded, blocking verdicts become
	 * putInConflict calls with the matching BLOCKED status, and missing checkouts trigger
	 * obtainCheckout. Conflicts are reported through EmptyConflictManagerCallback, so the caller
	 * then sees onFailure.
	 */
	class OnPreCheck implements ConflictPreCheckCallback
	{

		private final UriOperator source;

		private final ConflictCallback callback;

		private final Meta version;

		/**
		 * Completes the status reset in onSuccess; the caller gets the item only after the source
		 * has stored the NONE status.
		 */
		private class FixItemMeta implements UriMutator.OnMutateCallback
		{

			private final Meta item;

			public FixItemMeta( final Meta item )
			{
				super();
				this.item = item;

			}

			@Override
			public void onSuccess( final Meta result )
			{
				OnPreCheck.this.callback.onSuccess( this.item );

			}

			@Override
			public void onFailure()
			{
				OnPreCheck.this.callback.onFailure();
			}

			@Override
			public void onComplete()
			{

			}
		}

		public OnPreCheck( final Meta version, final UriOperator source, final ConflictCallback callback )
		{
			super();
			this.source = source;
			this.callback = callback;
			this.version = version;
		}

		/**
		 * Three outcomes, checked in order. A modified value that differs from the remote one
		 * blocks the item as BLOCKED_VERSION, unless the user already chose RESOLVED_OVERWRITE.
		 * Otherwise a leftover conflict status is reset to NONE and saved to the source before
		 * success is reported. Otherwise success is reported at once, using the self-checked-out
		 * variant when the remote checkout belongs to the authenticated user. The status-reset
		 * branch reports plain onSuccess even when selfCheckedOut is true.
		 */
		@Override
		public void onSuccess( final Meta checked, final boolean selfCheckedOut )
		{

			if ( this.version.getModified() != checked.getModified()
					&& !this.version.getConflictStatus().equals( ConflictStatus.RESOLVED_OVERWRITE ) )
			{
				// The status is set on the item before shunting; ShuntCallback sets it again on
				// the shunted meta it receives.
				this.version.setConflictStatus( ConflictStatus.BLOCKED_VERSION );
				ConflictManagerImpl.this.putInConflict( this.version, this.source, ConflictStatus.BLOCKED_VERSION,
						new EmptyConflictManagerCallback( this.callback ) );

			}
			else if ( !this.version.getConflictStatus().equals( ConflictStatus.NONE ) )
			{
				this.version.setConflictStatus( ConflictStatus.NONE );
				UriCommand command = ConflictManagerImpl.this.commandBuilder.updateDetails( this.version );
				this.source.modify( command, new FixItemMeta( this.version ), false );

			}
			else
			{

				if ( selfCheckedOut )
				{
					this.callback.onSuccessSelfCheckedOut( this.version );
				}
				else
				{
					this.callback.onSuccess( this.version );
				}
			}

		}

		@Override
		public void onCheckFail()
		{
			this.callback.onFailure();

		}
		@Override
		public void onFailCheckedOut( final Meta item )
		{
			ConflictManagerImpl.this.putInConflict( item, this.source, ConflictStatus.BLOCKED_CHECKEDOUT,
					new EmptyConflictManagerCallback( this.callback ) );
		}

		@Override
		public void onFailReadOnly( final Meta item )
		{

			ConflictManagerImpl.this.putInConflict( item, this.source, ConflictStatus.BLOCKED_READONLY,
					new EmptyConflictManagerCallback( this.callback ) );
		}

		@Override
		public void onParentReadOnly( final Meta item )
		{
			ConflictManagerImpl.this.putInConflict( item, this.source, ConflictStatus.BLOCKED_PARENT_READONLY,
					new EmptyConflictManagerCallback( this.callback ) );
		}

		@Override
		public void onFailVersion( final Meta item )
		{
			Logger.log( "ConflictManagerImpl", "OnFailVersion sparked, doing quick sync..." );

			// quickSync is started with a callback that ignores every result, and the item is put
			// in conflict without waiting for the sync to finish.
			ConflictManagerImpl.this.front.quickSync( item, new OnEmptySyncCallback() );

			Logger.log( "ConflictManagerImpl", "OnFailVersion quick sync call done." );
			ConflictManagerImpl.this.putInConflict( item, this.source, ConflictStatus.BLOCKED_VERSION,
					new EmptyConflictManagerCallback( this.callback ) );

		}

		@Override
		public void onFailInvalidCheckoutToken( final Meta item )
		{
			ConflictManagerImpl.this.putInConflict( item, this.source, ConflictStatus.BLOCKED_CHECKEDOUT,
					new EmptyConflictManagerCallback( this.callback ) );

		}

		@Override
		public void onFailItemNotFound( final Meta item )
		{
			// A missing parent folder is a plain failure; the item stays where it is and is not
			// put in conflict.
			this.callback.onFailure();
		}

		@Override
		public void onFailNotCheckedOutLocal( final Meta item )
		{

			Logger.log( "ConflictManager", "Precheck - no local checkout" );
			// An item without a checkout is not blocked yet; LateCheckoutCallback tries to take
			// one and puts the item in conflict only if someone else already holds it.
			ConflictManagerImpl.this.front.getCheckoutManager().obtainCheckout( item,
					new LateCheckoutCallback( this.callback, item, this.source ) );

		}

		@Override
		public void onFailNotCheckedOutRemote( final Meta item )
		{

			Logger.log( "ConflictManager", "Precheck - no remote checkout" );
			ConflictManagerImpl.this.front.getCheckoutManager().obtainCheckout( item,
					new LateCheckoutCallback( this.callback, item, this.source ) );

		}

		@Override
		public void onFailSelfCheckedOut( final Meta item )
		{
			// PreCheckCallback in this class never calls this verdict.
			throw new IllegalStateException( "Should not happen" );

		}

	}

	/**
	 * Handles a crawl of the conflict store. When the crawl found at least one item, the UI is
	 * asked for user input with the whole map, and then each found item is pushed as a meta
	 * update. An empty map fires no event and updates nothing; progress, cancel and missing-root
	 * events are ignored.
	 */
	class OnIndexEvent implements UriIndexer.IndexEvents
	{

		@Override
		public void onComplete( final Meta location, final Map<String, Meta> itemMap )
		{
			if ( itemMap.size() > 0 )
			{
				ConflictManagerImpl.this.contextManager.getEventManager()
						.fire( new ConflictUserInputRequiredEvent( itemMap ) );
			}

			Iterator<String> it = itemMap.keySet().iterator();

			while ( it.hasNext() )
			{
				ConflictManagerImpl.this.contextManager.notifyMetaUpdated( itemMap.get( it.next() ) );
			}

		}

		@Override
		public void onFailLocationNotFound( final Meta location )
		{

		}

		@Override
		public void onCancelled()
		{

		}

		@Override
		public void onProgress( final Meta location )
		{
		}
	}

	/**
	 * Drops the SyncPending state first, so a blocked item is no longer treated as waiting to
	 * sync. It then shunts the item from source into the conflict store, where ShuntCallback
	 * stamps conflictStatus on the moved item and saves it.
	 */
	@Override
	public void putInConflict( final Meta item, final UriOperator source, final ConflictStatus conflictStatus,
			final ConflictCallback callback )
	{

		// a conflicted item leaves the SyncPending state
		if ( this.contextManager.getStateManager().hasState( item.getUri(), SyncPending.class ) )
		{
			this.contextManager.getStateManager().exitState( item.getUri(), SyncPending.class );
		}

		this.operatorUtils.shunt( item, null, source, this.conflict, new ShuntCallback( callback, conflictStatus,
				this.conflict ) );

	}

	/**
	 * Resets the item's status to NONE and deletes its entry from the conflict store. On success,
	 * a fresh get through the cache operator is started and the callback fires right away without
	 * waiting for it; the get's result only refreshes the UI. A failed delete goes to
	 * callback.onFailure.
	 */
	@Override
	public void removeConflict( final Meta item, final ConflictCallback callback )
	{

		item.setConflictStatus( Meta.ConflictStatus.NONE );

		UriCommand command = this.commandBuilder.delete( item );

		UriMutator.OnMutateCallback mutate = new UriMutator.OnMutateCallback()
		{

			@Override
			public void onSuccess( final Meta result )
			{
				ConflictManagerImpl.this.front.get( result, new UriOperator.Callbacks()
				{
					@Override
					public void onPermissionDenied()
					{
					}

					@Override
					public void onItemNotFound( final Meta item )
					{
					}

					@Override
					public void onComplete( final Meta item, final List<Meta> subItems )
					{
						ConflictManagerImpl.this.contextManager.notifyMetaUpdated( item );
					}

					@Override
					public void onCancelled()
					{
					}
				} );
				callback.onSuccess( result );
			}

			@Override
			public void onFailure()
			{
				callback.onFailure();
			}

			@Override
			public void onComplete()
			{

			}
		};

		this.conflict.modify( command, mutate, false );

	}

	/**
	 * The local edit is cleared first, and the conflict entry is removed whether or not that
	 * clearing succeeded, so the reported outcome comes only from removeConflict.
	 */
	@Override
	public void discardChanges( final Meta item, final ConflictCallback conflictCallback )
	{
		this.front.clearEdit( item.getUri(), new UriOperator.ClearEditFileCallback()
		{

			@Override
			public void onSuccess()
			{

				ConflictManagerImpl.this.removeConflict( item, conflictCallback );

			}

			@Override
			public void onFailure()
			{
				ConflictManagerImpl.this.removeConflict( item, conflictCallback );

			}

		} );

	}

	/**
	 * Crawls the conflict store from its root meta; OnIndexEvent turns the found items into one
	 * ConflictUserInputRequiredEvent plus one update per item.
	 */
	@Override
	public void raiseUiEvent()
	{

		Meta root = CacheTable.getRootMeta( this.conflict.getRoot(), this.conflict.getAuthority() );
		this.conflict.getIndexer().crawl( root, new OnIndexEvent() );

	}

	/**
	 * Sets the conflict status on a shunted item and stores its details at the destination operator.
	 */
	class ShuntCallback implements OperatorUtils.OnActionCompleteCallback
	{
		private final ConflictCallback callback;

		private final ConflictStatus conflictStatus;

		private final UriOperator destination;

		public ShuntCallback( final ConflictCallback callback, final ConflictStatus conflictStatus,
				final UriOperator destination )
		{
			super();
			this.callback = callback;
			this.conflictStatus = conflictStatus;
			this.destination = destination;
		}

		/**
		 * The status is set before the updateDetails command is built, so the command carries it.
		 * The item is first announced as deleted from its old place. It then counts as entering or
		 * leaving conflict by the prefix of its status name: BLOCKED_VERSION counts as entered,
		 * while NONE and RESOLVED_OVERWRITE count as exited. A status matching neither prefix
		 * sends neither notice. The caller hears of success only after the destination has stored
		 * the details.
		 */
		@Override
		public void onSuccess( final Meta newItem )
		{

			Meta.ConflictStatus newStatus = this.conflictStatus;

			newItem.setConflictStatus( newStatus );

			UriCommand command = ConflictManagerImpl.this.commandBuilder.updateDetails( newItem );

			ConflictManagerImpl.this.contextManager.notifyMetaDeleted( newItem );

			// go for state entered
			if ( newItem.getConflictStatus().name().startsWith( "BLOCKED" ) )
			{
				ConflictManagerImpl.this.contextManager.notifyItemEnteredConflict( newItem );
			}

			// go for state exits
			if ( newItem.getConflictStatus().equals( ConflictStatus.NONE )
					|| newItem.getConflictStatus().name().startsWith( "RESOLVED" ) )
			{
				ConflictManagerImpl.this.contextManager.notifyItemExitedConflict( newItem );
			}

			this.destination.modify( command, new FixItemMeta( newItem ), false );

		}

		/**
		 * After the destination stores the details, the caller is told first. Listeners then learn
		 * that the queue source changed, whichever destination was used, and the item is refreshed
		 * in the UI.
		 */
		private class FixItemMeta implements UriMutator.OnMutateCallback
		{

			private final Meta item;

			public FixItemMeta( final Meta item )
			{
				super();
				this.item = item;

			}

			@Override
			public void onSuccess( final Meta result )
			{
				ShuntCallback.this.callback.onSuccess( this.item );
				ConflictManagerImpl.this.contextManager.getEventManager().fire(
						new UriSourceUpdatedEvent( ConflictManagerImpl.this.queue.getScheme(),
								ConflictManagerImpl.this.queue.getAuthority() ) );

				// refresh / cleanse the ui
				ConflictManagerImpl.this.contextManager.notifyMetaUpdated( this.item );

			}

			@Override
			public void onFailure()
			{
				ShuntCallback.this.callback.onFailure();
			}

			@Override
			public void onComplete()
			{

			}
		}

		@Override
		public void onProgress( final long bytes, final long total )
		{

		}

		@Override
		public void onFailure()
		{
			this.callback.onFailure();

		}

		/**
		 * Both kinds of shunt failure reach the caller as a plain onFailure.
		 */
		@Override
		public void onParentNotFound()
		{
			this.callback.onFailure();
		}

	}

	/**
	 * Wraps the caller's callback for putInConflict calls made while an item is processed. A
	 * successful move into conflict still means the item was not processed, so it is reported as
	 * onFailure, and a failed move is reported the same way. onSuccessSelfCheckedOut is ignored.
	 */
	private class EmptyConflictManagerCallback implements ConflictCallback
	{

		private final ConflictCallback callback;

		public EmptyConflictManagerCallback( final ConflictCallback callback )
		{
			this.callback = callback;
		}

		@Override
		public void onSuccess( final Meta item )
		{
			this.callback.onFailure();
		}

		@Override
		public void onSuccessSelfCheckedOut( final Meta item )
		{

		}

		@Override
		public void onFailure()
		{
			this.callback.onFailure();
		}

	}

	/**
	 * Handles the attempt to obtain a checkout that the precheck found missing. On success, the
	 * item returned by the checkout manager is passed on. A checkout held by someone else puts the
	 * original item in conflict as BLOCKED_CHECKEDOUT. If the store does not support checkouts,
	 * the original item is let through unchanged.
	 */
	private class LateCheckoutCallback implements CheckoutManager.ObtainCheckoutCallback
	{
		private final ConflictCallback callback;

		private final Meta original;

		private final UriOperator source;

		public LateCheckoutCallback( final ConflictCallback callback, final Meta original, final UriOperator source )
		{
			super();
			this.callback = callback;
			this.original = original;
			this.source = source;
		}

		@Override
		public void onSuccess( final Meta item )
		{
			this.callback.onSuccess( item );

		}

		@Override
		public void onFailure()
		{
			this.callback.onFailure();

		}

		@Override
		public void onFailureAlreadyCheckedOut()
		{
			ConflictManagerImpl.this.putInConflict( this.original, this.source, ConflictStatus.BLOCKED_CHECKEDOUT,
					new EmptyConflictManagerCallback( this.callback ) );

		}

		@Override
		public void onNotSupported()
		{
			this.callback.onSuccess( this.original );

		}

	}

	/**
	 * Used for the quickSync started in onFailVersion; every sync outcome is ignored.
	 */
	private class OnEmptySyncCallback implements UriCacheOperator.SyncCallback
	{

		@Override
		public void onSyncComplete( final String message )
		{
		}

		@Override
		public void onSyncAborted( final String message )
		{
		}

		@Override
		public void onSyncProgress( final int percentComplete, final int totalFiles )
		{

		}
	}

	/**
	 * Searches the parent folder listing for the item by URI, then runs the checks in a fixed
	 * order. It calls exactly one verdict method, the first that applies.
	 */
	private class PreCheckCallback implements UriOperator.Callbacks
	{

		private final ConflictPreCheckCallback callback;

		private final Meta original;

		public PreCheckCallback( final Meta original, final ConflictPreCheckCallback callback )
		{
			super();
			this.callback = callback;
			this.original = original;
		}

		@Override
		public void onComplete( final Meta item, final List<Meta> subItems )
		{

			// A null item means the parent folder itself was not returned, and that is reported as
			// the original item not found.
			if ( item != null )
			{
				Meta result = null;

				for ( Meta resultCandidate : subItems )
				{
					if ( resultCandidate.getUri().equals( this.original.getUri() ) )
					{
						result = resultCandidate;
						break;
					}
				}

				// An item absent from the parent listing is treated as a new file, which is
				// allowed unless the parent is write-blocked.
				if ( result == null )
				{
					// item is not found

					Logger.log( "Sync - Conflict", "Fail: Original item not found: " + this.original.toString() );

					if ( item.isWriteBlocked() )
					{
						Logger.log( "Sync - Conflict", "Fail: Parent is readonly: " + this.original.toString() );
						this.callback.onParentReadOnly( this.original );
					}
					else
					{
						Logger.log( "Sync - Conflict", "Success: New file for OK parent folder "
								+ this.original.toString() );
						this.callback.onSuccess( this.original, false );
					}

				}
				else
				{
					// publish the remote meta state
					ConflictManagerImpl.this.contextManager.notifyMetaStateUpdate( result );

					// Parent read-only is reported only when both the item and its parent are
					// write-blocked; a write-blocked item in a writable folder is reported as
					// read-only itself.
					if ( result.isWriteBlocked() && item.isWriteBlocked() )
					{
						Logger.log( "Sync - Conflict", "Fail: Parent is readonly2: " + this.original.toString() );
						this.callback.onParentReadOnly( this.original );
						return;
					}

					if ( result.isWriteBlocked() )
					{
						Logger.log( "Sync - Conflict", "Fail: Original is write blocked: " + this.original.toString() );
						this.callback.onFailReadOnly( result );
						return;
					}

					if ( !result.canCheckout() )
					{
						Logger.log( "Sync - Conflict", "Fail: Original item is checkout vetoed: "
								+ this.original.toString() );
						this.callback.onFailCheckedOut( result );
						return;
					}

					// checked out by the authenticated user?
					boolean selfCheckout = false;

					// A checkout by another user fails here; a checkout by the authenticated user
					// sets selfCheckout and the checks carry on.
					if ( result.isCheckedOut() )
					{
						if ( !result.getCheckout().getCheckedOutBy()
								.equals( ConflictManagerImpl.this.front.getAccountsManager().getAuthenticatedUser() ) )
						{
							Logger.log( "Sync - Conflict", "Fail: Original item is checked out: "
									+ this.original.toString() );
							this.callback.onFailCheckedOut( result );
							return;
						}
						else
						{
							selfCheckout = true;
						}

					}

					// ensure the version of the item as per original meta data is present
					if ( !result.equalsVersion( this.original ) )
					{
						Logger.log( "Sync - Conflict", "Fail: Original item has been modified: "
								+ this.original.toString() );
						// The version is compared only after the checkout checks, so an item
						// checked out by someone else is reported as checked out even if it also
						// changed.
						this.callback.onFailVersion( result );
						return;
					}

					// An item that is not checked out at all goes to onFailNotCheckedOutRemote,
					// which makes OnPreCheck try to obtain a checkout.
					if ( !result.isCheckedOut() )
					{
						Logger.log( "Sync - Conflict", "Fail: Original item is not checked out: "
								+ this.original.toString() );

						this.callback.onFailNotCheckedOutRemote( result );

						return;
					}

					// From here the item is known to be checked out by the authenticated user, so
					// selfCheckout is true whenever success is reported below. A remote checkout
					// without a token still fails as checked out.
					if ( result.isCheckedOut() && result.getCheckout().getToken() == null )
					{
						Logger.log( "Sync - Conflict", "Fail: Original item is checked out without token: "
								+ this.original.toString() );
						this.callback.onFailCheckedOut( result );
						return;

					}

					Checkout localCheckout = ConflictManagerImpl.this.front.getCheckoutManager()
							.getLocalCheckout( result );

					if ( localCheckout != null )
					{
						// Tokens are compared ignoring case, and only a matching local token lets
						// the item pass.
						if ( !result.getCheckout().getToken().equalsIgnoreCase( localCheckout.getToken() ) )
						{
							Logger.log( "Sync - Conflict", "Fail: Checkout token does not match local token"
									+ result.toString() );
							this.callback.onFailInvalidCheckoutToken( result );
							return;
						}
						else
						{
							Logger.log( "Sync - Conflict",
									String.format( "Success: (self check out: %s)", selfCheckout ) );
							this.callback.onSuccess( result, selfCheckout );
							return;
						}

					}
					else
					{
						// no local checkout
						Logger.log( "Sync - Conflict", "Fail: No local checkout" + result.toString() );
						this.callback.onFailNotCheckedOutLocal( result );
						return;

					}
				}
			}
			else
			{
				// parent folder cannot be found!!
				Logger.log( "Sync - Conflict", "Fail: Parent item not found: " + this.original.toString() );
				this.callback.onFailItemNotFound( this.original );
			}
		}

		@Override
		public void onCancelled()
		{
			this.callback.onCheckFail();

		}

		@Override
		public void onItemNotFound( final Meta item )
		{
			this.callback.onFailItemNotFound( item );

		}

		@Override
		public void onPermissionDenied()
		{
			// Denied access to the parent listing is treated as a read-only parent.
			this.callback.onParentReadOnly( this.original );
		}
	}

	/**
	 * Does the same lookup as PreCheckCallback, but runs every check and adds each result's bit to
	 * an int mask of META_STATE ordinals. The mask goes out in one onStateReceived call with the
	 * found meta, or with null. Example: an item checked out by the authenticated user, with a
	 * matching local token and the right version, yields the CHECKOUT_CHECKED_OUT, CHECKOUT_SELF
	 * and CHECKOUT_VALID_TOKEN bits.
	 */
	private class StateCallback implements UriOperator.Callbacks
	{

		private final StateCheckCallback callback;

		private final Meta original;

		public StateCallback( final Meta original, final StateCheckCallback callback )
		{
			super();
			this.callback = callback;
			this.original = original;
		}

		@Override
		public void onComplete( final Meta item, final List<Meta> subItems )
		{

			// bitmask of META_STATE ordinals
			int state = 0;

			Logger.log( "Sync - State", "State check, got item" );

			if ( item != null )
			{
				Meta result = null;

				for ( Meta resultCandidate : subItems )
				{
					if ( resultCandidate.getUri().equals( this.original.getUri() ) )
					{
						result = resultCandidate;
						break;
					}
				}

				// An item missing from the listing gets FILE_NOT_FOUND, plus PARENT_READONLY when
				// the parent is write-blocked, and is reported with a null meta.
				if ( result == null )
				{
					Logger.log( "Sync - State", "Fail: Original item not found: " + this.original.toString() );
					state = state + ( 1 << META_STATE.FILE_NOT_FOUND.ordinal() );

					if ( item.isWriteBlocked() )
					{
						Logger.log( "Sync - State", "Fail: Parent is readonly: " + this.original.toString() );
						state = state + ( 1 << META_STATE.PARENT_READONLY.ordinal() );
					}

					this.callback.onStateReceived( state, result );
				}
				else
				{
					// When both the item and the parent are write-blocked, this adds
					// PARENT_READONLY and the next check also adds FILE_READ_ONLY.
					if ( result.isWriteBlocked() && item.isWriteBlocked() )
					{
						Logger.log( "Sync - State", "Fail: Parent is readonly2: " + this.original.toString() );
						state = state + ( 1 << META_STATE.PARENT_READONLY.ordinal() );
					}

					if ( result.isWriteBlocked() )
					{
						Logger.log( "Sync - State", "Fail: Original is write blocked: " + this.original.toString() );
						state = state + ( 1 << META_STATE.FILE_READ_ONLY.ordinal() );
					}

					if ( !result.canCheckout() )
					{
						Logger.log( "Sync - State", "Fail: Original item is checkout vetoed: "
								+ this.original.toString() );
						state = state + ( 1 << META_STATE.CHECKOUT_VETOED.ordinal() );
					}

					if ( result.isCheckedOut() )
					{
						state = state + ( 1 << META_STATE.CHECKOUT_CHECKED_OUT.ordinal() );

						if ( result.getCheckout().getCheckedOutBy()
								.equals( ConflictManagerImpl.this.front.getAccountsManager().getAuthenticatedUser() ) )
						{

							Logger.log( "Sync - State", "Self checkout is true" + this.original.toString() );

							state = state + ( 1 << META_STATE.CHECKOUT_SELF.ordinal() );
						}
						else
						{
							Logger.log( "Sync - State", "Fail: Original item is checked out: "
									+ this.original.toString() );

							state = state | ( 1 << META_STATE.CHECKOUT_CHECKED_OUT.ordinal() );
						}

						// A checkout without a token marks CHECKOUT_LEGACY_CHECKED_OUT and skips
						// the local token comparison.
						if ( result.isCheckedOut() && result.getCheckout().getToken() == null )
						{
							Logger.log( "Sync - State", "Fail: Original item is checked out without token: "
									+ this.original.toString() );
							state = state + ( 1 << META_STATE.CHECKOUT_LEGACY_CHECKED_OUT.ordinal() );
						}
						else
						{

							Checkout localCheckout = ConflictManagerImpl.this.front.getCheckoutManager()
									.getLocalCheckout( result );

							// With no local checkout, no token bit is added, so the mask then has
							// neither CHECKOUT_VALID_TOKEN nor CHECKOUT_INVALID_TOKEN.
							if ( localCheckout != null )
							{
								// A local checkout flagged as checked out but holding no token
								// gets CHECKOUT_NO_LOCAL_TOKEN; otherwise the tokens are compared
								// ignoring case.
								if ( localCheckout.isCheckedOut() && localCheckout.getToken() == null )
								{
									Logger.log( "Sync - State", "Fail: No local checkout token: "
											+ this.original.toString() );
									state = state + ( 1 << META_STATE.CHECKOUT_NO_LOCAL_TOKEN.ordinal() );
								}
								else if ( !result.getCheckout().getToken().equalsIgnoreCase( localCheckout.getToken() ) )
								{
									Logger.log( "Sync - State", "Fail: Checkout token does not match local token"
											+ result.toString() );
									state = state + ( 1 << META_STATE.CHECKOUT_INVALID_TOKEN.ordinal() );
								}
								else
								{
									state = state + ( 1 << META_STATE.CHECKOUT_VALID_TOKEN.ordinal() );
								}

							}

						}

					}

					// ensure the version of the item as per original meta data is present
					if ( !result.equalsVersion( this.original ) )
					{
						Logger.log( "Sync - State", "Fail: Original item has been modified: "
								+ this.original.toString() );
						// The version bit is added whatever the checkout bits are.
						state = state + ( 1 << META_STATE.FILE_VERSION_INCORRECT.ordinal() );
					}

					Logger.log( "Sync - State", "State check finished: " + state );

					this.callback.onStateReceived( state, result );
				}
			}
			else
			{
				// parent folder cannot be found!!
				Logger.log( "Sync - Conflict", "Fail: Parent item not found: " + this.original.toString() );
				// A missing parent yields only FILE_PARENT_NOT_FOUND, with a null meta.
				state = state + ( 1 << META_STATE.FILE_PARENT_NOT_FOUND.ordinal() );

				this.callback.onStateReceived( state, null );
			}
		}

		@Override
		public void onCancelled()
		{
			// Cancellation sends no mask at all, only onFailure.
			this.callback.onFailure();

		}

		@Override
		public void onItemNotFound( final Meta item )
		{

			Logger.log( "Sync - State", "Fail: Original item not found: " + this.original.toString() );
			int state = 1 << META_STATE.FILE_NOT_FOUND.ordinal();
			this.callback.onStateReceived( state, null );

		}

		@Override
		public void onPermissionDenied()
		{
			Logger.log( "Sync - State", "Fail: Original item not found: " + this.original.toString() );
			// Permission denied is reported as PERMISSION_DENIED, although the log text reads as
			// not found.
			int state = 1 << META_STATE.PERMISSION_DENIED.ordinal();
			this.callback.onStateReceived( state, null );
		}

	}

	/**
	 * Refreshes the item in the UI once its local edit has been cleared; a failed clear is
	 * ignored.
	 */
	private class EmptyClearEditCallback implements UriOperator.ClearEditFileCallback
	{

		private final Meta item;

		@Override
		public void onSuccess()
		{
			ConflictManagerImpl.this.contextManager.notifyMetaUpdated( this.item );

		}

		@Override
		public void onFailure()
		{
		}

		public EmptyClearEditCallback( final Meta item )
		{
			super();
			this.item = item;
		}

	}

	@Override
	public void resolveAsNewFile( final Meta item, final ConflictCallback callback )
	{

		this.operatorUtils.shunt( item, null, this.conflict, this.queue, new ResolveAsNewCallback( callback,
				ConflictStatus.NONE, null ) );

	}

	/**
	 * Special method for upload of blocked items from root folder. Force update meta to UNCHECKED OUT and with new PARENT
	 * 
	 * @param location the new parent folder
	 */
	@Override
	public void resolveAsRootUpload( final Meta item, final Uri location, final ConflictCallback callback )
	{

		// Follows the same path as resolveAsNewFile, except that OnNewFileCallback also sets
		// location as the new parent.
		this.operatorUtils.shunt( item, null, this.conflict, this.queue, new ResolveAsNewCallback( callback,
				ConflictStatus.NONE, location ) );
	}

	@Override
	public void resolveAsOverwrite( final Meta item, final ConflictCallback callback )
	{
		// Moves the item back into the queue stamped RESOLVED_OVERWRITE; when it is processed
		// again, OnPreCheck skips the modified-value comparison for that status, so a differing
		// value no longer blocks it.
		this.operatorUtils.shunt( item, null, this.conflict, this.queue, new ShuntCallback( callback,
				ConflictStatus.RESOLVED_OVERWRITE, this.queue ) );

	}

	/**
	 * Runs a chain of asynchronous steps: shunt into the queue, read the details through the cache
	 * operator, move within the queue to a new random URI, then save the renamed details. Any step
	 * that fails ends in callback.onFailure, and success is reported only after the last save.
	 */
	private class ResolveAsNewCallback implements OperatorUtils.OnActionCompleteCallback
	{
		private final ConflictCallback callback;

		private final ConflictStatus conflictStatus;

		private final Uri parentOveride;

		public ResolveAsNewCallback( final ConflictCallback callback, final ConflictStatus conflictStatus,
				final Uri parent )
		{
			super();
			this.callback = callback;
			this.conflictStatus = conflictStatus;
			this.parentOveride = parent;
		}

		@Override
		public void onSuccess( final Meta newItem )
		{
			// The shunted meta is rebased to the cache operator's authority and stripped of its
			// checkout before being read, so the new file does not inherit the original's
			// checkout.
			Meta meta = Meta.move( newItem, newItem.getUri(), ConflictManagerImpl.this.front.getAuthority() );

			meta.setCheckout( null );

			ConflictManagerImpl.this.front.get( meta, new GetMetaDetails( this.callback ) );

		}

		private class GetMetaDetails implements UriOperator.Callbacks
		{
			private final ConflictCallback callback;

			public GetMetaDetails( final ConflictCallback callback )
			{
				super();
				this.callback = callback;
			}

			@Override
			public void onComplete( final Meta item, final List<Meta> subItems )
			{
				// The checkout veto is dropped so the copy can be checked out; the status is set
				// to NONE and the exited-conflict notice is sent before the move.
				item.setConflictStatus( ConflictStatus.NONE );

				if ( !item.canCheckout() )
				{
					item.getVetos().remove( "checkout" );
				}

				ConflictManagerImpl.this.contextManager.notifyMetaUpdated( item );

				// the item has left its conflict state
				ConflictManagerImpl.this.contextManager.notifyItemExitedConflict( item );

				Uri newUri = Uri.parse( String.format( "file://%s", UUID.randomUUID().toString() ) );
				UriCommand command = ConflictManagerImpl.this.commandBuilder.move( item, newUri );

				ConflictManagerImpl.this.queue.modify( command, new OnNewFileCallback( item, this.callback ),
						false );

			}

			@Override
			public void onCancelled()
			{

				throw new IllegalStateException( "Should not happen" );
			}

			@Override
			public void onItemNotFound( final Meta item )
			{
				this.callback.onFailure();

			}

			@Override
			public void onPermissionDenied()
			{
				this.callback.onFailure();
			}
		}

		@Override
		public void onFailure()
		{
			this.callback.onFailure();
		}

		@Override
		public void onProgress( final long bytes, final long total )
		{

		}

		@Override
		public void onParentNotFound()
		{
			this.callback.onFailure();
		}

		class OnNewFileCallback implements UriMutator.OnMutateCallback
		{
			private final Meta item;

			private final ConflictCallback callback;

			public OnNewFileCallback( final Meta item, final ConflictCallback callback )
			{
				super();
				this.item = item;
				this.callback = callback;
			}

			@Override
			public void onSuccess( final Meta result )
			{

				// simulate a move for the name change!!
				Meta renamedItem = Meta.move( this.item, result.getUri(), this.item.getAuthority() );

				renamedItem.setConflictStatus( ResolveAsNewCallback.this.conflictStatus );

				String copyOf = ConflictManagerImpl.this.front.getContextManager().getContext()
						.getString( R.string.connect_copy_of );

				// Example: an item named report.docx is renamed to the connect_copy_of resource
				// string, then one space, then report.docx.
				String newName = copyOf + " " + renamedItem.getName();
				renamedItem.setName( newName );

				if ( ResolveAsNewCallback.this.parentOveride != null )
				{
					renamedItem.setParent( ResolveAsNewCallback.this.parentOveride );
				}

				// post conflict validate the name
				if ( ConflictManagerImpl.this.front.getVetos().contains( "disallow_duplicates" ) )
				{
					// Under the disallow_duplicates veto, the name is replaced by one that the
					// cache operator returns as unique within the parent, which may be the
					// overridden one.
					String uniqueName = ConflictManagerImpl.this.front.getUniqueName( renamedItem.getName(),
							renamedItem.getParent(), false );

					renamedItem.setName( uniqueName );
				}

				UriCommand command = ConflictManagerImpl.this.commandBuilder.updateDetails( renamedItem );

				// SyncPending is cleared for the original URI, not the new one, so the original
				// item stops waiting to sync.
				if ( ConflictManagerImpl.this.contextManager.getStateManager().hasState( this.item.getUri(),
						SyncPending.class ) )
				{
					ConflictManagerImpl.this.contextManager.getStateManager().exitState( this.item.getUri(),
							SyncPending.class );
				}

				// clearEdit runs alongside the queue save below, and its outcome only refreshes
				// the UI.
				ConflictManagerImpl.this.front.clearEdit( this.item.getUri(), new EmptyClearEditCallback( this.item ) );

				ConflictManagerImpl.this.queue.modify( command, new FixNewFileMeta( renamedItem ), false );

			}

			class FixNewFileMeta implements UriMutator.OnMutateCallback
			{

				private final Meta item;

				public FixNewFileMeta( final Meta item )
				{
					super();
					this.item = item;

				}

				@Override
				public void onSuccess( final Meta result )
				{
					// The caller receives the renamed meta built in OnNewFileCallback, while the
					// UI refresh uses the meta returned by the queue.
					OnNewFileCallback.this.callback.onSuccess( this.item );

					// cleanse the ui
					ConflictManagerImpl.this.contextManager.notifyDataSetChanged();

					// cleanse the ui
					ConflictManagerImpl.this.contextManager.notifyMetaUpdated( result );

				}

				@Override
				public void onFailure()
				{
					OnNewFileCallback.this.callback.onFailure();
				}

				@Override
				public void onComplete()
				{

				}
			}

			@Override
			public void onFailure()
			{
				this.callback.onFailure();
			}

			@Override
			public void onComplete()
			{

			}
		}

	}

	/**
	 * Takes one of two paths. If the cache holds a copy under the item's URI, only that copy is
	 * deleted through the delete operator, and the caller gets the original item back. Otherwise
	 * the item is shunted into the cache from whichever operator is responsible for it, with
	 * status NONE, which ShuntCallback reports as leaving conflict.
	 */
	@Override
	public void resolveAsNeverHappened( final Meta item, final ConflictCallback callback )
	{
		// if the item is cached, then delete only its cache copy
		Uri uri = item.getUri();
		if ( this.cache.exists( uri ) )
		{

			UriCommand command = this.commandBuilder.delete( item );

			this.delete.modify( command, new UriMutator.OnMutateCallback()
			{

				@Override
				public void onSuccess( final Meta result )
				{
					callback.onSuccess( item );
				}

				@Override
				public void onFailure()
				{

					callback.onFailure();
				}

				@Override
				public void onComplete()
				{

				}
			}, false );

		}
		else
		{

			UriOperator source = this.front.getResponsibleOperator( item );
			Logger.logVerbose( "ConflictManagerImpl",
					"Resolve as never happend: " + item.toString() + " source:" + source.getAuthority() );
			this.operatorUtils.shunt( item, null, source, this.cache,
					new ShuntCallback( callback, ConflictStatus.NONE, this.cache ) );

		}

	}

	/**
	 * Decodes a mask built by StateCallback: bit i set means META_STATE.values()[i] is present,
	 * and the states come back in ordinal order. Example: mask 5 (binary 101) yields the states
	 * with ordinals 0 and 2, and mask 0 yields an empty list.
	 */
	public static List<META_STATE> getMetaStates( final long bitmask )
	{
		List<META_STATE> states = new ArrayList<META_STATE>();

		for ( int i = 0; i < META_STATE.values().length; i++ )
		{
			long bit = 1 << i;
			// Does it have the META_STATE
			if ( ( bit & bitmask ) != 0 )
			{
				states.add( META_STATE.values()[i] );
			}

		}

		return states;
	}

	/**
	 * Uses the same parent lookup as preCheck; a file-scheme parent yields mask 0 and a null meta,
	 * meaning no states are set.
	 */
	@Override
	public void stateCheck( final Meta item, final StateCheckCallback callback )
	{
		StateCallback internalCallback = new StateCallback( item, callback );

		Meta parent = new Meta( item.getParent(), item.getAuthority() );
		parent.setType( "FOLDER" );

		if ( parent.getUri().getScheme().equalsIgnoreCase( "file" ) )
		{

			callback.onStateReceived( 0, null );
		}
		else
		{
			this.remote.get( parent, internalCallback );
		}
	}

}
