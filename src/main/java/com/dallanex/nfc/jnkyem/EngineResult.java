package com.dallanex.nfc.jnkyem;

/**
 * 加密机操作结果信息
 * 	对加密机的操作结果封装，使得调用端调用顺畅
 */
public class EngineResult 
{
	/**
	 * 0 is success. Client-side checks return negative codes, while engine codes are passed
	 * through unchanged, except the device's 10 (key does not exist), which becomes
	 * ERR_KEYNOTEXIST. These fields are static and not final.
	 */
	static int SUCCESS 			= 0;
	static int ERR_CONN        	= -1;//加密机连接异常
	static int ERR_DATALEN     	= -2;//数据长度错误
	static int ERR_DIVNUM      	= -3;//加密机分散次数错误
	static int ERR_KEYVER      	= -4;//加密机密钥版本号错误
	static int ERR_KEYINDEX    	= -5;//加密机密钥索引错误
	static int ERR_KEYTYPE     	= -6;//加密机密钥类型错误
	static int ERR_KEYLEN      	= -7;//加密机密钥长度错误
	static int ERR_KEYNOTEXIST 	= -8;//加密机密钥不存在
	static int ERR_LMKNOTEXIST  = -9;//加密机主密钥不存在
	static int ERR_MCALEN      	= -10;//MAC长度异常
	static int ERR_SYSTEM		= -12;//系统错误
	static int ERR_MCAVERIFY    = 1001;//MAC验证错误
	static int KEY_BLOCK		= -11;//KEY_BLOCK 错误
	private byte[] keyUndLMK ;
	private byte[] keyUndKEK ;
	private byte[] mac;
	/**
	 * Defaults to 0 (SUCCESS) for every constructor that does not set it.
	 */
	private int recode;
	
	public EngineResult(){}
	
	public EngineResult(int recode){this.recode = recode;}
	
	/**
	 * recode stays 0 here, so a MAC-only result reads as success.
	 */
	public EngineResult(byte[] mac){this.mac = mac;}

	public EngineResult(byte[] keyUndLMK, byte[] keyUndKEK) {
		this.keyUndLMK = keyUndLMK;
		this.keyUndKEK = keyUndKEK;
	}
	
	public EngineResult(int recode, byte[] keyUndLMK, byte[] keyUndKEK) {
		this.recode = recode;
		this.keyUndLMK = keyUndLMK;
		this.keyUndKEK = keyUndKEK;
	}

	public byte[] getKeyUndKEK() {
		return keyUndKEK;
	}

	public void setKeyUndKEK(byte[] keyUndKEK) {
		this.keyUndKEK = keyUndKEK;
	}

	public byte[] getKeyUndLMK() {
		return keyUndLMK;
	}

	public void setKeyUndLMK(byte[] keyUndLMK) {
		this.keyUndLMK = keyUndLMK;
	}

	public byte[] getMac() {
		return mac;
	}

	public void setMac(byte[] mac) {
		this.mac = mac;
	}

	public int getRecode() {
		return recode;
	}

	public void setRecode(int recode) {
		this.recode = recode;
	}
	
}
