/*
 * Asks the user to confirm leaving the activity with OK or Cancel, and registers under the
 * EXIT_ACTIVITY tag. The public newInstance stores the caller's OK listener and builds the dialog.
 * The private overload builds it from that stored listener, which lets onOwnerActivityResume
 * restore a dialog that onOwnerActivityPause dismissed.
 */
package com.prilenex.android.tasks.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.presenter.ITaskPresenter;

import net.evvonor.R;

public class DialogConfirmExit implements ITaskView {
	Dialog dialog;
	boolean mustRevive = false;
	DialogInterface.OnClickListener okBtnClickListener;
	
	public DialogConfirmExit(ITaskPresenter presenter){
		presenter.registerDialog(getTag(), this);
	}
	
	public void newInstance(final ITaskTarget target, DialogInterface.OnClickListener okBtnListener) {
		// Set up click listener for OK button
		this.okBtnClickListener = okBtnListener;
		// The listener must be stored first because the builder reads the field.
		this.newInstance(target);
	}

	private void newInstance(final ITaskTarget target) {
		// Set up dialog builder

		AlertDialog.Builder builder;
		// Cancel has no listener, so it only closes the dialog; target must be an Activity.
		builder = new AlertDialog.Builder((Activity) target).setCancelable(true)
				.setTitle(((Activity)target).getResources().getString(R.string.send_to_tasks_exit_title))
				.setMessage(R.string.send_to_tasks_exit_message)
				.setPositiveButton(android.R.string.ok, this.okBtnClickListener)
				.setNegativeButton(android.R.string.cancel, null);
		dialog = builder.create();
		dialog.show();
	}
	@Override
	public void onOwnerActivityPause() {
		if(this.dialog != null && this.dialog.isShowing()){
			this.dialog.dismiss();
			// Dropping the reference makes resume rebuild through the private newInstance, which
			// keeps the stored OK listener.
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
		return TasksUtil.UiDialogTag.EXIT_ACTIVITY;
	}
    
}
