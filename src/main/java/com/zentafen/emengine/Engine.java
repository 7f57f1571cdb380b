package com.zentafen.emengine;

/**
 * 加密机操作引擎接口，定义加密机设备操作的接口方法
 * 
 */
public interface Engine {

    /**
     * Codes -1 to -10 have no entry in the ErrorCode table, so getErrorDesc(-1) returns
     * "-1:错误列表中未描述的加密设备错误".
     */
    public static final int ERR_CONN = -1; //连接加密机问题

    public static final int ERR_DATALEN = -2; //数据域长度错误

    public static final int ERR_DIVNUM = -3; //分散次数错误

    public static final int ERR_KEYVER = -4; //密钥版本

    public static final int ERR_KEYINDEX = -5; //密钥物理索引错误

    public static final int ERR_KEYTYPE = -6; //密钥类别（主密钥、工作密钥）

    public static final int ERR_KEYLEN = -7; //密钥长度

    public static final int ERR_KEYNOTEXIST = -8; //密钥不存在

    public static final int ERR_LMKNOTEXIST = -9; //主密钥不存在

    public static final int ERR_MCALEN = -10; //计算MAC或密钥校验值长度错误

    /**
     * This code is positive, so a check for negative values alone does not catch it.
     */
    public static final int ERR_MCAVERIFY = 1001; //MAC计算CHECKSUM校验错误

    /**
     * This is a byte, not an int. It equals the SJY49 status byte 0x15, which SJY49GetErr maps to
     * the same key block error.
     */
    public static final byte ERR_KEYBLOCK = 0x15; //密钥区号错误

    /**
     * This equals the InitParams default EMType and is the only type EngineFactory accepts.
     */
    public static final int EngineType_SJY49 = 8;

    /**
     * 生成KEK
     * 
     * @param KeyBlock 密钥区号
     * @param KEKLen 密钥长度，单位字节
     * @return KEK密钥数据
     * @throws EMException
     */
    byte[] HSMGenerateKEK(byte KeyBlock, int KEKLen) throws EMException;

    /**
     * 生成WK
     * 
     * @param KeyBlock 密钥区号
     * @param WKLen 密钥长度，单位字节
     * @param WKType 密钥类别
     * @param KEKLen KEK密钥长度，单位字节
     * @param KEKCrypt KEK密钥密文
     * @return 工作密钥数据
     * @throws EMException
     */
    byte[] HSMGenerateWK(byte KeyBlock, int WKLen, byte WKType, int KEKLen,
            byte[] KEKCrypt) throws EMException;

    /**
     * 计算MAC
     * 
     * @param KeyBlock 密钥区号
     * @param Arith 算法类型
     * @param WKLen 密钥长度，单位字节
     * @param DataLen 数据长度
     * @param WKCrypt 工作密钥密文
     * @param PlainData 待计算数据明文
     * @return MAC计算结果
     * @throws EMException
     */
    byte[] KeyCalc(byte KeyBlock, byte Arith, int WKLen, int DataLen,
            byte[] WKCrypt, byte[] PlainData) throws EMException;

    /**
     * 校验MAC
     * 
     * @param KeyBlock 密钥区号
     * @param Arith 算法类型
     * @param WKLen 密钥长度，单位字节
     * @param DataLen 数据长度
     * @param MAC 待校验的MAC值
     * @param WKCrypt 工作密钥密文
     * @param PlainData 待计算数据明文
     * @return 校验结果
     * @throws EMException
     */
    boolean MacVerify(byte KeyBlock, byte Arith, int WKLen, int DataLen,
            byte[] MAC, byte[] WKCrypt, byte[] PlainData) throws EMException;

    /**
     * 根据<code>InitParams</code>类的实例参数对象初始化加密机设备
     * 
     * @param param 加密机设备初始化参数
     * @throws EMException
     */
    void initEngine(InitParams param) throws EMException;
}
