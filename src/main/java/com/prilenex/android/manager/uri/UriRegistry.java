/*
 * Adds to Uri entry storage a way to find the UriScheme a Uri belongs to.
 */
package com.prilenex.android.manager.uri;

import android.net.Uri;

public interface UriRegistry extends SchemeStorage {
	public UriScheme identify(Uri uri);
}
