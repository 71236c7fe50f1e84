package com.prilenex.android.tasks.job;

import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.callback.TasksCallbackImpl;
import com.prilenex.android.tasks.ui.ListUsersUiCallback;
import com.prilenex.android.tasks.ui.UiCallback;

import java.util.ArrayList;

import net.evvonor.R;

public class ListUsersJob extends TasksJob {
	
	private ListUsersCallback listUsersCallback = new ListUsersCallback();
	/**
	 * This callback is used unwrapped, so the current-user step never posts completion itself.
	 * Only the list fetch through callback does.
	 */
	private CurrentUserCallback currentUserCallback = new CurrentUserCallback();
	
	public ListUsersJob(UiCallback listUsersJobUiContract, TasksDto dto, UriTasksService tasksService) {
		super(listUsersJobUiContract, dto, tasksService);
		setCallback(listUsersCallback);
		setDescription(R.string.send_to_tasks_job_current_user);
	}
	
	@Override
	public void run() {
		//get the current user first then follow with the full list
		tasksService.getDataFromServer(App.TasksItemDtoType.USER, "CURRENT_USER", currentUserCallback);
	}
	

	private class CurrentUserCallback extends TasksCallbackImpl {
		
		public CurrentUserCallback() {
			super(App.TasksItemDtoType.USER);
		}
		
		/** 
		 * Stores the retrieved current user and continues with the full list fetch.
		 */
		public void onGet(TasksDto currentUserDto) {
			super.onGet(currentUserDto);
			
			TasksUtil.setCurrentUser(currentUserDto);
			// Switches the job description so the second phase can be shown.
			setDescription( R.string.send_to_tasks_job_build_user_list);
			
			// The second request goes through the wrapped callback, and its completion drives
			// onComplete.
			tasksService.getDataFromServer(App.TasksItemDtoType.USER, null, callback);
		}
		
		/**
		 * On failure, set the message specific to this task type.
		 */
		public void onFailure() {
			// Failures of the first step are forwarded to the wrapped callback, so the job still
			// completes once, as a failure.
			setMsgFromCallback(R.string.send_to_tasks_job_current_user_fail);
			callback.onFailure();
		}
		
		/**
		 * A timeout is reported as a network failure.
		 */
		public void onHttpTimeout() {
			callback.onNetworkFailure();
		}
		
		public void onNetworkFailure() {
			callback.onNetworkFailure();
		}
	}

	private class ListUsersCallback extends TasksCallbackImpl {
		
		public ListUsersCallback() {
			super(App.TasksItemDtoType.USER);
		}
		
		/** 
		 * Holds on to the resulting TasksDto of a network request and saves the list for cache.
		 * Add the currentUser as first user in the list.
		 */
		public void onGet(ArrayList<TasksDto> dtoList) {
			
			// Depends on the current user stored by the first step. It is inserted before caching,
			// so the cache holds it at index 0.
			dtoList.add(0, TasksUtil.getCurrentUser());
			super.onGet(dtoList);
			
			TasksUtil.setCacheList(App.TasksItemDtoType.USER, dtoList);
		}
		
		/**
		 * On failure, set the message specific to this task type.
		 */
		public void onFailure() {
			super.onFailure();
			setMsgFromCallback(R.string.send_to_tasks_job_build_user_list_fail);
		}
	}
	
	@Override
	public void onComplete(){
		ListUsersUiCallback uiContract = (ListUsersUiCallback)getUiCallback();
		// A missing UI callback gets one more chance after one second, and the completing thread
		// blocks for that time. If it is still null, nothing is reported.
		if (uiContract == null) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {}
		}
		uiContract = (ListUsersUiCallback)getUiCallback();
		if (uiContract != null) {
			boolean result = getSucceeded();
			if (result) {			
				uiContract.onListUsersSuccess(this);	
			}
			else {
				uiContract.onListUsersFailure(this);
			}
			super.onComplete();
		}		
	}
}
