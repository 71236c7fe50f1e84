/*
 * Carries out file operations such as creating folders, copying files in, renaming and deleting
 * directly on the local file system. It reports each result through the given callback. Every
 * implemented operation ends with either onSuccess or onFailure, and then onComplete. rename()
 * needs the operator passed to setDependencies, because it reports the change through that
 * operator's context manager. Operations this mutator does not support throw AbstractMethodError,
 * and the tag operations always fail.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.util.FilenameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class FileMutatorImpl implements UriMutator {

	/**
	 * Set after construction by setDependencies; it stays null until then.
	 */
	private UriOperator front;
	private final LocalStorage localStorage;
	private final String authority;
	private final String scheme;

	@Inject
	public FileMutatorImpl(@Named("CacheStorage") LocalStorage localStorage, 
			@Named("Authority") String authority, @Named("Scheme") String scheme) {
	
		this.localStorage = localStorage;
		
		this.scheme = scheme;
		
		this.authority = authority;
	}
	
	@Override
	public void setDependencies(UriOperator dependencies) {
		front = dependencies;
	}

	
	@Override
	public void createFolder(UriCommand command, OnMutateCallback callback) {

		// mkdir creates one level only, so it fails when the parent is missing or the folder
		// already exists.
		File file = new File(command.getItem().getParent().getPath(), command.getItem().getName()); 
		
		// A failed mkdir is reported as a failure.
		if (!file.mkdir()) {
			callback.onFailure();
			callback.onComplete();
			return;
		}
		
		Uri remoteKey = Uri.fromFile(file);

		// The new folder is described with a file URI under this mutator's authority, marked as a
		// folder with the default folder permissions.
		Meta newItem = new Meta(remoteKey, getAuthority()); 
		
		newItem.setType("FOLDER");
		newItem.setName(command.getItem().getName());	
		newItem.setModified(System.currentTimeMillis());
		newItem.setPermissions(Meta.NEW_FOLDER_PERMISSIONS);
		newItem.setParent(command.getItem().getParent());

		callback.onSuccess(newItem);
		callback.onComplete();
	}

	
	@SuppressWarnings("resource")
	@Override
	public void putFile(UriCommand command, OnMutateProgressCallback callback) {
	
		Meta item = command.getItem();
		
		// Files go to the storage root unless the item names a parent folder.
		File parentFile = new File(localStorage.getPath().getPath());
		
		if (command.getItem().getParent() != null) {
			
			String parent = command.getItem().getParent().getPath();
					
			parentFile = new File(parent);
		}
		
		String fileName = item.getName();

		// A blank or whitespace-only name is replaced with a random UUID, because a file needs a
		// name to be created.
		if (item.getName().trim().length() == 0)
			fileName = UUID.randomUUID().toString();
		
		File outputFile = new File(parentFile, fileName);
	
		FileOutputStream outputStream = null;
		InputStream input = null;
		boolean copied = false;
		
		// The bytes come from the command's reference path, not from the item's URI.
		File sourceFile = new File(command.getReference().getPath());
		
		try {
	
			// The input is opened before the output, so a missing source leaves the target as it was.
			input = new FileInputStream(sourceFile);
	
			// An existing file with the same name is overwritten.
			outputStream = new FileOutputStream(outputFile);
	
			IOUtils.copy(input, outputStream);
	
			outputStream.flush();
			
			copied = true;
	
		} catch (IOException ex) {
	
			// Copy errors are printed and reported as a failure below.
			ex.printStackTrace();
	
		} finally {

			IOUtils.closeQuietly(outputStream); 
			IOUtils.closeQuietly(input); 
			
		}
		
		if (!copied) {
			callback.onFailure();
			callback.onComplete();
			return;
		}
		
		Uri remoteKey = Uri.fromFile(outputFile);

		// The item's metadata is carried over to the new file URI under this mutator's authority.
		Meta newItem = Meta.move(item, remoteKey, getAuthority());

		callback.onSuccess(newItem);
		callback.onComplete();
	}


	@Override
	public void rename(UriCommand command, OnMutateCallback callback) {

		File file = new File(command.getItem().getUri().getPath());
		
		boolean result = false;
		
		if (file.exists()) { 
			
			// Only the last path segment of the requested name is used, so "a/b.txt" renames the
			// file to "b.txt" in its current folder.
			File move = new File(command.getItem().getName());
			
			File newfile = new File(file.getParentFile(), move.getName());
		
			result = file.renameTo(newfile);
			
			if (result) {
					
				Meta newItem = Meta.move(command.getItem(), 
						Uri.fromFile(newfile), 
						command.getItem().getAuthority());
						
				// The context manager is told about the old and new item before the callback runs.
				front.getContextManager().notifyUriChange(command.getItem(), newItem);
				callback.onSuccess(newItem);
				callback.onComplete();
				
				return;
			}
		}
		
		callback.onFailure();
		callback.onComplete();
	}


	@Override
	public void move(Meta source, Uri dest, OnMutateCallback callback) {	
		throw new AbstractMethodError();
	}


	@Override
	public void updateParentReferences(Meta parentBefore, Uri newUri, OnMutateCallback callback) {
		throw new AbstractMethodError();
	}


	@Override
	public void updateState(UriCommand command, OnMutateCallback callback) {
		throw new AbstractMethodError();
	}


	@Override
	public void delete(UriCommand command, OnMutateCallback callback) {
	
		// The path to delete comes from the command's reference, while success reports the
		// command's item.
		File file = new File(command.getReference().getPath());
		
		boolean deleted = false;
	
		if (file.isDirectory()) {
		
			try {
				// Folders are deleted through FilenameUtil.delete, because File.delete fails on a
				// folder that still has content.
				FilenameUtil.delete(file);
				deleted = true;
			} catch (IOException e) {
				e.printStackTrace();
				deleted = false;
			}
			
		} else {		
		
			deleted = file.delete();
		}
		
		if (deleted) {
			callback.onSuccess(command.getItem());
			callback.onComplete();
		} else {
			callback.onFailure();
			callback.onComplete();
		}
	}


	@Override
	public void createEntry(UriCommand command, OnMutateCallback callback) {	
		throw new AbstractMethodError();
	}
	
	/**
	 * Local files hold no tags, so both tag methods report failure.
	 */
	@Override
	public void addTags(UriCommand command, OnMutateCallback events) {	
		events.onFailure();
		events.onComplete();
	}
	
	@Override
	public void removeTags(UriCommand command, OnMutateCallback events) {	
		events.onFailure();
		events.onComplete();
	}
	
	@Override
	public String getAuthority() {	
		return authority;
	}


	@Override
	public String getScheme() {	
		return scheme;	
	}
	
	@Override
	public void updateDetails(UriCommand command, OnMutateCallback callback) {
		throw new AbstractMethodError();
	}

}
