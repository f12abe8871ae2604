/*
 * Decodes the signed envelope piece by piece from decrypted chunks passed to read. It first
 * gathers the 8-byte SignerInfo length, then buffers until the whole SignerInfo has arrived. It
 * then decodes the SignerInfo and sets up a digest for the signer certificate's algorithm, after
 * which every byte goes both to the plain stream and into the digest. doFinal takes the last
 * chunk, finishes the digest and returns the filled ACHNSignature.
 */
package com.syrorex.ibmachn.security;

import com.syrorex.ibmachn.security.util.CertUtility;
import com.syrorex.security.jce.digest.DigestAlter;
import com.syrorex.security.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ACHNSignatureStreamDecoder {
	
	static Logger LOG = Logger.getLogger(ACHNSignatureStreamDecoder.class);
	
	ACHNSignature signature;
	
	OutputStream plain;
	boolean signerInfoDecoded=false;
	/**
	 * Collects chunk bytes, each from the chunk's offset 0, until the total reaches signerInfoLen
	 * + 8; the parameterless decodeSignerInfo skips the first 8.
	 */
	ByteArrayOutputStream signerInfoBuff=new ByteArrayOutputStream();
	
	/**
	 * Accumulates up to the 8 bytes of the big-endian SignerInfo length, which may span chunks.
	 */
	ByteArrayOutputStream signerInfoLenBuff=new ByteArrayOutputStream();  
	
	/**
	 * Zero means the length is not known yet.
	 */
	int signerInfoLen=0;
	
	//原文的摘要
	//本地计算摘要进行解码时用
	DigestAlter digestAlter=null;   
	
	/**
	 * 
	 * @param plainStream 原文
	 */
	protected ACHNSignatureStreamDecoder(OutputStream plainStream) {
       this.plain=plainStream;
       this.signature=new ACHNSignature();
	}
	
	/**
	 * 处理解密后的数据
	 * @param src
	 * @throws Exception
	 */
	public void read(byte[] src)throws Exception{
		// Cipher.update may return null or an empty array when it has no output yet, so such
		// chunks are skipped.
		if(src==null||src.length==0){
			return;
		}
		if(!signerInfoDecoded){
			//解析SignerInfo
			decodeSignerInfo(src);
		}else{//签名证书解码完毕，才会产生该else  处理SignerInfo后的部分：原文
			
			//无论最终解码返回数据是否正确都立即写入
			plain.write(src);   //写回原文
			digestAlter.update(src); //并且用正确算法和原文生成摘要值
		}
	}
    /**
     * 签名解码完毕，所以可以知道摘要值。
     * @param src
     * @return
     * @throws Exception
     */
	public ACHNSignature doFinal(byte[] src) throws Exception{
		if(src!=null){
			read(src); // 最后一块可能仍含SignerInfo的一部分
		}
		// Requires digestAlter, which exists only after the SignerInfo has been decoded.
		signature.decodedPlainDigest=digestAlter.digest();
		return signature;
	}
	
	public ACHNSignature doFinal() throws Exception{
		return doFinal(null);
	}
	
	/**  把SignerInfo从其他部分中分离，得到签名证书，并以此得到原文的摘要算法的名称
	 * @param src
	 * @throws Exception
	 */
	private void decodeSignerInfo(byte[] src) throws Exception {
		LOG.info("decodeSignerInfo start - src length(" + src.length + ")");
		if(signerInfoLen==0){
			//读取SignerInfo的长度，明文的部分是 SignerInfo的长度+SignerInfo
			parseSignerInfoLen(src); 
		}
		if(signerInfoLen==0){// signerInfoLenBuff中存的数据没有超过8个字节，直接返回
			return;
		}
		// Example: signerInfoLen 1144 needs 1152 bytes. A 1000-byte first chunk is buffered whole.
		// A 400-byte second chunk gives len = 1152 - 1000 = 152, and its other 248 bytes go to
		// plain and the digest.
		if(signerInfoBuff.size()+src.length>=signerInfoLen+8){
			
			int len=signerInfoLen+8-signerInfoBuff.size();
			signerInfoBuff.write(src, 0, len);
			decodeSignerInfo();
			LOG.debug("decodeSignerInfo - parseSignerInfo len("+len+") src length("+src.length+")");
            // The chunk ended exactly at the SignerInfo boundary, so there is no plain data yet.
            if(len==src.length)return;
            
			plain.write(src, len, src.length-len); //写剩余的后续到原文得output中
			digestAlter.update(src, len, src.length-len);  // 则计算后续的摘要
		}else{
			signerInfoBuff.write(src);
		}
		LOG.info("decodeSignerInfo end");
	}
	
    //读取signerInfo
	private void decodeSignerInfo() throws Exception {
		
		LOG.info("decodeSignerInfo start");
		
		byte[] signerInfoBin=signerInfoBuff.toByteArray();
		
		// Offset 8 skips the length prefix; the stream stops at the array end even though the
		// given length runs past it.
		ACHNSignature.ACHNSignerInfo signerInfo=ACHNSignature.ACHNSignerInfo.decode(new ByteArrayInputStream(signerInfoBin,8,signerInfoBin.length)); 
		
		signature.signerInfo = signerInfo;
		String alg=CertUtility.getAlg(CertUtility.getX509Cert(Base64.decode(signature.signerInfo.signerCertB64)));
		digestAlter=new DigestAlter(alg);   //得到原文的摘要算法 
		signerInfoDecoded=true;
		LOG.info("decodeSignerInfo end");
	}
	
	/**
	 * 根据src解析SignerInfo的长度
	 * @param src
	 * @throws Exception 
	 */
	private void parseSignerInfoLen(byte[] src) throws Exception {
		
		LOG.info("parseSignerInfoLen start");
		
		//signerInfoLen本身占8个字节，计算还需读取的字节数
		int rLen=Long.SIZE/8-signerInfoLenBuff.size();
		//不超过src当前的长度
		rLen=rLen<src.length?rLen:src.length;  
		// Example: with 3 bytes already stored and a 2-byte chunk, rLen = min(8-3, 2) = 2, so the
		// length is still incomplete.
		signerInfoLenBuff.write(src, 0, rLen);  //对src进行截取 （8-signerInfoLenBuff.size()）的长度 
		
		if(signerInfoLenBuff.size()==0 || signerInfoLenBuff.size()<(Long.SIZE/8)){
			return;
		}
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(signerInfoLenBuff.toByteArray()));
		signerInfoLen=(int) dis.readLong();
		
		LOG.info("parseSignerInfoLen end");
		
	}

}
