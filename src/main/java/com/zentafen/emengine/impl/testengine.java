/*
 * Runs one MAC verification against the SJY49 engine on a separate thread. start builds the
 * parameters, obtains the engine from the factory and launches the thread; run sends a fixed
 * request, prints ok or no, and prints the elapsed milliseconds.
 */
package com.zentafen.emengine.impl;

import com.zentafen.emengine.EMException;
import com.zentafen.emengine.Engine;
import com.zentafen.emengine.EngineFactory;
import com.zentafen.emengine.InitParams;

public class testengine extends Thread{
	Engine engine = null;
	/**
	 * Prints each byte as two uppercase hex digits plus a space; masking with 0xFF turns a
	 * negative byte such as -1 into 255, printed as FF, and a value like 5 is padded to 05.
	 */
	public static  void  trace(byte [] b){
		StringBuffer c = new StringBuffer();
		for (int i=0;i<b.length;i++){
			String hexString = Integer.toHexString(b[i] & 0x00FF).toUpperCase();
			if (hexString.length() == 1){
				c.append("0");
				c.append(hexString);
			}
			else
				c.append(hexString);
			c.append(" ");
		}
		System.out.println(c);
	}
	public void run(){
		System.out.println("start");
		try{
			System.out.println("Key Calc");
			byte [] div_seed = {0x11,0x11,0x11,0x11,0x12,0x34,(byte) 0xFF,(byte) 0xFF}; 
			// A 30-byte buffer that stays zero except at the indexes set below.
			byte[] bs = new byte[30];	
			bs[11] = 0x05;
			bs[12] = 0x05;
			bs[15] = 0x10;
			bs[17] = (byte) 0x99;
			bs[18] = (byte) 0x98;
			bs[22] = 0x01;
			bs[23] = 0x20;
			bs[24] = 0x08;
			bs[25] = 0x07;
			bs[26] = 0x17;
			bs[27] = 0x14;
			bs[28] = 0x09;
			bs[29] = 0x23;
			 byte[] Plain_Data = bs;
			long lbegintime=System.currentTimeMillis();
			for(int i=0;i<1;i++){
				System.out.println("第" + (i+1) + "次");
				try{
					byte [] MAC = {0x25,0x37,0x6E,0x24};
					// Following MacVerify's parameter order, bs fills the work-key ciphertext slot
					// and div_seed the plain-data slot, with both lengths passed as 1.
					if (engine.MacVerify((byte) 0x00, (byte) 0x23, 1, 1, MAC, Plain_Data, div_seed)){
						System.out.println("ok");
					}else
						System.out.println("no");
				}catch(EMException e){
					System.out.println("error: " + e.getErrorCode());
					e.printStackTrace();
				}
			}
			long lendtime=System.currentTimeMillis();
			lendtime-=lbegintime;
			System.out.println(lendtime);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void start(){
		InitParams params = new InitParams();
		params.setEMType(Engine.EngineType_SJY49);
		// Master and backup both read the same HSM_IP property, each falling back to its own
		// default from InitParams.
		params.setEMMasterIp(System.getProperty("HSM_IP", params.getEMMasterIp()));
		params.setEMBackIp(System.getProperty("HSM_IP", params.getEMBackIp()));
		System.out.println(params.getEMMasterIp());
		System.out.println(params.getEMBackIp());
		String aa=null;
		System.out.println(aa);
		try {
			engine = EngineFactory.getEngine(params);
			
		} catch (EMException e) {
			e.printStackTrace();
		}
		
		// engine is assigned before the thread starts, so run sees the value set here.
		super.start();
	}

}
