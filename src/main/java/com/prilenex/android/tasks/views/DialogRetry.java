package com.prilenex.android.tasks.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.presenter.ITaskPresenter;

import net.evvonor.R;

/**
 * Yes/no dialog that asks whether to retry after a failed send. It keeps its listeners so it can
 * be rebuilt on resume.
 */
public class DialogRetry implements ITaskView {

    boolean mustRevive = false;
    DialogInterface.OnClickListener yesBtnClickListener;
    DialogInterface.OnClickListener noBtnClickListener;
    Dialog dialog;
    /**
     * Constructor for the <code>DialogRetry</code> class passing in the
     * <code>ITaskPresenter</code> object and registering the object with that presenter
     * 
     * @param p
     */
    public DialogRetry(ITaskPresenter p){
        // Registers under RETRY_JOB, the tag returned by getTag().
        p.registerDialog(this.getTag(), this);
    }

    
    /**
     * Creates a new instance of the <code>DialogRetry</code> class passing in the
     * <code>ITaskTarget</code> object and listeners for yes and no clicks on the Dialog
     * 
     * @param target
     * @param yesBtnClicklistener
     * @param noBtnClickListener
     */
    public void newInstance(final ITaskTarget target, DialogInterface.OnClickListener yesBtnClicklistener,
            DialogInterface.OnClickListener noBtnClickListener) {

        // Stored so onOwnerActivityResume() can rebuild the dialog with the same callbacks.
        this.yesBtnClickListener = yesBtnClicklistener;
        this.noBtnClickListener = noBtnClickListener;
        // target must be an Activity. It supplies both the Context and the title string.
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity)target).setCancelable(true)
                .setTitle(((Activity)target).getResources().getString(R.string.send_to_tasks_fail))
                .setMessage(R.string.send_to_tasks_retry_question)
                .setPositiveButton(R.string.send_to_tasks_yes_button, yesBtnClicklistener)
                .setNegativeButton(R.string.send_to_tasks_no_button, noBtnClickListener);

        dialog = builder.create();
        dialog.show();

    }
    
    
    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#onOwnerActivityPause()
     */
    @Override
    public void onOwnerActivityPause() {
        // Dismisses the showing dialog, drops it and remembers to reshow it after resume.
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
            mustRevive = false;
            // After a pause dialog is null, so this rebuilds with the stored listeners. show()
            // runs only if newInstance() was called between pause and resume.
            if(dialog == null){
                newInstance(target, yesBtnClickListener, noBtnClickListener);
            }else{
                dialog.show();
            }
        }
     
    }

    /* (non-Javadoc)
     * @see com.prilenex.android.tasks.views.ITaskView#getTag()
     */
    @Override
    public TasksUtil.UiDialogTag getTag() {
        return TasksUtil.UiDialogTag.RETRY_JOB;
    }


   
}
