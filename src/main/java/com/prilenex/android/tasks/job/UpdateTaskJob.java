/*
 * Sends an edited task dto to the tasks service as an update and reports the result to an
 * UpdateTaskUiCallback. execute calls onBegin before run, so the UI gets the dto first, then the
 * request goes out. The wrapped UpdateTaskCallback keeps the server's reply for getResultDto.
 */
package com.prilenex.android.tasks.job;

import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.callback.TasksCallbackImpl;
import com.prilenex.android.tasks.ui.UpdateTaskUiCallback;

import net.evvonor.R;

public class UpdateTaskJob extends TasksJob {

	private UpdateTaskCallback updateTaskCallback  = new UpdateTaskCallback();

	public UpdateTaskJob(UpdateTaskUiCallback updateTaskJobUiContract, TasksDto dto, UriTasksService tasksService){
		super(updateTaskJobUiContract, dto, tasksService);
		setCallback(updateTaskCallback);
		setDescription(R.string.send_to_tasks_job_update_task);
	}

	@Override
	public void onBegin() {
		super.onBegin();
		// Cast and used without a null check, so a UI callback must be attached before execute.
		UpdateTaskUiCallback uiContract = (UpdateTaskUiCallback)getUiCallback();
		// Anything the UI sets on the dto here is part of the update, since run follows.
		uiContract.getTaskDtoChanges(dto);
	}
	
	@Override
	public void onComplete(){
		super.onComplete();
		UpdateTaskUiCallback uiContract = (UpdateTaskUiCallback)getUiCallback();
		// The general onJobComplete has already been tried by super.onComplete, which checks for
		// null itself.
		if (uiContract == null) {
			return;
		}
		boolean result = getSucceeded();
		if (result) {			
			uiContract.onUpdateTaskSuccess(this);	
		}
		else {
			uiContract.onUpdateTaskFailure(this);
		}		
	}
	
	@Override
	public void run() {
		tasksService.updateOneTask(dto, callback);
	}
	
	public TasksDto getResultDto(){
		// Null unless the update returned a dto.
		return updateTaskCallback.resultDto;
	}
	
	public class UpdateTaskCallback extends TasksCallbackImpl {
		
		TasksDto resultDto;
		
		public UpdateTaskCallback() {
			super(App.TasksItemDtoType.TASK);
		}
				
		public void onGet(TasksDto dto) {
			super.onGet(dto);
			// Stored before the wrapper posts completion, so onComplete's success path can read
			// it.
			resultDto = dto;
		}
		
		/**
		 * On failure, set the message specific to this task type.
		 */
		public void onFailure() {
			super.onFailure();
			setMsgFromCallback(R.string.send_to_tasks_job_update_task_fail);
		}
	}
	
}
