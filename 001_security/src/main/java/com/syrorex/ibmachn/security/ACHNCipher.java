/*
 * Declares an empty public class in this security package; it has no members.
 */
package com.syrorex.ibmachn.security;

public class ACHNCipher {
	
}
