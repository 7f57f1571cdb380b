/*
 * Builds the body of the KEK generation command (code 'X', 0xB0): the key block byte followed by
 * the KEK length.
 */
package com.zentafen.emengine.impl.SJ49;

import com.zentafen.emengine.util.ByteVector;

import java.nio.ByteBuffer;

/*
=S_KEK_GENRATE_REQ
-KEY_BLOCK
-KEK_LEN
 */
public class KEKGenerateCmd extends BaseCmd {
	public static final byte[] CMDCODE = { 'X', (byte) 0xB0 };
	private byte Key_Block;
	private int KEK_Len;

	public KEKGenerateCmd(byte Key_Block, int KEK_Len) {
		this.Key_Block = Key_Block;
		this.KEK_Len = KEK_Len;
	}
	
	protected byte[] encodeData() {
		ByteVector cmdData = new ByteVector(ByteBuffer.allocate(MAX_CMD_DATA_SIZE));
		cmdData.put(Key_Block);
		// Only the low byte of the length is sent; for example, 16 becomes 0x10 and 256 becomes
		// 0x00.
		cmdData.put((byte) (KEK_Len & 0xFF));
		return cmdData.array();
	}
	
	public byte[] getCmdCode() {
		return CMDCODE;
	}

	public String getFunction() {
		return "生成KEK密钥";
	}
}
