/*
 * Tests ContentVersion's Base64 encode/decode round trip, its status flags, the status-only short
 * form, and the rejection of a serialized object of another class. Each instance is built through
 * the non-public no-arg constructor by reflection and then given a status.
 */
package com.syrorex.ibmachn.security;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorex.ibmachn.security.ACHNStoreMang.ContentVersion;
import com.syrorex.security.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ContentVersionTest {

	/**
	 * Reflection reaches the non-public constructor; the status set here drives needUpdate and
	 * needUpdatePrKey after decoding.
	 */
	static ContentVersion version(int status) throws Exception {
		Constructor<ContentVersion> c = ContentVersion.class.getDeclaredConstructor();
		c.setAccessible(true);
		ContentVersion cv = c.newInstance();
		cv.setStatus(status);
		return cv;
	}

	@Test
	void encodeDecodeAndUpdateFlags() throws Exception {
		ContentVersion cv = version(ContentVersion.STATUS_CODE_NEED_UPDATE);
		cv.puKeyLabel = "9990000-0001";
		cv.puKeyValue = new byte[] { 1, 2 };
		cv.caCertInfo = new Vector();
		cv.caCertInfo.add("1A");
		ContentVersion back = ContentVersion.decode(cv.encode());
		assertTrue(back.needUpdate());
		assertFalse(back.needUpdatePrKey());
		assertEquals("9990000-0001", back.puKeyLabel);
		assertArrayEquals(new byte[] { 1, 2 }, back.puKeyValue);
		assertEquals(cv.caCertInfo, back.caCertInfo);

		// STATUS_CODE_NEED_UPDATE_PRKEY sets both flags, while STATUS_CODE_NEED_UPDATE alone
		// leaves needUpdatePrKey false.
		ContentVersion pr = ContentVersion.decode(version(ContentVersion.STATUS_CODE_NEED_UPDATE_PRKEY).encode());
		assertTrue(pr.needUpdate());
		assertTrue(pr.needUpdatePrKey());
	}

	@Test
	void statusOnlyEncode() throws Exception {
		ContentVersion cv = version(ContentVersion.STATUS_CODE_INFO);
		cv.puKeyLabel = "9990000-0001";
		// encode(true) writes only the status int, 4 bytes once Base64-decoded, so the label set
		// above comes back null.
		String encoded = cv.encode(true);
		assertEquals(4, Base64.decode(encoded).length);
		ContentVersion back = ContentVersion.decode(encoded);
		assertFalse(back.needUpdate());
		assertNull(back.puKeyLabel);
	}

	@Test
	void decodeRefusesForeignClass() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A valid status int followed by a serialized Date fills the expected layout with a
		// foreign class, which decode must reject with InvalidClassException.
		new DataOutputStream(out).writeInt(ContentVersion.STATUS_CODE_NEED_UPDATE);
		new ObjectOutputStream(out).writeObject(new Date());
		assertThrows(InvalidClassException.class, () -> ContentVersion.decode(Base64.encode(out.toByteArray())));
	}

	@Test
	void superClassVersion() {
		// Pins the version string the superclass reports.
		assertEquals("ACHNStoreMang200804100540", ACHNStoreMang.getSuperClassVersion());
	}
}
