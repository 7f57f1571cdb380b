/*
 * Holds the device type and the host and port of a master device and a backup device, each preset
 * with a default and changed through plain setters. getEMPoolName, getEMIp and getEMPort pick
 * master or backup by a type argument, where only 0 means master.
 */
package com.zentafen.emengine;

/**
 * 
 * <p>
 * 用于加密机引擎初始化的参数
 * </p>
 * 
 */
public class InitParams {

    /**
     * Defaults to EngineType_SJY49, the only type EngineFactory accepts.
     */
    int EMType = Engine.EngineType_SJY49; //加密机类型

    /**
     * Pool names are fixed constants and do not depend on the configured hosts.
     */
    public static final String EMMASTERPOOLNAME = "EMMASTERPOOL";

    public static final String EMBACKPOOLNAME = "EMBACKPOOL";

    String EMMasterIp = "192.168.101.5"; // 加密机IP

    int EMMasterPort = 5000; // 加密机端口

    String EMBackIp = "192.168.101.1"; // 备用加密机IP

    int EMBackPort = 5000; // 备用加密机端口

    /**
     * 根据当前连接加密机类型获取对应的连接池名称
     * 
     * @param type 加密机连接类型 0：主加密机连接 其他：备用加密机连接
     * @return 连接池名称
     */
    public String getEMPoolName(int type) {
        // Any non-zero type, such as 1 or -1, selects the backup pool; getEMIp and getEMPort use
        // the same test, so all three answer for the same device.
        if (type == 0) {
            return EMMASTERPOOLNAME;
        } else {
            return EMBACKPOOLNAME;
        }
    }

    /**
     * 根据当前连接加密机类型获取对应的加密机IP
     * 
     * @param type 加密机连接类型 0：主加密机连接 其他：备用加密机连接
     * @return 加密机IP
     */
    public String getEMIp(int type) {
        if (type == 0) {
            return getEMMasterIp();
        } else {
            return getEMBackIp();
        }
    }

    /**
     * 根据当前连接加密机类型获取对应的加密机端口
     * 
     * @param type 加密机连接类型 0：主加密机连接 其他：备用加密机连接
     * @return 加密机端口
     */
    public int getEMPort(int type) {
        if (type == 0) {
            return getEMMasterPort();
        } else {
            return getEMBackPort();
        }
    }

    public String getEMMasterIp() {
        return EMMasterIp;
    }

    public void setEMMasterIp(String ip) {
        this.EMMasterIp = ip;
    }

    public String getEMBackIp() {
        return EMBackIp;
    }

    public void setEMBackIp(String ip) {
        this.EMBackIp = ip;
    }

    public int getEMMasterPort() {
        return EMMasterPort;
    }

    public void setEMMasterPort(int port) {
        this.EMMasterPort = port;
    }

    public int getEMBackPort() {
        return EMBackPort;
    }

    public void setEMBackPort(int port) {
        this.EMBackPort = port;
    }

    public int getEMType() {
        return EMType;
    }

    public void setEMType(int type) {
        this.EMType = type;
    }

}
