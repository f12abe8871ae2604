/*
 * Stand-in shared by the stubs, not part of any outside product: the one place for what the iKey
 * token stand-in and the security-server stand-in both hold (the CA, the diversification master key,
 * the root key and the card's signing certificate), made at first use in this process, nothing
 * fetched; and the key wrapping and raw RSA helpers that they and the key store stand-in share.
 */
package com.syrorex.stub;

import com.syrorex.security.util.Des;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

public class StubAuthority {

	/** The root key; ServerStoreMang.RootKey holds the same value. */
	public static final byte[] ROOT_KEY = Hex.decode("3C5A7E1F9B2D4C6E8A0B1D3F5E7C9A2B");

	private static final long YEAR = 365L * 24 * 3600 * 1000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static KeyPair caKeys;
	private static X509Certificate caCert;
	private static byte[] masterKey;
	private static KeyPair cardKeys;
	private static X509Certificate cardCert;

	private static synchronized void init() throws Exception {
		if (caCert != null)
			return;
		caKeys = newKeyPair();
		X500Principal caName = new X500Principal("CN=ACHN Stand-in CA,O=Clearing House,C=TW");
		caCert = sign(new JcaX509v3CertificateBuilder(caName, serial(), new Date(System.currentTimeMillis() - YEAR),
				new Date(System.currentTimeMillis() + 30 * YEAR), caName, caKeys.getPublic()));
		masterKey = new byte[16];
		RANDOM.nextBytes(masterKey);
		cardKeys = newKeyPair();
		cardCert = issue("CN=Bank 0040000 Signer,O=Bank 0040000,C=TW", cardKeys.getPublic());
	}

	public static X509Certificate caCert() throws Exception {
		init();
		return caCert;
	}

	public static X509Certificate cardCert() throws Exception {
		init();
		return cardCert;
	}

	public static PrivateKey cardKey() throws Exception {
		init();
		return cardKeys.getPrivate();
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	/** A certificate for dn and key, issued by the CA, valid for twenty years from yesterday. */
	public static X509Certificate issue(String dn, PublicKey key) throws Exception {
		init();
		long now = System.currentTimeMillis();
		return sign(new JcaX509v3CertificateBuilder(caCert, serial(), new Date(now - 24 * 3600 * 1000),
				new Date(now + 20 * YEAR), new X500Principal(dn), key));
	}

	private static X509Certificate sign(JcaX509v3CertificateBuilder builder) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	private static BigInteger serial() {
		return new BigInteger(63, RANDOM);
	}

	/**
	 * A card key of len bytes (at most 16) derived from data with the master key: the last triple DES
	 * CBC block over data, and over data inverted, each zero-padded to a multiple of 8, odd parity.
	 */
	public static byte[] diverse(byte[] data, int len) throws Exception {
		init();
		byte[] padded = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
		byte[] inverted = new byte[padded.length];
		for (int i = 0; i < padded.length; i++)
			inverted[i] = (byte) ~padded[i];
		byte[] left = new Des().encrypt(masterKey, padded, 'C');
		byte[] right = new Des().encrypt(masterKey, inverted, 'C');
		byte[] key = new byte[16];
		System.arraycopy(left, left.length - 8, key, 0, 8);
		System.arraycopy(right, right.length - 8, key, 8, 8);
		key = Arrays.copyOf(key, len);
		for (int i = 0; i < key.length; i++) {
			int b = key[i] & 0xFE;
			key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
		return key;
	}

	/** alg DES, DES2, DES3 or AES; a 16-byte triple DES key is taken as K1 K2 K1. */
	public static SecretKeySpec secretKey(String alg, byte[] key) {
		if (alg.equals("AES"))
			return new SecretKeySpec(key, "AES");
		if (key.length == 8)
			return new SecretKeySpec(key, "DES");
		byte[] k = Arrays.copyOf(key, 24);
		if (key.length == 16)
			System.arraycopy(key, 0, k, 16, 8);
		return new SecretKeySpec(k, "DESede");
	}

	/** The PKCS#8 encoding of the private key, encrypted with key under alg (ECB, PKCS#5 padding). */
	public static byte[] wrap(byte[] key, String alg, PrivateKey prKey) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, key, alg, prKey.getEncoded());
	}

	public static RSAPrivateCrtKey unwrap(byte[] key, String alg, byte[] wrapped) throws Exception {
		byte[] pkcs8 = crypt(Cipher.DECRYPT_MODE, key, alg, wrapped);
		return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}

	private static byte[] crypt(int mode, byte[] key, String alg, byte[] data) throws Exception {
		SecretKeySpec spec = secretKey(alg, key);
		Cipher cipher = Cipher.getInstance(spec.getAlgorithm() + "/ECB/PKCS5Padding");
		cipher.init(mode, spec);
		return cipher.doFinal(data);
	}

	/** The raw RSA private-key operation, as long as the modulus. */
	public static byte[] rsaRaw(PrivateKey key, byte[] raw, int off, int len) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(raw, off, len);
	}

	/** Big-endian bytes without a sign byte. */
	public static byte[] unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}
}
