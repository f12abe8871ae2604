/*
 * Stand-in for the iSecurity 2.0 security server's client, which can't be had here:
 * the issuer and serial number of a certificate the server holds.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.X500NameStruct;

import java.security.cert.X509Certificate;

public class CertInfo {

	public X500NameStruct issuerName = new X500NameStruct();
	private String serialNumber;

	CertInfo(X509Certificate cert) {
		issuerName.putX500NameString(cert.getIssuerX500Principal().getName());
		serialNumber = cert.getSerialNumber().toString(16);
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
