package com.zennotec.cp.app.phone.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.linphone.CallStateListener;

/**
 * When call state changes to terminated.
 * Used for outgoing and incoming calls, therefore
 * there is a flag that is set in the constructor.
 *
 */
public class CallListenerImpl implements CallStateListener{
	
	/** If the call is outgoing, then this flag is true */
	private boolean isOutgoingCall;
	
	private final Activator activator;
	
	private final AppWrapper wrapper;
	
	/**
	 * Creates a new instance of CallListenerImpl
	 * @param isOutgoingCall
	 * 			If outgoing, then true
	 * @param wrapper The wrapper object.
	 * @param activator The Activator.
	 */
	public CallListenerImpl (boolean isOutgoingCall, AppWrapper wrapper, Activator activator) {
		this.isOutgoingCall = isOutgoingCall;
		this.wrapper = wrapper;
		this.activator = activator;
	}
	
	/** 
	 * If a DTMF tone is pressed.
	 * @see com.zennotec.cp.sys.linphone.CallStateListener#DTMFReceived(char)
	 * 
	 */
	public void DTMFReceived(char arg0) {
		// DTMF tones are not handled
	}

	/** Method from the interface {@link CallStateListener}.
	 *  If the call state changes to terminated, then this method is called.
	 * @see com.zennotec.cp.sys.linphone.CallStateListener#stateChanged(int)
	 * @param state
	 * 			The new value of the state
	 */
	public void stateChanged(int state) {
		// -1: call terminated
		if (state == -1) {
			//show message 
			String terminatedMessage = (isOutgoingCall ? "OutgoingCall" : "IncomingCall") + " ::CallListener::callTerminated()";
			// The Throwable is created only to capture the current stack trace in the log; nothing
			// was thrown.
			Logger.debug(terminatedMessage, new Throwable());
			// The note dialog is skipped when the termination came from the user's own action, so
			// it only appears when the other side or the stack ended the call.
			if (!wrapper.isUserAction) {
				String messageLabel = "";
				if (isOutgoingCall) {
					messageLabel = MessageDialogConstants.MESSAGE_OUTGOING_TERMINATED;
				}
				else {
					messageLabel = MessageDialogConstants.MESSAGE_INCOMING_TERMINATED;
				}
				// The cast assumes the wrapper is also a KApplication; any other AppWrapper fails
				// here with a ClassCastException.
				String message = ((KApplication)wrapper).getLocalizedProperty(messageLabel);
				activator.showNoteDialog(message, null);
			}
			// Only an incoming call can still be ringing, so the ring tone is stopped for incoming
			// calls alone.
			if (!isOutgoingCall) {
				// stop the ring tone of the incoming call
				wrapper.stopRinging();
			}
			// The GUI may be absent, so the overview page is shown only when one exists.
			AppGUI gui = wrapper.getGUI();
			if (gui != null) {
				gui.showOverviewPage();
			}
		}
	}

}
