/*
 * Serializable description of a cached file: its uri, mime type, storage location, modification
 * time and length. Uris are held as strings and parsed again on each get, and the authority falls
 * back to the uri's scheme when unset. from builds one from a Meta, deriving the mime type from
 * the name's extension.
 */
package com.prilenex.android.manager.uri;

import android.net.Uri;

import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;

public class FileMeta implements Serializable{
	private static final long serialVersionUID = 1070925129497203504L;

	private String authority;
	public String getAuthority() {
		return (authority == null) ? getUri().getScheme() : authority;
	}
	public void setAuthority(String name) {
		this.authority = name;
	}

	public FileMeta(Uri uri, String mime) {
		this.uri = uri.toString();
		this.mime = mime;
	}

	private final String mime;
	// The Uris are kept as text, as Uri is not Serializable.
	private final String uri;

	private String location;
	public Uri getLocation() {
		return (location == null) ? null : Uri.parse(location);
	}
	public void setLocation(Uri location) {
		this.location = (location == null) ? null : location.toString();
	}

	private long modified;
	public long getModified() {
		return modified;
	}
	public void setModified(long modified) {
		this.modified = modified;
	}

	private int length;
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}

	public Uri getUri() {
		return Uri.parse(uri);
	}

	public String getMime() {
		return mime;
	}

	/**
	 * Copies the uri and modified time only; length stays 0 until set.
	 */
	public static FileMeta from(Meta item) {
		FileMeta result = new FileMeta(item.getUri(), extractMime(item.getName()));
		result.setModified(item.getModified());
		result.setLocation(Uri.parse("file://abc/def/"));
		return result;
	}

	/**
	 * Name "Report.PDF" gives "application/pdf"; a null name yields no extension and so
	 * "application/???".
	 */
	public static String extractMime(String filename) {
		String extension = FilenameUtils.getExtension(filename);
		return (extension != null) ? "application/" + extension.toLowerCase() : "application/???";
	}

	@Override
	public String toString() {
		return String.format("%s %s %s", getUri().toString(), getAuthority().toString(), getLocation().toString());
	}
}
