/*
 * Callbacks that tell the user interface about registration, call history and the stages of a
 * call.
 */
package com.zennotec.cp.app.phone;

/** Telephone user interface. */
public interface TelephoneGUI {

	public static final int CALL_PANEL_DIALING = 0;
	public static final int CALL_PANEL_RINGING = 1;
	public static final int CALL_PANEL_SPEAKING = 2;

	void sipRegistered(boolean isActive);

	void setHistory(HistoryCall[] callHistory);
	
	void addInHistory(final HistoryCall callItem);

	void incomingCall(TelephoneCall inputCall);

	void callAnswered(TelephoneCall call);

	void callTerminated();

	void remoteVideoAvailable();

}
