package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.models.NodeModel;

/**
 * Each copy should capture its own before-state from newTarget when constructed, as the command
 * constructors here do.
 */
public interface IRepeatCommand {
	/**
	 * Calls the appropriate constructor and passes the
	 * target NodeModel in to create a new command of the
	 * same type.
	 * For use in non-contiguous multi-select and repeat command
	 * actions.
	 * 
	 * @param newTarget the target for the command to act upon.
	 */
	public CommandModel copy(NodeModel newTarget);
}
