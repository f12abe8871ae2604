/*
 * Stand-in for the maker's com.syrorex.security library, which no registry serves:
 * an X.509 certificate given as Base64 of its DER encoding.
 */
package com.syrorex.security;

import com.syrorex.security.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CertificateInfo {

	X509Certificate cert;

	public CertificateInfo(String certB64) throws Exception {
		cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.decode(certB64)));
	}

	public String getCertDataB64() throws Exception {
		return Base64.encode(cert.getEncoded());
	}

	public String getSerialNo() {
		return cert.getSerialNumber().toString(16).toUpperCase();
	}

	public String getSubject() {
		return cert.getSubjectX500Principal().getName();
	}

	public String getSubjectCN() {
		for (String part : getSubject().split(",")) {
			if (part.startsWith("CN="))
				return part.substring(3);
		}
		return "";
	}

	/** yyyyMMddHHmmss */
	public String getNotBefore() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cert.getNotBefore());
	}

	public boolean isExpired() {
		return new Date().after(cert.getNotAfter());
	}
}
