/*
 * Exposes as a file URI an "appcache" directory under the app's internal files directory, creating
 * the directory once at construction if it is missing.
 */
package com.prilenex.android.manager.persistence;

import android.content.Context;
import android.net.Uri;

import com.google.inject.Inject;

import java.io.File;

public class CacheStorage implements LocalStorage {
	private final Uri path;

	@Inject
	public CacheStorage(Context ctx) {
		File file = new File(ctx.getFilesDir(), "appcache");
		if (!file.exists())
			file.mkdirs();
		this.path = Uri.fromFile(file);
	}

	@Override
	public Uri getPath() {
		return path;
	}

}
