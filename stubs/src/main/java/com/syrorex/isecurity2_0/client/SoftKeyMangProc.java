/*
 * Stand-in for the iSecurity 2.0 security server's client, which can't be had here:
 * the server's software RSA key pairs, handed out wrapped.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.stub.StubAuthority;

import java.security.KeyPair;

public class SoftKeyMangProc {

	public SoftKeyMangProc(String user, String password) {
	}

	public KeyInfo[] getSoftwareKeyList() throws Exception {
		KeyInfo[] list = new KeyInfo[SecurityServer.get().softwareKeys.size()];
		int i = 0;
		for (String label : SecurityServer.get().softwareKeys.keySet()) {
			list[i] = new KeyInfo();
			list[i].keyLabel = label;
			list[i++].algorithm = "RSA";
		}
		return list;
	}

	/** The private key, wrapped as the KeyManager stand-in unwraps it, under wrappingKey XOR the root key. */
	public byte[] wrapKey(byte[] wrappingKey, String alg, KeyInfo key) throws Exception {
		KeyPair pair = SecurityServer.get().softwareKeys.get(key.keyLabel);
		if (pair == null)
			throw new Exception("no key " + key.keyLabel);
		byte[] k = new byte[wrappingKey.length];
		for (int i = 0; i < k.length; i++)
			k[i] = (byte) (wrappingKey[i] ^ StubAuthority.ROOT_KEY[i]);
		return StubAuthority.wrap(k, alg, pair.getPrivate());
	}
}
