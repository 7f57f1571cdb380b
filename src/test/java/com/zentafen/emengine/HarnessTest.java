/*
 * Runs the SJY49Service facade and the SJY49Test, EngineTest and testengine console programs
 * against the stub set up before the class, and matches their printed output with regular
 * expressions.
 */
package com.zentafen.emengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallanex.nfc.jnkyem.EngineTest;
import com.zentafen.emengine.impl.testengine;
import com.zentafen.emengine.stub.HsmStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The harnesses and SJY49Service use port 5000, so the stand-in runs there; the address comes from
 * HSM_IP and from ./hsm.properties in the tests' working folder.
 */
public class HarnessTest {
	/**
	 * (?s) lets the dot cross newlines, so this matches any text between the fixed parts.
	 */
	private static final String ANY = "(?s).*";

	@BeforeClass
	public static void startHsm() throws Exception {
		new HsmStub(5000).start();
		System.setProperty("HSM_IP", "127.0.0.1");
		Files.write(Paths.get("hsm.properties"), "HSM_HOST=127.0.0.1\nHSM_PORT=5000\nHSM_TIMEOUT=5000\n".getBytes());
	}

	interface Harness {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for a UTF-8 buffer and restores the original in finally, even when the
	 * harness throws.
	 */
	private static String output(Harness harness) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			harness.run();
		} finally {
			System.setOut(out);
		}
		// Dropping \r lets the patterns, which use \n alone, match either line ending.
		return printed.toString("UTF-8").replace("\r", "");
	}

	@Test
	public void serviceRunsFromHsmProperties() throws Exception {
		byte[] kek = SJY49Service.HSMGenerateKEK((byte) 1, 16);
		assertEquals(32, kek.length);
		// The last 16 of the 32 KEK bytes are passed as the wrapped KEK, and the first 8 of the 16
		// WK bytes serve as the MAC key.
		byte[] wk = SJY49Service.HSMGenerateWK((byte) 1, 8, (byte) 2, 16, Arrays.copyOfRange(kek, 16, 32));
		assertEquals(16, wk.length);
		byte[] wkUnderLMK = Arrays.copyOf(wk, 8);
		byte[] data = "SJY49".getBytes();
		byte[] mac = SJY49Service.HSMGenerateMAC((byte) 1, (byte) 2, 8, data.length, wkUnderLMK, data);
		assertTrue(SJY49Service.HSMMacVerify((byte) 1, (byte) 2, 8, data.length, mac, wkUnderLMK, data));
	}

	/** The service class is loaded anew while ./hsm.properties is missing. */
	@Test
	public void serviceWithoutHsmPropertiesThrowsEMException() throws Exception {
		Path cfg = Paths.get("hsm.properties");
		byte[] written = Files.readAllBytes(cfg);
		Files.delete(cfg);
		URL classes = SJY49Service.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent keeps the loader from delegating to the already loaded class, so the class
		// is initialized again without hsm.properties. The failure arrives inside
		// InvocationTargetException and is compared by class name, since the class comes from
		// another loader.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
			loader.loadClass(SJY49Service.class.getName()).getMethod("HSMGenerateKEK", byte.class, int.class)
					.invoke(null, (byte) 0, 16);
			fail();
		} catch (InvocationTargetException e) {
			assertEquals(EMException.class.getName(), e.getCause().getClass().getName());
		} finally {
			Files.write(cfg, written);
		}
	}

	@Test
	public void sjy49TestPrintsMacAndTrue() throws Exception {
		String printed = output(() -> SJY49Test.main(new String[0]));
		// Eight hex bytes on one line, then true.
		assertTrue(printed, printed.matches("([0-9A-F]{2} ){8}\ntrue\n"));
	}

	@Test
	public void engineTestPrintsKeysMacAndZero() throws Exception {
		String printed = output(() -> EngineTest.main(new String[0]));
		String key16 = "([0-9A-F]{2} ){16}\n";
		// Two 16-byte keys and 0, twice, then an 8-byte MAC, then a final 0, with any text in
		// between.
		assertTrue(printed, printed.matches(ANY + key16 + key16 + "0\n" + ANY + key16 + key16 + "0\n" + ANY
				+ "\n([0-9A-F]{2} ){8}\n" + ANY + "\n0\n"));
	}

	@Test
	public void testengineTimesMacVerify() throws Exception {
		String printed = output(() -> {
			testengine harness = new testengine();
			harness.start();
			harness.join();
		});
		// Two loopback addresses, then ok, no or an error code, then a number on the last line.
		assertTrue(printed, printed.matches("127.0.0.1\n127.0.0.1\n" + ANY + "\n(ok|no|error: -?\\d+)\n\\d+\n"));
	}
}
