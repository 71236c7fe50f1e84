/*
 * Keeps one fixed, ordered list of map file extensions and derives every mime from it by prefixing
 * "application/", so mimes and extensions map both ways without a table. The checks on file names
 * use commons-io FilenameUtils.getExtension, which takes the text after the last period, and
 * compare it lowercased. delete hands the work to commons-io.
 */
package com.prilenex.android.util;

import com.prilenex.android.manager.uri.Meta;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * The map file types the app opens and saves (those MapFactory reads), each with the mime
 * "application/" plus its extension. Extensions are lowercase and have no leading period.
 */
public class FilenameUtil {

	private static final String MIME_PREFIX = "application/";

	/**
	 * getSupportedMimeTypes keeps this order, so its first entry (mmap) is the one a caller picks
	 * when any will do.
	 */
	private static final List<String> SUPPORTED_EXTENSIONS = Collections.unmodifiableList(
			Arrays.asList("mmap", "xmmap", "mm", "xmind"));

	public static List<String> getSupportedExtensions() {
		return SUPPORTED_EXTENSIONS;
	}

	/**
	 * A new set on each call, in the order of getSupportedExtensions.
	 */
	public static Set<String> getSupportedMimeTypes() {
		// LinkedHashSet keeps insertion order, so iteration follows the list with
		// "application/mmap" first.
		Set<String> mimes = new LinkedHashSet<String>();
		for (String ext : SUPPORTED_EXTENSIONS) {
			mimes.add(MIME_PREFIX + ext);
		}
		return mimes;
	}

	/**
	 * @param ext an extension without the period, e.g. "xmind"
	 * @return its mime, or null when the extension is not a supported one
	 */
	public static String getSupportedMimeTypeForExtension(String ext) {
		// The match is case-sensitive: "XMIND" gives null, unlike supportedFileType, which
		// lowercases.
		return SUPPORTED_EXTENSIONS.contains(ext) ? MIME_PREFIX + ext : null;
	}

	/**
	 * @return the extension, without the period, of a supported mime, or null
	 */
	public static String getExtensionForMime(String mime) {
		// For example, "application/xmind" gives "xmind", while "application/pdf" and "text/xmind"
		// give null.
		if (mime != null && mime.startsWith(MIME_PREFIX)) {
			String ext = mime.substring(MIME_PREFIX.length());
			if (SUPPORTED_EXTENSIONS.contains(ext)) {
				return ext;
			}
		}
		return null;
	}

	/**
	 * Folders always pass, and an empty filter admits every file. Otherwise the file's extension,
	 * lowercased, must be in the filter (whose entries operators keep lowercase).
	 */
	public static boolean supportedItem(Meta item, List<String> extensionFilter) {
		// equalsIgnoreCase is called on the literal, so a null type gives false instead of
		// throwing.
		if ("folder".equalsIgnoreCase(item.getType()) || extensionFilter.isEmpty()) {
			return true;
		}
		// "Plan.MMAP" is checked as "mmap"; a name without a period gives "", which matches only
		// if the filter contains "".
		return extensionFilter.contains(FilenameUtils.getExtension(item.getName()).toLowerCase());
	}

	/**
	 * Whether the file name has a supported extension, in any case.
	 */
	public static boolean supportedFileType(String name) {
		// "trip.MM" passes, but "trip.mm.bak" does not, since only the text after the last period
		// counts.
		return SUPPORTED_EXTENSIONS.contains(FilenameUtils.getExtension(name).toLowerCase());
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void delete(File file) throws IOException {
		// forceDelete throws an IOException when the file does not exist or cannot be deleted.
		FileUtils.forceDelete(file);
	}
}
