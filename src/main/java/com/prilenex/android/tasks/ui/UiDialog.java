package com.prilenex.android.tasks.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.Window;

/**
Hides implementation code of a dialog from Client code by
providing a method to show and dismiss itself and also
provides a method to get a dialog's window.
**/
public class UiDialog {

	AlertDialog dialog;
	
	UiDialogTag tag;
	
	public enum UiDialogTag {
		EXIT_ACTIVITY,
		PROJECT_LIST,
		USER_LIST,
		PROGRESS,
		START_DATE,
		DUE_DATE,
		NEW_PROJECT,
		RETRY_JOB,
		DELETE_TASK_INFO
	}
	
	/**
	 * dialog must be non-null here, although the later methods tolerate null.
	 */
	public UiDialog(AlertDialog dialog, UiDialogTag tag) {
		this.dialog = dialog;
		this.tag = tag;
		// By default, a touch outside the dialog cancels it.
		dialog.setCanceledOnTouchOutside(true);
	}
	
	public UiDialog(AlertDialog dialog, UiDialogTag tag, boolean cancelOnTouchOutside) {
		this.dialog = dialog;
		this.tag = tag;
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
	}
	
	public UiDialogTag getTag() {
		return tag;
	}

	public AlertDialog getDialog() {
		return dialog;
	}

	public void show() {
		if(dialog != null) {
			dialog.show();
		}
	}
	
	public void dismiss() {
		// Dismiss is skipped when the dialog is not showing.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	public Window getWindow() {
		// Returns null unless the dialog is showing, so callers must check for null.
		if(dialog == null || dialog.isShowing() == false) {
			return null;
		}
		return dialog.getWindow();
	}
	
	public boolean isShowing() {
		if(dialog != null) {
			return dialog.isShowing();
		}
		return false;
	}
	
	public void setView(View v) {
		if(dialog != null) {
			dialog.setView(v);
		}
	}
}
