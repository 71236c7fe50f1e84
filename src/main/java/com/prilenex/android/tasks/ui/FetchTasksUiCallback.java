/*
 * Reports fetch outcomes: success hands over the fetched task list, and failure hands over the job
 * itself.
 */
package com.prilenex.android.tasks.ui;

import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.job.FetchTasksJob;

import java.util.ArrayList;

public interface FetchTasksUiCallback extends UiCallback {
	
	public void onFetchTasksSuccess(ArrayList<TasksDto> allTasks);
	
	public void onFetchTasksFailure(FetchTasksJob job);

}
