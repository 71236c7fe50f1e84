/*
 * Copies an item from one operator to another, or moves it by copying and then deleting the
 * source. Both operations hand the work to a DuplicateItem, which is a chain of asynchronous
 * callbacks. It first reads the item's meta from the source. For a file it then fetches the
 * contents and writes them to the destination with a putFile command. For a folder it creates the
 * folder on the destination instead. A move wraps the caller's callback so that the delete on the
 * source starts only after the copy has succeeded.
 */
package com.prilenex.android.manager.uri.impl;

import com.google.inject.Inject;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorUtils;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriCommandBuilder;
import com.prilenex.android.manager.uri.UriMutator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.util.Logger;

import java.util.List;

public class OperatorUtilsImpl implements OperatorUtils {

    /**
     * Builds the delete, putFile and createFolder commands, and is passed to every DuplicateItem,
     * so both operations share one builder.
     */
    final UriCommandBuilder commandBuilder;    
    @Inject
    public OperatorUtilsImpl(UriCommandBuilder commandBuilder) {
        this.commandBuilder = commandBuilder;
    }

    @Override
    public void duplicate(Meta item, Meta destItem, UriOperator probableSource,
            UriOperator dest, OnActionCompleteCallback callback) {

        if (probableSource instanceof UriCacheOperator) {
        }

        UriOperator source = probableSource;
        // The caller's callback goes straight to the copy, so a duplicate reports the copy's own
        // success or failure and nothing runs after it.
        DuplicateItem dupeOperation = new DuplicateItem(item, destItem, callback, source, dest, commandBuilder);
        dupeOperation.execute();
    }

    @Override
    public void shunt(final Meta item, Meta destItem, UriOperator probableSource,
            UriOperator dest, final OnActionCompleteCallback callback) {

        if (probableSource instanceof UriCacheOperator) {
        }

        // Each of the four values is null-checked, so building the log line cannot throw; the
        // operators are shown only by their authority.
        Logger.logVerbose(
                "OperatorUtils",
                "Shunt: " + (item == null ? "null" : item.toString()) + " to "
                        + (destItem == null ? "null" : destItem.toString()) + " probableSource:"
                        + (probableSource == null ? "null" : probableSource.getAuthority())
                        + " dest: " + (dest == null ? "null" : dest.getAuthority()));

        final UriOperator source = probableSource;
        // Turns the copy into a move: progress is dropped, copy failures pass straight through,
        // and the source item is removed only after a successful copy.
        final OnActionCompleteCallback internalCallback = new OnActionCompleteCallback() {
            @Override
            public void onProgress(long count, long total) {
            }

            @Override
            public void onSuccess(final Meta newItem) {
            	// The shunt needs to delete the item from its old location if the duplicate was a success
                UriCommand delete = commandBuilder.delete(item);
                // Reports newItem, which is the copy at the destination, rather than the delete's
                // own result. If the delete fails, the caller gets onFailure even though the copy
                // already exists. The called flag makes any second outcome throw, after that
                // outcome has been forwarded.
                UriMutator.OnMutateCallback deleteCallback = new UriMutator.OnMutateCallback() {   
                    boolean called = false;
                    @Override
                    public void onSuccess(Meta result) {
                        callback.onSuccess(newItem);
                        if (called)
                            throw new RuntimeException("Already called");
                        called = true;
                    }
                    
                    @Override
                    public void onFailure() {       
                        callback.onFailure();
                        if (called)
                            throw new RuntimeException("Already called");
                        called = true;
                    }
                    
                    @Override
                    public void onComplete() {
                    }
                };
                // The delete runs on the same source operator the copy read from, with local set
                // to false.
                source.modify(delete, deleteCallback, false);  
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
            
            // A missing destination parent, which PutFileCallback forwards, reaches the caller as
            // a plain failure.
            public void onParentNotFound()
            {
            	callback.onFailure();
            }

        };
        DuplicateItem dupeOperation = new DuplicateItem(item, destItem, internalCallback, source, dest, commandBuilder);
        dupeOperation.execute();
    }

    /**
     * Carries out one copy as a chain of asynchronous steps: fetch the item's meta from source,
     * then either fetch the file and put it on dest, or create the folder on dest. The callback
     * field is the single outlet, and every step that fails ends there.
     */
    private class DuplicateItem {
        final Meta item;
        final OnActionCompleteCallback callback;
        final UriOperator source;
        final UriOperator dest;
        final UriCommandBuilder builder;
        final Meta destItem;
        
        @SuppressWarnings("unused")
		public DuplicateItem(Meta item, Meta destItem, OnActionCompleteCallback callback,
                UriOperator source, UriOperator dest, UriCommandBuilder builder) {
            this.item = item;
            this.callback = callback;
            this.source = source;
            this.dest = dest;
            this.builder = builder;
            this.destItem = destItem;
        }

        public void execute() {
            GetItemMetaCallback callback = new GetItemMetaCallback();
            // Fails with a NullPointerException before any request is made if the item has no
            // type, because GetItemMetaCallback branches on that type.
            if (item.getType() == null)
                throw new NullPointerException();
            source.get(item, callback);
        }

        /**
         * Last step for a file: it passes dest's success or failure to callback, and the called
         * flag makes a second onSuccess throw rather than report twice.
         */
        @SuppressWarnings("unused")
		class PutFileCallback implements UriMutator.OnMutateProgressCallback {
        			
        	boolean called = false;
			@Override
			public void onComplete() {
			}

			@Override
			public void onFailure() {
				callback.onFailure();				
			}

			@Override
			public void onSuccess(Meta result) {			
				if (called)
					throw new RuntimeException("Already called: " + this.hashCode()	 );
				called = true;
				callback.onSuccess(result);
				
			}
        	@Override
        	public void onProgress(long count, long total) {			
			}

			@Override
			public void onParentNotFound() {
				// Forwarded unchanged, so a caller such as the move's wrapper can decide how to
				// handle a missing parent.
				callback.onParentNotFound();
				
			}
        }
        
        class GetFileCallback implements UriOperator.GetFileCallback
        { 
        	final Meta item; 
        	public GetFileCallback(Meta item)
    	    {   
        		// A null item is rejected at construction rather than later in onSuccess.
        		if(item == null)
    	    		throw new NullPointerException(); 
        	    this.item = item;
    	    }
			@Override
			public boolean onStart() { 
                return true; 
			}           
            @Override 
            public void onSuccess(FileMeta meta){
            	// When destItem is given, it replaces the source item as the description of what
            	// to write; the content location comes from the fetched FileMeta.
            	Meta details = item;
            	if(destItem != null)
            		details = destItem;
                UriCommand command = builder.putFile(meta.getLocation(), 
                		details);             
                PutFileCallback putFileCallback = new PutFileCallback();
                dest.modify(command, putFileCallback, false);
            }
            @Override        
            public void onProgress(long bytes, long total)
            {    }

			/**
			 * Both the not-found failure and the general failure collapse into a single onFailure.
			 */
			@Override
			public void onFailureNotFound() {
				callback.onFailure();				
			}
			@Override
			public void onFailure() {
				callback.onFailure();
			}      
        }
        class CreateFolderCallback implements UriMutator.OnMutateCallback
        {
        	final Meta item;
        	public CreateFolderCallback(Meta item){ 
        		this.item = item; 
        	}
			@Override
			public void onComplete() {
			}

			@Override
			public void onSuccess(Meta result) {
				// The reported item is the details item moved to the URI that dest returned, and
				// it keeps the details' authority.
				Meta newItem = Meta.move(item, result.getUri(), item.getAuthority()); 
				callback.onSuccess(newItem);				
			}

			@Override
			public void onFailure() { 
				callback.onFailure();
			}
        	
        }

        class GetItemMetaCallback implements UriOperator.Callbacks {
            public void onCancelled() {
                // A cancelled lookup is treated as impossible: it is logged and then thrown, so
                // callback is never called.
                Throwable e = new IllegalStateException("Should not happen");
                Logger.log("OperatorUtils", "Exception", e);
                throw new IllegalStateException("Should not happen");

            }

            public void onPermissionDenied() {
            	Throwable e = new IllegalStateException("Should not happen");
                Logger.log("OperatorUtils", "Exception", e);
                callback.onFailure();
            }

			@Override
			public void onComplete(Meta item, List<Meta> subItems) { 
				// Types are matched case-insensitively; if an item's type is neither file nor
				// folder, no further step starts and callback is never called.
				if (item.getType().equalsIgnoreCase("file"))
				{
					GetFileCallback getFileCallback = new GetFileCallback(item); 
					source.getFile(item, getFileCallback);
                }
                if (item.getType().equalsIgnoreCase("folder"))
                { 
                	Meta details = item;
                	if(destItem != null)
                		details = destItem;
                    // The folder is created at the details' own URI, so when destItem is set it
                    // lands where destItem points.
                    UriCommand command = commandBuilder.createFolder(details.getUri(), details);
                    dest.modify(command, new CreateFolderCallback(details), false);
                }
				
			}

			@Override
			public void onItemNotFound(Meta key) {

                // A missing source item is logged and reported as a failure.
                Throwable e = new IllegalStateException("Should not happen");
                Logger.log("OperatorUtils", "Exception", e);
                callback.onFailure();
			}
        }
    }
}
