/*
 * Adds success and failure notifications for a project-listing job, and both receive that job.
 */
package com.prilenex.android.tasks.ui;

import com.prilenex.android.tasks.job.ListProjectsJob;

public interface ListProjectsUiCallback extends UiCallback {
	
	public void onListProjectsSuccess(ListProjectsJob job);
	
	public void onListProjectsFailure(ListProjectsJob job);

}
