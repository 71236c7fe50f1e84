/*
 * Runs mutation commands for one UriMutator one at a time. execute wraps each command and its
 * caller callback in a CommandMeta and appends it to a FIFO queue, and dispatchQueue starts the
 * head only while activeCallback is null. Each started command gets a wrapper callback that
 * forwards success, failure and progress to the caller. The wrapper's onComplete clears
 * activeCallback and dispatches the next queued command. The mutator must call onComplete exactly
 * once per command: a second call throws, and a missing one leaves activeCallback set so nothing
 * further is dispatched.
 */
package com.prilenex.android.manager.uri.impl;

import com.google.inject.Inject;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriMutatorDispatcher;
import com.prilenex.android.util.Logger;

import java.util.LinkedList;
import java.util.Queue;

public class UriMutatorDispatcherImpl implements UriMutatorDispatcher {
	/**
	 * Receives every dispatched command; getMutator also returns it.
	 */
	final UriMutator mutator;
	/**
	 * Pending commands in arrival order; the head is removed only when no command is in flight.
	 */
	final Queue<CommandMeta> queue;
	/**
	 * Holds the wrapper of the command now in flight and is null between commands; dispatchQueue
	 * uses it as the only gate.
	 */
	protected volatile WrapperCallback activeCallback;

	@Inject
	public UriMutatorDispatcherImpl(UriMutator mutator) {
		super();
		this.mutator = mutator;
		this.queue = new LinkedList<CommandMeta>();
		this.activeCallback = null;
	}

	/**
	 * Queues the <code>UriCommand</code> together with its callback and
	 * dispatches the next queued command to the mutator if none is active.
	 * 
	 * @see UriCommand#getAction() for interpreting the type of request
	 */
	@Override
	public synchronized void execute(final UriCommand command,
			UriMutator.OnMutateCallback events, boolean log) {
		CommandMeta meta = new CommandMeta(command, events, log);
		queue.add(meta);
		// If nothing is active, this starts the oldest queued command at once; a mutator that
		// completes synchronously triggers the next dispatch from inside this call.
		dispatchQueue();
	}

	@Override
	public UriMutator getMutator() {
		return mutator;
	}

	/**
	 * Starts at most one command; the rest are started one per completion, from onCommandComplete.
	 */
	private void dispatchQueue() {
		if (activeCallback == null) {
			if (!queue.isEmpty()) {
				CommandMeta meta = queue.poll();
				dispatchCommand(meta);
			}
		}
	}

	private void dispatchCommand(CommandMeta meta) {
		// Keeps the invariant that a new command never starts while another command's wrapper is
		// still installed.
		if (activeCallback != null) {
			throw new IllegalStateException(
					"Dispatch called while Active Callback is not null");
		}

		final UriCommand command = meta.getCommand();

		// A command without an item is still dispatched; only the log text differs.
		final Meta item = meta.getCommand().getItem();
		final String itemValue;
		if (item != null) {
			itemValue = item.toString();
		} else {
			itemValue = "null item";
		}

		Logger.logVerbose("UriMutator" + mutator.getAuthority(),
				"Dispatch command: " + command.getAction().name() + " item: " + itemValue);

		// Each case installs a fresh wrapper in activeCallback and hands the command to the
		// matching mutator method; an action without a case reaches the default and throws
		// IllegalArgumentException.
		switch (command.getAction()) {

		case CREATE_FOLDER:
			doCreateFolder(meta);
			break;

		case PUT_FILE:
			doPutFile(meta);
			break;

		case DELETE:
			doDelete(meta);
			break;

		case RENAME:
			doRename(meta);
			break;

		case MOVE:
			doMove(meta);
			break;

		case CREATE_ENTRY:
			doCreateEntry(meta);
			break;
		case UPDATE_DETAILS:
			doUpdateDetails(meta);
			break;

		case ADD_TAGS:
			doAddTags(meta);
			break;

		case REMOVE_TAGS:
			doRemoveTags(meta);
			break;

		case FIX_PARENT_REFERENCES:
			doUpdateParentReferences(meta);
			break;
		case UPDATE_STATE:
			doUpdateState(meta);
			break;
		default:
			throw new IllegalArgumentException("Unkown action: "
					+ meta.getCommand().getAction());
		}
	}

	/**
	 * activeCallback is cleared first because dispatchQueue only starts the next command when it
	 * is null; the caller's onComplete runs before that dispatch.
	 */
	private void onCommandComplete(CommandMeta meta) {
		activeCallback = null;
		meta.getCallback().onComplete();
		dispatchQueue();
	}

	private void doCreateFolder(CommandMeta meta) {
		// The wrapper is stored before the mutator is called. A mutator that completes
		// synchronously calls onComplete inside this call, and assigning afterwards would leave a
		// finished wrapper installed and block the queue.
		activeCallback = new WrapperCallback(meta);
		mutator.createFolder(meta.getCommand(), activeCallback);
	}

	private void doPutFile(CommandMeta meta) {
		// putFile takes a progress callback, so this wrapper type is used and the field is cast
		// back to it for the call.
		activeCallback = new WrapperProgressCallback(meta);
		mutator.putFile(meta.getCommand(),
				(WrapperProgressCallback) activeCallback);
	}

	private void doDelete(CommandMeta meta) {
		activeCallback = new WrapperCallback(meta);
		mutator.delete(meta.getCommand(), activeCallback);
	}

	private void doRename(CommandMeta meta) {
		activeCallback = new WrapperCallback(meta);
		mutator.rename(meta.getCommand(), activeCallback);
	}

	private void doMove(CommandMeta meta) {
		// A moved item must carry a type; otherwise the NullPointerException is thrown before any
		// wrapper is installed, so activeCallback stays null.
		if (meta.getCommand().getItem().getType() == null)
			throw new NullPointerException();
		activeCallback = new WrapperCallback(meta);
		// move takes the item and, as destination, the command's reference uri rather than the
		// whole command.
		mutator.move(meta.getCommand().getItem(), meta.getCommand()
				.getReference(), activeCallback);
	}

	private void doCreateEntry(CommandMeta meta) {
		activeCallback = new WrapperCallback(meta);
		mutator.createEntry(meta.getCommand(), activeCallback);
	}
	
	private void doUpdateDetails(CommandMeta meta){
		activeCallback = new WrapperCallback(meta);
		mutator.updateDetails(meta.getCommand(), activeCallback);
	}

	private void doUpdateState(CommandMeta meta) {
		activeCallback = new WrapperCallback(meta);
		mutator.updateState(meta.getCommand(), activeCallback);
	}
	
	private void doAddTags(CommandMeta meta){
		activeCallback = new WrapperCallback(meta);
		mutator.addTags(meta.getCommand(), activeCallback);
	}
	
	private void doRemoveTags(CommandMeta meta){
		activeCallback = new WrapperCallback(meta);
		mutator.removeTags(meta.getCommand(), activeCallback);
	}

	private void doUpdateParentReferences(CommandMeta meta) {
		activeCallback = new WrapperCallback(meta);
		// The command's item is the parent as it was before the change, and its reference is the
		// new uri.
		mutator.updateParentReferences(meta.getCommand().getItem(), meta
				.getCommand().getReference(), activeCallback);
	}

	/**
	 * Vanilla wrapper for <code>OnMutateCallback</code> interface.
	 * <P>
	 * On <code>onComplete</code>, notifies the dispatcher that a command has been completed
	 * <br>On <code>onSuccess</code> and <code>onFailure</code>, passes the result on to the caller's callback
	 */
	private class WrapperCallback implements UriMutator.OnMutateCallback	 {
		protected final CommandMeta commandMeta;
		/**
		 * Becomes true on the first onComplete and is never reset.
		 */
		private boolean destroyed;

		public WrapperCallback(CommandMeta commandMeta) {
			super();
			if (commandMeta == null)
				throw new NullPointerException();
			this.commandMeta = commandMeta;
			destroyed = false;
		}

		@Override
		public void onComplete() {
			// A second onComplete for the same command throws instead of dispatching twice.
			if (destroyed)
				throw new IllegalStateException();
			destroyed = true;
			onCommandComplete(commandMeta);
		}

		@Override
		public void onFailure() {
			// A failure only notifies the caller; the dispatcher moves on only when onComplete
			// arrives.
			commandMeta.getCallback().onFailure();
		}

		@Override
		public void onSuccess(Meta result) {
			// A result without a type is rejected with a NullPointerException before the caller
			// sees it.
			if (result.getType() == null)
				throw new NullPointerException();
			commandMeta.getCallback().onSuccess(result);
		}
	}

	/**
	 * Progress wrapper for <code>OnMutateProgressCallback</code> interface.
	 * <P>
	 * Needed for <code>putFile</code> implementation
	 * <br>On <code>onProgress</code>, passes on progress data to a progress callback
	 * <br>On <code>onParentNotFound</code>, passes the notification on to a progress callback, as a
	 * failure to a plain one
	 */
	private class WrapperProgressCallback extends WrapperCallback implements
			UriMutator.OnMutateProgressCallback {
		public WrapperProgressCallback(CommandMeta commandMeta) {
			super(commandMeta);
		}

		@Override
		public void onProgress(long bytesCurrent, long bytesTotal) {
			// Callers of putFile may pass a plain OnMutateCallback, which takes no progress.
			if (!(commandMeta.getCallback() instanceof UriMutator.OnMutateProgressCallback))
				return;
			UriMutator.OnMutateProgressCallback progress = (UriMutator.OnMutateProgressCallback) commandMeta
					.getCallback();
			progress.onProgress(bytesCurrent, bytesTotal);
		}

		@Override
		public void onParentNotFound() {
			// A plain OnMutateCallback hears of a missing parent as a failure.
			if (!(commandMeta.getCallback() instanceof UriMutator.OnMutateProgressCallback)) {
				commandMeta.getCallback().onFailure();
				return;
			}
			UriMutator.OnMutateProgressCallback progress = (UriMutator.OnMutateProgressCallback) commandMeta
					.getCallback();
			progress.onParentNotFound();
		}

	}

	/**
	 * Helper class for storing requests in a local Queue
	 * <p>
	 * 
	 * Stores a pair of <code>UriCommand</code> and
	 * <code>OnMutateCallback</code> as a POJO for use in the queue dispatcher
	 *
	 */
	private class CommandMeta {
		protected final UriCommand command;
		protected final UriMutator.OnMutateCallback events;

		public CommandMeta(UriCommand command, UriMutator.OnMutateCallback events, boolean log) {
			super();
			// Both values are required, so the wrappers call the caller's callback without null
			// checks.
			if (command == null)
				throw new NullPointerException();
			if (events == null)
				throw new NullPointerException();
			this.command = command;
			this.events = events;
		}

		public UriCommand getCommand() {
			return command;
		}

		public UriMutator.OnMutateCallback getCallback() {
			return events;
		}

	}

}
