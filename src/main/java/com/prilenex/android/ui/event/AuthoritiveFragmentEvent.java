/*
 * Holds one support-library Fragment reference for whoever receives the event; it cannot be
 * reassigned afterwards.
 */
package com.prilenex.android.ui.event;

import android.support.v4.app.Fragment;

// announces a fragment to listeners
public class AuthoritiveFragmentEvent {
    final Fragment fragment;

    public AuthoritiveFragmentEvent(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
