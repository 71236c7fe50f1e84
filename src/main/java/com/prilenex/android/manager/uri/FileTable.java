package com.prilenex.android.manager.uri;

import android.net.Uri;

import java.util.List;

/**
 * This class is provided to aid in implementing UriManagers by industrializing several REDUNDANT
 * operations.
 *
 */
public interface FileTable {
	/** Clears and resets the set of synced files.
	 */
	public void clear();

	/** Adds the given Meta to the FileTable.
	 *
	 * @param meta the item to add.
	 */
	public void add(Meta meta);

	/** Updates the given Meta to the FileTable.
	 *
	 * @param meta the item to add.
	 */
	public void update(Meta meta);

	/** Removes the given uri from the FileTable.
	 * Does nothing if the uri is not present.
	 *
	 * @param uri
	 */
	public void remove(Uri uri);

	/** Query whether the FileTable contains the given item. Should work even if it's from another authority.
	 *
	 * @param uri
	 * @return Whether the contents contain the item.
	 */
	public boolean contains(Uri uri);

	/** Returns a list of items inside the given file.
	 * If the given "FILE" has remote contents (Dropbox, etc) then the remote contents
	 * are fetched, and added to the FileTable before returning the list.
	 *
	 * @param uri The target item.
	 * @return Returns a list of items inside the given file, or an EMPTY LIST if none are found.
	 */
	public List<Meta> get(Uri uri);

	/** Returns a list of items inside the given file.
	 * If the given "FILE" has remote contents (Dropbox, etc) then the remote contents
	 * are fetched, and added to the FileTable before returning the list.
	 *
	 * @param meta		The item's contents to get.
	 * @param callbacks A group of callbacks to fire as the process completes.
	 */
	public void get(Meta meta, UriOperator.Callbacks callbacks);

	/** Returns the item corresponding to the target uri.
	 * Returns null if not present.
	 *
	 * @param uri The remote file to query for.
	 */
	public Meta getItem(Uri uri);

	/** Returns every item this FileTable holds for its authority.
	 *
	 * @return the items, or an EMPTY LIST if there are none.
	 */
	public List<Meta> contents();

	/** Returns the parent of the target IRI, or null.
	 * Should not query any remote authorities.
	 * Returns null if not present.
	 *
	 * @param id
	 * @return The parent file.
	 */
	public Meta getParentOf(Uri id);

	/** Returns whether the FileTable contains an entry with the given uri.
	 *
	 * @param uri
	 * @return
	 */
	public boolean exists(Uri uri);

	/** Moves the item of source uri to dest uri.
	 * If sourceUri and destUri are the same, it just changes the name property to the last segment of destUri.
	 * It is the interpreting UriManager's responsibility to remove the preceding cloaking.
	 *
	 * If source does not exist, no side-effect.
	 * If dest exist and is a new one, old value is overwritten.
	 * Parent DOES NOT change.
	 *
	 * @param sourceUri The uri of the previous source file
	 * @param destUri The uri of the item's destination
	 * @return returns true if the action succeeded
	 */
	public boolean move(Uri sourceUri, Uri destUri);

	/**
	 * Takes a parent and a bare name instead of a full uri, so it can be asked before the child's
	 * uri exists.
	 */
	public boolean nameExists(Uri parentUri, String name);

	/** Returns the scheme of this FileTable.
	 *
	 * @return {String} The scheme of this FileTable.
	 */
	public String getScheme();
	/** Returns the authority section of this FileTable.
	 * This should be ALMOST identical to the "scheme".
	 *
	 * @return {String} The authority of this FileTable.
	 */
	public String getAuthority();
}
