/*
 * Offers a single save-style button, 48 density-scaled pixels on each side. A click calls the
 * OnSaveStyleHandler passed to the constructor, which leaves the saving itself to the caller.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import net.evvonor.App;
import net.evvonor.R;

public class StyleUtilMenu extends BaseMenu
	implements MenuProvider {

	private final Button mSaveStyleButton;
	
	private final OnSaveStyleHandler mSaveStyleHandler;
	
	// Constructor
	public StyleUtilMenu(
			final MenuBridge menuBridge, 
			final Context context,
			final OnSaveStyleHandler onSaveHandler) {
		
		super(menuBridge);
		
		mSaveStyleButton = new Button(context);
		mSaveStyleButton.setBackgroundResource(R.drawable.menu_util_save_style);
		mSaveStyleButton.setWidth(App.dpiScale(48));
		mSaveStyleButton.setHeight(App.dpiScale(48));
		
		mSaveStyleButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onSaveStyleClick();
					}
				}
		); 
		
		mViews.add(mSaveStyleButton);
		
		// onSaveHandler must be non-null, because onSaveStyleClick calls it without a check each
		// time the button is pressed.
		mSaveStyleHandler = onSaveHandler;
	}
	
	private void onSaveStyleClick() {
		mSaveStyleHandler.onSaveStyle();
	}
	
	public interface OnSaveStyleHandler {
		public void onSaveStyle();
	}
}
