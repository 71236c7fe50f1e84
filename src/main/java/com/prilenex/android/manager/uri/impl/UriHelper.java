package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.prilenex.android.manager.uri.UriOperator;

import org.apache.commons.io.FilenameUtils;

/**
 * Utility class to encapsulate helper methods for URI management.
 *
 */
public class UriHelper {

    /**
     * Returns a name that does not exist yet below the given parent, appending
     * a counter such as " (1)" to the source name when needed.
     */
    public static String getUniqueName(final String source, final Uri destination,
            boolean isDirectory, final UriOperator operator) {
        // The "%d" is inserted as literal text so the counter can be filled in later. For example,
        // "map.mmap" gives "map (1).mmap", then "map (2).mmap", and a directory "Docs" gives "Docs
        // (1)". Any '%' in source is doubled so it stays literal text in the format string.
        String newFilenameFormat;
        if (!isDirectory) {
            final String ext = FilenameUtils.getExtension(source);
            final String basename = FilenameUtils.getBaseName(source);
            newFilenameFormat = String.format("%s (%s).%s", basename.replace("%", "%%"), "%d",
                    ext.replace("%", "%%"));
        } else {
            newFilenameFormat = String.format("%s (%s)", source.replace("%", "%%"), "%d");
        }
        String newFilename = source;

        // A free source name is returned unchanged. Otherwise counting starts at 1 and stops at
        // the first name that is free.
        if (operator.nameExists(destination, newFilename)) {
            int postfix = 1;
            do {
                newFilename = String.format(newFilenameFormat, postfix++);
            } while (operator.nameExists(destination, newFilename));
        }
        return newFilename;
    }

}
