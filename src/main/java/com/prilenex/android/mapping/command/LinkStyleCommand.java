/*
 * Changes a link's arrows, its colour, or both, as chosen by doArrow and doColour. Rollback
 * restores the values captured at construction. Each path ends with link.invalidate so the link is
 * redrawn.
 */
package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.LinkModel;

public class LinkStyleCommand extends CommandModel {

	private String aStartArrow; // arrow at the start of the link after this
								// command is committed.
	private String aEndArrow; // arrow at the end of the link after this command
								// is committed.
	private Integer aColour;
	private String bEndArrow;
	private String bStartArrow;
	private boolean doArrow;
	private boolean doColour;
	private Integer bColour;
	private LinkModel link;

	public LinkStyleCommand(LinkModel link, String aStartArrow,
			String aEndArrow, boolean doArrow, Integer colour, boolean doColour) {
		// Before-values are copied here. Since new String throws on null, link.startArrow and
		// link.endArrow must be non-null when the command is built.
		this.bStartArrow = new String(link.startArrow);
		this.bEndArrow = new String(link.endArrow);
		// A null colour stays null, so rollback can clear a colour the link did not have before.
		if (link.colour != null)
			this.bColour = new Integer(link.colour.intValue());
		else
			this.bColour = null;
		this.doColour = doColour;
		this.doArrow = doArrow;
		this.aStartArrow = aStartArrow;
		this.aEndArrow = aEndArrow;
		this.aColour = colour;
		this.link = link;
		this.isDirty = true;
	}

	@Override
	public boolean commit(OperationController controller) {

		// The flags are independent: with doArrow true and doColour false, only the arrows change
		// and the colour argument is ignored.
		if (doArrow) {
			link.startArrow = aStartArrow;
			link.endArrow = aEndArrow;
		}
		if (doColour) {
			link.colour = aColour;
		}
		link.invalidate();

		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		if (doArrow) {
			link.startArrow = bStartArrow;
			link.endArrow = bEndArrow;
		}
		if (doColour) {
			link.colour = bColour;
		}
		link.invalidate();
		return true;
	}

}
