/*
 * Stand-in for the iSecurity 2.0 security server's client, which can't be had here:
 * operations with the server's own keys.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.util.Base64;
import com.syrorex.stub.StubAuthority;

import java.util.Arrays;

public class SecurityUtil {

	/** The raw RSA private-key operation with the key of one of the server's own certificates. */
	public byte[] encryptByRSAWithCert(String certType, String certB64, byte[] data, int off, int len)
			throws Exception {
		SecurityServer server = SecurityServer.get();
		if (!Arrays.equals(Base64.decode(certB64), server.selfCerts[0].getEncoded()))
			throw new Exception("not a certificate of this server");
		return StubAuthority.rsaRaw(server.selfKeys.getPrivate(), data, off, len);
	}

	/** A card key of len bytes derived from data with the master key under masterKeyLabel, odd parity. */
	public void keyDiverseOdd(byte[] data, String masterKeyLabel, int len, byte[] out) throws Exception {
		if (!masterKeyLabel.equals(SecurityServer.get().masterKeyLabel))
			throw new Exception("no master key " + masterKeyLabel);
		System.arraycopy(StubAuthority.diverse(data, len), 0, out, 0, len);
	}
}
