/*
 * Read-only view of a call's ID, call object and state.
 */
package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.intercom.Call;

public interface CallInfo {
	
	public String getCallID();
	public Call getCall();
	public int getState();

}
