/*
 * Requests the full project list from the tasks service, caches it through TasksUtil, and reports
 * success or failure to a ListProjectsUiCallback. ListProjectsCallback keeps the list and sets a
 * failure message, while the TasksJob wrapper around it sets the success flag and posts
 * completion, which runs onComplete here.
 */
package com.prilenex.android.tasks.job;

import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.callback.TasksCallbackImpl;
import com.prilenex.android.tasks.ui.ListProjectsUiCallback;
import com.prilenex.android.tasks.ui.UiCallback;

import java.util.ArrayList;

import net.evvonor.R;

public class ListProjectsJob extends TasksJob {
	
	private ListProjectsCallback listProjectsCallback = new ListProjectsCallback();
	
	public ListProjectsJob(UiCallback listProjectsJobUiContract, TasksDto dto, UriTasksService tasksService) {
		super(listProjectsJobUiContract, dto, tasksService);
		setCallback(listProjectsCallback);
		setDescription(R.string.send_to_tasks_job_build_project_list);
	}
	
	@Override
	public void run() {
		// A null id asks for every project, rather than one item.
		tasksService.getDataFromServer(App.TasksItemDtoType.PROJECT, null, callback);
	}
	
	private class ListProjectsCallback extends TasksCallbackImpl {
		
		/**
		 * Null until a list arrives.
		 */
		ArrayList<TasksDto> resultListDto;
		
		public ListProjectsCallback() {
			super(App.TasksItemDtoType.PROJECT);
		}
		
		/** 
		 * Holds on to the resulting TasksDto of a network request and saves the list for cache.
		 */
		public void onGet(ArrayList<TasksDto> dtoList) {
			super.onGet(dtoList);
			resultListDto = dtoList;
			// The cache is filled before the wrapper posts completion, so the UI can read it from
			// onListProjectsSuccess.
			TasksUtil.setCacheList(App.TasksItemDtoType.PROJECT, dtoList);
		}
		
		/**
		 * On failure, set the message specific to this task type.
		 */
		public void onFailure() {
			super.onFailure();
			setMsgFromCallback(R.string.send_to_tasks_job_build_project_list_fail);
		}
		
		public ArrayList<TasksDto> getResultListDto() {
			return resultListDto;
		}
	}
	
	@Override
	public void onComplete(){
		ListProjectsUiCallback uiContract = (ListProjectsUiCallback)getUiCallback();
		// Without an attached UI callback nothing is reported, not even the general onJobComplete
		// from super.onComplete.
		if (uiContract != null) {
			boolean result = getSucceeded();
			if (result) {			
				uiContract.onListProjectsSuccess(this);	
			}
			else {
				uiContract.onListProjectsFailure(this);
			}
			// Runs after the specific notice, the reverse of the create and update jobs, which
			// call it first.
			super.onComplete();
		}		
	}
}
