/*
 * Applies mutation commands to local state only: FileTable holds item records and FileCache holds
 * their content. Most operations finish on the caller's thread by calling onSuccess or onFailure
 * and then onComplete, so under the dispatcher the next queued command starts before the method
 * returns. putFile copies on a new thread and completes from there, and updateState throws
 * AbstractMethodError. addTags and removeTags rewrite the command's tag list and delegate to
 * updateDetails.
 */
package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileTable;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class VirtualMutatorImpl implements UriMutator {

	/**
	 * Content store, looked up by item uri.
	 */
	protected final  FileCache fileCache; 
	/**
	 * Record store; it also supplies this mutator's authority and scheme.
	 */
	protected final FileTable fileTable;
	
	@Inject
	public VirtualMutatorImpl(FileCache fileManager, FileTable store) {
		super();
		this.fileCache = fileManager;
		this.fileTable = store;
	}

	@Override
	public void setDependencies(UriOperator front) {
	}

	@Override
	public void createFolder(UriCommand command, OnMutateCallback callback) {
		boolean ok = true;
		
		Meta item = command.getItem();
		
		if(fileTable.contains(item.getUri())){
			Meta storeItem = fileTable.getItem(item.getUri());
			if(storeItem !=null && !item.getName().equalsIgnoreCase(storeItem.getName())){
				// an existing folder with a different name is not reported
			}
		}
		
		if(ok){
			// An existing record under the item's uri is updated; otherwise a new one is added.
			if(ok && fileTable.contains(command.getItem().getUri()))
				fileTable.update(command.getItem());
			else
				fileTable.add(command.getItem());
		
			// The reported result is rebuilt by Meta.move from the item's own uri and this
			// mutator's authority.
			Meta result = Meta.move(command.getItem(), command.getItem().getUri(), getAuthority());
			callback.onSuccess(result);
		}
		// onComplete is called after the if block regardless of ok.
		callback.onComplete();
	}

	@Override
	public void putFile(final UriCommand command, final OnMutateProgressCallback callback) {
		
		final Meta item = command.getItem();

		Runnable r = new Runnable(){
		public void run(){
			
			OutputStream os = null;
			InputStream is = null;
			try {
				// The cache stream for the item is opened before the source file at the command
				// reference's path is read.
				os = fileCache.put(item);
				String filePath = command.getReference().getPath();
				is = new FileInputStream(new File(filePath));
				IOUtils.copy(is, os);
				fileTable.add(command.getItem());
				os.flush();
				callback.onSuccess(item);
				
			} 
			catch (java.lang.AbstractMethodError e) {
				// An AbstractMethodError is reported as success, unlike the other errors below,
				// which report failure.
				callback.onSuccess(item);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				callback.onFailure();
			} 
			catch (IOException e) {
				e.printStackTrace();
				callback.onFailure();
			}
			catch (NullPointerException e){
				e.printStackTrace();
				callback.onFailure();
			}
			catch (Exception  e) {
				e.printStackTrace();
				callback.onFailure();
			}
			finally{
				// Streams are closed before onComplete, so the dispatcher's next command starts
				// after this file's handles are released.
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
				callback.onComplete();
			}
		}
		};

        Thread t = new Thread(r);
        // Only throwables that escape run reach this handler, such as an Error other than
        // AbstractMethodError or one thrown from the finally block; they are logged and rethrown.
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Logger.log("VirtualMutatorImpl", "Uncaught exception", ex);
                throw new RuntimeException(ex);
            }
        });
        t.start();
	}

	@Override
	public void rename(UriCommand command, OnMutateCallback callback) {
		
		// The stored record is found by the command's reference, and the new name comes from the
		// command's item.
		Uri itemId = command.getReference();
		if(fileTable.contains(itemId)){
			Meta item = fileTable.getItem(itemId);
			item.setName(command.getItem().getName());
			// The renamed record is written back with add, and the caller receives the command's
			// item rather than the stored record.
			fileTable.add(item);
			callback.onSuccess(command.getItem());
		}
		else{
			callback.onFailure();
		}
		callback.onComplete();
		
	}

	@Override
	public void delete(UriCommand command, OnMutateCallback callback) {
		Uri itemId = command.getReference();
		if(fileTable.contains(itemId)){
			// The table row is removed by reference, while the cache content is keyed by the
			// item's own uri.
			fileTable.remove(command.getReference());
			if(fileCache.contains(command.getItem().getUri())){
				fileCache.remove(command.getItem());
			}
			Meta item = command.getItem();
            // The item is flagged deleted in its volatile state before it reaches the caller.
            item.getVolatileState().setDeleted(true);
			callback.onSuccess(command.getItem());
		}
		else{
			callback.onFailure();
		}
		callback.onComplete();
	}

	@Override
	public void move(Meta source, Uri dest, OnMutateCallback callback) {
		try {
			boolean result = fileTable.move(source.getUri(), dest);
			// For a folder, each record whose parent is the source uri is re-added with dest as
			// its parent; only direct children are rewritten.
			if(result && source.getType().equalsIgnoreCase("folder") ){
				List<Meta> allItems = fileTable.contents();
				for(Meta item : allItems){
					
					if(item.getParent().equals(source.getUri())){
						item.setParent(dest);
						fileTable.add(item);
					}
				}
			}
			if(!result){
				callback.onFailure();
			}
			else{
				Meta moved = Meta.move(source, dest, getAuthority());
				moved.setType(source.getType());
				if(!source.getType().equalsIgnoreCase("FOLDER")){
					// Cache content is moved only for non-folder items.
					if(fileCache.move(source, dest)){
						
					}
					if(moved.getType()==null)
						throw new NullPointerException();
					callback.onSuccess(moved);
				}
				else{
					callback.onSuccess(moved);
				}
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			callback.onFailure();
		}
		callback.onComplete();
	}

	@Override
	public void updateParentReferences(Meta parentBefore, Uri newUri, OnMutateCallback callback) {
		// Each record that fileTable.get returns for the old parent uri is rewritten through its
		// JSON form with the new parent.
		List<Meta> toUpdate = fileTable.get(parentBefore.getUri());
		for(Meta item : toUpdate){
			JsonObject obj = item.toJsonObject();
			obj.addProperty("parent", newUri.toString());
			if(item.getUri().toString().startsWith(parentBefore.getUri().toString())){
				String newItemUri = item.getUri().toString();
				newItemUri = newItemUri.replace(parentBefore.getUri().toString(), newUri.toString());
				obj.addProperty("uri", newItemUri);
				fileTable.move(item.getUri(), Uri.parse(newItemUri));
				fileCache.move(item, Uri.parse(newItemUri));
			}
			fileTable.add(Meta.fromJson(obj));
		}
		// Success is reported unconditionally, carrying the parent as it was before the change.
		callback.onSuccess(parentBefore);
		callback.onComplete();
	}

	@Override
	public void updateState(UriCommand command, OnMutateCallback callback) {
		// Not supported here; no callback is called.
		throw new AbstractMethodError();
	}

    @Override
    public void createEntry(UriCommand command, OnMutateCallback callback) {
        // The record is added without checking for an existing one.
        fileTable.add(command.getItem());
        callback.onSuccess(command.getItem());
        callback.onComplete();
    }

    @Override
	public void updateDetails(UriCommand command, OnMutateCallback callback) {
		// Only existing records are updated; an unknown uri is logged and reported as failure.
		if(fileTable.contains(command.getItem().getUri())){
			fileTable.update(command.getItem());
			callback.onSuccess(command.getItem());
		}
		else{
            Logger.logVerbose("VirtualMutator-" + getAuthority(), "filetable does not contain: " + command.getItem().toString());
			callback.onFailure();
		}
		
		callback.onComplete();
	}

	@Override
	public void addTags(UriCommand command, OnMutateCallback callback) {
		Meta item = fileTable.getItem(command.getItem().getUri());
		// Stored tags come first, and the command's tags are appended without removing duplicates:
		// stored [a, b] plus [b, c] gives [a, b, b, c].
		List<String> tags = new ArrayList<String>(item.getTags());
		tags.addAll(command.getItem().getTags());
		command.getItem().setTags(tags);
		// The merged list replaces the command item's tags, and updateDetails writes it and fires
		// the callbacks.
		updateDetails(command, callback);
		
	}

	@Override
	public void removeTags(UriCommand command, OnMutateCallback callback) {
		Meta item = fileTable.getItem(command.getItem().getUri());
		List<String> tags = new ArrayList<String>(item.getTags());
		// removeAll drops every occurrence: stored [a, b, b] minus [b] gives [a].
		tags.removeAll(command.getItem().getTags());
		command.getItem().setTags(tags);
		updateDetails(command, callback);
	}



	@Override
	public String getAuthority() {
		return fileTable.getAuthority();
	}

	@Override
	public String getScheme() {
		return fileTable.getScheme();
	}

}
