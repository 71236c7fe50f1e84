/*
 * Holds a new folder's name with surrounding whitespace trimmed at construction; a null name makes
 * trim throw NullPointerException.
 */
package com.prilenex.android.ui;

public class NewFolderCommand {
	final String folderName;
	
	public NewFolderCommand(String folderName) {
		this.folderName = folderName.trim();
	}
	
	public String getFolderName() {
		return folderName;
	}
}
