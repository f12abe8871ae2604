/*
 * Checks that BankDataSecure.encodeCipher, for byte-array and stream input, produces a Base64 body
 * that ACHNSignatureCipher.decrypt opens with the same 16-byte key factor.
 */
package com.syrorex.ibmachn.security.bank;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorex.ibmachn.security.ACHNSignatureCipher;
import com.syrorex.security.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class BankDataSecureTest {

	@Test
	void encodeCipherDecryptsWithTheKeyFactor() throws Exception {
		byte[] keyFactor = "0123456789ABCDEF".getBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The key factor is the AES key itself; no RSA-wrapped session key line comes first.
		BankDataSecure.getInstance().encodeCipher(keyFactor, "bytes".getBytes(), out);
		assertEquals("bytes", new String(ACHNSignatureCipher.decrypt(keyFactor, Base64.decode(out.toString()))));

		out.reset();
		BankDataSecure.getInstance().encodeCipher(keyFactor, new ByteArrayInputStream("stream".getBytes()), out);
		assertEquals("stream", new String(ACHNSignatureCipher.decrypt(keyFactor, Base64.decode(out.toString()))));
	}
}
