/*
 * Builds one half-transparent image button that opens the menu. A click gives a short vibration
 * and then asks the bridge to show the menu.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import com.prilenex.android.mapping.App;

import net.evvonor.R;

public class GatewayMenu extends BaseMenu implements MenuProvider {
    private final ImageButton mGatewayButton;

    public GatewayMenu(final MenuBridge menuBridge, final Context context) {
        super(menuBridge);
        mGatewayButton = new ImageButton(context);
        mGatewayButton.setBackgroundResource(R.drawable.menu_gateway);
        mGatewayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onGatewayButtonClick();
            }
        });
        // A zero-length AlphaAnimation from 0.5 to 0.5 with fillAfter keeps the button drawn at
        // half opacity after it ends. Without fillAfter the effect would disappear as soon as it
        // finished.
        final AlphaAnimation alphaDown = new AlphaAnimation(0.5f, 0.5f);
        alphaDown.setDuration(0);
        alphaDown.setFillAfter(true);
        mGatewayButton.startAnimation(alphaDown);
        setButtonSizes();
        mViews.add(mGatewayButton);
    }

    public void onGatewayButtonClick() {
        App.quickVibrate(mMenuBridge.getMapActivity().getApplicationContext());
        mMenuBridge.showMenu();
    }
}
