/*
 * Stand-in for the maker's com.syrorex.security library, which no registry serves:
 * an RSA public key by label, as unsigned big-endian modulus and exponent.
 */
package com.syrorex.security;

public class RSAPublicKeyInfo extends KeyInfo {

	byte[] modulus;
	byte[] publicExponent;

	public RSAPublicKeyInfo(String label) {
		super(label, "RSA", "Public");
	}

	public void setKeyValue(byte[] modulus, byte[] publicExponent) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	public byte[] getModulus() {
		return modulus;
	}

	public byte[] getPublicExponent() {
		return publicExponent;
	}
}
