/*
 * Stand-in for the iKey token's COM bridge, a device that is not rebuilt: the raw RSA private-key
 * operation with the key of the card's certificate.
 */
package com.syrorex.jacob;

import com.syrorex.security.util.Base64;
import com.syrorex.stub.StubAuthority;

import java.util.Arrays;

public class RSASignatureClientCOM {

	public RSASignatureClientCOM(String lib) {
	}

	public byte[] sign(String certB64, String alg, byte[] raw) throws Exception {
		if (!Arrays.equals(Base64.decode(certB64), StubAuthority.cardCert().getEncoded()))
			throw new Exception("certificate not on the card");
		return StubAuthority.rsaRaw(StubAuthority.cardKey(), raw, 0, raw.length);
	}
}
