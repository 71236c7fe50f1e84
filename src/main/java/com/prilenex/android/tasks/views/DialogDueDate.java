/*
 * Lets the user pick a due date and writes the choice in two places: the form's due-date text
 * field and a TasksDto sent to the task presenter under DUE_DATE. Set stores the picked date as
 * text and as a Date. Clear empties the field and stores a null date. A pause dismisses a showing
 * dialog and resume inflates a fresh picker, so nothing picked but not yet set is kept.
 */
package com.prilenex.android.tasks.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.prilenex.android.mapping.App;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ActivityTaskForm;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.presenter.ITaskPresenter;
import com.prilenex.android.tasks.presenter.PresenterFactory;

import java.util.Calendar;

import net.evvonor.R;

public class DialogDueDate implements ITaskView {
	Dialog dialog;
	boolean mustRevive = false;
	
	public DialogDueDate(ITaskPresenter presenter){
		presenter.registerDialog(getTag(), this);
	}
	
	@SuppressLint("NewApi")
	public void newInstance(final ITaskTarget target) {
		
		// Set up dialog builder
        final Activity act = (Activity) target;
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(true);
		builder.setTitle(R.string.send_to_tasks_due_date_title);
		// Target must be an ActivityTaskForm for its themed inflater, and an Activity for the
		// builder.
		final View layoutView = ((ActivityTaskForm)target).getThemedInflater() .inflate(R.layout.tasks_date_picker, null, false);
		final TextView dateFieldView = ViewDueDate.newInstance(target);
		
		// This branch casts the inflated root, so the layout's root must itself be the DatePicker;
		// hiding the calendar leaves only the spinners.
		if (App.supportsDisableCalenderView()) {
			DatePicker dueDateDatePicker = (DatePicker) layoutView;
            dueDateDatePicker.setCalendarViewShown(false);
		}
		
		builder.setView(layoutView);
		builder.setPositiveButton(R.string.send_to_tasks_set_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						DatePicker dpView = (DatePicker) layoutView.findViewById(R.id.tasks_dp);
						int day = dpView.getDayOfMonth();
						// DatePicker months are zero-based, so month index 2 shows as 3 in the
						// text while the Calendar call below takes the raw index.
						int mon = dpView.getMonth();
						int yr = dpView.getYear();
						String dtStr = DialogStartDate.makeDoubleDigit(mon+1) + "/" + DialogStartDate.makeDoubleDigit(day)  + "/" + yr;
						dateFieldView.setText(dtStr);
						Calendar c = Calendar.getInstance();
						// Only year, month and day are set; the current time of day stays in the
						// stored Date.
						c.set(yr, mon, day);
						TasksDto data = new TasksDto().setDueDateAsString(dtStr).setDueDate(c.getTime());
						PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.DUE_DATE, data);
					}
				});
		
		builder.setNegativeButton(R.string.send_to_tasks_clear_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dateFieldView.setText("");
				// Clearing sends an empty string and a null date so the presenter holds no due
				// date.
				TasksDto data = new TasksDto().setDueDateAsString("").setDueDate(null);
				PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.DUE_DATE, data);
			}});
		dialog = builder.create();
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
		return TasksUtil.UiDialogTag.DUE_DATE;
	}
	

}
