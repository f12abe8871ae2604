/*
 * Tests the signed and encrypted exchange between a bank and the clearing house (TCH), with each
 * party reached through its singleton store and data-security classes. The tests share state and
 * must run in the declared order: the first brings the bank's copy of the TCH public key up to
 * date, the second installs the bank's private key under label 0040000-0002, and every later round
 * trip uses those keys. Ciphers go both ways, in memory and through files in one shared temporary
 * directory. Signing uses either the iKey card's certificate or a PKCS#12 file.
 */
package com.syrorex.ibmachn.security.example;

import static com.syrorex.ibmachn.security.example.Exchange.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syrorex.ibmachn.security.ACHNCipherInfo;
import com.syrorex.ibmachn.security.ACHNSignatureCipher;
import com.syrorex.ibmachn.security.ACHNStoreMang.ContentVersion;
import com.syrorex.ibmachn.security.bank.BankDataSecure;
import com.syrorex.ibmachn.security.bank.BankStoreMang;
import com.syrorex.ibmachn.security.bank.TokenUtil;
import com.syrorex.ibmachn.security.twnch.ServerDataSecure;
import com.syrorex.ibmachn.security.twnch.ServerStoreMang;
import com.syrorex.security.KeyInfo;
import com.syrorex.security.RSAPublicKeyInfo;
import com.syrorex.security.store.KeyManager;
import com.syrorex.security.util.Base64;
import com.syrorex.stub.StubAuthority;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Order matters because the singleton stores keep what earlier tests installed, so running a test
 * alone or out of order can fail.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExchangeTest {

	/**
	 * Static, so one directory serves every test, and fixed names such as cipher and signer.p12
	 * are overwritten by each later call.
	 */
	@TempDir
	static Path tmp;

	/**
	 * Files.write creates or truncates the file under tmp and writes all of data, so the returned
	 * file holds exactly data.
	 */
	static File write(String name, byte[] data) throws Exception {
		return Files.write(tmp.resolve(name), data).toFile();
	}

	/** Bank to TCH through a file, decoded by the TCH from the file. */
	static String bankToTchViaFiles(FileInputStream pfx, String text) throws Exception {
		// The plaintext goes through a real file so that the stream overloads of encode and decode
		// are exercised, not the byte-array ones.
		File content = write("content", text.getBytes());
		try (FileInputStream in = new FileInputStream(content); FileOutputStream out = new FileOutputStream(write("cipher", new byte[0]))) {
			// A null pfx signs with the certificate selected on the card; otherwise the PKCS#12
			// stream is opened with p12pin, the password p12() stores it under.
			if (pfx == null)
				BankDataSecure.getInstance().encodeSignatureCipher(TCH_CODE, TokenUtil.getInstance().selectCertificate(), in, out);
			else
				BankDataSecure.getInstance().encodeSignatureCipher(TCH_CODE, pfx, "p12pin", in, out);
		}
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// Reads back the cipher file by path; the try block above has already closed the output
		// stream, so everything written has been flushed.
		try (FileInputStream in = new FileInputStream(tmp.resolve("cipher").toFile())) {
			ServerDataSecure.getInstance().decodeSignatureCipher(in, plain);
		}
		return plain.toString();
	}

	@Test
	@Order(1)
	void contentRoundThenStatusOnly() throws Exception {
		// The first update must find new content; afterwards the bank's latest TCH public key has
		// the same modulus as the server's.
		assertTrue(updateContent().needUpdate());
		assertArrayEquals(ServerStoreMang.getInstance().getLatestPuKey(TCH_CODE).getModulus(),
				BankStoreMang.getInstance().getLatestPuKey(TCH_CODE).getModulus());
		// A second update right after the first must find nothing new.
		assertFalse(updateContent().needUpdate());
	}

	@Test
	@Order(2)
	void privateKeyRoundRefusesWrongPin() throws Exception {
		ContentVersion patch = privateKeyPatch();
		assertTrue(patch.needUpdatePrKey());
		// The same patch object is installed again below with the right PIN, so the refused
		// attempt must leave it usable.
		assertThrows(Exception.class, () -> BankStoreMang.getInstance().installPatch(patch, "wrong"));
		BankStoreMang.getInstance().installPatch(patch, PIN);
		// The bank's latest own key becomes its second label, and its private key is then held by
		// KeyManager.
		assertEquals("0040000-0002", BankStoreMang.getInstance().getLatestPuKey(BANK_CODE).getKeyLabel());
		assertNotNull(KeyManager.getInstance().getPrivateKey("0040000-0002"));
	}

	@Test
	@Order(3)
	void signatureCiphersBothWaysSignedOnTheIKey() throws Exception {
		// Called with no arguments and then with one file path; the test checks only that neither
		// call throws.
		main(new String[0]);
		main(new String[] { write("arg", "from the command line".getBytes()).getPath() });
		assertEquals("bank file", bankToTchViaFiles(null, "bank file"));

		ByteArrayOutputStream cipher = new ByteArrayOutputStream();
		// The decoded signer certificate must equal the certificate the server signed with.
		ServerDataSecure.getInstance().encodeSignatureCipher(BANK_CODE, tchCert(), "tch bytes".getBytes(), cipher);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		assertEquals(tchCert(), BankDataSecure.getInstance().decodeSignatureCipher(cipher.toByteArray(), plain).getSignerCert());
		assertEquals("tch bytes", plain.toString());

		try (FileInputStream in = new FileInputStream(write("tch", "tch file".getBytes()));
				FileOutputStream out = new FileOutputStream(write("tch.cipher", new byte[0]))) {
			ServerDataSecure.getInstance().encodeSignatureCipher(BANK_CODE, tchCert(), in, out);
		}
		// Clears the buffer so that the next assertion sees only the file round trip's output.
		plain.reset();
		try (FileInputStream in = new FileInputStream(tmp.resolve("tch.cipher").toFile())) {
			BankDataSecure.getInstance().decodeSignatureCipher(in, plain);
		}
		assertEquals("tch file", plain.toString());
	}

	/**
	 * Stores one entry under alias signer, with p12pin as both the key and store password, always
	 * in signer.p12, so each call replaces the file written by the previous one.
	 */
	static File p12(KeyPair keys, Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// A KeyStore must be loaded before use; null input creates an empty store.
		ks.load(null, null);
		ks.setKeyEntry("signer", keys.getPrivate(), "p12pin".toCharArray(), new Certificate[] { cert });
		File p12 = tmp.resolve("signer.p12").toFile();
		try (FileOutputStream out = new FileOutputStream(p12)) {
			ks.store(out, "p12pin".toCharArray());
		}
		return p12;
	}

	static byte[] signToTch(FileInputStream pfx, String signerCert, byte[] content) throws Exception {
		ByteArrayOutputStream cipher = new ByteArrayOutputStream();
		// When pfx is null, signerCert selects the card certificate; otherwise signerCert is
		// ignored.
		if (pfx == null)
			BankDataSecure.getInstance().encodeSignatureCipher(TCH_CODE, signerCert, content, cipher);
		else
			BankDataSecure.getInstance().encodeSignatureCipher(TCH_CODE, pfx, "p12pin", content, cipher);
		return cipher.toByteArray();
	}

	@Test
	@Order(4)
	void signatureCiphersSignedWithPkcs12() throws Exception {
		KeyPair keys = StubAuthority.newKeyPair();
		// The certificate comes from the same issuer as the card's, so the TCH accepts it and
		// reports its CN as the signer.
		File p12 = p12(keys, StubAuthority.issue("CN=Bank 0040000 Batch", keys.getPublic()));

		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		assertEquals("Bank 0040000 Batch", signerCN(ServerDataSecure.getInstance().decodeSignatureCipher(
				signToTch(new FileInputStream(p12), null, "p12 bytes".getBytes()), plain)));
		assertEquals("p12 bytes", plain.toString());

		assertEquals("p12 file", bankToTchViaFiles(new FileInputStream(p12), "p12 file"));

		// one thread signs with the PKCS#12 file while another signs on the iKey
		String card = TokenUtil.getInstance().selectCertificate();
		// Twenty PKCS#12 signatures run on a background thread while this thread signs on the card
		// until they finish, so both signing paths run at the same time.
		Future<List> batch = Executors.newSingleThreadExecutor().submit(() -> {
			List signed = new ArrayList();
			for (int i = 0; i < 20; i++)
				signed.add(signToTch(new FileInputStream(p12), null, "x".getBytes()));
			return signed;
		});
		List onCard = new ArrayList();
		// The number of card signatures depends on timing and can be zero.
		while (!batch.isDone())
			onCard.add(signToTch(null, card, "x".getBytes()));
		// batch.get() rethrows any failure from the background thread, and each cipher must carry
		// its own signer, so signatures did not cross between the two threads.
		for (Object c : batch.get())
			assertEquals("Bank 0040000 Batch", signerCN(ServerDataSecure.getInstance().decodeSignatureCipher((byte[]) c, new ByteArrayOutputStream())));
		for (Object c : onCard)
			assertEquals(card, ServerDataSecure.getInstance().decodeSignatureCipher((byte[]) c, new ByteArrayOutputStream()).getSignerCert());

		X500Principal own = new X500Principal("CN=Bank 0040000 Own");
		// Issuer and subject are the same name, so no CA the TCH holds signed this certificate,
		// and it is written over signer.p12 with the same key pair.
		X509Certificate selfSigned = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(own,
				BigInteger.ONE, new Date(0), new Date(4102444800000L), own, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		byte[] cipher = signToTch(new FileInputStream(p12(keys, selfSigned)), null, "p12 bytes".getBytes());
		Exception e = assertThrows(Exception.class, () -> ServerDataSecure.getInstance()
				.decodeSignatureCipher(cipher, new ByteArrayOutputStream()));
		// The failure must come from the certificate check, not from the signature.
		assertTrue(e.getMessage().startsWith("verifyCert failed"));
	}

	@Test
	@Order(5)
	void tamperedCipherIsRefused() throws Exception {
		char[] text = new String(signToTch(null, TokenUtil.getInstance().selectCertificate(), new byte[3000])).toCharArray();
		int at = text.length - 400;
		// Swapping A and B always changes the character; the expected message shows that the
		// change is caught by the signature check.
		text[at] = text[at] == 'A' ? 'B' : 'A';
		Exception e = assertThrows(Exception.class, () -> ServerDataSecure.getInstance()
				.decodeSignatureCipher(new String(text).getBytes(), new ByteArrayOutputStream()));
		assertEquals("signature does not match the content", e.getMessage());
	}

	@Test
	@Order(6)
	void decodeCipherToTheBanksKey() throws Exception {
		RSAPublicKeyInfo key = BankStoreMang.getInstance().getLatestPuKey(BANK_CODE);
		byte[] sessionKey = new byte[16];
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// BigInteger(1, ...) reads the bytes as unsigned, so a modulus with its high bit set does
		// not become negative.
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, key.getModulus()), new BigInteger(1, key.getPublicExponent()))));
		// The header carries the key label, the session key encrypted under the bank's public key,
		// and the SHA-1 digest of the session key; the header is written as one Base64 line ending
		// in CRLF, and the encrypted body follows it.
		byte[] info = ACHNCipherInfo.encode(key.getKeyLabel(), rsa.doFinal(sessionKey),
				MessageDigest.getInstance("SHA-1").digest(sessionKey));
		ByteArrayOutputStream cipher = new ByteArrayOutputStream();
		cipher.write((Base64.encode(info) + "\r\n").getBytes());
		ACHNSignatureCipher.encodeEncrypt(sessionKey, new ByteArrayInputStream("asym".getBytes()), cipher);

		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// Decoding needs the private key installed in test 2; the byte-array and stream overloads
		// must give the same plaintext.
		BankDataSecure.getInstance().decodeCipher(cipher.toByteArray(), plain);
		assertEquals("asym", plain.toString());
		plain.reset();
		BankDataSecure.getInstance().decodeCipher(new FileInputStream(write("asym", cipher.toByteArray())), plain);
		assertEquals("asym", plain.toString());
	}

	@Test
	@Order(7)
	void exportPrKeyThenImportByTheBank() throws Exception {
		TokenUtil token = TokenUtil.getInstance();
		String baseData = token.getDataObjValue(TokenUtil.DataLabel.BASE_DATA);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ServerStoreMang.getInstance().exportLatestPrKey(BANK_CODE, token.getSerialNo(), baseData, out);
		// Deleting the local private key first proves that the import below restores it, rather
		// than the install from test 2.
		KeyManager.getInstance().deleteKey(KeyInfo.getKeyInfo("0040000-0002", "RSA", "Private"));
		// The export and the import are both bound to the card's serial number and its BASEDATA
		// object, so both calls must pass the same values.
		BankStoreMang.getInstance().importPrKey(token.getSerialNo(), baseData, new ByteArrayInputStream(out.toByteArray()));
		assertNotNull(KeyManager.getInstance().getPrivateKey("0040000-0002"));
	}
}
