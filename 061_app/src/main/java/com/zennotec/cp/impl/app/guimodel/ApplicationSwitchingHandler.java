/*
 * Keeps one pending application switching operation per application instance, in a table keyed by
 * application type and instance id. createApplicationSwitchingOperation finds the instance's
 * context through the GUI manager and builds the operation. The operation reports back through
 * operationStart when it starts waiting for the user, and through operationFinished when it is
 * done. Starting a new operation for a key first cancels the one already there with action -5. All
 * table changes lock the table itself, so these callbacks and the bulk ignore can come from
 * different threads.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.guimodel.ApplicationSwitchingOperation;
import com.zennotec.cp.impl.app.appmodel.Logger;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * Handles ApplicationSwitchingOperation request received from the application.
 * Keeps track of the running operations, one per application instance.
 */
public class ApplicationSwitchingHandler  {
	
	/**
	 * Level passed to every Logger call in this class.
	 */
	private static final int LOG_LEVEL = 8;
	
	private BundleContext bc;
	private ApplicationGUIManager guiManager;
	private KShellImpl kshell = null;
	/**
	 * Keys are appType + "_" + instanceId, so type "A" with instance 3 is stored under "A_3".
	 */
	private Hashtable/*<String(appType_instanceId),ApplicationSwitchingOperationImpl>*/ operationList = null;
	
	public ApplicationSwitchingHandler(BundleContext bc, ApplicationGUIManager guiManager, KShellImpl kshell) {
		this.bc = bc;
		this.guiManager = guiManager;
		this.kshell = kshell;
		operationList = new Hashtable();
	}
	protected void close() {
		// Pending operations are released before the references are dropped, so no waiting
		// operation is left blocked after close.
		ignoreAllSwitchingRequests();
		guiManager = null;
		kshell = null;
	}
	protected Hashtable getOperationList() {
		return operationList;
	}

	protected ApplicationSwitchingOperation createApplicationSwitchingOperation(String appType, 
			int instanceId, Dictionary props) {
		ApplicationContextImpl ctx = guiManager.getApplicationContext(appType, instanceId);
		// An unknown instance is only logged, and callers get null instead of an operation.
		if(ctx == null) {
			error("ApplicationSwitchingOperation to unknown application(" + appType + "," + instanceId + ")", null);
			return null;
		}
		if(isDebugOn()) debug("Create application switch operation(" + appType + "," + instanceId + ", " + props + ")");
		return new ApplicationSwitchingOperationImpl(this, ctx, guiManager, kshell, appType, instanceId, props);
	}
	protected void operationStart(String appType, int instanceId, ApplicationSwitchingOperationImpl operation) {
		synchronized(operationList) {
			// Java monitors are reentrant, so this nested lock on the same table does not
			// deadlock, and the old entry is cancelled before the new one is put.
			ignoreSwitchRequest(appType, instanceId);
			String key = appType + "_" + instanceId;
			if(isDebugOn()) debug("Switch opertion started: " + appType + ", " + instanceId + " operation: " + operation.hashCode());
			operationList.put(key, operation);
		}
		// Called after the lock is released, so the shell notification does not hold the table.
		kshell.handleApplicationSwitchingStarted(appType, instanceId, operation.getProperties());
	}
	protected void operationFinished(String appType, int instanceId, ApplicationSwitchingOperationImpl operation) {
		synchronized(operationList) {
			String key = appType + "_" + instanceId;
			// If a newer operation for the same key replaced this one, operationStart already
			// removed it, so this check fails and the newer entry is kept.
			if(operationList.containsValue(operation)) {
				if(isDebugOn()) debug("Switch operation removed: " + key + " operation: " + operation.hashCode());
				operationList.remove(key);
			}
		}
	}
	//get application switching timeout value
	protected int getAppSwitchingTimeout() {
		return kshell.getAppEventTimeout();
	}
	//ignores every pending operation and clears the list
	protected void ignoreAllSwitchingRequests() {
		synchronized(operationList) {
			// An empty table returns at once, without logging.
			if(operationList.size() == 0) return;
			if(isDebugOn()) debug("Ignore all switch operations. size: " + operationList.size());			
			String key = null;
			ApplicationSwitchingOperationImpl operation = null;
			Enumeration e = operationList.keys();
			while(e.hasMoreElements()) {
				key = (String)e.nextElement();
				operation = (ApplicationSwitchingOperationImpl)operationList.get(key);
				if(operation == null) continue;
				if(isDebugOn()) debug("Igonore application switch operation: " + key + " operation: " + operation.hashCode());
				// Action -5 wakes the operation's wait; since -5 is not positive, the operation
				// does not show the application.
				operation.userActionPerformed(-5);
			}
			// Cleared once after the loop rather than removing entries while the enumeration is
			// still running.
			operationList.clear();
		}//end synchronized
	}
	protected void ignoreSwitchRequest(String appType, int instanceId) {
		synchronized(operationList) {
			String key = appType + "_" + instanceId;
			if(operationList.containsKey(key)) {
				ApplicationSwitchingOperationImpl currentOperation = 
						(ApplicationSwitchingOperationImpl)operationList.remove(key);
				if(isDebugOn()) debug("Ignore current application switch operation: " + key + " operation: " + currentOperation.hashCode());
				// The entry is removed before the operation is woken, so its later
				// operationFinished finds nothing to remove.
				currentOperation.userActionPerformed(-5);
			}
		}
	}
	//--------------
	//Debug utility
	//--------------
	private boolean isDebugOn() {
		return (Logger.isDebugOn(LOG_LEVEL));
	}
	private void debug(String msg) {
		Logger.debug(LOG_LEVEL, "[APP-SWITCH-HANDLER] " + msg);
	}
	private void error(String msg, Throwable t) {
		Logger.error(LOG_LEVEL, msg, t);
	}
}
