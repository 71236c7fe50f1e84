/*
 * Moves a node under a new parent or dock by removing and then reinserting it. Each step is a
 * non-undoable subcommand run by the command controller. Rollback undoes the insert and then the
 * removal, in reverse order, and clears the last new node.
 */
package com.prilenex.android.mapping.command;

import android.graphics.Rect;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.NodeModel;

public class MoveCommand extends CommandModel {
	private NodeModel node;
	private NodeModel pNode;
	private DockModel dock;
	private Rect pos;
	private RemoveCommand remove = null;
	private InsertCommand insert = null;
	public boolean preserveStyle;

	public MoveCommand(NodeModel node, NodeModel pNode, Rect pos, DockModel dock) {
		this.node = node;
		this.pNode = pNode;
		this.dock = dock;
		this.pos = pos;
		this.isDirty = true;
	}

	@Override
	public boolean commit(OperationController controller) {
		remove = new RemoveCommand(node, false, null);
		// Prevent the remove note being added to the undo stack
		remove.undoable = false;
		controller.getCommandController().execute(remove);

		// Passing true makes the insert reapply a copy of the node's style taken when this command
		// is built.
		insert = new InsertCommand(node, pNode, pos, dock, true);
		// Prevent the insert note being added to the undo stack
		insert.undoable = false;
		controller.getCommandController().execute(insert);
		node.getDirty().setOffsetDirty(true);
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {

		// Order matters: the node must leave its new place before the removal's rollback reinserts
		// it at the parent, dock and bounds recorded when the remove was built. Both subcommands
		// are null until commit runs, so rollback needs a prior commit.
		insert.rollback(controller);
		remove.rollback(controller);

		controller.getMapModel().state.setLastNewNode(null);
		return true;
	}

}
