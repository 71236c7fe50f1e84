/*
 * Builds a gesture surface as the only menu view and routes recognised gestures to editing
 * actions. A GestureResponse listens on the surface and feeds a GestureOperator. Its onComplete
 * maps the action code either to text editing on the activity or to the colour, icon and style
 * actions of the text and node menus, reached through the bridge, and then redraws the map. A
 * single tap that the surface's base handler does not handle closes the gesture menu.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.MotionEvent;

import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.gestures.GestureOperator;
import com.prilenex.android.mapping.gestures.GestureResponse;
import com.prilenex.android.mapping.gestures.GestureSpace;
import com.prilenex.android.mapping.models.NodeModel;

public class GestureMenu extends BaseMenu implements MenuProvider {
    private final GestureSpace mGestureView;
    private final GestureOperator mGestureOperator;

    public GestureMenu(final MenuBridge menuBridge, final Context context) {
        super(menuBridge);
        final MapActivity mapActivity = mMenuBridge.getMapActivity();
        mGestureView = new GestureSpace(context, null, mapActivity) {
            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                // If the base handler does not handle the tap, the gesture menu is hidden. Either
                // way the tap is reported as consumed.
                if (!super.onSingleTapUp(e)) {
                    GestureMenu.this.mMenuBridge.hideGestureMenu();
                }
                return true;
            }
        };
        mGestureView.setFocusable(false);
        mGestureOperator = new GestureOperator(mapActivity, mGestureView) {
            @Override
            public void onComplete(final int action) {
                // The node is read once, before the switch. Only the text-edit case uses it.
                final NodeModel node = getNode();

                // action codes of the recognised gestures
                switch (action) {
                    case GestureOperator.EDIT_NODE_TEXT:
                        mapActivity.editNodeText(node);
                        break;
                    case GestureOperator.EDIT_TEXT_COLOR:
                        GestureMenu.this.mMenuBridge.getTextMenu().textColour();
                        break;
                    case GestureOperator.EDIT_NODE_COLOR:
                        GestureMenu.this.mMenuBridge.getNodeMenu().nodeColour();
                        break;
                    case GestureOperator.EDIT_NODE_ICONS:
                        GestureMenu.this.mMenuBridge.getNodeMenu().nodeIcons();
                        break;
                    case GestureOperator.NODE_STYLE_MODE:
                        GestureMenu.this.mMenuBridge.getNodeMenu().onStylesClick();
                        break;
                    // Unknown action codes change nothing, but the map is still redrawn below.
                    default:
                        break;
                }
                mapActivity.invalidateMapView();
            }
        };
        // The same response object serves as both the gesture-performed listener and the surface's
        // gesture handler.
        final GestureResponse response = new GestureResponse(context, mGestureOperator);
        mGestureView.addOnGesturePerformedListener(response);
        mGestureView.setGestureHandler(response);
        mViews.add(mGestureView);
    }
}
