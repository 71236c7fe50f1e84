package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;

/**
 * Represents command to apply a style to a node. Note: Unlike many of the other commands can be repeated,
 * where it will used the style defined in the previous StyleCommand.
 */
public class StyleCommand extends CommandModel implements IRepeatCommand {

	/** The node to apply style to. */
	private NodeModel node;
	/** The original style. */
	private NodeStyle beforeStyle;
	/** The new style to be changed to. */
	private NodeStyle afterStyle;
	/** Whether a colour change should be applied to it's sub topics. */
	private boolean propagateColour;

	/**
	 * Constructor
	 * 
	 * @param n
	 *            - node to apply new style to.
	 * @param s
	 *            - new style to be applied.
	 * @param propagate
	 *            - whether a colour change should be propagated down.
	 */
	public StyleCommand(NodeModel n, NodeStyle s, boolean propagate) {
		// beforeStyle stays null until commit runs. Rollback and copy read it, so they must only
		// be called after commit.
		node = n;
		afterStyle = s;
		isDirty = true;

		propagateColour = propagate;
	}

	/**
	 * Performs the style change.
	 * 
	 * @see com.prilenex.android.mapping.command.CommandModel#commit(com.prilenex.android.mapping.controllers.OperationController)
	 */
	@Override
	public boolean commit(OperationController oc) {

		// Apply the new style to the node
		// Backup the style before
		beforeStyle = new NodeStyle(node.style);

		// Apply as colour band to it's sub topics (if applicable).
		if (propagateColour) {
			final int newColour = afterStyle.colour;
			final int oldColour = beforeStyle.colour;
			// This runs before node.style is replaced, so the old colour can still be read from
			// the node.
			applyColour(node, newColour, oldColour);
		}

		// A separate copy is stored, so node.style and afterStyle are not the same object.
		node.style = new NodeStyle(afterStyle);

		// Decide what parts of the style have been updated - to ensure we
		// recreate these (e.g. shape, text etc)
		if (afterStyle.textBold != beforeStyle.textBold) {
			node.getDirty().setTextStyleDirty(true);
		}

		if (afterStyle.textItalic != beforeStyle.textItalic) {
			node.getDirty().setTextStyleDirty(true);
		}

		if (afterStyle.textStrike != beforeStyle.textStrike) {
			node.getDirty().setTextStyleDirty(true);
		}

		if (afterStyle.textSize != beforeStyle.textSize) {
			node.getDirty().setTextStyleDirty(true);
		}

		if (afterStyle.textColour != beforeStyle.textColour) {
			node.getDirty().setTextStyleDirty(true);
		}

		// Fill and line are both drawn from colour, so both are flagged.
		if (afterStyle.colour != beforeStyle.colour) {
			node.getDirty().setShapeColorFillDirty(true);
			node.getDirty().setShapeColorLineDirty(true);
		}

		if (afterStyle.graphic != beforeStyle.graphic) {
			node.getDirty().setShapeDirty(true);
		}

		// A null icons value in afterStyle never marks icons dirty.
		if (afterStyle.icons != null && !afterStyle.icons.equals(beforeStyle.icons)) {
			node.getDirty().setIconsDirty(true);
		}

		// Restyle and resize before invalidate, so the repaint uses the new layout.
		node.applyStyle();
		node.graphic.resize();
		node.graphic.invalidate();

		return true;
	}

	/**
	 * Applies a colour change to the node if it is a colour band, and then recursively to its subnodes.
	 * Descent stops at nodes that are not colour bands.
	 * 
	 * @param n
	 *            - node to process.
	 * @param newColour
	 *            - new colour.
	 * @param oldColour
	 *            - old colour
	 */
	private void applyColour(NodeModel n, final int newColour, final int oldColour) {
		// Descent stops at the first node that is not a colour band. If the node itself is not
		// one, nothing below it changes.
		if (n.colourBand) {
			n.style.colour = newColour;

			n.applyStyle();
			n.graphic.resize();
			n.graphic.invalidate();

			// Descend to children and apply
			if (n.subNodes != null) {
				for (NodeModel sNode : n.subNodes) {
					applyColour(sNode, newColour, oldColour);
				}
			}
		}
	}

	/**
	 * Performs the undo operation of commit()
	 * 
	 * @see com.prilenex.android.mapping.command.CommandModel#rollback(com.prilenex.android.mapping.controllers.OperationController)
	 */
	@Override
	public boolean rollback(OperationController oc) {

		// Undo the colour propagation if applicable
		if (propagateColour) {
			final int newColour = afterStyle.colour;
			final int oldColour = beforeStyle.colour;
			// The arguments are swapped so the pre-commit colour is written back to every colour
			// band reached.
			applyColour(node, oldColour, newColour);
		}

		// The backup object itself is restored.
		node.style = beforeStyle;

		node.applyStyle();
		node.graphic.resize();
		node.graphic.invalidate();

		return true;
	}

	/**
	 * Creates a new StyleCommand copying only the style differences between the original style and the new
	 * style onto the given node's own style. This means we can apply partial styles using repeat command
	 * functionality.
	 * 
	 * @see com.prilenex.android.mapping.command.IRepeatCommand#copy(com.prilenex.android.mapping.models.NodeModel)
	 */
	@Override
	public CommandModel copy(NodeModel n) {

		// Copy the style from the node
		NodeStyle style = new NodeStyle(n.style);

		// Only apply the differences between the new style and old style to copy
		if (afterStyle.textBold != beforeStyle.textBold) {
			// Only fields this command actually changed are carried over. Everything else keeps
			// the target node's own style.
			style.textBold = afterStyle.textBold;
		}

		if (afterStyle.textItalic != beforeStyle.textItalic) {
			style.textItalic = afterStyle.textItalic;
		}

		if (afterStyle.textStrike != beforeStyle.textStrike) {
			style.textStrike = afterStyle.textStrike;
		}

		if (afterStyle.textSize != beforeStyle.textSize) {
			// Text size is applied as a difference. For example, if this command went from 12 to
			// 16 and the target is 10, the copy gets 14.
			style.textSize += (afterStyle.textSize - beforeStyle.textSize);
		}

		if (afterStyle.textColour != beforeStyle.textColour) {
			style.textColour = afterStyle.textColour;
		}

		if (afterStyle.colour != beforeStyle.colour) {
			style.colour = afterStyle.colour;
		}

		if (afterStyle.graphic != beforeStyle.graphic) {
			style.graphic = afterStyle.graphic;
		}

		if (afterStyle.graphic != beforeStyle.graphic) {
			style.graphic = afterStyle.graphic;
		}

		// Icons are compared by reference here, whereas commit uses equals.
		if (afterStyle.icons != beforeStyle.icons) {
			style.icons = afterStyle.icons;
		}

		// Setup the StyleCommand with the new node and new style
		StyleCommand sc = new StyleCommand(n, style, propagateColour);
		// The copy inherits this command's undo and dirty flags.
		sc.undoable = this.undoable;
		sc.isDirty = this.isDirty;

		return sc;
	}

}
