/*
 * Sets a node's link URL and resource, marks the link dirty, and resizes and redraws the node's
 * graphic. The previous URL is read in setSelectedNode, which the constructor calls and a caller
 * may call again to retarget the command before commit.
 */
package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.ResourceModel;

public class FileLinkCommand extends CommandModel implements
		IDelayedCommandModel {

	private String aUrl; // URL after this command is committed.
	private ResourceModel resource;
	private NodeModel node;
	private String bUrl;

	public FileLinkCommand(NodeModel node, String url, ResourceModel resource) {
		// Going through setSelectedNode also records the node's current link as bUrl for undo; a
		// null node leaves bUrl null.
		this.setSelectedNode(node);
		this.undoable = true;
		this.isDirty = true;
		// Rewrite file manager content URIs into plain file URLs
		if (url != null
				&& url
						.startsWith("content://org.openintents.filemanager/mimetype/")) {
			this.aUrl = url.replace(
					"content://org.openintents.filemanager/mimetype/",
					"file://");
		} else {
			this.aUrl = url;
		}
		this.resource = resource;
	}

	@Override
	public boolean commit(OperationController controller) {
		node.setLink(aUrl, resource);
		node.getDirty().setLinkDirty(true);
		node.graphic.resize();
		node.graphic.invalidate();
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		// Rollback reapplies the same resource with the old URL and does not set the link dirty
		// flag.
		node.setLink(bUrl, resource);
		node.graphic.resize();
		node.graphic.invalidate();
		return true;
	}

	@Override
	public CommandModel getCommand() {
		return this;
	}

	@Override
	public void setSelectedNode(NodeModel node) {
		this.node = node;
		if (node != null) {
			this.bUrl = node.getLink();
		}
	}

}
