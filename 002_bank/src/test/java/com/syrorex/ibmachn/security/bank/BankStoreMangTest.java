/*
 * Exercises BankStoreMang's public-key store backed by KeyManager. It picks the latest key of a
 * bank code and exports and re-imports it. It also checks that a private-key patch meant for
 * another card is refused, and reads the content version of a store with nothing installed.
 */
package com.syrorex.ibmachn.security.bank;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorex.ibmachn.security.ACHNStoreMang.ContentVersion;
import com.syrorex.security.KeyInfo;
import com.syrorex.security.RSAPublicKeyInfo;
import com.syrorex.security.store.KeyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class BankStoreMangTest {

	/**
	 * Imports a public key whose first modulus byte is the given number, so a test can tell which
	 * key came back.
	 */
	static RSAPublicKeyInfo key(String label, int modulus) {
		RSAPublicKeyInfo k = new RSAPublicKeyInfo(label);
		k.setKeyValue(new byte[] { (byte) modulus, 1 }, new byte[] { 1, 0, 1 });
		KeyManager.getInstance().importPublicKey(k);
		return k;
	}

	@Test
	void latestPublicKeyIsTheHighestSerialAndExportsBack() throws Exception {
		// The keys are imported out of order; the latest is chosen by the number after the dash,
		// not by import order, and a higher number under another bank code is ignored.
		key("0050000-0001", 1);
		key("0050000-0003", 3);
		key("0050000-0002", 2);
		key("0060000-0009", 9);
		BankStoreMang store = BankStoreMang.getInstance();
		assertEquals("0050000-0003", store.getLatestPuKey("0050000").getKeyLabel());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.exportLatestPuKey("0050000", out);
		// Deleting -0003 makes -0002 the latest; re-importing the exported bytes restores -0003
		// together with its modulus.
		KeyManager.getInstance().deleteKey(KeyInfo.getKeyInfo("0050000-0003", "RSA", "Public"));
		assertEquals("0050000-0002", store.getLatestPuKey("0050000").getKeyLabel());
		store.importPuKey(new ByteArrayInputStream(out.toByteArray()));
		RSAPublicKeyInfo back = store.getLatestPuKey("0050000");
		assertEquals("0050000-0003", back.getKeyLabel());
		assertArrayEquals(new byte[] { 3, 1 }, back.getModulus());
		// A bank code with no key makes the export throw.
		assertThrows(Exception.class, () -> store.exportLatestPuKey("0070000", out));
	}

	@Test
	void importPrKeyRefusesAnotherCard() throws Exception {
		TokenUtil tu = TokenUtil.getInstance();
		String baseData = tu.getDataObjValue(TokenUtil.DataLabel.BASE_DATA);
		// The content version names a card serial other than the token's own, so importPrKey must
		// refuse it and name that serial in its message.
		String otherCard = BankStoreMang.getInstance().getContentVersion("0040000", "OTHER-SN", baseData);
		Exception e = assertThrows(Exception.class, () -> BankStoreMang.getInstance()
				.importPrKey(tu.getSerialNo(), baseData, new ByteArrayInputStream(otherCard.getBytes())));
		assertTrue(e.getMessage().contains("OTHER-SN"));
	}

	@Test
	void contentVersionOfEmptyStoreNeedsNothingYet() throws Exception {
		ContentVersion cv = ContentVersion.decode(BankStoreMang.getInstance().getContentVersion("9990000"));
		assertFalse(cv.needUpdate());
		assertTrue(cv.toString().contains("puKeyLabel[null]"));
		assertTrue(cv.toString().contains("caCertInfo[[]]"));
		assertEquals("BankStoreMang200804100540", BankStoreMang.getClassVersion());
	}
}
