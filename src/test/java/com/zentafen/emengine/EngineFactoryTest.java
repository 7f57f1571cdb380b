package com.zentafen.emengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentafen.emengine.stub.HsmStub;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineFactoryTest {
	private static HsmStub hsm;
	private static int deadPort;

	@BeforeClass
	public static void startHsm() throws Exception {
		hsm = new HsmStub(0);
		hsm.start();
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
		assertEquals(32, engine(deadPort, hsm.getPort()).HSMGenerateKEK((byte) 0, 16).length);
		final Engine down = engine(deadPort, deadPort);
		assertFails(-1, "取加密机SOCKET连接失败", () -> down.HSMGenerateKEK((byte) 0, 16));
	}

	@Test
	public void deviceStatusBecomesEMException() throws Exception {
		final Engine engine = engine(hsm.getPort(), hsm.getPort());
		assertFails(0x01, ErrorCode.SJY49GetErr((byte) 0x01), () -> engine.HSMGenerateKEK((byte) 0, 10));
		assertFails(0x23, ErrorCode.SJY49GetErr((byte) 0x23), () -> engine.KeyCalc((byte) 0, (byte) 3, 8, 8, new byte[8], new byte[8]));
	}

	@Test
	public void keyBlockOutsideZeroToSevenIsRefusedBeforeConnecting() throws Exception {
		final Engine down = engine(deadPort, deadPort);
		assertFails(21, "密钥区号错误", () -> down.HSMGenerateKEK((byte) 8, 16));
		assertFails(21, "密钥区号错误", () -> down.HSMGenerateWK((byte) -1, 16, (byte) 2, 16, new byte[16]));
		assertFails(-1, "密钥区号错误", () -> down.KeyCalc((byte) 8, (byte) 2, 8, 8, new byte[8], new byte[8]));
		assertFails(-1, "密钥区号错误", () -> down.MacVerify((byte) 8, (byte) 2, 8, 8, new byte[8], new byte[8], new byte[8]));
	}

	@Test
	public void unsupportedEngineType() throws Exception {
		final InitParams params = new InitParams();
		params.setEMType(9);
		assertFails(ErrorCode.KE_EM_UnSupportDevice, "无效的加密机类型: 9", () -> EngineFactory.getEngine(params));
		assertEquals("-14001:不支持的加密设备", ErrorCode.getErrorDesc(ErrorCode.KE_EM_UnSupportDevice));
	}
}
