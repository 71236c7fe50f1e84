package com.prilenex.android.tasks.job;

import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.callback.TasksCallbackImpl;
import com.prilenex.android.tasks.ui.CreateManyTasksUiCallback;
import com.prilenex.android.tasks.ui.UiCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import net.evvonor.R;

/**
 * A Job to create and send a number of Tasks (and possibly Projects)  to the cloud.
 */
public class CreateManyTasksJob extends TasksJob {
	
	// drops here after the job is done
	private HashMap<String, TasksDto> passDtoMap;
	/**
	 * Keyed by topic id, so a second result with the same id replaces the first.
	 */
	private HashMap<String, TasksDto> failDtoMap;

	private HashMap<String, TasksDto> dataDtoMap;
	private CreateManyTasksUiCallback jobUiContract; //the display callback
	
	private int total = 0; //total number of Topic Dtos to Create
	private int masterKey = 0; //the masterKey for the dialog.
	
	/**
	 * Holds one count per item to create. It reaches zero only after every request has reported
	 * back through onComplete.
	 */
	private final CountDownLatch cdl;
	
	/**
	 * Constructs a new CreateManyTasksJob.
	 * @param createManyJobUiContract
	 * @param newManyTasksDataDtoMap
	 * @param newPassDto
	 * @param newFailDto
	 * @param tasksService
	 */
	public CreateManyTasksJob(UiCallback createManyJobUiContract, HashMap<String, TasksDto> newManyTasksDataDtoMap,
			HashMap<String, TasksDto> newPassDto, HashMap<String, TasksDto> newFailDto, UriTasksService tasksService) {
		super(createManyJobUiContract, null, tasksService);
		// The caller's maps are copied, so results added here never change the maps passed in. The
		// TasksDto values inside are shared, not copied.
		dataDtoMap = new HashMap<String, TasksDto>(newManyTasksDataDtoMap);
		passDtoMap = new HashMap<String, TasksDto>(newPassDto);
		failDtoMap = new HashMap<String, TasksDto>(newFailDto);
		this.jobUiContract = (CreateManyTasksUiCallback)createManyJobUiContract;
		total = newManyTasksDataDtoMap.size();		
		cdl = new CountDownLatch(total);
		setDescription(R.string.send_to_tasks_job_create_task);
	}
	
	/**
	 * 
	 * @return the HashMap containing the Tasks/Projects that passed to be sent back for the dialog
	 */
	public HashMap<String, TasksDto> getPassDtoMap(){
		return passDtoMap;
	}
	
	/**
	 * 
	 * @return the HashMap containing the Tasks/Projects that failed to be sent back for the dialog
	 */
	public HashMap<String, TasksDto> getFailDtoMap(){
		return failDtoMap;
	}
	
	@Override
	/**
	 * Creates a Tasks Callback to eventually call the service in order to create a Task.
	 */
	public void run() {
		Iterator<TasksDto> it = dataDtoMap.values().iterator();
		while (it.hasNext()){
			final TasksDto requestDto = it.next();
			// setCallback wraps this callback and stores the wrapper in callback, which the next
			// line reads. Each request therefore keeps its own wrapper.
			setCallback(callback =  new TasksCallbackImpl(App.TasksItemDtoType.TASK) {
				
				// The request's topic id is put on the reply first, because the pass map below is
				// keyed by it.
				@Override
				public void onGet(TasksDto dto) {
					// todo: Dto returned from successful callback should contain the temporary JID/TOPIC ID for state 
					// manager's map access. We'll add it there for now.
					dto.set_x_mj_topic_id(requestDto.get_x_mj_topic_id());
					super.onGet(dto);
					passDtoMap.put(dto.get_x_mj_topic_id(), dto);
				}
				
				@Override
				public void onNetworkFailure() {
					super.onNetworkFailure();
					failDtoMap.put(requestDto.get_x_mj_topic_id(), requestDto);
				}
				
				@Override
				public void onItemNotFound() {
					super.onItemNotFound();
					failDtoMap.put(requestDto.get_x_mj_topic_id(), requestDto);
				}
				
				@Override
				public void onPermissionDenied() {
					super.onPermissionDenied();
					failDtoMap.put(requestDto.get_x_mj_topic_id(), requestDto);
				}
			});
			tasksService.createNewTask(requestDto, callback);
		}
		// With nothing to send, no callback ever fires, so completion starts here. The latch is
		// already at zero, so the job finishes at once.
		if (dataDtoMap.isEmpty()){
			onComplete();
		}
	}	

	/**
	 * Sends results back to UI
	 */
	@Override
	public void onComplete(){
		cdl.countDown();
		// This is the count of completed items. For example, total 5 with 3 left gives 2, passed
		// as 2 and 5.
		long val = total - cdl.getCount();
		if (jobUiContract.getContext() != null){
			String progStatus = jobUiContract.getContext().getString(R.string.tasks_create_many_task_progress);
			progStatus = String.format(progStatus, val, total);
			jobUiContract.updateBusyDialogWithProgressStatus(progStatus, val);
		}
		// Only the last completion chooses between the retry dialog and the done callback. Earlier
		// ones only update progress.
		if (cdl.getCount() <= 0){
			super.onComplete();
			if (!failDtoMap.isEmpty()){
				jobUiContract.showCMTJRetryDialog(this);
			}
			else {
				jobUiContract.onCreateManyTasksJobComplete(this);
			}
		}
	}
}
