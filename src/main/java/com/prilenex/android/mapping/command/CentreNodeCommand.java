/*
 * Makes a node the map's focus node and asks for a redraw. It is not undoable, ignores later
 * selection changes, and returns itself so a caller can commit it directly.
 */
package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;

public class CentreNodeCommand extends CommandModel implements
		IDelayedCommandModel {
	private NodeModel node;

	public CentreNodeCommand(NodeModel node) {
		this.node = node;
		undoable = false;
		isRedraw = true;
	}

	@Override
	public boolean commit(OperationController controller) {
		controller.getMapModel().focusNode = node;
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		return true;
	}

	@Override
	public void setSelectedNode(NodeModel selected) {
		// do nothing
	}

	@Override
	public CommandModel getCommand() {
		return this;
	}

}
