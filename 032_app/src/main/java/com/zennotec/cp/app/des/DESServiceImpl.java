package com.zennotec.cp.app.des;

import com.zennotec.cp.app.impl.des.DESApplicationImpl;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.des.DESIncomingSession;
import com.zennotec.cp.sys.des.DESService;
import com.zennotec.cp.sys.des.DESWrapper;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

/**
 * Implements DESService for the door-entry core by forwarding to the door-entry application and
 * its GUI handler; the core's messages and tones are only logged, as the application handles the
 * calls of its stations itself.
 */
public class DESServiceImpl implements DESService {

	private final DESApplicationImpl application;
	private DESWrapper desWrapper;

	public DESServiceImpl(DESApplicationImpl application) {
		this.application = application;
	}

	public void sessionAborted(final String peerID) {
		DESGUI gui = application.getGUIHandler();
		if (gui != null) {
			gui.sessionAborted();
		}
	}

	public CPConfigurable getApplicationConfiguration() {
		return application;
	}

	/**
	 * The core's session rings on the application as its station's ringing message does.
	 */
	public void incomingDESSession(final DESIncomingSession session) {
		application.messageReceived("sip:" + session.getPeerIP(), "ringing");
	}

	public void setDESWrapper(DESWrapper wrapper) {
		desWrapper = wrapper;
	}

	public void showVideoWindow() {
		DESGUI gui = application.getGUIHandler();
		if (gui != null) {
			gui.showVideoWindow();
		}
	}

	/**
	 * Forwards the new count to the GUI handler.
	 */
	public void historyEntriesChanged(int num) {
		DESGUI gui = application.getGUIHandler();
		if (gui != null) {
			gui.newHistoryEntriesChanged(num);
		}
	}

	public NetworkCameraControl getActiveCamera() {
		DESGUI gui = application.getGUIHandler();
		return gui != null ? gui.getActiveCamera() : null;
	}

	public void DTMFReceived(char tone) {
		if (Logger.isDebugOn()) {
			Logger.debug("DES core DTMF: " + tone);
		}
	}

	public void messageReceived(String sender, String message) {
		if (Logger.isDebugOn()) {
			Logger.debug("DES core message from " + sender + ": " + message);
		}
	}

	public void outgoingDESSessionAnswered() {
		DESGUI gui = application.getGUIHandler();
		if (gui != null) {
			gui.outgoingDESSessionAnswered();
		}
	}

}
