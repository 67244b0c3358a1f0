/*
 * Holds an incoming call and hands it to the wrapper's incomingCallEvent when run, so the
 * notification can be queued and executed later as a Runnable.
 */
package com.zennotec.cp.app.intercom.impl.event;

import com.zennotec.cp.app.intercom.IncomingCall;
import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;

public class IncomingCallEvent implements Runnable {
	
	private IntercomWrapperImpl wrapper;
	private IncomingCall call;
	
	public IncomingCallEvent(IntercomWrapperImpl wrapper, IncomingCall call) {
		this.wrapper = wrapper;
		this.call = call;
	}
	
	public void run() {
		wrapper.incomingCallEvent(call);
	}
	
}
