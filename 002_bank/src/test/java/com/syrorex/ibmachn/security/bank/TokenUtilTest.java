/*
 * Tests TokenUtil against a token: PIN login and change, its data objects and serial, MAC
 * computation, certificate selection by CN, and a raw RSA signing that the public exponent
 * reverses exactly.
 */
package com.syrorex.ibmachn.security.bank;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorex.ibmachn.security.util.CertUtility;
import com.syrorex.security.util.Base64;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class TokenUtilTest {

	TokenUtil tu = TokenUtil.getInstance();

	TokenUtilTest() throws Exception {
	}

	@Test
	void mainChangesPinAndWrongPinIsRefused() throws Exception {
		assertThrows(Exception.class, () -> tu.login("wrong"));
		// After main, the PIN is 2222 and PASSWORD is refused until changePin sets it back.
		TokenUtil.main(new String[0]);
		tu.login("2222");
		assertThrows(Exception.class, () -> tu.login("PASSWORD"));
		tu.changePin("2222", "PASSWORD");
		tu.login("PASSWORD");
		assertThrows(Exception.class, () -> tu.changePin("wrong", "3333"));
		// changePin with a null old PIN and an empty new PIN leaves PASSWORD in force, as the next
		// login shows.
		tu.changePin(null, "");
		tu.login("PASSWORD");
	}

	@Test
	void dataObjectsAndSerial() throws Exception {
		Hashtable all = tu.getDataObjValue();
		// There are three data objects, under BASEDATA, SYS and ROLE.
		assertEquals(3, all.size());
		assertEquals(tu.getDataObjValue(TokenUtil.DataLabel.BASE_DATA), all.get("BASEDATA"));
		assertNotNull(all.get("SYS"));
		assertNotNull(all.get("ROLE"));
		assertFalse(tu.getSerialNo().isEmpty());
	}

	@Test
	void macDataNeedsTheRightPin() throws Exception {
		String mac = tu.getMACData("PASSWORD", "0102030405060708");
		// The MAC is 16 characters long. The overload without a PIN gives the same value for the
		// same data, and changing one byte of the data changes the MAC.
		assertEquals(16, mac.length());
		assertEquals(mac, tu.getMACData("0102030405060708"));
		assertNotEquals(mac, tu.getMACData("0102030405060709"));
		assertThrows(Exception.class, () -> tu.getMACData("wrong", "0102030405060708"));
	}

	@Test
	void selectsCertificateByCNAndSignsWithItsKey() throws Exception {
		String certB64 = tu.selectCertificate();
		X509Certificate cert = CertUtility.getX509Cert(Base64.decode(certB64));
		assertEquals(certB64, tu.selectCertificate(CertUtility.getCN(cert)));
		assertThrows(Exception.class, () -> tu.selectCertificate("nobody"));

		byte[] raw = "raw block".getBytes();
		RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
		// signX509 is the bare private-key operation: raising its output to the public exponent
		// gives the input block back unchanged.
		BigInteger opened = new BigInteger(1, tu.signX509(certB64, raw)).modPow(key.getPublicExponent(), key.getModulus());
		assertEquals(new BigInteger(1, raw), opened);
		tu.testSign();
	}
}
