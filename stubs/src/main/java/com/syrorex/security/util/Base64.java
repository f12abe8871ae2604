/*
 * Stand-in for the maker's com.syrorex.security library, which no registry serves:
 * Base64 text without line breaks; decoding skips line breaks.
 */
package com.syrorex.security.util;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
