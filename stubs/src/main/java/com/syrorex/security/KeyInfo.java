/*
 * Stand-in for the maker's com.syrorex.security library, which no registry serves:
 * the label, algorithm and type ("Public" or "Private") of a stored key.
 */
package com.syrorex.security;

public class KeyInfo {

	String keyLabel;
	String keyAlg;
	String keyType;

	protected KeyInfo(String label, String alg, String type) {
		keyLabel = label;
		keyAlg = alg;
		keyType = type;
	}

	public static KeyInfo getKeyInfo(String label, String alg, String type) {
		return new KeyInfo(label, alg, type);
	}

	public String getKeyLabel() {
		return keyLabel;
	}

	public String getKeyType() {
		return keyType;
	}
}
