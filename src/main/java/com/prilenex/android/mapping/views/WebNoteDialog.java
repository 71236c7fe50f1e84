/*
 * Holds a node id, a Dialog and an EditText for editing one node's note. The accessors read and
 * move the EditText's text and cursor, and saveChanges stores the text on the node through a
 * NoteCommand unless cancelled. setEdit must come before any text, cursor or save call, and
 * setDialog before commit.
 */
package com.prilenex.android.mapping.views;

import android.app.Dialog;
import android.widget.EditText;

import com.prilenex.android.mapping.command.NoteCommand;
import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;

public class WebNoteDialog {
	private String nodeId;
	private Dialog dialog;
	
	/**
	 * Skips the next save when set, and is reset by saveChanges only once the controller and map
	 * model are present.
	 */
	public boolean cancelled = false;
	
	private EditText edit;
	
	@SuppressWarnings("unused")
	private static final String TAG = "NoteDialog";
	
	//constructor
	public WebNoteDialog(String nodeId) {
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
		return  edit.getText().toString();
	}
	
	/**
	 * get position cursor from edit control
	 */
	public int getPosition() {
		return edit.getSelectionStart();
	}
	
	/**
	 * set position of cursor in edit control
	 */
	public void setPosition(int pos) {
		edit.setSelection(pos);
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
		NoteCommand nc = new NoteCommand(node, edit.getText().toString());
		nodeController.getCommandController().execute(nc);				
	}
}
