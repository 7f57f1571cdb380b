/*
 * Keeps the body of the KEK generation response after skipping its first 2 bytes; for example, an
 * 18-byte body yields a 16-byte key.
 */
package com.zentafen.emengine.impl.SJ49;

/*
=S_KEK_GENRATE_RESP
-KEK_CRYPT
*/
public class KEKGenerateResp extends BaseResp {
	public static final byte[] RESPCODE = {'X',(byte) 0xB1};
	private byte[] kp = null;
	
	protected void decodeData(byte[] respData, int offset, int size) {
		kp = new byte[size - 2];
        System.arraycopy(respData, offset + 2, kp, 0, size - 2);
	}
	
	public byte[] getKeyCalc() {
		return kp;
	}

	public String getFunction() {
		return "生成密钥";
	}
	
	public byte[] getRespCode() {
		return RESPCODE;
	}
}
