/*
 * Computes the relative form of a file path against the folder of a map file, working on path
 * segments split at a given separator.
 */
package com.prilenex.android.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Path arithmetic for links stored relative to a map file.
 */
public class ResourceUtils {

	/**
	 * The path of targetPath relative to the folder that holds the file basePath, e.g. target
	 * "/sdcard/docs/a.txt" and base "/sdcard/maps/plan.mmap" give "../docs/a.txt".
	 *
	 * @throws IllegalArgumentException when one path is absolute and the other is not, so there is
	 *             no common root
	 */
	public static String getRelativePath(String targetPath, String basePath, String pathSeparator) {
		if (targetPath.startsWith(pathSeparator) != basePath.startsWith(pathSeparator)) {
			throw new IllegalArgumentException("No common root: " + targetPath + " and " + basePath);
		}
		List<String> target = segments(targetPath, pathSeparator);
		List<String> base = segments(basePath, pathSeparator);
		// The last segment of the base is the map file itself.
		if (!base.isEmpty()) {
			base.remove(base.size() - 1);
		}

		// Counts the leading folders both paths share; in the example only "sdcard" matches, so
		// common is 1.
		int common = 0;
		while (common < target.size() && common < base.size()
				&& target.get(common).equals(base.get(common))) {
			common++;
		}

		StringBuilder relative = new StringBuilder();
		// Adds one ".." for every base folder below the shared part; target "/sdcard/maps/b.mm"
		// against the same base gives just "b.mm".
		for (int i = common; i < base.size(); i++) {
			relative.append("..").append(pathSeparator);
		}
		// A target that is the base folder itself gives an empty string.
		for (int i = common; i < target.size(); i++) {
			relative.append(target.get(i));
			if (i < target.size() - 1) {
				relative.append(pathSeparator);
			}
		}
		return relative.toString();
	}

	/**
	 * The non-empty parts of a path; "." parts are dropped.
	 */
	private static List<String> segments(String path, String pathSeparator) {
		List<String> result = new ArrayList<String>();
		// Pattern.quote makes split match the separator literally, so a backslash or other regex
		// character works as a separator.
		for (String part : path.split(java.util.regex.Pattern.quote(pathSeparator))) {
			if (part.length() > 0 && !part.equals(".")) {
				result.add(part);
			}
		}
		return result;
	}
}
