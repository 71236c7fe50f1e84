package com.prilenex.android.manager.uri;

import android.net.Uri;

import java.io.OutputStream;
import java.util.List;

/**
 * Stores one file per item, keyed by Meta. put returns a stream for the caller to write the
 * content into. get returns null when no file is stored.
 */
public interface FileCache {
	/** Adds the given item to the cache.
	 * @param meta The item to use as a base for the file.
	 * @return An output stream to write to.
	 */
	public OutputStream put(Meta meta);

	/** Gets the file for the given item.
	 * NULL if it doesn't exist.
	 * @param meta
	 * @return meta or null.
	 */
	public FileMeta get(Meta meta);

	/** Removes the file for the given item.
	 *
	 * @param meta
	 * @return Whether the process was successful.
	 */
	public boolean remove(Meta meta);

	/** Moves the file for the given item.
	 *
	 * @param meta
	 * @param destUri
	 * @return Whether the process was successful.
	 */
	public boolean move(Meta meta, Uri destUri);

	/** Discards existing files in the cache.
	 *
	 */
	public void clear();

	/** Returns whether the manager contains a file at uri.
	 *
	 * @param uri
	 * @return the existance state.
	 */
	public boolean contains(Uri uri);

	/**
	 *  Brute force method of fetching all the tracked files. Use sparingly.
	 *
	 * @return a complete list of files available in the cache.
	 */
	public List<FileMeta> contents();
}
