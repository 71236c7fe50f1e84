package com.prilenex.android.tasks.ui;

import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.job.UpdateTaskJob;

/**
A callback for when updating a task succeeds or fails.
**/
public interface UpdateTaskUiCallback extends UiCallback {
	
	public void getTaskDtoChanges(TasksDto taskDto);

	public void onUpdateTaskSuccess(UpdateTaskJob source);
	
	public void onUpdateTaskFailure(UpdateTaskJob source);
}
