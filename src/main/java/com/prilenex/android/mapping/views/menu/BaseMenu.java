/*
 * Base for the menus: each subclass constructor fills the shared view list, and getMenuItems
 * returns that list.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMenu implements MenuProvider {
    protected final MenuBridge mMenuBridge;
    protected final ArrayList<View> mViews;

    public BaseMenu(final MenuBridge menuBridge) {
        mMenuBridge = menuBridge;
        mViews = new ArrayList<View>();
    }

    protected void setButtonSizes() {
    }

    @Override
    public List<? extends View> getMenuItems(final Context context) {
        // Hands out the list itself rather than a copy, so callers see anything added to it later.
        return mViews;
    }
}
