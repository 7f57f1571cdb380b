/*
 * Holds one process-wide set of connection pools, one pool per device slot (0 and 1), each keyed
 * by params.getEMPoolName(i). initialize() builds both pools once from the fixed settings in the
 * constructor. Callers look a pool up by name and borrow HsmSockConnection objects from it.
 * destroy() closes every pool and allows initialize() to run again.
 */
package com.zentafen.emengine.impl.SJ49;

import com.zentafen.emengine.InitParams;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPoolFactory;

public class HsmConnPoolFactory {
	private int _maxIdle;
	private int _maxActive;
	private long _maxWait;
	private byte _whenExhaustedAction;
	private boolean _testOnBorrow;
	private boolean _testOnReturn;
	private boolean _testWhileIdle;
	private long _timeBetweenEvictionRunsMillis;
	private int _numTestsPerEvictionRun;
	private long _minEvictableIdleTimeMillis;

	
	private Hashtable pools = new Hashtable(2,0.75f);	
	private boolean bInitialized = false;

	private HsmConnPoolFactory() {
		_maxIdle = 1;
		_maxActive = 2;
		_maxWait = 100L;
		// In commons-pool, 1 is the blocking exhausted action: a borrow waits up to _maxWait (100
		// ms) for one of the 2 active connections to be returned.
		_whenExhaustedAction = 1;
		_testOnBorrow = true;
		_testOnReturn = false;
		_testWhileIdle = false;
		// A negative interval means no evictor runs, so the idle-time and tests-per-run settings
		// have no effect.
		_timeBetweenEvictionRunsMillis = -1L;
		_numTestsPerEvictionRun = 3;
		_minEvictableIdleTimeMillis = 1800000L;
	}

	static private final HsmConnPoolFactory hInst = new HsmConnPoolFactory();

	public static HsmConnPoolFactory getInstance() {
		return hInst;
	}

	public void initialize(InitParams params) {

		// Repeated calls do nothing until destroy() clears the flag.
		if (bInitialized)
			return;

		for(int i = 0; i < 2; i++){
			HsmSockConnFactory connFactory = new HsmSockConnFactory();
			connFactory.setConfigProps(params, i);
			GenericObjectPoolFactory poolFactory=new GenericObjectPoolFactory(connFactory,
					this._maxActive,
					this._whenExhaustedAction,
					this._maxWait,
					this._maxIdle,
					this._testOnBorrow,
					this._testOnReturn,
					this._timeBetweenEvictionRunsMillis,
					this._numTestsPerEvictionRun,
					this._minEvictableIdleTimeMillis,
					this._testWhileIdle);
			ObjectPool connPool=poolFactory.createPool();
			// A later initialize() after destroy() replaces entries under the same names.
			pools.put(params.getEMPoolName(i), connPool);
		}
			
		bInitialized = true;
	}

	public ObjectPool getConnPool(String poolname){
		return (ObjectPool)pools.get(poolname);
	}

	public void destroy() {
		// Exceptions from closing a pool are swallowed, so destroy() never throws.
		bInitialized = false;
		try {
			Enumeration allPools = pools.elements();
			while(allPools.hasMoreElements()){
				ObjectPool pool = (ObjectPool)allPools.nextElement();
				if(pool != null) {
					pool.close();
					pool.clear();
				}	
		    }
		}
		catch (Exception e) {}
	}
}
