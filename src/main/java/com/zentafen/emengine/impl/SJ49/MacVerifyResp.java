/*
 * Reports success once decode() has passed its checks. A nonzero status throws before decodeData
 * runs, so a failure surfaces as an exception, and getMacVerifyResult() returns false only before
 * a successful decode.
 */
package com.zentafen.emengine.impl.SJ49;

/*
=S_MAC_VERIFY_MAC_GERTATE_CHECK_RESP
*/
public class MacVerifyResp extends BaseResp {
	public static final byte[] RESPCODE = {'X',(byte) 0xB7};
	private byte[] kp = null;
	
	protected void decodeData(byte[] respData, int offset, int size) {
		kp = new byte[1];
	}
	
	public boolean getMacVerifyResult() {
		if (kp!=null) {
			return true;
		}
		return false;
	}


	public String getFunction() {
		return "验证MAC";
	}

	public byte[] getRespCode() {
		return RESPCODE;
	}
}
