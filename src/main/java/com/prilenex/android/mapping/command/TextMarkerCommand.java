/*
 * Binds one node to a command whose commit and rollback both return false without touching the
 * node or the controller.
 */
package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;

/**
 * Placeholder command; commit and rollback do nothing.
 */
public class TextMarkerCommand extends CommandModel {

	/**
	 * Set at construction; neither commit nor rollback reads it.
	 */
	private final NodeModel node;

	public TextMarkerCommand(NodeModel node) {

		this.node = node;
	}

	@Override
	public boolean commit(OperationController oc) {
		return false;
	}

	@Override
	public boolean rollback(OperationController oc) {
		return false;
	}

}
