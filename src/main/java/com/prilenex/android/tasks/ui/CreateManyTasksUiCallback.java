package com.prilenex.android.tasks.ui;

import com.prilenex.android.tasks.job.CreateManyTasksJob;

/**
UI Callback for the callback pattern for the create many tasks job.
**/
public interface CreateManyTasksUiCallback extends UiCallback {
	
	/**
	 * This is the completion hook for this job type. The generic onJobBegin and onJobComplete come
	 * from UiCallback.
	 */
	public void onCreateManyTasksJobComplete(CreateManyTasksJob source);
	
	/**
	 * Receives the job itself so it can be run again.
	 */
	public void showCMTJRetryDialog(CreateManyTasksJob source);
	
	/**
	Update progress of job to busy dialog and display it. 
	@param progressMessage formatted progress text to show in the busy dialog.
	@param completedCount number of tasks created so far.
	**/
	public void updateBusyDialogWithProgressStatus(String progressMessage, long completedCount);
}
