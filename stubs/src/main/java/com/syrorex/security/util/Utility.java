/*
 * Stand-in for the maker's com.syrorex.security library, which no registry serves:
 * hex conversions.
 */
package com.syrorex.security.util;

import org.bouncycastle.util.encoders.Hex;

public class Utility {

	/** Upper-case hex of the bytes. */
	public static String bin2HexStr(byte[] bin) {
		return Hex.toHexString(bin).toUpperCase();
	}

	public static byte[] hexStr2Bin(String hex) {
		return Hex.decode(hex);
	}

	/** The bytes written as ASCII hex digits. */
	public static byte[] hex2Bin(byte[] asciiHex) {
		return Hex.decode(asciiHex);
	}
}
