/*
 * Stand-in for the maker's com.syrorex.security library, which no registry serves:
 * DES and triple DES through the JDK.
 */
package com.syrorex.security.util;

import com.syrorex.stub.StubAuthority;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Des {

	/**
	 * Mode 'C' is CBC with a zero IV and no padding, so data must be a multiple of 8 bytes.
	 * An 8-byte key is DES, a 16 or 24-byte key triple DES.
	 */
	public byte[] encrypt(byte[] key, byte[] data, char mode) throws Exception {
		if (mode != 'C')
			throw new IllegalArgumentException("unsupported mode " + mode);
		SecretKeySpec spec = StubAuthority.secretKey(key.length == 8 ? "DES" : "DES3", key);
		Cipher cipher = Cipher.getInstance(spec.getAlgorithm() + "/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[8]));
		return cipher.doFinal(data);
	}
}
