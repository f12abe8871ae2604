/*
 * Checks CertUtility's parsing of certificates from DER and Base64 bytes, its serial, CN and
 * algorithm readers, and the search for the end-entity certificate in a PKCS#7 bundle, all with
 * certificates issued by StubAuthority.
 */
package com.syrorex.ibmachn.security.util;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorex.security.util.Base64;
import com.syrorex.stub.StubAuthority;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CertUtilityTest {

	@Test
	void parsesDerAndBase64AndRefusesJunk() throws Exception {
		X509Certificate made = StubAuthority.issue("CN=Bank Signer,O=Bank,C=TW", StubAuthority.newKeyPair().getPublic());
		X509Certificate der = CertUtility.getX509Cert(made.getEncoded());
		X509Certificate text = CertUtility.getX509Cert(Base64.encode(made.getEncoded()).getBytes());
		assertEquals(made, der);
		assertEquals(made, text);
		// getSerial gives the serial as upper-case hex.
		assertEquals(made.getSerialNumber().toString(16).toUpperCase(), CertUtility.getSerial(der));
		assertEquals("Bank Signer", CertUtility.getCN(der));
		// The stub's certificates report "SHA256", the name that ACHNDataSecure.signatureBlock
		// encodes with the SHA-256 identifier.
		assertEquals("SHA256", CertUtility.getAlg(der));

		// Junk text, null and an empty array all surface as CertificateException, not as other
		// exception types.
		assertThrows(CertificateException.class, () -> CertUtility.getX509Cert("not a certificate".getBytes()));
		assertThrows(CertificateException.class, () -> CertUtility.getX509Cert(null));
		assertThrows(CertificateException.class, () -> CertUtility.getX509Cert(new byte[0]));
	}

	@Test
	void findsEndEntityInPkcs7() throws Exception {
		X509Certificate ee = StubAuthority.issue("CN=EE", StubAuthority.newKeyPair().getPublic());
		byte[] p7 = CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(StubAuthority.caCert(), ee)).getEncoded("PKCS7");
		assertEquals(ee, CertUtility.getEECertFromPKCS7(Base64.encode(p7)));

		byte[] caOnly = CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(StubAuthority.caCert())).getEncoded("PKCS7");
		// A bundle holding only the CA certificate has no end-entity certificate, so the lookup
		// throws.
		assertThrows(Exception.class, () -> CertUtility.getEECertFromPKCS7(Base64.encode(caOnly)));
	}
}
