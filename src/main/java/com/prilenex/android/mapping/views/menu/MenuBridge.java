/*
 * Menus reach their host only through this interface. BoxMenu, CopyMenu, EditMenu, GatewayMenu and
 * GestureMenu use it to get the map activity and the selected node, show tips, show or hide the
 * menu and the gesture menu, and get the text and node menus.
 */
package com.prilenex.android.mapping.views.menu;

import android.view.View;

import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

import java.util.List;

/**
 * Lets the loosely-coupled menus communicate across menu classes.
 */
public interface MenuBridge {
    boolean getLabelsVisible();

    boolean isCascadeChecked();

    void onBoxClick();

    boolean isRelationMode();

    void refreshUriMenu();

    void setLabelsVisible(boolean labelsVisible, boolean animate);

    void showTip(int resId);

    /**
     * Most menu handlers use this to reach the activity, its controllers and its application
     * context.
     */
    MapActivity getMapActivity();

    void readNode(MapModel mapModel, NodeModel node);

    void setTopMenu(List<? extends View> views);

    void setVerticalMenu(List<? extends View> views);

    void setUtilityMenu(List<? extends View> views);

    void setMiniMenu(List<? extends View> views);

    void setMiniGatewayMenu(List<? extends View> views);

    void showCoreMenu();

    void showToolsMenu();

    void goMental();

    int getVerticalWidth();

    int getHorizontalHeight();

    void showZoomMenu();

    void showMiniNodeMenu(boolean show);

    void showStyles();

    void showRelationMenu();

    void showSettings();

    /**
     * GestureMenu calls node and text menu actions through these getters rather than holding
     * references to those menus.
     */
    NodeMenu getNodeMenu();

    TextMenu getTextMenu();

    EditMenu getEditMenu();

    void showStylesMenu();

    void showTextMenu();

    void showEditMenu();

    void showNodeMenu();

    void showCopyMenu();

    void showGestureMenu();

    void hideGestureMenu();

    void hideCascadeMenu();

    void showCascadeMenu();

    void showMenu();

    void hideMenu();

    void hideMiniNodeMenu();

    void refreshCoreSelection();

    NodeModel getSelectedNode();
}
