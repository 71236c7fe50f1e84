/*
 * Converts Box SDK folders and files, from both the deprecated DAO classes and the v2 Android DAO
 * classes, into Meta records with a scheme-based URI, FOLDER or FILE type, default permissions,
 * name, modified time and parent URI; files also get a size. uploadFile writes a local file's
 * bytes to a OneCloudData output stream and only then starts the Box upload. All methods are
 * static and share no state.
 */
package com.prilenex.android.service.box;

import android.net.Uri;
import android.os.RemoteException;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.onecloud.android.OneCloudData;
import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class BoxHelper {

	@Deprecated
	public static Meta getItem(String scheme, String authority, BoxFolder boxFolder) {
		// Box ids become URIs of the form "<scheme>:/<id>", e.g. scheme "box" and id 42 give
		// "box:/42". Parent URIs use the same form so they match item URIs.
		String uri = String.format("%s:/%s", scheme, new Long(boxFolder.getId()).toString());
    	Meta meta = new Meta(Uri.parse(uri), authority);
    	meta.setType("FOLDER");
    	meta.setPermissions(Meta.NEW_FOLDER_PERMISSIONS);
    	meta.setName(boxFolder.getFolderName());
    	
    	//TODO: Box file folder api doesn't appear to contain updated timestamp.
    	meta.setModified(2222);
    	
    	String parent = String.format("%s:/%s", scheme, new Long(boxFolder.getParentFolderId()).toString());
    	meta.setParent(Uri.parse(parent));
    	
		return meta;
	}
	
	/**
	 * The String id goes through new Long, so it must be numeric; otherwise NumberFormatException
	 * is thrown. Leading zeros drop, e.g. id "007" with scheme "box" gives "box:/7".
	 */
	public static Meta getItem(String scheme, String authority, BoxAndroidFolder boxFolder) {
		String uri = String.format("%s:/%s", scheme, new Long(boxFolder.getId()).toString());
    	Meta meta = new Meta(Uri.parse(uri), authority);
    	meta.setType("FOLDER");
    	meta.setPermissions(Meta.NEW_FOLDER_PERMISSIONS);
    	meta.setName(boxFolder.getName());
    	
    	String modString = boxFolder.getModifiedAt();		//ISO 8601 timestamp
    	if (modString != null && !modString.equals("")) {
    		// XXX accepts offsets such as "-07:00" or "Z", and the offset is applied, so one clock
    		// time at -07:00 yields 25200000 ms more than the same clock time at Z. Fractional
    		// seconds do not fit the pattern and raise ParseException.
    		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	    	Date modDate = null;
	        try {
	        	// On ParseException modDate stays null, and the next line stores the same 1111
	        	// used when the string is missing or empty.
	        	modDate = f.parse(modString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
	        long unixtime = modDate != null ? modDate.getTime() : 1111;
	    	meta.setModified(unixtime);
    	}
    	else {
    		meta.setModified(1111);
    	}
    	
    	// Only the folder with id "0" gets no parent URI, so getParent() is read just for other
    	// folders.
    	if (!boxFolder.getId().equals("0")) {
    		String parent = String.format("%s:/%s", scheme, new Long(boxFolder.getParent().getId()).toString());
    		meta.setParent(Uri.parse(parent));
    	}
    	
		return meta;
	}
	
	@Deprecated
	public static Meta getItem(String scheme, String authority, BoxFile boxFile) {
		String uri = String.format("%s:/%s", scheme, new Long(boxFile.getId()).toString());
    	Meta meta = new Meta(Uri.parse(uri), authority);
    	meta.setType("FILE");
    	meta.setPermissions(Meta.NEW_FILE_PERMISSIONS);
    	meta.setName(boxFile.getFileName());
    	// Multiplied by 1000 before storing, e.g. 60 becomes 60000, matching the milliseconds the
    	// v2 overloads take from Date.getTime().
    	meta.setModified(boxFile.getUpdated() * 1000);
    	
    	String parent = String.format("%s:/%s", scheme, new Long(boxFile.getFolderId()).toString());
		meta.setParent(Uri.parse(parent));
		
		meta.setSize(boxFile.getSize());
		return meta;
	}
	
	public static Meta getItem(String scheme, String authority, BoxAndroidFile boxFile) {
		String uri = String.format("%s:/%s", scheme, new Long(boxFile.getId()).toString());
    	Meta meta = new Meta(Uri.parse(uri), authority);
    	meta.setType("FILE");
    	meta.setPermissions(Meta.NEW_FILE_PERMISSIONS);
    	meta.setName(boxFile.getName());
    	
    	String modString = boxFile.getModifiedAt();		//ISO 8601 timestamp
    	if (modString != null && !modString.equals("")) {
    		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	    	Date modDate = null;
	        try {
	        	modDate = f.parse(modString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
	        long unixtime = modDate != null ? modDate.getTime() : 1111;
	    	meta.setModified(unixtime);
    	}
    	else {
    		meta.setModified(1111);
    	}
    	
    	// Unlike the folder overload, getParent() is always read here, with no check for id "0".
    	String parent = String.format("%s:/%s", scheme, new Long(boxFile.getParent().getId()).toString());
		meta.setParent(Uri.parse(parent));
		
		meta.setSize(123456);	//TODO: Box api file object doesn't contain file size?
		
		return meta;
	}
	
	/**
	 * Exceptions are printed and not rethrown, so the method returns normally whichever step
	 * fails, including a missing local file.
	 */
	public static void uploadFile(Meta meta, FileMeta sourceFile, OneCloudData data) {
		try {
			OneCloudData.UploadListener listener = new OneCloudData.UploadListener() {
				@Override
				public void onProgress(long numBytes, long totalBytes) {
				}
				@Override
				public void onError() {
				}
				@Override
				public void onComplete() {
				}
			};
			
			OutputStream boxOutputStream = data.getOutputStream();
			File file = new File(sourceFile.getLocation().getPath());
			InputStream inputStream = new FileInputStream(file);
			IOUtils.copy(inputStream, boxOutputStream);	//writes the file directly to box
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(boxOutputStream);
			//tells box to start uploading, which we do after the copying is complete
			String filename = meta.getName();
			if (data.getFileName() == null) {	//doesn't exist, upload as new file
				data.uploadNewFile(filename, listener);
			}
			else {
				String name = data.getFileName();	//exists, just upload new version
				data.uploadNewVersion(listener);
			}		
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
