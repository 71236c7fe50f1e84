package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;

/**
 * CommandModel provides the basic functionality for commands. These must not
 * adjust GUI items or layout. Give these two controller interfaces which do
 * talk to the GUI such as OperationController and CommandController.
 */
public abstract class CommandModel implements ICommandModel {
	/**
	 * dictates if the command should be added to the undo/redo stack.
	 */
	public boolean undoable = true;
	/**
	 * indicates that the command intends to make a modification to the mind
	 * map document. CommandController uses this to indicate whether the active
	 * mind map is dirty.
	 */
	public boolean isDirty = false;

	/**
	 * indicates whether the mind map should be redrawn after this command. defaults
	 * to false.
	 */
	public boolean isRedraw = false;

	/**
	 * indicates whether a quick redraw is needed after this command. defaults
	 * to false. Has the same effect as isRedraw, but an additional performance 
	 * improvement is that the nodes are not checked for changes. Only
	 * the dock that has performed the command is redrawn.
	 */
	public boolean isQuickRedraw = false;

	/**
	 * Nested commands here set undoable to false before execute, so only the outer command reaches
	 * the undo stack and its rollback undoes the inner ones.
	 */
	@Override
	public abstract boolean commit(OperationController controller);

	@Override
	public abstract boolean rollback(OperationController controller);

	
}
