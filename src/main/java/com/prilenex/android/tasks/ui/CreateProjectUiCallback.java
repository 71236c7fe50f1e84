/*
 * Adds success and failure notifications for a project-creation job to the UiCallback job
 * callbacks.
 */
package com.prilenex.android.tasks.ui;

import com.prilenex.android.tasks.job.CreateProjectJob;

public interface CreateProjectUiCallback extends UiCallback {

	public void onCreateProjectSuccess(CreateProjectJob createProjectJob);
	
	public void onCreateProjectFailure(CreateProjectJob createProjectJob);

}
