/*
 * Builds one toggle button whose background shows whether cascade is on. It shows a faded
 * greyscale copy of the cascade image when unchecked and the full-colour image when checked. The
 * check-change listener swaps between the two drawables, and isCascadeChecked reads the toggle
 * state for callers.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.prilenex.android.mapping.App;

import net.evvonor.R;

public class CascadeMenu extends BaseMenu implements MenuProvider {
    private final ToggleButton mCascadeButton;
    private final Drawable grayImage;
    private final Drawable colourImage;

    public CascadeMenu(final MenuBridge menuBridge, final Context context) {
        super(menuBridge);
        mCascadeButton = new ToggleButton(context);
        // Starts unchecked to match the grey background set below. The listener is attached later,
        // so this call triggers no swap.
        mCascadeButton.setChecked(false);
        // The greyscale drawable is built once here and reused every time the toggle goes back to
        // unchecked.
        grayImage = new BitmapDrawable(context.getResources(), App.getAsGrayScale(R.drawable.menu_cascade, context));
        // makes it a lot more transparent
        ((BitmapDrawable) grayImage).setAlpha(119);
        mCascadeButton.setBackgroundDrawable(grayImage);
        colourImage = context.getResources().getDrawable(R.drawable.menu_cascade);

        // Width and height both come from App.dpiScale(48), so the button is square.
        mCascadeButton.setWidth(App.dpiScale(48));
        mCascadeButton.setHeight(App.dpiScale(48));
        // Empty on, off and current texts stop the ToggleButton from drawing its state label over
        // the image.
        mCascadeButton.setTextOff("");
        mCascadeButton.setTextOn("");
        mCascadeButton.setText("");
        mCascadeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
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
