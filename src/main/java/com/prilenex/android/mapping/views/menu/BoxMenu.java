/*
 * Builds a single image button. A click on it closes the menu through the bridge and then reports
 * the box click to the bridge.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import net.evvonor.R;

public class BoxMenu extends BaseMenu implements MenuProvider {

    private final ImageButton mBoxButton;

    public BoxMenu(final MenuBridge menuBridge, final Context context) {
        super(menuBridge);
        mBoxButton = new ImageButton(context);
        mBoxButton.setBackgroundResource(R.drawable.menu_box);
        mBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBoxButtonClick();
            }
        });
        setButtonSizes();
        mViews.add(mBoxButton);
    }

    public void onBoxButtonClick() {
        // The menu is hidden first and the box click forwarded second. Both calls go through the
        // bridge, so this class keeps no state of its own.
        mMenuBridge.hideMenu();
        mMenuBridge.onBoxClick();
    }
}
