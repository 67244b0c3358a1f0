/*
 * A DPCommunicator that only passes its app type and id to the base class and ignores every
 * request.
 */
package com.zennotec.cp.app.logic.impl;

import com.zennotec.cp.sys.dpe.DPCommunicator;

public class DPCommunicatorImpl extends DPCommunicator {
	public DPCommunicatorImpl(String appType, int appId) {
		super(appType, appId);
	}

	public void handleRequest(int aDpId, Object subFunction) {
	}
}
