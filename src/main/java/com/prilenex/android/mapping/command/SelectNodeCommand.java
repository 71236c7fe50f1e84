package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;

/**
 * Command used to select the node specified, and clear any previous selections.
 */
public class SelectNodeCommand extends CommandModel implements IDelayedCommandModel {

	/**
	 * The node to be selected.
	 */
	private NodeModel node;

	/**
	 * Constructor
	 */
	public SelectNodeCommand(NodeModel n) {
		node = n;
		// Selection is not undoable, so rollback only repaints the node.
		undoable = false;
		isRedraw = true;
	}

	/**
	 * Selects the node to be selected, and invalidates the node.
	 */
	@Override
	public boolean commit(OperationController oc) {

		// Ensure we don't select already selected node.
		if (oc.getMapModel().state.getSelectedNode() == node) {
			// Already selected, so skip reselecting and drop the redraw request. A non-null node
			// is still invalidated below.
			isRedraw = false;
		} else {
			// Select it
			oc.selectNode(node);
		}

		// Redraw the node to be highlighted selection.
		if (node != null) {
			node.graphic.invalidate();
		}

		return true;
	}

	/**
	 * Just invalidates the node.
	 */
	@Override
	public boolean rollback(OperationController oc) {
		// Unlike commit, this does not check node for null.
		node.graphic.invalidate();
		return true;
	}

	@Override
	public void setSelectedNode(NodeModel sn) {
		// Stub implementation for the interface.
	}

	@Override
	public CommandModel getCommand() {
		return this;
	}
}
