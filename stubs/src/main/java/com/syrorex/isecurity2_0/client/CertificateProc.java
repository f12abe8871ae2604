/*
 * Stand-in for the iSecurity 2.0 security server's client, which can't be had here:
 * certificate checks against the server's CAs.
 */
package com.syrorex.isecurity2_0.client;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateProc {

	/** True when the certificate is in date and issued by a CA the server holds. */
	public boolean verifyCertificate(byte[] der) throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		for (X509Certificate ca : SecurityServer.get().caCerts) {
			try {
				cert.checkValidity();
				cert.verify(ca.getPublicKey());
				return true;
			} catch (Exception e) {
				// not in date, or not this CA's
			}
		}
		return false;
	}
}
