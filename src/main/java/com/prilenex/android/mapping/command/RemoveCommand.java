package com.prilenex.android.mapping.command;

import android.graphics.Rect;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.ILinkStorage;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.NodeModel;

import java.util.ArrayList;

/**
 * RemoveCommand inherits CommandModel.
 * 
 * This class represents a command that removes a node from the single or
 * multiple docks in the mind map.
 */
public class RemoveCommand extends CommandModel {

	private NodeModel node;
	private NodeModel pNode; // parent node.
	private DockModel dock;
	private Rect pos;
	private boolean removeLinks; // true if the links connected to node need
									// removing.
	private ArrayList<LinkModel> links;

	public RemoveCommand(NodeModel node, boolean removeLinks,
			ILinkStorage linkStorage) {
		this.node = node;
		// Parent, dock and bounds are recorded now, before removal, so rollback can reinsert the
		// node through InsertCommand at the same place.
		this.pNode = node.parentNode;
		this.dock = node.dock;
		this.pos = node.bounds;
		this.isDirty = true;
		this.removeLinks = removeLinks;

		// remember the links before destroying them in the commit command
		if (removeLinks) {
			// Links are copied into a new list, so removing them later doesn't change what
			// rollback restores; linkStorage must be non-null when removeLinks is true.
			this.links = new ArrayList<LinkModel>();
			this.links.addAll(linkStorage.getLinks(node.getID()));
		}
	}

	@Override
	public boolean commit(OperationController controller) {
		// The node goes first, then each link as its own non-undoable command; rollback reinserts
		// the node before restoring links.
		controller.removeNode(node);
		if (removeLinks) {
			for (LinkModel link : links) {
				RemoveLinkCommand rlc = new RemoveLinkCommand(link);
				rlc.undoable = false;
				controller.getCommandController().execute(rlc);
			}
		}
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		InsertCommand ic = new InsertCommand(node, pNode, pos, dock, true);
		// Prevent the insert command being added to the undo stack
		ic.undoable = false;
		controller.getCommandController().execute(ic);

		if (removeLinks) {
			for (LinkModel link : links) {
				InsertLinkCommand ilc = new InsertLinkCommand(link);
				// Prevent insert command being added to the undo stack
				ilc.undoable = false;
				controller.getCommandController().execute(ilc);
			}
		}
		return true;
	}

}
