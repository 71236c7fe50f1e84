/*
 * Shows a pick-one dialog of the cached projects, then writes the chosen project's name into the
 * task form's project field and its name and id into the target's presenter under PROJECT_ID.
 * Tapping a row selects that project. The positive button hands off to the presenter's new-project
 * dialog, and the negative button clears the project. The built dialog is kept and reshown on
 * later calls, while the owner-activity pause and resume hooks drop it and rebuild it if it was
 * showing.
 */
package com.prilenex.android.tasks.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.presenter.ITaskPresenter;
import com.prilenex.android.tasks.presenter.PresenterFactory;

import java.util.ArrayList;

import net.evvonor.R;

public class DialogProjectList implements ITaskView {

    /**
     * Set only by a pause that dismissed a visible dialog, and cleared by the next resume, which
     * rebuilds the dialog.
     */
    boolean mustRevive = false;
    /**
     * Built lazily by newInstance; every pause resets it to null, so the first call after a pause
     * rebuilds it from the current cache.
     */
    Dialog dialog = null;
    
    /**
     * Constructor for the <code>DialogProjectList</code> class passing in the
     * <code>ITaskPresenter</code> object and registering the object with that presenter
     * 
     * @param p
     */
    public DialogProjectList(ITaskPresenter p){
        // getTag returns a constant, so registering here does not depend on any field being set
        // yet.
        p.registerDialog(this.getTag(), this);
    }

    /**
     * Shows the project list dialog for the given <code>ITaskTarget</code>,
     * reusing the existing dialog if there is one
     * 
     * @param target
     */
    public void newInstance(final ITaskTarget target) {
        // Reshowing keeps the rows as first built, so projects cached since then appear only after
        // a pause has dropped the dialog.
        if (dialog != null) {
            dialog.show();
        } else {
            ArrayList<TasksDto> cachedProjects = TasksUtil
                    .getCacheList(App.TasksItemDtoType.PROJECT);
            // The names array follows the cache order, so row index item maps straight to
            // cachedProjects.get(item) in the listener.
            final int numOfProjects = cachedProjects.size();
            String[] names = new String[numOfProjects];
            final String[] ids = new String[numOfProjects];
    
            int i = 0;
            for (TasksDto d : cachedProjects) {
                names[i] = d.getName();
                ids[i++] = d.getId();
            }
            // Looked up once per build; the row and clear listeners both write into this form
            // field.
            final TextView projectView = ViewProject.newInstance(target);
    
            final DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {
    
                public void onClick(DialogInterface dialog, int item) {
                    // Clamps the row index into 0 to numOfProjects - 1; with 3 projects an index
                    // of 5 becomes 2. An empty cache shows no rows, so no tap reaches here.
                    if (item < 0) {
                        item = 0;
                    }
                    if (item > numOfProjects - 1) {
                        item = numOfProjects - 1;
                    }
                    TasksDto tdto = cachedProjects.get(item);
                    projectView.setText(tdto.getName());
                    final TasksDto data = new TasksDto()
                        .setContainingProjectName(tdto.getName())
                        .setContainingProjectId(tdto.getId());
                    // The presenter is fetched from the factory on each tap rather than captured
                    // when the dialog is built.
                    PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.PROJECT_ID, data);
                }
            };
    
            final DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
    
                public void onClick(DialogInterface dialog, int item) {
    
                    // Opens the presenter's new-project dialog for the same target.
                    PresenterFactory.getTaskPresenter(target).dialogNewProject.newInstance(target);
                }
            };
    
            final DialogInterface.OnClickListener negativeButtonClickListener = new DialogInterface.OnClickListener() {
    
                public void onClick(DialogInterface dialog, int item) {
                    projectView.setText("");
                    // Clearing sends an empty name and a null id under the same PROJECT_ID field
                    // that a selection uses.
                    final TasksDto data = new TasksDto()
                        .setContainingProjectName("")
                        .setContainingProjectId(null);
                    PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.PROJECT_ID, data);
                }
            };
    
            // The target must also be an Activity, because it is cast to one to build the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder((Activity)target);
            builder.setCancelable(true);
            builder.setTitle(R.string.send_to_tasks_project_list);
            builder.setItems(names, selectItemListener);
            builder.setPositiveButton(R.string.send_to_tasks_new_button, positiveButtonClickListener);
            builder.setNegativeButton(R.string.send_to_tasks_clear_button,
                    negativeButtonClickListener);
    
            dialog = builder.create();
            dialog.show();
        }
    }
    
    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#onOwnerActivityPause()
     */
    @Override
    public void onOwnerActivityPause() {
        // A visible dialog is dismissed, dropped and flagged here, so it is rebuilt against the
        // resumed activity rather than reshown.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            mustRevive = true;
        }else{
            dialog = null;
            mustRevive = false;
        }
    }

    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#onOwnerActivityResume()
     */
    @Override
    public void onOwnerActivityResume(ITaskTarget target) {
        // Pause always nulls the dialog, so this newInstance call builds a fresh one from the
        // current cache.
        if(mustRevive){
            mustRevive = false;
            newInstance(target);
        }
     
    }

    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#getTag()
     */
    @Override
    public TasksUtil.UiDialogTag getTag() {
        return TasksUtil.UiDialogTag.PROJECT_LIST;
    }
    
    
    
    
}
