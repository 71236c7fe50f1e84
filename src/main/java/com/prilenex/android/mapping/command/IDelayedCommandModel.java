package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.models.NodeModel;

/**
 * Implementations may ignore setSelectedNode, as CentreNodeCommand does, and keep the node given
 * to their constructor.
 */
public interface IDelayedCommandModel {

	/**
	 * The selected node for a pair of command models is set by the node 
	 * selected on the mind map at each command model's instantiation.
	 * 
	 * @param selected
	 */
	public abstract void setSelectedNode(NodeModel selected);
	
	/**
	 * Implementing CommandModels return themselves here. The calling 
	 * context can commit the command themselves without using the command
	 * controller if necessary.
	 * 
	 * @return command
	 */
	public CommandModel getCommand();
	
}
