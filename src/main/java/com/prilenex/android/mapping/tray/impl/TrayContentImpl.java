/*
 * Maps tray content URIs to files in a temporary storage directory and opens, creates or deletes
 * those files. The URI path is used as a file name under the storage directory. A missing file on
 * read, or an uncreatable one on write, becomes an IllegalArgumentException.
 */
package com.prilenex.android.mapping.tray.impl;

import android.content.Context;
import android.net.Uri;

import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.persistence.TmpStorageImpl;
import com.prilenex.android.mapping.tray.TrayContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TrayContentImpl implements TrayContent {

	private final LocalStorage storage;
	
	public TrayContentImpl(Context context) {
		storage = new TmpStorageImpl(context);
	}
	
	@Override
	public InputStream getData(Uri url) {
		try {
			File file = getFile(url); 
			// The caller owns the returned stream and must close it.
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public OutputStream setData(Uri url) {
		try {
			File file = getFile(url); 
			return new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void removeData(Uri url) {
		File file = getFile(url);
		// Deleting a file that does not exist is a no-op, and a failed delete is ignored.
		if (file.exists()) {
			file.delete();
		}
	}
 
	private File getFile(Uri url) {
		if (url == null) {
			throw new NullPointerException();
		}
		String id = url.getPath();
		// Java's File(parent, child) resolves a leading slash against the parent, so the path
		// "/abc" becomes "<storage>/abc".
		return new File(storage.getPath().getPath(), id);
	}
}
