/*
 * Bank-side singleton store manager that extends ACHNStoreMang: the public content-version and
 * patch calls pass straight to the parent class, and the protected overrides supply its storage
 * hooks. Certificates are read and imported through CertManager, public keys through the inherited
 * keyMang, and the wrapping key comes from a MAC computed on the iKey through TokenUtil.
 * getLatestPuKey picks one public key per bank code by the serial number taken from its label.
 */
package com.syrorex.ibmachn.security.bank;

import com.syrorex.ibmachn.security.ACHNStoreMang;
import com.syrorex.security.CertificateInfo;
import com.syrorex.security.KeyInfo;
import com.syrorex.security.RSAPublicKeyInfo;
import com.syrorex.security.store.CertManager;
import com.syrorex.security.store.KeyManager;
import com.syrorex.security.util.Utility;

import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is for bank side.
 * BankStoreMang provide function for update content data(certificates, signature
 * public key list).<br>This class provide other functions to, such as 
 * get Latest Public key, etc...<br><br>
 * Singleton.
 */
public class BankStoreMang extends ACHNStoreMang {
    
    private static Logger LOG;
    /*Singleton*/
    private static BankStoreMang instance;
    /**Certificate Manager*/
    private static CertManager certMang;
    
    static{
        LOG = Logger.getLogger(BankStoreMang.class);
        instance = null;
    }
    
    /**
     * keyMang is inherited from ACHNStoreMang and must be set here before any key lookup or
     * import; certMang is static, so it is shared with every use of this class.
     */
    private BankStoreMang()throws Exception{
        keyMang = KeyManager.getInstance();
        certMang = CertManager.getInstance();
    }
    /**
     * Singleton
     * @return
     * @throws Exception
     */
    public static BankStoreMang getInstance()throws Exception{
        if(instance==null)instance = new BankStoreMang();
        return instance;
    }
    public String getContentVersion(String bankCode, String iKeySN,String iKeyBaseData) throws Exception {
    	return super.getContentVersion(bankCode, iKeySN, iKeyBaseData);
    }
    public String getContentVersion(String tchCode) throws Exception {
    	return super.getContentVersion(tchCode);
    }
    public void installPatch(ContentVersion patchVer) throws Exception {
    	// A null PIN travels down to diversWrappingKey through the parent class's map, where
    	// TokenUtil.getMACData turns it into the empty string.
    	super.installPatch(patchVer, null);
    }
    public void installPatch(ContentVersion patchVer, String iKeyPIN) throws Exception {
    	super.installPatch(patchVer, iKeyPIN);
    }
    /**
     * Returns the public key whose label contains puKeyBankCode and has the highest label serial;
     * for example, labels with serials 3 and 5 give the key with serial 5. Returns null when no
     * key matches or the store is empty.
     */
    public RSAPublicKeyInfo getLatestPuKey(String puKeyBankCode)throws Exception{
        LOG.info("getLatestPuKey start - bankCode(" + puKeyBankCode + ")");
        RSAPublicKeyInfo rsaKey=null;
        int sn=0;
        KeyInfo[] keyInfos= keyMang.getAllKeyInfo();
        LOG.debug("getLatestPuKey - " + (keyInfos==null?0:keyInfos.length) + " keys in the key store");
        for(int i=0;keyInfos!=null && i<keyInfos.length;i++){
            KeyInfo k = keyInfos[i];
            LOG.debug("getLatestPuKey - key[" + k.getKeyLabel() + "] type[" + k.getKeyType() + "]");
            // Only entries typed "Public" (any letter case) are considered, so private keys with
            // the same bank code in their label are skipped.
            if(k.getKeyType().equalsIgnoreCase("Public")){
                if(k.getKeyLabel().indexOf(puKeyBankCode)>-1){
                    int ksn=getKeyLabelSN(k.getKeyLabel());
                    // Because the test is >= and sn starts at 0, a key with serial 0 can still be
                    // chosen, and on equal serials the later array entry wins.
                    if(ksn>=sn){
                        sn=ksn;
                        rsaKey=(RSAPublicKeyInfo)k;
                        LOG.debug("getLatestPuKey - pubkey[" + k.getKeyLabel() +"] in launched!");
                    }
                }
            }
        }
        if(rsaKey==null){
            LOG.debug("getLatestPuKey - found no key");
        }else{
            LOG.debug("getLatestPuKey - [" + rsaKey.getKeyLabel() + "] is the latest public key");
        }
        LOG.info("getLatestPuKey end");
        return rsaKey;
    }
    
    /**
     * @return newer certificate
     */
    private CertificateInfo getLatestCert(CertificateInfo[] certs){
        LOG.info("getLatestCert start");
        // An empty array also yields null, since tarCert is only set inside the loop.
        if(certs==null)return null;
        CertificateInfo tarCert=null;
        Calendar later= Calendar.getInstance();
        // The 1900 baseline is earlier than any notBefore in use, so the first parsed certificate
        // always replaces it.
        later.set(1900,1,1,0,0,0);
        for(int i=0;i<certs.length;i++){
            CertificateInfo cert=certs[i];
            String notBef=cert.getNotBefore();
            // notBefore is read as digits in yyyyMMddHHmm order, e.g. "202401150930" gives 2024,
            // 01, 15, 09, 30; a shorter string throws.
            int year=Integer.parseInt(notBef.substring(0,4));
            int month=Integer.parseInt(notBef.substring(4,6));
            int day=Integer.parseInt(notBef.substring(6,8));
            int hour=Integer.parseInt(notBef.substring(8,10));
            int minute=Integer.parseInt(notBef.substring(10,12));
            Calendar cal=Calendar.getInstance();
            cal.set(year,month,day,hour,minute,0);
            // A strict after() means that when two certificates have the same start, the first one
            // in the array is kept.
            if(cal.after(later)){
                tarCert=cert;
                later=cal;
            }
        }
        LOG.info("getLatestCert end");
        return tarCert;
    }
    /**get latest CACert
     * @see com.syrorex.ibmachn.security.ACHNStoreMang#getLatestCACert()
     */
    protected CertificateInfo[] getLatestCACert()throws Exception{
        // Returns every CA certificate that CertManager holds, unfiltered.
        return certMang.getAllCACert();
    }
    /**get latest TCHCert
     * @see com.syrorex.ibmachn.security.ACHNStoreMang#getLatestTCHCert()
     */
    protected CertificateInfo[] getLatestTCHCert()throws Exception{
        return certMang.getAllPartnerCert();
    }
    /**
     * @see com.syrorex.ibmachn.security.ACHNStoreMang#diversWrappingKey(java.util.Map)
     */
    protected byte[] diversWrappingKey(Map diversInfo)throws Exception{
        LOG.info("diversWrappingKey start");
        // Of the four map entries, only iKeyPIN and rndHex feed the MAC; iKeySN and iKeyBaseData
        // are only logged.
        String iKeySN=(String)diversInfo.get("iKeySN");
        String iKeyBaseData=(String)diversInfo.get("iKeyBaseData");
        String rnd=(String)diversInfo.get("rndHex");
        String iKeyPIN = (String)diversInfo.get("iKeyPIN");
        LOG.debug("diversWrappingKey - iKeySN["+iKeySN+"] iKeyBaseData["+iKeyBaseData+"] rndHex["+rnd+"]");
        TokenUtil token=TokenUtil.getInstance();
        String keyHex=token.getMACData(iKeyPIN,rnd);
        LOG.debug("diversWrappingKey - keyHex generated");
        LOG.info("diversWrappingKey end");
        // The token returns the MAC as hex, so "0A1B" becomes the two bytes 0x0A and 0x1B.
        return Utility.hexStr2Bin(keyHex);
    }
    /**
     * @see com.syrorex.ibmachn.security.ACHNStoreMang#importPuKey(com.syrorex.security.RSAPublicKeyInfo)
     */
    protected void importPuKey(RSAPublicKeyInfo puKey)throws Exception{
        keyMang.importPublicKey(puKey);
    }
    /**
     * @see com.syrorex.ibmachn.security.ACHNStoreMang#importCACert(java.lang.String)
     */
    protected void importCACert(String certB64)throws Exception{
        certMang.importCACert(certB64);
    }
    /**
     * @see com.syrorex.ibmachn.security.ACHNStoreMang#importPartnerCert(java.lang.String)
     */
    protected void importPartnerCert(String certB64)throws Exception{
        certMang.importPartnerCert(certB64);
    }
    public static String getClassVersion(){
        return "BankStoreMang200804100540";
    }
}
