/*
 * Fetches the server copy of each node in fetchNodes with one request per key, gathers the
 * returned dtos, marks each with its changes against the local node, and hands the list to a
 * FetchTasksUiCallback. A latch sized to the node count counts completions, and only the last one
 * reports, so the UI gets a single result after every request has answered. The reported outcome
 * follows the success flag as last set by any request.
 */
package com.prilenex.android.tasks.job;

import android.net.Uri;

import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.callback.TasksCallbackImpl;
import com.prilenex.android.tasks.ui.FetchTasksUiCallback;
import com.prilenex.android.tasks.ui.UiCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.evvonor.R;

public class FetchTasksJob extends TasksJob {

	private Map<String, NodeModel> fetchNodes;
	private ArrayList<TasksDto> dataDtoList = new ArrayList<TasksDto>();
	private final Uri mapUri;
	private CountDownLatch latch;
	
	public FetchTasksJob(Map<String, NodeModel> fetchNodes, UiCallback jobUiContract, UriTasksService tasksService, Uri mapUri) {
		super(jobUiContract, null, tasksService);
		this.fetchNodes = fetchNodes;
		this.mapUri = mapUri;	
		setDescription(R.string.send_to_tasks_job_build_task_list);
	}

	@Override
	public void run() {
		// The latch is made here, so onComplete relies on run having been called first.
		latch = new CountDownLatch(fetchNodes.size());
		// With no nodes the latch starts at zero, countDown leaves it there, and onComplete
		// reports success with an empty list.
		if (fetchNodes.isEmpty()) {
			setSucceeded(true);
			completeHandler.sendEmptyMessage(0);
		}
		//todo: this should either be a fun(ids) that supports a list or use a set of futures
		Iterator<String> it = fetchNodes.keySet().iterator();
		while (it.hasNext()) {
			// setCallback overwrites the callback field with a wrapper around this inner callback,
			// so each request below gets its own wrapper.
			setCallback(callback = new TasksCallbackImpl(App.TasksItemDtoType.TASK){

				@Override
				public void onGet(TasksDto dto) {
					super.onGet(dto);
					// Runs on the wrapper's worker thread, before that request's completion is
					// posted.
					dataDtoList.add(dto);
				}
				
				@Override
				public void onGet(ArrayList<TasksDto> dtoList) {
					super.onGet(dtoList);
					dataDtoList.addAll(dtoList);
				}
				
				@Override
				public void onFailure() {
					super.onFailure();
					setMsgFromCallback(R.string.send_to_tasks_job_build_task_list_fail);
				}
			});
			// Each key is used as the id of the task to fetch.
			tasksService.getOneTask(true, it.next(), callback);			
		}
	}

	@Override
	public void onComplete() {	
		latch.countDown();
		FetchTasksUiCallback uiContract = (FetchTasksUiCallback) getUiCallback();
		// Acts only on the final completion: with three nodes, the first two calls just count down
		// and return.
		if (uiContract != null && latch.getCount() == 0l){
			if(getSucceeded()){
				TasksDto originalDto;
				for (TasksDto dto : dataDtoList) {
					// The local node is found by the returned dto's id, so fetchNodes keys must
					// match server task ids.
					originalDto = new TasksDto(fetchNodes.get(dto.getId()));
					dto.setChangeMask(originalDto.getChanges(dto));
				}
				uiContract.onFetchTasksSuccess(dataDtoList);
			}
			else {
				uiContract.onFetchTasksFailure(this);
			}
			super.onComplete();
		}
	}
	
	public Uri getMapReference(){
		return mapUri;
	}	

}
