/*
 * Round-trips ACHNSignature, ACHNCipherInfo and the ACHNSignatureCipher AES layer with a fixed
 * 16-byte key and a fixed signature value, so no RSA work is involved. A certificate from
 * StubAuthority fills the signer field. Both the byte-array form and the line-wise stream form are
 * exercised, including empty and short content, and the decoder's SHA-256 digest is compared with
 * one computed here.
 */
package com.syrorex.ibmachn.security;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorex.security.util.Base64;
import com.syrorex.stub.StubAuthority;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignatureContainersTest {

	static String certB64;
	static byte[] key = new byte[16];
	/**
	 * The container only carries the signature value; nothing in these tests checks it against a
	 * key.
	 */
	static byte[] sig = { 1, 2, 3, 4 };

	@BeforeAll
	static void cert() throws Exception {
		certB64 = Base64.encode(StubAuthority.issue("CN=Signer", StubAuthority.newKeyPair().getPublic()).getEncoded());
	}

	static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	@Test
	void signatureAndCipherInfoRoundTrip() throws Exception {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// decode writes the content to plain and returns the signer certificate, the signature
		// value and the SHA-256 of the content it read.
		ACHNSignature s = ACHNSignature.decode(ACHNSignature.encode(sig, certB64, "content".getBytes()), plain);
		assertEquals("content", plain.toString());
		assertEquals(certB64, s.getSignerCert());
		assertArrayEquals(sig, s.signerInfo.signatureValue);
		assertArrayEquals(sha256("content".getBytes()), s.decodedPlainDigest);

		// The label, encrypted key and MAC are carried back exactly as given; they need not be
		// real keys.
		ACHNCipherInfo info = ACHNCipherInfo.decode(ACHNCipherInfo.encode("0040000-0001", sig, new byte[] { 9 }));
		assertEquals("0040000-0001", info.encKeyLabel);
		assertArrayEquals(sig, info.encryptedKey);
		assertArrayEquals(new byte[] { 9 }, info.keyMAC);
	}

	@Test
	void signatureCipherByteArrayAndLinedStream() throws Exception {
		// 30000 bytes are enough for the stream form to span several Base64 lines.
		byte[] content = new byte[30000];
		Arrays.fill(content, (byte) 'x');

		ByteArrayOutputStream cipher = new ByteArrayOutputStream();
		ACHNSignatureCipher.encodeEncrypt(key, ACHNSignature.encode(sig, certB64, content), cipher);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ACHNSignatureCipher.decryptSignature(key, Base64.decode(cipher.toString()), plain);
		assertArrayEquals(content, plain.toByteArray());

		cipher.reset();
		// An InputStream source switches to the streamed encoding, which writes CRLF-separated
		// Base64 lines.
		ACHNSignatureCipher.encodeEncrypt(key, ACHNSignature.encode(sig, certB64, new ByteArrayInputStream(content)), cipher);
		String[] lines = cipher.toString().split("\r\n");
		assertTrue(lines.length > 2);
		// Each full line encodes DEFAULT_BUFFER_LEN bytes, so its length equals the Base64 length
		// of a buffer of that size.
		assertEquals(Base64.encode(new byte[Base64StreamEncoder.DEFAULT_BUFFER_LEN]).length(), lines[0].length());
		plain.reset();
		ACHNSignature s = ACHNSignatureCipher.decodeDecryptSignature(key,
				new BufferedReader(new StringReader(cipher.toString())), plain);
		assertArrayEquals(content, plain.toByteArray());
		assertArrayEquals(sha256(content), s.decodedPlainDigest);
		assertEquals(certB64, s.getSignerCert());
	}

	@Test
	void streamDecodesEmptyAndShortContent() throws Exception {
		// Empty content and a 3-byte text check the stream decoder when the body is shorter than
		// one line, including the zero-length case.
		for (String text : new String[] { "", "abc" }) {
			ByteArrayOutputStream cipher = new ByteArrayOutputStream();
			ACHNSignatureCipher.encodeEncrypt(key,
					ACHNSignature.encode(sig, certB64, new ByteArrayInputStream(text.getBytes())), cipher);
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			ACHNSignature s = ACHNSignatureCipher.decodeDecryptSignature(key,
					new BufferedReader(new StringReader(cipher.toString())), plain);
			assertEquals(text, plain.toString());
			assertArrayEquals(sha256(text.getBytes()), s.decodedPlainDigest);
		}
	}

	@Test
	void plainCipherRoundTrip() throws Exception {
		ByteArrayOutputStream cipher = new ByteArrayOutputStream();
		// Without a signature container, decrypt returns the plain bytes directly.
		ACHNSignatureCipher.encodeEncrypt(key, "plain".getBytes(), cipher);
		assertEquals("plain", new String(ACHNSignatureCipher.decrypt(key, Base64.decode(cipher.toString()))));

		cipher.reset();
		ACHNSignatureCipher.encodeEncrypt(key, new ByteArrayInputStream("plain".getBytes()), cipher);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// decodeDecrypt reads the CRLF lines from the reader and writes the plain text to the
		// stream.
		ACHNSignatureCipher.decodeDecrypt(key, new BufferedReader(new StringReader(cipher.toString())), plain);
		assertEquals("plain", plain.toString());
	}
}
