/*
 * Prompts for a new project name and passes a non-blank name to the task presenter's
 * createNewProject. Every edit copies the typed text into savedProjectName. When a pause dismisses
 * the dialog and resume rebuilds it, the field is refilled with what the user had typed. A blank
 * or whitespace-only name shows a toast instead and creates nothing.
 */
package com.prilenex.android.tasks.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ActivityTaskForm;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.presenter.ITaskPresenter;
import com.prilenex.android.tasks.presenter.PresenterFactory;

import net.evvonor.R;

public class DialogNewProject implements ITaskView{
	AlertDialog dialog;
	boolean mustRevive = false;
	/**
	 * Outlives each dialog instance; null until the user first types.
	 */
	String savedProjectName = null;
	
	public DialogNewProject(ITaskPresenter presenter){
		presenter.registerDialog(getTag(), this);
	}
	
	public void newInstance(final ITaskTarget target) {
		final Activity act = (Activity)target;
        // Target must be an ActivityTaskForm for the themed inflater, and an Activity for the
        // builder and toast.
        final View layoutView = ((ActivityTaskForm)target).getThemedInflater().inflate(R.layout.tasks_new_project, null, true);
        final TextView newProjectView = (TextView) layoutView.findViewById(R.id.tasksForm2ProjectName);
        // Restores text kept from an earlier instance of the dialog.
        newProjectView.setText(savedProjectName);
        newProjectView.addTextChangedListener(new TextWatcher() {
    	    public void onTextChanged(CharSequence cseq, int start, int before, int count) {}
    	    public void beforeTextChanged(CharSequence cseq, int start, int count, int after) {}
    	    public void afterTextChanged(Editable cseq) {
    	    	// Concatenating with an empty string turns the editable text into a plain String.
    	    	savedProjectName= "" + newProjectView.getText();
    	    }
            });
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimming makes a name of only spaces count as empty, so "   " is rejected.
				if (newProjectView.getText() == null || "".equals(newProjectView.getText().toString().trim())) {
		    		Toast.makeText(act, "New Project Name Required", Toast.LENGTH_SHORT).show();
				} else {
					// The untrimmed text is passed, so leading and trailing spaces stay in the
					// project name.
					PresenterFactory.getTaskPresenter(target).createNewProject("" + newProjectView.getText());
					dialog.dismiss();
				}
				dialog.dismiss();
			};
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setCancelable(true);
        builder.setTitle(R.string.send_to_tasks_new_project_title);
        builder.setPositiveButton(R.string.send_to_tasks_create_button, listener);
        builder.setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        // The view is attached to the created dialog rather than the builder, and before show.
        dialog.setView(layoutView);
        dialog.show();
	}

	@Override
	public void onOwnerActivityPause() {
		if(this.dialog != null && this.dialog.isShowing()){
			this.dialog.dismiss();
			dialog = null;
			this.mustRevive = true;
		}else this.mustRevive = false;
	}

	@Override
	public void onOwnerActivityResume(ITaskTarget target) {
		if(this.mustRevive){
			this.mustRevive = false;
			if(this.dialog == null){
				newInstance(target);
			}else{
				this.dialog.show();
			}
		}
	}

	@Override
	public TasksUtil.UiDialogTag getTag() {
		return TasksUtil.UiDialogTag.NEW_PROJECT;
	}
	

}
