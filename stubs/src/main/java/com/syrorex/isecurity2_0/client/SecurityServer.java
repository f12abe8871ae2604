/*
 * Stand-in for the iSecurity 2.0 security server, which can't be had here: what it holds, made at
 * first use in this process. The TCH's certificate and key, its CA (shared with the iKey stand-in
 * in StubAuthority) and the iKey card's certificate; RSA key pairs for the TCH's code and for one
 * bank with two serials; the diversification master key under the label in achn-sec.properties.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.stub.StubAuthority;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

class SecurityServer {

	private static SecurityServer instance;

	X509Certificate[] caCerts;
	X509Certificate[] selfCerts;
	X509Certificate[] allCerts;
	KeyPair selfKeys;
	Map<String, KeyPair> softwareKeys = new LinkedHashMap<String, KeyPair>();
	String masterKeyLabel;

	private SecurityServer() throws Exception {
		selfKeys = StubAuthority.newKeyPair();
		caCerts = new X509Certificate[] { StubAuthority.caCert() };
		selfCerts = new X509Certificate[] { StubAuthority.issue("CN=TCH 9990000,O=Clearing House,C=TW", selfKeys.getPublic()) };
		allCerts = new X509Certificate[] { caCerts[0], selfCerts[0], StubAuthority.cardCert() };
		for (String label : new String[] { "9990000-0001", "0040000-0001", "0040000-0002" })
			softwareKeys.put(label, StubAuthority.newKeyPair());
		masterKeyLabel = ResourceBundle.getBundle("achn-sec").getString("server.storemang.dirveskey.label");
	}

	static synchronized SecurityServer get() throws Exception {
		if (instance == null)
			instance = new SecurityServer();
		return instance;
	}

	static CertInfo[] infos(X509Certificate[] certs) {
		CertInfo[] infos = new CertInfo[certs.length];
		for (int i = 0; i < certs.length; i++)
			infos[i] = new CertInfo(certs[i]);
		return infos;
	}
}
