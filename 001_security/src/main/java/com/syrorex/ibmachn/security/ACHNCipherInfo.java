/*
 * Packs an encrypted key, its label and a MAC of that key into one byte array, and unpacks such an
 * array into a new instance. encode writes each field as an 8-byte big-endian length followed by
 * its bytes, in the order label, key, MAC. decode reads them back in that same order, so the two
 * methods must keep the layout in step.
 */
package com.syrorex.ibmachn.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Encrypted Key Container 
 *
 */
public class ACHNCipherInfo {

	private static Logger LOG = Logger.getLogger(ACHNCipherInfo.class);
	String encKeyLabel;  // 加密金钥的信息(Label)
	byte[] encryptedKey; // 加密的金钥    
	byte[] keyMAC; // 金钥的MAC码
	/**
	 * Private, so instances come only from decode, which fills the package-visible fields
	 * directly.
	 */
	private ACHNCipherInfo(){}
	
	/**
	 * encode
	 * 
	 * <pre>
	 *  ACHNCipherInfo := +----------------+---------------+-----------------+--------------+----------------+--------+
	 * 					  | encKeyLabelLen | encKeyLabel   | encryptedKeyLen | encryptedKey | keyMACLen      | keyMAC |
	 * 					  +----------------+---------------+-----------------+--------------+----------------+--------+
	 *   				  | long (8 bytes) | byte[]        | long (8 bytes)  | byte[]       | long (8 bytes) | byte[] |
	 *   				   ---------------------------------------------------------------------------------------
	 * </pre>
	 * 
	 * @param encKeyLabel
	 * @param encryptedKey
     * @param keyMAC
	 * @return
	 * @throws IOException 
	 */
	public static byte[] encode(String encKeyLabel,byte[] encryptedKey, byte[] keyMAC) throws IOException {

		LOG.info("encode start -  keyLabel(" + encKeyLabel + ")");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		// The label's bytes come from the platform default charset, and decode rebuilds the String
		// with that same default.
		byte[] encKeyLabelBin = encKeyLabel.getBytes();
		dos.writeLong(encKeyLabelBin.length);
		dos.write(encKeyLabelBin);
		
		dos.writeLong(encryptedKey.length);
		dos.write(encryptedKey);
		
        dos.writeLong(keyMAC.length);
        dos.write(keyMAC);
          
		LOG.info("encode end");
		// Example: a 2-byte label, a 16-byte key and a 32-byte MAC give 8+2+8+16+8+32 = 74 bytes.
		return baos.toByteArray();
	}
	
	public static ACHNCipherInfo decode(byte[] cipherInfoBin) throws Exception{
		
		LOG.info("decode - start");
		
		ACHNCipherInfo cipherInfo = new ACHNCipherInfo();
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(cipherInfoBin));

		int len = 0;
		// Each 8-byte length is narrowed to int and used to size the array for the field that
		// follows it.
		len = (int) dis.readLong();
		byte[] data = new byte[len];
		dis.read(data);
		cipherInfo.encKeyLabel = new String(data);
		
		len = (int) dis.readLong();
		cipherInfo.encryptedKey = new byte[len];
		dis.read(cipherInfo.encryptedKey);
		
        len = (int) dis.readLong();
        cipherInfo.keyMAC = new byte[len];
        dis.read(cipherInfo.keyMAC);
		
		LOG.info("decode - end");
		return cipherInfo;
	}
}
