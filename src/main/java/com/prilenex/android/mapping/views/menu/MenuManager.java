/*
 * Drives the map screen's menu overlay. Every sub-menu is built once, and an anonymous MenuBridge
 * is the one channel through which those menus have their items placed into the MenuFrame's
 * vertical, top, cascade, mini and gateway layouts. Core button clicks choose which vertical list
 * is shown and whether the cascade panel fades in. The full, minimalist, gesture, gateway and
 * mental show/hide methods switch between overlay modes, each hiding the modes that conflict with
 * it first. The current mode is read back from view visibility and from which items sit in a
 * layout, not kept in fields, and getState/setState carry the core index and shown mode through a
 * Bundle.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.tray.MentalUi;
import com.prilenex.android.mapping.tray.TrayActivityBridge;
import com.prilenex.android.mapping.tray.TrayManager;
import com.prilenex.android.mapping.tray.TrayProvider;
import com.prilenex.android.mapping.tray.impl.AudioTrayProvider;
import com.prilenex.android.mapping.tray.impl.CameraTrayProvider;
import com.prilenex.android.mapping.tray.impl.GalleryProvider;
import com.prilenex.android.mapping.tray.impl.TopicTrayProviderImpl;
import com.prilenex.android.mapping.tray.impl.TrayManagerImpl;
import com.prilenex.android.mapping.tray.ui.MentalUiImpl;
import com.prilenex.android.mapping.views.menu.MenuFrame.OnCoreClickListener;
import com.prilenex.android.mapping.views.menu.StyleUtilMenu.OnSaveStyleHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evvonor.R;

/**
 * Manages the menu overlay.
 *
 */
public class MenuManager {

	/**
	 * Callback for the full overlay: showMenu calls onShowMenu after hiding the other modes and
	 * before making the frame visible, and hideMenu calls onHideMenu after the overlay is gone.
	 */
	public interface OnMenuListener {
		public void onShowMenu();
		public void onHideMenu();
	}

    /**
     * Null until setMenuListener is called; while null, both callbacks are skipped.
     */
    private OnMenuListener mMenuListener = null;
    private final MenuBridge mMenuBridge;
    /**
     * Only a weak reference is held, so get() returns null once the activity has been collected;
     * getMapActivity passes that null on, and getSelectedNode and refreshUriMenu check for it.
     */
    private final WeakReference<MapActivity> mWeakMapActivity;
    private final MenuFrame mMenuFrame;
    private final GatewayMenu mGatewayMenu;
    private final EditMenu mEditMenu;
    private final NodeMenu mNodeMenu;
    private final TextMenu mTextMenu;
    private final ToolsMenu mToolsMenu;
    private final UriMenu mUriMenu;
    private final ZoomMenu mZoomMenu;
    private final CopyMenu mCopyMenu;
    private final CascadeMenu mCascadeMenu;
    private final StylesMenu mStylesMenu;
    private final RelationMenu mRelationMenu;
    private final MiniNodeMenu mMiniNodeMenu;
    private final GestureMenu mGestureMenu;
    private final MentalUi mMentalMenu;
    private final StyleUtilMenu mStyleUtilMenu;

    public MenuManager(final MenuFrame menuFrame, final TrayActivityBridge activityBridge) {

    	// The bridge is created before any other field is assigned, so its methods must not run
    	// until the menus they touch are set further down the constructor; every sub-menu receives
    	// this bridge in its constructor.
    	mMenuBridge = new MenuBridge() {

			// Current label state: written by setLabelVisibility, reapplied to each new vertical
			// list, and saved by getState.
			private boolean labelsVisible = false;

			@Override
			public void setVerticalMenu(List<? extends View> items) {

                // Wrap-content buttons get a scaled 16 dp bottom margin, 4 dp on the right and 2
                // dp (hPad / 2) on the left; the same params instance is passed to every addView
                // in this call.
                LinearLayout.LayoutParams verticalButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                final int vPad = App.dpiScale(16);
                final int hPad = App.dpiScale(4);
                verticalButtonParams.bottomMargin = vPad; // items are flush
                verticalButtonParams.rightMargin = hPad; // items are flush
                verticalButtonParams.leftMargin = hPad / 2; // items are flush

                // Add the buttons to their parent menu
                final ViewGroup verticalContainer = mMenuFrame.getVerticalLayout();
                // Replaces rather than appends, so switching core tabs never stacks two menus in
                // the column.
                verticalContainer.removeAllViews();
				for (View button : items) {
					verticalContainer.addView(button, verticalButtonParams);
				}

				// Reapplies the stored label flag without animation so freshly added buttons match
				// the labels already chosen.
				setLabelsVisible(labelsVisible, false);

			}

			@Override
			public void setMiniMenu(List<? extends View> items) {

                LinearLayout.LayoutParams horizontalButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                final int pad = App.dpiScale(6);
                // One scaled 6 dp margin on all four sides of each mini button.
                horizontalButtonParams.rightMargin = horizontalButtonParams.leftMargin = horizontalButtonParams.topMargin = horizontalButtonParams.bottomMargin = pad;
                final ViewGroup layout = mMenuFrame.getMiniMenu().getLayout();

				// Add the buttons to their parent menu
				layout.removeAllViews();
				for (View button : items) {
					layout.addView(button, horizontalButtonParams);
				}

			}

			// Unlike the vertical and mini menus, these views are added with their own layout
			// params.
			@Override
			public void setUtilityMenu(final List<? extends View> items) {

		        // Add the buttons to their parent menu
				final ViewGroup parent = mMenuFrame.getCascadeLayout();
				parent.removeAllViews();
				for (View view : items) {
					parent.addView(view);
				}

			}

			@Override
			public void setMiniGatewayMenu(List<? extends View> items) {

                LinearLayout.LayoutParams horizontalButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                final int pad = App.dpiScale(6);
                horizontalButtonParams.rightMargin = horizontalButtonParams.leftMargin = horizontalButtonParams.topMargin = horizontalButtonParams.bottomMargin = pad;

                // Add the buttons to their parent menu
                final ViewGroup layout = mMenuFrame.getMiniMenu().getLayout();
                // Clears the mini node layout, then appends the gateway items to the separate
                // gateway layout; the gateway layout itself is not emptied first.
                layout.removeAllViews();
                final ViewGroup gatewayLayout = mMenuFrame.getMiniMenu().getGatewayLayout();
                for (View button : items) {
                    gatewayLayout.addView(button, horizontalButtonParams);
                }

			}

			@Override
			public NodeModel getSelectedNode() {
				// Returns null rather than throwing when the activity has been collected.
				return getMapActivity() != null ? getMapActivity().getSelectedNode() : null;
			}

			@Override
			public MapActivity getMapActivity() {
				return MenuManager.this.getMapActivity();
			}

			@Override
			public void showCoreMenu() {
			}

			@Override
			public void showEditMenu() {
				// Each show method for a vertical menu fetches that menu's items for the current
				// activity and swaps them into the vertical layout; cascade visibility is left to
				// the caller.
				setVerticalMenu(mEditMenu.getMenuItems(getMapActivity()));
			}

			@Override
			public void showTextMenu() {
				setVerticalMenu(mTextMenu.getMenuItems(getMapActivity()));
			}

			@Override
			public void showNodeMenu() {
				setVerticalMenu(mNodeMenu.getMenuItems(getMapActivity()));
			}

			@Override
			public void showZoomMenu() {
				setVerticalMenu(mZoomMenu.getMenuItems(getMapActivity()));
			}

			@Override
			public void showCopyMenu() {
				setVerticalMenu(mCopyMenu.getMenuItems(getMapActivity()));
			}

			@Override
			public void showMenu() {
				MenuManager.this.showMenu();
			}

			@Override
			public void hideMenu() {
				MenuManager.this.hideMenu();
			}

			@Override
			public EditMenu getEditMenu() {
				return mEditMenu;
			}

			@Override
			public void showToolsMenu() {
				setVerticalMenu(mToolsMenu.getMenuItems(getMapActivity()));
			}

			@Override
			public void readNode(MapModel map, NodeModel node) {
				MenuManager.this.buildUriMenu(map, node);
			}

			@Override
			public void showStyles() {
				// Places the style items in the top layout, unlike showStylesMenu, which uses the
				// vertical and cascade layouts.
				setTopMenu(mStylesMenu.getMenuItems(getMapActivity()));
			}

			@Override
			public void showStylesMenu() {
				setVerticalMenu(mStylesMenu.getMenuItems(getMapActivity()));
				// Styles put the style utility items in the cascade panel, then fade the panel in
				// if it is hidden.
				setCascadeMenu(mStyleUtilMenu.getMenuItems(getMapActivity()));
				showUtilityMenu();
			}

			@Override
			public void showCascadeMenu() {
				// Used by the core click handler for positions 1 and 2.
				setCascadeMenu(mCascadeMenu.getMenuItems(getMapActivity()));
				showUtilityMenu();
			}

			@Override
			public void hideGestureMenu() {
				// After the gesture items are hidden, quickToolbar returns to the mini node menu
				// on the side App.lefty picks; otherwise the full menu opens.
				MenuManager.this.hideGestureMenu();
				if (App.quickToolbar) {
					showMiniNodeMenu(App.lefty);
				} else {
					MenuManager.this.showMenu();
				}
			}

			public void showUtilityMenu() {
					// Fades in only from a hidden state, so an already visible panel does not
					// restart the animation.
					if (mMenuFrame.getCascadeLayout().getVisibility() != View.VISIBLE) {
				        final Animation fadeIn = AnimationUtils.loadAnimation(mMenuBridge.getMapActivity().getApplicationContext(), R.anim.fade_in);
				        mMenuFrame.getCascadeLayout().setVisibility(View.VISIBLE);
				        mMenuFrame.getCascadeLayout().startAnimation(fadeIn);
					}
			}

			@Override
			public void showRelationMenu() {
				setVerticalMenu(mRelationMenu.getMenuItems(getMapActivity()));
			}

			@Override
			public void setTopMenu(List<? extends View> items) {

                LinearLayout.LayoutParams verticalButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                final int pad = App.dpiScale(2);
                // Scaled 2 dp margin on the top, left and right; no bottom margin.
                verticalButtonParams.topMargin = verticalButtonParams.rightMargin = verticalButtonParams.leftMargin = pad;

				// Add the buttons to their parent menu
                final ViewGroup verticalContainer = mMenuFrame.getTopLayout();
                verticalContainer.removeAllViews();
				for (View button : items) {
					verticalContainer.addView(button, verticalButtonParams);
				}

			}

			public void setCascadeMenu(final List<? extends View> items) {

		        // Add the buttons to their parent menu
				final ViewGroup parent = mMenuFrame.getCascadeLayout();
				parent.removeAllViews();
				for (View view : items) {
					parent.addView(view);
				}
			}

			@Override
			public boolean isRelationMode() {
				// Position 3 is the relation entry in the core click switch.
				return mMenuFrame.getCoreSelected() == 3;
			}

			@Override
			public void hideMiniNodeMenu() {
				MenuManager.this.hideMinimalistLayoutMenu();
			}

			@Override
			public void showMiniNodeMenu(boolean leftSide) {
				// When the mini frame was hidden, showMinimalistMenu calls back into this method
				// once. The inner call finds the frame visible and does not recurse again, and
				// both passes then set the items and mode.
				showMinimalistMenu(leftSide);
				// The list is copied into a new ArrayList so reversing it for the left side leaves
				// the menu's own list in order; items A, B, C are laid out as C, B, A on the left.
				final List<View> menuItems = new ArrayList<View>(mMiniNodeMenu.getMenuItems(getMapActivity()));
				if (leftSide) Collections.reverse(menuItems);
				setMiniMenu(menuItems);
				if (leftSide) {
					mMenuFrame.getMiniMenu().setMode(MiniMenuFrame.CENTRE_LEFT);
				} else {
					mMenuFrame.getMiniMenu().setMode(MiniMenuFrame.CENTRE_RIGHT);
				}
			}

			@Override
			public void showGestureMenu() {
				setMiniMenu(mGestureMenu.getMenuItems(getMapActivity()));
				// CENTRE is set through post, so it runs on a later turn of the frame's UI queue,
				// after this method and the item changes above.
				final Runnable r = new Runnable() {
					@Override
					public void run() {
						mMenuFrame.getMiniMenu().setMode(MiniMenuFrame.CENTRE);
					}
				};
				mMenuFrame.post(r);
				// Gesture mode and the gateway strip are never left showing together by this
				// method.
				hideMiniGatewayMenu();
			}

			@Override
			public void showSettings() {
				getMapActivity().openOptionsMenu();
			}

			@Override
			public boolean isCascadeChecked() {
				return mCascadeMenu.isCascadeChecked();
			}

			@Override
			public void hideCascadeMenu() {
			    // Only a visible panel is faded out; GONE is set in onAnimationEnd so the fade
			    // plays before the panel leaves the layout.
			    if (mMenuFrame.getCascadeLayout().getVisibility() == View.VISIBLE) {
			        final Animation fadeOut = AnimationUtils.loadAnimation(mMenuBridge.getMapActivity().getApplicationContext(), R.anim.fade_out);
			        fadeOut.setAnimationListener(new AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationRepeat(Animation animation) {}
                        @Override public void onAnimationEnd(Animation animation) {
                            mMenuFrame.getCascadeLayout().setVisibility(View.GONE);
                        }
                    });
                    mMenuFrame.getCascadeLayout().startAnimation(fadeOut);
			    }
			}

			@Override
			public void showTip(int resId) {

				// Precondition: the activity must still be reachable, since it supplies both the
				// string and the toast context.
				final Context ctx = mMenuBridge.getMapActivity();
				final String message = ctx.getString(resId);
				Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
				App.quickVibrate(ctx.getApplicationContext());

			}

			@Override
			public void refreshCoreSelection() {
				mMenuFrame.refreshCoreSelection();
			}

			@Override
			public void refreshUriMenu() {
				final MapActivity mapActivity = getMapActivity();
				// Each link is checked, so a missing activity, controller, map or selection leaves
				// the top menu unchanged.
				if (mapActivity != null && mapActivity.getNodeController() != null && mapActivity.getNodeController().getMapModel() != null) {
					final MapModel map = mapActivity.getNodeController().getMapModel();
					if (map.state.getSelectedNode() != null) {
						final NodeModel node = map.state.getSelectedNode();
						if (node != null) {
							MenuManager.this.buildUriMenu(map, node);
						}
					}
				}
			}

			@Override
			public NodeMenu getNodeMenu() {
				return mNodeMenu;
			}

			@Override
			public TextMenu getTextMenu() {
				return mTextMenu;
			}


			@Override
			public int getHorizontalHeight() {
				// Measured sizes are 0 until the container has been through a measure pass.
				return mMenuFrame.getHorizontalContainer().getMeasuredHeight();
			}

			@Override
			public int getVerticalWidth() {
				return mMenuFrame.getVerticalContainer().getMeasuredWidth();
			}

			@Override
			public void setLabelsVisible(boolean visible, boolean animate) {
				// setLabelVisibility walks the vertical layout's children and skips any that are
				// not LabeledImageButton.
				setLabelVisibility(mMenuFrame.getVerticalLayout(), visible, animate);
			}

			@Override
			public boolean getLabelsVisible() {
				return labelsVisible;
			}

			@Override
			public void onBoxClick() {
				// Routes the box button through the activity's back handling.
				getMapActivity().onBackPressed();
			}

			@Override
			public void goMental() {
				MenuManager.this.showMentalMenu();
			}

			private void setLabelVisibility(ViewGroup group, boolean visible, boolean animate) {

				// The flag is stored before the loop, so getLabelsVisible and later
				// setVerticalMenu calls see the new value even when the layout is empty.
				labelsVisible = visible;

				for (int i = 0, n = mMenuFrame.getVerticalLayout().getChildCount(); i < n; i++) {

					final View v = mMenuFrame.getVerticalLayout().getChildAt(i);

					if (v instanceof LabeledImageButton) {
						final LabeledImageButton labeledButton = (LabeledImageButton)v;
						labeledButton.setLabelVisible(visible, animate);
					}

				}
			}

		};

		// The cast requires the bridge's activity to be a MapActivity; its application context is
		// taken once and shared by every menu built below.
		mWeakMapActivity = new WeakReference<MapActivity>((MapActivity)activityBridge.getActivity());
		final Context context = mWeakMapActivity.get().getApplicationContext();
		mMenuFrame = menuFrame;
		mGatewayMenu = new GatewayMenu(mMenuBridge, context);
		mEditMenu = new EditMenu(mMenuBridge, context);
        mNodeMenu = new NodeMenu(mMenuBridge, context);
        mTextMenu = new TextMenu(mMenuBridge, context);
        mToolsMenu = new ToolsMenu(mMenuBridge, context);
		mUriMenu = new UriMenu(mMenuBridge, context);
		mZoomMenu = new ZoomMenu(mMenuBridge, context);
		mCopyMenu = new CopyMenu(mMenuBridge, context);
		mCascadeMenu = new CascadeMenu(mMenuBridge, context);
        mMenuBridge.showCoreMenu();
        // At this point only the edit menu and those built above exist, so filling the vertical
        // layout with it is safe; calling bridge methods that use menus assigned later would meet
        // null fields.
        mMenuBridge.showEditMenu();
        mStylesMenu = new StylesMenu(mMenuBridge, context, -855310);
        mRelationMenu = new RelationMenu(mMenuBridge, context);
        mMiniNodeMenu = new MiniNodeMenu(mMenuBridge, context);
        mGestureMenu = new GestureMenu(mMenuBridge, context);
        // Saving stores the selected style, then posts a scroll to the bottom of the vertical
        // list, which runs after this handler has returned.
        final OnSaveStyleHandler styleSaver = new OnSaveStyleHandler() {
			@Override
			public void onSaveStyle() {

				mStylesMenu.saveSelectedStyle();
			    final Runnable r = new Runnable() {
					@Override
					public void run() {
						mMenuFrame.scrollVerticalBottom();
					}
			    };
			    mMenuFrame.post(r);

			}
		};
		mStyleUtilMenu = new StyleUtilMenu(mMenuBridge, context, styleSaver);
		// Any styles change rebuilds both the vertical styles list and the cascade utility list.
		final StylesMenu.StyleChangeListener stylesListener = new StylesMenu.StyleChangeListener() {
			@Override public void onStylesChange() {
				mMenuBridge.showStylesMenu();
			}
        };
        mStylesMenu.setOnStylesChangeListener(stylesListener);
        final OnCoreClickListener coreClick = new OnCoreClickListener() {
            @Override
            public void onCoreClick(int position) {

            	final MenuBridge menuBridge = mMenuBridge;
            	// Before switching tabs, relation work is tidied up, the UI controller's
            	// onTextEnter runs and the map view is redrawn.
            	mRelationMenu.tidyUp();
            	menuBridge.getMapActivity().getUIController().onTextEnter();
            	menuBridge.getMapActivity().invalidateMapView();

        		// The cascade appears for positions 1 and 2 and is faded out for every other
        		// position, including positions the switch below ignores.
        		if (cascadeAppropiate(position)) {
	    			menuBridge.showCascadeMenu();
	    		} else {
	    			mMenuBridge.hideCascadeMenu();
	    		}
        		
                // show the vertical menu belonging to the selected core button
                switch (position) {
                    case 0:
        				menuBridge.showEditMenu();
                        break;
                    case 1:
        				menuBridge.showTextMenu();
                        break;
                    case 2:
        				menuBridge.showNodeMenu();
                        break;
                    case 3:
        				menuBridge.showRelationMenu();
                        break;
                    case 4:
        				menuBridge.showToolsMenu();
                        break;
                    case 5:
        				menuBridge.showCopyMenu();
                        break;
                    case 6:
        				menuBridge.showZoomMenu();
                        break;
                }

            }
        };

        // Gateway items are placed now, so showGatewayMenu only has to make their layout visible.
        mMenuBridge.setMiniGatewayMenu(mGatewayMenu.getMenuItems(getMapActivity())); // prepare gateway menu items

        // The box menu goes into the top-right layout only when the activity has cloud data at
        // construction time.
        if (getMapActivity().getOneCloudData() != null) {
            final BoxMenu oneCloudMenu = new BoxMenu(mMenuBridge, context);
            List<? extends View> boxMenuItems = oneCloudMenu.getMenuItems(context);
            for (View v : boxMenuItems) {
                mMenuFrame.getTopRightLayout().addView(v);
            }
        }

        mMenuFrame.setOnCoreClickListener(coreClick);
        // The starting label state comes from the showMenuLabels preference, which is false when
        // unset.
        mMenuBridge.setLabelsVisible(getLabelsVisiblePreference(getMapActivity()), false);

        // All four tray providers share the tray manager's persistence and the mental UI, and each
        // is registered only if it reports support for this activity.
        final TrayManager trayManager = new TrayManagerImpl(activityBridge.getActivity());
        mMentalMenu = new MentalUiImpl(getMapActivity(), trayManager, getMapActivity());
        TrayProvider trayProvider;

        trayProvider = new CameraTrayProvider(trayManager.getPersistence(), activityBridge, mMentalMenu);
		if (trayProvider.isSupported(activityBridge.getActivity())) {
			trayManager.registerProvider(trayProvider);
		}

		trayProvider = new GalleryProvider(trayManager.getPersistence(), activityBridge, mMentalMenu);
		if (trayProvider.isSupported(activityBridge.getActivity())) {
			trayManager.registerProvider(trayProvider);
		}

		trayProvider = new AudioTrayProvider(trayManager.getPersistence(), activityBridge, mMentalMenu);
		if (trayProvider.isSupported(activityBridge.getActivity())) {
			trayManager.registerProvider(trayProvider);
		}

		trayProvider = new TopicTrayProviderImpl(trayManager.getPersistence(), activityBridge, mMentalMenu);
		if (trayProvider.isSupported(activityBridge.getActivity())) {
			trayManager.registerProvider(trayProvider);
		}

		// add the mental menu ui to the layout
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The mental UI spans the full width and starts hidden; refresh is called once, after
		// every supported provider has been registered.
		mMenuFrame.getMentalLayout().addView(mMentalMenu.getView(), params);
		hideMentalMenu();

		mMentalMenu.refresh();

    }

    /**
     * Index 1 or 2 gives true; index 0 or 3 gives false.
     */
    public boolean cascadeAppropiate(int index) {
    	return index == 1 || index == 2;
    }

    public void showMenu() {

    	// Conflicting modes go first: the gateway strip, then the gesture items when shown, then
    	// the mental panel.
    	hideMiniGatewayMenu();
    	if (isGestureMode()) hideGestureMenu();

    	if (isMentalShowing()) hideMentalMenu();

    	if (mMenuListener != null) {
    		mMenuListener.onShowMenu();
    	}

    	// Show the menu
    	mMenuFrame.setVisibility(View.VISIBLE);
    	mMenuFrame.setOverlayVisibility(View.VISIBLE);

    	// Setup the animations for the menu
    	final Animation slideUp = AnimationUtils.loadAnimation(mMenuBridge.getMapActivity().getApplicationContext(), R.anim.slide_up);
    	final Animation slideDown = AnimationUtils.loadAnimation(mMenuBridge.getMapActivity().getApplicationContext(), R.anim.slide_down);
    	final Animation fadeInSlow = AnimationUtils.loadAnimation(mMenuBridge.getMapActivity().getApplicationContext(), R.anim.fade_in_slow);


    	// Animate the menu
		mMenuFrame.getHorizontalContainer().startAnimation(slideUp);
		// The horizontal bar slides up while the vertical column slides down; the cascade gets the
		// slow fade only when it was already visible.
		mMenuFrame.getVerticalContainer().startAnimation(slideDown);
		if (mMenuFrame.getCascadeLayout().getVisibility() == View.VISIBLE) {
			mMenuFrame.getCascadeLayout().startAnimation(fadeInSlow);
		}

		// Hide the mini menu layout on low density screens
		if (App.getDensity(getMapActivity().getApplicationContext()) <= 1) {
			hideMinimalistLayoutMenu();
		}

    }

    public void hideMenu() {

    	mRelationMenu.tidyUp();
		// With quickToolbar on, the mini layout stays in place while the overlay goes away.
		if (!App.quickToolbar) {
			hideMinimalistLayoutMenu();
		}
    	mMenuFrame.setOverlayVisibility(View.GONE);
    	if (mMenuListener != null) {
    		mMenuListener.onHideMenu();
    	}

    	// if hiding the menu, might need to return mini menu to gateway mode
		showGatewayMenu(App.lefty);

    }

    public void toggleMenu() {
		if (isShowing()) {
			hideMenu();
		} else {
			showMenu();
		}
    }

	/**
	 * The horizontal container's visibility stands for the whole full menu; getState, toggleMenu
	 * and showGatewayMenu all use this test.
	 */
	public boolean isShowing() {
		return mMenuFrame.getHorizontalContainer().getVisibility() == View.VISIBLE;
	}

	public boolean isMentalShowing() {
        return mMenuFrame.getMentalLayout().getVisibility() == View.VISIBLE;
	}

    /**
     * Gesture mode means the mini frame and its layout are visible and hold the first gesture
     * item. indexOfChild compares by identity, so this only matches when getMenuItems returns the
     * same view instances that setMiniMenu added.
     */
    public boolean isGestureMode() {
    	if (!isMiniShowing()) return false;
    	if (!isMiniLayoutShowing()) return false;
    	final ViewGroup layout = mMenuFrame.getMiniMenu().getLayout();
        return layout.indexOfChild(mGestureMenu.getMenuItems(getMapActivity()).get(0)) >= 0;
    }

    /**
     * Same identity test as isGestureMode, applied to the vertical layout while the full menu
     * shows.
     */
    public boolean isStyleMode() {
        if (!isShowing()) return false;
        return mMenuFrame.getVerticalLayout().indexOfChild(mStylesMenu.getMenuItems(getMapActivity()).get(0)) >= 0;
    }

    public boolean isMiniShowing() {
        return mMenuFrame.getMiniMenu().getVisibility() == View.VISIBLE;
    }

    public boolean isMiniLayoutShowing() {
        return mMenuFrame.getMiniMenu().getLayout().getVisibility() == View.VISIBLE;
    }

    public boolean isMiniNodeShowing() {
        if (!isMiniShowing()) return false;
        if (!isMiniLayoutShowing()) return false;
        final ViewGroup layout = mMenuFrame.getMiniMenu().getLayout();
        // Node mode is recognised by the first mini node menu item. The list must not be empty, or
        // get(0) throws.
        return layout.indexOfChild(mMiniNodeMenu.getMenuItems(getMapActivity()).get(0)) >= 0;
    }

    public MenuBridge getMenuBridge() {
    	return mMenuBridge;
    }

	public void setMenuListener(OnMenuListener listener) {
		mMenuListener = listener;
	}

	/**
	 * Null when there is no reference or the activity has been collected.
	 */
	private MapActivity getMapActivity() {
		return mWeakMapActivity == null ? null : mWeakMapActivity.get();
	}

	/**
	 * The URI menu reads the node first, so the items it returns reflect that node.
	 */
	private void buildUriMenu(MapModel map, NodeModel node) {
		mUriMenu.readNode(map, node);
		mMenuBridge.setTopMenu(mUriMenu.getMenuItems(getMapActivity()));
	}

	/**
	 * The mini frame slides up only when hidden; its layout visibility and side mode are set on
	 * every call.
	 */
	public void showMinimalistMenu(boolean leftSide) {
        if (!isMiniShowing()) {
            mMenuFrame.getMiniMenu().setVisibility(View.VISIBLE);
            final Animation slideUp = AnimationUtils.loadAnimation(mMenuBridge.getMapActivity().getApplicationContext(), R.anim.slide_up);
            mMenuFrame.getMiniMenu().startAnimation(slideUp);
            mMenuBridge.showMiniNodeMenu(leftSide);
        }
        if (!isMiniLayoutShowing()) {
            mMenuFrame.getMiniMenu().getLayout().setVisibility(View.VISIBLE);
        }
        // The left side sets CENTRE_LEFT and the right side sets CENTRE_RIGHT. CENTRE is used only by
        // the gesture menu.
        if (leftSide) {
        	mMenuFrame.getMiniMenu().setMode(MiniMenuFrame.CENTRE_LEFT);
        } else {
        	mMenuFrame.getMiniMenu().setMode(MiniMenuFrame.CENTRE_RIGHT);
        }
    }

	/**
	 * The full menu, gesture items and gateway strip are hidden first when shown, then the mental
	 * panel is made visible.
	 */
	public void showMentalMenu() {
		if (isShowing())
			hideMenu();
		if (isGestureMode())
			hideGestureMenu();
		if (isMiniShowing())
			hideMiniGatewayMenu();

		mMenuFrame.getMentalLayout().setVisibility(View.VISIBLE);

	}

	public void hideMentalMenu() {

		if (isMentalShowing()) {
			mMenuFrame.getMentalLayout().setVisibility(View.GONE);
		}

	}

	public void showGatewayMenu(boolean leftSide) {

        // Returns without change while the full menu, gesture items or mental panel is shown.
        if (isShowing() || isGestureMode() || isMentalShowing()) return;

        // With App.menuGateway off, the gateway strip is hidden if visible and nothing else
        // happens.
        if (App.menuGateway == false) {

            if (mMenuFrame.getMiniMenu().getGatewayLayout().getVisibility() == View.VISIBLE) {
                hideMiniGatewayMenu();
            }

            return;

        }

        if (!isMiniShowing()) {
            mMenuFrame.getMiniMenu().setVisibility(View.VISIBLE);
            final Animation slideUp = AnimationUtils.loadAnimation(mMenuBridge.getMapActivity().getApplicationContext(), R.anim.slide_up);
            mMenuFrame.getMiniMenu().startAnimation(slideUp);
        }

        // The gateway layout already holds its items from the constructor, so showing it is
        // enough.
        mMenuFrame.getMiniMenu().getGatewayLayout().setVisibility(View.VISIBLE);

    }

    public void hideMinimalistLayoutMenu() {
        mMenuFrame.getMiniMenu().getLayout().setVisibility(View.GONE);
        mMenuFrame.getMiniMenu().getLayout().setVisibility(View.INVISIBLE);
    }

    public void hideGestureMenu() {
    	hideMinimalistLayoutMenu();
    }

    /**
     * visible_state is 1 for the full menu, 3 for the mental panel, 2 for the mini frame and 0 for
     * none, tested in that order; with the full menu and mental panel both visible, 1 is saved.
     */
    public Bundle getState() {
    	final Bundle bundle = new Bundle();
    	bundle.putInt("core_index", mMenuFrame.getCoreSelected());

    	int visible_state = 0;
    	if (isShowing()) {
    		visible_state = 1;
    	} else if (isMentalShowing()) {
    		visible_state = 3;
    	} else if (isMiniShowing()) {
    		visible_state = 2;
    	}

    	bundle.putInt("visible_state", visible_state);

		final boolean labelsVisible = mMenuBridge.getLabelsVisible();
		bundle.putBoolean("labels_visible", labelsVisible);

    	return bundle;
    }

    /**
     * A null bundle or missing keys are ignored. State 0 or an unknown value shows nothing, and
     * state 2 restores the mini node menu on the App.lefty side rather than a saved side.
     */
    public void setState(Bundle bundle) {

    	if (bundle != null) {

	    	if (bundle.containsKey("core_index")) {
	    		final int selected = bundle.getInt("core_index");
	    		mMenuFrame.setCoreSelected(selected);
	    	}

			if (bundle.containsKey("labels_visible")) {
			}

	    	if (bundle.containsKey("visible_state")) {
		    	final int visible_state = bundle.getInt("visible_state");
		    	switch (visible_state) {
		    	case 1:
		    		showMenu();
		    		break;
		    	case 2:
		    		MenuManager.this.showMinimalistMenu(App.lefty);
		    		break;
		    	case 3:
		    		MenuManager.this.showMentalMenu();
		    		break;
		    	}
	    	}

    	}

    }

    /**
     * Hides only the gateway strip; the mini frame and node layout keep their visibility.
     */
    public void hideMiniGatewayMenu() {
        mMenuFrame.getMiniMenu().getGatewayLayout().setVisibility(View.GONE);
    }

    public void setCoreSelection(int index) {
    	mMenuFrame.setCoreSelected(index);
    }

    /**
     * Reads the showMenuLabels boolean from default shared preferences, defaulting to false.
     */
    private boolean getLabelsVisiblePreference(Context ctx) {
    	return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("showMenuLabels", false);
    }

	/**
	 * Delegates to the mental UI's shouldInterceptTouch.
	 */
	public boolean isTouchInterceptMode() {
		return mMentalMenu.shouldInterceptTouch();
	}

	public MentalUi getMentalUi() {
		return mMentalMenu;
	}

}
