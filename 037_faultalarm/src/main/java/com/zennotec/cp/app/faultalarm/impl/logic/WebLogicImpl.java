/*
 * Adapts the wrapper's fault alarm messages for the web interface and forwards change
 * notifications to a single listener.
 */
package com.zennotec.cp.app.faultalarm.impl.logic;

import com.zennotec.cp.app.faultalarm.impl.FAMMessage;
import com.zennotec.cp.app.faultalarm.web.WebChangeListener;
import com.zennotec.cp.app.faultalarm.web.WebLogic;
import com.zennotec.cp.app.faultalarm.web.WebMessage;

import java.util.Vector;

public class WebLogicImpl implements WebLogic {
	
	private FAMWrapper wrapper;
	
	private WebChangeListener listener;
	
	WebLogicImpl(FAMWrapper wrapper) {
		this.wrapper = wrapper;
	}

	/**
	 * Only one listener is held: adding replaces any previous one, and removing clears it whatever
	 * argument is passed.
	 */
	public void addChangeListener(WebChangeListener chListener) {
		listener = chListener;
	}

	public void removeChangeListener(WebChangeListener chListener) {
		listener = null;
	}
	
	void notifyForChange() {
		if(listener != null) {
			listener.changeOccured();
		}
	}

	public Vector getMessages() {
		Vector famMsgs = wrapper.getMessages();
		Vector res = new Vector();
		for(int i=0;i<famMsgs.size();i++) {
			// Inserting at index 0 reverses the order, so the wrapper's last message comes first;
			// for example, A, B, C yields C, B, A.
			res.add(0,getWebMessage((FAMMessage)famMsgs.elementAt(i)));
		}
		return res;
	}
	
	private WebMessage getWebMessage(FAMMessage msg) {
		return new WebMessage(msg.getChannelID(),msg.getMessageText(),msg.getCauseTime(),msg.getEliminateTime(),msg.getAckTime());
	}

}
