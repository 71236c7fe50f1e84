/*
 * Contract a presenter needs from a form screen: its context and a user-list callback.
 */
package com.prilenex.android.tasks.activity;

import android.content.Context;

public interface ITaskTarget {
    public Context getContext();
    public void onListUsersCompleted();
}
