package com.prilenex.android.tasks.ui;

import com.prilenex.android.tasks.job.CreateTaskJob;

/**
A callback for when creating a new task succeeds or fails.
**/
public interface CreateTaskUiCallback extends UiCallback {

	/**
	 * Both outcomes receive the source job rather than a result value.
	 */
	public void onCreateTaskSuccess(CreateTaskJob source);
	
	public void onCreateTaskFailure(CreateTaskJob source);
}
