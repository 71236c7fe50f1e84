package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

public class PasteCommand extends CommandModel {
	private NodeModel node;
	private NodeModel pNode;
	private InsertCommand ic;
	private MoveCommand mc;
	private boolean eraseCB;
	private MapModel mapModel;

	public PasteCommand(NodeModel pNode, NodeModel node, MapModel mapModel,
			boolean eraseCB) {
		this.pNode = pNode;
		this.node = node;
		this.isDirty = true;
		this.isRedraw = true;
		this.eraseCB = eraseCB;
		this.mapModel = mapModel;
	}

	@Override
	public boolean commit(OperationController controller) {
		if (node.getID() != null) {
			// if the node being pasted is a node being cut
			// we do a node move rather than and insert!
			mc = new MoveCommand(node, pNode, null, null);
			// Prevent the move note being added to the undo stack
			mc.undoable = false;
			controller.getCommandController().execute(mc);
		} else {
			// Apply new ids to the node and sub nodes
			setNodeIds(node);
			this.mapModel.setNodeID(node, true);
			ic = new InsertCommand(node, pNode, null, null, true);
			// Prevent the insert command being added to the undo stack
			ic.undoable = false;
  			// Flags are cleared on the nested insert; this PasteCommand carries isDirty and
  			// isRedraw itself.
  			ic.isDirty = false;
  			ic.isRedraw = false;
  			ic.isQuickRedraw = false;
			controller.getCommandController().execute(ic);
		}

		MapModel mapModel = controller.getMapModel();
		mapModel.state.setLastNewNode(node);

		// Without eraseCB the pasted node is copied back to the clipboard, so it can be pasted
		// again.
		if (eraseCB) {
			mapModel.state.setCbNode(null);
		} else {
			CopyCommand c = new CopyCommand(node);
			// Prevent the copy command being added to the undo stack
			c.undoable = false;
			controller.getCommandController().execute(c);
		}
		
		return true;
	}

	// Traverse the node and subNodes, set id to generated id.
	private void setNodeIds(NodeModel node) {
		// Recursive, so every node in the subtree gets a new ID, with one call per node.
		node.setID(NodeModel.generateID());
		if (node.subNodes != null) {
			for (NodeModel n : node.subNodes) {
				setNodeIds(n);
			}
		}
	}

	@Override
	public boolean rollback(OperationController controller) {
		// Rollback removes the node whichever branch commit took and puts it back as the clipboard
		// node.
		RemoveCommand rc = new RemoveCommand(node, false, null);
		// Prevent the remove command being added to the undo stack
		rc.undoable = false;
		controller.getCommandController().execute(rc);

		controller.getMapModel().state.setLastNewNode(null);
		controller.getMapModel().state.setCbNode(node);
		return true;
	}

}
