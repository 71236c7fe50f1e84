/*
 * Checks FilenameUtil's two-way mapping between the four map extensions and their mime types, that
 * unknown extensions and mimes give null, and that supportedFileType judges a name only by its
 * last extension, in any case.
 */
package com.prilenex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The extension and mime rules by which the launcher, the file browser and conversion pick a map
 * reader or writer.
 */
public class FilenameUtilTest {

	@Test
	public void mapsEachFormatToItsMimeAndBack() {
		// Each mime is "application/" plus the extension, e.g. "xmind" gives "application/xmind",
		// and the reverse lookup must give back the same extension, so no two extensions may share
		// a mime.
		for (String ext : new String[] { "mmap", "xmmap", "mm", "xmind" }) {
			String mime = FilenameUtil.getSupportedMimeTypeForExtension(ext);
			assertEquals("application/" + ext, mime);
			assertEquals(ext, FilenameUtil.getExtensionForMime(mime));
			assertTrue(FilenameUtil.getSupportedMimeTypes().contains(mime));
		}
		// LauncherActivity opens the editor only for a non-null mime.
		assertNull(FilenameUtil.getSupportedMimeTypeForExtension("txt"));
		assertNull(FilenameUtil.getExtensionForMime("application/pdf"));
	}

	@Test
	public void supportedFileTypeIgnoresCaseOfExtension() {
		assertTrue(FilenameUtil.supportedFileType("Plan.MMAP"));
		assertTrue(FilenameUtil.supportedFileType("notes.v2.mm"));
		assertFalse(FilenameUtil.supportedFileType("plan.mmap.txt"));
		// A bare extension with no dot before it is refused.
		assertFalse(FilenameUtil.supportedFileType("mmap"));
	}
}
