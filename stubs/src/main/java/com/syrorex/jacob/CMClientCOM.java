/*
 * Stand-in for the iKey token's COM bridge, a device that is not rebuilt: the card's data objects,
 * serial number and MAC of random data under its exchange key.
 */
package com.syrorex.jacob;

import com.syrorex.security.util.Des;
import com.syrorex.security.util.Utility;

public class CMClientCOM {

	private String macData;

	public CMClientCOM(String lib) {
	}

	public String readDataObj(String label) throws Exception {
		String value = IKeyCard.DATA.get(label);
		if (value == null)
			throw new Exception("no data object " + label + " on the card");
		return value;
	}

	public String readSN() {
		return IKeyCard.SERIAL;
	}

	/**
	 * The last 8 bytes of DES CBC under the key of issueKeyLabel over the random bytes and the data
	 * object of baseDataLabel, zero-padded to a multiple of 8. A blank PIN stands for the token's own
	 * PIN dialog.
	 */
	public void generateMACData(String pin, String rndHex, String issueKeyLabel, String baseDataLabel)
			throws Exception {
		if (pin.length() > 0)
			IKeyCard.checkPin(pin);
		byte[] rnd = Utility.hexStr2Bin(rndHex);
		byte[] base = readDataObj(baseDataLabel).getBytes();
		byte[] data = new byte[(rnd.length + base.length + 7) / 8 * 8];
		System.arraycopy(rnd, 0, data, 0, rnd.length);
		System.arraycopy(base, 0, data, rnd.length, base.length);
		byte[] mac = new Des().encrypt(IKeyCard.key(issueKeyLabel), data, 'C');
		byte[] last = new byte[8];
		System.arraycopy(mac, mac.length - 8, last, 0, 8);
		macData = Utility.bin2HexStr(last);
	}

	public String getMACData() {
		return macData;
	}
}
