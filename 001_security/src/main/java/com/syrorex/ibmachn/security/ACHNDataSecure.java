/*
 * Builds and opens the two-line cipher format shared by the bank and TCH sides. Encoding digests
 * the content with the signer certificate's algorithm and has the subclass sign a PKCS#1 v1.5
 * block. It then writes an RSA-wrapped AES session key line, followed by the AES-encrypted
 * signature container. Decoding reads the first line to recover the session key with a locally
 * held private key and decrypts the rest, then checks the signer certificate through the subclass
 * and compares the signature with the digest of the recovered content. The symmetric and plain
 * asymmetric variants use the same AES layer without a signature. The static block registers the
 * BC provider before any cipher here is built.
 */
package com.syrorex.ibmachn.security;

import com.syrorex.ibmachn.security.util.CertUtility;
import com.syrorex.security.RSAPublicKeyInfo;
import com.syrorex.security.jce.digest.DigestAlter;
import com.syrorex.security.store.KeyManager;
import com.syrorex.security.util.Base64;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Signature ciphers and ciphers between a bank and the TCH; the subclasses sign, find the
 * public key of a bank code and check certificates.
 * 
 * <pre>
 *  cipher := Base64(ACHNCipherInfo) "\r\n" Base64(AES(sessionKey, ACHNSignature or plain data))
 * </pre>
 */
public abstract class ACHNDataSecure {

	private static Logger LOG = Logger.getLogger(ACHNDataSecure.class);

	static {
		// "BC" serves the RSA/NONE/NoPadding of BankDataSecure and the AES of ACHNSignatureCipher.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * The raw RSA private-key operation on raw, a PKCS#1 v1.5 signature block as long as the
	 * signer's modulus.
	 */
	protected abstract byte[] signX509(byte[] raw, String signerCert) throws Exception;

	/**
	 * May return null; getLatestPuKeyByBankCode turns that into an exception, and writeCipherInfo
	 * reaches keys only through that wrapper.
	 */
	protected abstract RSAPublicKeyInfo getLatestPuKeyByBankCodeImp(String bankCode) throws Exception;

	/** Throws when the certificate is not to be trusted. */
	protected abstract void verifyCert(String certB64) throws Exception;

	/**
	 * A bank code with no key fails here with the code in the message, not with a
	 * NullPointerException later in writeCipherInfo.
	 */
	protected RSAPublicKeyInfo getLatestPuKeyByBankCode(String bankCode) throws Exception {
		RSAPublicKeyInfo puKeyInfo = getLatestPuKeyByBankCodeImp(bankCode);
		if (puKeyInfo == null)
			throw new Exception("can't find bank(" + bankCode + ") public key");
		return puKeyInfo;
	}

	/**
	 * Byte-array path: the digest covers all of in at once, and the signature container holds the
	 * same bytes, so the whole content sits in memory.
	 */
	protected void encodeSignatureCipher(String encKeyBankCode, String signerCertB64, byte[] in,
			OutputStream cipherB64Out) throws Exception {
		LOG.info("encodeSignatureCipher start - encKeyBankCode(" + encKeyBankCode + ") in length(" + in.length + ")");
		X509Certificate cert = CertUtility.getX509Cert(Base64.decode(signerCertB64));
		DigestAlter digest = new DigestAlter(CertUtility.getAlg(cert));
		// Signing runs before the session key line is written, so a signing failure leaves
		// cipherB64Out untouched.
		byte[] signature = sign(cert, signerCertB64, digest.digest(in, 0, in.length));
		// writeCipherInfo writes the first line and returns the raw 16-byte AES key that encrypts
		// the remainder.
		byte[] sessionKey = writeCipherInfo(encKeyBankCode, cipherB64Out);
		ACHNSignatureCipher.encodeEncrypt(sessionKey, ACHNSignature.encode(signature, signerCertB64, in), cipherB64Out);
		LOG.info("encodeSignatureCipher end");
	}

	/**
	 * The stream path reads the file twice: once here to digest it in 4096-byte chunks, and again
	 * when ACHNSignature.encode copies it into the container.
	 */
	protected void encodeSignatureCipher(String encKeyBankCode, String signerCertB64, FileInputStream in,
			OutputStream cipherB64Out) throws Exception {
		LOG.info("encodeSignatureCipher start - encKeyBankCode(" + encKeyBankCode + ") in available(" + in.available() + ")");
		X509Certificate cert = CertUtility.getX509Cert(Base64.decode(signerCertB64));
		DigestAlter digest = new DigestAlter(CertUtility.getAlg(cert));
		byte[] buffer = new byte[4096];
		int readLen = 0;
		while (-1 != (readLen = in.read(buffer))) {
			digest.update(buffer, 0, readLen);
		}
		// Rewinds the file channel so the second read in ACHNSignature.encode starts at byte 0;
		// the digest loop has left the stream at its end, so without this the container would hold
		// none of the signed content.
		in.getChannel().position(0);
		byte[] signature = sign(cert, signerCertB64, digest.digest());
		byte[] sessionKey = writeCipherInfo(encKeyBankCode, cipherB64Out);
		ACHNSignatureCipher.encodeEncrypt(sessionKey,
				ACHNSignature.encode(signature, signerCertB64, in), cipherB64Out);
		LOG.info("encodeSignatureCipher end");
	}

	/**
	 * Byte-array decode: splitCipher separates the session-key line from the Base64 body, and the
	 * body is decoded whole before decryption.
	 */
	protected ACHNSignature decodeSignatureCipher(byte[] cipherB64, OutputStream contentOut) throws Exception {
		LOG.info("decodeSignatureCipher start - cipher length(" + cipherB64.length + ")");
		String[] cipher = splitCipher(cipherB64);
		// Content reaches contentOut during decryption, before verifySignature runs, so output
		// written by a call that then throws has not been verified.
		ACHNSignature signature = ACHNSignatureCipher.decryptSignature(readSessionKey(cipher[0]),
				Base64.decode(cipher[1]), contentOut);
		verifySignature(signature);
		LOG.info("decodeSignatureCipher end");
		return signature;
	}

	/**
	 * Stream decode: the first line is read as text for the session key, and the same
	 * BufferedReader is passed on so the body is decoded line by line instead of being loaded
	 * whole.
	 */
	protected ACHNSignature decodeSignatureCipher(FileInputStream cipherIn, OutputStream contentOut) throws Exception {
		LOG.info("decodeSignatureCipher start - cipher available(" + cipherIn.available() + ")");
		BufferedReader reader = new BufferedReader(new InputStreamReader(cipherIn));
		ACHNSignature signature = ACHNSignatureCipher.decodeDecryptSignature(readSessionKey(reader.readLine()),
				reader, contentOut);
		verifySignature(signature);
		LOG.info("decodeSignatureCipher end");
		return signature;
	}

	/** AES with the key factor as the key, written as Base64. */
	protected void encodeSymCipher(byte[] encKeyFactor, byte[] plainData, OutputStream cipherOut) throws Exception {
		// No session-key line is written; the caller's key factor is the AES key itself, so
		// ACHNSignatureCipher.decrypt opens the output with the same factor.
		ACHNSignatureCipher.encodeEncrypt(encKeyFactor, plainData, cipherOut);
	}

	protected void encodeSymCipher(byte[] encKeyFactor, InputStream plainData, OutputStream cipherOut)
			throws Exception {
		ACHNSignatureCipher.encodeEncrypt(encKeyFactor, plainData, cipherOut);
	}

	/** Decrypts a cipher whose session key is encrypted for a private key held locally. */
	protected void decodeAsymCipher(byte[] cipherData, OutputStream plainOut) throws Exception {
		LOG.info("decodeAsymCipher start");
		String[] cipher = splitCipher(cipherData);
		// The body here is plain data, not a signature container, so no signer check is made.
		plainOut.write(ACHNSignatureCipher.decrypt(readSessionKey(cipher[0]), Base64.decode(cipher[1])));
		LOG.info("decodeAsymCipher end");
	}

	protected void decodeAsymCipher(FileInputStream cipherIn, OutputStream plainOut) throws Exception {
		LOG.info("decodeAsymCipher start");
		BufferedReader reader = new BufferedReader(new InputStreamReader(cipherIn));
		ACHNSignatureCipher.decodeDecrypt(readSessionKey(reader.readLine()), reader, plainOut);
		LOG.info("decodeAsymCipher end");
	}

	/**
	 * The modulus comes from the certificate, so the block has the length of the signer's RSA key;
	 * a certificate without an RSA key fails the cast.
	 */
	private byte[] sign(X509Certificate cert, String signerCertB64, byte[] digest) throws Exception {
		BigInteger modulus = ((RSAPublicKey) cert.getPublicKey()).getModulus();
		return signX509(signatureBlock(CertUtility.getAlg(cert), digest, modulus), signerCertB64);
	}

	/** The PKCS#1 v1.5 signature block 0x00 0x01 FF.. 0x00 DigestInfo, as long as the modulus. */
	private static byte[] signatureBlock(String alg, byte[] digest, BigInteger modulus) throws Exception {
		// Every algorithm name other than "SHA1" is encoded with the SHA-256 identifier.
		AlgorithmIdentifier algId = new AlgorithmIdentifier(
				alg.equals("SHA1") ? OIWObjectIdentifiers.idSHA1 : NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
		byte[] digestInfo = new DigestInfo(algId, digest).getEncoded();
		// The block is as long as the modulus in bytes; for example, a 2048-bit modulus gives
		// (2048+7)/8 = 256 bytes. block[0] stays 0.
		byte[] block = new byte[(modulus.bitLength() + 7) / 8];
		block[1] = 1;
		// Fills 0xFF from index 2 up to one byte before the DigestInfo, leaving a single 0x00
		// separator. A SHA-256 DigestInfo is 51 bytes, so in a 256-byte block indices 2..203 are
		// 0xFF, index 204 is 0x00 and 205..255 hold the DigestInfo.
		Arrays.fill(block, 2, block.length - digestInfo.length - 1, (byte) 0xFF);
		System.arraycopy(digestInfo, 0, block, block.length - digestInfo.length, digestInfo.length);
		return block;
	}

	/** Checks the signer certificate, then the signature value against the decoded content's digest. */
	private void verifySignature(ACHNSignature signature) throws Exception {
		// The certificate is checked first, so an untrusted signer fails before any RSA
		// arithmetic.
		verifyCert(signature.getSignerCert());
		X509Certificate cert = CertUtility.getX509Cert(Base64.decode(signature.getSignerCert()));
		RSAPublicKey puKey = (RSAPublicKey) cert.getPublicKey();
		// Raising the signature value to the public exponent recovers the padded block the signer
		// produced; both sides are compared as unsigned integers, so the leading 0x00 of the block
		// drops out of both.
		BigInteger signed = new BigInteger(1, signature.signerInfo.signatureValue).modPow(puKey.getPublicExponent(),
				puKey.getModulus());
		// Rebuilds the expected block from the digest the decoder computed over the decrypted
		// content, with the certificate's algorithm.
		byte[] block = signatureBlock(CertUtility.getAlg(cert), signature.decodedPlainDigest, puKey.getModulus());
		if (!signed.equals(new BigInteger(1, block)))
			throw new Exception("signature does not match the content");
	}

	/** A fresh AES session key, encrypted for the bank code's latest public key and written as the first line. */
	private byte[] writeCipherInfo(String encKeyBankCode, OutputStream cipherB64Out) throws Exception {
		// Throws for an unknown bank code before anything is written to the output.
		RSAPublicKeyInfo puKeyInfo = getLatestPuKeyByBankCode(encKeyBankCode);
		PublicKey puKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, puKeyInfo.getModulus()), new BigInteger(1, puKeyInfo.getPublicExponent())));
		// 16 random bytes give a fresh AES-128 session key for each cipher.
		byte[] sessionKey = new byte[16];
		new SecureRandom().nextBytes(sessionKey);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, puKey);
		// The SHA-1 of the session key travels with the RSA-wrapped key, so readSessionKey can
		// check the unwrapped value.
		byte[] cipherInfo = ACHNCipherInfo.encode(puKeyInfo.getKeyLabel(), cipher.doFinal(sessionKey),
				new DigestAlter("SHA1").digest(sessionKey, 0, sessionKey.length));
		// The line ends in CRLF; the stream readers take it with readLine, and splitCipher cuts at
		// the first \n and trims the \r.
		cipherB64Out.write((Base64.encode(cipherInfo) + "\r\n").getBytes());
		return sessionKey;
	}

	/** The session key of the first line, decrypted with the private key held under its label. */
	private byte[] readSessionKey(String cipherInfoB64) throws Exception {
		ACHNCipherInfo cipherInfo = ACHNCipherInfo.decode(Base64.decode(cipherInfoB64));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The key label written by the encoder selects which private key in KeyManager decrypts
		// the session key.
		cipher.init(Cipher.DECRYPT_MODE, KeyManager.getInstance().getPrivateKey(cipherInfo.encKeyLabel));
		byte[] sessionKey = cipher.doFinal(cipherInfo.encryptedKey);
		// Compares the carried SHA-1 with a fresh digest of the unwrapped key and rejects a
		// session key that differs from the one the sender hashed.
		if (!Arrays.equals(cipherInfo.keyMAC, new DigestAlter("SHA1").digest(sessionKey, 0, sessionKey.length)))
			throw new Exception("session key MAC does not match");
		return sessionKey;
	}

	/** The first line and the rest. */
	private static String[] splitCipher(byte[] cipherB64) {
		// With no \n in the input, eol is -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		String text = new String(cipherB64);
		int eol = text.indexOf('\n');
		// trim removes the \r of the CRLF from the first line; the rest is passed on untrimmed.
		return new String[] { text.substring(0, eol).trim(), text.substring(eol + 1) };
	}
}
