/*
 * Swaps the map style's background colour for the one given and puts the old colour back on undo.
 * Both paths call applyStyles so the new colour reaches the map.
 */
package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.MapModel;

public class BackgroundCommand extends CommandModel {
	private int aColour;
	private int bColour;
	
	public BackgroundCommand(int colour){
		this.aColour = colour;
		isRedraw = true;
		isDirty = true;
	}

	@Override
	public boolean commit(OperationController controller) {
		MapModel model = controller.getMapModel();
		// The old colour is read at commit, not in the constructor, so rollback is only meaningful
		// after a commit.
		bColour = model.style.bgColour; 
		model.style.bgColour = this.aColour;
		model.applyStyles();
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		MapModel model = controller.getMapModel();
		controller.getMapModel().style.bgColour = this.bColour;
		model.applyStyles();
		return true;
	}
}
