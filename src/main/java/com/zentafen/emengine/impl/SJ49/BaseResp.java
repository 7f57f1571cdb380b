/*
 * Checks and unpacks one device response and hands its body to a subclass. decode() rejects any
 * length outside 11..4096, rejects a response code that differs from getRespCode(), and throws
 * EMException when the status byte is nonzero. Only a response that passes all three checks
 * reaches decodeData.
 */
package com.zentafen.emengine.impl.SJ49;

import com.zentafen.emengine.EMException;
import com.zentafen.emengine.ErrorCode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseResp {
	public static final int MAX_RESP_DATA_SIZE = 4096;
	private byte[] respData = new byte[MAX_RESP_DATA_SIZE];
	private static final Log log = LogFactory.getLog(BaseResp.class);
	
	protected abstract void decodeData(byte[] respData,int offset,int dataLen);
	
	public abstract byte[] getRespCode();
	
	public abstract String getFunction();
	
	/**
	 * A response needs at least 11 bytes: the 2-byte response code, then the status byte at index
	 * 10. The body from index 11 goes to decodeData.
	 */
	public void decode(byte[]resp,int offset,int len) throws Exception {
		if (len < 11 || len > respData.length) {
			throw new Exception(getFunction() + "接收到的应答长度错误");
		}
		System.arraycopy(resp,offset,respData,0,len);
		byte []retCode = new byte[2];
		System.arraycopy(respData, 0, retCode, 0, 2);
		// ISO-8859-1 maps each byte to exactly one char, so comparing the two strings compares the
		// raw bytes.
		String retstr = new String(retCode, "ISO-8859-1");
		String respstr = new String(this.getRespCode(), "ISO-8859-1");
		if(!retstr.equals(respstr)){
			throw new Exception(getFunction() + "接收到的应答码错误");
		}

		byte errCode = respData[10];
		if (errCode != 0) {
			throw new EMException(ErrorCode.SJY49GetErr(errCode),errCode);
		}
		// The body is read from the caller's array at index 11, not from the copy, so it is
		// correct only when the response starts at index 0 of resp, as it does when
		// HsmSockConnection.recv calls it.
		decodeData(resp,11,len-11);
	}
}
