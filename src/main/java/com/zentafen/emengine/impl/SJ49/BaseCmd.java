/*
 * Builds the byte frame for one device command: encode() writes the 2-byte code from getCmdCode(),
 * then 12 filler bytes of 0x09, then the body from encodeData(). HsmSockConnection.send then adds
 * a length prefix in front of this frame.
 */
package com.zentafen.emengine.impl.SJ49;

import java.nio.ByteBuffer;

public abstract class BaseCmd {

    public static final int MAX_CMD_DATA_SIZE = 4096;

    public byte[] encode() {
        byte[] data = encodeData();
        // A 2-byte body gives 2 + 8 + 4 + 2 = 16 bytes, and the buffer is sized exactly to that.
        int packSize = 2  //指令代码
                + 8   //填充字节
                + 4   //填充字节
                + data.length;
        ByteBuffer cmd = ByteBuffer.allocate(packSize);
        byte[] cmdCode = this.getCmdCode();
        //报文头
        cmd.put(cmdCode);  //命令码
        cmd.put(new byte[]{0x09, 0x09, 0x09, 0x09, 0x09, 0x09, 0x09, 0x09});
        cmd.put(new byte[]{0x09, 0x09, 0x09, 0x09});
        //数据体
        cmd.put(data);

        return cmd.array();
    }

    protected abstract byte[] encodeData();

    public abstract byte[] getCmdCode();

    public abstract String getFunction();
}
