/*
 * Cuts a node by running a non-undoable RemoveCommand through the command controller, then makes
 * the node the map state's clipboard node. Parent, dock and bounds are captured at construction.
 * Rollback can then reinsert the node in place with a style-preserving InsertCommand and restore
 * the previous clipboard node.
 */
package com.prilenex.android.mapping.command;

import android.graphics.Rect;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

public class CutCommand extends CommandModel {
	private NodeModel node;
	private NodeModel pNode;
	private DockModel dock;
	private Rect pos;
	private NodeModel cbNodeBefore;
	private RemoveCommand rc;

	public CutCommand(NodeModel node) {
		this.node = node;
		this.pNode = node.parentNode;
		this.dock = node.dock;
		this.pos = node.bounds;
		isDirty = true;
	}

	@Override
	public boolean commit(OperationController controller) {
		// Links are kept, because removeLinks is false and no link storage is passed.
		rc = new RemoveCommand(node, false, null);
		rc.undoable = false;
		controller.getCommandController().execute(rc);
		MapModel model = controller.getMapModel();
		cbNodeBefore = model.state.getCbNode();
		model.state.setCbNode(node);
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		InsertCommand ic = new InsertCommand(node, pNode, pos, dock, true);
		ic.undoable = false;
		controller.getCommandController().execute(ic);
		controller.getMapModel().state.setCbNode(cbNodeBefore);
		return true;
	}

}
