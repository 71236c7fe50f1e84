/*
 * Adds a link between two nodes through the controller and removes the same link on undo.
 */
package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.LinkModel;

public class InsertLinkCommand extends CommandModel {

	private LinkModel link;

	public InsertLinkCommand(LinkModel link) {
		this.link = link;
		this.isDirty = true;
	}

	@Override
	public boolean commit(OperationController controller) {
		// A link whose source and destination IDs are equal is refused: commit returns false and
		// nothing is added.
		if (link.getSourceID().equals(link.getDestinationID()))
			return false;
		else {
			controller.addLink(link);
			return true;
		}
	}

	@Override
	public boolean rollback(OperationController controller) {
		controller.removeLink(link);
		return true;
	}

}
