/*
 * Presenter for a task edit screen: it keeps the task being edited, a baseline copy for change
 * detection and an optional sorted list of subtopics, all taken from the launching Intent. Label
 * clicks open picker dialogs, and save, create-project and list requests become jobs that show a
 * busy dialog while they run and report back through the callback methods here. Jobs in flight
 * live in a static set shared by all instances, so list jobs are not started twice. The target is
 * null while the activity is paused, and a finish requested then is stored in onComplete and run
 * by register once a target returns. registerAllDialogs must run before any handler that touches a
 * dialog field.
 */
package com.prilenex.android.tasks.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.job.CreateManyTasksJob;
import com.prilenex.android.tasks.job.CreateProjectJob;
import com.prilenex.android.tasks.job.CreateTaskJob;
import com.prilenex.android.tasks.job.Job;
import com.prilenex.android.tasks.job.ListProjectsJob;
import com.prilenex.android.tasks.job.ListUsersJob;
import com.prilenex.android.tasks.job.TasksJob;
import com.prilenex.android.tasks.job.UpdateTaskJob;
import com.prilenex.android.tasks.ui.CreateManyTasksUiCallback;
import com.prilenex.android.tasks.ui.CreateProjectUiCallback;
import com.prilenex.android.tasks.ui.CreateTaskUiCallback;
import com.prilenex.android.tasks.ui.ListProjectsUiCallback;
import com.prilenex.android.tasks.ui.ListUsersUiCallback;
import com.prilenex.android.tasks.ui.UiCallback;
import com.prilenex.android.tasks.ui.UpdateTaskUiCallback;
import com.prilenex.android.tasks.views.DialogBusy;
import com.prilenex.android.tasks.views.DialogConfirmDelete;
import com.prilenex.android.tasks.views.DialogConfirmExit;
import com.prilenex.android.tasks.views.DialogDueDate;
import com.prilenex.android.tasks.views.DialogNewProject;
import com.prilenex.android.tasks.views.DialogProgress;
import com.prilenex.android.tasks.views.DialogProjectList;
import com.prilenex.android.tasks.views.DialogRetry;
import com.prilenex.android.tasks.views.DialogStartDate;
import com.prilenex.android.tasks.views.DialogUserGallery;
import com.prilenex.android.tasks.views.DialogUserList;
import com.prilenex.android.tasks.views.ITaskView;
import com.prilenex.android.tasks.views.ViewSubtopics;
import com.prilenex.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.evvonor.R;

public class TaskPresenter implements ITaskPresenter, UiCallback, ListProjectsUiCallback,
        ListUsersUiCallback, UpdateTaskUiCallback, CreateTaskUiCallback, CreateProjectUiCallback, CreateManyTasksUiCallback {

	/**
	 * Shared by every presenter instance; onJobBegin adds and onJobComplete removes, and the
	 * list-job lookups scan it to avoid starting a second list job of the same kind.
	 */
	public static Set<Job> jobs = new HashSet<Job>();
    /**
     * Passed unchanged to every job built here; nothing in this class assigns it.
     */
    public static UriTasksService tasksService;

    /**
     * Intent extra keys: setData reads the INITIAL, ORIGINAL and SELECTED keys, and finishTarget
     * writes the RESULT keys and echoes SELECTED_NODE_MAP_ID back.
     */
    private static final String ORIGINAL_SN_DTO = "ORIGINAL_SN_DTO";
    private static final String RESULT_SN_DTO = "RESULT_SN_DTO";
    private static final String INITIAL_SN_DTO = "INITIAL_SN_DTO";
	private static final String SELECTED_NODE_MAP_ID = "SELECTED_NODE_MAP_ID";
	private static final String INITIAL_SUBNODES_DTO_LIST = "INITIAL_SUBNODES_DTO_LIST";
	private static final String RESULT_SUBNODES_DTO_LIST = "RESULT_SUBNODES_DTO_LIST";

    /**
     * Null between onTargetPause and onTargetResume; callbacks that need the activity check it
     * first.
     */
    private ITaskTarget target;
    private TasksDto currentDto;
    /**
     * Baseline that getTaskDtoChanges diffs currentDto against.
     */
    private TasksDto originalDto = null;
    /**
     * Sorted in setData, so the integer keys of selectedSubNodesMap are indexes into the sorted
     * order; both are set together, so the map is non-null whenever this list is.
     */
    private ArrayList<TasksDto> subNodesList = null;
    private HashMap<Integer, Object> selectedSubNodesMap = null;
    /**
     * Captured from the first Intent only and returned unchanged in every success result.
     */
    private String selectedNodeMapId = null;

    /**
     * Dialogs added through registerDialog; each gets pause and resume notifications from the
     * target lifecycle methods.
     */
    private HashMap<TasksUtil.UiDialogTag, ITaskView> dialogMap = new HashMap<TasksUtil.UiDialogTag, ITaskView>();
    /**
     * At most one pending finish; a second deferred finishTarget before register replaces the
     * first.
     */
    private Runnable onComplete = null;

    private DialogBusy dialogBusy;
    private DialogConfirmDelete dialogConfirmDelete;
    private DialogConfirmExit dialogConfirmExit;
    private DialogDueDate dialogDueDate;
    public DialogNewProject dialogNewProject;
    private DialogProgress dialogProgress;
    private DialogProjectList dialogProjectList;
    private DialogRetry dialogRetry;
    private DialogStartDate dialogStartDate;
    private DialogUserGallery dialogUserGallery;
    private DialogUserList dialogUserList;

    /**
     * Dialogs are not created here, so their fields stay null until registerAllDialogs runs.
     */
    public TaskPresenter(ITaskTarget target) {
        this.target = target;
    }

    /**
     * Each dialog is built with this presenter; the busy dialog also receives the current target.
     */
    @Override
    public void registerAllDialogs() {
        dialogUserList = new DialogUserList(this);
        dialogProjectList = new DialogProjectList(this);
        dialogStartDate = new DialogStartDate(this);
        dialogDueDate = new DialogDueDate(this);
        dialogUserGallery = new DialogUserGallery(this);
        dialogNewProject = new DialogNewProject(this);
        dialogRetry = new DialogRetry(this);
        dialogProgress = new DialogProgress(this);
        dialogConfirmExit = new DialogConfirmExit(this);
        dialogConfirmDelete = new DialogConfirmDelete(this);
        dialogBusy = new DialogBusy(this, target);
        
        Logger.log("TaskPresenterForm", "Intantiated & Registered Dialogs with presenter ... " + hashCode());
    }

    public synchronized ITaskTarget getTarget() {
        return target;
    }
    
    /**
     * The code argument is ignored; this returns the same single target as the no-argument form.
     */
    public synchronized ITaskTarget getTarget(String code) {
    	return target;
    }

    /**
     * The code argument is ignored; any call clears the one target.
     */
    public synchronized void deRegister(String code) {
        target = null;
    }

    /**
     * Runs a finish that was deferred while no target was registered, then clears it so it runs
     * once.
     */
    public synchronized void register(String code, ITaskTarget target) {
        this.target = target;

        if (this.target != null && this.onComplete != null) {
            this.onComplete.run();
            this.onComplete = null;
        }
    }

    /**
     * A second dialog with the same tag replaces the earlier one.
     */
    public synchronized void registerDialog(TasksUtil.UiDialogTag tag, ITaskView dialog) {
        this.dialogMap.put(tag, dialog);
    }

    /**
     * Deregisters before notifying dialogs, so job callbacks arriving during the pause see a null
     * target and skip UI work.
     */
    public void onTargetPause(String code) {
        this.deRegister(code);
        for (ITaskView i : this.dialogMap.values()) {
            i.onOwnerActivityPause();
        }
    }

    public void onTargetResume(String code, ITaskTarget target) {
        this.register(code, target);
        for (ITaskView i : this.dialogMap.values()) {
            i.onOwnerActivityResume(target);
        }
    }

    /**
     * Both jobs run in the background with no busy dialog; each starts only if its cache is empty
     * and no job of that kind is already in the jobs set.
     */
    @Override
    public void startInitialJobs() {
        // issue initial background jobs to populate TasksUtil caches ...
        if (TasksUtil.cacheIsEmpty() && this.getProjectListJob() == null) {
            buildList(App.TasksItemDtoType.PROJECT, false);
        }

        if (TasksUtil.userCacheIsEmpty() && this.getUserListJob() == null) {
            buildList(App.TasksItemDtoType.USER, false);
        }
    }

    /**
     * Three cases: cached users open the list at once; a running user-list job is brought to the
     * foreground so its busy dialog shows; otherwise a new foreground job starts and
     * onListUsersSuccess opens the list when it finishes.
     */
    @Override
    public void assigneeLabelOnClick() {
	    if (!TasksUtil.userCacheIsEmpty()) {
		    dialogUserList.newInstance(target);
	    } else {
		    Job userListJob = getUserListJob();
		    if (userListJob != null) {
			    sendToForeground(userListJob);
		    } else {
			    buildList(App.TasksItemDtoType.USER, true);
		    }
	    }
    }

    /**
     * Same three cases as the assignee label, using the project cache and the project-list job.
     */
    @Override
    public void projectLabelOnClick() {
	    if (!TasksUtil.cacheIsEmpty()) {
		    dialogProjectList.newInstance(target);
	    } else {
		    Job listProject = getProjectListJob();
		    if (listProject != null) {
			    sendToForeground(listProject);
		    } else {
			    buildList(App.TasksItemDtoType.PROJECT, true);
		    }
	    }
    }

    @Override
    public void startDateLabelOnClick() {
        dialogStartDate.newInstance(target);
    }

    @Override
    public void dueDateLabelOnClick() {
        dialogDueDate.newInstance(target);
    }

    @Override
    public void progressLabelOnClick() {
        dialogProgress.newInstance(target);
    }

    @Override
    public void subtopicsLabelOnClick() {
        ViewSubtopics.toggleSubTopics(target);
    }

    /**
     * Confirming finishes with succeeded false, so the result is RESULT_CANCELED and originalDto
     * is not put in the Intent.
     */
    @Override
    public void onBackPressed() {
	    DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			    finishTarget(false, originalDto);
		    }
	    };

	    dialogConfirmExit.newInstance(target, okButtonClickListener);
    }

    /**
     * Confirming finishes as a success with a null DTO, so the caller gets RESULT_OK with a null
     * RESULT_SN_DTO extra.
     */
    @Override
    public void deleteMenuOnClick() {
	    DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			    finishTarget(true, null);
		    }
	    };

	    dialogConfirmDelete.newInstance(target, okButtonClickListener);
    }
    
    public void setData(Intent intent) {
    	// Only the first Intent sets this, so a later Intent cannot change the id returned in the
    	// result.
    	if(this.selectedNodeMapId == null) {
	    	this.selectedNodeMapId = intent.getStringExtra(SELECTED_NODE_MAP_ID);
    	}
		// getExtras is dereferenced without a check, so the Intent must carry extras; without
		// INITIAL_SN_DTO, currentDto keeps its previous value.
		if (intent.getExtras().containsKey(INITIAL_SN_DTO)) {
			this.currentDto = (TasksDto) intent.getSerializableExtra(INITIAL_SN_DTO);
        }
    	
		if (intent.getExtras().containsKey(ORIGINAL_SN_DTO)) {
			this.originalDto = (TasksDto) intent.getSerializableExtra(ORIGINAL_SN_DTO);
        } else {
        	// With no original supplied, the baseline is built from currentDto, so
        	// getTaskDtoChanges initially reports nothing changed.
        	this.originalDto = new TasksDto(this.currentDto);
        }
		
		if (intent.getExtras().containsKey(INITIAL_SUBNODES_DTO_LIST)) {
			this.subNodesList = (ArrayList<TasksDto>) intent.getSerializableExtra(INITIAL_SUBNODES_DTO_LIST);
            if (this.subNodesList != null) {
                // Sorts by TasksDto natural ordering; a new selection map is made on each call,
                // dropping earlier selections.
                Collections.sort(this.subNodesList);
                this.selectedSubNodesMap = new HashMap<Integer, Object>();
            }
        }
    }
    
    public void setData(TasksDto dataDto) {
    	// Stores a new TasksDto built from the argument rather than the argument itself.
    	this.currentDto = new TasksDto(dataDto);
    }

    /**
     * Copies only the fields named by the tag, and paired fields (name with id, date with its
     * string form) together so they stay consistent; other tags are ignored.
     */
    public void setData(TasksDto.Fields field, TasksDto d) {
        switch (field) {
            case NAME:
                this.currentDto.setName(d.getName());
                break;
            case ASSIGNEE_ID:
                this.currentDto.setAssigneeName(d.getAssigneeName());
                this.currentDto.setAssigneeId(d.getAssigneeId());
                break;
            case PROJECT_ID:
                this.currentDto.setContainingProjectName(d.getContainingProjectName());
                this.currentDto.setContainingProjectId(d.getContainingProjectId());
                break;
            case START_DATE:
                this.currentDto.setStartDate(d.getStartDate());
                this.currentDto.setStartDateAsString(d.getStartDateAsString());
                break;
            case DUE_DATE:
                this.currentDto.setDueDate(d.getDueDate());
                this.currentDto.setDueDateAsString(d.getDueDateAsString());
                break;
            case PROGRESS:
                this.currentDto.setProgress(d.getProgress());
                break;
            default:
                break;
        }
    }

    @Override
    public TasksDto getCurrentDto() {
    	return this.currentDto;
    }

    @Override
    public ArrayList<TasksDto> getSubNodesList() {
    	return this.subNodesList;
    }

    @Override
    public HashMap<Integer, Object> getSelectedSubNodesMap() {
    	return this.selectedSubNodesMap;
    }

	/**
	 * Returns the first ListUsersJob found or null; HashSet order is unspecified, so with several
	 * matches any one may be returned.
	 */
	private Job getUserListJob() {
		Job userListJob = null;
		for (Job j : jobs) {
			if (j instanceof ListUsersJob) {
				userListJob = j;
				break;
			}
		}
		return userListJob;
	}

    private Job getProjectListJob() {
        Job projectListJob = null;
        for (Job j : jobs) {
            if (j instanceof ListProjectsJob) {
                projectListJob = j;
                break;
            }
        }
        return projectListJob;
    }

    /**
     * The job is sent to the foreground or background before execute, so the busy dialog already
     * tracks it when it starts; types other than PROJECT and USER throw IllegalArgumentException.
     */
    @Override
	public void buildList(App.TasksItemDtoType type, boolean inForeground) {
        TasksJob job;
		switch(type) {
		case PROJECT:
			job = new ListProjectsJob(this, new TasksDto(), tasksService);
			break;
		case USER:
			job = new ListUsersJob(this, new TasksDto(), tasksService);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

        if (inForeground) {
            sendToForeground(job);
        } else {
            this.sendToBackground(job);
        }

		job.execute();
    }
    
	@Override
	public Context getContext() {
		// Null while paused, because target is cleared in deRegister.
		return (this.target == null) ? null : this.target.getContext();
	}
	
    /**
     * The project list opens only if this job is still the busy dialog's foreground job, meaning
     * the user is waiting; background runs just fill the cache. Nothing happens while the target
     * is null.
     */
    @Override
    public void onListProjectsSuccess(final ListProjectsJob job) {
        if (this.target != null) {
            if (job.equals(dialogBusy.getForegroundJob())) {
                this.dialogProjectList.newInstance(target);
            }
            Logger.log("SendToTask", App.TasksItemDtoType.PROJECT + " " +
                    ((Activity) target).getResources().getString(job.getCallback().getMsgFromCallback()) + " At " +
                    TasksUtil.sdfTime.format(new Date()));
        }
    }

    /**
     * Shows the job's message as a toast; any exception while building or showing it is logged
     * rather than thrown.
     */
    @Override
    public void onListProjectsFailure(ListProjectsJob job) {
        if (this.target != null) {
            try {
                Toast.makeText((Activity) this.target,
                        ((Activity) this.target).getResources().getString(job.getCallback().getMsgFromCallback()),
                        Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
                Logger.log("SendToTask", "onListProjectsFailure" + "\n" + e.getMessage());
            }
        }
    }

	/**
	 * Like the project case, and the target is also told that users are loaded.
	 */
	@Override
	public void onListUsersSuccess(final ListUsersJob job) {
        if (this.target != null) {
            if (job.equals(dialogBusy.getForegroundJob())) {
                this.dialogUserList.newInstance(target);
            }
            this.target.onListUsersCompleted();
            Logger.log("SendToTask", App.TasksItemDtoType.USER + " " +
                    ((Activity) target).getResources().getString(job.getCallback().getMsgFromCallback()) + " At " +
                    TasksUtil.sdfTime.format(new Date()));
        }
    }

    @Override
    public void onListUsersFailure(ListUsersJob job) {
        if (this.target != null) {
            try {
                Toast.makeText((Activity) this.target,
                        ((Activity) this.target).getResources().getString(job.getCallback().getMsgFromCallback()),
                        Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
                Logger.log("SendToTask", "onListUsersFailure" + "\n" + e.getMessage());
            }
        }
    }

    /**
     * Runs in the foreground with a fresh DTO that carries only the new project name.
     */
    @Override
    public void createNewProject(String projectName) {
        TasksJob job = new CreateProjectJob(TaskPresenter.this, new TasksDto().setContainingProjectName(projectName), tasksService);
        sendToForeground(job);
        job.execute();
    }

    /**
     * target is cast without a null check; the cache and currentDto are updated even when act is
     * null, and only the label update is skipped.
     */
    @Override
    public void onCreateProjectSuccess(CreateProjectJob job) {
        Activity act = (Activity) target;

        // get result dto ...
        TasksDto resDto = job.getResultDto();

        // add new project dto to cache list ...
        TasksUtil.addDtoToListSynchronized(resDto, TasksUtil.getCacheList(App.TasksItemDtoType.PROJECT));

        // re-instantiate so we get new project in list ...
        dialogProjectList = new DialogProjectList(this);

        // set the dtoCurrent ...
        currentDto.setContainingProjectId(resDto.getId());
        // Both id and name come from the server result, so the form shows the name as the service
        // returned it.
        currentDto.setContainingProjectName(resDto.getName());
        if (act != null) {
            // Updates the project label directly, since the project list dialog is not reopened
            // after creation.
            TextView projectView = (TextView) act.findViewById(R.id.tasksForm1Project);
            projectView.setText(currentDto.getContainingProjectName());
        }
    }

    /**
     * Retry reopens the new-project dialog so the name is entered again, rather than resending the
     * failed job; the negative button gets null.
     */
    @Override
    public void onCreateProjectFailure(CreateProjectJob job) {
        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialogNewProject.newInstance(target);
            }
        };
        dialogRetry.newInstance(target, retryListener, null);
    }
    
    /**
     * Valid input with an empty id creates a task, otherwise the task is updated and subtopics are
     * ignored. Example: three sorted subtopics with indexes 0 and 2 selected, where entry 2
     * already has an id, give the map {"1": copy named after entry 0, "0": currentDto}, which goes
     * to a create-many job.
     */
    public void handleTasks() {
        // confirm contains valid info
    	if (tasksBusinessRulesSatisfied(this.currentDto)) {
    		// check to see if we have Add A Task or Edit Task
    		String localTasksId = TasksUtil.cleanString(this.currentDto.getId());
    		// cleanString may return null, so both null and blank count as no id.
    		if (localTasksId == null || "".equalsIgnoreCase(localTasksId.trim())) {
    			// add new task here
    			HashMap<String, TasksDto> dataDtoMap = new HashMap<String, TasksDto>();
    			// A null list means zero iterations, so selectedSubNodesMap is never read when it
    			// is null.
    			int total = (this.subNodesList == null) ? 0 : this.subNodesList.size();
    			for (int i = 0; i < total; i++) {
    				TasksDto subTopicDto = subNodesList.get(i);
    				String subTopicId = subTopicDto.getId();
    				String subTopicNm = subTopicDto.getName();
    				
    				// get subtopics that have been selected
    				if (selectedSubNodesMap.containsKey(i)) {
                        // Selected subtopics that already have an id are skipped, so only new ones
                        // become tasks.
                        if (subTopicId == null || subTopicId.trim().equalsIgnoreCase("")) {
    						// create new task here ..
    						TasksDto subTaskDto = new TasksDto(currentDto);
    						subTaskDto.setName(subTopicNm);

                            // Each subtask inherits every field of currentDto except its name and
                            // this topic id.
                            subTaskDto.set_x_mj_topic_id(subTopicDto.get_x_mj_topic_id());
                            // sub-topic keys are indexed from 1
                            // master topic key is 0, i is from 0,1,2 ...
                            dataDtoMap.put("" + (i + 1), subTaskDto);
    					}
    				}
    			}
    			
    			// The master task is added only when at least one subtask exists; otherwise a
    			// single CreateTaskJob runs instead.
    			if (!dataDtoMap.isEmpty()) {
					dataDtoMap.put("" + 0, this.currentDto);

					// The first run starts with empty pass and fail maps.
					HashMap<String, TasksDto> passDtoMap = new HashMap<String, TasksDto>();
    				HashMap<String, TasksDto> failDtoMap = new HashMap<String, TasksDto>();
    				runCreateManyTasksJob(dataDtoMap, passDtoMap, failDtoMap);
    			}
    			else {
    				// no subtopics selected ... Run Create Task here ...
    				// build initial job to call service
    				TasksJob job = new CreateTaskJob(TaskPresenter.this, this.currentDto, tasksService);

    				// send job to foreground ...
    				sendToForeground(job);

    				// run job ...
    				job.execute();
    			}
    		}
    		else {
    			// update task here we don't care about sub-topics here ...
    			// build initial job to call service
    			TasksJob job = new UpdateTaskJob(TaskPresenter.this, this.currentDto, tasksService);

    			// send job to foreground ...
    			sendToForeground(job);

    			// run job ...
    			job.execute();
    		}
    	}
    }

	/**
	 * The name check comes first, so at most one toast is shown; it casts target to Activity
	 * without a null check.
	 */
	private boolean tasksBusinessRulesSatisfied(TasksDto dto) {
		String taskName = dto.getName();
		boolean pass = true;
		
		// confirm Task has a name
		if (taskName == null || "".equals(taskName.trim())) {
			pass = false;
			Toast.makeText((Activity) this.target,((Activity) this.target).getString(R.string.send_to_task_error_task_name_required) , Toast.LENGTH_SHORT).show();
		}
		// confirm Task has assignee or project information
		else if (!dto.hasAssignee() && !dto.hasProject()) {
			pass = false;
			Toast.makeText((Activity) this.target,((Activity) this.target).getString(R.string.send_to_task_error_no_assignee_project) , Toast.LENGTH_SHORT).show();
		}

		return pass;
	}
	
	/**
	 * Yes reruns only the failed entries as new data and carries the passed ones forward with a
	 * fresh fail map; No finishes with whatever has passed so far.
	 */
	@Override
	public void showCMTJRetryDialog(final CreateManyTasksJob job) {
		DialogInterface.OnClickListener yesBtnClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        runCreateManyTasksJob(job.getFailDtoMap(), job.getPassDtoMap(), new HashMap<String, TasksDto>());
			}
		};
		
		DialogInterface.OnClickListener noBtnClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onCreateManyTasksJobComplete(job);
			}
		};

        dialogRetry.newInstance(target, yesBtnClickListener, noBtnClickListener);
	}
    	
    private void runCreateManyTasksJob(HashMap<String, TasksDto> dataDtoMap, HashMap<String, TasksDto> passDtoMap,
    		HashMap<String, TasksDto> failDtoMap) {
    	// Copies all three maps so each job owns its own, and a retry built from one job's maps
    	// does not share them with that job.
    	HashMap<String, TasksDto> data = new HashMap<String, TasksDto>(dataDtoMap);
    	HashMap<String, TasksDto> pass = new HashMap<String, TasksDto>(passDtoMap);
    	HashMap<String, TasksDto> fail = new HashMap<String, TasksDto>(failDtoMap);
    	CreateManyTasksJob createManyTasksJob = new CreateManyTasksJob(TaskPresenter.this, data, pass, fail, tasksService);
        sendToForeground(createManyTasksJob);
        createManyTasksJob.execute();
    }
    	
	/**
	 * The master is found in the pass map by currentDto's topic id; a null id, or a master that
	 * did not pass, throws IllegalStateException instead of finishing. The returned list holds
	 * every passed DTO, the master included.
	 */
	@Override
	public void onCreateManyTasksJobComplete(CreateManyTasksJob job) {
		HashMap<String, TasksDto> passDtoMap = job.getPassDtoMap();
		
		String masterId = this.currentDto.get_x_mj_topic_id();
        if (masterId != null && passDtoMap.containsKey(masterId)) {

            TasksDto selectedTopicDto = passDtoMap.get(masterId);
            finishTarget(true, selectedTopicDto, new ArrayList<TasksDto>(passDtoMap.values()));
        } else {
            throw new IllegalStateException("Could not find master DTO");
        }
    }
	
    @Override
    public void updateBusyDialogWithProgressStatus(String msg, long value) {
    	dialogBusy.updateDialogBusy(msg, value);
    }

    /**
     * The job's succeeded flag decides the result, so a false flag here still ends as
     * RESULT_CANCELED.
     */
    @Override
    public void onUpdateTaskSuccess(UpdateTaskJob job) {
        finishTarget(job.getSucceeded(), job.getResultDto());
    }
    
    @Override
	public void onUpdateTaskFailure(UpdateTaskJob job) {
		// Retry builds a new job from the present currentDto, not the one the failed job used.
		DialogInterface.OnClickListener taskUpdateRetryPositiveBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	TasksJob job = new UpdateTaskJob(TaskPresenter.this, TaskPresenter.this.currentDto, tasksService);
                sendToForeground(job);
                job.execute();
            }
		 };

		 // Does nothing, leaving the user on the form to edit or retry later.
		 DialogInterface.OnClickListener taskUpdateRetryNegativeBtnListener = new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int item) {
	         }
		 };

		 dialogRetry.newInstance(target,taskUpdateRetryPositiveBtnListener, taskUpdateRetryNegativeBtnListener);
	}
    
    @Override
	public void onCreateTaskSuccess(CreateTaskJob job) {
		finishTarget(job.getSucceeded(), job.getResultDto());
	}
	
    @Override
	public void onCreateTaskFailure(CreateTaskJob job) {
		// As for updates, retry uses the present currentDto and a new job.
		DialogInterface.OnClickListener taskCreateRetryPositiveBtnListener = new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int item) {
				  TasksJob job = new CreateTaskJob(TaskPresenter.this, TaskPresenter.this.currentDto, tasksService);
				  sendToForeground(job);
				  job.execute();
			  }
		 };

		 DialogInterface.OnClickListener taskCreateRetryNegativeBtnListener = new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int item) {
		     	
		     }
		 };

		 dialogRetry.newInstance(target, taskCreateRetryPositiveBtnListener, taskCreateRetryNegativeBtnListener);
	}

	@Override
	public void getTaskDtoChanges(TasksDto dto) {
		// populate change mask with information
        dto.setChangeMask(dto.getChanges(originalDto));
	}

	/**
	 * The busy dialog records the job first, then shows for it, so later checks against the
	 * foreground job match.
	 */
	@Override
	public synchronized void sendToForeground(Job job) {
        dialogBusy.setForegroundJob(job, target);
        dialogBusy.newInstance(target);
    }
    
	/**
	 * The dialog closes only if this job was the foreground one, but the foreground job is cleared
	 * in every case.
	 */
	@Override
	public synchronized void sendToBackground(Job job) {
        if (job.equals(dialogBusy.getForegroundJob())) {
            dialogBusy.destroyDialogBusy();
        }
        dialogBusy.setForegroundJob(null, target);
    }
    
    @Override
    public synchronized void onJobBegin(Job job) {
    	jobs.add(job);
    }

    /**
     * The busy dialog closes only for the foreground job, so finishing a background job leaves
     * another job's dialog open.
     */
    @Override
    public synchronized void onJobComplete(Job job) {
        if (job.equals(dialogBusy.getForegroundJob())) {
            dialogBusy.destroyDialogBusy();
        }
    	jobs.remove(job);
    }

    /**
     * Runs at once if a target is registered, otherwise waits in onComplete for register. Success
     * returns RESULT_OK with the DTO and node map id; failure returns RESULT_CANCELED with the
     * activity's own incoming Intent. The activity finishes, then the presenter is destroyed.
     */
    @Override
    public void finishTarget(final boolean succeeded, final TasksDto returnDto) {
        Runnable r = new Runnable() {
            public void run() {
                if (succeeded) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(RESULT_SN_DTO, returnDto);
                    // The id recorded by the first setData is echoed back so the caller can match
                    // the result.
                    resultIntent.putExtra(SELECTED_NODE_MAP_ID, selectedNodeMapId);
                    ((Activity) target).setResult(Activity.RESULT_OK, resultIntent);
                }
                else {
                    ((Activity) target).setResult(Activity.RESULT_CANCELED, ((Activity) target).getIntent());
                }
                ((Activity) target).finish();
                presenterCleanup();
            }
        };
        
        if (this.target == null) {
            this.onComplete = r;
        } else {
            r.run();
        }
    }
    
    @Override
    public void finishTarget(final boolean succeeded, final TasksDto returnDto, final ArrayList<TasksDto> returnDtoList) {
        Runnable r = new Runnable() {
            public void run() {
                if(succeeded) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(RESULT_SN_DTO, returnDto);
                    resultIntent.putExtra(RESULT_SUBNODES_DTO_LIST, returnDtoList);
                    resultIntent.putExtra(SELECTED_NODE_MAP_ID, selectedNodeMapId);
                    ((Activity) target).setResult(Activity.RESULT_OK, resultIntent);
                }
                else {
                    ((Activity) target).setResult(Activity.RESULT_CANCELED, ((Activity) target).getIntent());
                }
                ((Activity) target).finish();
                presenterCleanup();
            }
        };
        
        if (this.target == null) {
            this.onComplete = r;
        } else {
            r.run();
        }
    }
    
    /**
     * Called only after the activity has finished, so no callback should use this presenter once
     * cleanup has run.
     */
    private void presenterCleanup() {
        PresenterFactory.destroyPresenter();
    }
}
