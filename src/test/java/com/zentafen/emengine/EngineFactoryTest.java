/*
 * Tests EngineFactory.getEngine and the Engine it returns, using a shared HsmStub, a port with no
 * listener and a one-connection socket device. engine() builds InitParams with loopback master and
 * backup addresses. assertFails checks an EMException's code and that its message contains the
 * given text.
 */
package com.zentafen.emengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentafen.emengine.stub.HsmStub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineFactoryTest {
	private static HsmStub hsm;
	private static int deadPort;

	@BeforeClass
	public static void startHsm() throws Exception {
		hsm = new HsmStub(0);
		hsm.start();
		// Binding port 0 and then closing the socket leaves a port number with no listener, so
		// connections to it are refused.
		ServerSocket closed = new ServerSocket(0);
		deadPort = closed.getLocalPort();
		closed.close();
	}

	private static Engine engine(int masterPort, int backPort) throws EMException {
		InitParams params = new InitParams();
		params.setEMMasterIp("127.0.0.1");
		params.setEMMasterPort(masterPort);
		params.setEMBackIp("127.0.0.1");
		params.setEMBackPort(backPort);
		return EngineFactory.getEngine(params);
	}

	private static void assertFails(int code, String text, Call call) {
		try {
			call.run();
			fail();
		} catch (EMException e) {
			assertEquals(code, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}

	interface Call {
		void run() throws EMException;
	}

	@Test
	public void backupServesWhenMasterIsDown() throws Exception {
		// The master is refused and the backup answers; a 16-byte KEK request yields 32 bytes.
		assertEquals(32, engine(deadPort, hsm.getPort()).HSMGenerateKEK((byte) 0, 16).length);
		final Engine down = engine(deadPort, deadPort);
		// With both addresses refused, the code is -1.
		assertFails(-1, "取加密机SOCKET连接失败", () -> down.HSMGenerateKEK((byte) 0, 16));
	}

	/** A device that takes one connection and then no more, and answers every KEK request on it. */
	@Test
	public void anotherEngineWithTheSameAddressesKeepsThePooledConnection() throws Exception {
		// The listener closes after its first accept. The second call on first can therefore only
		// succeed if building another Engine for the same addresses leaves first's connection in
		// use.
		final ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread answer = new Thread(() -> {
			try (Socket socket = device.accept()) {
				device.close();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				while (true) {
					in.readFully(new byte[in.readUnsignedShort()]);
					out.writeShort(15);
					// Status 0 at offset 10 and body 0 2 7 7; the call returns 2 bytes.
					out.write(new byte[] { 'X', (byte) 0xB1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 7, 7 });
				}
			} catch (Exception e) {
			}
		});
		answer.setDaemon(true);
		answer.start();
		Engine first = engine(device.getLocalPort(), device.getLocalPort());
		assertEquals(2, first.HSMGenerateKEK((byte) 0, 1).length);
		engine(device.getLocalPort(), device.getLocalPort());
		assertEquals(2, first.HSMGenerateKEK((byte) 0, 1).length);
	}

	@Test
	public void deviceStatusBecomesEMException() throws Exception {
		final Engine engine = engine(hsm.getPort(), hsm.getPort());
		// KEK length 10 draws stub status 0x01, and 3 as KeyCalc's second argument draws 0x23.
		// Each status becomes the EMException code, and the message holds the SJY49GetErr text for
		// that byte.
		assertFails(0x01, ErrorCode.SJY49GetErr((byte) 0x01), () -> engine.HSMGenerateKEK((byte) 0, 10));
		assertFails(0x23, ErrorCode.SJY49GetErr((byte) 0x23), () -> engine.KeyCalc((byte) 0, (byte) 3, 8, 8, new byte[8], new byte[8]));
	}

	@Test
	public void keyBlockOutsideZeroToSevenIsRefusedBeforeConnecting() throws Exception {
		final Engine down = engine(deadPort, deadPort);
		// Both ports are dead, so the range check must run before connecting. The generation calls
		// report code 21, while KeyCalc and MacVerify report -1.
		assertFails(21, "密钥区号错误", () -> down.HSMGenerateKEK((byte) 8, 16));
		assertFails(21, "密钥区号错误", () -> down.HSMGenerateWK((byte) -1, 16, (byte) 2, 16, new byte[16]));
		assertFails(-1, "密钥区号错误", () -> down.KeyCalc((byte) 8, (byte) 2, 8, 8, new byte[8], new byte[8]));
		assertFails(-1, "密钥区号错误", () -> down.MacVerify((byte) 8, (byte) 2, 8, 8, new byte[8], new byte[8], new byte[8]));
	}

	@Test
	public void unsupportedEngineType() throws Exception {
		final InitParams params = new InitParams();
		params.setEMType(9);
		// Type 9 is refused with KE_EM_UnSupportDevice, and getErrorDesc puts the code and a colon
		// before the description.
		assertFails(ErrorCode.KE_EM_UnSupportDevice, "无效的加密机类型: 9", () -> EngineFactory.getEngine(params));
		assertEquals("-14001:不支持的加密设备", ErrorCode.getErrorDesc(ErrorCode.KE_EM_UnSupportDevice));
	}
}
