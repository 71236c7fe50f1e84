/*
 * Provides three buttons for relations between nodes: add, remove and style, each delegating to
 * the map activity through the bridge. Adding first ends any text entry, then starts the link and
 * shows a tip asking the user to choose the target. tidyUp clears the map model's selected link
 * and guards each step of the lookup chain.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.View;

import net.evvonor.R;

public class RelationMenu extends BaseMenu implements MenuProvider {
    private final LabeledImageButton mAddButton;
    private final LabeledImageButton mRemoveButton;
    private final LabeledImageButton mStyleButton;

    public RelationMenu(MenuBridge menuBridge, final Context context)
    {
		super(menuBridge);
		
		mAddButton = new LabeledImageButton(context);
		mAddButton.setText(R.string.menu_relation_add);
		mAddButton.setImageResource(R.drawable.menu_relation_add);
		mAddButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onAddClick();
			}
		});
		
		mRemoveButton = new LabeledImageButton(context);
		mRemoveButton.setText(R.string.menu_relation_remove);
		mRemoveButton.setImageResource(R.drawable.menu_relation_remove);
		mRemoveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onRemoveClick();
			}
		});
		
		mStyleButton = new LabeledImageButton(context);
		mStyleButton.setText(R.string.menu_relation_style);
		mStyleButton.setImageResource(R.drawable.menu_relation_colour);
		mStyleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onStyleClick();
			}
		});
		
		// Display order: add, remove, style.
		mViews.add(mAddButton);
		mViews.add(mRemoveButton);
		mViews.add(mStyleButton);

		setButtonSizes();
	}
	
	/** The user clicked "Add Relation" */
	private void onAddClick()
	{
		// clear the input
		mMenuBridge.getMapActivity().getUIController().onTextEnter();
		
		// add the relation
		mMenuBridge.getMapActivity().addLink();
		
		// show the user a tip
		mMenuBridge.showTip(R.string.menu_relation_select_target);
	}
	
	/** The user hit "Remove Relation" */
	private void onRemoveClick()
	{
		// Acts on whichever link the map activity has selected; this menu holds no link state of
		// its own.
		mMenuBridge.getMapActivity().deleteSelectedLink();
	}
	
	/** The user hit "Style Relation" */
	private void onStyleClick()
	{
		mMenuBridge.getMapActivity().styleSelectedLink();
	}
	
	/** Cleanup any map selections we've made */
	public void tidyUp()
	{
	    // clear the selected link, if any
	    try {
    		// Each step of the chain is null-checked before the write; the try/catch covers
    		// anything the checks miss, such as getNodeController returning null, and a failure
    		// only prints the stack trace.
    		if ((mMenuBridge != null) && (mMenuBridge.getMapActivity() != null) &&
    			(mMenuBridge.getMapActivity().getNodeController().getMapModel() != null) &&
    			(mMenuBridge.getMapActivity().getNodeController().getMapModel().state.getSelectedLink() != null)) 
    		{
    		    // Written only when a link is actually selected, so an empty selection is left
    		    // untouched.
    		    mMenuBridge.getMapActivity().getNodeController().getMapModel().state.setSelectedLink(null);
    		}	        
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}	
}
