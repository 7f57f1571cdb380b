/*
 * Creates and checks the pooled HsmSockConnection objects for one device slot. setConfigProps must
 * be called before the pool asks for an object, because makeObject reads the host and port for
 * that slot from params.
 */
package com.zentafen.emengine.impl.SJ49;

import com.zentafen.emengine.InitParams;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class HsmSockConnFactory extends BasePoolableObjectFactory {
	private InitParams params = null;
	private int index;
	
    public void setConfigProps(InitParams params, int index) {
    	this.params = params;
    	this.index = index;
    }
    
    public Object makeObject() throws Exception{
    	// Each new pooled object opens its own socket connection to the configured host and port.
    	return new HsmSockConnection(params.getEMIp(index), params.getEMPort(index));
    }
    public void activateObject(Object obj) throws Exception{}   
    public void destroyObject(Object obj) throws Exception {
    	if (obj instanceof HsmSockConnection) {
    		((HsmSockConnection)obj).close();
    	}
    } 
    public void passivateObject(Object obj) throws Exception {
    	
    }
    /**
     * Because the pool tests on borrow, a connection marked closed is discarded instead of being
     * handed out.
     */
    public boolean validateObject(Object obj){
    	if(obj instanceof HsmSockConnection){
    		 return (!((HsmSockConnection)obj).isClosed());
    	}
    	else
    		return false;
    }
}
