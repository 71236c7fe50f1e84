/*
 * Contract for anything that supplies the views making up a menu.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.View;

import java.util.List;

public interface MenuProvider {

    List<? extends View> getMenuItems(Context context);
}
