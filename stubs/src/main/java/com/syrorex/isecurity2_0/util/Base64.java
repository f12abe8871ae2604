/*
 * Stand-in for the iSecurity 2.0 security server's client, which can't be had here:
 * Base64 text without line breaks; decoding skips line breaks.
 */
package com.syrorex.isecurity2_0.util;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
