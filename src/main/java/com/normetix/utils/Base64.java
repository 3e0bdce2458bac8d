/*
 * Decodes standard Base64 through java.util.Base64, turning its IllegalArgumentException on
 * malformed input into a checked IOException.
 */
package com.normetix.utils;

import java.io.IOException;

public class Base64 {

	/**
	 * Standard Base64; IOException on bad input.
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
