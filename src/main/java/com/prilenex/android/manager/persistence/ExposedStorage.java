/*
 * Exposes as a file URI a settingsDir subdirectory of the app's external cache directory, creating
 * it at construction when missing. The URI is computed once and returned on every getPath call.
 */
package com.prilenex.android.manager.persistence;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.google.inject.Inject;

import java.io.File;

public class ExposedStorage implements LocalStorage {
	private final Uri path;

	@Inject
	public ExposedStorage(final Context ctx, String settingsDir) {
		File base = getExternalCacheDir(ctx);
		// File joins base and the slash-prefixed child into base/settingsDir.
		File file = new File(base, "/" + settingsDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		this.path = Uri.fromFile(file);
	}

	@Override
	public Uri getPath() {
		return path;
	}

	/**
	 * Picks the cache directory by platform version, so later code sees the same directory layout
	 * on every API level.
	 */
	private File getExternalCacheDir(Context ctx) {
		File cacheDir;
		// Below FROYO (API 8) the same /Android/data/<package>/ layout is built by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			cacheDir = ctx.getExternalCacheDir();
		} else {
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					String.format("/Android/data/%s/", ctx.getPackageName()));
		}
		return cacheDir;
	}
}
