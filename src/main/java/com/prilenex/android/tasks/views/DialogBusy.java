/*
 * Shows a non-cancelable spinner dialog while a foreground job runs, with the job's description
 * string as its message. Callers set the job through setForegroundJob before newInstance so that
 * msg is ready. While the dialog shows, updateDialogBusy rewrites its message and title.
 * destroyDialogBusy or a one-minute timer dismisses it. A pause dismisses a showing dialog and
 * flags it, and resume rebuilds it from the stored msg.
 */
package com.prilenex.android.tasks.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;

import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.job.Job;
import com.prilenex.android.tasks.job.TasksJob;
import com.prilenex.android.tasks.presenter.ITaskPresenter;
import com.prilenex.android.util.Logger;

public class DialogBusy implements ITaskView {
	AlertDialog dialog;
	boolean mustRevive = false;
    int progressValue = 0;
    int style = ProgressDialog.STYLE_SPINNER;
    Job foregroundJob = null;
    String msg = "Please wait ...";
    public DialogBusy(ITaskPresenter presenter, final ITaskTarget target){
    	// The target argument is not read here; only the BUSY registration happens.
    	presenter.registerDialog(getTag(), this);
    }

	public void newInstance(final ITaskTarget target) {

        // A null job is only logged; the dialog still opens with whatever msg holds.
        if(null == foregroundJob) Logger.log("CreateBusyDialog", "Null Job : Foreground Job is null");

        	// Dismiss the busy dialog automatically after one minute
        	Handler h = new Handler();
        	// Every call, including rebuilds on resume, posts its own timer that clears the job
        	// and dismisses whichever dialog is current when it fires.
        	h.postDelayed(new Runnable(){

				@Override
				public void run() {
					destroyDialogBusy();
				}}, 60000);
        	
        	// Indeterminate and not cancelable; target must be an Activity.
        	dialog = ProgressDialog.show((Activity)target, null, msg, true, false);
	}

	@Override
	public void onOwnerActivityPause() {
		if(this.dialog != null && this.dialog.isShowing()){
			this.dialog.dismiss();
			// Clearing the field sends resume down the newInstance path, which reuses msg.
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
		return TasksUtil.UiDialogTag.BUSY;
	}

	public void updateDialogBusy(String message, long jobNum) {
        if (dialog == null || !dialog.isShowing())  return;
        if(null != message) dialog.setMessage(message);
        // For jobNum 7 the title reads "Task 7"; a null message keeps the current text.
        dialog.setTitle("Task " + jobNum);
	}

	public void destroyDialogBusy() {
        foregroundJob = null;
		if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("DestroyBusyDialog", "Dialog Dismiss Error : " + e.getLocalizedMessage());
            }
		}
	}

	public void setForegroundJob(Job job, ITaskTarget target) {
        foregroundJob = job;

        try{
            // A null job, a job that is not a TasksJob or a missing string resource falls to the
            // catch and the fallback text.
            msg = ((Activity)target).getResources().getString(((TasksJob)foregroundJob).getDescription());
        }catch(Exception e) {
            Logger.log("CreateBusyDialog", "Msg Creation Error : " + e.getLocalizedMessage());
            msg = "Job Msg Error";
        }

	}

    public Job getForegroundJob(){
        return foregroundJob;
    }
}
