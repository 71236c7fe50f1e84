/*
 * Keeps a per-authority cache that maps content URIs to local files stored under a directory built
 * from the storage path, the configured path and the authority. One row per URI is kept in the
 * FileTable content provider, filtered by authority. An in-memory map of URI to presence answers
 * contains() without a query. The constructor fills the map, put() records a URI and hands back a
 * stream for writing its bytes, and remove(), move() and clear() keep the rows, the files and the
 * map in step.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.prilenex.android.content.FileTable;
import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.uri.FileCache;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriContextManager;
import com.prilenex.android.mapping.file.FileIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class FileCacheImpl implements FileCache {

	/**
	 * Remembers both hits and misses per URI, so a repeated contains() skips the query until put,
	 * remove, move or clear rewrites the entry.
	 */
	private final Map<Uri, Boolean> containsCache;
	final File root;
	final UriContextManager contextManager;
	final LocalStorage localStorage;
	final String authority;

	@Inject
	public FileCacheImpl(UriContextManager contextManager,
			@Named("Authority") String authority, @Named("FileCachePath") String path, LocalStorage localStorage) {
		
		// The authority is part of the root path and of every selection, so it is rejected here
		// rather than producing a "null" folder and null query arguments.
		if (authority == null)
			throw new NullPointerException();
		
		this.authority = authority;
		
		this.contextManager = contextManager;
		this.localStorage = localStorage;
	
		// For example, storage path /data/x, path "cache" and authority "a" give the root
		// /data/x/cache/a.
		root = new File(localStorage.getPath().getPath(), path+"/"+authority);
		
		if (!root.exists())
			root.mkdirs();

		// The map must exist before buildCache() fills it.
		containsCache = new HashMap<Uri, Boolean>();
		
		buildCache();
		
	}
	
	private ContentWrapper getResolver() { 
		return contextManager.getContent();
	}
	
	@Override	
	public boolean contains(Uri uri) {
	
		// if we have it in the cache, return.
		if (containsCache.containsKey(uri)) 
			return containsCache.get(uri);
		// otherwise look it up in the file map table (which is where we map Uri files
		// to their local storage.)

		String[] args = new String[]{ 
				uri.toString(),
				authority
		};

		// On a miss the table is queried by URI and authority, and the answer is remembered either
		// way.
		Cursor c = getResolver().query(FileTable.CONTENT_URI, 
				FileTable.Columns.QUERY_COLUMNS, 
				FileTable.AUTHORITIVE_URI_SELECTION, 
				args, 
				"LAST_MOD DESC"); 

		try {
	
			if (c.moveToFirst()) {
				
				containsCache.put(uri, true);
				return true;

			} else {

				containsCache.put(uri, false);
			}
			
		} finally { c.close(); }
		return false;	
	}

	@Override
	public void clear() {
		FileIO.deleteDir(root); 
		
		root.mkdirs();

		String[] arg = new String[]{ authority };
		
		// Rows are removed only for this authority, so caches for other authorities sharing the
		// table keep their entries.
		getResolver().delete(FileTable.CONTENT_URI, 
				"authority=?", arg);
		
		containsCache.clear();
		
	}
	
	@Override
	public FileMeta get(Meta item) {
		String[] args = new String[]{ 
				item.getUri().toString(),
				authority
				};

		// When several rows match, the one with the latest LAST_MOD is returned because of the
		// descending sort.
		Cursor c = getResolver().query(FileTable.CONTENT_URI, 
				FileTable.Columns.QUERY_COLUMNS, 
				FileTable.AUTHORITIVE_URI_SELECTION, 
				args, 
				"LAST_MOD DESC"); 

		try {
	
			if (c.moveToFirst()) {
				
				return FileTable.getMeta(c);
			}

		} finally { c.close(); }
		
		// A missing row is an error here, so callers are expected to check contains() first.
		throw new IllegalArgumentException("Item not found:"+item.getUri().toString());
	}

	
	@Override
	public OutputStream put(Meta item) {
	
		FileMeta file;
		File local_file;
		
		/* the file is already cached, so reuse its existing local location. */
		if (contains(item.getUri())) {
			
			// The existing location is reused, so the returned stream overwrites the earlier bytes
			// in place.
			file = get(item);
			
			local_file = new File(file.getLocation().getPath());
			
		} else { 
			
			/* we dont have this file, so create a new entry stored under
			 * a random file name that keeps the original extension.
			 * */

			file = FileMeta.from(item);
			
			file.setAuthority(authority);
			
			// For example, "photo.jpg" is stored as a random UUID followed by ".jpg".
			UUID fileName = UUID.randomUUID();
			
			String name = fileName.toString();

			String ext = FilenameUtils.getExtension(item.getName());
			
			if (ext != null)
				name = name+"."+ext;
			
			local_file = new File(root, name);

			file.setLocation(Uri.fromFile(local_file));
		
		}

		String[] args = null;
		
		ContentValues values = FileTable.getValues(file);
		
		try {
		
		// This second check is answered from the map and agrees with the first one, because
		// nothing in between changes it.
		if (contains(item.getUri())) {

			args = new String[]{
					item.getUri().toString(), 
					authority
			};

			
			getResolver().update(FileTable.CONTENT_URI, 
					values,
					FileTable.AUTHORITIVE_URI_SELECTION,
					args);
			


		} else {
			
			
			getResolver().insert(FileTable.CONTENT_URI, 
						values);
		}
		
		} catch (Exception e) {
			
			// A failed insert or update is only printed; the map below still marks the URI as
			// cached.
			e.printStackTrace();
		}

		// contains will be true now.
		containsCache.put(item.getUri(), true);

		FileOutputStream out = null;

		try {
			
			// Returns null when the file cannot be opened; otherwise the caller writes the content
			// and must close the stream.
			out = new FileOutputStream(local_file);
			
		} catch (FileNotFoundException e) {
		
			e.printStackTrace();
		}
		
		return out;
	}


	@Override
	public boolean remove(Meta item) {
		
		/* the file should exist */
		if (!contains(item.getUri()))  
			throw new IllegalArgumentException("Item does not exist");
	
		String where = FileTable.AUTHORITIVE_URI_SELECTION;
		
		String[] args = new String[]{ 
				item.getUri().toString(), 
				authority };

		// The metadata is read before the row is deleted, because the file location is needed
		// afterwards.
		FileMeta file = get(item);

		int removed = getResolver().delete(FileTable.CONTENT_URI, 
							where, 
							args);

		if (removed == 0)
			throw new IllegalStateException("Could not delete meta entry for file..");

		containsCache.put(item.getUri(), false);

		File d = new File(file.getLocation().getPath());
		
		// The result reports only whether the local file was deleted; the row and the map entry
		// are already gone by then.
		return d.delete();
	
	}

	
	@Override
	public boolean move(Meta item, Uri dest) {

		int changed = 0;
		
		if (contains(item.getUri())) {
			
			ContentValues values = new ContentValues();
			// Only the uri column changes, so the local file stays where it was and is now found
			// under dest.
			values.put("uri", dest.toString());
			
			String where = FileTable.AUTHORITIVE_URI_SELECTION;
		
			String[] args = new String[]{item.getUri().toString(), 
					authority };
	
			changed = getResolver().update(FileTable.CONTENT_URI, 
					values, 
					where, 
					args);

			// The old key is dropped rather than set to false, so the next contains() for it
			// queries the table again.
			containsCache.remove(item.getUri());
			containsCache.put(dest, true);
		}
		
		// False when the source was not cached or when no row was updated.
		return changed > 0;
		
	}

	@Override
	public List<FileMeta> contents() {

		String where = "authority=?";

		String[] args = { authority };

		Cursor c = getResolver().query(FileTable.CONTENT_URI, 
				FileTable.Columns.QUERY_COLUMNS, 
				where, 
				args, 
				"LAST_MOD DESC"); 
		
		// Lists every row of this authority, newest first; the list is empty when there are none.
		List<FileMeta> out = new ArrayList<FileMeta>();

		if (c.moveToFirst()) {

			do {

				FileMeta item = FileTable.getMeta(c);
				
				out.add(item);

			} while (c.moveToNext());
		}
	

		c.close();			
		
		return out;
	}


	private void buildCache() {
		
		String[] args = new String[]{authority};
		
		final Cursor c = getResolver().query(FileTable.CONTENT_URI, 
				FileTable.Columns.QUERY_COLUMNS,
				"authority=?",
				args,
				"last_mod DESC");

		if (c.moveToFirst()) {

			do {
				
				FileMeta item = FileTable.getMeta(c);

				// Only positive entries are preloaded; URIs that are not cached are recorded as
				// misses on their first lookup.
				containsCache.put(item.getUri(), true);

			} while (c.moveToNext());

		}

		c.close();
	}
}
