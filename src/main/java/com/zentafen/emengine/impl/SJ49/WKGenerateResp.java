package com.zentafen.emengine.impl.SJ49;

public class WKGenerateResp extends BaseResp {
	/**
	 * The body is parsed the same way as in KEKGenerateResp, with the first 2 bytes skipped.
	 */
	public static final byte[] RESPCODE = {'X',(byte) 0xB3};
	private byte[] kp = null;
	
	protected void decodeData(byte[] respData, int offset, int size) {
		kp = new byte[size - 2];


		System.arraycopy(respData, offset + 2, kp, 0, size - 2);
	}
	
	public byte[] getKeyCalc() {
		return kp;
	}

	public String getFunction() {
		return "生成工作密钥";
	}
	
	public byte[] getRespCode() {
		return RESPCODE;
	}
}
