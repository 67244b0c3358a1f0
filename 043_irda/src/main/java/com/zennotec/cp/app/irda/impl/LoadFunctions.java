/*
 * Background job that resolves data point addresses into DPFunction objects for the wrapper.
 * setAddresses must be called before run; run loads the functions through the wrapper's
 * communicator, indexes them by address and then calls functionsLoaded, which reads them back
 * through getFunction.
 */
package com.zennotec.cp.app.irda.impl;

import com.zennotec.cp.app.appmodel.InterruptableJob;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;

import java.util.Hashtable;

public class LoadFunctions implements InterruptableJob {

	private IRRemoteControlWrapper wrapper;

	private IRRemoteControlFullScreenApp gui;

	private String[] addresses;

	private Hashtable functions;

	public LoadFunctions(IRRemoteControlWrapper wrapper, IRRemoteControlFullScreenApp gui) {
		this.wrapper = wrapper;
		this.gui = gui;
	}

	public void run() {
		if (Logger.isDebugOn()) {
			Logger.debug("start loading functions");
		}

		// load functions and store them by address
		DPProtocolCommunicator communicator = wrapper.getDPCommunicator();
		Hashtable functions = setFunctions(communicator.loadFunctions(addresses));

		if (Logger.isDebugOn()) {
			Logger.debug("functions are loaded, size: "+functions.size());
		}
		this.functions = functions;

		if (Logger.isDebugOn()) {
			Logger.debug("gui view will be changed");
		}

		// change gui and dispose dialog
		wrapper.functionsLoaded(this, gui);
	}

	/**
	 * Interrupting has no effect; a started load runs to completion.
	 */
	public void interrupt() {
	}

	/**
	 * A null result yields an empty table; for duplicate addresses the last function wins.
	 */
	private static Hashtable setFunctions(DPFunction[] functions) {
		if (functions == null) {
			return new Hashtable(1);
		}

		Hashtable result = new Hashtable(functions.length);
		for (int i = 0; i < functions.length; i++) {
			result.put(functions[i].getAddress(), functions[i]);
		}

		return result;
	}
	
	public void setAddresses(String[] addresses) {
		this.addresses = addresses;
	}
	
	/**
	 * Returns null for an unknown address; valid only after run has stored the table.
	 */
	public DPFunction getFunction(String address) {
		return (DPFunction) functions.get(address);
	}

}
