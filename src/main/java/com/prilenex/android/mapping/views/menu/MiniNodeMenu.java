/*
 * Builds three image buttons for quick node actions and routes each click to a public handler that
 * forwards to the map activity or, for gestures, to the menu bridge. The buttons go into the
 * inherited mViews list in the order gesture, remove, add sub-node, which differs from the order
 * they are built. setButtonSizes runs only after all three are in the list.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import net.evvonor.R;

public class MiniNodeMenu extends BaseMenu implements MenuProvider {
    private final ImageButton mAddSubNodeButton;

    private final ImageButton mRemoveNodeButton;

    private final ImageButton mGesturesButton;

    public MiniNodeMenu(MenuBridge menuBridge, Context context) {
        super(menuBridge);

        mAddSubNodeButton = new ImageButton(context);
        mAddSubNodeButton.setBackgroundResource(R.drawable.menu_quick_add_subnode);

        // Each listener just calls a public handler, so the same action can also be triggered
        // directly.
        mAddSubNodeButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
                MiniNodeMenu.this.onAddSubNodeClick();
            }
        });

        // Remove.
        mRemoveNodeButton = new ImageButton(context);
        mRemoveNodeButton.setBackgroundResource(R.drawable.menu_quick_remove);

        mRemoveNodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MiniNodeMenu.this.onRemoveNodeClick();
            }
        });

        // Gestures.
        mGesturesButton = new ImageButton(context);
        mGesturesButton.setBackgroundResource(R.drawable.menu_quick_gesture);

        mGesturesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MiniNodeMenu.this.onGestureClick();
            }
        });

        // This order, not construction order, decides the order of the buttons in mViews.
        mViews.add(mGesturesButton);
        mViews.add(mRemoveNodeButton);
        mViews.add(mAddSubNodeButton);

        // Called last so that all three buttons are already in mViews.
        setButtonSizes();
    }

    public void onAddSubNodeClick() {
        mMenuBridge.getMapActivity().onAddButtonClick();
    }

    public void onAddSiblingNodeClick() {
        mMenuBridge.getMapActivity().onLongPressClick();
    }
    
    public void onRemoveNodeClick() {
        mMenuBridge.getMapActivity().onRemoveButtonClick();
    }

    public void onGestureClick() {
        mMenuBridge.showGestureMenu();
    }
}
