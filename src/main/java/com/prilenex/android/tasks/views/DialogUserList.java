/*
 * Shows a pick-one dialog of the cached users. A tap writes the chosen user's name into the form's
 * assignee field and sends the name and id to the target presenter under ASSIGNEE_ID. The Clear
 * button empties the field and sends an empty name with a null id. Each call builds a new dialog
 * from the current cache, and a visible one is dismissed on owner pause and rebuilt on the next
 * resume.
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

public class DialogUserList implements ITaskView {

    /**
     * Set when a pause dismissed a showing dialog; the next resume reads it and clears it.
     */
    boolean mustRevive = false;
    Dialog dialog;

    /**
     * Constructor for the <code>DialogUserList</code> class passing in the
     * <code>ITaskPresenter</code> object and registering the object with that presenter
     * 
     * @param p
     */
    public DialogUserList(ITaskPresenter p){
        // getTag returns a constant, so registering from the constructor does not depend on any
        // field.
        p.registerDialog(this.getTag(), this);
    }

    /**
     * Creates and shows the user list dialog for the given
     * <code>ITaskTarget</code>
     * 
     * @param target
     */
    public void newInstance(final ITaskTarget target) {
        // Read on every call, so the rows always reflect the cache at the time the dialog is
        // built.
        final ArrayList<TasksDto> cachedUsers = TasksUtil.getCacheList(App.TasksItemDtoType.USER);
        final int numOfUsers = cachedUsers.size();
        // The names array follows the cache order, so row index item maps straight to
        // cachedUsers.get(item) in the listener.
        String[] names = new String[numOfUsers];
        final String[] ids = new String[numOfUsers];

        int i = 0;
        for (TasksDto d : cachedUsers) {
            names[i] = d.getName();
            ids[i++] = d.getId();
        }
        // The form's assignee TextView is looked up once per build and written by both listeners.
        final TextView assigneeView = ViewAssignee.newInstance(target);

        AlertDialog.Builder builder = new AlertDialog.Builder((Activity)target);
        builder.setCancelable(true);
        builder.setTitle(R.string.send_to_tasks_user_list);
        builder.setItems(names, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                // Clamps the row index into 0 to numOfUsers - 1; with 4 users an index of 9
                // becomes 3. With no users the list has no rows, so no tap reaches here.
                if (item < 0) {
                    item = 0;
                }
                if (item > numOfUsers - 1) {
                    item = numOfUsers - 1;
                }
                final TasksDto tdto = cachedUsers.get(item);
                assigneeView.setText(tdto.getName());
                final TasksDto data = new TasksDto()
                    .setAssigneeName(tdto.getName())
                    .setAssigneeId(tdto.getId());
                // The presenter is fetched from the factory on each tap rather than captured when
                // the dialog is built.
                PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.ASSIGNEE_ID, data);
            }
        });
        // Clear uses the same ASSIGNEE_ID field as a selection, sending an empty name and a null
        // id.
        builder.setNegativeButton(R.string.send_to_tasks_clear_button,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        ITaskPresenter p = PresenterFactory.getTaskPresenter(target);
                        p.getTarget();
                        assigneeView.setText("");
                        final TasksDto data = new TasksDto()
                            .setAssigneeName("")
                            .setAssigneeId(null);
                        PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.ASSIGNEE_ID, data);
                    }
                });

        dialog = builder.create();
        dialog.show();
    }
    
    
    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#onOwnerActivityPause()
     */
    @Override
    public void onOwnerActivityPause() {
        // Dismissing and dropping a visible dialog here lets resume build a new one for the
        // resumed activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            mustRevive = true;
        }else{
            mustRevive = false;
        }
        
    }

    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#onOwnerActivityResume()
     */
    @Override
    public void onOwnerActivityResume(ITaskTarget target) {
        if(mustRevive){
            // Pause nulls the dialog whenever it sets mustRevive, so this branch normally rebuilds
            // it from the current cache.
            if(dialog == null){
                newInstance(target);
            }else{
                dialog.show();
            }
            mustRevive = false;
        }
     
    }

    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#getTag()
     */
    @Override
    public TasksUtil.UiDialogTag getTag() {
        return TasksUtil.UiDialogTag.USER_LIST;
    }

   
}
