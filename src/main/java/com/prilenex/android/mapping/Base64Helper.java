/*
 * Converts UUIDs to and from the Base64 text used as object ids in map files, and makes new random
 * ones.
 */
package com.prilenex.android.mapping;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

/**
 * UUIDs in the .mmap OId form: the 16 bytes of the UUID (most significant first) in Base64,
 * 24 characters, e.g. "2Whbu+J/RwWa2hz1HuZBWw==".
 */
public class Base64Helper {

	public static UUID getNewUuid() {
		return UUID.randomUUID();
	}

	public static String UuidToString(UUID uuid) {
		// Sixteen bytes fill the buffer exactly; Base64 of 16 bytes is 22 characters plus two
		// padding signs.
		ByteBuffer bytes = ByteBuffer.allocate(16);
		bytes.putLong(uuid.getMostSignificantBits());
		bytes.putLong(uuid.getLeastSignificantBits());
		return new String(Base64.encodeBase64(bytes.array()));
	}

	/**
	 * The inverse of UuidToString.
	 *
	 * @throws IllegalArgumentException when the text does not decode to 16 bytes
	 */
	public static UUID decodeUuid(String encoded) {
		byte[] bytes = Base64.decodeBase64(encoded.getBytes());
		if (bytes.length != 16) {
			throw new IllegalArgumentException("Not a Base64 UUID: " + encoded);
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		// The two getLong calls run left to right, so the most significant half is read first, in
		// the order UuidToString wrote it.
		return new UUID(buffer.getLong(), buffer.getLong());
	}
}
