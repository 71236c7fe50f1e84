package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.TaskModel;

import java.util.ArrayList;
import java.util.List;

public class IconCommand extends CommandModel {
	private NodeModel node;
	private List<String> icons;
	private ArrayList<String> oldIcons;
	private boolean updateDynamicTask;

	public IconCommand(NodeModel node, List<String> icons) {
		this.node = node;
		this.icons = icons;
		// Old icons are copied at construction; null means no icons, and rollback then passes null
		// to commit, which clears every icon and the task priority and progress.
		if (node.style.icons != null) {
			this.oldIcons = new ArrayList<String>(node.style.icons);
		}
		this.isDirty = true;
		this.undoable = true;
		this.updateDynamicTask = false;
	}

	@Override
	public boolean commit(OperationController controller) {
		if (icons == null) {
			// remove all icons
			node.style.clearIcons();
			// If there is a task icon need to remove the task
			if (node.hasTask()) {
				// remove the priority and progress if they
				// are set
				node.getTask().setPriority(null);
				node.getTask().setProgress(null);
				if (node.getTask().isDyanmicTask())
					updateDynamicTask = true;
				node.getDirty().setTaskDirty(true);
			}
		} else {
			// remove ones not in list
			if (node.style.icons != null) {
				// Iterate a copy so the loop is not affected by setIcon changing node.style.icons.
				ArrayList<String> t = new ArrayList<String>(node.style.icons);
				for (String icon : t) {
					if (!icons.contains(icon)) {
						if (TaskModel.isTaskIcon(icon)) {
							TaskModel.clearTaskProperty(node, icon);
						}
						// Only markers known to App.markerMap are removed through setIcon; task
						// icons are cleared through TaskModel above.
						if (App.markerMap.containsKey(icon))
							node.setIcon(icon, false);
					}
				}
			}
			// Track which task icon kinds the new list holds, so stale progress or priority left
			// on the task can be cleared afterwards.
			boolean hadTaskPercentage = false;
			boolean hadTaskPriority = false;
			// set task properties for task icons, add the other icons
			for (String icon : icons) {
				if (TaskModel.isTaskIcon(icon)) {
					TaskModel.setTaskProperty(node, icon);
					if (TaskModel.isPercentageIcon(icon))
						hadTaskPercentage = true;
					if (TaskModel.isPriorityIcon(icon))
						hadTaskPriority = true;
					if (node.getTask().isDyanmicTask())
						updateDynamicTask = true;
						node.getDirty().setTaskDirty(true);
				} else {
					node.setIcon(icon, true);
				}
			}

			// if we no longer have a task icon we need to clear the task model
			if (node.hasTask()) {
				// We are setting some markers, the if no progress
				// or priority marker was set
				// check that we don't already have one and clear if required.
				if (!hadTaskPercentage && node.getTask().getProgress() != null) {
					node.getTask().setProgress(null);
					node.getDirty().setTaskDirty(true);
				}
				if (!hadTaskPriority && node.getTask().getPriority() != null) {
					node.getTask().setPriority(null);
					node.getDirty().setTaskDirty(true);
				}
			}
		}
		node.getDirty().setIconsDirty(true);
		node.graphic.resize();
		node.graphic.invalidate();
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		// Rollback reapplies the saved list as a fresh non-undoable command, so it runs through
		// the controller like any other commit.
		IconCommand c = new IconCommand(node, oldIcons);
		// Prevent the rollback being added to the undo stack
		c.undoable = false;
		controller.getCommandController().execute(c);
		return true;
	}

	/**
	 * true if this command has updated task icons which require a dynamic
	 * summary task refresh
	 * 
	 * @return boolean
	 */
	public boolean wasDynamicTaskAffected() {
		return this.updateDynamicTask;
	}

}
