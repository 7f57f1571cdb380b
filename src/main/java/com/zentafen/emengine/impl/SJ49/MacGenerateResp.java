/*
 * Copies the whole body of the MAC generation response into kp, which getKeyCalc() returns.
 */
package com.zentafen.emengine.impl.SJ49;

/*
=S_MAC_GENERATE_MAC_GERTATE_RESP
*/
public class MacGenerateResp extends BaseResp {
	public static final byte[] RESPCODE = {'X',(byte) 0xB5};
	private byte[] kp = null;
	
	protected void decodeData(byte[] respData, int offset, int size) {
		kp = new byte[size];
		System.arraycopy(respData, offset, kp, 0, size);
	}
	
	public byte[] getKeyCalc() {
		return kp;
	}

	public String getFunction() {
		return "计算MAC";
	}

	public byte[] getRespCode() {
		return RESPCODE;
	}
}
