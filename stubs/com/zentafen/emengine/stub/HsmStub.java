/*
 * Stand-in for the SJY49 HSM (a device, not rebuilt here). It is no part of the library: it lets the
 * library's code run on this machine. It listens on 127.0.0.1 and answers the four commands the
 * library sends (X B0 KEK, X B2 WK, X B4 MAC, X B6 MAC verify) with keys it makes and DES/DESede
 * ECB and CBC-MAC from the JDK. One random LMK per key block 0-7 is made at start.
 *
 * Run by hand: java stubs/com/zentafen/emengine/stub/HsmStub.java [port]   (port 5000 by default)
 */
package com.zentafen.emengine.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HsmStub extends Thread {
	private final ServerSocket server;
	private final SecureRandom random = new SecureRandom();
	private final byte[][] lmk = new byte[8][];

	public HsmStub(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		for (int i = 0; i < lmk.length; i++)
			lmk[i] = randomBytes(16);
		setDaemon(true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		HsmStub hsm = new HsmStub(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
		System.out.println("SJY49 HSM stand-in on 127.0.0.1:" + hsm.getPort());
		hsm.run();
	}

	/** Accepts connections, each served on its own thread. */
	public void run() {
		while (true) {
			try {
				final Socket socket = server.accept();
				Thread conn = new Thread() {
					public void run() {
						serve(socket);
					}
				};
				conn.setDaemon(true);
				conn.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Frames both ways: 2-byte big-endian length, then the frame; many frames a connection. */
	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				byte[] answer = answer(frame);
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		} catch (Exception e) {
			// 连接结束
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Request: 2-byte command code, 12 filler bytes, body. Answer: 2-byte answer code, 8 bytes,
	 * status byte, then the body when the status is 0.
	 */
	private byte[] answer(byte[] frame) throws Exception {
		int code = frame.length < 14 ? 0 : frame[1] & 0xff;
		byte[] body = frame.length < 14 ? new byte[0] : Arrays.copyOfRange(frame, 14, frame.length);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		int status;
		if (body.length < 2)
			status = 0x02;
		else if (body[0] < 0 || body[0] >= lmk.length)
			status = 0x15;
		else
			status = execute(code, body, lmk[body[0]], result);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write('X');
		answer.write(code + 1);
		answer.write(new byte[8]);
		answer.write(status);
		if (status == 0)
			answer.write(result.toByteArray());
		return answer.toByteArray();
	}

	/** Returns the status byte; on 0 the answer body is in result. */
	private int execute(int code, byte[] body, byte[] blockLmk, ByteArrayOutputStream result) throws Exception {
		switch (code) {
		case 0xB0: // key block, KEK length
			if (body.length != 2)
				return 0x02;
			if (!isKeyLength(body[1]))
				return 0x01;
			byte[] kek = randomBytes(body[1]);
			result.write(new byte[] { 0, body[1] });
			result.write(kek);
			result.write(ecb(Cipher.ENCRYPT_MODE, blockLmk, kek));
			return 0;
		case 0xB2: // key block, WK length, WK type, KEK length, KEK under LMK
			if (body.length < 4 || body.length != 4 + (body[3] & 0xff))
				return 0x02;
			if (!isKeyLength(body[1]) || !isKeyLength(body[3]))
				return 0x01;
			byte[] wk = randomBytes(body[1]);
			byte[] kekPlain = ecb(Cipher.DECRYPT_MODE, blockLmk, Arrays.copyOfRange(body, 4, body.length));
			result.write(new byte[] { 0, body[1] });
			result.write(ecb(Cipher.ENCRYPT_MODE, blockLmk, wk));
			result.write(ecb(Cipher.ENCRYPT_MODE, kekPlain, wk));
			return 0;
		case 0xB4: // key block, algorithm, WK length, 2-byte data length, WK under LMK, data
		case 0xB6: // the same, with the 8-byte MAC after the data length
			int macLen = code == 0xB6 ? 8 : 0;
			if (body.length < 5)
				return 0x02;
			int wkLen = body[2] & 0xff;
			int dataLen = (body[3] & 0xff) << 8 | body[4] & 0xff;
			int wkAt = 5 + macLen;
			if (body.length != wkAt + wkLen + dataLen)
				return 0x02;
			if (!isKeyLength(wkLen))
				return 0x01;
			if (body[1] != 0x02)
				return 0x23;
			byte[] mac = cbcMac(ecb(Cipher.DECRYPT_MODE, blockLmk, Arrays.copyOfRange(body, wkAt, wkAt + wkLen)),
					Arrays.copyOfRange(body, wkAt + wkLen, body.length));
			if (code == 0xB4) {
				result.write(mac);
				return 0;
			}
			return Arrays.equals(mac, Arrays.copyOfRange(body, 5, wkAt)) ? 0 : 0x14;
		default:
			return 0x01;
		}
	}

	private static boolean isKeyLength(int len) {
		return len == 8 || len == 16 || len == 24;
	}

	private byte[] randomBytes(int len) {
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		return bytes;
	}

	/** DES for an 8-byte key, triple DES for a 16- or 24-byte one (16 bytes: K1 K2 K1). */
	private static Cipher cipher(String mode, int opmode, byte[] key) throws Exception {
		if (key.length == 16) {
			byte[] k1k2k1 = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k1k2k1, 16, 8);
			key = k1k2k1;
		}
		String alg = key.length == 8 ? "DES" : "DESede";
		Cipher c = Cipher.getInstance(alg + "/" + mode + "/NoPadding");
		if ("CBC".equals(mode))
			c.init(opmode, new SecretKeySpec(key, alg), new IvParameterSpec(new byte[8]));
		else
			c.init(opmode, new SecretKeySpec(key, alg));
		return c;
	}

	/** ECB encryption or decryption of whole 8-byte blocks. */
	public static byte[] ecb(int opmode, byte[] key, byte[] data) throws Exception {
		return cipher("ECB", opmode, key).doFinal(data);
	}

	/** CBC-MAC: zero IV, data padded with zeros to a multiple of 8, the last block. */
	public static byte[] cbcMac(byte[] key, byte[] data) throws Exception {
		byte[] padded = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
		byte[] out = cipher("CBC", Cipher.ENCRYPT_MODE, key).doFinal(padded);
		return Arrays.copyOfRange(out, out.length - 8, out.length);
	}
}
