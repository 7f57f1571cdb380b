/*
 * Tests EngineClientImpl against a shared HsmStub and against a hand-written socket device. The
 * calls covered are KEK and working-key generation, MAC generation and checking, the need for a
 * key block, how device statuses are mapped, and reading sjy49.cfg in the no-argument constructor.
 * Results are read through EngineResult's getRecode and its key and MAC getters.
 */
package com.dallanex.nfc.jnkyem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentafen.emengine.stub.HsmStub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineClientImplTest {
	private static HsmStub hsm;
	private static final byte[] DATA = "0123456789ABCDEFGHIJ".getBytes();

	/**
	 * One stub started before the class serves every test that connects to hsm; it binds a free
	 * loopback port.
	 */
	@BeforeClass
	public static void startHsm() throws Exception {
		hsm = new HsmStub(0);
		hsm.start();
	}

	private static EngineClientImpl client() throws Exception {
		EngineClientImpl client = new EngineClientImpl("127.0.0.1", hsm.getPort());
		// Selects key block 0. Without this call each request answers KEY_BLOCK, as
		// everyCallNeedsABlockUntilRelease shows.
		client.HSMSetBlock(0);
		return client;
	}

	@Test
	public void generateKEK() throws Exception {
		EngineResult kek = client().HSMGenerateKEK(8);
		assertEquals(0, kek.getRecode());
		assertEquals(8, kek.getKeyUndKEK().length);
		assertEquals(8, kek.getKeyUndLMK().length);
		// A length of 12 is outside 8, 16 and 24 and comes back as ERR_DATALEN.
		assertEquals(EngineResult.ERR_DATALEN, client().HSMGenerateKEK(12).getRecode());
	}

	@Test
	public void workingKeyUnderKEKIsTheKeyOfTheMac() throws Exception {
		EngineClientImpl client = client();
		EngineResult kek = client.HSMGenerateKEK(16);
		EngineResult wk = client.HSMGenerateWorkingKey(16, 2, 16, kek.getKeyUndLMK());
		assertEquals(0, wk.getRecode());
		assertEquals(16, wk.getKeyUndLMK().length);
		// Decrypting the KEK-wrapped working key with the plain KEK gives the plain working key. A
		// CBC-MAC computed locally with it must then equal the device's MAC, which was made from
		// the LMK-wrapped copy.
		byte[] plainWK = HsmStub.ecb(Cipher.DECRYPT_MODE, kek.getKeyUndKEK(), wk.getKeyUndKEK());
		byte[] mac = client.HSMGenerateMac(16, 2, wk.getKeyUndLMK(), DATA.length, DATA).getMac();
		assertArrayEquals(HsmStub.cbcMac(plainWK, DATA), mac);

		// Type 4, and 8 in place of 16 in the third argument, are refused with ERR_KEYTYPE and
		// ERR_KEYLEN.
		assertEquals(EngineResult.ERR_KEYTYPE, client.HSMGenerateWorkingKey(16, 4, 16, kek.getKeyUndLMK()).getRecode());
		assertEquals(EngineResult.ERR_KEYLEN, client.HSMGenerateWorkingKey(16, 2, 8, kek.getKeyUndLMK()).getRecode());
	}

	@Test
	public void generateMac() throws Exception {
		EngineClientImpl client = client();
		byte[] wk = client.HSMGenerateWorkingKey(8, 3, 8, client.HSMGenerateKEK(8).getKeyUndLMK()).getKeyUndLMK();
		EngineResult mac = client.HSMGenerateMac(8, 2, wk, DATA.length, DATA);
		assertEquals(0, mac.getRecode());
		assertEquals(8, mac.getMac().length);
		// The same key and data give the same MAC, and changing the last data byte gives a
		// different one.
		assertArrayEquals(mac.getMac(), client.HSMGenerateMac(8, 2, wk, DATA.length, DATA).getMac());
		byte[] other = "0123456789ABCDEFGHIK".getBytes();
		assertFalse(Arrays.equals(mac.getMac(), client.HSMGenerateMac(8, 2, wk, other.length, other).getMac()));
		// Changing the second argument from 2 to 1 gives ERR_KEYTYPE.
		assertEquals(EngineResult.ERR_KEYTYPE, client.HSMGenerateMac(8, 1, wk, DATA.length, DATA).getRecode());
	}

	@Test
	public void verifyMac() throws Exception {
		EngineClientImpl client = client();
		byte[] wk = client.HSMGenerateWorkingKey(16, 3, 16, client.HSMGenerateKEK(16).getKeyUndLMK()).getKeyUndLMK();
		byte[] mac = client.HSMGenerateMac(16, 2, wk, DATA.length, DATA).getMac();
		assertEquals(0, client.HSMVerifyMac(16, 2, wk, mac, DATA.length, DATA).getRecode());

		byte[] other = DATA.clone();
		other[0] ^= 1;
		// 0x14 is the stub's mismatch status, passed through unchanged whether a data bit or a MAC
		// bit was flipped.
		assertEquals(0x14, client.HSMVerifyMac(16, 2, wk, mac, other.length, other).getRecode());
		byte[] otherMac = mac.clone();
		otherMac[7] ^= 1;
		assertEquals(0x14, client.HSMVerifyMac(16, 2, wk, otherMac, DATA.length, DATA).getRecode());
		// A 7-byte MAC is refused with ERR_MCALEN.
		assertEquals(EngineResult.ERR_MCALEN, client.HSMVerifyMac(16, 2, wk, new byte[7], DATA.length, DATA).getRecode());
	}

	@Test
	public void everyCallNeedsABlockUntilRelease() throws Exception {
		EngineClientImpl client = new EngineClientImpl("127.0.0.1", hsm.getPort());
		// A fresh client has no block selected, and release() clears the selected one, so all four
		// kinds of request then answer KEY_BLOCK.
		assertEquals(EngineResult.KEY_BLOCK, client.HSMGenerateKEK(16).getRecode());
		client.HSMSetBlock(0);
		byte[] kek = client.HSMGenerateKEK(16).getKeyUndLMK();
		client.release();
		assertEquals(EngineResult.KEY_BLOCK, client.HSMGenerateKEK(16).getRecode());
		assertEquals(EngineResult.KEY_BLOCK, client.HSMGenerateWorkingKey(16, 2, 16, kek).getRecode());
		assertEquals(EngineResult.KEY_BLOCK, client.HSMGenerateMac(16, 2, kek, DATA.length, DATA).getRecode());
		assertEquals(EngineResult.KEY_BLOCK, client.HSMVerifyMac(16, 2, kek, new byte[8], DATA.length, DATA).getRecode());
	}

	/** A device that answers two KEK requests with status 0x0A, then 0x01. */
	@Test
	public void keyNotExistIsMappedAndOtherStatusesPassThrough() throws Exception {
		// Loopback listener with a backlog of 1. For each length-prefixed request, the thread
		// replies with an 11-byte frame: answer code X B1, eight filler bytes and the status, with
		// no body.
		final ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread answer = new Thread() {
			public void run() {
				try {
					Socket socket = device.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					for (byte status : new byte[] { 0x0A, 0x01 }) {
						in.readFully(new byte[in.readUnsignedShort()]);
						out.writeShort(11);
						out.write(new byte[] { 'X', (byte) 0xB1, 0, 0, 0, 0, 0, 0, 0, 0, status });
					}
				} catch (Exception e) {
				}
			}
		};
		answer.setDaemon(true);
		answer.start();
		EngineClientImpl client = new EngineClientImpl("127.0.0.1", device.getLocalPort());
		client.HSMSetBlock(0);
		// 0x0A is mapped to ERR_KEYNOTEXIST, while 0x01 comes back as 1 unchanged.
		assertEquals(EngineResult.ERR_KEYNOTEXIST, client.HSMGenerateKEK(16).getRecode());
		assertEquals(1, client.HSMGenerateKEK(16).getRecode());
		device.close();
	}

	@Test
	public void clientReadsSjy49CfgBesideTheClasses() throws Exception {
		// The file sits in the folder the EngineClientImpl classes load from. Its shipped bytes
		// are saved and written back in finally so that later runs still find it.
		File cfg = new File(new File(EngineClientImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "sjy49.cfg");
		byte[] shipped = Files.readAllBytes(cfg.toPath());
		try {
			cfg.delete();
			try {
				new EngineClientImpl();
				fail();
			} catch (Exception e) {
				// A missing file fails with a message that names sjy49.cfg.
				assertTrue(e.getMessage(), e.getMessage().contains("sjy49.cfg"));
			}
			// Both keys are present, but there is no [SJY49] header line, and construction fails
			// with a different message.
			Files.write(cfg.toPath(), ("HSM_IP=127.0.0.1\nHSM_PORT=" + hsm.getPort() + "\n").getBytes());
			try {
				new EngineClientImpl();
				fail();
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("\u884c\u6570\u9519\u8bef"));
			}
			// With a comment line and the [SJY49] header before the keys, construction succeeds
			// and reaches the shared stub.
			Files.write(cfg.toPath(), ("# test\n[SJY49]\nHSM_IP=127.0.0.1\nHSM_PORT=" + hsm.getPort() + "\n").getBytes());
			EngineClientImpl client = new EngineClientImpl();
			client.HSMSetBlock(0);
			assertEquals(0, client.HSMGenerateKEK(16).getRecode());
		} finally {
			Files.write(cfg.toPath(), shipped);
		}
	}
}
