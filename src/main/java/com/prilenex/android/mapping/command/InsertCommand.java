package com.prilenex.android.mapping.command;

import android.graphics.Rect;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;
import com.prilenex.android.mapping.views.graphics.NodeTextGraphic;

/**
 * InsertCommand inherits CommandModel.
 * 
 * This class represents a command that inserts a new node into the
 * document. The node is added to the parent node, or to the dock at pos.
 * 
 */
public class InsertCommand extends CommandModel {
	private NodeModel node;
	private NodeModel pNode;
	private NodeStyle style;
	private DockModel dock;
	private Rect pos;
	/**
	 * If true, new copy of node's style will be applied to command parameter,
	 * leaving calling-class / node unmodified. This copied style wil be applied
	 * on commit() - does the user want the new node to look like the model node
	 * if pasting by trying to revert deletion?
	 */
	public boolean preserveStyle;

	/**
	 * InsertCommand Constructor.
	 * 
	 * @param node
	 *            Node to insert
	 * @param pNode
	 *            Parent of node to insert
	 * @param pos
	 *            Position of the inserted node in the dock
	 */
	public InsertCommand(NodeModel node, NodeModel pNode, Rect pos,
			DockModel dock, boolean preserveStyle) {
		this.node = node;
		this.pNode = pNode;
		this.dock = dock;
		this.pos = pos;
		this.isDirty = true;
		this.preserveStyle = preserveStyle;
		if (preserveStyle) {
			// The style is copied now, so changes to node.style between construction and commit
			// don't affect what commit reapplies.
			this.style = new NodeStyle(node.style);
		}
	}

	/**
	 * @see CommandModel.commit .
	 */
	@Override
	public boolean commit(OperationController controller) {
		// When pNode is null or has no parent, node.graphic is left as it is, so it must already
		// be set; resize is called on it below.
		if (pNode == null || pNode.parentNode == null) {
			// root node, don't create text representation.
		} else {
			node.graphic = new NodeTextGraphic(node);
			node.applyStyle();
		}

		// A null dock appends the node under pNode; otherwise it is placed in the given dock at
		// pos.
		if (dock == null) {
			controller.appendNode(pNode, node);
		} else {
			controller.appendNodeToDock(dock, node, pos);
		}
		controller.getMapModel().state.setLastNewNode(node);
		controller.getMapModel().setNodeID(node, true);
		if (preserveStyle) {
			StyleCommand c = new StyleCommand(node, style, false);
			// Prevent style command from being added to the undo stack as this
			// has been bundled with the new node.
			c.undoable = false;
			controller.getCommandController().execute(c);
		}
		if (node.dock != null) {
			node.dock.invalidate();
		}
		node.graphic.resize();
		node.getDirty().setOffsetDirty(true);
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		// Undo removes the node through a non-undoable RemoveCommand that keeps its links, and
		// clears the last-new-node marker.
		RemoveCommand rc = new RemoveCommand(node, false, null);
		// Prevent the RemoveCommand being added to the undo stack
		rc.undoable = false;
		controller.getCommandController().execute(rc);

		controller.getMapModel().state.setLastNewNode(null);
		return true;
	}

}
