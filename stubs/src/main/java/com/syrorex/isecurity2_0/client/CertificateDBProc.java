/*
 * Stand-in for the iSecurity 2.0 security server's client, which can't be had here:
 * the server's certificate database.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.X500NameStruct;
import com.syrorex.isecurity2_0.util.Base64;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class CertificateDBProc {

	public CertInfo[] getAllCACertInfos() throws Exception {
		return SecurityServer.infos(SecurityServer.get().caCerts);
	}

	public CertInfo[] getAllSelfCertInfos() throws Exception {
		return SecurityServer.infos(SecurityServer.get().selfCerts);
	}

	/** Base64 of the certificate of that issuer and hex serial number. */
	public String getCertificateBySerial(X500NameStruct issuer, String serialHex) throws Exception {
		for (X509Certificate cert : SecurityServer.get().allCerts) {
			if (issuer.matches(cert.getIssuerX500Principal())
					&& cert.getSerialNumber().equals(new BigInteger(serialHex, 16)))
				return Base64.encode(cert.getEncoded());
		}
		throw new Exception("no certificate of serial " + serialHex);
	}
}
