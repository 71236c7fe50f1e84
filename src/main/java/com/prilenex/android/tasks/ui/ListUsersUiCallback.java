/*
 * Adds success and failure notifications for a user-listing job, each receiving that job.
 */
package com.prilenex.android.tasks.ui;

import com.prilenex.android.tasks.job.ListUsersJob;

public interface ListUsersUiCallback extends UiCallback {
	
	public void onListUsersSuccess(ListUsersJob job);
	
	public void onListUsersFailure(ListUsersJob job);

}
