/*
 * Tools menu with four buttons: export, quick-toolbar toggle, double-tap action cycler and
 * gestures. The double-tap button's image is rebuilt on each getMenuItems call by overlaying a
 * marker on the icon for the current App.doubleTapAction. Clicking that button cycles the action,
 * stores it in the default shared preferences and shows its name in a reused Toast. The
 * quick-toolbar toggle likewise stores App.quickToolbar and shows or hides the mini node menu
 * through the menu bridge.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.List;

import net.evvonor.App;
import net.evvonor.R;
import net.evvonor.activities.MapActivity;

public class ToolsMenu extends BaseMenu 
	implements MenuProvider {

	/**
	 * One Toast is kept and reused across double-tap clicks, so repeated clicks update a single
	 * message instead of creating new ones.
	 */
	private Toast mToast = null;
	
	private final ImageButton mMiniToolbarButton;
	private final ImageButton mExportButton;
	private final ImageButton mDoubleButton;
	private final ImageButton mGestureButton;
	
	// Constructor
	public ToolsMenu(final MenuBridge menuBridge, final Context context) {
		super(menuBridge);
		
		mMiniToolbarButton = new ImageButton(context);
		mMiniToolbarButton.setBackgroundResource(R.drawable.menu_tools_minimenu);
		mMiniToolbarButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onMiniMenuClick();
					}
				}
		);
		
		mExportButton = new ImageButton(context);
		mExportButton.setBackgroundResource(R.drawable.menu_tools_export);
		mExportButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onExportClick();
					}
				}
		);
		
		mDoubleButton = new ImageButton(context);
		mDoubleButton.setBackgroundResource(R.drawable.menu_core_add);
		mDoubleButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onDoubleClick();
					}
				}
		);
		
		mGestureButton = new ImageButton(context);
		mGestureButton.setBackgroundResource(R.drawable.menu_tools_gesture);
		mGestureButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onGestureClick();
					}
				}
		);
		
		
		// The order of insertion into mViews sets the menu order, so export comes before the mini
		// toolbar button even though that button was created first.
		mViews.add(mExportButton);
		mViews.add(mMiniToolbarButton);
		mViews.add(mDoubleButton);
		mViews.add(mGestureButton);
		
		this.setButtonSizes();
	}

	
	@Override
	public List<? extends View> getMenuItems() {
		// overlay doubletap drawable
		BitmapDrawable bd = null;
		// Picks the base icon for the current action, following the case comments: 0 is edit text,
		// 1 is add subnode, 2 is add core node.
		switch(App.doubleTapAction) {
		case 0: // edit node
			bd = (BitmapDrawable) 
				this.mMenuBridge.getMapActivity().getResources().getDrawable(
						R.drawable.menu_edit_text);
			break;
		case 1: // add subnode
			bd = (BitmapDrawable) this.mMenuBridge
				.getMapActivity()
				.getResources()
				.getDrawable(
						R.drawable.menu_core_add_subnode);
			break;
		case 2: // add core node
			bd = (BitmapDrawable) this.mMenuBridge
				.getMapActivity()
				.getResources()
				.getDrawable(
						R.drawable.menu_core_add);
			break;
		}
		final BitmapDrawable d = (BitmapDrawable) this.mMenuBridge.getMapActivity()
			.getResources().getDrawable(R.drawable.menu_double_tap_overlay);
		
		// The base bitmap is copied as a mutable ARGB_8888 bitmap because a Canvas can only draw
		// into a mutable one. Setting the density to 0 marks it as having no density.
		Bitmap bmp = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		bmp.setDensity(0);
		
		final Canvas canvas = new Canvas(bmp);
        final Paint paint = new Paint();
        paint.setAlpha(255);
        // The overlay is drawn with an identity matrix, which places it at the top-left corner,
        // fully opaque.
        canvas.drawBitmap(d.getBitmap(), new Matrix(), paint);
        final BitmapDrawable newBmp = new BitmapDrawable(bmp);
        // The new drawable takes its bounds from the base icon drawable.
        newBmp.setBounds(bd.getBounds());
        this.mDoubleButton.setBackgroundDrawable(newBmp);
		
		return super.getMenuItems();
	}

	public void onExportClick() {
		this.mMenuBridge.getMapActivity().doExport();
	}

	/**
	 * Cycles the action 0 to 1 to 2 and back to 0; for example, 2 becomes 3 and then wraps to 0.
	 * The value is stored as a string under "doubleTapAction". It also indexes the
	 * menu_double_tap_action string array, so that array needs at least three entries.
	 */
	public void onDoubleClick() {
		// cycle actions:
		App.doubleTapAction++;
		// loop around:
		if ( App.doubleTapAction > 2 ) App.doubleTapAction = 0;
		
		MapActivity mAct = mMenuBridge.getMapActivity();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("doubleTapAction", new Integer(App.doubleTapAction).toString());
		edit.commit();
				
		String[] bStrings = mAct.getResources().getStringArray(R.array.menu_double_tap_action);
		
		if ( this.mToast == null ) {
			// The first click creates the Toast and shows it.
			mToast = Toast.makeText(mAct, bStrings[App.doubleTapAction], Toast.LENGTH_SHORT);
			mToast.show();
		} else {
			// Later clicks only replace the Toast text. show is called only when the Toast view
			// has no parent, meaning it is not currently attached.
			mToast.setText(bStrings[App.doubleTapAction]);
			//don't call multiple times while its showing
			if (mToast.getView().getParent() == null)
				mToast.show();
		}
		
		App.quickVibrate(mAct
				.getApplicationContext());
		
		// refresh core menu selection indicator
		mMenuBridge.refreshCoreSelection();
		
	}


	/**
	 * Flips App.quickToolbar and commits it under "quickToolbar". When the toolbar is turned on,
	 * this menu is hidden and the mini node menu is shown, with App.lefty passed in. When it is
	 * turned off, only the mini node menu is hidden.
	 */
	public void onMiniMenuClick() {
		// toggle
		App.quickToolbar = !App.quickToolbar;
		
		MapActivity act = mMenuBridge.getMapActivity();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("quickToolbar", App.quickToolbar);
		edit.commit();
				
		if ( App.quickToolbar ) {
			this.mMenuBridge.hideMenu();
			mMenuBridge.showMiniNodeMenu(App.lefty);
			mMenuBridge.showTip(R.string.menu_quick_toolbar_enabled);
		} else {
			mMenuBridge.showTip(R.string.menu_quick_toolbar_disabled);
			mMenuBridge.hideMiniNodeMenu();
		}
		
	}

	public void onUndoClick() {
		
		final MapActivity mapAct = this.mMenuBridge.getMapActivity();
		mapAct.getUIController().doUndo();
		
	}
	
	/**
	 * The steps run in order: hide this menu, show the mini node menu with App.lefty, then show
	 * the gesture menu.
	 */
	public void onGestureClick() {
		
		// show gestures menu:
		mMenuBridge.hideMenu();
		mMenuBridge.showMiniNodeMenu(App.lefty);
		mMenuBridge.showGestureMenu();
	}
	
	
}
