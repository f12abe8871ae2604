/*
 * Stand-in for the iSecurity 2.0 security server's client, which can't be had here:
 * the label and algorithm of a key pair the server holds.
 */
package com.syrorex.isecurity2_0;

public class KeyInfo {

	public String keyLabel;
	public String algorithm;
}
