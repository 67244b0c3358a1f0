/*
 * Callbacks into the application from the session layer: incoming and answered sessions, aborts,
 * history count changes, instant messages and DTMF digits.
 */
package com.zennotec.cp.sys.des;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public interface DESService {

	public void incomingDESSession(DESIncomingSession session);

	public void outgoingDESSessionAnswered();

	public void sessionAborted(String reason);

	public CPConfigurable getApplicationConfiguration();

	/**
	 * Hands over the wrapper that the application uses to dial and control stations.
	 */
	public void setDESWrapper(DESWrapper wrapper);

	public void showVideoWindow();

	public void historyEntriesChanged(int newEntries);

	public NetworkCameraControl getActiveCamera();

	// APIs related to IM usage and DTMF detection
	public void messageReceived(String sender, String msg);

	public void DTMFReceived(char digit);

}
