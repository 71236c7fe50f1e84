/*
 * Holds the state of a dialog that edits one node's note: the node id, the Dialog, and the
 * EditText the caller provides. The text and cursor accessors read and write that EditText, and
 * saveChanges writes its text to the node through a NoteCommand unless the dialog was cancelled.
 * setEdit must be called before the text, cursor or save methods are used, and setDialog before
 * commit.
 */
package com.prilenex.android.mapping.views;

import android.app.Dialog;
import android.widget.EditText;

import com.prilenex.android.mapping.command.NoteCommand;
import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;

public class NoteDialog {
	private String nodeId;
	private Dialog dialog;
	
	/**
	 * The caller sets this to skip one save; saveChanges resets it only after the controller and
	 * map model checks pass.
	 */
	public boolean cancelled = false;
	
	private EditText edit;
	
	@SuppressWarnings("unused")
	private static final String TAG = "NoteDialog";
		
	//constructor
	public NoteDialog(String nodeId) {
		this.nodeId = nodeId;
	}
	
	/******************************************
	 * accessors and mutators	
	 ******************************************/
	public Dialog getDialog() {
		return this.dialog;	
	}
	
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;		
	}
		
	/******************************************
	 * helper methods
	 ******************************************/
		
	public void setEdit(EditText edit) {
		this.edit = edit;
	}

	public void commit() {
		dialog.dismiss();
	}
	
	public String getNodeId() {
		return this.nodeId;
	}
	
	/**
	 * get text from edit control
	 */
	public String getText() {
		return this.edit.getText().toString();
	}
	
	/**
	 * get position cursor from edit control
	 */
	public int getPosition() {
		return this.edit.getSelectionStart();
	}
	
	/**
	 * set position of cursor in edit control
	 */
	public void setPosition(int pos) {
		this.edit.setSelection(pos);
	}
	
	/**
	 * save note to node
	 */
	public void saveChanges(OperationController nodeController) {
		if (nodeController == null || nodeController.getMapModel() == null) {
			return;
		}
		
		if (cancelled) {
			cancelled = false;
			return;
		}
		
		//get node model
		NodeModel node = nodeController.getMapModel().getNode(this.nodeId);
		if (node == null) {
			return;
		}
		
		//update note through command
		NoteCommand nc = new NoteCommand(node, this.edit.getText().toString());
		nodeController.getCommandController().execute(nc);				
	}
}
