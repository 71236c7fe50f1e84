/*
 * Small helpers for the editor's temp folder: making it, deleting trees, and splitting a file name
 * at its last period.
 */
package com.prilenex.android.mapping.file;

import com.prilenex.android.mapping.App;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * File helpers for the map editor's working files.
 */
public class FileIO {

	/**
	 * Makes sure the private temp folder, under which the working dirs are made, exists.
	 */
	public static void createDirectorys() {
		// mkdirs also makes missing parents; its false result when the folder already exists is
		// ignored.
		new File(App.getPrivateTempPath()).mkdirs();
	}

	/**
	 * Deletes a folder with everything in it, or a single file.
	 *
	 * @return whether dir is gone
	 */
	public static boolean deleteDir(File dir) {
		// deleteQuietly reports false when nothing was deleted, including when dir never existed;
		// the exists check turns that case into success.
		return FileUtils.deleteQuietly(dir) || !dir.exists();
	}

	/**
	 * The extension with its period, so that basename + extension gives the name back:
	 * "plan.mmap" gives ".mmap". A name without a period gives "".
	 */
	public static String extractExtension(String filename) {
		// Only the last period counts: "a.tar.gz" gives ".gz".
		int dot = filename.lastIndexOf('.');
		return dot == -1 ? "" : filename.substring(dot);
	}

	/**
	 * The name before its last period: "plan.mmap" gives "plan". A name without a period is
	 * returned whole.
	 */
	public static String extractBaseName(String filename) {
		int dot = filename.lastIndexOf('.');
		return dot == -1 ? filename : filename.substring(0, dot);
	}
}
