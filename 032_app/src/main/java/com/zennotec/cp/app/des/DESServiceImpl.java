package com.zennotec.cp.app.des;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.des.DESIncomingSession;
import com.zennotec.cp.sys.des.DESService;
import com.zennotec.cp.sys.des.DESWrapper;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zalnoren.mgui.PGUIUtilities;

/**
 * Implements DESService by forwarding to ViewManager; session and video window events are posted
 * with PGUIUtilities.invokeLater, the rest run on the caller's thread.
 */
public class DESServiceImpl implements DESService {

	private final ViewManager manager;
	private final DESApplicationWrapper desWrapper;

	public DESServiceImpl(ViewManager manager, DESApplicationWrapper configurable) {
		this.manager = manager;
		this.desWrapper = configurable;
	}

	// UI work of these methods is posted to the GUI event thread
	public void sessionAborted(final String peerID) {
		PGUIUtilities.invokeLater(new Runnable() {
			public void run() {
				manager.sessionAborted(peerID);
			}
		});
	}

	public CPConfigurable getApplicationConfiguration() {
		return desWrapper;
	}

	/**
	 * The session reference is captured and handled later, after this method has already returned.
	 */
	public void incomingDESSession(final DESIncomingSession session) {
		PGUIUtilities.invokeLater(new Runnable() {
			public void run() {
				manager.incomingSession(session);
			}
		});
	}

	public void setDESWrapper(DESWrapper wrapper) {
		manager.setDESWrapper(wrapper);
	}

	public void showVideoWindow() {
		PGUIUtilities.invokeLater(new Runnable() {
			public void run() {
				manager.showVideoWindow();
			}
		});
	}

	/**
	 * Forwards to the wrapper, which posts a status bar message carrying the new count.
	 */
	public void historyEntriesChanged(int num) {
		desWrapper.historyEventsChanged(num);
	}

	public NetworkCameraControl getActiveCamera() {
		return manager.getActiveCamera();
	}

	public void DTMFReceived(char tone) {
		manager.dtmfReceived(tone);
	}

	public void messageReceived(String sender, String message) {
		manager.messageReceived(sender, message);
	}

	public void outgoingDESSessionAnswered() {
		manager.outgoingCallAnswered();
	}

}
