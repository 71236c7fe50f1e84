/*
 * Puts a clone of a node on the app-wide clipboard and reads the map state's clipboard node first,
 * so undo can restore it.
 */
package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;

public class CopyCommand extends CommandModel {
	private NodeModel node;
	private NodeModel cbNodeBefore;
	
	public CopyCommand(NodeModel node){
		this.node  = node;
		isDirty = true;
	}

	@Override
	public boolean commit(OperationController controller) {
		// The clipboard gets the result of clone(true), not the node itself.
		NodeModel clone = node.clone(true);		
		cbNodeBefore = controller.getMapModel().state.getCbNode();
		App.clipboardNode = clone;
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		// Rollback sets both the map state's clipboard node and App.clipboardNode to the value
		// read at commit, although commit only wrote App.clipboardNode.
		controller.getMapModel().state.setCbNode(cbNodeBefore);
		App.clipboardNode = cbNodeBefore;
		return true;
	}

}
