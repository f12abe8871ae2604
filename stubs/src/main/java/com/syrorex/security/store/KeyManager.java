/*
 * Stand-in for the maker's com.syrorex.security library, which no registry serves:
 * the local key store, held in memory, of RSA public keys and key pairs by label.
 */
package com.syrorex.security.store;

import com.syrorex.security.KeyInfo;
import com.syrorex.security.RSAPublicKeyInfo;
import com.syrorex.stub.StubAuthority;

import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeyManager {

	private static KeyManager instance;

	private Map<String, RSAPublicKeyInfo> publicKeys = new LinkedHashMap<String, RSAPublicKeyInfo>();
	private Map<String, PrivateKey> privateKeys = new LinkedHashMap<String, PrivateKey>();

	private KeyManager() {
	}

	public static synchronized KeyManager getInstance() {
		if (instance == null)
			instance = new KeyManager();
		return instance;
	}

	/** An RSAPublicKeyInfo for each public key, a "Private" KeyInfo for each private key. */
	public synchronized KeyInfo[] getAllKeyInfo() {
		List<KeyInfo> all = new ArrayList<KeyInfo>(publicKeys.values());
		for (String label : privateKeys.keySet())
			all.add(KeyInfo.getKeyInfo(label, "RSA", "Private"));
		return all.toArray(new KeyInfo[0]);
	}

	public synchronized void importPublicKey(RSAPublicKeyInfo key) {
		publicKeys.put(key.getKeyLabel(), key);
	}

	public synchronized RSAPublicKeyInfo getPublicKeyValue(String label, String alg) throws Exception {
		RSAPublicKeyInfo key = publicKeys.get(label);
		if (key == null)
			throw new Exception("no public key " + label);
		return key;
	}

	public synchronized PrivateKey getPrivateKey(String label) throws Exception {
		PrivateKey key = privateKeys.get(label);
		if (key == null)
			throw new Exception("no private key " + label);
		return key;
	}

	public synchronized void deleteKey(KeyInfo key) throws Exception {
		Map<String, ?> keys = "Private".equalsIgnoreCase(key.getKeyType()) ? privateKeys : publicKeys;
		if (keys.remove(key.getKeyLabel()) == null)
			throw new Exception("no " + key.getKeyType() + " key " + key.getKeyLabel());
	}

	/** The private key under label, encrypted with key; alg is DES, DES2, DES3 or AES. */
	public synchronized byte[] wrapRSAKey(byte[] key, String alg, String label) throws Exception {
		return StubAuthority.wrap(key, alg, getPrivateKey(label));
	}

	/** Stores the unwrapped private key and its public key under label. */
	public synchronized void unWrapRSAKey(byte[] key, String alg, String label, byte[] wrapped) throws Exception {
		RSAPrivateCrtKey prKey = StubAuthority.unwrap(key, alg, wrapped);
		RSAPublicKeyInfo puKey = new RSAPublicKeyInfo(label);
		puKey.setKeyValue(StubAuthority.unsigned(prKey.getModulus()), StubAuthority.unsigned(prKey.getPublicExponent()));
		privateKeys.put(label, prKey);
		publicKeys.put(label, puKey);
	}
}
