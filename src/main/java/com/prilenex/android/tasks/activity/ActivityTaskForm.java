/*
 * Runs the task-editing form screen, handing all editing logic to a presenter obtained from
 * PresenterFactory and acting as its ITaskTarget. onCreate resolves the presenter and the Activity
 * it draws on, picks the tasks service from the intent's "authority" extra, inflates the form and
 * action bar, then fills the fields from the presenter's current TasksDto. Clicks, clear buttons,
 * menu items, back presses and lifecycle events are forwarded to the presenter, and each edited
 * field is pushed back with setData plus a TasksDto.Fields key. All view lookups go through the
 * target field, which must be set before any handler runs.
 */
package com.prilenex.android.tasks.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.google.inject.Inject;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.UriTasksService;
import com.prilenex.android.mapping.models.TaskModel;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.presenter.ITaskPresenter;
import com.prilenex.android.tasks.presenter.PresenterFactory;
import com.prilenex.android.tasks.presenter.TaskPresenter;
import com.prilenex.android.tasks.views.DialogProgress;
import com.prilenex.android.tasks.views.ViewAssignee;
import com.prilenex.android.tasks.views.ViewDueDate;
import com.prilenex.android.tasks.views.ViewProject;
import com.prilenex.android.tasks.views.ViewStartDate;
import com.prilenex.android.tasks.views.ViewSubtopics;
import com.prilenex.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import net.evvonor.R;

public class ActivityTaskForm extends RoboSherlockActivity implements ITaskTarget {
    
    /**
     * Key under which this screen registers with the presenter and reports pause and resume.
     */
    private static final String TASK_FORM = ActivityTaskForm.class.getSimpleName();
    
    @Inject UriOperatorManager operatorManager;
    
    private static final int MENU_DELETE = 0;
    /**
     * Static and shared, so a later onCreate overwrites the service set by an earlier instance.
     */
    public static UriTasksService tasksService;
    private String authority;
    /**
     * The Activity that views are inflated into and looked up on; it comes from the presenter and
     * may not be this instance.
     */
    private Activity target;
    private ITaskPresenter presenter = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("ActivityTaskForm",
            "onCreate called: " + hashCode());
        Logger.log("Callback-Activity", "thread hash: " + Thread.currentThread().hashCode());
        
        // The field starts as null on every new instance, so a freshly created activity always
        // fetches the presenter here.
        if (presenter == null) {
            presenter = PresenterFactory.getTaskPresenter(this);
            target = (Activity) presenter.getTarget();
        }

        //initialize if sensenode selected
        if (target != null && target.getIntent() != null && target.getIntent().hasExtra("INITIAL_SN_DTO")) {
            presenter.setData(target.getIntent());
            presenter.registerAllDialogs();
            Logger.log("ActivityTaskForm", "Registered Dialogs, Initialized Data ... " + hashCode());     
        }
        
        // If the presenter has no target yet, this activity registers itself under TASK_FORM and
        // reads back the target it now holds.
        if (target == null) {
            presenter.register(TASK_FORM, this);
            target = (Activity) presenter.getTarget(TASK_FORM);
            Logger.log("ActivityTaskForm",
                "Registered target with presenter ... [onCreate] " + hashCode());
        } 

        // The "authority" extra selects the UriOperator; a missing or unknown authority yields no
        // tasks service and onCreate aborts.
        authority = target.getIntent().getStringExtra("authority");
        UriOperator operator = operatorManager.getResponsible(authority);
        tasksService = operator.getTasksService();
        
        if (tasksService == null) {
            throw new IllegalArgumentException();
        }
        
        // TaskPresenter.tasksService is static, so startInitialJobs runs only while it is still
        // null, not on every creation.
        if (TaskPresenter.tasksService == null) {
            TaskPresenter.tasksService = tasksService;
            presenter.startInitialJobs();
        }
        
        // Inflation uses the action bar's themed context rather than the activity's own inflater.
        target.setContentView(
            getThemedInflater().inflate(R.layout.tasks_form, null, true));
        
        target.findViewById(R.id.tasks_done_button)
        .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.handleTasks();
            }
        });

        
        // customize action bar
        View customActionBarView = getThemedInflater().inflate(R.layout.tasks_custom_action_bar,
            null);
        
        ActionBar actionBar = getSupportActionBar();
        // The mask covers custom, title and home, and only custom is set in the value, so title
        // and home icon are hidden and just the custom view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
            ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setBackgroundDrawable(new ColorDrawable(0xff5d646c));
        actionBar.setCustomView(customActionBarView, new com.actionbarsherlock.app.ActionBar.LayoutParams(
            com.actionbarsherlock.app.ActionBar.LayoutParams.MATCH_PARENT,
            com.actionbarsherlock.app.ActionBar.LayoutParams.MATCH_PARENT));

        // Must run after setContentView, since it looks up the form's views on the target.
        initializeFormView(target, presenter.getCurrentDto(), 
            presenter.getSubNodesList(), presenter.getSelectedSubNodesMap());
            preventKbdFromAppearing();        
        
            // The default assignee is applied only on first creation, not when the activity is
            // recreated with saved state; it is also retried from onListUsersCompleted.
            if (savedInstanceState == null) {
                setDefaultAssignee();
            }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(
            Menu.NONE, MENU_DELETE, Menu.NONE, R.string.send_to_tasks_menu_delete)
            .setIcon(R.drawable.ic_menu_delete)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so unknown ids are treated as handled and go no further.
        switch (item.getItemId()) {
            case MENU_DELETE:
                presenter.deleteMenuOnClick();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The presenter is told which key paused so it can stop delivering to this screen.
        presenter.onTargetPause(TASK_FORM);
        Logger.log("ActivityTaskForm",
            "onPause called: " + hashCode());
        Logger.log("ActivityTaskForm",
            "onPause called: " + target.hashCode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this instance, so the presenter can attach the current activity after a
        // recreation.
        presenter.onTargetResume(TASK_FORM, this);
        Logger.log("ActivityTaskForm",
            "onResume called: " + hashCode());
        Logger.log("ActivityTaskForm",
            "onResume called: " + target.hashCode());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("ActivityTaskForm",
            "onDestroy called: " + hashCode());
        Logger.log("ActivityTaskForm",
            "onDestroy called: " + target.hashCode());
    }

    //ITaskTarget
    @Override
    public void onListUsersCompleted() {
        // Called once the user list is loaded, when TasksUtil.currentUserDto may have just become
        // available.
        setDefaultAssignee();
    }
    
    /**
     * Fills in the current user as assignee only when no assignee is set; for example, an id of "
     * " trims to length 0 and is replaced, while any non-blank id is kept.
     */
    private void setDefaultAssignee() {
        if (TasksUtil.currentUserDto != null) {
            String existing =
                PresenterFactory.getTaskPresenter(this).getCurrentDto()
                    .getAssigneeId();
            if (existing == null || existing.trim().length() <= 0) {
                TasksDto tdto = TasksUtil.currentUserDto;
                TextView assigneeView = (TextView) target.findViewById(R.id.tasksForm1Assignee);
                assigneeView.setText(tdto.getName());
                // Both name and id are sent, but tagged ASSIGNEE_ID so the presenter knows which
                // field changed.
                TasksDto data =
                    new TasksDto().setAssigneeName(tdto.getName())
                        .setAssigneeId(tdto.getId());
                PresenterFactory.getTaskPresenter(this)
                    .setData(TasksDto.Fields.ASSIGNEE_ID, data);
            }
        }
    }
        
    @Override
    public void onBackPressed() {
        // Back handling is left entirely to the presenter; the superclass behaviour is not invoked
        // here.
        presenter.onBackPressed();
    }
    
    //OnClick
    public void assigneeLabelOnClick(View v) {
        // Each label handler first hides the soft keyboard using the clicked view's window token,
        // then lets the presenter open its dialog.
        hideKbdIfShowing(v);
        presenter.assigneeLabelOnClick();
    }
    
    public void projectLabelOnClick(View v) {
        hideKbdIfShowing(v);
        presenter.projectLabelOnClick();
    }
    
    public void startDateElementOnClick(View v) {
        hideKbdIfShowing(v);
        presenter.startDateLabelOnClick();
    }
    
    public void dueDateElementOnClick(View v) {
        hideKbdIfShowing(v);
        presenter.dueDateLabelOnClick();
    }
    
    public void progressLabelOnClick(View v) {
        hideKbdIfShowing(v);
        presenter.progressLabelOnClick();
    }

    public void subtopicsLabelOnClick(View v) {
        hideKbdIfShowing(v);
        presenter.subtopicsLabelOnClick();
        
    }
    
    //onClickClear
    public void onClearAssignedToClick(View v) {
        // Each clear handler empties the displayed text and sends a TasksDto with that field's
        // value nulled and its display string set to "", keyed by the matching Fields constant.
        TextView assigned = (TextView)target.findViewById(R.id.tasksForm1Assignee);
        assigned.setText("");
        TasksDto data = new TasksDto().setAssigneeId(null).setAssigneeName("");
        presenter.setData(TasksDto.Fields.ASSIGNEE_ID, data);
    }
    
    public void onClearProjectClick(View v) {
        TextView projectName = (TextView)target.findViewById(R.id.tasksForm1Project);
        projectName.setText("");
        TasksDto data = new TasksDto().setContainingProjectId(null).setContainingProjectName("");
        presenter.setData(TasksDto.Fields.PROJECT_ID, data);
    }
    
    public void onClearStartDateClick(View v) {
        TextView startDate = (TextView)target.findViewById(R.id.tasksForm1StartDate);
        startDate.setText("");
        TasksDto data = new TasksDto().setStartDate(null).setStartDateAsString("");
        presenter.setData(TasksDto.Fields.START_DATE, data);
    }
    
    public void onClearDueDateClick(View v) {
        TextView dueDate = (TextView)target.findViewById(R.id.tasksForm1DueDate);
        dueDate.setText("");
        TasksDto data = new TasksDto().setDueDate(null).setDueDateAsString("");
        presenter.setData(TasksDto.Fields.DUE_DATE, data);
    }
    
    private void preventKbdFromAppearing() {
        // Keeps the soft keyboard hidden when the window gains focus, even though the form
        // contains an EditText.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    private void hideKbdIfShowing(View v) {
        ((InputMethodManager) getSystemService(
            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
            v.getWindowToken(), 0);
    }
    
    public LayoutInflater getThemedInflater() {
        // Views built with this inflater pick up the action bar's theme.
        return (LayoutInflater) getSupportActionBar().getThemedContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void initializeFormView(final Activity act, final TasksDto dto, 
        ArrayList<TasksDto> subNodesList, HashMap<Integer, Object> selectedSubNodesMap) {
        //set the name
        EditText topicView = (EditText) act.findViewById(R.id.tasksForm1TopicName);
        // The text is set before the watcher is attached, so loading the initial name does not
        // send a NAME update to the presenter.
        topicView.setText(dto.getName());
        topicView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cseq, int start, int before, int count) { 
            }
            @Override
            public void beforeTextChanged(CharSequence cseq, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable cseq) {
                // Every edit sends the whole current text as the NAME value; concatenating with ""
                // turns the Editable into a String.
                PresenterFactory.getTaskPresenter((ITaskTarget)act)
                    .setData(TasksDto.Fields.NAME, new TasksDto().setName("" + cseq));
            }
        });
        
        //set assignedTo
        ViewAssignee.newInstance((ITaskTarget)act).setText(dto.getAssigneeName());
        
        //set progress
        int progressIndex =
            DialogProgress.ProgressViewHolder
                .getTaskProgressIndexFromPercent(dto.getProgress());
        //icon
        ImageView progressIconView =
            (ImageView) act.findViewById(R.id.tasksForm1ProgressIcon);
        // The percentage is first mapped to a progress index, which also drives the state text
        // below.
        progressIconView.setImageResource(
            TaskModel.getProgressIconResourceId(progressIndex + 1)); // icon ids start at +1
        TextView progressTextView =
            (TextView) act.findViewById(R.id.tasksForm1ProgressText);
        progressTextView.setText(
            DialogProgress.ProgressViewHolder.getTaskProgressStateFromIndex(
                progressIndex, act));
        
        if (dto.hasStartDate()) {
            TextView sDateView = ViewStartDate.newInstance((ITaskTarget)act);
            sDateView.setText(TasksUtil.sdfDate.format(dto.getStartDate()));
            
            // The DTO's string form of the date is rewritten to match exactly what the view shows.
            dto.setStartDateAsString("" + sDateView.getText());

        }
        if (dto.hasDueDate()) {
            TextView dDateView = ViewDueDate.newInstance((ITaskTarget)act);
            dDateView.setText(TasksUtil.sdfDate.format(dto.getDueDate()));
            
            dto.setDueDateAsString("" + dDateView.getText());

        }
        // The project view is set in both branches, so it never keeps text from an earlier fill.
        if (dto.hasProject()) {
            ViewProject.newInstance((ITaskTarget)act).setText(dto.getContainingProjectName());
        } else {
            ViewProject.newInstance((ITaskTarget)act).setText("");
        }
        // With no sub nodes the card is hidden and any previous selections are cleared so none can
        // be submitted.
        if (subNodesList.size() > 0) {
            ViewSubtopics.newInstance((ITaskTarget)act);
        } else {
            act.findViewById(R.id.tasks_subtopic_card).setVisibility(View.GONE);
            selectedSubNodesMap.clear();
        }
        
    }
}
