package com.prilenex.android.mapping.command;

import android.graphics.Rect;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.NodeModel;

/**
 * Command to move the topic down on the same level
 */
public class ShiftDownCommand extends CommandModel {

	/** The node to move down. */
	private NodeModel node;

	/**
	 * The parent node.
	 */
	private NodeModel pNode;

	/**
	 * The parent dock.
	 */
	private DockModel dock;

	/**
	 * Constructor
	 * 
	 * @param n
	 *            - Node to move
	 */
	public ShiftDownCommand(NodeModel n) {
		// With a null node all fields stay null, and isSafe throws when it calls node.getDown().
		if (n != null) {
			this.node = n;
			pNode = n.parentNode;
			dock = n.dock;
			isDirty = true;
		}
	}

	/**
	 * Checks whether we are in a safe position to perform the shift command
	 * 
	 * @return true if safe to issue command
	 */
	public boolean isSafe() {
		return node.getDown() != null && pNode != null && dock != null;
	}

	/**
	 * Performs a Move command, to be more generic
	 * 
	 * @see com.prilenex.android.mapping.command.CommandModel#commit(com.prilenex
	 *      .android.mapping.controllers.OperationController)
	 */
	@Override
	public boolean commit(OperationController oc) {
		boolean executed = false;
		if (isSafe()) {
			// The target is the lower neighbour's bounds pushed down by its own height. For
			// example, top 100 and height 40 give a target top of 140, just below that neighbour.
			Rect pos = new Rect(node.getDown().bounds);
			pos.offset(0, node.getDown().bounds.height());
			// The shift is carried out as a nested MoveCommand. Returning false means nothing
			// moved.
			MoveCommand mnc = new MoveCommand(node, dock.node, pos, dock);
			oc.getCommandController().execute(mnc);
			executed = true;
		}

		return executed;
	}

	/**
	 * Moves the node back up to it's original position
	 * 
	 * @see com.prilenex.android.mapping.command.CommandModel#rollback(com.prilenex
	 *      .android.mapping.controllers.OperationController)
	 */
	@Override
	public boolean rollback(OperationController oc) {
		// Undo shifts the node up one place from wherever it now is, rather than restoring a
		// stored position.
		ShiftUpCommand suc = new ShiftUpCommand(node);
		suc.undoable = false; // don't add to undo stack
		oc.getCommandController().execute(suc);
		return true;
	}
}
