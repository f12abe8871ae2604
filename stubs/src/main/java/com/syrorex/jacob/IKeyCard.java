/*
 * Stand-in for the iKey USB token, a device that is not rebuilt: the one card that the COM bridge
 * stand-ins of this package reach, held in memory. Its signing certificate and the master key its
 * exchange key is derived from are shared with the security-server stand-in in StubAuthority.
 */
package com.syrorex.jacob;

import com.syrorex.stub.StubAuthority;

import java.util.HashMap;
import java.util.Map;

class IKeyCard {

	static final String SERIAL = "IK00012345";

	static final Map<String, String> DATA = new HashMap<String, String>();

	static {
		DATA.put("BASEDATA", "0040000");
		DATA.put("SYS", "ACHN");
		DATA.put("ROLE", "BANK");
	}

	static String pin = "PASSWORD";

	static void checkPin(String pin) throws Exception {
		if (!IKeyCard.pin.equals(pin))
			throw new Exception("wrong PIN");
	}

	/** The exchange key, the card key the TCH derives from the serial number. */
	static byte[] key(String label) throws Exception {
		if (!label.equals("EXCHGKEY"))
			throw new Exception("no key " + label + " on the card");
		return StubAuthority.diverse(SERIAL.getBytes(), 16);
	}
}
