/*
 * Tests the TCH side against the security server's certificate database and KeyManager. It covers
 * loading CA and TCH certificates at start-up, fetching a bank's latest key along with its private
 * part, resyncing after a deletion, and finding a signer certificate by issuer and serial. A full
 * signature cipher round trip to the TCH's own code runs in both byte and file forms.
 */
package com.syrorex.ibmachn.security.twnch;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorex.ibmachn.security.ACHNSignature;
import com.syrorex.isecurity2_0.client.CertificateDBProc;
import com.syrorex.security.CertificateInfo;
import com.syrorex.security.KeyInfo;
import com.syrorex.security.store.KeyManager;
import com.syrorex.security.util.Base64;
import com.syrorex.stub.StubAuthority;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSideTest {

	@TempDir
	Path tmp;

	@Test
	void startUpPicksUpCaAndTchCertificates() throws Exception {
		ServerStoreMang store = ServerStoreMang.getInstance();
		CertificateInfo[] ca = store.getLatestCACert();
		CertificateInfo[] tch = store.getLatestTCHCert();
		assertEquals(1, ca.length);
		assertEquals(1, tch.length);
		// The loaded certificates match the first CA entry and the first self entry of the
		// certificate database, with serials compared ignoring case.
		assertTrue(ca[0].getSerialNo().equalsIgnoreCase(new CertificateDBProc().getAllCACertInfos()[0].getSerialNumber()));
		assertTrue(tch[0].getSerialNo().equalsIgnoreCase(new CertificateDBProc().getAllSelfCertInfos()[0].getSerialNumber()));
		assertEquals("ServerStoreMang201712081600", ServerStoreMang.getClassVersion());
	}

	@Test
	void latestKeyIsFetchedHeldAndSyncedAndUnknownBankRefused() throws Exception {
		ServerStoreMang store = ServerStoreMang.getInstance();
		// Fetching the latest key also places its private key in KeyManager, as the next assertion
		// checks.
		assertEquals("0040000-0002", store.getLatestPuKey("0040000").getKeyLabel());
		KeyManager keys = KeyManager.getInstance();
		assertNotNull(keys.getPrivateKey("0040000-0002"));
		// A bank code the server doesn't know makes the lookup throw.
		assertThrows(Exception.class, () -> store.getLatestPuKey("0990000"));

		keys.deleteKey(KeyInfo.getKeyInfo("0040000-0002", "RSA", "Private"));
		// syncWithSecServer restores the deleted private key for the listed bank code.
		store.syncWithSecServer(new String[] { "0040000" });
		assertNotNull(keys.getPrivateKey("0040000-0002"));
	}

	@Test
	void signerCertOfTheBankIsFound() throws Exception {
		X509Certificate card = StubAuthority.cardCert();
		String issuer = card.getIssuerX500Principal().getName();
		assertEquals(Base64.encode(card.getEncoded()),
				ServerDataSecure.getInstance().getSignerCert(issuer, card.getSerialNumber().toString(16)));
		assertThrows(Exception.class, () -> ServerDataSecure.getInstance().getSignerCert(issuer, "1"));
	}

	@Test
	void signatureCipherToTheTchsOwnKey() throws Exception {
		String tchCert = ServerStoreMang.getInstance().getLatestTCHCert()[0].getCertDataB64();
		ServerDataSecure ds = ServerDataSecure.getInstance();
		ByteArrayOutputStream cipher = new ByteArrayOutputStream();
		// Encrypting to 9990000 with the TCH's own certificate lets the same ServerDataSecure both
		// sign and decrypt, as the round trip shows.
		ds.encodeSignatureCipher("9990000", tchCert, "hello".getBytes(), cipher);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ACHNSignature signature = ds.decodeSignatureCipher(cipher.toByteArray(), plain);
		assertEquals("hello", plain.toString());
		assertEquals(tchCert, signature.getSignerCert());

		// 40000 bytes exercise the file path: digesting in 4096-byte chunks, rewinding, then
		// decoding line by line.
		byte[] content = new byte[40000];
		Arrays.fill(content, (byte) 'z');
		Files.write(tmp.resolve("content"), content);
		try (FileInputStream in = new FileInputStream(tmp.resolve("content").toFile());
				FileOutputStream out = new FileOutputStream(tmp.resolve("cipher").toFile())) {
			ds.encodeSignatureCipher("9990000", tchCert, in, out);
		}
		plain.reset();
		try (FileInputStream in = new FileInputStream(tmp.resolve("cipher").toFile())) {
			assertEquals(tchCert, ds.decodeSignatureCipher(in, plain).getSignerCert());
		}
		assertArrayEquals(content, plain.toByteArray());
	}
}
