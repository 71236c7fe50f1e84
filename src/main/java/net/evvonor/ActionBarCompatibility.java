package net.evvonor;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarCompatibility {


    /**
     * Sets the title of the activity's action bar, if it has one.
     *
     * @param mActivity activity for which the actionbar needs to be prepared
     */
    public static void prepareActionBar(Activity mActivity) {
        ActionBar actionBar = mActivity.getActionBar();
        // getActionBar returns null when the activity's theme has no action bar, so nothing is set
        // then.
        if (actionBar != null) {
            actionBar.setTitle("Prilenex for Android");
        }
    }

}
