package com.syrorex.ibmachn.security.bank;

import com.syrorex.ibmachn.security.ACHNDataSecure;
import com.syrorex.ibmachn.security.ACHNSignature;
import com.syrorex.security.RSAPublicKeyInfo;
import com.syrorex.security.store.CertManager;
import com.syrorex.security.util.Base64;
import com.syrorex.security.util.Utility;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

/**
 * This class is for Bank side - who store the long-term keys
 */
public class BankDataSecure extends ACHNDataSecure {

    /**Log4j*/
    private static Logger LOG;
    /**Singleton*/
    private static BankDataSecure instance;
    /**certificate manager object for getting certs*/
    private CertManager certMang;
    /**the private key from PKCS12, held for the calling thread*/
    private ThreadLocal pfxPriKey;
    
    static{
        LOG = Logger.getLogger(BankDataSecure.class);
        instance = null;
    }
    
    private BankDataSecure()throws Exception{
        certMang = CertManager.getInstance();
        pfxPriKey = new ThreadLocal();
    }
    /**
     * Singleton
     */
    public static BankDataSecure getInstance()throws Exception{
        if(instance==null)instance = new BankDataSecure();
        return instance;
    }
    public void encodeSignatureCipher(String encKeyBankCode, String signerCertB64,byte[] in,OutputStream cipherB64Out)throws Exception{
    	super.encodeSignatureCipher(encKeyBankCode, signerCertB64, in, cipherB64Out);     	
    }

    //use PKCS#12 to sign
    public void encodeSignatureCipher(String encKeyBankCode, FileInputStream pfx,String pfxPin,FileInputStream in,OutputStream cipherB64Out)throws Exception{
    	String signerCertB64 = prepareP12signX509(pfx, pfxPin);    	
    	super.encodeSignatureCipher(encKeyBankCode, signerCertB64, in, cipherB64Out);     	
    }

    //use PKCS#12 to sign
    public void encodeSignatureCipher(String encKeyBankCode, FileInputStream pfx,String pfxPin,byte[] in,OutputStream cipherB64Out)throws Exception{
    	String signerCertB64 = prepareP12signX509(pfx, pfxPin);    	
    	super.encodeSignatureCipher(encKeyBankCode, signerCertB64, in, cipherB64Out);     	
    }

    /**
     * BankTCH should call this method.
     * Decode the signature cipher, outpute the ACHNSignature object and save
     * the plain data to output stream.
     * @param cipherB64 in Base64 encoded BankTCH signature cipher.
     * @param contentOut the stream to store the plain data
     * @return ACHNSignature instance with such property
     * <pre>
     *  signerBankCode, signerTCHCode payerBankCode, signTime
     * </pre>
     * 
     * @throws Exception
     */
    public ACHNSignature decodeSignatureCipher(byte[] cipherB64,OutputStream contentOut)throws Exception{
        return super.decodeSignatureCipher(cipherB64, contentOut);
    }
    /**
     * BankTCH should call this method.
     * @see ISecurity2.encodeSignatureCipher
     */
    public void encodeSignatureCipher(String encKeyBankCode,String signerCertB64,FileInputStream content,OutputStream cipherOutB64)throws Exception{
        super.encodeSignatureCipher(encKeyBankCode, signerCertB64, content, cipherOutB64);
    }
    /**
     * BankTCH should call this method.
     * @see ISecurity2.decodeSignatureCipher
     */
    public ACHNSignature decodeSignatureCipher(FileInputStream cipherIn,OutputStream contentOut)throws Exception{
        return super.decodeSignatureCipher(cipherIn, contentOut);
    }
    
    /**
     * Bank TCH should call this method.
     * @see ISecurity2.encodeCipher
     */
    public void encodeCipher(byte[] encKeyFactor,byte[] plainData,OutputStream cipherOut)throws Exception{
        encodeSymCipher(encKeyFactor, plainData, cipherOut);
    }
    /**
     * Bank TCH be called by this method.
     * @see ISecurity2.encodeCipher
     */
    public void encodeCipher(byte[] encKeyFactor,InputStream plainData,OutputStream cipherOut)throws Exception{
        encodeSymCipher(encKeyFactor, plainData, cipherOut);
    }
    
    /**
     * Bank TCH should call this method.
     * @see ISecurity2.decodeCipher
     */
    public void decodeCipher(byte[] cipherData,OutputStream plainOut)throws Exception{
        decodeAsymCipher(cipherData, plainOut);
    }
    /**
     * Bank TCH should call this method.
     * @see ISecurity2.decodeCipher
     */
    public void decodeCipher(FileInputStream cipherIn,OutputStream plainOut)throws Exception{
        decodeAsymCipher(cipherIn, plainOut);
    }
	//這個method從PKCS#12取出憑證和私鑰供簽章使用
    private String prepareP12signX509(FileInputStream pfx, String pfxPin) throws Exception {
        LOG.info("prepareP12signX509 start");
        KeyStore ks = KeyStore.getInstance("PKCS12");     
        char[] pin = null;
        if(pfxPin==null || pfxPin.equals("")){
        	pin = null;
        }else{
        	pin = pfxPin.toCharArray();
        }
        ks.load(pfx, pin);
        pfx.close();
        
        //取得私鑰及憑證
        Enumeration aliases = ks.aliases();
        String keyAlias =null;
        if(aliases.hasMoreElements()) {  
        	keyAlias =(String)aliases.nextElement(); 
        }
        pfxPriKey.set(ks.getKey(keyAlias,pin)); 
        String signerCertB64=Base64.encode(ks.getCertificate(keyAlias).getEncoded());

        LOG.info("prepareP12signX509 PKCS12 end");
        return signerCertB64;
    }
    /**
     * @see com.syrorex.ibmachn.security.ACHNDataSecure#signX509(byte[], java.lang.String)
     */
    protected byte[] signX509(byte[] raw,String signerCert)throws Exception{
        LOG.info("signX509 start");
        byte[] signature=null;
        if(pfxPriKey.get()==null){
            signature = TokenUtil.getInstance().signX509(signerCert, raw);
        }else{
        	System.out.println(Utility.bin2HexStr(raw));
            // raw RSA private key operation on the prepared data
            Cipher cp = Cipher.getInstance("RSA/NONE/NoPadding");
            cp.init(Cipher.DECRYPT_MODE, (PrivateKey)pfxPriKey.get()); 
            signature= cp.doFinal(raw);
            pfxPriKey.remove();
        }
        LOG.info("signX509 end - signature(" + Utility.bin2HexStr(signature) + ")");
        return signature;
    }
    /**
     * @see com.syrorex.ibmachn.security.ACHNDataSecure#getLatestPuKeyByBankCode(java.lang.String)
     */
    protected RSAPublicKeyInfo getLatestPuKeyByBankCodeImp(String bankCode)throws Exception{
        return BankStoreMang.getInstance().getLatestPuKey(bankCode);
    }
    /**
     * @see com.syrorex.ibmachn.security.ACHNDataSecure#verifyCert(java.lang.String)
     */
    protected void verifyCert(String certB64)throws Exception{
        LOG.info("verifyCert start - cert(" + certB64 + ")");
        certMang.verifyCert(certB64);
        LOG.info("verifyCert end");
    }
}
