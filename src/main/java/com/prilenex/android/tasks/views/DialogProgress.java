/*
 * Shows the nine fixed task progress levels as a list of label-and-icon rows. When one is tapped,
 * it stores the row's percentage in the task presenter under PROGRESS and updates the progress
 * text and icon on the form. ProgressViewHolder owns the parallel tables that map a row index to
 * its label resource and percentage, plus the reverse mapping from a percentage to an index. Rows
 * are recycled through the holder kept in each row's tag. Pause dismisses a showing dialog and
 * resume rebuilds it.
 */
package com.prilenex.android.tasks.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilenex.android.mapping.models.TaskModel;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.TasksUtil;
import com.prilenex.android.tasks.activity.ActivityTaskForm;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.presenter.ITaskPresenter;
import com.prilenex.android.tasks.presenter.PresenterFactory;

import net.evvonor.R;

public class DialogProgress implements ITaskView {
	Dialog dialog;
	boolean mustRevive = false;
	/**
	 * Fixed window size in pixels, applied after the dialog is shown.
	 */
	private static final int PROGRESS_LIST_WIDTH = 350;
	private static final int PROGRESS_LIST_HEIGHT = 750;
	
	public DialogProgress(ITaskPresenter presenter){
		presenter.registerDialog(getTag(), this);
	}
	
	public void newInstance(final ITaskTarget target) {

		final Activity act = (Activity) target;
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(true);
		builder.setTitle(R.string.send_to_task_dialog_progress_title);
        ArrayAdapter<String> adapter = (new ArrayAdapter<String>(act, R.layout.tasks_progress, R.id.tasks_progress_text) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

            	View rowView = convertView;
                
                // reuse views
                if (rowView == null) {
    				// Only a newly inflated row gets a holder; a recycled row already carries one
    				// in its tag.
    				rowView = ((ActivityTaskForm)target).getThemedInflater().inflate(R.layout.tasks_progress, null);

                    ProgressViewHolder viewHolder = new ProgressViewHolder();	
                    viewHolder.text = (TextView) rowView.findViewById(R.id.tasks_progress_text);
                    viewHolder.icon = (ImageView) rowView.findViewById(R.id.tasks_progress_icon);
                    rowView.setTag(viewHolder);
                }
                ProgressViewHolder holder = (ProgressViewHolder) rowView.getTag();
                // Labels come from the position, not from the adapter item, so row order must
                // match the tables.
                holder.text.setText(ProgressViewHolder.getTaskProgressStateFromIndex(position, act));
                // Icon ids are looked up one-based, so row 0 asks for icon 1 and row 8 for icon 9.
                holder.icon.setImageResource(TaskModel.getProgressIconResourceId(position + 1));
                return rowView;
            }
        });
        // One item per label makes the adapter count equal the table length of nine, which bounds
        // every position used above.
        for (int i = 0; i < ProgressViewHolder.taskProgressStateLocalizedStringIds.length; i++) {
        	int resId = ProgressViewHolder.taskProgressStateLocalizedStringIds[i];
        	String resStr = act.getResources().getString(resId);
        	adapter.add(resStr);
        }
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row index, so row 3 stores 35 percent.
				TasksDto data = new TasksDto().setProgress(ProgressViewHolder.getTaskProgressPercentFromIndex(which));
				PresenterFactory.getTaskPresenter(target).setData(TasksDto.Fields.PROGRESS, data);
				( (TextView) act.findViewById(R.id.tasksForm1ProgressText)).setText(ProgressViewHolder.getTaskProgressStateFromIndex(which, act));
				( (ImageView) act.findViewById(R.id.tasksForm1ProgressIcon)).setImageResource(TaskModel.getProgressIconResourceId(which+1));
			};
		};
		builder.setAdapter(adapter, listener);
		dialog = builder.create();
		dialog.show();
		// Called after show so the size applies to the window the dialog has created.
		dialog.getWindow().setLayout(PROGRESS_LIST_WIDTH, PROGRESS_LIST_HEIGHT); //TODO - should use percentage
	}
	/***
	 * Holds the row views so list rows can be reused (View Holder pattern),
	 * avoiding repeated lookups during scrolling.
	 */
	public static final class ProgressViewHolder {
		public TextView text;
        public ImageView icon;
		/**
		 * Entry i is the label for taskProgressPercent[i]; both tables hold nine entries in the
		 * same order.
		 */
		public static int[] taskProgressStateLocalizedStringIds = new int[] {R.string.send_to_task_progress_000,R.string.send_to_task_progress_010, R.string.send_to_task_progress_025, R.string.send_to_task_progress_035, 
			R.string.send_to_task_progress_050, R.string.send_to_task_progress_065, R.string.send_to_task_progress_075, 
			R.string.send_to_task_progress_090, R.string.send_to_task_progress_100}; //TODO - should use enums here
		final static int[] taskProgressPercent = new int[] {0, 10, 25, 35, 50, 65, 75, 90, 100};
		
		public static int getTaskProgressPercentFromIndex(int index) {
			// No bounds check: an index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
			return taskProgressPercent[index];
		}
		public static int getTaskProgressIndexFromPercent(int percent) {
			// Integer division maps each table value back to its index: 0→0, 10→1, 25→2, 35→3,
			// 50→4, 65→5, 75→6, 90→7, 100→8; a value in between lands on a nearby index, e.g. 40
			// gives 42/12 = 3.
			return (percent+2)/12;
		}
		public static String getTaskProgressStateFromIndex(int index, Context ctx) {
			return ctx.getString(taskProgressStateLocalizedStringIds[index]);
		}		
	}

	@Override
	public void onOwnerActivityPause() {
		if(this.dialog != null && this.dialog.isShowing()){
			this.dialog.dismiss();
			// Nulling the field makes resume rebuild the list through newInstance.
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
		return TasksUtil.UiDialogTag.PROGRESS;
	}
	

}
