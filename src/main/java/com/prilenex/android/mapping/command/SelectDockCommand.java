package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.DockModel;

/**
 * Command used to select the dock specified.
 */
public class SelectDockCommand extends CommandModel {

	/** The dock to be selected. */
	private DockModel dock;

	/**
	 * Constructor
	 * 
	 * @param d
	 *            - the DockModel to be selected.
	 */
	public SelectDockCommand(DockModel d) {
		dock = d;
		// Selecting a dock is not undoable, and rollback does nothing but report success.
		undoable = false;
		// Asks for a redraw after commit.
		isRedraw = true;
	}

	@Override
	public boolean commit(OperationController oc) {
		oc.selectDock(dock);
		return true;
	}

	@Override
	public boolean rollback(OperationController oc) {
		return true;
	}
}
