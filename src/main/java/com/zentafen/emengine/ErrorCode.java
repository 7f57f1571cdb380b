/*
 * Defines the engine's error codes in two forms: int constants whose text getErrorDesc looks up in
 * the errorDesc table, and ErrorCode instances that pair a code with their own message for
 * EMException(ErrorCode). SJY49GetErr separately turns a status byte from the SJY49 device into
 * text. The static block fills the table once, after the constants it reads have been set in
 * declaration order.
 */
package com.zentafen.emengine;

import java.util.Properties;

/**
 * 错误类型定义类
 */
public class ErrorCode {

    private int code = 0;

    private String msg = null;

    private ErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.msg;
    }

    /**
     * Keys are the decimal strings of the codes, matching the key + "" lookup in getErrorDesc.
     */
    static Properties errorDesc = new Properties();

    /* 成功类错误信息 */
    public static final int KL_OK = 0;

    /* 基本错误信息 */
    public static final int KE_EM_UnKnowError = -14000;

    public static final int KE_EM_UnSupportDevice = -14001;

    public static final int KE_EM_NoSuchAlgorithm = -14002;

    public static int KM_EM_NOT_SUPPORTED = -14003;

    /* 三精研SJY15加密机错误码14100--14199 */
    public static final int KE_EM_UnKnowError_SJY15 = -14100;

    public static final int KE_EM_GenWK_SJY15 = -14101;

    public static final int KE_EM_ExportRootRSADerEncodePubKey_SJY15 = -14102;

    public static final int KE_EM_PrivateKeyOperation_SJY15 = -14103;

    public static final int KE_EM_Signature_SJY15 = -14104;

    public static final int KE_EM_ERROR_KEY_LENGTH_SJY15 = -14105;

    /* ASN编码错误信息 */
    public static final int KE_EM_ASN_ENCODE_ERR = -14201;

    /* SJY42加密机功能错误码 */
    public static final int KM_EM_NOT_SUPPORTED_SJY42 = -14201;

    /* SJY49加密机功能错误码 */
    public static final int KM_EM_DIVFACTOR_LENGTHERR_SJY49 = -14901;

    public static int KM_EM_ARGUES_ILLEGAL = -14298;

    /**
     * Uses -14105, the same number as KE_EM_ERROR_KEY_LENGTH_SJY15, so getErrorDesc(-14105)
     * returns the SJY15 text rather than this message.
     */
    public static final ErrorCode KM_EM_GET_KEY_PAIR = new ErrorCode(-14105,
            "获取加密机密钥对失败");

    /**
     * -14298 is also the value of KM_EM_ARGUES_ILLEGAL.
     */
    public static final ErrorCode KM_EM_KEY_PAIR_NOT_FOUND = new ErrorCode(
            -14298, "无法从加密机找到该密钥对");

    public static final ErrorCode KM_EM_SIGNATURE_FAILED = new ErrorCode(
            -14297, "加密机签名失败");

    public static final ErrorCode KM_EM_VERIFY_SIGNATURE_FAILED = new ErrorCode(
            -14296, "加密机验签失败");

    public static final ErrorCode KM_EM_PUBKEY_ENCODE_DECODE_FAILED = new ErrorCode(
            -14295, "公钥编码/解码失败");

    public static final ErrorCode KM_EM_NONE_KEY_PAIR_LOADED = new ErrorCode(
            -14294, "加载密钥库失败，加密机不存在任何密钥对");

    static {
        errorDesc.put("0", "0,操作成功");
        errorDesc.put("-14000", "未知加密设备错误");
        errorDesc.put("-14001", "不支持的加密设备");
        errorDesc.put("-14002", "不支持的对称算法");
        // KM_EM_NOT_SUPPORTED is not final, so its value is read here at class initialization;
        // with the declared value the key is -14003.
        errorDesc.put(KM_EM_NOT_SUPPORTED + "", "该功能不被支持");

        /* 三精研SJY15加密机错误码14100--14199 */
        errorDesc.put("-14100", "SJY15加密机未知错误");
        errorDesc.put("-14101", "SJY15加密机产生工作密钥错误");
        errorDesc.put("-14102", "SJY15加密机导出根证书错误");
        errorDesc.put("-14103", "SJY15加密机私钥操作出错");
        errorDesc.put("-14104", "SJY15加密机签名操作出错");
        errorDesc.put("-14105", "SJY15加密机SSF33密钥长度出错");

        // -14201 is put twice, and Properties keeps the later value, so the lookup yields the
        // SJY42 text.
        errorDesc.put("-14201", "ASN运算编码失败");

        /* SJY42加密机错误码 */
        errorDesc.put("-14201", "SJY42加密机不支持该操作");

        /* SJY49加密机错误码 */
        errorDesc.put("-14901", "SJY49加密机对称密钥分散因子长度错误");

    }

    public static String getErrorDesc(int key) {
        String r = errorDesc.getProperty(key + "");
        // Codes missing from the table still get a description, so the result is never null; for
        // example, 12345 gives 12345:错误列表中未描述的加密设备错误.
        if (r == null) {
            r = "错误列表中未描述的加密设备错误";
        }
        return key + ":" + r;
    }

    //SJY49错误码信息查询
    public static String SJY49GetErr(byte errcode) {
        String strerr = null;

        // Every call prints the raw byte to standard output before mapping it.
        System.out.println("错误码为: " + errcode);
        switch (errcode) {
            case 0x00:
                strerr = "交易成功";
                break;
            case 0x01:
                strerr = "参数错误";
                break;
            case 0x02:
                strerr = "命令长度错误";
                break;
            case 0x0A:
                strerr = "密钥不存在";
                break;
            case 0x14:
                strerr = "MAC校验错误";
                break;
            case 0x15:
                strerr = "密钥区号错误";
                break;
            case 0x18:
                strerr = "缺少分散因子";
                break;
            case 0x19:
                strerr = "密钥物理索引超界";
                break;
            case 0x20:
                strerr = "分散因子长度错误";
                break;
            case 0x21:
                strerr = "密钥计算初始化方式错误";
                break;
            case 0x23:
                strerr = "计算方式错误";
                break;
            case 0x2E:
                strerr = "密钥版本错误";
                break;
            // Any other byte, negative values included, maps to 未知错误; for example, 0x2E gives
            // 密钥版本错误, and 0x15 is the same value as Engine.ERR_KEYBLOCK.
            default:
                strerr = "未知错误";
                break;
        }
        return strerr;
    }
}
