/*
 * Removes a link through the controller on commit and adds the same link object back on rollback.
 * It always marks the map dirty.
 */
package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.LinkModel;

public class RemoveLinkCommand extends CommandModel {

	private LinkModel link;

	public RemoveLinkCommand(LinkModel link) {
		this.link = link;
		this.isDirty = true;
	}

	@Override
	public boolean commit(OperationController controller) {
		controller.removeLink(link);
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		controller.addLink(link);
		return true;
	}

}
