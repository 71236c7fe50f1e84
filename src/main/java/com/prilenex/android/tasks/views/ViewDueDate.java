package com.prilenex.android.tasks.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.activity.ITaskTarget;

import net.evvonor.R;

/**
 * Static access to the task form's due date TextView. One field is shared by every caller.
 */
public class ViewDueDate  {
	
	private static TextView view;

    /**
     * Creates a new instance of the <code>ViewDueDate</code> class passing in the
     * <code>ITaskTarget</code> object
     * 
     * @param target
     * @return the <code>TextView</code> of the due date field in the task form
     */
	public static TextView newInstance(ITaskTarget target) {
		// Overwrites the shared field on every call. findViewById returns null when the activity
		// has no such id.
		view = ((TextView)((Activity)target).findViewById(R.id.tasksForm1DueDate));
		return view;
	}

    /**
     * Gets the last looked-up view
     */
    public static TextView getView() {
        // Null until newInstance() has run. Otherwise it is the view from the latest call, which
        // may belong to an earlier activity.
        return view;
    }
    
    /**
     * Gets the value of the dialog member
     * @return null
     */
    public static Dialog getDialog() {
        return null;
    }

    /**
     * Gets the tag of this view
     */
    public static String getTag() {
        return TasksDto.Fields.DUE_DATE.toString();
    }
    
    /**
     * Whether the view exists and is visible
     */
    public static boolean isVisible() {
        // False before any lookup, and false when the lookup found nothing.
        return (view != null && view.getVisibility() == View.VISIBLE);
    }

}
