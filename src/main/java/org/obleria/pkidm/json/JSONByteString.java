/*
 * Wraps a byte array so that Jackson writes it as one Base64 string and reads it back through the
 * String constructor.
 */
package org.obleria.pkidm.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Base64;

/**
 * Binary data carried in JSON as a Base64 string.
 */
public class JSONByteString {

	private final byte[] bytes;

	public JSONByteString(byte[] bytes) {
		this.bytes = bytes;
	}

	@JsonCreator
	public JSONByteString(String base64) {
		// Input that is not valid Base64 makes the decoder throw IllegalArgumentException, so
		// deserialization fails.
		this(Base64.getDecoder().decode(base64));
	}

	@JsonValue
	public String toString() {
		// Uses the standard alphabet with padding, so three bytes become four characters.
		return Base64.getEncoder().encodeToString(bytes);
	}

	public byte[] asByteArray() {
		return bytes;
	}
}
