/*
 * Drives each EngineClientImpl operation against a live module. Every helper builds a new client
 * from the HSM_IP system property, or a built-in default, and port 5000. It selects block 0, runs
 * one call, and prints or returns the outcome.
 */
package com.dallanex.nfc.jnkyem;

public class EngineTest {
	/**
	 * 生成密钥加密密钥
	 *@param KEKLen 密钥长度
	 *@return 成功返回0，否则返回错误码
	 *@throws Exception
	 */
	public static int HSMGenerateKEKTest(int KEKLen) 
	throws Exception {
		//创建加密机
		EngineClientImpl clientImpl = new EngineClientImpl(System.getProperty("HSM_IP", "192.168.1.87"), 5000);
		// Without this call the block stays -1 and the operation returns KEY_BLOCK without
		// reaching the module.
		clientImpl.HSMSetBlock(0);
		
		EngineResult engineResult = clientImpl.HSMGenerateKEK(KEKLen);
		
		if(engineResult.getRecode() == 0){
			// In a KEK result this slot holds the plain KEK, and the LMK slot holds its
			// ciphertext.
			byte[] undKEK = engineResult.getKeyUndKEK();
			trace(undKEK);
			byte[] undLMK = engineResult.getKeyUndLMK();
			trace(undLMK);
			return 0;
		}else{
			return engineResult.getRecode();
		}
	}
	
	/**
	 * 产生工作密钥
	 * @param iKeyLen
	 * @param iKeyType
	 * @param iKEKLen
	 * @param bKEKUndLMK
	 * @return 成功返回0，否则返回错误码
	 * @throws Exception
	 */
	public static int HSMGenerateWorkingKeyTest(int iKeyLen,int iKeyType, int iKEKLen, byte[] bKEKUndLMK) 
	throws Exception {
		EngineClientImpl clientImpl = new EngineClientImpl(System.getProperty("HSM_IP", "192.168.1.87"), 5000);
		clientImpl.HSMSetBlock(0);
		
		EngineResult engineResult = clientImpl.HSMGenerateWorkingKey(iKeyLen, iKeyType, iKEKLen, bKEKUndLMK);
		
		if(engineResult.getRecode() == 0){
			trace(engineResult.getKeyUndKEK());
			trace(engineResult.getKeyUndLMK());
			return 0;
		}else{
			return engineResult.getRecode();
		}
	}
	
	/**
	 * 生成MAC
	 * @param WKLen
	 * @param Arith
	 * @param WKCrypt
	 * @param DataLen
	 * @param PlainData
	 * @return 成功返回MAC，否则返回null
	 * @throws Exception
	 */
	public static byte[] HSMGenerateMacTest(int WKLen, int Arith, byte[] WKCrypt, int DataLen, byte[] PlainData) 
	throws Exception{
		//创建加密机
		EngineClientImpl clientImpl = new EngineClientImpl(System.getProperty("HSM_IP", "192.168.1.87"), 5000);
		
		clientImpl.HSMSetBlock(0);
	
		EngineResult engineResult = clientImpl.HSMGenerateMac(WKLen, Arith, WKCrypt, DataLen, PlainData);
		
		if(engineResult.getRecode() == 0){
			return engineResult.getMac();
		}
		
		return null;
	}
	
	/**
	 * 校验MAC
	 * @param WKLen
	 * @param Arith
	 * @param WKCrypt
	 * @param MAC
	 * @param DataLen
	 * @param PlainData
	 * @return 校验通过返回0，否则返回错误码
	 * @throws Exception
	 */
	public static int HSMVerifyMacTest(int WKLen, int Arith, byte[] WKCrypt, byte[] MAC, int DataLen,	byte[] PlainData) 
	throws Exception{
		// The caller's key and data arguments are replaced by 16-byte zero arrays, and MAC is
		// replaced by a freshly generated value.
		WKCrypt = new byte[16];
		PlainData = new byte[16];
		//创建加密机
		EngineClientImpl clientImpl = new EngineClientImpl(System.getProperty("HSM_IP", "192.168.1.87"), 5000);
		clientImpl.HSMSetBlock(0);
		
		// If generation fails, MAC is null and HSMVerifyMac hits a NullPointerException, so the
		// test returns ERR_SYSTEM.
		MAC = HSMGenerateMacTest(WKLen, Arith, WKCrypt, DataLen, PlainData);
		EngineResult enResult = clientImpl.HSMVerifyMac(WKLen, Arith, WKCrypt, MAC, DataLen, PlainData);
		
		if(enResult.getRecode() == 0){
			System.out.println("\u9a8c\u8bc1\u901a\u8fc7");
			return 0;
		}else
			return enResult.getRecode();
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println("********\u751f\u6210KEK\u5bc6\u94a5********");
		int kek = HSMGenerateKEKTest(16);
		System.out.println(kek);
		
		System.out.println("********\u751f\u6210WK\u5bc6\u94a5********");
		byte[] KEKCrypt = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
		int wk = HSMGenerateWorkingKeyTest(16,2,16,KEKCrypt);
		System.out.println(wk);
		
		byte[] WKCrypt = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x33};
		byte[] PlainData = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
				0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x44};
		System.out.println("********\u8ba1\u7b97MAC********");
		// An 8-byte key with 16 data bytes and algorithm 2 passes every local check in
		// HSMGenerateMac.
		byte[] mac = HSMGenerateMacTest(8,2, WKCrypt,16, PlainData);
		if (mac != null)
			trace(mac);
		
		System.out.println("********\u9a8c\u8bc1MAC********");
		int ver = HSMVerifyMacTest(16,2, WKCrypt, mac,16, PlainData);
		System.out.println(ver);
	}
	
public static void trace(byte[] bytes)
{

	StringBuffer sb = new StringBuffer();
	String hexString;
	for(int i = 0;i<bytes.length;i++)
	{
		// Masking with 0xff stops sign extension, so (byte)0xAB prints "AB" and not "FFFFFFAB".
		// Single digits are padded, so 0x05 prints "05".
		hexString = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
		if(hexString.length()==1){
			sb.append("0");
			sb.append(hexString);
		}else{
			sb.append(hexString);
		}
		sb.append(" ");
	}
	System.out.println(sb);
	}

}
