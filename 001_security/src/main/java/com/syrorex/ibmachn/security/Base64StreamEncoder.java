/*
 * Turns bytes into Base64 text in fixed-size blocks. Bytes collect in buffer, and each time it
 * fills, the whole block is encoded and written as one line ending in CRLF. doFinal encodes
 * whatever is left as a last line with no CRLF; without it a partial block stays unwritten.
 */
package com.syrorex.ibmachn.security;

import com.syrorex.security.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

public class Base64StreamEncoder {

	OutputStream out=null;

	//当前buff的offset,写注意buff是否到底。
	int pos=0;
	
	static int DEFAULT_BUFFER_LEN=12*1024; //每满12k的数据进行一次Base64编码并换行
	
	int bufferLen=DEFAULT_BUFFER_LEN;
	
	byte[] buffer;
	
	private void setBufferLen(int len) throws Exception{
		// A multiple of 48 is also a multiple of 3, so each full block encodes without padding.
		if(len%48!=0){
			throw new IllegalArgumentException("buffer len could on be multiple of 48");
		}
		this.bufferLen=len;
	}
	
	public Base64StreamEncoder(OutputStream outputStream){
		init(outputStream);
	}
	
	public Base64StreamEncoder(OutputStream outputStream,int buffLen) throws Exception{
		// Must run before init, which allocates buffer at bufferLen.
		setBufferLen(buffLen);
		init(outputStream);
	}

	private void init(OutputStream outputStream){
		this.out=outputStream;
		this.buffer=new byte[bufferLen];
	}
	
	private void encode()throws IOException{
		
		if(this.pos!=this.bufferLen){
			return ;
		}
		this.out.write((Base64.encode(this.buffer)+"\r\n").getBytes());   // buffer满时一次性进行base64转化并写出，pos=0 继续等待buffer再次写满
		this.pos=0;
	}
	
	
	/** 将byte[]写入buffer中，buffer写满时进行base64编码
	 *  并写入输出流
	 * @param bin
	 * @param offset
	 * @param len
	 * @throws IOException
	 */
	public void encode(byte[] bin,int offset,int len) throws IOException{
		
		if(bin==null||bin.length==0){
			return;
		}
		int procLen=0;  // 已处理的数据长度
		while(procLen<len){
			
			// Copies as much as fits in the free space. Example: with bufferLen 12288, pos 12000
			// and len 1000, 288 bytes fill the buffer and a line is written, then the remaining
			// 712 bytes start a new block.
			int blockLen=len-procLen>this.bufferLen-this.pos?this.bufferLen-this.pos:len-procLen;
			
			System.arraycopy(bin, offset+procLen, this.buffer, pos, blockLen);
			pos+=blockLen;
			procLen+=blockLen;
			encode();   //buffer满时写出
		}
	}
	
	public void encode(byte[] bin) throws IOException{
		if(bin==null){
			return;
		}
		encode(bin,0,bin.length);
	}
	
	public void doFinal(byte[] bin) throws IOException{
		encode(bin);
		if(this.pos==0){
			return;
		}
		byte[] rem=new byte[this.pos];
		System.arraycopy(this.buffer, 0, rem, 0, this.pos);
		out.write(Base64.encode(rem).getBytes());
	}
	
	public void doFinal() throws IOException{
		doFinal(null);
	}
}
