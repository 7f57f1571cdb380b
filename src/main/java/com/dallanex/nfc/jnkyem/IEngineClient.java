package com.dallanex.nfc.jnkyem;

/**
 * 加密机操作封装接口声明。
 * 用于处理加密机相关指令性操作。
 */
public interface IEngineClient 
{

	/**
	 * 释放加密机资源，销毁加密机对象
	 */
	public void release()
	throws Exception;
	
	/**
	 * 	返回加密机报文头。
	 * @return
	 */
	public String getHsmMessageHead();
	
	/**
	 * 生成密钥加密密钥
	 * @param iKEKLen 密钥长度
	 * @return 返回密钥
	 * @throws Exception
	 */
	public EngineResult HSMGenerateKEK(int iKEKLen) 
	throws Exception;
	
    /**
     * 生成工作密钥
     * @param iKeyLen	密钥长度
     * @param iKeyType	密钥类型
     * @param iKEKLen	KEK长度
     * @param KEKData	KEK
     * @return
     * @throws Exception
     */
    public EngineResult HSMGenerateWorkingKey(int iKeyLen,int iKeyType, int iKEKLen, byte[] KEKData)
    throws Exception;
    
    /**
     * 生成MAC
     * @param iKeyLen 密钥长度
     * @param iAlg	算法类型
     * @param bCipherMAKUndLMK	密文
     * @param iDataLen	数据长度
     * @param bData	数据
     * @return
     * @throws Exception
     */
    public EngineResult HSMGenerateMac(int iKeyLen, int iAlg, byte[] bCipherMAKUndLMK,int iDataLen, byte[] bData)
    throws Exception;
	
	/**
	 * 校验MAC
	 * @param iKeyLen 密钥长度
     * @param iAlg	算法类型
     * @param bCipherMAKUndLMK	密文
     * @param bMac	MAC
     * @param iDataLen	数据长度
     * @param bData	数据
	 * @return
	 * @throws Exception
	 */
	public EngineResult HSMVerifyMac(int iKeyLen, int iAlg, byte[] bCipherMAKUndLMK,byte[] bMac, int iDataLen
			, byte[] bData) throws Exception;
	
	/**
	 * 设置加密块
	 * @param block
	 * @return
	 */
	public int HSMSetBlock(int block)
	throws Exception;
	
	
}
