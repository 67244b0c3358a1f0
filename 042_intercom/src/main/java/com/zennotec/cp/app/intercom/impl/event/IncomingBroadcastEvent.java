/*
 * Captures an incoming broadcast call and its alive flag at construction, then passes both to the
 * wrapper's incomingBroadcastEvent when run, so the notification can be queued as a Runnable and
 * delivered later.
 */
package com.zennotec.cp.app.intercom.impl.event;

import com.zennotec.cp.app.intercom.IncomingCall;
import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;

/**
 * <code>IncomingBroadcastEvent</code> is a wrapper for broadcast call events.
 * 
 */
public class IncomingBroadcastEvent implements Runnable {
	
	private IntercomWrapperImpl wrapper;
	private IncomingCall call;
	private boolean alive;
	
	public IncomingBroadcastEvent(IntercomWrapperImpl wrapper, IncomingCall call, boolean alive) {
		this.wrapper = wrapper;
		this.call = call;
		this.alive = alive;
	}
	
	public void run() {
		wrapper.incomingBroadcastEvent(call, alive);
	}
	
}
