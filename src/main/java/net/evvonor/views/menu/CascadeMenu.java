/*
 * Provides a single toggle button for cascade mode. When checked it shows the menu_cascade icon in
 * full colour, and when unchecked a faded grayscale copy of it. Other code reads the state through
 * isCascadeChecked.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import net.evvonor.App;
import net.evvonor.R;

public class CascadeMenu extends BaseMenu implements MenuProvider {
  private final ToggleButton mCascadeButton;

  private final Drawable grayImage;
  private final Drawable colourImage;

  public CascadeMenu(MenuBridge menuBridge, Context c) {
    super(menuBridge);
    mCascadeButton = new ToggleButton(c);
    mCascadeButton.setChecked(false);
    
    // Alpha 119 of 255 leaves the gray icon about 47% opaque.
    grayImage = new BitmapDrawable(c.getResources(), 
        App.getAsGrayScale(R.drawable.menu_cascade, c));
    ((BitmapDrawable)grayImage).setAlpha(119);  // 0 - 255, with 0 being 100% transparent            
    
    mCascadeButton.setBackgroundDrawable(grayImage);
    colourImage = c.getResources().getDrawable(R.drawable.menu_cascade);

    
    // The button is a square 48 units on each side, scaled by App.dpiScale.
    mCascadeButton.setWidth(App.dpiScale(48));
    mCascadeButton.setHeight(App.dpiScale(48));
    // With empty on, off and current text, only the background image is visible, not
    // ToggleButton's default on/off labels.
    mCascadeButton.setTextOff("");
    mCascadeButton.setTextOn("");
    mCascadeButton.setText("");
    // Swaps the background each time the checked state changes, so the image always matches
    // isCascadeChecked.
    mCascadeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          buttonView.setBackgroundDrawable(colourImage);
        }
        else {
          buttonView.setBackgroundDrawable(grayImage);
        }
      }
    });
    mViews.add(mCascadeButton);
  }
  
  public boolean isCascadeChecked() {
    return mCascadeButton.isChecked();
  }

}
