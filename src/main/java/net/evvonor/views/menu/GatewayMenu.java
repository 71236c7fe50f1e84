/*
 * Provides a single half-transparent button. A click vibrates the device and asks the menu bridge
 * to show the menu.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import net.evvonor.App;
import net.evvonor.R;

public class GatewayMenu extends BaseMenu implements MenuProvider {
  private final ImageButton mGatewayButton;

  public GatewayMenu(MenuBridge menuBridge, Context c) {
    super(menuBridge);
    mGatewayButton = new ImageButton(c);
    mGatewayButton.setBackgroundResource(R.drawable.menu_gateway);
    mGatewayButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onGatewayButtonClick();
      }
    });

    // An animation from 0.5 to 0.5 alpha with zero duration and fill-after keeps the button drawn
    // at 50% opacity.
    AlphaAnimation animation1 = new AlphaAnimation(0.5f, 0.5f);
    animation1.setDuration(0);
    animation1.setFillAfter(true);

    mGatewayButton.startAnimation(animation1);

    setButtonSizes();

    // Add main view to the base class list
    mViews.add(mGatewayButton);
  }

  /**
   * The device vibrates first, then the bridge shows the menu.
   */
  public void onGatewayButtonClick() {
    App.quickVibrate(this.mMenuBridge.getMapActivity().getApplicationContext());
    this.mMenuBridge.showMenu();
  }
}
