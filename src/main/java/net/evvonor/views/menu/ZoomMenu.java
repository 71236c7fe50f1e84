/*
 * Supplies four image buttons for the map screen: quick search, zoom in, zoom out and zoom reset.
 * The constructor creates each button, wires its click to the matching public method and adds them
 * to the inherited mViews list in that order before sizing them. Each public method reaches the
 * map activity's UI controller through the MenuBridge, so callers can also invoke them without the
 * buttons.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import net.evvonor.R;

public class ZoomMenu extends BaseMenu implements MenuProvider {

    private final ImageButton mQuickSearchButton;

    private final ImageButton mZoomInButton;

    private final ImageButton mZoomOutButton;

    private final ImageButton mZoomResetButton;

    /**
     * All four views exist once the constructor returns. setButtonSizes is called last, after
     * every button is in mViews.
     */
    public ZoomMenu(MenuBridge menuBridge, Context context) {
        super(menuBridge);
        mQuickSearchButton = new ImageButton(context);
        mQuickSearchButton.setBackgroundResource(R.drawable.menu_quicksearch);
        mQuickSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQuickSearchClick();
            }
        });
        mZoomInButton = new ImageButton(context);
        mZoomInButton.setBackgroundResource(R.drawable.menu_zoom_in);
        mZoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onZoomInClick();
            }
        });
        mZoomOutButton = new ImageButton(context);
        mZoomOutButton.setBackgroundResource(R.drawable.menu_zoom_out);
        mZoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onZoomOutClick();
            }
        });
        mZoomResetButton = new ImageButton(context);
        mZoomResetButton.setBackgroundResource(R.drawable.menu_zoom_reset);
        mZoomResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onZoomResetClick();
            }
        });
        mViews.add(mQuickSearchButton);
        mViews.add(mZoomInButton);
        mViews.add(mZoomOutButton);
        mViews.add(mZoomResetButton);
        setButtonSizes();
    }

    /**
     * The activity is fetched from the bridge at click time rather than captured at construction.
     */
    public void onZoomInClick() {
        mMenuBridge.getMapActivity()
                   .getUIController()
                   .zoomIn();
    }

    public void onZoomOutClick() {
        mMenuBridge.getMapActivity()
                   .getUIController()
                   .zoomOut();
    }

    public void onZoomResetClick() {
        mMenuBridge.getMapActivity()
                   .getUIController()
                   .zoomReset();
    }

    public void onQuickSearchClick() {
        mMenuBridge.getMapActivity()
                   .getUIController()
                   .openQuicksearch();
    }

}
