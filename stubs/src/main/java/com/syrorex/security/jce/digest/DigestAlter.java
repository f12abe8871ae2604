/*
 * Stand-in for the maker's com.syrorex.security library, which no registry serves:
 * a message digest named "SHA1" or "SHA256".
 */
package com.syrorex.security.jce.digest;

import java.security.MessageDigest;

public class DigestAlter {

	private MessageDigest md;

	public DigestAlter(String alg) throws Exception {
		md = MessageDigest.getInstance(alg.replace("SHA", "SHA-"));
	}

	public void update(byte[] data) {
		md.update(data);
	}

	public void update(byte[] data, int off, int len) {
		md.update(data, off, len);
	}

	public byte[] digest() {
		return md.digest();
	}

	public byte[] digest(byte[] data, int off, int len) {
		md.update(data, off, len);
		return md.digest();
	}
}
