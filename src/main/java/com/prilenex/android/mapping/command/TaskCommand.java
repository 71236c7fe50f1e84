package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.TaskModel;

/**
 * Represents a command to apply a Task to a node.
 */
public class TaskCommand extends CommandModel implements IDelayedCommandModel {

    /**
     * The node to add task to.
     */
    private NodeModel node;
    /**
     * The original task on the node.
     */
    private TaskModel beforeTask;
    /**
     * The task being applied.
     */
    private TaskModel afterTask;

    /**
     * Constructor
     *
     * @param n    - the node to apply to.
     * @param task - the task to apply.
     */
    public TaskCommand(NodeModel n, TaskModel task) {
        // This sets node and records its current task as beforeTask. With a null n, node stays
        // null and commit throws.
        setSelectedNode(n);

        afterTask = task;
        isDirty = true;
    }

    @Override
    public boolean commit(OperationController oc) {
        // A null afterTask removes the task from the node.
        node.setTask(afterTask);

        node.graphic.resize();
        node.graphic.invalidate();
        node.getDirty().setTaskDirty(true);

        if (afterTask == null) {
        }

        return true;
    }

    @Override
    public boolean rollback(OperationController oc) {

        node.setTask(beforeTask);

        node.graphic.resize();
        node.graphic.invalidate();
        node.getDirty().setTaskDirty(true);

        return true;
    }

    @Override
    public void setSelectedNode(NodeModel sn) {
        // A null node is ignored, and the previous target and beforeTask are kept.
        if (sn != null) {
            // Retargeting records the new node's own task as beforeTask.
            node = sn;
            beforeTask = sn.getTask();
        }
    }

    @Override
    public CommandModel getCommand() {
        return this;
    }
}
