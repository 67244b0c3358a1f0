/*
 * Keeps a capped, in-memory list of RPC history calls and publishes itself as an OSGi RPCHistory
 * service. The constructor reads the cap from a system property. open registers the service, and
 * close unregisters it and empties the list. Adding and clearing share one lock object.
 */
package com.zennotec.cp.impl.app.mobile;

import com.zennotec.cp.app.mobile.RPCHistory;
import com.zennotec.cp.app.mobile.RPCHistoryCall;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RPCHistoryImpl implements RPCHistory {

	private List /* RPCHistoryCall */ calls; 

	private Object lock = new Object();
	
	private int maxSize;
	
	private BundleContext bc;

	private ServiceRegistration serviceReg;
	
	private boolean enabled;
	
	public RPCHistoryImpl(BundleContext bc) {
		this.bc = bc;
		
		this.calls = new ArrayList();
		// The cap defaults to 10 when the property is unset; a non-numeric value makes parseInt
		// throw NumberFormatException out of the constructor.
		this.maxSize = Integer.parseInt(System.getProperty("bje.cp.mobile.history.max", "10"));
		this.enabled = true;
	}

	protected void open() {
		serviceReg = bc.registerService(RPCHistory.class.getName(), this, null);
	}

	protected void close() {
		if (serviceReg != null) {
			serviceReg.unregister();
			serviceReg = null;
		}
		
		clear();
	}
	
	public void enable() {
		this.enabled = true;
	}
	
	public void disable() {
		this.enabled = false;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void addRPCHistoryCall(RPCHistoryCall call) {
		
		synchronized (lock) {
			// Drops the oldest entry at index 0 before appending, so the list stays ordered
			// oldest-first.
			if (calls.size() > maxSize) {
				// remove first
				calls.remove(0);
			}
			
			calls.add(call);
		}
	}

	public List listRPCHistoryCalls() {
		List calls;
		synchronized (lock) {
			calls = this.calls;
		}
		
		return calls;
	}
	
	public void clear() {
		synchronized (lock) {
			this.calls.clear();
		}
	}

}
