package com.prilenex.android.mapping;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Links to local files are stored relative to the map file (UriHelper.asRelativePath).
 */
public class ResourceUtilsTest {

	@Test
	public void pathIsRelativeToTheFolderOfTheMapFile() {
		assertEquals("../docs/a.txt",
				ResourceUtils.getRelativePath("/sdcard/docs/a.txt", "/sdcard/maps/plan.mmap", "/"));
		assertEquals("a.txt",
				ResourceUtils.getRelativePath("/sdcard/maps/a.txt", "/sdcard/maps/plan.mmap", "/"));
	}
}
