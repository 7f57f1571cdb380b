/*
 * Wraps one TCP socket to the device and exchanges framed messages over it. send() writes a 2-byte
 * big-endian length followed by the encoded command. recv() reads the 2-byte length, then exactly
 * that many bytes, and passes them to resp.decode. Any write or read failure closes the connection
 * and throws EMException with COMM_ERR.
 */
package com.zentafen.emengine.impl.SJ49;

import com.zentafen.BatchUtil;
import com.zentafen.emengine.EMException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HsmSockConnection {
	private static final Log log = LogFactory.getLog(HsmSockConnection.class);
	public static final int DEFAULT_SOCKET_TIMEOUT = 15000;
	public static final int COMM_ERR = -100;
	public static final int MAX_SOCK_SEND_SIZE  = 512;
	public static final int MAX_SOCK_RECV_SIZE  = 512;
	private byte[] sendBuffer = new byte[MAX_SOCK_SEND_SIZE];
	private byte[] recvBuffer = new byte[MAX_SOCK_RECV_SIZE];
	private Socket socket = null;
	private String host = null;
	private int port = 0;
	public String poolname = null;
	private int timeout = DEFAULT_SOCKET_TIMEOUT;
	private InputStream is = null;
	private OutputStream os = null;
	private boolean isClosed = false;
	
	public HsmSockConnection(String host,int port) throws Exception {
		this.host = host;
		this.port = port;
		socket = new Socket();
		// The connect attempt waits at most 2000 ms; after connecting, each read blocks for at
		// most 15000 ms.
		socket.connect(new InetSocketAddress(host,port),2000);
		socket.setSoTimeout(timeout);
		is = socket.getInputStream();
		os = socket.getOutputStream();
	}
	
	public void close() {
		try {
			if(is!=null) {
				is.close();
			}
			if(os!=null) {
				os.flush();
				os.close();
			}
			socket.close();
		} catch (Exception e) {
		}
		isClosed = true;		
	}
	
	public boolean isClosed() {
    	return isClosed;
    }
    public boolean isConnected(){
    	try {
    		Socket socket1 = new Socket();
			// The check opens a separate probe socket with a 2 ms connect timeout. If the probe
			// fails, it closes the main socket but leaves isClosed unchanged.
			socket1.connect(new InetSocketAddress(host,port),2);
    		socket1.close();
    		return true;		
    	} catch (Exception e) {
    		try {
				if (socket != null)
					socket.close();
			} catch (Exception e1) {
			}
    		return false;
    	}
    }
	
	public void send(BaseCmd cmd) throws Exception {
		
		byte[] data = cmd.encode();
		short cmdSize = (short)data.length;
		//前2个字节为指令长度
		sendBuffer[0] = (byte)(cmdSize>>8 &0xff);
		sendBuffer[1] = (byte)(cmdSize&0xff);
		// The frame must fit in the remaining 510 bytes of the 512-byte buffer, otherwise
		// arraycopy throws.
		System.arraycopy(data, 0, sendBuffer, 2, cmdSize);
		log.info("加密机指令长度为(16进制):"+Integer.toHexString(cmdSize));
		if (log.isDebugEnabled()) {
			BatchUtil.trace(sendBuffer);
		}
		send(sendBuffer, 0, 2 + cmdSize);
	}
	
	private void send(byte[] data,int off,int len) throws Exception {
		try {
			os.write(data, off, len);
		}
		catch(Exception e) {
			close();
			throw new EMException("与加密机发送通讯失败", COMM_ERR);
		}
	}
	
	public void recv(BaseResp resp) throws Exception {

		int len = recv(recvBuffer,0,2);

		// A single read may return only the first length byte, so the second byte is read
		// separately.
		if(len == 1 ){
			len = recv(recvBuffer,1,1);
		}

		short respSize = ByteBuffer.wrap(recvBuffer, 0, 2).getShort();
		if (respSize <= 0 || respSize > recvBuffer.length) {
			close();
			throw new EMException("与加密机接收通讯失败", COMM_ERR);
		}

		// The loop reads the body from index 0 and overwrites the length prefix. It continues
		// until respSize bytes have arrived, because each read may return fewer.
		for(int offset =0;offset < respSize;){
			len = recv(recvBuffer, offset, respSize - offset);
			offset += len;
		}

		if (log.isDebugEnabled()) {
			BatchUtil.trace(recvBuffer);
		}

		resp.decode(recvBuffer,0,respSize);
		
	}
	
	private int recv(byte[] buffer,int off,int size) throws Exception {
	             
		int len = 0;
		// A read exception, including a read timeout, is swallowed and leaves len at 0, so it ends
		// in the same close-and-throw path as end of stream.
		try {
			len = is.read(buffer, off, size);
		}catch(Exception e){
			
		}
		if(len == 0 || len == -1) {
		    close();
			throw new EMException("与加密机接收通讯失败", COMM_ERR);
		}
		
		return len;
	}
	

	
}
