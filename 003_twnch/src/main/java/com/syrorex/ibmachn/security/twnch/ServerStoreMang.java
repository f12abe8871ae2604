/*
 * Keeps the server's local copy of trust material: cached arrays of CA and TCH certificates, and a
 * map from bank code to the label of that bank's newest private key. Each is filled lazily from
 * the security server the first time it is asked for and then reused, while syncWithSecServer
 * forces a full refresh. Keys reach the local KeyManager this way: the security server wraps the
 * private key under a fresh random key, and that key is masked with RootKey before the local
 * unwrap. The single instance is built with double-checked locking, and its constructor seeds the
 * key map from keys already in the local store.
 */
package com.syrorex.ibmachn.security.twnch;

import com.syrorex.ibmachn.security.ACHNStoreMang;
import com.syrorex.isecurity2_0.client.CertInfo;
import com.syrorex.isecurity2_0.client.CertificateDBProc;
import com.syrorex.isecurity2_0.client.SecurityUtil;
import com.syrorex.isecurity2_0.client.SoftKeyMangProc;
import com.syrorex.security.CertificateInfo;
import com.syrorex.security.KeyInfo;
import com.syrorex.security.RSAPublicKeyInfo;
import com.syrorex.security.store.CertManager;
import com.syrorex.security.store.KeyManager;
import com.syrorex.security.util.Des;
import com.syrorex.security.util.Utility;

import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ServerStoreMang extends ACHNStoreMang
{
	private static Logger LOG = Logger.getLogger(ServerStoreMang.class);
	/**
	 * Volatile so that the unlocked null check in getInstance sees an instance only after init has
	 * finished constructing it.
	 */
	private static volatile ServerStoreMang instance = null;
	/**
	 * Static and shared; the constructor assigns it, and importCACert and importPartnerCert use
	 * it.
	 */
	private static CertManager certMang = null;
	private static void main(String[] args) throws Exception
	{
		FileInputStream fis = new FileInputStream("c:/TCH Pocket CA.cer");
		byte[] cert = new byte[fis.available()];
		fis.read(cert);
		String certB64=new String(cert);
		CertificateInfo ci = new CertificateInfo(certB64);
		certMang =CertManager.getInstance("software");
		certMang.importCACert(ci.getCertDataB64());

		System.out.println("operation done !");
	}

	// XOR mask applied to the random wrapping key before unwrapping into the local store
	private static final byte[] RootKey=Utility.hex2Bin("3C5A7E1F9B2D4C6E8A0B1D3F5E7C9A2B".getBytes());

	/**
	 * Null means not loaded yet; the getters load it once and keep it until syncWithSecServer
	 * replaces the whole array.
	 */
	private CertificateInfo[] latestCA=null;
	private CertificateInfo[] latestTCH=null;
	/**
	 * Maps bank code to key label; a label stored here is later read back through keyMang as an
	 * RSA public key.
	 */
	private Hashtable latestPuKeyLabels=new Hashtable();
	private String wrapAlgorithm="AES";
	/**
	 * Read from the achn-sec bundle; a missing entry makes getString throw, so construction fails.
	 */
	private String diversKeyLabel="";
	
	private ServerStoreMang() throws Exception
	{
		ResourceBundle rb=ResourceBundle.getBundle("achn-sec");
		diversKeyLabel=rb.getString("server.storemang.dirveskey.label");
		keyMang=KeyManager.getInstance();
		certMang=CertManager.getInstance();
		// Certificate sync failures are only logged, so the store is still created; the fields
		// stay null and the getters try again later.
		try
		{
			getLatestCACertFromSecServer();
		}
		catch(Exception e)
		{
			LOG.error("ServerStoreMang exception - getLatestCACertFromSecServer ",e);
		}
		try
		{
			getLatestTCHCertFromSecServer();
		}
		catch(Exception e)
		{
			LOG.error("ServerStoreMang exception - getLatestTCHCertFromSecServer ",e);
		}
		KeyInfo [] keyInfos=keyMang.getAllKeyInfo();
		// For each private key the bank code comes from its label, and the label with the larger
		// serial wins, so with serials 3 and 7 for one bank, 7 is kept in either order.
		for(int i=0;keyInfos!=null && i<keyInfos.length;i++)
		{
			KeyInfo k=keyInfos[i];
			if(k.getKeyType().equalsIgnoreCase("Private"))
			{
				String label=k.getKeyLabel();
				String bankCode=getKeyLabelBankCode(label);
				if(!this.latestPuKeyLabels.containsKey(bankCode))
					this.latestPuKeyLabels.put(bankCode, label);
				else
				{

					String label2=(String)this.latestPuKeyLabels.get(bankCode);
					if(getKeyLabelSN(label)>getKeyLabelSN(label2))
						latestPuKeyLabels.put(bankCode,label);
				}
			}
		}
	}
	public static ServerStoreMang getInstance() throws Exception
	{
		// Fast path without a lock; init repeats the check under the class lock. If the
		// constructor throws, instance stays null and the next call tries again.
		if(instance==null)
			init();
		return instance;
	}
	private static synchronized void init() throws Exception
	{
		if(instance!=null)
			return;
		instance=new ServerStoreMang();
	}
	/**
	 * Builds an 8-byte value in two steps. First, a 16-byte token key is diversified from iKeySN
	 * with diversKeyLabel. Then Des in mode 'C' runs that key over the random bytes followed by
	 * the base data, and the last 8 bytes of the output are returned. iKeySN and iKeyBaseData must
	 * be present, or getBytes throws NullPointerException.
	 */
	protected byte[] diversWrappingKey(Map diversInfo) throws Exception
	{
		LOG.info("diversWrappingKey start");
		String iKeySN=(String)diversInfo.get("iKeySN");
		String iKeyBaseData=(String)diversInfo.get("iKeyBaseData");
		String rnd=(String)diversInfo.get("rndHex");
		LOG.debug("diversWrappingKey - iKeySN["+iKeySN+"] iKeyBaseData["+iKeyBaseData+"] rndHex["+rnd+"]");
		SecurityUtil secUtil=new SecurityUtil();
		byte [] tokenKey=new byte[16];
		secUtil.keyDiverseOdd(iKeySN.getBytes(),diversKeyLabel,16,tokenKey);

		byte[] baseData=iKeyBaseData.getBytes();
		byte[] rndbin=Utility.hexStr2Bin(rnd);
		// Pads the data with zero bytes to a multiple of 8: 8 random bytes and 5 base bytes give
		// 13, so remain is 3 and the buffer holds 16.
		int len=rndbin.length+baseData.length;
		int remain=0;
		if(len%8>0)
			remain=8-len%8;
		byte[] encKey=new byte[len+remain];
		System.arraycopy(rndbin,0,encKey,0,rndbin.length);
		System.arraycopy(baseData,0,encKey,rndbin.length,baseData.length);
		Des des = new Des();
		byte[] rtn = des.encrypt(tokenKey,encKey,'C');
		LOG.debug("diversWrappingKey - rnd["+Utility.bin2HexStr(encKey)+"]");
		// For output longer than 8 bytes only the final 8 are kept; otherwise the output is
		// returned whole.
		if(rtn.length>8)
		{
			byte[] rtn8=new byte[8];
			System.arraycopy(rtn,rtn.length-8,rtn8,0,8);
			LOG.info("diversWrappingKey end");
			return rtn8;
		}
		LOG.info("diversWrappingKey end");
		return rtn;
	}
	protected CertificateInfo[] getLatestCACert() throws Exception
	{
		LOG.info("getLatestCACert start");
		if(this.latestCA==null)
			this.getLatestCACertFromSecServer();
		LOG.info("getLatestCACert end");
		return latestCA;
	}
	public RSAPublicKeyInfo getLatestPuKey(String puKeyBankCode) throws Exception
	{
		LOG.info("getLatestPuKey start - bankCode("+puKeyBankCode+")");
		// This membership test is unlocked; getLatestKeyFromSecServer repeats it under the lock,
		// so two threads asking for one bank code fetch it only once.
		if(!latestPuKeyLabels.containsKey(puKeyBankCode))
			getLatestKeyFromSecServer(puKeyBankCode);
		String keyLabel=(String)latestPuKeyLabels.get(puKeyBankCode);
		RSAPublicKeyInfo puKeyInfo=keyMang.getPublicKeyValue(keyLabel,"RSA");
		LOG.info("getLatestPuKey end");
		return puKeyInfo;
	}
	protected CertificateInfo[] getLatestTCHCert() throws Exception
	{
		LOG.info("getLatestTCHCert start");
		if(this.latestTCH==null)
			this.getLatestTCHCertFromSecServer();
		LOG.info("getLatestTCHCert end");
		return latestTCH;
	}
	private synchronized void getLatestKeyFromSecServer(String bankCode) throws Exception
	{
		LOG.info("getLatestKeyFromSecServer start - bankCode("+bankCode+")");
		if(latestPuKeyLabels.containsKey(bankCode))
			return;
		syncKeyFromISecServer(bankCode);
		LOG.info("getLatestKeyFromSecServer end");
	}
	private synchronized void getLatestCACertFromSecServer() throws Exception
	{
		if(this.latestCA!=null)
			return;
		syncCACertFromISecServer();
	}
	private synchronized void getLatestTCHCertFromSecServer() throws Exception
	{
		if(this.latestTCH!=null)
			return;
		syncTCHCertFromISecServer();
	}
	/**
	 * A null or empty list from the server throws and leaves the previous array in place.
	 * Otherwise each entry is fetched in full by issuer and serial, and the new array replaces the
	 * old one in a single assignment.
	 */
	private void syncCACertFromISecServer() throws Exception
	{
		LOG.info("syncCACertFromISecServer start");
		CertificateDBProc certDBProc=new CertificateDBProc();
		CertInfo[] certInfos=certDBProc.getAllCACertInfos();
		if(certInfos!=null && certInfos.length>0)
		{
			CertificateInfo[] syncResult=new CertificateInfo[certInfos.length];
			for(int i=0;i<certInfos.length;i++)
				syncResult[i]=new CertificateInfo(certDBProc.getCertificateBySerial(certInfos[i].issuerName, certInfos[i].getSerialNumber()));
			this.latestCA=syncResult;
			LOG.info("syncCACertFromISecServer end");
		}
		else
		{
			LOG.info("syncCACertFromISecServer exception - can't sync CA cert from security server ");
			throw new Exception("can't sync CA cert from security server ");
		}
	}
	private void syncTCHCertFromISecServer() throws Exception
	{
		LOG.info("syncTCHCertFromISecServer start");
		CertificateDBProc certDBProc=new CertificateDBProc();
		// TCH certificates are the security server's own certificates, listed through
		// getAllSelfCertInfos.
		CertInfo[] certInfos=certDBProc.getAllSelfCertInfos();
		if(certInfos!=null && certInfos.length>0)
		{
			CertificateInfo[] syncResult=new CertificateInfo[certInfos.length];
			for(int i=0;i<certInfos.length;i++)
				syncResult[i]=new CertificateInfo(certDBProc.getCertificateBySerial(certInfos[i].issuerName, certInfos[i].getSerialNumber()));
			this.latestTCH=syncResult;
			LOG.info("syncTCHCertFromISecServer end");
		}
		else
		{
			LOG.info("syncTCHCertFromISecServer exception - can't sync TCH cert from security server");
			throw new Exception("can't sync TCH cert from security server ");
		}
	}
	/**
	 * Among labels containing bankCode, picks the one whose text from index 8 parses as the
	 * largest long; with suffixes 00000002 and 00000005 the second wins. Returns -1 for a null or
	 * empty list or when nothing matches. A compared label shorter than 8 characters, or with a
	 * non-numeric suffix, throws.
	 */
	private int getIndexOfLatestKey(com.syrorex.isecurity2_0.KeyInfo[] keyInfos,String bankCode,String keyType)
	{
		LOG.info("getIndexOfLatestKey start");
		int idxOfLatestKey=-1;
		if(keyInfos!=null && keyInfos.length>0)
		{
			for(int i=0;i<keyInfos.length;i++)
			{
				if(keyInfos[i].keyLabel.indexOf(bankCode)!=-1)
				{
					if(idxOfLatestKey==-1)
						idxOfLatestKey=i;
					else if(Long.parseLong(keyInfos[idxOfLatestKey].keyLabel.substring(8))<Long.parseLong(keyInfos[i].keyLabel.substring(8)))
						idxOfLatestKey=i;
				}
			}
			LOG.info("getIndexOfLatestKey end - idx("+idxOfLatestKey+")");
			return idxOfLatestKey;
		}
		return -1;
	}
	private CertificateInfo getLatestCert__TESTONLY(CertificateInfo[] certs)
	{
		LOG.debug("getLatestCert__TESTONLY -----------------------------------");
		if(certs==null)
			return null;
		CertificateInfo tarCert=null;
		Calendar later =Calendar.getInstance();
		later.set(1900,1,1,0,0,0);
		for(int i=0;i<certs.length;i++)
		{
			CertificateInfo cert=certs[i];
			String notBef=cert.getNotBefore();
			
			int y=Integer.parseInt(notBef.substring(0,4));
			int m=Integer.parseInt(notBef.substring(4,6));
			int d=Integer.parseInt(notBef.substring(6,8));
			int H=Integer.parseInt(notBef.substring(8,10));
			int M=Integer.parseInt(notBef.substring(10,12));
			Calendar c = Calendar.getInstance();
			c.set(y,m,d,H,M,0);
			if(c.after(later))
				tarCert=cert;
		}
		return tarCert;
	}
	/**
	 * Copies the bank's newest private key from the security server into the local store. The
	 * server wraps it with AES under a fresh random key, local entries under the chosen labels are
	 * deleted, and the masked wrapping key unwraps it locally under the server's label.
	 */
	private void syncKeyFromISecServer(String bankCode) throws Exception
	{
		LOG.info("syncKeyFromISecServer start - bankCode("+bankCode+")");
		SoftKeyMangProc kmp=new SoftKeyMangProc("","");
		com.syrorex.isecurity2_0.KeyInfo[] ki=kmp.getSoftwareKeyList();
		int priIdx=getIndexOfLatestKey(ki,bankCode,"Private");
		int pubIdx=getIndexOfLatestKey(ki,bankCode,"Public");
		// Without a matching private key nothing is changed and the caller gets an exception.
		if(priIdx<0)
		{
			LOG.info("syncKeyFromISecServer exception - can't sync key("+bankCode+") from security server ");
			throw new Exception("can't sync key("+bankCode+") from security server ");
		}
		byte[] wrappingKey=new byte[16];
		new SecureRandom().nextBytes(wrappingKey);
		byte[] wrappedKey=kmp.wrapKey(wrappingKey,wrapAlgorithm,ki[priIdx]);
		KeyManager skm=KeyManager.getInstance();
		// Any delete failure is only logged, and the unwrap below still runs.
		try
		{
			KeyInfo delKi = KeyInfo.getKeyInfo(ki[priIdx].keyLabel, ki[priIdx].algorithm, "Private");
			skm.deleteKey(delKi);
			delKi = KeyInfo.getKeyInfo(ki[pubIdx].keyLabel, ki[pubIdx].algorithm, "Public");
			skm.deleteKey(delKi);
		}
		catch(Exception e)
		{
			LOG.warn("Exception: deleteKey- "+e.getMessage());
		}
		byte[] wrappingKeyNew=new byte[wrappingKey.length];
		// RootKey must hold at least 16 bytes, or indexing it here throws.
		for(int i=0;i<wrappingKeyNew.length;i++)
			wrappingKeyNew[i]=(byte)(wrappingKey[i]^RootKey[i]);
		skm.unWrapRSAKey(wrappingKeyNew, wrapAlgorithm, ki[priIdx].keyLabel, wrappedKey);
		// Recorded only after a successful unwrap, so an earlier exception leaves the map
		// unchanged and a later getLatestPuKey tries again.
		latestPuKeyLabels.put(bankCode, ki[priIdx].keyLabel);
		LOG.info("syncKeyFromISecServer end");
	}
	/**
	 * Calls the sync methods directly, bypassing the cache checks, so certificates and each listed
	 * key are fetched again even when already loaded. Each failure is logged and the next step
	 * still runs, and a null array skips the keys.
	 */
	public void syncWithSecServer(String[] bankCode)
	{
		LOG.info("syncWithSecServer start");
		try
		{
			syncCACertFromISecServer();
		}
		catch(Exception e)
		{
			LOG.error("syncWithSecServer exception - syncCACertFromISecServer ",e);
		}
		try
		{
			syncTCHCertFromISecServer();
		}
		catch(Exception e)
		{
			LOG.error("syncWithSecServer exception - syncTCHCertFromISecServer ",e);
		}

		for(int i=0;bankCode!=null && i<bankCode.length;i++)
		{
			try
			{
				syncKeyFromISecServer(bankCode[i]);
			}
			catch(Exception e)
			{
				LOG.error("syncWithSecServer exception - syncKeyFromISecServer bankCode("+bankCode[i]+") ",e);
			}
		}
		LOG.info("syncWithSecServer end");
	}
	@Override
	public String getPatch(String clientVerB64) throws Exception
	{
		return super.getPatch(clientVerB64);
	}
	protected void importPuKey(RSAPublicKeyInfo puKey) throws Exception
	{
		// The server store takes keys only through syncKeyFromISecServer, so this import always
		// throws.
		throw new UnsupportedOperationException("ServerStoreMang not support importPuKey()");
	}
	protected void importCACert(String certB64) throws Exception
	{
		certMang.importCACert(certB64);
	}
	protected void importPartnerCert(String certB64) throws Exception
	{
		certMang.importPartnerCert(certB64);
	}
	public static String getClassVersion()
	{
		return "ServerStoreMang201712081600";
	}
}
