package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;

/**
 * Command used to rename the text on a node.
 */
public class RenameCommand extends CommandModel {

	/** The node the text is applied to. */
	private NodeModel node;
	/** The the original text. */
	private String beforeText;
	/** The modified text. */
	private String afterText;

	/**
	 * Constructor using node and new text.
	 * 
	 * @param n
	 *            - node to be renamed.
	 * @param text
	 *            - new name for node.
	 */
	public RenameCommand(NodeModel n, String text) {
		node = n;
		// The old text is read here, at construction, so rollback restores the text the node had
		// when the command was built. getText() must not return null, since equals is called on
		// it.
		beforeText = n.getText();
		afterText = text;
		isDirty = true;

		// Unchanged text makes the command non-undoable, and commit and rollback then leave the
		// node alone.
		if (beforeText.equals(afterText)) {
			undoable = false;
		}
	}

	/**
	 * Performs the rename operation, and sets the text dirty flag to true on the node.
	 * 
	 * @see com.prilenex.android.mapping.command.CommandModel#commit(com.prilenex.android.mapping.controllers.OperationController)
	 */
	@Override
	public boolean commit(OperationController oc) {

		// Only rename if the name really has changed
		if (!beforeText.equals(afterText)) {
			// Both text and text style are flagged dirty so both get recreated for the new text.
			node.getDirty().setTextDirty(true);
			node.getDirty().setTextStyleDirty(true);
			node.renameNode(afterText);
			node.graphic.invalidate();
			node.setNew(false);
		}

		return true;
	}

	/**
	 * Undoes the rename operation
	 * 
	 * @see com.prilenex.android.mapping.command.CommandModel#rollback(com.prilenex.android.mapping.controllers.OperationController)
	 */
	@Override
	public boolean rollback(OperationController oc) {

		// Only rename if the name really has changed
		if (!beforeText.equals(afterText)) {
			node.renameNode(beforeText);
			node.graphic.invalidate();
		}

		return true;
	}
}
