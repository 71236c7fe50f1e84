package com.prilenex.android.mapping.command;

import android.graphics.Rect;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.NodeModel;

/**
 * Command to move the topic up on the same level
 */
public class ShiftUpCommand extends CommandModel {

	/** The node to move. */
	private NodeModel node;

	/** The parent node */
	private NodeModel pNode;

	/** The parent dock */
	private DockModel dock;

	/**
	 * Constructor
	 * 
	 * @param n
	 *            - the node to move up
	 */
	public ShiftUpCommand(NodeModel n) {
		// With a null node all fields stay null, and isSafe throws when it calls node.getUp().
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
		return node.getUp() != null && pNode != null && dock != null;
	}

	/**
	 * Performs a Move command, to be more generic
	 * 
	 * @see com.prilenex.android.mapping.command.CommandModel#commit(com.prilenex
	 *      .android.mapping.controllers.OperationController)
	 */
	@Override
	public boolean commit(OperationController oc) {

		boolean executed;
		if (!isSafe()) {
			executed = false;
		} else {
			// The target is the upper neighbour's bounds with top raised by one pixel. For
			// example, top 100 becomes 99, just above that neighbour's top edge.
			Rect pos = new Rect(node.getUp().bounds);
			pos.top--;

			// The shift is carried out as a nested MoveCommand. Returning false means nothing
			// moved.
			MoveCommand mnc = new MoveCommand(node, dock.node, pos, dock);
			oc.getCommandController().execute(mnc);
			executed = true;
		}

		return executed;
	}

	/**
	 * Undoes the move up, by moving it back down again.
	 * 
	 * @see com.prilenex.android.mapping.command.CommandModel#rollback(com.prilenex
	 *      .android.mapping.controllers.OperationController)
	 */
	@Override
	public boolean rollback(OperationController oc) {
		// Undo shifts the node down one place from wherever it now is, rather than restoring a
		// stored position.
		ShiftDownCommand sdc = new ShiftDownCommand(node);
		sdc.undoable = false; // don't add to undo stack
		oc.getCommandController().execute(sdc);
		return true;
	}
}
