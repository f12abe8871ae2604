/*
 * Stand-in for the iSecurity 2.0 security server's client, which can't be had here:
 * a distinguished name.
 */
package com.syrorex.isecurity2_0;

import javax.security.auth.x500.X500Principal;

public class X500NameStruct {

	X500Principal name;

	public void putX500NameString(String dn) {
		name = new X500Principal(dn);
	}

	public boolean matches(X500Principal other) {
		return name.equals(other);
	}
}
