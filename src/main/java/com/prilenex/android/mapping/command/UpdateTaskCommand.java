package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.TaskModel;

/**
 * Represents a command to update the Task on a node.
 */
public class UpdateTaskCommand extends CommandModel implements IDelayedCommandModel {

    /** The node whose task is updated. */
    private NodeModel withTask;
    /** The original task on the node. */
    private TaskModel before;
    /** The task being applied. */
    private TaskModel after;

    private MapModel mapModel;

    /**
     * Constructor
     *
     * @param n         - the node to apply to.
     * @param task      - the updated task values.
     * @param mapModel1 - the map model.
     */
    public UpdateTaskCommand(NodeModel n, TaskModel task, MapModel mapModel1) {
        withTask = n;
        after = task;
        // The backup is a separate TaskModel built from the node's current task, because commit
        // overwrites that task in place. The node must already have a task.
        before = new TaskModel(withTask.getTask(), n, mapModel1);
        mapModel = mapModel1;

        isDirty = true;
    }

    @Override
    public boolean commit(OperationController oc) {
        // The existing task object is updated in place rather than swapped for a new one.
        withTask.getTask().copy(after, mapModel);
        // The node's text follows the task name.
        withTask.setText(after.getName());

        withTask.graphic.resize();
        withTask.graphic.invalidate();
        withTask.getDirty().setTaskDirty(true);            // Need to serialize this

        return true;
    }

    @Override
    public boolean rollback(OperationController oc) {

        withTask.getTask().copy(before, mapModel);
        // The node's text follows the restored task name.
        withTask.setText(before.getName());

        withTask.graphic.resize();
        withTask.graphic.invalidate();
        withTask.getDirty().setTaskDirty(true);            // Need to serialize this

        return true;
    }

    @Override
    public void setSelectedNode(NodeModel sn) {
        if (sn != null) {
            withTask = sn;
            // Retargeting rebuilds the backup from the new node's task, using the stored map
            // model.
            before = new TaskModel(withTask.getTask(), sn, mapModel);
        }
    }

    @Override
    public CommandModel getCommand() {
        return this;
    }
}
