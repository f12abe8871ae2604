/*
 * Builds, compares and applies Base64 "content version" records that list which public key, CA and
 * partner certificates and wrapped private key a side holds. One side encodes its state with
 * getContentVersion. getPatch decodes that state, runs the compare methods against the latest
 * store contents from the abstract getters, and re-encodes only what differs. installPatch then
 * imports certificates and keys, or unwraps a private key, through the shared keyMang. The compare
 * methods change the decoded record in place and share its status field, so the order of calls
 * matters. Subclasses supply the store lookups, the imports and the wrapping-key derivation.
 */
package com.syrorex.ibmachn.security;

import com.syrorex.security.CertificateInfo;
import com.syrorex.security.KeyInfo;
import com.syrorex.security.RSAPublicKeyInfo;
import com.syrorex.security.store.KeyManager;
import com.syrorex.security.util.Base64;
import com.syrorex.security.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * ACHNStoreManage superclass
 */
public abstract class ACHNStoreMang {
	private static Logger LOG = Logger
			.getLogger(ACHNStoreMang.class);

	/**
	 * Key store used to delete keys and to wrap and unwrap RSA keys; nothing in this class assigns
	 * it, so a subclass must set it before wrapPrKey, unWrapPrKey or installPatch runs.
	 */
	protected KeyManager keyMang;

	protected ACHNStoreMang() {		
	}

	abstract protected void importPuKey(RSAPublicKeyInfo puKeyInfo)
			throws Exception;

	abstract protected void importCACert(String caCertB64) throws Exception;

	abstract protected void importPartnerCert(String tchCertB64)
			throws Exception;

	/**
	 * Parses the text after the last hyphen as a decimal number, so "AB-CD-12" gives 12. A label
	 * with no hyphen is parsed whole, because lastIndexOf returns -1. Any parse failure or a null
	 * label becomes a generic Exception, and the cause is only logged.
	 */
	protected int getKeyLabelSN(String keyLabel) throws Exception {
		String ssn = null;
		int isn = 0;
		try {
			ssn = keyLabel.substring(keyLabel.lastIndexOf("-") + 1);
			isn = Integer.parseInt(ssn);
		} catch (Exception ex) {
			LOG.debug("getKeyLabelSN (" + keyLabel + ") incorrect", ex);
			throw new Exception("unknow Key Label format error (" + keyLabel
					+ ")");
		}

		LOG.debug("getKeyLabelSN - [" + keyLabel + "]->[" + isn + "]");
		return isn;
	}

	/**
	 * Returns everything before the last hyphen, so "AB-CD-3" gives "AB-CD". With no hyphen,
	 * substring(0, -1) throws, and that is rethrown as a format error.
	 */
	protected String getKeyLabelBankCode(String keyLabel) throws Exception {
		LOG.info("getKeyLabelBankCode start - keyLabel(" + keyLabel + ")");

		String bankCode;
		try {
			bankCode = keyLabel.substring(0, keyLabel.lastIndexOf("-"));
		} catch (Exception ex) {
			LOG.debug("getKeyLabelBankCode(" + keyLabel + ") error", ex);
			throw new Exception("unknow Key Label(" + keyLabel
					+ ") format error");
		}

		LOG.info("getKeyLabelBankCode end");
		return bankCode;
	}

	/**
	 * Encodes the public-side state for tchCode: the label and modulus of its latest public key,
	 * plus the serial numbers of the latest CA and TCH certificates. Here puKeyValue holds the raw
	 * modulus, not the length-prefixed form from writeRSAPublicKeyInfo, which is why the compare
	 * methods check it against getModulus(). If a getter returns null, that list stays null.
	 */
	protected String getContentVersion(String tchCode) throws Exception {
		LOG.info("getContentVersion start - tchCode(" + tchCode + ")");

		ContentVersion cntnVer = new ContentVersion();
		cntnVer.keyLabelBankCode = tchCode;

		RSAPublicKeyInfo pubkey = getLatestPuKey(tchCode);

		/* set public key */
		cntnVer.setTCHPuKeyLabel(pubkey);
		if (pubkey != null) {
			cntnVer.puKeyValue = pubkey.getModulus();
		}

		/* set CA & TCH certificate */
		cntnVer.setCACertInfo(getLatestCACert());
		cntnVer.setTCHCertInfo(getLatestTCHCert());

		LOG.debug("getContentVersion - cv{" + cntnVer.toString() + "}");
		LOG.info("getContentVersion end");
		return cntnVer.encode();
	}

	/**
	 * Private-key variant. It records the card identifiers and stores the bank's latest public key
	 * label as prKeyLable. When both card values are non-null, getPatch takes its private-key
	 * branch for this record.
	 */
	protected String getContentVersion(String bankCode, String iKeySN,
			String iKeyBaseData) throws Exception {
		LOG.info("getContentVersion start - bankCode(" + bankCode
				+ ") iKeySN(" + iKeySN + ")");

		ContentVersion cntnVer = new ContentVersion();
		cntnVer.keyLabelBankCode = bankCode;
		cntnVer.iKeySN = iKeySN;
		cntnVer.iKeyBaseData = iKeyBaseData;

		/* bank public key */
		RSAPublicKeyInfo pubKey = getLatestPuKey(bankCode);

		/* bank public key label is used as the private key label */
		cntnVer.setBankPrKeyLabel(pubKey);
		if (pubKey != null) {
			cntnVer.puKeyValue = pubKey.getModulus();
		}
		
		LOG.debug("getContentVersion - cv{" + cntnVer.toString() + "}");
		LOG.info("getContentVersion end");
		return cntnVer.encode();
	}

	protected String getPatch(String clientVerB64) throws Exception {
		LOG.info("getPatch start");

		ContentVersion clientVer = ContentVersion.decode(clientVerB64);
		LOG.debug("getPatch - cv{" + clientVer.toString() + "}");

		// The status before any compare is kept, so the final encode can tell whether a compare
		// changed it.
		int oStatus = clientVer.status;
		LOG.debug("getPatch - status[" + oStatus + "] iKeySN[" + clientVer.iKeySN + "] iKeyBaseData["+clientVer.iKeyBaseData+"]");

		
		RSAPublicKeyInfo puKey;
		CertificateInfo[] latestCACert;
		CertificateInfo[] latestTCHCert;
		
		// Both card fields set selects the private-key comparison. Otherwise the public key and
		// both certificate lists are compared, with the CA compare running before the TCH compare.
		if(clientVer.iKeySN != null && clientVer.iKeyBaseData != null){
			/*compare private key*/
			puKey = getLatestPuKey(clientVer.keyLabelBankCode);
			compareBankPrKeyLabel(clientVer, puKey);
		}else{
			/*compare public key*/
			puKey = getLatestPuKey(clientVer.keyLabelBankCode);
			latestCACert = getLatestCACert();
			latestTCHCert = getLatestTCHCert();
			
			compareCACert(clientVer, latestCACert);
			compareTCHCert(clientVer, latestTCHCert);
			
			compareTCHPuKeyLabel(clientVer, puKey);			
		}

		LOG.info("getPatch end");
		// If no compare changed the status and it is still INFO (0), statusOnly encoding turns it
		// into NO_NEED_UPDATE and writes only the 4-byte status. Any other status serializes the
		// whole pruned record.
		return clientVer.encode(clientVer.status == oStatus);
	}

	/**
	 * Applies a decoded patch; a NO_NEED_UPDATE patch does nothing. With card identifiers present,
	 * the wrapping key is derived again from the patch's card data, its random hex and the
	 * caller's PIN, and the wrapped private key is unwrapped under prKeyLable. Otherwise
	 * certificates and the public key are imported.
	 */
	protected void installPatch(ContentVersion patch, String iKeyPIN)
			throws Exception {
		LOG.info("installPatch start");
		LOG.debug("installPatch - patch{" + patch.toString() + "}");

		if (patch.status == ContentVersion.STATUS_CODE_NO_NEED_UPDATE)
			return;

		/* install private key here*/
		if(patch.iKeySN != null &&
				patch.iKeyBaseData != null){
			LOG.debug("installPatch - patch private info");
			
			if(patch.wrappedPrKey != null){
				Map diversInfo = new HashMap();
				diversInfo.put("iKeySN", patch.iKeySN);
				diversInfo.put("iKeyBaseData", patch.iKeyBaseData);
				diversInfo.put("rndHex", patch.rndHex);
				diversInfo.put("iKeyPIN", iKeyPIN);
				byte[] key = diversWrappingKey(diversInfo);
				unWrapPrKey(key, patch.wrappedPrKey, patch.prKeyLable);
			}
		}else{
			/* install public key and certificate here*/
			LOG.debug("installPatch - patch public info");

			if (patch.caCertB64 != null) {
				// After each successful import, i is reset to -1 so the scan restarts at index 0
				// and retries earlier failures. An entry that failed only because another entry
				// was not yet imported gets another try. For example, with [X, Y], X fails, Y
				// succeeds, then the scan restarts and X is tried again. Each restart follows a
				// new success, so the loop makes at most size + 1 passes.
				boolean[] isImported = new boolean[patch.caCertB64.size()];
				for(int i = 0; i < patch.caCertB64.size(); i++) {
					if (!isImported[i])
						try {
							importCACert((String) patch.caCertB64.get(i));
							LOG.debug("installPatch importCACert - SerialNO["
									+ patch.caCertInfo.get(i) + "]");
							isImported[i] = true;
							i = -1;
						} catch (Exception e) {
							LOG.debug(
											"installPatch exception - importCACert SerialNO["
													+ patch.caCertInfo.get(i) + "]", e);
						}
				}
				// Tries once more any entry the first loop left unimported, and logs its Base64
				// data if it fails. Failures here are logged only and do not stop installPatch.
				for(int i = 0; i < patch.caCertB64.size(); i++) {
					if(!isImported[i]) {
						try{
							importCACert((String) patch.caCertB64.get(i));
							LOG.debug("installPatch importCACert - SerialNO["
									+ patch.caCertInfo.get(i) + "]");
						}catch (Exception e) {
							LOG.debug(
										"installPatch exception - importCACert SerialNO["
												+ patch.caCertInfo.get(i) + "]"
												+ "CertB64[" + patch.caCertB64.get(i) + "]", e);
						}
					}
				}
			}

			// Partner certificates are imported in list order with no retry; a failure is logged
			// and the next one is tried.
			if (patch.tchCertB64 != null)
				for (int i = 0; i < patch.tchCertB64.size(); i++)
					try {
						importPartnerCert((String) patch.tchCertB64.get(i));
					} catch (Exception e) {
						LOG.debug(
										"installPatch exception - importPartnerCert SerialNO["
												+ patch.tchCertInfo.get(i) + "]" + "CertB64["+ patch.tchCertB64.get(i) + "]", e);
					}
			/* we need to delete the existed same label key first*/
			try{
				// Any failure while looking up or deleting is caught and only logged, so the
				// public key import below goes ahead either way.
				KeyInfo keyInfo = KeyInfo.getKeyInfo(patch.puKeyLabel, "RSA", "Public");
				keyMang.deleteKey(keyInfo);
				LOG.warn("installPatch - delete existed public key "
						+ patch.puKeyLabel);
			}catch(Exception e){
				LOG.debug("installPatch - deleteKey fail, exception:", e);
			}
			/* patch.puKeyValue readRSAPublicKeyInfo */
			if (patch.puKeyValue != null) {
				// In a patch from compareTCHPuKeyLabel, puKeyValue is the length-prefixed encoding
				// from writeRSAPublicKeyInfo, which is the layout readRSAPublicKeyInfo expects.
				RSAPublicKeyInfo puKeyInfo = readRSAPublicKeyInfo(
						patch.puKeyLabel, patch.puKeyValue);
				importPuKey(puKeyInfo);			
			}
		}

		LOG.info("installPatch end");
	}

	/**
	 * Prunes ver down to the CA certificates the caller lacks. Each unexpired certificate whose
	 * serial number is not in ver.caCertInfo (case-insensitive) goes into new lists and sets
	 * NEED_UPDATE. Expired certificates are never sent. For example, local [A] and latest [A, B]
	 * give caCertInfo [B] with B's Base64 data. A null cert array throws.
	 */
	protected void compareCACert(ContentVersion ver, CertificateInfo[] cert)
			throws Exception {
		LOG.info("compareCACert start");

		if (cert == null)
			throw new Exception("can't set null CA CertInfo");
		// A record with no CA list counts as holding none, so every unexpired certificate is
		// treated as new.
		if (ver.caCertInfo == null) {
			ver.caCertInfo = new Vector();
			ver.caCertB64 = new Vector();
		}
		LOG.debug("compareCACert - local(" + ver.caCertInfo.size() + ") cert("
				+ cert.length + ")");

		List tmpCertInfo = new Vector();
		List tmpCertB64 = new Vector();
		for (int i = 0; i < cert.length; i++) {
			boolean isCertExist = false;
			if(cert[i].isExpired()){
				LOG.debug("compareCACert - ignoring expired cert["
						+ "CN:" + cert[i].getSubjectCN()
						+" SN:" +  cert[i].getSerialNo()
						+ "]");
				continue;
			}
				
			for (int j = 0; j < ver.caCertInfo.size(); j++) {
				if (cert[i].getSerialNo().equalsIgnoreCase(
						(String) ver.caCertInfo.get(j))) {
					isCertExist = true;
					break;
				}
			}
			if (!isCertExist) {
				LOG.debug("compareCACert - add["
						+ cert[i].getSubject() + "]");
				ver.setStatus(ContentVersion.STATUS_CODE_NEED_UPDATE);
				tmpCertInfo.add(cert[i].getSerialNo());
				tmpCertB64.add(cert[i].getCertDataB64());
			}
		}

		// Status is shared across compares, so once the CA compare sets it, the TCH compare also
		// replaces its list with its own new entries, which may be empty, instead of null.
		if (ver.status != ContentVersion.STATUS_CODE_NEED_UPDATE) {
			// With no update, both lists become null and the encoded patch carries no CA data.
			ver.setCACertInfo(null);
			ver.caCertB64 = null;
		} else {
			ver.caCertInfo = tmpCertInfo;
			ver.caCertB64 = tmpCertB64;
		}

		LOG.info("compareCACert end");
	}

	/**
	 * Works like compareCACert on tchCertInfo and tchCertB64, with the same expiry skip and
	 * case-insensitive serial match.
	 */
	protected void compareTCHCert(ContentVersion ver, CertificateInfo[] cert)
			throws Exception {
		LOG.info("compareTCHCert start");

		if (cert == null)
			throw new Exception("can't set null TCH CertInfo");
		if (ver.tchCertInfo == null) {
			ver.tchCertInfo = new Vector();
			ver.tchCertB64 = new Vector();
		}
		LOG.debug("compareTCHCert - local(" + ver.tchCertInfo.size()
				+ ") cert(" + cert.length + ")");

		List tmpCertInfo = new Vector();
		List tmpCertB64 = new Vector();
		for (int i = 0; i < cert.length; i++) {
			boolean isCertExist = false;
			if(cert[i].isExpired()){
				LOG.debug("compareTCHCert - ignoring expired cert["
						+ "CN:" + cert[i].getSubjectCN()
						+" SN:" +  cert[i].getSerialNo()
						+ "]");
				continue;
			}
			for (int j = 0; j < ver.tchCertInfo.size(); j++) {
				if (cert[i].getSerialNo().equalsIgnoreCase(
						(String) ver.tchCertInfo.get(j))) {
					isCertExist = true;
					break;
				}
			}
			if (!isCertExist) {
				LOG.debug("compareTCHCert - add["
						+ cert[i].getSubject() + "]");
				ver.setStatus(ContentVersion.STATUS_CODE_NEED_UPDATE);
				tmpCertInfo.add(cert[i].getSerialNo());
				tmpCertB64.add(cert[i].getCertDataB64());
			}
		}

		if (ver.status != ContentVersion.STATUS_CODE_NEED_UPDATE) {
			ver.setTCHCertInfo(null);
			ver.tchCertB64 = null;
		} else {
			ver.tchCertInfo = tmpCertInfo;
			ver.tchCertB64 = tmpCertB64;
		}

		LOG.info("compareTCHCert end");
	}

	/**
	 * Decides whether the caller's public key is current. A missing label, or a label that differs
	 * ignoring case, needs an update. With matching labels, the stored value is checked against
	 * the latest modulus. On update, the label and the length-prefixed modulus and exponent go
	 * into ver; otherwise both are cleared so no key data is sent.
	 */
	protected void compareTCHPuKeyLabel(ContentVersion ver,
			RSAPublicKeyInfo puKeyInfo) throws Exception {
		LOG.info("compareTCHPuKeyLabel start");

		if (puKeyInfo == null)
			throw new Exception("can't set null puKeyInfo");

		boolean isNeedUpdate = false;

		if (ver.puKeyLabel == null)
			isNeedUpdate = true;
		else if (!ver.puKeyLabel.equalsIgnoreCase(puKeyInfo.getKeyLabel()))
			isNeedUpdate = true;
		if(isNeedUpdate){
			LOG.info("compareTCHPuKeyLabel - public key lable are null or key version not fit.");
		}else{
			isNeedUpdate = !isEqual(ver.puKeyValue, puKeyInfo.getModulus());
			if(isNeedUpdate)
				LOG.info("compareTCHPuKeyLabel - public key modulus does not fit.");
		}
			
		if (isNeedUpdate) {
			ver.setStatus(ContentVersion.STATUS_CODE_NEED_UPDATE);
			ver.setTCHPuKeyLabel(puKeyInfo);
			ver.puKeyValue = writeRSAPublicKeyInfo(puKeyInfo);
		} else {
			ver.setTCHPuKeyLabel(null);
			ver.puKeyValue = null;
		}

		LOG.info("compareTCHPuKeyLabel end");
	}
	
	/**
	 * Compares the arrays byte by byte for indexes below goldenKey.length and does not stop at the
	 * first difference. Any exception, such as a null array or a checkKey shorter than goldenKey,
	 * gives false.
	 */
	private boolean isEqual(byte[] goldenKey, byte[] checkKey){
		boolean rtn = true;
		int i;
		try{
			for(i=0; i< goldenKey.length; i++){
				if(goldenKey[i] != checkKey[i]) rtn = false;
			}
		}catch(Exception e){
			LOG.debug("isEqual exception - ", e);
			rtn = false;
		}
		
		return rtn;
	}

	/**
	 * Same label and modulus test as compareTCHPuKeyLabel, but applied to prKeyLable. On a
	 * mismatch it sets NEED_UPDATE_PRKEY, records the new label, and draws 8 random bytes as hex.
	 * It then derives a wrapping key from the card data and that random value, and wraps the
	 * private key stored under the label. A null puKeyInfo throws.
	 */
	protected void compareBankPrKeyLabel(ContentVersion ver,
			RSAPublicKeyInfo puKeyInfo) throws Exception {
		LOG.info("compareBankPrKeyLabel start");

		if (puKeyInfo == null)
			throw new Exception("can't set null puKeyInfo");

		boolean isNeedUpdate = false;

		if (ver.prKeyLable == null)
			isNeedUpdate = true;
		else if (!ver.prKeyLable.equalsIgnoreCase(puKeyInfo.getKeyLabel()))
			isNeedUpdate = true;
		
		if(isNeedUpdate){
			LOG.info("compareBankPrKeyLabel - private key lable are null or key version not fit.");
		}else{
			isNeedUpdate = !isEqual(ver.puKeyValue, puKeyInfo.getModulus());
			if(isNeedUpdate)
				LOG.info("compareBankPrKeyLabel - public key modulus does not fit.");
		}

		if (isNeedUpdate) {
			ver.setStatus(ContentVersion.STATUS_CODE_NEED_UPDATE_PRKEY);
			ver.setBankPrKeyLabel(puKeyInfo);
			// The random value travels in the patch, so installPatch can put the same rndHex into
			// its own derivation map.
			ver.rndHex = genRandomHex(8);
			Map diversInfo = new HashMap();
			diversInfo.put("iKeySN", ver.iKeySN);
			diversInfo.put("iKeyBaseData", ver.iKeyBaseData);
			diversInfo.put("rndHex", ver.rndHex);
			byte[] key = diversWrappingKey(diversInfo);
			ver.wrappedPrKey = wrapPrKey(key, puKeyInfo.getKeyLabel());
		} else {
			ver.setBankPrKeyLabel(null);
		}

		LOG.info("compareBankPrKeyLabel end");
	}

	/**
	 * Writes a Base64 record that carries only the label and the length-prefixed public key, the
	 * format importPuKey(InputStream) reads back. Status stays INFO, so encode serializes the
	 * whole object. A bank with no key throws before anything is written.
	 */
	public void exportLatestPuKey(String puKeyBankCode, OutputStream out)
			throws Exception {
		LOG.info("exportLatestPuKey start");
		RSAPublicKeyInfo puKeyInfo = getLatestPuKey(puKeyBankCode);
		if (puKeyInfo == null) {
			LOG.info("exportLatestPuKey exception - can't find bank("+puKeyBankCode +") public key");
			throw new Exception("can't find bank("+puKeyBankCode +") public key" );
		}
		ContentVersion cntn = new ContentVersion();
		cntn.puKeyLabel = puKeyInfo.getKeyLabel();
		cntn.puKeyValue = writeRSAPublicKeyInfo(puKeyInfo);

		out.write(cntn.encode().getBytes());
		LOG.info("exportLatestPuKey end");
	}

	/**
	 * Like exportLatestPuKey, but wraps the private key under the bank's latest label, using a key
	 * derived from the card identifiers and fresh random hex. importPrKey derives the key again
	 * from the same three values stored in the record.
	 */
	public void exportLatestPrKey(String puKeyBankCode, String iKeySN,
			String iKeyBaseData, OutputStream out) throws Exception {
		LOG.info("exportLatestPrKey start");
		RSAPublicKeyInfo puKeyInfo = getLatestPuKey(puKeyBankCode);
		if (puKeyInfo == null)
			throw new Exception("can't find bank("+puKeyBankCode +") private key" );

		ContentVersion cntn = new ContentVersion();
		cntn.iKeySN = iKeySN;
		cntn.iKeyBaseData = iKeyBaseData;
		cntn.rndHex = genRandomHex(8);
		cntn.prKeyLable = puKeyInfo.getKeyLabel();
		Map diversInfo = new HashMap();
		diversInfo.put("iKeySN", cntn.iKeySN);
		diversInfo.put("iKeyBaseData", cntn.iKeyBaseData);
		diversInfo.put("rndHex", cntn.rndHex);
		byte[] key = diversWrappingKey(diversInfo);
		cntn.wrappedPrKey = wrapPrKey(key, puKeyInfo.getKeyLabel());

		out.write(cntn.encode().getBytes());
		LOG.info("exportLatestPrKey end");
	}

	/**
	 * Reads the whole stream, decodes it, and rejects a record with no label or no value before
	 * building the key and importing it.
	 */
	public void importPuKey(InputStream in) throws Exception {
		LOG.info("importPuKey start - keyValue available(" + in.available()
				+ ")");
		byte[] cntnB64 = inputStream2ByteArray(in);
		ContentVersion cntn = ContentVersion.decode(new String(cntnB64));
		if (cntn.puKeyLabel == null){
			LOG.debug("importPuKey exception - key label can't be null");
			throw new Exception("key label can't be null");
		}
		if (cntn.puKeyValue == null){
			LOG.debug("importPuKey exception - key value can't be null");
			throw new Exception("key value can't be null");
		}

		RSAPublicKeyInfo puKeyInfo = readRSAPublicKeyInfo(cntn.puKeyLabel,
				cntn.puKeyValue);
		importPuKey(puKeyInfo);
		LOG.info("importPuKey end");
	}

	/**
	 * Rejects a record wrapped for different card identifiers, compared ignoring case. Otherwise
	 * it derives the wrapping key again from the record's own values and unwraps. A null iKeySN or
	 * iKeyBaseData argument throws NullPointerException before that check.
	 */
	public void importPrKey(String iKeySN, String iKeyBaseData, InputStream in)
			throws Exception {
		LOG.info("importPrKey start - iKeySN(" + iKeySN + ") BaseData("
				+ iKeyBaseData + ") " + "keyValue available(" + in.available()
				+ ")");
		byte[] cntnB64 = inputStream2ByteArray(in);
		ContentVersion cntn = ContentVersion.decode(new String(cntnB64));
		if (!iKeySN.equalsIgnoreCase(cntn.iKeySN)
				|| !iKeyBaseData.equalsIgnoreCase(cntn.iKeyBaseData)) {
			throw new Exception("私密金鑰是以卡片("+cntn.iKeySN+"/"+cntn.iKeyBaseData+")保護，與解密卡片不符("+iKeySN+"/"+iKeyBaseData+")");
		}

		Map diversInfo = new HashMap();
		diversInfo.put("iKeySN", cntn.iKeySN);
		diversInfo.put("iKeyBaseData", cntn.iKeyBaseData);
		diversInfo.put("rndHex", cntn.rndHex);
		byte[] key = diversWrappingKey(diversInfo);
		unWrapPrKey(key, cntn.wrappedPrKey, cntn.prKeyLable);

		LOG.info("importPrKey end");
	}

	/**
	 * Copies the stream to its end in 4 KB chunks; the stream is not closed here.
	 */
	private byte[] inputStream2ByteArray(InputStream in) throws Exception {
		LOG.info("inputStream2ByteArray start");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int readLen = 0;
		while (-1 != (readLen = in.read(buffer))) {
			baos.write(buffer, 0, readLen);
		}

		LOG.info("inputStream2ByteArray end");
		return baos.toByteArray();
	}

	abstract public RSAPublicKeyInfo getLatestPuKey(String bankCode)
			throws Exception;

	abstract protected CertificateInfo[] getLatestCACert() throws Exception;

	abstract protected CertificateInfo[] getLatestTCHCert() throws Exception;

	/**
	 * Picks the cipher name from the derived key length: 8 bytes gives DES, 16 gives DES2, 24
	 * gives DES3. Any other length passes an empty name to keyMang.wrapRSAKey.
	 */
	protected byte[] wrapPrKey(byte[] key, String keyLabel) throws Exception {
		LOG.info("wrapPrKey start - keyLabel(" + keyLabel + ") key length("
				+ key.length + ")");

		String alg = "";
		if (key.length == 8)
			alg = "DES";
		if (key.length == 16)
			alg = "DES2";
		if (key.length == 24)
			alg = "DES3";
		byte[] wrapKey = keyMang.wrapRSAKey(key, alg, keyLabel);

		LOG.debug("wrapPrKey - wrappedKey:[" + Utility.bin2HexStr(wrapKey)
				+ "]");

		LOG.info("wrapPrKey end");
		return wrapKey;
	}

	/**
	 * Uses the same length-to-algorithm mapping as wrapPrKey. It then removes both the public and
	 * the private entry for the label so the unwrapped key can be stored under it; a failed delete
	 * is only logged.
	 */
	protected void unWrapPrKey(byte[] key, byte[] wrappedKey, String keyLabel) throws Exception {
		LOG.debug("unWrapPrKey - wrappedKey: ["+Utility.bin2HexStr(wrappedKey) +"]"
				+ " keyLabel[" + keyLabel + "]");
		String alg = "";
		if (key.length == 8)
			alg = "DES";
		if (key.length == 16)
			alg = "DES2";
		if (key.length == 24)
			alg = "DES3";	
		/* we need to delete the existed same label key first*/
		try{
			KeyInfo keyInfo = KeyInfo.getKeyInfo(keyLabel, "RSA", "Public");
			keyMang.deleteKey(keyInfo);
			LOG.warn("unWrapPrKey - delete existed public key "
					+ keyLabel);
		}catch(Exception e){
			LOG.debug("unWrapPrKey - deleteKey fail, exception:", e);
		}
		try{
			KeyInfo keyInfo = KeyInfo.getKeyInfo(keyLabel, "RSA", "Private");
			keyMang.deleteKey(keyInfo);
			LOG.warn("unWrapPrKey - delete existed private key "
					+ keyLabel);
		}catch(Exception e){
			LOG.debug("unWrapPrKey - deleteKey fail, exception:", e);
		}		
		// Unlike the deletes above, a failure here propagates to the caller.
		keyMang.unWrapRSAKey(key, alg, keyLabel, wrappedKey);
		LOG.info("unWrapPrKey end");
	}

	abstract protected byte[] diversWrappingKey(Map diversInfo)
			throws Exception;

	/**
	 * Hex-encodes len bytes drawn from a new SecureRandom.
	 */
	protected String genRandomHex(int len) {
		LOG.info("genRandomHex start");
		byte rnd[] = new byte[len];
		Random rndGen = new SecureRandom();
		rndGen.nextBytes(rnd);
		LOG.info("genRandomHex end");
		return Utility.bin2HexStr(rnd);
	}

	/**
	 * Writes a big-endian int length, the modulus bytes, another int length, then the exponent
	 * bytes. For example, a 128-byte modulus and a 3-byte exponent give 4 + 128 + 4 + 3 = 139
	 * bytes. The 164 is only the initial buffer size.
	 */
	protected byte[] writeRSAPublicKeyInfo(RSAPublicKeyInfo puKeyInfo)
			throws Exception {
		LOG.info("writeRSAPublicKeyInfo start");
		ByteArrayOutputStream out = new ByteArrayOutputStream(164);
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(puKeyInfo.getModulus().length);
		dos.write(puKeyInfo.getModulus());
		dos.writeInt(puKeyInfo.getPublicExponent().length);
		dos.write(puKeyInfo.getPublicExponent());
		LOG.info("writeRSAPublicKeyInfo end");
		return out.toByteArray();
	}

	/**
	 * Reverses the writeRSAPublicKeyInfo layout; input too short for a length prefix makes readInt
	 * throw EOFException.
	 */
	protected RSAPublicKeyInfo readRSAPublicKeyInfo(String keyLabel,
			byte[] puKeyValue) throws Exception {
		LOG.info("readRSAPublicKeyInfo start");
		RSAPublicKeyInfo puKeyInfo = new RSAPublicKeyInfo(keyLabel);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				puKeyValue));
		int len = 0;
		len = dis.readInt();
		byte[] modulus = new byte[len];
		dis.read(modulus);
		len = dis.readInt();
		byte[] publicExponent = new byte[len];
		dis.read(publicExponent);
		puKeyInfo.setKeyValue(modulus, publicExponent);
		LOG.info("readRSAPublicKeyInfo end");
		return puKeyInfo;
	}

	/**
	 * Builds the version tag by appending two fixed digit strings to the class name.
	 */
	public static String getSuperClassVersion() {
		String cntnVer = "20080410";
		cntnVer += "0540";
		return "ACHNStoreMang" + cntnVer;
	}

	/**
	 * Serializable record exchanged in the patch flow. Its fields are package-private so the
	 * enclosing class can fill and prune them directly. Status values: INFO 0 is the default;
	 * NO_NEED_UPDATE 1 is encoded as the status alone; NEED_UPDATE 2 and NEED_UPDATE_PRKEY 3 carry
	 * the serialized object.
	 */
	public static class ContentVersion implements Serializable {
		static final int STATUS_CODE_INFO = 0;
		static final int STATUS_CODE_NO_NEED_UPDATE = 1;
		static final int STATUS_CODE_NEED_UPDATE = 2;
		static final int STATUS_CODE_NEED_UPDATE_PRKEY = 3;
		private int status = 0;
		String keyLabelBankCode;
		List caCertInfo;
		List tchCertInfo;
		String puKeyLabel;
		String iKeySN;
		String iKeyBaseData;
		String prKeyLable;
		List caCertB64;
		List tchCertB64;
		/**
		 * Holds a raw modulus when set by getContentVersion, or the length-prefixed encoding when
		 * set by compareTCHPuKeyLabel or exportLatestPuKey.
		 */
		byte puKeyValue[];
		String rndHex;
		byte wrappedPrKey[];

		/**
		 * Being private, instances come only from the enclosing class and from decode.
		 */
		private ContentVersion() {
		}

		/**
		 * Byte fields are hex-encoded so the record can go into debug logs.
		 */
		public String toString() {
			String puKeyHex = "";
			String prKeyHex = "";
			
			if(puKeyValue != null)
				puKeyHex = Utility.bin2HexStr(puKeyValue);
			if(wrappedPrKey != null)
				prKeyHex = Utility.bin2HexStr(wrappedPrKey);
					
			return "status[" + status + "]" + "keyLabelBankCode["
					+ keyLabelBankCode + "]" + "caCertInfo["
					+ caCertInfo + "]" + "caCertB64[" + caCertB64
					+ "]" + "tchCertInfo["
					+ tchCertInfo + "]" + "tchCertB64["
					+ tchCertB64 + "]" + "puKeyLabel[" + puKeyLabel + "]"
					+ "puKeyValue[" + puKeyHex + "]"
					+ "iKeySN[" + iKeySN + "]" 
					+ "iKeyBaseData[" + iKeyBaseData + "]"
					+ "prKeyLable[" + prKeyLable + "]"
					+ "rndHex[" + rndHex + "]" 
					+ "wrappedPrKey[" + prKeyHex + "]"; 
		}

		/**
		 * NEED_UPDATE_PRKEY is sticky: only INFO can replace it. For example, status 3 with
		 * setStatus(2) stays 3, while setStatus(0) resets it to 0. Any other status accepts any
		 * code.
		 */
		void setStatus(int code) {
			if (status != STATUS_CODE_NEED_UPDATE_PRKEY || code == STATUS_CODE_INFO)
				status = code;
		}

		void setTCHPuKeyLabel(RSAPublicKeyInfo puKeyInfo) throws Exception {
			if (puKeyInfo == null)
				puKeyLabel = null;
			else
				puKeyLabel = puKeyInfo.getKeyLabel();
		}

		void setBankPrKeyLabel(RSAPublicKeyInfo puKeyInfo) throws Exception {
			if (puKeyInfo == null)
				prKeyLable = null;
			else
				prKeyLable = puKeyInfo.getKeyLabel();
		}

		/**
		 * Appends serial numbers to an existing list instead of replacing it; a null argument
		 * clears the list.
		 */
		void setCACertInfo(CertificateInfo[] cert) throws Exception {
			if (cert != null) {
				if (caCertInfo == null)
					caCertInfo = new Vector();
				for (int i = 0; i < cert.length; i++) {
					caCertInfo.add(cert[i].getSerialNo());
				}
			} else {
				caCertInfo = null;
			}
		}

		void addCACertInfo(CertificateInfo cert) throws Exception {
			if (cert == null)
				return;
			if (caCertInfo == null)
				caCertInfo = new Vector();
			caCertInfo.add(cert.getSerialNo());
		}

		/**
		 * Same append-or-clear behaviour as setCACertInfo, for the TCH list.
		 */
		void setTCHCertInfo(CertificateInfo[] cert) throws Exception {
			if (cert != null) {
				if (tchCertInfo == null)
					tchCertInfo = new Vector();
				for (int i = 0; i < cert.length; i++) {
					tchCertInfo.add(cert[i].getSerialNo());
				}
			} else {
				tchCertInfo = null;
			}
		}

		void addTCHCertInfo(CertificateInfo cert) throws Exception {
			if (cert == null)
				return;
			if (tchCertInfo == null)
				tchCertInfo = new Vector();
			tchCertInfo.add(cert.getSerialNo());
		}

		String encode() throws IOException {
			return encode(false);
		}

		/**
		 * Writes a 4-byte status, then, unless the status is NO_NEED_UPDATE, a Java serialization
		 * stream of the whole object into the same buffer, and Base64-encodes the result. With
		 * statusOnly, an INFO status is first changed to NO_NEED_UPDATE on this object itself.
		 */
		String encode(boolean statusOnly) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			if (statusOnly && status == STATUS_CODE_INFO)
				status = STATUS_CODE_NO_NEED_UPDATE;
			dos.writeInt(status);
			if (status != STATUS_CODE_NO_NEED_UPDATE) {
				ObjectOutputStream oos = new ObjectOutputStream(out);
				oos.writeObject(this);
			}
			return Base64.encode(out.toByteArray());
		}

		public boolean needUpdatePrKey() {
			return status == STATUS_CODE_NEED_UPDATE_PRKEY;
		}

		public boolean needUpdate() {
			return (status == STATUS_CODE_NEED_UPDATE || status == STATUS_CODE_NEED_UPDATE_PRKEY);
		}

		/**
		 * Reads the 4-byte status. For NO_NEED_UPDATE it returns an otherwise empty record; for
		 * any other value it deserializes the remaining bytes, and the serialized status field is
		 * what the returned object carries.
		 */
		public static ContentVersion decode(String cntnB64) throws Exception {
			ContentVersion cntn = null;
			ByteArrayInputStream in = new ByteArrayInputStream(Base64
					.decode(cntnB64));
			DataInputStream dis = new DataInputStream(in);
			int status = dis.readInt();
			if (status == STATUS_CODE_NO_NEED_UPDATE) {
				cntn = new ContentVersion();
				cntn.status = status;
			} else {
				// On a ByteArrayInputStream, available() is the exact count of bytes left, so this
				// copies everything after the status prefix.
				byte[] cntnObj = new byte[in.available()];
				in.read(cntnObj);
				ObjectInputStream ois = new ObjectInputStream(
						new ByteArrayInputStream(cntnObj)) {
					// Accepts only the class names a ContentVersion graph uses here:
					// ContentVersion itself, Vector, String, the Object[] that backs a Vector, and
					// byte[]. Any other name is rejected before its class is resolved.
					protected Class resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!name.equals(ContentVersion.class.getName())
								&& !name.equals(Vector.class.getName())
								&& !name.equals(String.class.getName())
								&& !name.equals("[Ljava.lang.Object;")
								&& !name.equals("[B"))
							throw new InvalidClassException(name,
									"unexpected class in content version");
						return super.resolveClass(desc);
					}
				};
				cntn = (ContentVersion) ois.readObject();
			}
			return cntn;
		}
	}
}
