package net.evvonor.command;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.NodeModel;
import net.evvonor.models.TaskModel;

/**
 * Models a command to carry out the task on a node.
 * Prepares the proper instructions on the node object,
 * before the node is called to apply these instructions to 
 * the graphic representation.
 */
public class TaskCommand extends CommandModel implements IDelayedCommandModel
{
  private TaskModel oldTask;
  
  private NodeModel node;
  
  private TaskModel newTask;
  
  /**
   * The old task is captured here, at construction, so rollback restores the task the node had
   * before this command, not whatever it holds when rollback runs.
   */
  public TaskCommand(NodeModel node, TaskModel task)
  {
    this.setSelectedNode(node);
    this.newTask = task;
    this.isDirty = true;
  }

  @Override
  public boolean commit(OperationController control)
  {
    // A task change can alter the node's size, so the graphic is resized before it is invalidated
    // and redrawn.
    node.setTask(newTask);
    node.graphic.resize();
    node.graphic.invalidate();

    return true;
  }

  @Override
  public boolean rollback(OperationController control)
  {
    node.setTask(oldTask);
    node.graphic.resize();
    node.graphic.invalidate();
    return true;
  }

  @Override
  public void setSelectedNode(NodeModel node)
  {
    // A null node is ignored, which leaves the earlier node and old task in place.
    if ( node != null )
    {
      this.node = node;
      this.oldTask = node.getTask();
    }
  }

  @Override
  public CommandModel getCommand()
  {
    return this;
  }
}
