/*
 * Static front end for the SJY49 device. On class load it reads ./hsm.properties from the working
 * directory, builds an HSM record and creates the shared Engine through EngineFactory. All four
 * public calls go through getEngine, which retries loading when the first attempt failed and
 * throws EMException with code -1 while no engine exists. sentData does a raw socket exchange with
 * the configured host and returns null instead of throwing.
 */
package com.zentafen.emengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SJY49Service {

    private static byte DIV_MOD_CAL_DIRECT = 0x00; //直接计算（不允许密钥分散）

    private static byte DIV_MOD_CAL_AFTERDIV = 0x01; //分散后计算

    private static byte DIV_MOD_SINGLEKEY_CAL_AFTERDIV = 0x05; //单倍长度密钥分散后计算

    /*
     * 分散因子，用于记录密钥分散计算的数据
     */
    static byte[] intVector = new byte[8];

    /*
     * 密钥分散因子，用于存放计算中使用的密钥分散因子
     */
    static byte[] default_div_data = new byte[8];

    private static byte CAL_MODE_CIPHER = 0x00; //密码运算

    private static byte CAL_MODE_DECODE = 0x01; //解密运算

    private static byte CAL_MODE_MAC = 0x02; //MAC运算

    /**
     * Shared by every caller and set by initEngine. It has no initializer, so the value stored
     * while hsm is initialized below is not overwritten.
     */
    private static Engine engine;

    /**
     * Configuration read from hsm.properties; keyIndexMap gets a copy of every property, including
     * HSM_HOST, HSM_PORT and HSM_TIMEOUT.
     */
    protected static class HSM {
        String host;

        Integer port;

        Integer timeout;

        Map keyIndexMap = new HashMap();

        Engine engine;
    }

    /**
     * This is loaded when the class initializes. A null result is retried by sentData and getEngine.
     */
    protected static HSM hsm = getHsmCfg();

    /**
     * Returns null when the file cannot be read or the engine cannot be made, after printing the
     * stack trace and message; callers treat null as not configured.
     */
    private static HSM getHsmCfg() {
        Properties hsmCfgMap = new Properties();

        SJY49Service.HSM hsm = new SJY49Service.HSM();
        try (InputStream in = new FileInputStream(new File("./hsm.properties"))) {
            hsmCfgMap.load(in);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.print("读取hsm.properties文件出错："
                    + e.getMessage());
            return null;
        }
        hsm.host = (hsmCfgMap.get("HSM_HOST") == null ? "127.0.0.1" : hsmCfgMap
                .get("HSM_HOST").toString());
        // Missing keys fall back to port 5000 and a timeout of 100000 ms. A value that is not a
        // decimal integer makes Integer.valueOf throw NumberFormatException, which this method
        // does not catch.
        hsm.port = (hsmCfgMap.get("HSM_PORT") == null ? Integer.valueOf(5000) : Integer.valueOf(
                hsmCfgMap.get("HSM_PORT").toString()));
        hsm.timeout = (hsmCfgMap.get("HSM_TIMEOUT") == null ? Integer
                .valueOf(100000) : Integer.valueOf(hsmCfgMap.get("HSM_TIMEOUT")
                .toString()));
        hsm.keyIndexMap.putAll(hsmCfgMap);
        try {
            hsm.engine = initEngine(hsm);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.print("加密机连接错误："
                    + e.getMessage());
            return null;
        }
        return hsm;
    }

    private static byte[] sentData(String dataStr) {
        try {
            if (hsm == null) {
                hsm = getHsmCfg();
            }

            // The retry above can still leave hsm null, so this check turns that into an exception
            // for the generic handler below.
            if ((hsm == null) || (hsm.host == null) || (hsm.port == null)) {
                throw new Exception("加密机信息获取失败，请检查hsm.properties文件是否存在且配置有加密机信息！");
            }
            // Each call opens a new connection and closes it, and println writes the request as
            // one line.
            Socket socket = new Socket(hsm.host, hsm.port
                    .intValue());
            //设置通讯超时时间
            socket.setSoTimeout(hsm.timeout);
            PrintStream out = new java.io.PrintStream(socket.getOutputStream());
            out.println(dataStr);
            InputStream in = socket.getInputStream();

            if (socket.isInputShutdown()) {
                socket.close();
            }
            // A single read of at most 2048 bytes is done. If the peer closes without sending
            // data, read returns -1, the negative array size throws, and the method returns null.
            byte[] bytes = new byte[2048];
            int byteLen = in.read(bytes);
            byte[] datasByte = new byte[byteLen];
            System.arraycopy(bytes, 0, datasByte, 0, byteLen);
            socket.close();

            return datasByte;
        } catch (UnknownHostException e) {
            System.out.print("加密机无法连接--"
                    + e.getMessage());
            return null;
        } catch (IOException e) {
            System.out.print("发送交易信息失败--"
                    + e.getMessage());
        } catch (Exception e) {
            System.out.print("发送交易信息失败--"
                    + e.getMessage());
        }
        return null;
    }

    public static byte[] HSMGenerateKEK(byte KeyBlock, int KEKLen)
            throws EMException {
        return getEngine().HSMGenerateKEK(KeyBlock, KEKLen);
    }

    public static byte[] HSMGenerateWK(byte KeyBlock, int WKLen, byte WKType,
            int KEKLen, byte[] KEKCrypt) throws EMException {
        return getEngine().HSMGenerateWK(KeyBlock, WKLen, WKType, KEKLen, KEKCrypt);
    }

    public static byte[] HSMGenerateMAC(byte KeyBlock, byte Arith, int WKLen,
            int DataLen, byte[] WKCrypt, byte[] PlainData) throws EMException {
        return getEngine().KeyCalc(KeyBlock, Arith, WKLen, DataLen, WKCrypt,
                PlainData);
    }

    public static boolean HSMMacVerify(byte KeyBlock, byte Arith, int WKLen,
            int DataLen, byte[] MAC, byte[] WKCrypt, byte[] PlainData)
            throws EMException {
        return getEngine().MacVerify(KeyBlock, Arith, WKLen, DataLen, MAC, WKCrypt,
                PlainData);
    }

    /**
     * The engine made from hsm.properties; while that has failed, every call reads the file again
     * and throws until the engine is made.
     */
    private static Engine getEngine() throws EMException {
        if (hsm == null) {
            hsm = getHsmCfg();
        }
        if (engine == null) {
            throw new EMException("加密机信息获取失败，请检查hsm.properties文件是否存在且配置有加密机信息！", -1);
        }
        return engine;
    }

    /**
     * Returns the cached engine when one exists, so only the first successful configuration
     * decides the host and port used.
     */
    private static Engine initEngine(SJY49Service.HSM hsm) throws Exception {
        if (engine != null) {
            return engine;
        }
        InitParams params = new InitParams();
        params.setEMType(Engine.EngineType_SJY49);
        params.setEMMasterIp(hsm.host);
        params.setEMMasterPort(hsm.port.intValue());
        engine = EngineFactory.getEngine(params);
        return engine;
    }
}
