/*
 * Exposes as a file URI a "tmp" directory inside the app's cache directory, creating it at
 * construction if it does not exist yet.
 */
package com.prilenex.android.manager.persistence;

import android.content.Context;
import android.net.Uri;

import com.google.inject.Inject;

import java.io.File;

public class TmpStorageImpl implements LocalStorage {
	private final Uri path;

	@Inject
	public TmpStorageImpl(Context ctx) {
		File file = new File(ctx.getCacheDir(), "tmp");
		if (!file.exists())
			file.mkdirs();
		this.path = Uri.fromFile(file);
	}

	@Override
	public Uri getPath() {
		return path;
	}
}
