/*
 * Builds a three-button menu for node links: add, remove and style. Each click handler forwards to
 * the map activity reached through the menu bridge, so the menu keeps no link state of its own.
 * tidyUp is the one place that changes state directly: it clears the selected link held in the map
 * model's state.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import net.evvonor.R;

public class RelationMenu extends BaseMenu 
	implements MenuProvider {
	
	private final ImageButton mAddButton;
	private final ImageButton mRemoveButton;
	private final ImageButton mStyleButton;
	
	public RelationMenu(final MenuBridge menuBridge, final Context context) {
		super(menuBridge);
		
		mAddButton = new ImageButton(context);
		mAddButton.setBackgroundResource(R.drawable.menu_relation_add);
		mAddButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onAddClick();
					}
				}
		);
		
		mRemoveButton = new ImageButton(context);
		mRemoveButton.setBackgroundResource(R.drawable.menu_relation_remove);
		mRemoveButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onRemoveClick();
					}
				}
		);
		
		mStyleButton = new ImageButton(context);
		mStyleButton.setBackgroundResource(R.drawable.menu_relation_colour);
		mStyleButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onStyleClick();
					}
				}
		);
		
		// The order of insertion into mViews sets the button order: add, remove, style.
		// setButtonSizes runs only once all three are in the list.
		mViews.add(mAddButton);
		mViews.add(mRemoveButton);
		mViews.add(mStyleButton);
		
		this.setButtonSizes();
	}

	private void onAddClick() {
		
		// The link is started first, and then the tip prompts the user to choose the target node.
		this.mMenuBridge.getMapActivity().addLink();
		
		// show a tip to tell the user what to do
		this.mMenuBridge.showTip(
				R.string.menu_relation_select_target);
	}
	
	private void onRemoveClick() {
		this.mMenuBridge.getMapActivity().deleteSelectedLink();
	}
	
	private void onStyleClick() {
		this.mMenuBridge.getMapActivity()
			.styleSelectedLink();
	}

	public void tidyUp() {
		try {
			// Each step of the chain is checked in turn, so a call made before the activity or map
			// model exists simply returns. Clearing is skipped when no link is selected, and any
			// other exception is printed rather than thrown.
			if ( mMenuBridge == null ) return;
			if ( mMenuBridge.getMapActivity() == null ) return;
			if ( mMenuBridge.getMapActivity().getNodeController().getMapModel() == null ) return;
			if ( mMenuBridge
					.getMapActivity()
					.getNodeController()
					.getMapModel()
					.state
					.getSelectedLink() == null ) return;
			
			mMenuBridge.getMapActivity()
				.getNodeController()
				.getMapModel()
				.state
				.setSelectedLink(null);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	

}
