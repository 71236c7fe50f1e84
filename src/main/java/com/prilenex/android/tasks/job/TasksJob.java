/*
 * Base for jobs that make tasks-service requests. setCallback wraps a job-specific callback so
 * each result path sets the shared succeeded flag and posts to completeHandler, which then calls
 * onComplete; subclasses pass the wrapped callback field to the service. Successful results run
 * the inner callback on a new thread before posting, while failures run it on the calling thread.
 * onBegin and onComplete forward to the UI callback's job hooks when one is attached.
 */
package com.prilenex.android.tasks.job;

import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.callback.TasksCallback;
import com.prilenex.android.tasks.ui.UiCallback;

import java.util.ArrayList;

public abstract class TasksJob extends Job {
	protected TasksCallback callback;
	/**
	 * Null for jobs that issue several requests.
	 */
	final TasksDto dto;
	final UriTasksService tasksService;

	protected boolean succeeded;
	/**
	 * Holds a string resource id naming the current step.
	 */
	int description;
	
	public TasksJob(UiCallback tasksJobUiContract, TasksDto dto, UriTasksService tasksService) {
		super(tasksJobUiContract);
		this.dto = dto;
		this.tasksService = tasksService;
	}
	
	/**
	 * Wrapper around cbk onXX calls to signal completion to job.
	 * @param cbk real call back to wrapping setCallback call
	 */
	protected final void setCallback(final TasksCallback cbk) {
		
		callback =  new TasksCallback(){
			@Override
			public App.TasksItemDtoType getType() {
				return cbk.getType();
			}

			@Override
			public void onGet(final TasksDto dto) {
				// Set before the worker starts, so onComplete, which runs only after the posted
				// message, sees true.
				setSucceeded(true);
				// run the callback on a separate thread so the calling thread can return on large responses
				new Thread() {
					@Override
					public void run() {
						cbk.onGet(dto);
						// Posted only after the inner onGet returns, so anything it stores is in
						// place when onComplete runs.
						completeHandler.sendEmptyMessage(0);
					}
				}.start();
				
			}
			
			@Override
			public void onGet(final ArrayList<TasksDto> dtoList) {
				setSucceeded(true);
				// run the callback on a separate thread so the calling thread can return on large responses
				new Thread() {
					@Override
					public void run() {
						cbk.onGet(dtoList);
						completeHandler.sendEmptyMessage(0);
					}
				}.start();
				
			}
			
			@Override
			public void onFailure() {
				// The inner handler runs first, then the flag is cleared and completion posted;
				// all four failure paths keep this order.
				cbk.onFailure();
				setSucceeded(false);
				completeHandler.sendEmptyMessage(0);					
			}
			
			@Override
			public void onNetworkFailure() {
				cbk.onNetworkFailure();
				setSucceeded(false);
				completeHandler.sendEmptyMessage(0);					
			}
			
			@Override
			public void onItemNotFound() {
				cbk.onItemNotFound();
				setSucceeded(false);
				completeHandler.sendEmptyMessage(0);					
			}
			
			@Override
			public void onPermissionDenied() {
				cbk.onPermissionDenied();
				setSucceeded(false);
				completeHandler.sendEmptyMessage(0);					
			}
			
			@Override
			public void setMsgFromCallback(int resourceId) {
				// Message and item-count calls only forward and never signal completion.
				cbk.setMsgFromCallback(resourceId);
			}

			@Override
			public int getMsgFromCallback() {
				return cbk.getMsgFromCallback();
			}
		
			@Override
			public void setTotalItems(int items) {
				cbk.setTotalItems(items);
			}
			
			@Override
			public int getTotalItems() {
				return cbk.getTotalItems();
			}
		};
	}
	
	public TasksCallback getCallback(){
		return callback;
	}
	
	public void setDescription(int desription){
		this.description = desription;
	}
	
	public int getDescription(){
		return description;
	}
	
	public void setSucceeded(boolean flag){
		succeeded = flag;
	}
	
	public boolean getSucceeded(){
		return succeeded;
	}

	@Override
	public void onBegin() {
		UiCallback uiContract  = getUiCallback();
		if (uiContract != null) {
			uiContract.onJobBegin(this);
		}
	}
	
	@Override
	public void onComplete() {
		UiCallback uiContract  = getUiCallback();
		if (uiContract != null) {
			uiContract.onJobComplete(this);
		}
	}

}
