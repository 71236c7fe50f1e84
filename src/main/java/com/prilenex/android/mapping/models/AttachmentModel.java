/*
 * Holds the metadata and data location of one attached file through plain getters and setters.
 * setDataUri is the one setter with a side effect: it makes the owning topic redraw.
 */
package com.prilenex.android.mapping.models;

import android.net.Uri;

import com.prilenex.android.mapping.models.ResourceModel.FileType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A file attached to a topic. Like ImageModel, it keeps a UUID id, the uri of its data and the
 * uri it has inside each file format.
 */
public class AttachmentModel {

	private String mId;
	private String mFilename;
	private String mType;
	/**
	 * Zero until setSize is called.
	 */
	private long mSize = 0;
	private Date mCreated;
	private Date mModified;
	private String mRelativePath;
	private Uri mDataUri;
	/**
	 * One stored uri per file format; setting a format again replaces its entry, and a format
	 * never set gives null.
	 */
	private final Map<FileType, String> mNativeUri = new HashMap<FileType, String>();

	/**
	 * A new attachment has a random id and is created and modified now.
	 */
	public AttachmentModel() {
		super();
		mId = ImageModel.newRandomId();
		mCreated = new Date();
		// Date is mutable, so a separate object keeps an edit to one time from changing the other.
		mModified = new Date(mCreated.getTime());
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getFilename() {
		return mFilename;
	}

	public void setFilename(String filename) {
		mFilename = filename;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public Date getCreated() {
		// Returns the stored Date itself, not a copy.
		return mCreated;
	}

	public void setCreated(Date created) {
		mCreated = created;
	}

	public Date getModified() {
		return mModified;
	}

	public void setModified(Date modified) {
		mModified = modified;
	}

	public String getNativeUri(FileType fileType) {
		return mNativeUri.get(fileType);
	}

	public void setNativeUri(FileType fileType, String data) {
		mNativeUri.put(fileType, data);
	}

	public String getRelativePath() {
		return mRelativePath;
	}

	public void setRelativePath(String relativePath) {
		mRelativePath = relativePath;
	}

	/**
	 * parentNode may be null (an attachment read from a file before its node exists).
	 */
	public void setDataUri(Uri path, NodeModel parentNode) {
		mDataUri = path;
		// The redraw is skipped when there is no node or the node has no graphic yet.
		if (parentNode != null && parentNode.graphic != null) {
			parentNode.graphic.invalidate();
		}
	}

	public Uri getDataUri() {
		return mDataUri;
	}
}
