/*
 * Builds the body of the MAC verify command: the same header fields as MAC generation, then the
 * MAC, the encrypted working key and the plaintext. The MAC is included only when its length is
 * exactly 8.
 */
package com.zentafen.emengine.impl.SJ49;

import com.zentafen.emengine.util.ByteVector;

import java.nio.ByteBuffer;

/*
=S_MAC_VERIFY_MAC_CHECK_REQ
-KEY_BLOCK 密钥分组
-ALGROITHM 加密算法ID
-WKEY_LEN 工作密钥长度
-PLAIN_DATA_LEN 明文数据长度
-MAC MAC值
-WKEY_CRYPT
-PLAIN_DATA 明文数据
*/
public class MacVerifyCmd extends BaseCmd {
	public static final byte[] CMDCODE = { 'X', (byte) 0xB6 };
	private byte Key_Block;
	private byte Arith;
	private int WK_Len;
	private int Data_Len;
	private byte[] MAC;
	private byte[] WK_Crypt;
	private byte[] Plain_Data;
	
	public MacVerifyCmd(byte Key_Block, byte Arith, int WK_Len, int Data_Len, 
						byte[] MAC, byte[] WK_Crypt, byte[] Plain_Data) {
		this.Key_Block = Key_Block;
		this.Arith = Arith;
		this.WK_Len = WK_Len;
		this.Data_Len = Data_Len;
		this.MAC = MAC;
		this.WK_Crypt = WK_Crypt;
		this.Plain_Data = Plain_Data;
	}
	
	protected byte[] encodeData() {
		ByteVector cmdData = new ByteVector(ByteBuffer.allocate(MAX_CMD_DATA_SIZE));
		cmdData.put(Key_Block);
		cmdData.put(Arith);
		cmdData.put((byte) (WK_Len & 0xff));
		// The data length is sent as 2 big-endian bytes, and only the low byte of WK_Len is sent.
		cmdData.put((byte) (Data_Len >> 8 & 0xff));
		cmdData.put((byte) (Data_Len & 0xff));

		// MAC must be non-null here, since its length is read.
		if(MAC.length == 8){//MAC长度不为8时不传入
			cmdData.put(MAC);
		}

		cmdData.put(WK_Crypt);
		cmdData.put(Plain_Data);
		return cmdData.array();
	}
	
	public byte[] getCmdCode() {
		return CMDCODE;
	}

	public String getFunction() {
		return "验证MAC";
	}
}
