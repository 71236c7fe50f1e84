/*
 * Wraps one HomeActivity.LaunchPack reference, set once in the constructor and returned unchanged
 * by the getter.
 */
package com.prilenex.android.ui.event;

import com.prilenex.android.HomeActivity;

public class OnFileStateProceedEvent {
    private final HomeActivity.LaunchPack launchPack;

    public OnFileStateProceedEvent(HomeActivity.LaunchPack launchPack) {
        this.launchPack = launchPack;
    }

    public HomeActivity.LaunchPack getLaunchPack() {
        return launchPack;
    }
}
