/*
 * Runs one MAC round trip through SJY49Service. It generates a MAC over a fresh 16-byte buffer
 * with key block 0 and algorithm 0x02, then verifies that MAC against the same inputs and prints
 * the result.
 */
package com.zentafen.emengine;

import com.zentafen.emengine.impl.testengine;

public class SJY49Test {

	public static void main(String[] args) throws EMException {
		byte KeyBlock = 0;
		byte Arith = 0x02;
		byte[] WKCrypt = new byte[8];
		byte[] PlainData = new byte[16];
		
		byte[] macBs = SJY49Service.HSMGenerateMAC(KeyBlock, Arith, 8, 16, WKCrypt, PlainData);
		testengine.trace(macBs);
		boolean verMac = SJY49Service.HSMMacVerify(KeyBlock, Arith, 8, 16, macBs, WKCrypt, PlainData);
		System.out.println(verMac);
	}

}
