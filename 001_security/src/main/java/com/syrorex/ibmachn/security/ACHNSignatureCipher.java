package com.syrorex.ibmachn.security;

import com.syrorex.security.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 *         对原文以及签名值进行加密        加密的算法为 AES/ECB/PKCS5Padding  
 */
public class ACHNSignatureCipher {

	static Logger LOG = Logger.getLogger(ACHNSignatureCipher.class);

	static int blockLen = Base64StreamEncoder.DEFAULT_BUFFER_LEN;

	final static String CipherAlgorithm = "AES";
	final static String CipherName = "AES/ECB/PKCS5Padding";

	static {
		// getCipher asks for the "BC" provider
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * 生成cipher
	 * 
	 * @param sessionKey
	 *            : 会话密钥
	 * @param cipherB64Out
	 *            : B64编码后的密文的输出流
	 * @throws Exception
	 */
	public static void encodeEncrypt(byte[] sessionKey, byte[] plainData,
			OutputStream cipherB64Out) throws Exception {
		LOG.info("encodeEncrypt start - plainData length(" + plainData.length+ ")");

		Cipher cipher = getCipher(sessionKey, Cipher.ENCRYPT_MODE);
		//一次性加密
		byte[] cipherBin = cipher.doFinal(plainData);
		//将密文通过Base64编码成为字符串
		String cipherB64 = Base64.encode(cipherBin);
		
		//将cipherB64写入输出流
		cipherB64Out.write(cipherB64.getBytes());
		
		LOG.info("encodeEncrypt end");
	}
    
	/**
	 * 用session key 解密密文
	 * @param sessionKey
	 * @param cipherBin
	 * @return
	 * @throws Exception
	 */
	public static byte[] decrypt(byte[] sessionKey, byte[] cipherBin)
			throws Exception {
		LOG.info("decrypt start");

		Cipher cipher = getCipher(sessionKey, Cipher.DECRYPT_MODE);
		LOG.info("decrypt end");

		return cipher.doFinal(cipherBin);
	}
	
	public static ACHNSignature decryptSignature(byte[] sessionKey,
			byte[] signatureCipherBin,OutputStream out) throws Exception {
		return ACHNSignature.decode(decrypt(sessionKey, signatureCipherBin),out);
	}

	/**
	 * 对输入数据流进行加密得到密文，再通过Base64编码写入输出流
	 * @param sessionKey   
	 * @param in           输入流数据   来自ACHNSignature.encode(byte[] signatureValue, String signerCertB64, InputStream in)
	 * @param cipherB64Out
	 * @throws Exception
	 */
	public static void encodeEncrypt(byte[] sessionKey, InputStream in,
			OutputStream cipherB64Out) throws Exception {
		LOG.info("encodeEncrypt start - plainData available("+ in.available() + ")");
		Base64StreamEncoder base64 = new Base64StreamEncoder(cipherB64Out);   //cipherB64Out 密文的输出流
		Cipher cipher = getCipher(sessionKey, Cipher.ENCRYPT_MODE);
		
        int readLen = 0;
		byte[] src = new byte[blockLen];
		byte[] res = null;
		while (-1 != (readLen = in.read(src, 0, blockLen))) {
			//一次交给加密算法模块处理固定blockLen的数据块 
			res = cipher.update(src, 0, readLen);
			//将对应的密文进行base64编码并且写入流中
			base64.encode(res);
		}
		//最后一块的完结操作（填充）
		res = cipher.doFinal();
		//将最后一块密文进行base64编码并且写入流中，同时输出缓冲区中剩余的数据
		base64.doFinal(res);
		
		LOG.info("encodeEncrypt end");
	}

	/**
	 * 对按行Base64编码的密文逐行解码并解密，解密结果写入out
	 * @param sessionKey 会话密钥
	 * @param in 按行Base64编码的密文
	 * @param out 解密后的数据
	 * @throws Exception
	 */
	public static void decodeDecrypt(byte[] sessionKey, BufferedReader in,
			OutputStream out) throws Exception {
		LOG.info("decodeDecrypt start");

		Cipher cipher = getCipher(sessionKey, Cipher.DECRYPT_MODE);
		String line = null;
		byte[] cipherBin = null;
		byte[] plain = null;
		while ((line = in.readLine()) != null) {
			//密文
			cipherBin = Base64.decode(line);
			plain = cipher.update(cipherBin);
			if (plain != null) {
				out.write(plain);
			}
		}
		//最后一块完结操作，去除填充
		plain = cipher.doFinal();
		if (plain != null) {
			out.write(plain);
		}
		LOG.info("decodeDecrypt end");
	}

	/**   
	 * 解密密文之后解码签名，解码同时本地计算原文的摘要，其余的和
	 * 分离式、隐藏式一样
	 * @param sessionKey 会话密钥 
	 * @param in 按行Base64编码的密文
	 * @param out 输出 原文
	 * @return
	 * @throws Exception
	 */
	public static ACHNSignature decodeDecryptSignature(byte[] sessionKey,
			BufferedReader in, OutputStream out) throws Exception {
		LOG.info("decodeDecryptSignature start");

		ACHNSignatureStreamDecoder decoder = new ACHNSignatureStreamDecoder(out);
		Cipher cipher = getCipher(sessionKey, Cipher.DECRYPT_MODE);
		String line = null;
		byte[] cipherBin = null;
		byte[] plain = null;
		while ((line = in.readLine()) != null) {
			cipherBin = Base64.decode(line);// 读入的line先Base64decode 后解密
			plain = cipher.update(cipherBin);
			decoder.read(plain);
		}
		
		plain = cipher.doFinal();
		
		LOG.info("decodeDecryptSignature end");
		
		return decoder.doFinal(plain);
     } 
					
	/**
	 * 生成Cipher，加密和解密时使用相同算法。
	 * @param key
	 * @param mode
	 * @return
	 * @throws Exception
	 */
	private static Cipher getCipher(byte[] key, int mode)
			throws Exception {

		LOG.info("getCipher start - mode(" + mode + ")");

		SecretKeySpec keySpec = new SecretKeySpec(key, CipherAlgorithm);
		
		Cipher cipher = Cipher.getInstance(CipherName, "BC");
		
		//加密与解密模式
		//(encryption/decryption)
		cipher.init(mode, keySpec);

		LOG.info("getCipher end");
		return cipher;
	}

}
