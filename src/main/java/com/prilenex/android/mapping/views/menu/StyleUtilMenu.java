/*
 * A one-button menu whose 48-unit save-style button forwards each click to the OnSaveStyleHandler
 * passed to the constructor.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.prilenex.android.mapping.App;

import net.evvonor.R;

public class StyleUtilMenu extends BaseMenu implements MenuProvider {
    private final Button           mSaveStyleButton;
    private final OnSaveStyleHandler    mSaveStyleHandler;

    public StyleUtilMenu(MenuBridge menuBridge, final Context context, OnSaveStyleHandler onSaveHandler)
    {
		super(menuBridge);

		mSaveStyleButton = new Button(context);
		mSaveStyleButton.setBackgroundResource(R.drawable.menu_util_save_style);
		mSaveStyleButton.setWidth(App.dpiScale(48));
		mSaveStyleButton.setHeight(App.dpiScale(48));
		mSaveStyleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSaveStyleClick();
			}
		});

		mViews.add(mSaveStyleButton);
		// The handler must be non-null, since onSaveStyleClick calls it without a check.
		mSaveStyleHandler = onSaveHandler;
	}
	
	private void onSaveStyleClick() {
		mSaveStyleHandler.onSaveStyle();
	}

    /**
     * Callback invoked when the user asks to save the current style.
     */
    public interface OnSaveStyleHandler {
        void onSaveStyle();
    }
}
