/*
 * Runs CommandModel objects against an OperationController and records undoable ones for undo and
 * repeat. History maps a queue name to a stack of steps, and each step is itself a stack of
 * commands; queues are created on first access. Between begin and finished, commands gather into
 * one open step, and their dirty and redraw requests are deferred and sent once by wrapUp. Outside
 * a transaction, each undoable command becomes its own step on the default queue, and its requests
 * are sent at once.
 */
package com.prilenex.android.mapping.controllers;

import android.content.Context;

import com.prilenex.android.mapping.command.CommandModel;
import com.prilenex.android.mapping.command.IRepeatCommand;
import com.prilenex.android.mapping.models.NodeModel;

import java.util.HashMap;
import java.util.Stack;

public class CommandController {
	private static final String TAG = "CommandController";

	// used for undo purposes
	private HashMap<String, Stack<Stack<CommandModel>>> history;
	private Stack<CommandModel> cTrans;

	private OperationController operationController;

	private boolean dirty;
	private boolean redraw;
	private boolean quickRedraw;

	public CommandController(OperationController op, Context context) {
		operationController = op;
		history = new HashMap<String, Stack<Stack<CommandModel>>>();
		createQueue("default");

		cTrans = null;

		// set flags
		dirty = false;
		redraw = false;
		quickRedraw = false;
	}

	/**
	 * An open transaction is first closed by finished(), which files it in the default queue.
	 */
	public void begin(String forQueue) {
		if (inTransaction()) {
			finished();
		}
		cTrans = new Stack<CommandModel>();
	}

	public void begin() {
		begin("default");
	}

	/**
	 * Steps are pushed onto toQueue in their existing order, so the newest moved step is undone
	 * first.
	 */
	public void mergeQueue(String fromQueue, String toQueue) {
		Stack<Stack<CommandModel>> from = getHistory(fromQueue);
		Stack<Stack<CommandModel>> to = getHistory(toQueue);

		if (from.size() != 0) {
			to.addAll(from);
			from.clear();
		}
	}

	public void finished() {
		finished("default");
	}

	public void finished(String forQueue) {
		if (inTransaction()) {
			addUndo(forQueue, cTrans);
			cTrans = null;
		}
		wrapUp();
	}

	public void clearQueue(String queueName) {
		getHistory(queueName).clear();
	}

	/**
	 * Each deferred request is sent at most once, however many commands set it, in the order
	 * dirty, redraw, quick redraw.
	 */
	private void wrapUp() {
		if (dirty) {
			operationController.dirty();
			dirty = false;
		}
		if (redraw) {
			operationController.redraw();
			redraw = false;
		}
		if (quickRedraw) {
			operationController.quickRedraw();
			quickRedraw = false;
		}
	}

	public boolean inTransaction() {
		return cTrans != null;
	}

	private void dirtyMap() {
		if (operationController != null && operationController.getMapModel() != null) {
			operationController.getMapModel().touch();
			operationController.notifyMapDirtied(operationController.getMapModel());
		}
	}

	public void execute(CommandModel command) {
		command.commit(operationController);

		if (command.undoable) {
			dirtyMap();
		}

		if (command.isDirty) {
			if (inTransaction()) {
				dirty = true;
			} else {
				operationController.dirty();
			}
		}

		if (command.isRedraw) {
			if (inTransaction()) {
				redraw = true;
			} else {
				operationController.redraw();
			}
		}

		// Outside a transaction the single-command step always goes to the default queue.
		if (command.undoable) {
			if (!inTransaction()) {
				Stack<CommandModel> single = new Stack<CommandModel>();
				single.add(command);
				addUndo(single);
			} else if (inTransaction()) {
				cTrans.add(command);
			}
		}
		if (command.isQuickRedraw) {
			if (inTransaction()) {
				quickRedraw = true;
			} else {
				operationController.quickRedraw();
			}
		}
	}

	public void addUndo(Stack<CommandModel> undo) {
		addUndo("default", undo);
	}

	public void addUndo(String forQueue, Stack<CommandModel> undo) {
		// Empty steps are dropped, so a transaction that ran no undoable command leaves no history
		// entry.
		if (undo.size() != 0) {
			Stack<Stack<CommandModel>> history = getHistory(forQueue);
			history.add(undo);
		}
	}

	private Stack<Stack<CommandModel>> createQueue(String queueName) {
		history.put(queueName, new Stack<Stack<CommandModel>>());
		return history.get(queueName);
	}

	public boolean canUndo() {
		return canUndo("default");
	}

	public boolean canUndo(String forQueue) {
		Stack<Stack<CommandModel>> history = getHistory(forQueue);
		return !(history.isEmpty());
	}

	public Stack<Stack<CommandModel>> getHistory(String forQueue) {
		return history.containsKey(forQueue) ? history.get(forQueue) : createQueue(forQueue);
	}

	public CommandModel lastAction(String forQueue) {
		Stack<Stack<CommandModel>> history = getHistory(forQueue);
		try {
			if (!history.isEmpty()) {
				Stack<CommandModel> cmStack = history.peek();
				if (!cmStack.isEmpty()) {
					// Index 0 is the bottom of the step's stack, which is the step's first
					// command, not its last.
					return cmStack.get(0);
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	public CommandModel lastAction() {
		return lastAction("default");
	}

	public CommandModel repeat(String forQueue, NodeModel node) {
		Stack<Stack<CommandModel>> history = getHistory(forQueue);

		if (!history.isEmpty()) {
			// The last step is removed only for a single repeatable command; a copy is executed
			// and the original is returned.
			Stack<CommandModel> lastList = history.peek();
			// On the default queue, history [[A]] with A repeatable pops to [], and executing the
			// undoable copy pushes [[A']]; the step is replaced while A itself is returned.
			if (lastList != null && lastList.size() == 1) {
				CommandModel last = lastList.get(0);
				if (last instanceof IRepeatCommand) {
					history.pop();
					CommandModel repeat = ((IRepeatCommand) last).copy(node);
					execute(repeat);
					return last;
				}
			}
		}

		return null;
	}

	public CommandModel repeat(NodeModel node) {
		return repeat("default", node);
	}

	public CommandModel undo(String forQueue) {
		dirtyMap();
		Stack<Stack<CommandModel>> history = getHistory(forQueue);

		// if we have a command in progress, kill it
		if (inTransaction()) {
			finished();
		}

		CommandModel last = null;
		if (!history.isEmpty()) {
			Stack<CommandModel> lastList = history.pop();
			if (lastList != null) {
				// Popping rolls commands back in reverse order of execution, so last ends as the
				// step's first command. An empty history returns null after dirtyMap has already
				// run.
				while (!lastList.isEmpty()) {
					last = lastList.pop();
					last.rollback(operationController);
				}
				operationController.dirty();
			}
		}
		return last == null ? null : last;
	}

	public CommandModel undo() {
		return undo("default");
	}

}
