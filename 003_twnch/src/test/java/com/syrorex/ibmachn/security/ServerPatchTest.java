/*
 * Tests ServerStoreMang.getPatch with client content versions built by reflection. A client
 * holding nothing gets the CA and TCH certificates and the TCH public key, and a client that is
 * already current gets nothing. A client naming a card gets the bank's private key wrapped for
 * that card.
 */
package com.syrorex.ibmachn.security;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorex.ibmachn.security.ACHNStoreMang.ContentVersion;
import com.syrorex.ibmachn.security.twnch.ServerStoreMang;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;

class ServerPatchTest {

	/**
	 * Only the bank code and card fields are set; with null card fields the patch carries no
	 * private key.
	 */
	static String clientVersion(String bankCode, String iKeySN, String iKeyBaseData) throws Exception {
		Constructor<ContentVersion> c = ContentVersion.class.getDeclaredConstructor();
		c.setAccessible(true);
		ContentVersion cv = c.newInstance();
		cv.keyLabelBankCode = bankCode;
		cv.iKeySN = iKeySN;
		cv.iKeyBaseData = iKeyBaseData;
		return cv.encode();
	}

	@Test
	void patchForClientHoldingNothingThenEverything() throws Exception {
		ServerStoreMang store = ServerStoreMang.getInstance();
		ContentVersion patch = ContentVersion.decode(store.getPatch(clientVersion("9990000", null, null)));
		assertTrue(patch.needUpdate());
		assertFalse(patch.needUpdatePrKey());
		assertEquals(1, patch.caCertB64.size());
		assertEquals(1, patch.tchCertB64.size());
		assertEquals("9990000-0001", patch.puKeyLabel);
		assertArrayEquals(store.writeRSAPublicKeyInfo(store.getLatestPuKey("9990000")), patch.puKeyValue);

		// The server's own content version describes what it already holds, so its patch needs no
		// update and carries nothing.
		ContentVersion none = ContentVersion.decode(store.getPatch(store.getContentVersion("9990000")));
		assertFalse(none.needUpdate());
		assertNull(none.puKeyLabel);
		assertNull(none.caCertB64);
	}

	@Test
	void patchForCardWrapsThePrivateKey() throws Exception {
		ContentVersion patch = ContentVersion.decode(
				ServerStoreMang.getInstance().getPatch(clientVersion("0040000", "IK00012345", "0040000")));
		assertTrue(patch.needUpdatePrKey());
		assertEquals("0040000-0002", patch.prKeyLable);
		assertNotNull(patch.wrappedPrKey);
		// rndHex has 16 characters, and caCertB64 stays null because only the private key is
		// patched.
		assertEquals(16, patch.rndHex.length());
		assertNull(patch.caCertB64);
	}

	@Test
	void exportLatestPuKey() throws Exception {
		ServerStoreMang store = ServerStoreMang.getInstance();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.exportLatestPuKey("0040000", out);
		ContentVersion exported = ContentVersion.decode(out.toString());
		assertEquals("0040000-0002", exported.puKeyLabel);
		// The export holds the latest label and the same key bytes that writeRSAPublicKeyInfo
		// produces.
		assertArrayEquals(store.writeRSAPublicKeyInfo(store.getLatestPuKey("0040000")), exported.puKeyValue);
	}
}
