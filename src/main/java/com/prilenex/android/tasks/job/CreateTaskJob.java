/*
 * Sends one task dto to the tasks service for creation and tells a CreateTaskUiCallback whether it
 * worked. CreateTaskCallback, wrapped by setCallback, keeps the server's returned dto for
 * getResultDto and sets a failure message. The wrapper sets the success flag and posts completion,
 * which runs onComplete.
 */
package com.prilenex.android.tasks.job;

import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.callback.TasksCallbackImpl;
import com.prilenex.android.tasks.ui.CreateTaskUiCallback;
import com.prilenex.android.tasks.ui.UiCallback;

import net.evvonor.R;

public class CreateTaskJob extends TasksJob {

	private CreateTaskCallback createTaskCallback  = new CreateTaskCallback();
	
	public CreateTaskJob(UiCallback createTaskJobUiContract, TasksDto dto, UriTasksService tasksService){
		super(createTaskJobUiContract, dto, tasksService);
		setCallback(createTaskCallback);
		setDescription(R.string.send_to_tasks_job_create_task);
	}
	
	@Override
	public void run() {
		// Passes the wrapped callback field, so the success flag and completion message are
		// handled by the wrapper.
		tasksService.createNewTask(dto, callback);
	}
	
	@Override
	public void onComplete(){
		super.onComplete();
		// Cast without a null check, so a CreateTaskUiCallback must be attached when the job
		// completes.
		CreateTaskUiCallback uiContract = (CreateTaskUiCallback)getUiCallback();
		TasksDto resultDto = getResultDto();
		boolean result = getSucceeded();
		if (result) {			
			uiContract.onCreateTaskSuccess(this);	
		}
		else {
			uiContract.onCreateTaskFailure(this);
		}		
	}
	
	public TasksDto getResultDto(){
		// Null until the inner onGet runs, as after any failed request.
		return createTaskCallback.resultDto;
	}
	
	public class CreateTaskCallback extends TasksCallbackImpl {
		
		TasksDto resultDto;
		
		public CreateTaskCallback() {
			super(App.TasksItemDtoType.TASK);
		}
		
		/**
		 * Holds on to the resulting TasksDto of a server reply to a request.
		 */
		public void onGet(TasksDto dto) {
			super.onGet(dto);
			// Stored before the wrapper posts completion, so onComplete can already read it.
			resultDto = dto;
		}
		
		/**
		 * On failure, set the message specific to this task type.
		 */
		public void onFailure() {
			super.onFailure();
			setMsgFromCallback(R.string.send_to_tasks_job_create_task_fail);
		}
	}
}
