/*
 * Replaces a node's note text and clears its HTML notes; undo restores both.
 */
package com.prilenex.android.mapping.command;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.NodeModel;

public class NoteCommand extends CommandModel {
	private NodeModel node;
	private String bNote; // note before this command is committed.
	private String aNote; // note after this command is committed.
	private String htmlNotesBefore;

	public NoteCommand(NodeModel node, String note) {
		this.node = node;
		this.htmlNotesBefore = node.htmlNotes;
		bNote = node.richContent;
		// Blank input such as "   " becomes null, so an empty note clears the note instead of
		// storing whitespace. The result then passes through App.makeXMLSafe.
		if (note != null && note.trim().length() == 0)
			note = null;
		note = App.makeXMLSafe(note);
		this.aNote = note;
		this.isDirty = true;
	}

	@Override
	public boolean commit(OperationController controller) {
		// Committing always drops htmlNotes; rollback puts back the value captured in the
		// constructor.
		node.htmlNotes = null;
		node.getDirty().setNotes(true);
		node.setNote(aNote);
		return true;
	}

	@Override
	public boolean rollback(OperationController controller) {
		node.setNote(bNote);
		node.htmlNotes = htmlNotesBefore;
		return true;
	}

}
