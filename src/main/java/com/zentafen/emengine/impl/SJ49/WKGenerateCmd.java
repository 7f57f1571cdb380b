/*
 * Builds the body of the working-key generation command (code 'X', 0xB2): key block, working-key
 * length, key type, KEK length, then the encrypted KEK.
 */
package com.zentafen.emengine.impl.SJ49;

import com.zentafen.emengine.util.ByteVector;

import java.nio.ByteBuffer;

public class WKGenerateCmd extends BaseCmd {
	public static final byte[] CMDCODE = { 'X', (byte) 0xB2 };

	private byte Key_Block;
	private int WK_Len;
	private byte WK_Type;
	private int KEK_Len;
	private byte[] KEK_Crypt;

	public WKGenerateCmd(byte Key_Block, int WK_Len, byte WK_Type, int KEK_Len, byte[] KEK_Crypt) {
		this.Key_Block = Key_Block;
		this.WK_Len = WK_Len;
		this.WK_Type = WK_Type;
		this.KEK_Len = KEK_Len;
		this.KEK_Crypt = KEK_Crypt;
	}
	
	public byte[] getCmdCode() {
		return CMDCODE;
	}

	public String getFunction() {
		return "生成工作密钥";
	}

	protected byte[] encodeData() {
		ByteVector cmdData = new ByteVector(ByteBuffer.allocate(MAX_CMD_DATA_SIZE));
		cmdData.put(Key_Block);
		// Both lengths are truncated to their low byte; for example, a length of 16 is sent as
		// 0x10.
		cmdData.put((byte) (WK_Len & 0xFF));
		cmdData.put(WK_Type);
		cmdData.put((byte) (KEK_Len & 0xff));
		cmdData.put(KEK_Crypt);
		return cmdData.array();
	}
}
