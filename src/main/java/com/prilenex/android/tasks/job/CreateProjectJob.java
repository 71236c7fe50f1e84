/*
 * Asks the tasks service to create a project, named by the given dto's containing project name,
 * and reports the outcome to a CreateProjectUiCallback. The constructor hands
 * CreateProjectCallback to setCallback, whose wrapper records success or failure and then posts to
 * the completion handler, which calls onComplete. onComplete reads that flag to pick the success
 * or failure notice.
 */
package com.prilenex.android.tasks.job;

import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.callback.TasksCallbackImpl;
import com.prilenex.android.tasks.ui.CreateProjectUiCallback;
import com.prilenex.android.tasks.ui.UiCallback;

import net.evvonor.R;

public class CreateProjectJob extends TasksJob {

	private CreateProjectCallback createProjectCallback  = new CreateProjectCallback();
	
	public CreateProjectJob(UiCallback createProjectJobUiContract, TasksDto dto, UriTasksService tasksService){
		super(createProjectJobUiContract, dto, tasksService);
		setCallback(createProjectCallback);
		setDescription(R.string.send_to_tasks_job_create_project);	
	}
	
	@Override
	public void run() {
		// The service gets the wrapped callback field, not createProjectCallback itself, so
		// completion is signalled; dto must be non-null here.
		tasksService.createNewProject(dto.getContainingProjectName(), callback);
	}
	
	@Override
	public void onComplete(){
		super.onComplete();
		// Cast without a null check, so a CreateProjectUiCallback must be attached when the job
		// completes.
		CreateProjectUiCallback uiContract = (CreateProjectUiCallback)getUiCallback();
		boolean result = getSucceeded();
		if (result) {			
			uiContract.onCreateProjectSuccess(this);	
		}
		else {
			uiContract.onCreateProjectFailure(this);
		}		
	}
	
	public TasksDto getResultDto(){
		// Stays null until onGet has run, for example after a failed request.
		return createProjectCallback.resultDto;
	}
	
	public class CreateProjectCallback extends TasksCallbackImpl {
		
		TasksDto resultDto;
		
		public CreateProjectCallback() {
			super(App.TasksItemDtoType.TASK);
		}
		
		/** 
		 * Holds on to the resulting TasksDto of a network request.
		 */
		public void onGet(TasksDto dto) {
			super.onGet(dto);
			// The wrapper posts the completion message only after this returns, so onComplete and
			// getResultDto see the stored dto.
			resultDto = dto;
		}
		
		/**
		 * On failure, set the message specific to this task type.
		 */
		public void onFailure() {
			super.onFailure();
			setMsgFromCallback(R.string.send_to_tasks_job_create_project_fail);
		}
	}	
}
