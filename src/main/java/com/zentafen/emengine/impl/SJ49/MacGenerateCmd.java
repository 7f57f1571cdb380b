/*
 * Builds the body of the MAC generation command: key block, algorithm, working-key length, data
 * length, then the encrypted working key and the plaintext.
 */
package com.zentafen.emengine.impl.SJ49;

import com.zentafen.emengine.util.ByteVector;

import java.nio.ByteBuffer;

/*
=S_MAC_GENRATE_MAC_GNERATE_REQ
-KEY_BLOCK 密钥分组
-ALGROITHM 加密算法ID
-WKEY_LEN 工作密钥长度
-PLAIN_DATA_LEN 明文数据长度
-WKEY_CRYPT
-PLAIN_DATA 明文数据
*/
public class MacGenerateCmd extends BaseCmd {
	public static final byte[] CMDCODE = { 'X', (byte) 0xB4 };
	private byte Key_Block;
	private byte Arith;
	private int WK_Len;
	private int Data_Len;
	private byte[] WK_Crypt;
	private byte[] Plain_Data;
	
	public MacGenerateCmd(byte Key_Block, byte Arith, int WK_Len, int Data_Len, byte[] WK_Crypt, byte[] Plain_Data) {
		this.Key_Block = Key_Block;
		this.Arith = Arith;
		this.WK_Len = WK_Len;
		this.Data_Len = Data_Len;
		this.WK_Crypt = WK_Crypt;
		this.Plain_Data = Plain_Data;
	}
	
	protected byte[] encodeData() {
		ByteVector cmdData = new ByteVector(ByteBuffer.allocate(MAX_CMD_DATA_SIZE));
		cmdData.put(Key_Block);
		cmdData.put(Arith);
		cmdData.put((byte) (WK_Len & 0xff));
		// The data length is sent as 2 big-endian bytes; for example, 300 becomes 0x01 0x2C. Only
		// the low byte of WK_Len is sent.
		cmdData.put((byte) (Data_Len >> 8 & 0xff));
		cmdData.put((byte) (Data_Len & 0xff));
		// Both arrays are written as given; their lengths are not checked against WK_Len or
		// Data_Len.
		cmdData.put(WK_Crypt);
		cmdData.put(Plain_Data);
		return cmdData.array();
	}
	
	public byte[] getCmdCode() {
		return CMDCODE;
	}

	public String getFunction() {
		return "计算MAC";
	}
}
