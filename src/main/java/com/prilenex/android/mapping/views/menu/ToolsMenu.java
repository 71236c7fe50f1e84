/*
 * Builds the tools menu, a set of labeled image buttons that mostly forward to MapActivity or to
 * the MenuBridge: tasks, export, quick toolbar, double-tap action, gestures, undo, mental net,
 * label visibility and help. A camera button is added only when App.hasCamera reports a camera.
 * Two handlers keep their state in static fields on App and persist it to the default
 * SharedPreferences: the double-tap action cycles through 0 to 2, and the quick toolbar toggles on
 * and off. Each time menu items are requested, getMenuItems rebuilds the double-tap button's icon
 * from the current action before returning the base list.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.activities.MapActivity;

import java.util.List;

import net.evvonor.R;

public class ToolsMenu extends BaseMenu implements MenuProvider {

	/**
	 * Created on the first double-tap press and reused afterwards, so repeated presses update a
	 * single toast's text instead of creating new ones.
	 */
	private Toast mToast = null;

	private final LabeledImageButton mCameraButton;
	private final LabeledImageButton mMiniToolbarButton;
	private final LabeledImageButton mExportButton;
	private final LabeledImageButton mDoubleButton;
	private final LabeledImageButton mGestureButton;
	private final LabeledImageButton mUndoButton;
	private final LabeledImageButton mLabelVisibleButton;
	private final LabeledImageButton mHelpButton;
	private final LabeledImageButton mTaskButton;
	private final LabeledImageButton mMentalButton;
	
	public ToolsMenu(MenuBridge menuBridge, Context context)	{
		super(menuBridge);

		mCameraButton = new LabeledImageButton(context);
                mCameraButton.setText(R.string.menu_tools_camera_mode);
                mCameraButton.setImageResource(R.drawable.menu_tools_camera_input);
                mCameraButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
				goCamera();
                        }
                });

		mMiniToolbarButton = new LabeledImageButton(context);
		mMiniToolbarButton.setText(R.string.menu_tools_minitoolbar);
		mMiniToolbarButton.setImageResource(R.drawable.menu_tools_minimenu);
		mMiniToolbarButton.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View view)	{
				onMiniMenuClick();
			}
		});

		mExportButton = new LabeledImageButton(context);
                mExportButton.setText(R.string.menu_tools_export);
                mExportButton.setImageResource(R.drawable.menu_tools_export);
                mExportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)  {
                                onExportClick();
                        }
                });
				
		mDoubleButton = new LabeledImageButton(context);
		mDoubleButton.setText(R.string.menu_tools_double_tap_action);
		// This starting icon is replaced by the composite built in getMenuItems.
		mDoubleButton.setImageResource(R.drawable.menu_core_add);
		mDoubleButton.setOnClickListener(new View.OnClickListener() {
			@Override
                	public void onClick(View view)  {
                                onDoubleClick();
                        }
                });

		mGestureButton = new LabeledImageButton(context);
		mGestureButton.setText(R.string.menu_tools_gestures);
		mGestureButton.setImageResource(R.drawable.menu_tools_gesture);
		mGestureButton.setOnClickListener(new View.OnClickListener()	{
                        @Override
                        public void onClick(View view)  {
                        	onGestureClick();
			}
                });

		mUndoButton  = new LabeledImageButton (context);	
		mUndoButton.setText(R.string.menu_tools_undo);
                mUndoButton.setImageResource(R.drawable.menu_tools_undo);
                mUndoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)  {
                                onUndoClick();
                        }
                });
		
		mLabelVisibleButton = new LabeledImageButton(context);
		mLabelVisibleButton.setText(R.string.menu_tools_show_labels);
                mLabelVisibleButton.setImageResource(R.drawable.menu_toggle_label);
                mLabelVisibleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)  {
                                onLabelVisibleClick();
                        }
                });
				
		mHelpButton = new LabeledImageButton(context);
		mHelpButton.setText(R.string.menu_tools_help);
                mHelpButton.setImageResource(R.drawable.menu_tools_help);
                mHelpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)  {
                                onHelpClick();
                        }
                });

		mTaskButton = new LabeledImageButton(context);
		mTaskButton.setText(R.string.menu_tools_send_to_task);
		mTaskButton.setImageResource(R.drawable.create_tasks_64x64);
                mTaskButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)  {
				mMenuBridge.getMapActivity().doTasksActivity();
                        }
                });

		mMentalButton = new LabeledImageButton(context);
		mMentalButton.setText(R.string.menu_tools_mental_net);
		mMentalButton.setImageResource(R.drawable.menu_tools_mental_net);
		mMentalButton.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View view)	{
				onMentalModeClick();
			}
		});

		// Only devices that report a camera get the camera button, so the menu has nine or ten
		// buttons.
		if (App.hasCamera(context))	{
			mViews.add(mCameraButton);
		}

		// The remaining buttons are held in mViews in this order, after the camera button when it
		// is present.
		mViews.add(mTaskButton);
		mViews.add(mExportButton);
		mViews.add(mMiniToolbarButton);
		mViews.add(mDoubleButton);
		mViews.add(mGestureButton);
		mViews.add(mUndoButton);
		mViews.add(mMentalButton);
		mViews.add(mLabelVisibleButton);
		mViews.add(mHelpButton);

		setButtonSizes();		
	}

	private void onHelpClick() {
		mMenuBridge.getMapActivity().doHelp();
	}

	/**
	 * Picks the icon for the current double-tap action: 0 gives the edit-text icon, 1 the
	 * add-subnode icon and 2 the add icon. onDoubleClick's cycle only ever stores values from 0 to
	 * 2.
	 */
	@Override
        public List<? extends View> getMenuItems(Context context) {
		BitmapDrawable bd = null;
		switch(App.doubleTapAction)	{
			case 0:
				bd = (BitmapDrawable) mMenuBridge.getMapActivity().getResources().getDrawable(R.drawable.menu_edit_text);
				break;
			case 1:
				bd = (BitmapDrawable) mMenuBridge.getMapActivity().getResources().getDrawable(R.drawable.menu_core_add_subnode);
				break;
			case 2:
				bd = (BitmapDrawable) mMenuBridge.getMapActivity().getResources().getDrawable(R.drawable.menu_core_add);
				break;
		}

		BitmapDrawable d = (BitmapDrawable) mMenuBridge.getMapActivity().getResources().getDrawable(R.drawable.menu_double_tap_overlay);

		// Draw the double-tap overlay on top of a mutable copy of the action icon
        	Bitmap bmp =  bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        	// The composite carries no density and is drawn without density scaling.
        	bmp.setDensity(Bitmap.DENSITY_NONE);

        	// The canvas draws straight into the copied bitmap, so the overlay becomes part of the
        	// icon's pixels.
        	Canvas canvas = new Canvas(bmp);

        	Paint paint = new Paint();

		// The overlay is drawn at full opacity with an identity matrix, so it is unscaled and its
		// top-left corner sits on the icon's top-left corner.
		paint.setAlpha(255);
        	canvas.drawBitmap(d.getBitmap(), new Matrix(), paint);

		BitmapDrawable newBmp = new BitmapDrawable(mMenuBridge.getMapActivity().getResources(), bmp);

		// The new drawable takes the bounds of the original action icon.
		newBmp.setBounds(bd.getBounds());

		// The button's icon is replaced before the base class returns the item list, so the list
		// carries the composite for the current action.
		mDoubleButton.setImageResource(newBmp);

		return super.getMenuItems(context);
	}

	public void onExportClick()	{
		mMenuBridge.getMapActivity().doExport();
	}

	public void onDoubleClick(){
		// Cycles the action 0 to 1 to 2 and back to 0.
		App.doubleTapAction = App.doubleTapAction + 1;
		if (App.doubleTapAction > 2)	{
                       	App.doubleTapAction = 0;
		}

		final MapActivity mAct = mMenuBridge.getMapActivity();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
		SharedPreferences.Editor edit = prefs.edit();
		// Stored as a string under "doubleTapAction", for example "1", and commit writes it
		// synchronously.
		edit.putString("doubleTapAction", Integer.valueOf(App.doubleTapAction).toString());
		edit.commit();

		// The string array is indexed by the action value, so it needs at least three entries.
		final String [] bStrings = mAct.getResources().getStringArray(R.array.menu_double_tap_action);
		// The first press creates and shows the toast. Later presses change its text and call show
		// only when the toast's view has no parent, so a toast still on screen is updated in
		// place.
		if (mToast == null)	{              
                       	mToast = Toast.makeText(mAct, bStrings[App.doubleTapAction], Toast.LENGTH_SHORT);
               		mToast.show();
                } else {
                       	mToast.setText(bStrings[App.doubleTapAction]);
               		if (mToast.getView().getParent() == null)       {
				mToast.show();
               		}
               	}

 		// Gives a short vibration, then asks the bridge to refresh the core selection.
 		App.quickVibrate(mAct.getApplicationContext());   
		mMenuBridge.refreshCoreSelection();		
	}
	
	public void onMiniMenuClick()	{
		// Flips the flag and persists it under "quickToolbar". When enabled, the mini node menu is
		// shown on the side given by App.lefty before the tip. When disabled, the tip is shown
		// before the mini menu is hidden.
		App.quickToolbar = App.quickToolbar ? false : true;

		MapActivity act = mMenuBridge.getMapActivity();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("quickToolbar", App.quickToolbar);
                edit.commit();
				
		if (App.quickToolbar)	{
			mMenuBridge.showMiniNodeMenu(App.lefty);
			mMenuBridge.showTip(R.string.menu_quick_toolbar_enabled);
		} else {
			mMenuBridge.showTip(R.string.menu_quick_toolbar_disabled);
			mMenuBridge.hideMiniNodeMenu();
		}
	}
	
	public void onUndoClick() {
	        MapActivity mapAct = mMenuBridge.getMapActivity();
        	mapAct.doUndoConfirm();
	}
	
	public void onGestureClick()	{
		// Hides the main menu first, then shows the mini node menu, and finally the gesture menu.
		mMenuBridge.hideMenu();
		mMenuBridge.showMiniNodeMenu(App.lefty);
		mMenuBridge.showGestureMenu();
	}
	
	public void onSettingsClick()	{
		mMenuBridge.showSettings();
	}
	
	public void onLabelVisibleClick()	{
		// Flips label visibility by passing the opposite of the bridge's current state, with true
		// as the second argument.
		mMenuBridge.setLabelsVisible(!mMenuBridge.getLabelsVisible(), true);
	}

	private void goCamera()	{
        	mMenuBridge.getMapActivity().doCameraMode();
	}

	private void onMentalModeClick()	{
		mMenuBridge.goMental();
	}
}
