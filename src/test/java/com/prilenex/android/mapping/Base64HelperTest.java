/*
 * Checks that Base64Helper's UUID and OId conversions undo each other: a new UUID gives a
 * 24-character OId that decodes back, and an OId taken from a file survives decoding, reparsing
 * from UUID text and encoding again, unchanged.
 */
package com.prilenex.android.mapping;

import static org.junit.Assert.assertEquals;

import java.util.UUID;

import org.junit.Test;

/**
 * Image and attachment ids are read from .mmap OIds with decodeUuid and written back with
 * UuidToString; a map saved after opening must keep them.
 */
public class Base64HelperTest {

	@Test
	public void uuidAndOIdRoundTrip() {
		UUID uuid = Base64Helper.getNewUuid();
		String oId = Base64Helper.UuidToString(uuid);
		assertEquals(24, oId.length());
		assertEquals(uuid, Base64Helper.decodeUuid(oId));

		String fromFile = "2Whbu+J/RwWa2hz1HuZBWw==";
		UUID read = UUID.fromString(Base64Helper.decodeUuid(fromFile).toString());
		assertEquals(fromFile, Base64Helper.UuidToString(read));
	}
}
