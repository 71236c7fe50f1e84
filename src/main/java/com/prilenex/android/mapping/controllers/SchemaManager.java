/*
 * Builds file names for resource files: the extension, the base name, temp (.tmp) and backup
 * (.bak) names, and a backup path in the same directory, plus a byte copy between files. Most of
 * the name methods split on the last period, while the two methods ending in 2 accept only names
 * ending in .mm.
 */
package com.prilenex.android.mapping.controllers;

import com.prilenex.android.mapping.file.FileIO;
import com.prilenex.android.mapping.models.ResourceModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SchemaManager {

	public void setDate(ResourceModel rModel, long date) {
		File file = rModel.getFile();
		// The date is in milliseconds since the epoch, as File.setLastModified expects.
		file.setLastModified(date);
	}

	public String getExtension(ResourceModel rModel) {
		String result = null;
		if (rModel != null) {
			String name = rModel.getFile().getName();
			result = FileIO.extractExtension(name);
		}
		return result;
	}

	/**
	 * Strips only the last extension: "map.v2.mm" gives "map.v2"; a name with no period gives
	 * null.
	 */
	public String getFileNameNoExt(ResourceModel rModel) {
		String result = null;
		if (rModel != null) {
			String name = rModel.getFile().getName();
			int periodLoc = name.lastIndexOf(".");
			if (periodLoc != -1) {
				result = name.substring(0, periodLoc);
			}
		}
		return result;
	}

	/**
	 * Only names whose last three characters are ".mm" in any case qualify: "Plan.MM" gives
	 * "Plan.tmp", other names give null. A name shorter than three characters throws inside
	 * substring, which is caught, leaving null.
	 */
	public String getTempName2(ResourceModel rModel) {
		String result = null;

		if ((rModel != null) && (rModel.getFile() != null)) {
			try {
				String name = rModel.getFile().getName();
				String ext;
				ext = name.substring(name.length() - 3);

				if (ext.toLowerCase().equals(".mm")) {
					result = name.substring(0, name.length() - 3);
					result += ".tmp";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	/**
	 * Replaces the last extension or appends one: "a.b.mm" gives "a.b.tmp", "notes" gives
	 * "notes.tmp".
	 */
	public String getTempName(String filename) {
		String result = null;
		if (filename == null) {
			result = null;
		} else {
			int periodLoc = filename.lastIndexOf(".");
			if (periodLoc != -1) {
				result = filename.substring(0, periodLoc);
				result += ".tmp";
			} else {
				result = filename + ".tmp";
			}
		}
		return result;
	}

	/**
	 * Joins the parent directory, the separator and the backup name: "/x/map.mm" gives
	 * "/x/map.bak".
	 */
	public String getBackupPath(File file) {
		String result = null;
		if (file == null) {
			result = null;
		} else {
			result = file.getParent() + File.separatorChar;
			String filename = getBackupName(file.getName());
			result += filename;
		}
		return result;
	}

	public String getBackupName2(ResourceModel rModel) {
		String result = null;

		if ((rModel != null) && (rModel.getFile() != null)) {
			try {
				String name = rModel.getFile().getName();
				String ext;
				ext = name.substring(name.length() - 3);

				if (ext.toLowerCase().equals(".mm")) {
					result = name.substring(0, name.length() - 3);
					result += ".bak";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	public String getBackupName(String filename) {
		String result = null;
		if (filename == null) {
			result = null;
		} else {
			int periodLoc = filename.lastIndexOf(".");
			if (periodLoc != -1) {
				result = filename.substring(0, periodLoc);
				result += ".bak";
			} else {
				result = filename + ".bak";
			}
		}
		return result;
	}

	// Copies the contents of src into dst
	void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
}
