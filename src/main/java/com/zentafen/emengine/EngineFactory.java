/*
 * Maps the device type in InitParams to an engine. Only EngineType_SJY49 (8) is accepted: it
 * returns the SJY49Engine instance after applying initEngine with the given parameters. Any other
 * type throws EMException with KE_EM_UnSupportDevice.
 */
package com.zentafen.emengine;

import com.zentafen.emengine.impl.SJY49Engine;

/**
 * 
 * 加密机操作引擎工厂，根据实际使用的加密机类型实例化对应的加密机操作引擎实例对象
 * 
 */
public class EngineFactory {

    /**
     * 根据param设置初始化加密机操作引擎实例对象
     * 
     * @param param 加密机引擎初始化参数
     * @return 引擎操作实例对象
     * @throws EMException
     */
    public static Engine getEngine(InitParams param) throws EMException {
        Engine engine = null; //返回的操作引擎实例对象
        switch (param.getEMType()) {
            case Engine.EngineType_SJY49: //SJY49加密机
                engine = SJY49Engine.getInstance();
                engine.initEngine(param); //根据实例参数初始化SJY49加密机
                break;
            default:
                throw new EMException("无效的加密机类型: " + param.getEMType(),
                        ErrorCode.KE_EM_UnSupportDevice);
        }
        return engine;
    }
}
