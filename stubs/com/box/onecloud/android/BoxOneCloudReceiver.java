// Stand-in for the Box OneCloud SDK receiver (com.box.onecloud.android.BoxOneCloudReceiver),
// written from this app's calls. The Box app is the host that sends these requests.
package com.box.onecloud.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes a Box app request: a broadcast whose action is one of ACTION_* and whose extra
 * {@value #EXTRA_ONE_CLOUD_DATA} is the OneCloudData of the file, and hands it to the matching
 * on...Requested method. A request without data or with another action is ignored.
 */
public abstract class BoxOneCloudReceiver extends BroadcastReceiver {
    public static final String ACTION_VIEW = "com.box.onecloud.android.action.VIEW";
    public static final String ACTION_CREATE = "com.box.onecloud.android.action.CREATE";
    public static final String ACTION_EDIT = "com.box.onecloud.android.action.EDIT";
    public static final String ACTION_LAUNCH = "com.box.onecloud.android.action.LAUNCH";
    public static final String EXTRA_ONE_CLOUD_DATA = "com.box.onecloud.android.extra.ONE_CLOUD_DATA";

    @Override
    public void onReceive(Context context, Intent intent) {
        OneCloudData data = intent.getParcelableExtra(EXTRA_ONE_CLOUD_DATA);
        String action = intent.getAction();
        if (data == null || action == null) {
            return;
        }
        if (action.equals(ACTION_VIEW)) {
            onViewFileRequested(context, data);
        } else if (action.equals(ACTION_CREATE)) {
            onCreateFileRequested(context, data);
        } else if (action.equals(ACTION_EDIT)) {
            onEditFileRequested(context, data);
        } else if (action.equals(ACTION_LAUNCH)) {
            onLaunchRequested(context, data);
        }
    }

    public abstract void onViewFileRequested(Context context, OneCloudData data);

    public abstract void onCreateFileRequested(Context context, OneCloudData data);

    public abstract void onEditFileRequested(Context context, OneCloudData data);

    public abstract void onLaunchRequested(Context context, OneCloudData data);
}
