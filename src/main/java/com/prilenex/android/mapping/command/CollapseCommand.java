/*
 * Sets a dock's collapsed flag. When applySub is set, it walks down the tree by running a new
 * CollapseCommand through the command controller for each child node's pDock and any sDock.
 * Rollback walks the same tree with the state recorded at construction.
 */
package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.DockModel;
import com.prilenex.android.mapping.models.NodeModel;

public class CollapseCommand extends CommandModel {
	private DockModel dock;
	private boolean collapse;
	private boolean before;
	private boolean applySub = false;

	public CollapseCommand(DockModel dock, boolean collapse, boolean applySub) {
		this.dock = dock;
		this.collapse = collapse;
		// Captured at construction, so rollback restores the state that held when the command was
		// built.
		this.before = dock.collapsed;
		this.applySub = applySub;
		this.undoable = false;
		this.isRedraw = true;
		this.isDirty = true;
	}

	@Override
	public boolean commit(OperationController controller) {
		dock.setCollapsed(collapse);
		if (applySub && dock.node != null && dock.node.subNodes != null) {
			for (NodeModel sNode : dock.node.subNodes) {
				doSub(controller, sNode.pDock, collapse, applySub);
				if (sNode.sDock != null) {
					doSub(controller, sNode.sDock, collapse, applySub);
				}
			}
		}
		return true;
	}

	private void doSub(OperationController controller, DockModel dock,
			boolean collapse, boolean applySub) {
		// The nested command goes through the controller's execute, so the recursion reaches every
		// level when applySub is true. On rollback, every sub-dock gets this dock's recorded
		// state, not its own.
		CollapseCommand cc = new CollapseCommand(dock, collapse, applySub);
		cc.undoable = false;
		controller.getCommandController().execute(cc);
	}

	@Override
	public boolean rollback(OperationController controller) {
		dock.setCollapsed(before);

		if (applySub && dock.node != null && dock.node.subNodes != null) {
			for (NodeModel sNode : dock.node.subNodes) {
				doSub(controller, sNode.pDock, before, applySub);
				if (sNode.sDock != null) {
					doSub(controller, sNode.sDock, before, applySub);
				}
			}
		}
		return true;
	}

}
