/*
 * Implements the engine interface for the SJY49 hardware security module by turning each key or
 * MAC request into a command object, sending it over a pooled socket connection and reading the
 * matching response object. Pool setup is static and shared by every instance: initEngine stores
 * the parameters and rebuilds the shared pools only when the master or backup address changes.
 * Every operation follows the same order: check the key block, build command and response, borrow
 * a connection (master pool first, then backup), send, receive, then return the connection or,
 * after a communication error, invalidate it. initEngine must run before any operation, because
 * connection lookup reads the stored parameters.
 */
package com.zentafen.emengine.impl;

import com.zentafen.emengine.EMException;
import com.zentafen.emengine.Engine;
import com.zentafen.emengine.InitParams;
import com.zentafen.emengine.impl.SJ49.BaseCmd;
import com.zentafen.emengine.impl.SJ49.HsmConnPoolFactory;
import com.zentafen.emengine.impl.SJ49.HsmSockConnection;
import com.zentafen.emengine.impl.SJ49.KEKGenerateCmd;
import com.zentafen.emengine.impl.SJ49.KEKGenerateResp;
import com.zentafen.emengine.impl.SJ49.MacGenerateCmd;
import com.zentafen.emengine.impl.SJ49.MacGenerateResp;
import com.zentafen.emengine.impl.SJ49.MacVerifyCmd;
import com.zentafen.emengine.impl.SJ49.MacVerifyResp;
import com.zentafen.emengine.impl.SJ49.WKGenerateCmd;
import com.zentafen.emengine.impl.SJ49.WKGenerateResp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.ObjectPool;

/**
 * 
 *         SJY49 加密机 方法
 * 
 */
public class SJY49Engine implements Engine {
	private static final Log log = LogFactory.getLog(SJY49Engine.class);

	public static final int EngineType_SJY49 = 8;
	public static final int DIVFACTOR_LENGTH = 8;
	public static final int MAXDATA_LENGTH = 4000; // 最大数据块长度

	private static String hostA = "0.0.0.0";
	private static int portA = 5000;

	private static String hostB = "0.0.0.0";
	private static int portB = 5000;
	/**
	 * Parameters from the latest initEngine call; getConnection reads the pool names from here, so
	 * an operation called before initEngine has no pool names to use.
	 */
	private InitParams para;

	/**
	 * 创建一个新实例
	 */
	public static SJY49Engine getInstance() {
		// Each call creates a separate engine, but all engines share the one connection pool
		// factory instance and the addresses it was last built for.
		return new SJY49Engine();
	}

	private boolean initialized = false;

	/**
	 * 
	 * 初始化需要的参数
	 * 
	 * @param params
	 * @throws EMException
	 */
	public void initEngine(InitParams params) throws EMException {
		para = params;
		// The rebuild decision uses the static addresses, so a second engine initialised with the
		// same addresses reuses the pools built for the first one.
		initializeSockConnPool(params);
	}

	/**
	 * 
	 * 初始化连接池（主备地址或端口有变化时重建）
	 * 
	 * @param params
	 * @throws EMException
	 */
	synchronized private static void initializeSockConnPool(InitParams params)
			throws EMException {
		// The pools are rebuilt when any one of the four values differs; for example changing only
		// the backup port from 5000 to 5001 destroys and re-creates the pools. The method is
		// synchronized on the class, so two engines initialising at once cannot interleave a
		// destroy with the other's initialize.
		if (!(hostA.equals(params.getEMMasterIp())
				&& (portA == params.getEMMasterPort()) && hostB.equals(params
				.getEMBackIp()) && portB == params.getEMBackPort())) {
			HsmConnPoolFactory hcpf = HsmConnPoolFactory.getInstance();
			hcpf.destroy();
			hcpf.initialize(params);
			// The stored addresses are updated only after initialize returns, so if it throws they
			// keep the old values and the next call compares against those and tries again.
			hostA = params.getEMMasterIp();
			portA = params.getEMMasterPort();
			hostB = params.getEMBackIp();
			portB = params.getEMBackPort();
		}

	}

	/**
	 * 得到 加密机 的连接 对象，先取主连接池，失败后取备用连接池
	 * 
	 * @throws EMException
	 */
	private HsmSockConnection getConnection() throws EMException {
		ObjectPool pool;

		// Pool index 0 is tried first, then index 1; a borrow failure on the first is only printed
		// and the loop moves on, while a failure on the second ends with ERR_CONN.
		for (int i = 0; i < 2; i++) {
			pool = HsmConnPoolFactory.getInstance().getConnPool(
					para.getEMPoolName(i));
			try {
				HsmSockConnection hsmSockCon = (HsmSockConnection) pool
						.borrowObject();
				// Records which pool the connection came from, so releaseConnection and
				// invalidateConnection hand it back to that same pool.
				hsmSockCon.poolname = para.getEMPoolName(i);
				return hsmSockCon;
			} catch (Exception e) {
				System.out.println(para.getEMPoolName(i));
				if (i == 1)
					throw new EMException("取加密机SOCKET连接失败", ERR_CONN);
			}

		}
		return null;
	}

	/**
	 * Returns a connection that is still usable to the pool named in its poolname field, for reuse
	 * by later calls.
	 */
	private void releaseConnection(HsmSockConnection conn) {
		ObjectPool pool = HsmConnPoolFactory.getInstance().getConnPool(
				conn.poolname);
		try {
			pool.returnObject(conn);
		} catch (Exception e) {
			// 忽略错误，认为conn已经被放回连接池中。
		}
	}

	/**
	 * Removes a connection from its pool instead of returning it, so it is not borrowed again.
	 */
	private void invalidateConnection(HsmSockConnection conn) {
		ObjectPool pool = HsmConnPoolFactory.getInstance().getConnPool(
				conn.poolname);
		try {
			pool.invalidateObject(conn);
		} catch (Exception e) {
			// 忽略错误，认为conn已经在连接池中被销毁。
		}
	}

	/**
	 * 得到 加密机供应商 唯一标识
	 * 
	 */
	public int getType() {
		return EngineType_SJY49;
	}

	/**
	 * 得到 加密机供应商 的名称
	 * 
	 */
	public String getEngineDesc() {
		return "SJY49密码机";
	}

	/**
	 * 生成密钥加密密钥
	 * 
	 * @param Key_Block
	 *            密钥存储区号 0～7
	 * @param KEK_Len
	 *            KEK密钥长度
	 * @return 返回KEK密钥密文
	 * @throws EMException
	 */
	public byte[] HSMGenerateKEK(byte Key_Block, int KEK_Len)
			throws EMException {
		int invalidflag = 0;
		// Only key blocks 0 through 7 are accepted. A value outside that range fails with
		// ERR_KEYBLOCK (21) before any connection is taken.
		if (Key_Block < 0 || Key_Block > 7)
			throw new EMException("生成密钥加密密钥失败. 原因:密钥区号错误",
					ERR_KEYBLOCK);
		BaseCmd cmd = new KEKGenerateCmd(Key_Block, KEK_Len);
		if (cmd == null)
			throw new EMException("生成密钥加密密钥失败. 原因:KEKGenerateCmd对象生成失败",
					-1);

		KEKGenerateResp resp = new KEKGenerateResp();
		if (resp == null)
			throw new EMException("生成密钥加密密钥失败. 原因:KEKGenerateResp对象生成失败",
					-1);
	
		HsmSockConnection conn = null;

		byte[] kp = null;
		try {
			conn = getConnection();
			conn.send(cmd);
			conn.recv(resp);
			kp = resp.getKeyCalc();
		} catch (EMException ex) {
			if (ex.getErrorCode() == HsmSockConnection.COMM_ERR) {
				invalidateConnection(conn);
				invalidflag = 1;
			}
			throw new EMException("生成密钥加密密钥失败. 原因: " + ex.getMessage(), ex
					.getErrorCode());
		} catch (Exception e) {
			throw new EMException("生成密钥加密密钥失败. 原因: " + e.getMessage(), -1);
		} finally {
			// conn is still null when getConnection itself threw, so there is nothing to return in
			// that case.
			if ((invalidflag != 1) && (conn != null))
				releaseConnection(conn);
		}

		return kp;
	}

	/**
	 * 使用密码机内的密钥加密密钥产生工作密钥
	 * 
	 * @param Key_Block
	 *            密钥存储区号 0～7
	 * @param WK_Len
	 *            工作密钥长度
	 * @param WK_TYPE
	 *            工作密钥类型
	 * @param KEK_Len
	 *            密钥加密密钥长度
	 * @param KEK_Crypt
	 *            密钥加密密钥
	 * @return 返回工作密钥密文
	 * @throws EMException
	 */
	public byte[] HSMGenerateWK(byte Key_Block, int WK_Len, byte WK_TYPE,
			int KEK_Len, byte[] KEK_Crypt) throws EMException {
		int invalidflag = 0;
		if (Key_Block < 0 || Key_Block > 7)
			throw new EMException("生成工作密钥失败. 原因:密钥区号错误",
					ERR_KEYBLOCK);
		// Same flow as HSMGenerateKEK, with the key-encryption key length and ciphertext carried
		// inside the command.
		BaseCmd cmd = new WKGenerateCmd(Key_Block, WK_Len, WK_TYPE, KEK_Len,
				KEK_Crypt);
		if (cmd == null)
			throw new EMException("生成工作密钥失败. 原因:WKGenerateCmd对象生成失败",
					-1);

		WKGenerateResp resp = new WKGenerateResp();
		if (resp == null)
			throw new EMException("生成工作密钥失败. 原因:WKGenerateResp对象生成失败",
					-1);
	
		HsmSockConnection conn = null;

		byte[] kp = null;
		try {
			conn = getConnection();
			conn.send(cmd);
			conn.recv(resp);
			kp = resp.getKeyCalc();
		} catch (EMException ex) {
			// Same rule as in HSMGenerateKEK: only COMM_ERR discards the connection, every other
			// code leaves it to be returned.
			if (ex.getErrorCode() == HsmSockConnection.COMM_ERR) {
				invalidateConnection(conn);
				invalidflag = 1;
			}
			throw new EMException("生成工作密钥失败. 原因: " + ex.getMessage(), ex
					.getErrorCode());
		} catch (Exception e) {
			throw new EMException("生成工作密钥失败. 原因: " + e.getMessage(), -1);
		} finally {
			if ((invalidflag != 1) && (conn != null))
				releaseConnection(conn);
		}

		return kp;
	}

	/**
	 * 校验工作密钥所产生的MAC、TAC。
	 * 
	 * @param Key_Block
	 *            密钥存储区号 0～7
	 * @param Arith
	 *            算法标识
	 * @param WK_Len
	 *            工作密钥密文长度
	 * @param Data_Len
	 *            (TAC或MAC源数据)长度
	 * @param MAC
	 *            TAC或MAC
	 * @param WK_Crypt
	 *            工作密钥密文
	 * @param Plain_Data
	 *            (TAC或MAC源数据)
	 * @return 逻辑型 校验结果
	 * @throws EMException
	 */
	public boolean MacVerify(byte Key_Block, byte Arith, int WK_Len,
			int Data_Len, byte[] MAC, byte[] WK_Crypt, byte[] Plain_Data)
			throws EMException {
		int invalidflag = 0;
		// Unlike the two key generators, an out-of-range key block here fails with code -1 rather
		// than ERR_KEYBLOCK.
		if (Key_Block < 0 || Key_Block > 7)
			throw new EMException("MAC(TAC)计算失败. 原因:密钥区号错误", -1);
		BaseCmd cmd = new MacVerifyCmd(Key_Block, Arith, WK_Len, Data_Len,
				MAC, WK_Crypt, Plain_Data);
		if (cmd == null)
			throw new EMException("MAC(TAC)校验失败. 原因:MacVerifyCmd对象生成失败", -1);

		MacVerifyResp resp = new MacVerifyResp();
		if (resp == null)
			throw new EMException("MAC(TAC)校验失败. 原因:MacVerifyResp对象生成失败",
					-1);
	
		HsmSockConnection conn = null;

		boolean kp = false;
		try {
			conn = getConnection();
			conn.send(cmd);
			conn.recv(resp);
			// The verification result comes only from the response; when the exchange fails an
			// exception is thrown instead, so the initial false is never returned for a failed
			// call.
			kp = resp.getMacVerifyResult();
		} catch (EMException ee) {
			if (ee.getErrorCode() == HsmSockConnection.COMM_ERR) {
				invalidateConnection(conn);
				invalidflag = 1;
			}
			throw new EMException("MAC(TAC)校验失败. 原因: " + ee.getMessage(), ee
					.getErrorCode());
		} catch (Exception e) {
			throw new EMException("MAC(TAC)校验失败. 原因: " + e.getMessage(), -1);
		} finally {
			if ((invalidflag != 1) && (conn != null))
				releaseConnection(conn);
		}

		return kp;
	}

	/**
	 * 计算工作密钥所产生的MAC、TAC。
	 * 
	 * @param Key_Block
	 *            密钥存储区号 0～7
	 * @param Arith
	 *            算法标识
	 * @param WK_Len
	 *            工作密钥密文长度
	 * @param Data_Len
	 *            (TAC或MAC源数据)长度
	 * @param WK_Crypt
	 *            工作密钥密文
	 * @param Plain_Data
	 *            (TAC或MAC源数据)
	 * @return 返回计算结果
	 * @throws EMException
	 */
	public byte[] KeyCalc(byte Key_Block, byte Arith, int WK_Len,
			int Data_Len, byte[] WK_Crypt, byte[] Plain_Data)
			throws EMException {
		int invalidflag = 0;
		// Also reports a bad key block with code -1 rather than ERR_KEYBLOCK.
		if (Key_Block < 0 || Key_Block > 7)
			throw new EMException("MAC计算失败. 原因:密钥区号错误", -1);
		BaseCmd cmd = new MacGenerateCmd(Key_Block, Arith, WK_Len, Data_Len,
				WK_Crypt, Plain_Data);
		if (cmd == null)
			throw new EMException("MAC计算失败. 原因:MacGenerateCmd对象生成失败", -1);

		MacGenerateResp resp = new MacGenerateResp();
		if (resp == null)
			throw new EMException("MAC计算失败. 原因:MacGenerateResp对象生成失败", -1);
	
		HsmSockConnection conn = null;

		byte[] kp = null;
		try {
			conn = getConnection();
			conn.send(cmd);
			conn.recv(resp);
			// The computed MAC or TAC bytes exactly as read from the response.
			kp = resp.getKeyCalc();
		} catch (EMException ee) {
			if (ee.getErrorCode() == HsmSockConnection.COMM_ERR) {
				invalidateConnection(conn);
				invalidflag = 1;
			}
			throw new EMException("MAC计算失败. 原因: " + ee.getMessage(), ee
					.getErrorCode());
		} catch (Exception e) {
			throw new EMException("MAC计算失败. 原因: " + e.getMessage(), -1);
		} finally {
			if ((invalidflag != 1) && (conn != null))
				releaseConnection(conn);
		}

		return kp;
	}

}
