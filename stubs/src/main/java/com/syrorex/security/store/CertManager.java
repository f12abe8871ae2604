/*
 * Stand-in for the maker's com.syrorex.security library, which no registry serves:
 * the local certificate store, held in memory, of CA and partner certificates.
 */
package com.syrorex.security.store;

import com.syrorex.security.CertificateInfo;
import com.syrorex.security.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

public class CertManager {

	private static CertManager instance;

	private Map<String, String> caCerts = new LinkedHashMap<String, String>();
	private Map<String, String> partnerCerts = new LinkedHashMap<String, String>();

	private CertManager() {
	}

	public static synchronized CertManager getInstance() {
		if (instance == null)
			instance = new CertManager();
		return instance;
	}

	public static CertManager getInstance(String type) {
		return getInstance();
	}

	/** A self-signed root, or a certificate issued by a CA already held. */
	public synchronized void importCACert(String certB64) throws Exception {
		X509Certificate cert = parse(certB64);
		if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
			cert.verify(cert.getPublicKey());
		else
			checkIssuer(cert);
		caCerts.put(cert.getSerialNumber() + " " + cert.getIssuerX500Principal(), certB64);
	}

	public synchronized void importPartnerCert(String certB64) throws Exception {
		X509Certificate cert = parse(certB64);
		checkIssuer(cert);
		partnerCerts.put(cert.getSerialNumber() + " " + cert.getIssuerX500Principal(), certB64);
	}

	public synchronized CertificateInfo[] getAllCACert() throws Exception {
		return toInfos(caCerts);
	}

	public synchronized CertificateInfo[] getAllPartnerCert() throws Exception {
		return toInfos(partnerCerts);
	}

	/** Throws unless the certificate is in date and issued by a CA held here. */
	public synchronized void verifyCert(String certB64) throws Exception {
		X509Certificate cert = parse(certB64);
		cert.checkValidity();
		checkIssuer(cert);
	}

	private void checkIssuer(X509Certificate cert) throws Exception {
		for (String caB64 : caCerts.values()) {
			X509Certificate ca = parse(caB64);
			if (!ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
				continue;
			try {
				cert.verify(ca.getPublicKey());
				return;
			} catch (Exception e) {
				// another CA of the same name may have signed it
			}
		}
		throw new Exception("no CA certificate held that issued " + cert.getSubjectX500Principal());
	}

	private static X509Certificate parse(String certB64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.decode(certB64)));
	}

	private static CertificateInfo[] toInfos(Map<String, String> certs) throws Exception {
		CertificateInfo[] infos = new CertificateInfo[certs.size()];
		int i = 0;
		for (String certB64 : certs.values())
			infos[i++] = new CertificateInfo(certB64);
		return infos;
	}
}
