/*
 * Shows a date picker dialog for a task's start date. The Set button writes the picked date as
 * MM/DD/yyyy into the form's start date field and passes both that string and a Date to the
 * target's presenter under START_DATE. The Clear button empties the field and sends an empty
 * string with a null date. A visible dialog is dismissed on owner pause and rebuilt on resume.
 * makeDoubleDigit pads the month and day for the text form.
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

public class DialogStartDate implements ITaskView {

    /**
     * Set only when a pause dismissed a showing dialog; the next resume clears it and rebuilds.
     */
    boolean mustRevive = false;
    Dialog dialog;

    /**
     * Constructor for the <code>DialogStartDate</code> class passing in the
     * <code>ITaskPresenter</code> object and registering the object with that presenter
     * 
     * @param p
     */
    public DialogStartDate(ITaskPresenter p){
        // getTag returns a constant, so registering from the constructor does not depend on any
        // field.
        p.registerDialog(this.getTag(), this);
    }

    /**
     * Creates and shows the start date picker dialog for the given
     * <code>ITaskTarget</code>
     * 
     * @param target
     */
    @SuppressLint("NewApi")
    public void newInstance(final ITaskTarget target) {

        // The target is cast both to Activity here and to ActivityTaskForm below for its themed
        // inflater, so it must be both.
        final Activity act = (Activity) target;
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setCancelable(true);
        builder.setTitle(R.string.send_to_tasks_start_date_title);

        final View layoutView = ((ActivityTaskForm)target).getThemedInflater().inflate(R.layout.tasks_date_picker, null, false);

        final TextView dateFieldView = ViewStartDate.newInstance(target);

        // When App reports support, the layout's root is taken to be the DatePicker itself and its
        // calendar view is hidden, leaving only the spinners.
        if(App.supportsDisableCalenderView()){
            final DatePicker dpView = (DatePicker) layoutView;
            dpView.setCalendarViewShown(false);
        }

        builder.setView(layoutView);

        
        builder.setPositiveButton(R.string.send_to_tasks_set_button,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                    	
                        // The picker is read only when Set is pressed, so the stored value is
                        // whatever the user left selected.
                        final DatePicker dpView = (DatePicker) layoutView.findViewById(R.id.tasks_dp);
                        int day = dpView.getDayOfMonth();
                        int mon = dpView.getMonth();
                        int yr = dpView.getYear();
                        // DatePicker months run 0 to 11, hence the + 1 for display; month 2 and
                        // day 5 print as 03/05 followed by a slash and the year.
                        final String dateString = DialogStartDate.makeDoubleDigit(mon + 1) + "/"
                                + DialogStartDate.makeDoubleDigit(day) + "/" + yr;
                        dateFieldView.setText(dateString);
                        final Calendar c = Calendar.getInstance();
                        // Calendar.set takes the same zero-based month, so mon is passed
                        // unchanged; fields it does not set, such as the time of day, keep the
                        // values from getInstance.
                        c.set(yr, mon, day);

                        final TasksDto data = new TasksDto()
                            .setStartDateAsString(dateString)
                            .setStartDate(c.getTime());
                        PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.START_DATE, data);
                    }
                });

        builder.setNegativeButton(R.string.send_to_tasks_clear_button,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        // Clearing sends an empty string and a null date under the same START_DATE
                        // field that Set uses.
                        dateFieldView.setText("");
                        final TasksDto data = new TasksDto()
                            .setStartDateAsString("")
                            .setStartDate(null);
                        PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.START_DATE, data);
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
            mustRevive = false;
            // Pause nulls the dialog whenever it sets mustRevive, so this branch normally rebuilds
            // it.
            if(dialog == null){
                newInstance(target);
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
        return TasksUtil.UiDialogTag.START_DATE;
    }
    
    /**
     * Utility to force a string representation of an integer to be two digits.
     * 
     * @param num
     *            The original integer to process
     * @return The String representation of the two digits
     * */
    public static String makeDoubleDigit(int num) {
        String s;
        // Turns num into its decimal text; the length cases below then pad or trim it to two
        // characters.
        s = (num + "").trim();
        if (s == null) {
            s = "00";
        } else {
            int slen = s.length();
            // Length 1 gets a leading zero (7 gives 07), length 2 is kept as is (12 stays 12, and
            // -5 stays -5), and longer text keeps its last two characters (2024 gives 24).
            switch (slen) {
                case 0:
                    s = "00";
                    break;
                case 1:
                    s = "0" + s;
                    break;
                case 2:
                    break;
                default:
                    s = s.substring(slen - 2);
                    break;
            }
        }
        return s;
    }

   
}
