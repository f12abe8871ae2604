package com.syrorex.ibmachn.security.example;

import com.syrorex.ibmachn.security.ACHNSignature;
import com.syrorex.ibmachn.security.ACHNStoreMang.ContentVersion;
import com.syrorex.ibmachn.security.bank.BankDataSecure;
import com.syrorex.ibmachn.security.bank.BankStoreMang;
import com.syrorex.ibmachn.security.bank.TokenUtil;
import com.syrorex.ibmachn.security.twnch.ServerDataSecure;
import com.syrorex.ibmachn.security.twnch.ServerStoreMang;
import com.syrorex.ibmachn.security.util.CertUtility;
import com.syrorex.isecurity2_0.client.CertInfo;
import com.syrorex.isecurity2_0.client.CertificateDBProc;
import com.syrorex.security.CertificateInfo;
import com.syrorex.security.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * The whole exchange between a bank and the TCH in one process: the bank brings itself up to
 * date from the TCH, then each sends the other a signature cipher.
 * Usage: Exchange [file to send]
 */
public class Exchange {

	/** The TCH's code and a bank's code, as the security server holds keys for them. */
	public static final String TCH_CODE = "9990000";
	public static final String BANK_CODE = "0040000";
	public static final String PIN = "PASSWORD";

	public static void main(String[] args) throws Exception {
		ContentVersion patch = updateContent();
		System.out.println("content round: needUpdate=" + patch.needUpdate() + ", TCH public key "
				+ BankStoreMang.getInstance().getLatestPuKey(TCH_CODE).getKeyLabel());
		System.out.println("second content round: needUpdate=" + updateContent().needUpdate());
		patch = privateKeyPatch();
		BankStoreMang.getInstance().installPatch(patch, PIN);
		System.out.println("private-key round: needUpdatePrKey=" + patch.needUpdatePrKey() + ", bank key "
				+ BankStoreMang.getInstance().getLatestPuKey(BANK_CODE).getKeyLabel());

		ByteArrayOutputStream cipher = new ByteArrayOutputStream();
		String bankCert = TokenUtil.getInstance().selectCertificate();
		if (args.length > 0) {
			FileInputStream in = new FileInputStream(args[0]);
			BankDataSecure.getInstance().encodeSignatureCipher(TCH_CODE, bankCert, in, cipher);
			in.close();
		} else {
			BankDataSecure.getInstance().encodeSignatureCipher(TCH_CODE, bankCert,
					"Payment file of bank 0040000 for the clearing house".getBytes(), cipher);
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		ACHNSignature signature = ServerDataSecure.getInstance().decodeSignatureCipher(cipher.toByteArray(), content);
		System.out.println("TCH decoded from " + signerCN(signature) + ": " + content);

		cipher.reset();
		ServerDataSecure.getInstance().encodeSignatureCipher(BANK_CODE, tchCert(),
				("Receipt for " + content.size() + " bytes").getBytes(), cipher);
		content.reset();
		signature = BankDataSecure.getInstance().decodeSignatureCipher(cipher.toByteArray(), content);
		System.out.println("bank decoded from " + signerCN(signature) + ": " + content);
	}

	/** The bank's version of its certificates and TCH public key, the TCH's patch, installed by the bank. */
	public static ContentVersion updateContent() throws Exception {
		String version = BankStoreMang.getInstance().getContentVersion(TCH_CODE);
		ContentVersion patch = ContentVersion.decode(ServerStoreMang.getInstance().getPatch(version));
		BankStoreMang.getInstance().installPatch(patch);
		return patch;
	}

	/** The TCH's patch of the bank's private key, wrapped for the iKey; the bank installs it with its PIN. */
	public static ContentVersion privateKeyPatch() throws Exception {
		TokenUtil token = TokenUtil.getInstance();
		String version = BankStoreMang.getInstance().getContentVersion(BANK_CODE, token.getSerialNo(),
				token.getDataObjValue(TokenUtil.DataLabel.BASE_DATA));
		return ContentVersion.decode(ServerStoreMang.getInstance().getPatch(version));
	}

	/** The TCH's own certificate, held by the security server. */
	public static String tchCert() throws Exception {
		CertificateDBProc certDB = new CertificateDBProc();
		CertInfo self = certDB.getAllSelfCertInfos()[0];
		return new CertificateInfo(certDB.getCertificateBySerial(self.issuerName, self.getSerialNumber())).getCertDataB64();
	}

	static String signerCN(ACHNSignature signature) throws Exception {
		return CertUtility.getCN(CertUtility.getX509Cert(Base64.decode(signature.getSignerCert())));
	}
}
