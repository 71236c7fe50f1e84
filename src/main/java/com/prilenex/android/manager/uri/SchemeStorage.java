/*
 * Contract for keeping Meta entries keyed by Uri, with lookup, removal and a count.
 */
package com.prilenex.android.manager.uri;

import android.net.Uri;

public interface SchemeStorage {
	public void addEntry(Meta meta);
	public void removeEntry(Uri uri);
	public boolean containsEntry(Uri uri);
	public Meta getEntry(Uri uri);
	public int size();
}
