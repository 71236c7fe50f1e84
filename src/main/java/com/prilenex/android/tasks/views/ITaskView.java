package com.prilenex.android.tasks.views;

import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ITaskTarget;

/**
 * 
 * Implemented by task dialogs that follow the pause and resume
 * of their owner activity.
 * 
 * */
public interface ITaskView {
    
   
    
    /**
     * Called when the owner of this view is paused
     */
    void onOwnerActivityPause();
    
    /**
     * Called when the owner of this view is resumed
     * @param target
     */
    void onOwnerActivityResume(ITaskTarget target);
        
    /**
     * Gets the tag of the calling <code>ITaskView</code> object
     * @return <code>UiDialogTag</code> of the object
     */
    TasksUtil.UiDialogTag getTag();
}
