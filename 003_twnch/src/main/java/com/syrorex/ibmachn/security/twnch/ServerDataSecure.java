/*
 * Acts as the one shared data-security object on the server side. The encode and decode overrides
 * add no behaviour and pass straight to ACHNDataSecure. The members below add the server's own
 * steps: fetching a signer certificate by issuer and serial from the certificate database, RSA
 * signing with a certificate, asking the security server whether it trusts a certificate, and
 * finding a bank's latest public key through the ServerStoreMang singleton.
 */
package com.syrorex.ibmachn.security.twnch;

import com.syrorex.ibmachn.security.ACHNDataSecure;
import com.syrorex.ibmachn.security.ACHNSignature;
import com.syrorex.ibmachn.security.util.CertUtility;
import com.syrorex.isecurity2_0.X500NameStruct;
import com.syrorex.isecurity2_0.client.CertificateDBProc;
import com.syrorex.isecurity2_0.client.CertificateProc;
import com.syrorex.isecurity2_0.client.SecurityUtil;
import com.syrorex.isecurity2_0.util.Base64;
import com.syrorex.security.CertificateInfo;
import com.syrorex.security.RSAPublicKeyInfo;
import com.syrorex.security.util.Utility;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class ServerDataSecure extends ACHNDataSecure
{
	private static Logger LOG = Logger.getLogger(ServerDataSecure.class);
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and all callers share
	 * this one object.
	 */
	private static ServerDataSecure instance = new ServerDataSecure();
	private ServerDataSecure()
	{
	}
	public static ServerDataSecure getInstance()
	{
		return instance;
	}
	@Override
	public void encodeSignatureCipher(String encKeyBankCode,String signerCertB64,byte[] in,OutputStream cipherB64Out) throws Exception
	{
		super.encodeSignatureCipher(encKeyBankCode,signerCertB64,in,cipherB64Out);
	}
        @Override
        public ACHNSignature decodeSignatureCipher(byte[] in, OutputStream contentOut) throws Exception
	{
            return super.decodeSignatureCipher(in,contentOut);
        }
	@Override
	public void encodeSignatureCipher(String encKeyBankCode,String signerCertB64,FileInputStream in,OutputStream cipherB64Out) throws Exception
	{
		super.encodeSignatureCipher(encKeyBankCode,signerCertB64,in,cipherB64Out);
	}
	@Override
	public ACHNSignature decodeSignatureCipher(FileInputStream in, OutputStream contentOut) throws Exception {
            return super.decodeSignatureCipher(in,contentOut);
        }
	/**
	 * Issuer text is parsed into an X500NameStruct and the serial is upper-cased, so a serial
	 * passed as 0a1f is looked up as 0A1F. The end log line is written before the lookup, so it
	 * appears even when the lookup throws.
	 */
	public String getSignerCert(String issuer,String serialNo) throws Exception
        {
            LOG.info("getSignerCert start - issuer("+issuer+") serialNo("+serialNo+")");
            X500NameStruct x500set =new X500NameStruct();
            x500set.putX500NameString(issuer);
            CertificateDBProc certDBProc =new CertificateDBProc();
            LOG.info("getSignerCert end");
            return new CertificateInfo(certDBProc.getCertificateBySerial(x500set, serialNo.toUpperCase())).getCertDataB64();
	}
        protected byte[] signX509(byte[] raw,String signerCert) throws Exception
        {
            LOG.info("signX509 start - signerCert("+signerCert+")raw("+Base64.encode(raw)+")");
            // Parsing the certificate first means malformed Base64 or certificate bytes throw
            // here, before any signing.
            X509Certificate cert=CertUtility.getX509Cert(Base64.decode(signerCert));
            CertUtility.getAlg(cert);
            SecurityUtil su = new SecurityUtil();
            // The whole raw array, from offset 0 for raw.length bytes, goes to the RSA call
            // together with the Base64 certificate.
            byte[] signature=su.encryptByRSAWithCert("X509", signerCert, raw, 0, raw.length);
            LOG.info("signX509 end - signature("+Utility.bin2HexStr(signature)+")");
            return signature;
        }
        protected void verifyCert(String certB64) throws Exception
        {
            LOG.info("verifyCert start");
            CertificateProc certProc=new CertificateProc();
            byte[] certBER=Base64.decode(certB64);
            boolean rtn=certProc.verifyCertificate(certBER);
            LOG.debug("verifyCert res : "+rtn);
            // An untrusted certificate is reported only by this exception, so callers must treat a
            // normal return as success.
            if(!rtn)
                throw new Exception("verifyCert failed - the security server does not trust the certificate");
            LOG.info("verifyCert end");
        }
        protected RSAPublicKeyInfo getLatestPuKeyByBankCodeImp(String bankCode) throws Exception
        {
            // The first request for a bank code can make ServerStoreMang pull the key from the
            // security server.
            return ServerStoreMang.getInstance().getLatestPuKey(bankCode);
        }
}
