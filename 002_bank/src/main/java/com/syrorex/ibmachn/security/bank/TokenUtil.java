package com.syrorex.ibmachn.security.bank;

import com.syrorex.ibmachn.security.util.CertUtility;
import com.syrorex.jacob.CMClientCOM;
import com.syrorex.jacob.CertificateDBClientCOM;
import com.syrorex.jacob.ISecurityCOM;
import com.syrorex.jacob.RSASignatureClientCOM;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.ResourceBundle;

import org.bouncycastle.util.encoders.Base64;

/**
 * This is a utility class for CM and ISec,
 * it use the CertificateDBClientCOM,ISecurityCOM,CMClientCOM, RSASignatureClientCOM
 * objects in Jacob to access the iKey.
 * It is a singleton. 
 * 
 */
public class TokenUtil {

    //==========================================================================
    //iKey Data Label===========================================================
    //==========================================================================
    public static class DataLabel{
        /**
         * Label of the base data object.
         * <br><br>The value will be set in the constructor.
         */
        public static String BASE_DATA="BASEDATA";
        /**
         * Label of the sub-system data object.
         * <br><br>The value will be set in the constructor.
         */
        public static String SYS="SYS";
        /**
         * Label of the role data object.
         * <br><br>The value will be set in the constructor.
         */
        public static String ROLE="ROLE";
        public static String ISSUEKEY="EXCHGKEY";
    }
    
    static private TokenUtil instance=null;
    /**CMClientCOM object in Jacob*/
    private CMClientCOM cmClientCOM;
    /**ISecurityCOM object in Jacob*/
    private ISecurityCOM iSecIKeyCOM;
    /**CertificateDBClientCOM object in Jacob*/
    private CertificateDBClientCOM certDBClientCOM;
    /**RSASignatureClientCOM object in Jacob*/
    private RSASignatureClientCOM rsaSignClientCOM;
    /**PKCS#11 setting*/
    private String pkcs11LibName = "DKCK201.dll";
    /**the CAPI version's provider name*/
    private String capiProviderName = null;
    
    /**
     * INFO. All comfiguration for token is set in configure file.
     * @throws Exception
     */
    private TokenUtil()throws Exception{
        ResourceBundle rb = ResourceBundle.getBundle("achn-sec");
        //DataLabel.setXXX and Role:
        DataLabel.BASE_DATA=rb.getString("token.datalabel.basedata");
        DataLabel.SYS=rb.getString("token.datalabel.sys");
        DataLabel.ROLE=rb.getString("token.datalabel.role");
        DataLabel.ISSUEKEY=rb.getString("token.datalabel.issuekey");
        //token lib name:
        pkcs11LibName=rb.getString("token.pkcs11.lib.name");
        try{
            capiProviderName=rb.getString("token.certdb.provider.name");
        }catch(Exception ex){}
        //new objects
        cmClientCOM = new CMClientCOM(pkcs11LibName);
        iSecIKeyCOM = new ISecurityCOM(pkcs11LibName);
        iSecIKeyCOM.setIllegalPIN("");
        certDBClientCOM = new CertificateDBClientCOM();
        certDBClientCOM.setPKCS11LibName(pkcs11LibName);
        certDBClientCOM.setSelectLatestCert(true);
        rsaSignClientCOM = new RSASignatureClientCOM(pkcs11LibName);
    }
    public static TokenUtil getInstance()throws Exception{
        if(instance==null)instance = new TokenUtil();
        return instance;
    }
    /**
     * Login to the iKey.
     * @param loginPin
     * @throws Exception
     */
    public void login(String loginPin)throws Exception{
        if(loginPin==null)loginPin="";
        iSecIKeyCOM.login(loginPin);
    }
    /**
     * Change iKey pin.
     * When both pins are null or blank, the token's own login/change/logout
     * sequence is used instead.
     * @param oldPin
     * @param newPin
     * @throws Exception
     * @see ISecurityCOM#changePIN(String, String)
     */
    public void changePin(String oldPin,String newPin)throws Exception{
        if(oldPin==null)oldPin="";
        if(newPin==null)newPin="";
        if(oldPin.length()==0 && newPin.length()==0){
            iSecIKeyCOM.m_nMyLogin();
            iSecIKeyCOM.m_nMyChangePIN();
            iSecIKeyCOM.m_nMyLogout();
        }else{
            iSecIKeyCOM.changePIN(oldPin, newPin);
        }
    }
    /**
     * Get data object value from iKey. <BR>Call to CMClientCOM.
     * @param label data label
     * @return the value of the data object with this label
     * @throws Exception
     * @see #DataLabel.BASE_DATA
     * @see #DataLabel.ISSUEKEY
     * @see #DataLabel.ROLE
     * @see #DataLabel.SYS
     */
    public String getDataObjValue(String label)throws Exception{
        return cmClientCOM.readDataObj(label);
    }
    /**
     * Get all data value from iKey
     * @return a hashtable contains all data.
     * @throws Exception
     * @see #DataLabel.BASE_DATA
     * @see #DataLabel.ROLE
     * @see #DataLabel.SYS
     */
    public Hashtable getDataObjValue()throws Exception{
        Hashtable datas = new Hashtable();
        datas.put(DataLabel.BASE_DATA,getDataObjValue(DataLabel.BASE_DATA));
        datas.put(DataLabel.SYS,getDataObjValue(DataLabel.SYS));
        datas.put(DataLabel.ROLE,getDataObjValue(DataLabel.ROLE));
        return datas;
    }
    /**
     * Diversification key factor. <BR>Call to CMClientCOM to generate the MAC data
     * with the ISSUEKEY and BASE_DATA labels.
     * @param pin the pin for the iKey, null or blank is deafult pin.
     * @param rnd HEX string of the random data
     * @return a key factor for protection root
     * @throws Exception
     * @see CMClientCOM#generateMACData(String, String, String, String)
     * @see CMClientCOM#getMACData()
     */
    public String getMACData(String pin,String rnd)throws Exception{
        if(pin==null)pin="";
        cmClientCOM.generateMACData(pin, rnd, DataLabel.ISSUEKEY, DataLabel.BASE_DATA);
        return cmClientCOM.getMACData();
    }
    /**
     * Same as TokenUtil#getMACData(String, String)</br>, but pin is defaulted "".
     * @param rnd HEX string of the random data
     * @return a key factor for protection root
     * @throws Exception
     */
    public String getMACData(String rnd)throws Exception{
        return getMACData("", rnd);
    }
    
    /**
     * Get the serial no of the iKey
     * @return the iKey serial no.
     * @throws Exception
     */
    public String getSerialNo()throws Exception{
        return cmClientCOM.readSN();
    }
    /**
     * Select a Certificate in iKey and return a Certificate object's data(Base64 encoded)
     * @return a Certficate object's data(Base64 encoded)
     * @throws Exception
     * @see CertificateDBClientCOM#selectCertificate()
     */
    public String selectCertificate()throws Exception{
        return certDBClientCOM.selectCertificate().getCertDataB64();
    }
    /**
     * Select the latest version of signer/encrypt certifcate by cert's CN
     * @param certCN Cert's CN
     * @return cert data in Base64 encode string
     * @throws Exception
     * @see CertificateDBClientCOM#selectCertificateByCN(String)
     */
    public String selectCertificate(String certCN)throws Exception{
        return certDBClientCOM.selectCertificateByCN(certCN).getCertDataB64();
    }
    /**
     * Call to rsaSignClientCOM for signature.
     * @param signerCertBase64 the signer certificate in iKey, base64 encoded string.
     * @param raw 
     * @return a signature
     * @see RSASignatureClientCOM#sign(String, String, byte[])
     */
    public byte[] signX509(String signerCertBase64,byte[] raw)throws Exception{
        X509Certificate cert=CertUtility.getX509Cert(Base64.decode(signerCertBase64));
        return rsaSignClientCOM.sign(signerCertBase64,CertUtility.getAlg(cert), raw);
    }
    /**
     * TEST TEST TEST
     * @throws Exception
     */
    public void testSign()throws Exception{
        byte[] raw="TESTDATA".getBytes();
        signX509(selectCertificate(),raw);
    }
    /**
     * TEST TEST TEST
     * @throws Exception
     */
    public void testSign(String signerCertBase64)throws Exception{
        byte[] raw="TESTDATA".getBytes();
        signX509(signerCertBase64,raw);
    }
    //static final variable:
    static public int HashLength=20;
    /*******************************************************************************************/
    public static void main(String[] args) throws Exception{
      TokenUtil tu=TokenUtil.getInstance();
      String pin = "PASSWORD";
      String newPin = "2222";
      tu.login(pin);
      try {
        tu.changePin(pin,newPin);  
      }catch(Exception jex) {
        System.out.println(jex.getMessage());
      }  
      
      // end of test
      System.out.println("--------End of testing--------");
    }
}
