/*
 * Parses encoded certificate data into X509Certificate objects through the BouncyCastle "BC"
 * provider and reads a few fields from parsed certificates. getX509Cert and getEECertFromPKCS7
 * parse input, while getSerial, getCN and getAlg return strings from a certificate. The static
 * block registers the provider before any method runs, which is what lets the "BC" lookups
 * succeed.
 */
package com.syrorex.ibmachn.security.util;

import com.syrorex.security.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertUtility {


	private static Logger LOG = Logger.getLogger(CertUtility.class);
	
	static {
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public static X509Certificate getX509Cert(byte[] certData) throws CertificateException, NoSuchProviderException {
		if (certData==null || certData.length ==0)
			throw new CertificateException("cert data is null or empty");
    	X509Certificate x509Rtn = null;
    	// The factory is created outside the try, so a missing provider propagates as
    	// NoSuchProviderException instead of starting the Base64 fallbacks.
    	CertificateFactory cf = CertificateFactory.getInstance("X509", "BC");
    	try {
    		x509Rtn = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certData));
    		// A null result is turned into an exception so that it also falls through to the
    		// Base64 retry.
    		if (x509Rtn == null) throw new CertificateException("parse no result");
    	} catch (Exception ex) {
    		//Base64 decode then parse again
    		String strCertData = new String(certData);
    		byte[] decodedCertData = null;
			try {
				decodedCertData = Base64.decode(strCertData);
				x509Rtn = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decodedCertData));
			} catch (Exception ex2) {
				try {
					strCertData = strCertData.trim();
					String[] straCertData = strCertData.split("");
					LOG.debug("straCertData[0] : "+straCertData[0]);
					decodedCertData = Base64.decode(straCertData[0]);
					x509Rtn = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decodedCertData));
				} catch (Exception ex3) {
					// Every failure ends in this single exception, and the causes of the earlier
					// attempts are not attached.
					throw new CertificateException("cert data invalid");
				}
			}
    	}
			
		
    	return x509Rtn;
	}
	
	/**
	 * Returns the first certificate whose subject DN is not the issuer DN of any certificate in
	 * the decoded bundle. For root R (issuer R), intermediate I (issuer R) and leaf L (issuer I),
	 * the issuers are {R, R, I}, so L is returned. An empty bundle, or one where every subject
	 * also issues, ends in the exception.
	 */
	public static X509Certificate getEECertFromPKCS7(String base64P7) throws Exception {
		byte[] binCert = Base64.decode(base64P7);
		
		ByteArrayInputStream bais = new ByteArrayInputStream(binCert);
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		
		Collection<?> c = cf.generateCertificates(bais);
		
		
		Iterator<?> it = c.iterator();
		
		X509Certificate[] certs = new X509Certificate[c.size()];
		
		Vector<Principal> vecIssuerDN = new Vector<Principal>();
		
		for (int i=0; i<certs.length; i++) {
			X509Certificate cert = (X509Certificate)it.next();
			
			certs[i] = cert;
			
			vecIssuerDN.add(cert.getIssuerDN());
			
		}
		
		// the end-entity cert is the one that is not the issuer of any other cert
		int idx=-1;
		
		for (int i=0; i<certs.length; i++) {
			if (!vecIssuerDN.contains(certs[i].getSubjectDN())) {
				idx = i;
				break;
			}
		}
		
		if (idx ==-1)
			throw new Exception("cannot decide which cert is the EECert");
		
		return certs[idx];
	}
	
	public static String getSerial(X509Certificate x509Cert) {
		// The serial is hex, upper case and without leading zeros, so serial 255 gives "FF".
		return x509Cert.getSerialNumber().toString(16).toUpperCase();
	}
	public static String getCN(X509Certificate x509Cert) {
	      // The DN is split on every comma, so a comma inside a value also splits it. Parts are
	      // not trimmed before the "CN=" test, so only a part starting exactly with it matches,
	      // and the empty string is returned if none does.
	      String[] subjectDN = x509Cert.getSubjectDN().getName().split(",");
	      String subjectCN= "";
	      for ( int i=0; i< subjectDN.length; i++) {
	        if ( subjectDN[i].indexOf("CN=") == 0) {
	        	subjectCN = subjectDN[i].substring("CN=" .length()).trim();
	        	break;
	        }
	      }
	      
	      return subjectCN;
	}
	
	public static String getAlg(X509Certificate cert) {
		// Any name containing SHA1 or sha1, such as SHA1withRSA, gives "SHA1", and every other
		// algorithm is reported as "SHA256".
		if ( (cert.getSigAlgName().indexOf("SHA1")>-1) || (cert.getSigAlgName().indexOf("sha1")>-1)) {
			return "SHA1";
		}
		return "SHA256";
		
	}
}
