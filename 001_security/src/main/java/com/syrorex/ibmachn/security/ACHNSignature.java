/*
 * Builds and parses a signed envelope: an 8-byte SignerInfo length, then the SignerInfo (the
 * signature value and the Base64 signer certificate, each with a length prefix), then the plain
 * data. The byte[] encode returns the whole envelope in memory. The InputStream encode returns a
 * stream that yields the SignerInfo bytes and then the caller's stream. decode splits the
 * envelope, writes the plain part to a caller stream and digests it with the algorithm taken from
 * the signer certificate.
 */
package com.syrorex.ibmachn.security;

import com.syrorex.ibmachn.security.util.CertUtility;
import com.syrorex.security.jce.digest.DigestAlter;
import com.syrorex.security.util.Base64;
import com.syrorex.security.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

import org.apache.log4j.Logger;

public class ACHNSignature {
	
	static Logger LOG = Logger.getLogger(ACHNSignature.class);
	
	/**
	 * Filled by decode; getSignerCert throws until it is set.
	 */
	ACHNSignerInfo signerInfo;
	/**
	 * Computed locally from the plain part, not read from the envelope.
	 */
	byte[] decodedPlainDigest; //原文摘要的hash值
	
	protected ACHNSignature(){};
	
	public String getSignerCert() throws Exception{
		if(signerInfo==null){
			throw new Exception("signerInfo is not been set correctly");
		}
		return this.signerInfo.signerCertB64;
	}
	
	/**
	 * 
	 * <pre>
	 *  ACHNSignature := +----------------+--------------------------------------------------------------------+------------+
	 * 				     | signerInfoLen  | signerInfoBin                                                      | SignedData |
	 * 				     |                | signatureValueLen | signatureValue  | signerCertB64L | signerCertB64 |            |
	 *                   +----------------+-------------------+-----------------+----------------+---------------+------------+
	 * 			         | long (8 bytes) | long (8 bytes)    | byte[]          | long (8 bytes) | byte[]        | byte[]     |
	 * 			         +----------------+-------------------+-----------------+----------------+---------------+------------+
	 * 			                                                                                  B64 String
	 * 			                          --------------------------------------------------------------------
	 * 			                          SignerInfo
	 * 			                                          						
	 * </pre>
	 * 
	 */
	/**
	 * 
	 * @param signatureValue      签名值  
	 * @param signerCertB64       签名证书的B64值
	 * @param plain				 分离式/隐藏式  原文
	 * @return
	 * @throws Exception
	 */
	public static byte[] encode(byte[] signatureValue, String signerCertB64, byte[] plain) throws Exception {
		
		LOG.info("encode start - plain length(" + plain.length + ")");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// SignerInfo goes first, with its own 8-byte length, and the plain bytes follow with no
		// length prefix, so the plain part is whatever remains after the SignerInfo.
		ACHNSignerInfo.encode( signatureValue,signerCertB64, baos);
		baos.write(plain);
		
	    LOG.info("encode end");
		return baos.toByteArray();
	}
	
	public static ACHNSignature decode(byte[] signatureBin, OutputStream plain) throws IOException, Exception {
		LOG.info("decode start - signatureBin length(" + signatureBin.length + ")");
		
		ACHNSignature signature = new ACHNSignature();
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(signatureBin));
		
		// Reading the outer length here leaves dis at the signature value length, which is where
		// ACHNSignerInfo.decode starts reading.
		int signerInfoLen = (int) dis.readLong();
		signature.signerInfo = ACHNSignerInfo.decode(dis);
		
		//对signerCertB64解码得到签名证书，并获取摘要算法
		String alg = CertUtility.getAlg(CertUtility
				.getX509Cert(Base64.decode(signature.signerInfo.signerCertB64)));
		// Everything after the 8-byte length and the signerInfoLen bytes is plain data. Example: a
		// 128-byte signature and a 1000-char certificate give signerInfoLen 8+128+8+1000 = 1144,
		// and a 1652-byte envelope then holds 1652 - 1152 = 500 plain bytes.
		int plainLen = signatureBin.length - (signerInfoLen + (Long.SIZE / 8)); //原文的长度
		plain.write(signatureBin, signatureBin.length - plainLen, plainLen);  //原文的byte[]
		
		// The digest covers the same byte range that was just written to plain.
		signature.decodedPlainDigest = new DigestAlter(alg).digest(
				signatureBin, signatureBin.length - plainLen, plainLen); //摘要的byte[]
		
		LOG.info("decode end");
		return signature;
	}
	
	/**
	 * 
	 * @param signatureValue
	 * @param signerCertB64
	 * @param in  原文的输入流，接在signerInfo之后
	 * @return
	 * @throws Exception
	 */
	public static InputStream encode(byte[] signatureValue, String signerCertB64, InputStream in) throws Exception {
		LOG.info("encode start - plain available(" + in.available() + ")");
		
		//初始容量按 签名证书B64长度 + 签名值(128 bytes) + 8 估算
		ByteArrayOutputStream baos = new ByteArrayOutputStream(signerCertB64.length() + 128 + (Long.SIZE / 8));
		ACHNSignerInfo.encode(signatureValue, signerCertB64, baos);
		// The SignerInfo is fully encoded in memory, but in is not read here; it is read only as
		// the caller consumes the returned stream, after the SignerInfo bytes run out.
		InputStream signerInfoStream = new ByteArrayInputStream(baos.toByteArray());
		
		LOG.info("encode end signerInfoStream len["
				+ signerInfoStream.available() + "]");
		return new SequenceInputStream(signerInfoStream, in);
	}
	
	/**
	 * Holds the signature value and the Base64 signer certificate. encode writes the outer
	 * SignerInfo length, while decode expects that length to have been consumed already.
	 */
	public static class ACHNSignerInfo{
		byte[] signatureValue;      //签名值
		String signerCertB64;       //签名证书的B64值
		
		private ACHNSignerInfo(){}
		
		/**
		 * Encode signatureValue生成   signerInfo的byte[] 
		 * @param signatureValue
		 * @param signerCertB64
		 * @param out
		 * @throws Exception 
		 */
		public static void encode(byte[] signatureValue, String signerCertB64, OutputStream out) throws Exception {
			LOG.debug("encode - signatureValue["+Utility.bin2HexStr(signatureValue)+"]");
			//计算SignerInfo长度
			int signerInfoLen = Long.SIZE/8 + signatureValue.length + Long.SIZE/8 + signerCertB64.length();
			
			System.out.println("signatureValue.length("+signatureValue.length+") "
			         			+"signerCertB64.length("+signerCertB64.length()+") "
			         			+"orgLen("+(signatureValue.length+signerCertB64.length())+")");
			System.out.println("signerInfoLen("+signerInfoLen+")");
			
			DataOutputStream dos = new DataOutputStream(out);
			// The outer length counts both 8-byte inner length fields and the two payloads, but
			// not itself; decoders add 8 for it.
			dos.writeLong( signerInfoLen ); //在signerinfo开始处标记signerinfo的总长度
			dos.writeLong(signatureValue.length); //先标记签名值的长度 
			dos.write(signatureValue); //再标记签名值
			
			dos.writeLong(signerCertB64.length());
			dos.write(signerCertB64.getBytes());
		}
		
	
		/**
		 * Decode signatureBin的前面部分（signerInfo）得到signatureValue 和 signerCert
		 * @param in
		 * @return
		 * @throws IOException
		 */
		public static ACHNSignerInfo decode(InputStream in) throws IOException {

			LOG.info("decode start - cipher available(" + in.available() + ")");
			ACHNSignerInfo signerInfo = new ACHNSignerInfo();

			DataInputStream dis = new DataInputStream(in);

			int datLen = 0;

			// Reads the signature value length and its bytes, then the certificate length and its
			// bytes, matching the order encode writes them.
			datLen = (int) dis.readLong();
			signerInfo.signatureValue = new byte[datLen];
			dis.read(signerInfo.signatureValue);

			datLen = (int) dis.readLong();
			byte[] signerCertB64Bin = new byte[datLen];
			dis.read(signerCertB64Bin);
			// Decoded with the platform default charset, as encode used for its bytes.
			signerInfo.signerCertB64 = new String(signerCertB64Bin);

			LOG.info("decode end");

			return signerInfo;
		}
	
	}
}
