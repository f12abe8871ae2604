/*
 * Stand-in for the iKey token's COM bridge, a device that is not rebuilt: selects the card's
 * certificate, the one signing certificate it holds.
 */
package com.syrorex.jacob;

import com.syrorex.security.CertificateInfo;
import com.syrorex.security.util.Base64;
import com.syrorex.stub.StubAuthority;

public class CertificateDBClientCOM {

	public CertificateDBClientCOM() {
	}

	public void setPKCS11LibName(String lib) {
	}

	public void setSelectLatestCert(boolean latest) {
	}

	public CertificateInfo selectCertificate() throws Exception {
		return new CertificateInfo(Base64.encode(StubAuthority.cardCert().getEncoded()));
	}

	public CertificateInfo selectCertificateByCN(String cn) throws Exception {
		CertificateInfo cert = selectCertificate();
		if (!cert.getSubjectCN().equals(cn))
			throw new Exception("no certificate of CN " + cn + " on the card");
		return cert;
	}
}
