/*
 * Declares what a task presenter offers its screens: registering targets and dialogs by key,
 * lifecycle and back-press callbacks, click handlers for the task labels and the delete menu, and
 * access to the current TasksDto and subnode data. Which calls change shared state is left to the
 * implementation.
 */
package com.prilenex.android.tasks.presenter;

import android.content.Intent;

import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.views.ITaskView;

import java.util.ArrayList;
import java.util.HashMap;

public interface ITaskPresenter {

	/**
	 * Targets are keyed by a string id, and deRegister takes the same id to remove one.
	 */
	void register(String interfaceClazzId, ITaskTarget target);

	void deRegister(String interfaceClazzId);

	public void onBackPressed();

	public void onTargetResume(String callerId, ITaskTarget target);

	public void onTargetPause(String callerId);

	/**
	 * This overload takes a success flag and one dto; the other takes a saved flag, a project dto
	 * and the chosen subtasks.
	 */
	public void finishTarget(final boolean succeeded, TasksDto tasksDto);

	public void registerAllDialogs();

	public void registerDialog(TasksUtil.UiDialogTag tag, ITaskView view);

	public void updateBusyDialogWithProgressStatus(String progressMessage, long completedCount);

	public void startInitialJobs();

	public ITaskTarget getTarget();

	/**
	 * Looks up a target by the id given to register or onTargetResume; the other overload takes no
	 * id.
	 */
	public ITaskTarget getTarget(String callerId);

	public void progressLabelOnClick();

	public void startDateLabelOnClick();

	public void dueDateLabelOnClick();

   public void projectLabelOnClick();

   public void assigneeLabelOnClick();

   public void subtopicsLabelOnClick();

	public void deleteMenuOnClick();

	public TasksDto getCurrentDto();

	/**
	 * setData is overloaded three ways: one field of a dto, an Intent, or a whole dto.
	 */
	public void setData(TasksDto.Fields field, TasksDto task);

	public void buildList(App.TasksItemDtoType type, boolean fromTopicNodeDetails);

	public void setData(Intent intent);

	public void setData(TasksDto data);

	public void finishTarget(boolean isSaved, TasksDto currentProjectDto,
			ArrayList<TasksDto> selectedSubTasksList);

	public HashMap<Integer, Object> getSelectedSubNodesMap();

	public ArrayList<TasksDto> getSubNodesList();

	public void createNewProject(String projectLabel);

	public void handleTasks();
}
