package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.ControlPoint;
import com.prilenex.android.mapping.models.LinkModel;

public class PositionControlPointCommand extends CommandModel {

	private ControlPoint dest;
	private ControlPoint bPoint; // the point before the command was committed
	private ControlPoint source; // the point being changed
	private LinkModel link;

	public PositionControlPointCommand(LinkModel link, ControlPoint source,
			ControlPoint dest) {
		this.link = link;
		// Only the coordinates are saved in a new point, since source itself is changed in place
		// by commit.
		this.bPoint = new ControlPoint(link);
		this.bPoint.x = source.x;
		this.bPoint.y = source.y;
		this.source = source;
		setDest(dest);
		this.isDirty = true;
	}

	/*
	 * Set the destination point may need to be called when the command has
	 * already been constructed
	 */
	public void setDest(ControlPoint dest) {
		// dest may be set after construction but must be non-null before commit, which copies its
		// x and y.
		this.dest = dest;
	}

	@Override
	public boolean commit(OperationController controller) {
		this.source.x = this.dest.x;
		this.source.y = this.dest.y;
		link.invalidate();
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		this.source.x = this.bPoint.x;
		this.source.y = this.bPoint.y;
		link.invalidate();
		return true;
	}

}
