package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;

/**
 * Classes implementing CommandModel must not make calls to GUI items like views and layout, these should
 * be made available throug the controller. 
 */
public interface ICommandModel {
	/**
	 * @param controller - command pattern controller
	 * @return boolean success calling this will transform the model from 'before' to 'after.'
	 */
	public boolean commit(OperationController controller);
	/**
	 * Calling this will put the command model back to the state it was before. 
	 * @param controller - command pattern controller
	 * @return success returns true on success and false on fail.
	 */
	public boolean rollback(OperationController controller);
}
