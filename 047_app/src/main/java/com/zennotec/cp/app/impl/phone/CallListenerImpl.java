/*
 * Listens for state changes of an incoming call (or of an outgoing one, depending on the
 * constructor flag) and turns the end of a call into cleanup. That cleanup is a notification, a
 * stop of the ringing, termination of the active CallImpl and a GUI update. The isAnswered and
 * ownTerminate flags carry state across callbacks and must be reset() between calls.
 */
package com.zennotec.cp.app.impl.phone;

import com.zennotec.cp.app.phone.TelephoneGUI;

public class CallListenerImpl implements com.zennotec.cp.sys.linphone.CallStateListener {

    private boolean isOutgoingCall;
    private final TelephoneApplicationImpl wrapper;
    boolean ownTerminate;
    boolean isAnswered;

    /**
     * Construct a call state listener.
     * @param outgoing a boolean saying whether this is an outgoing call.
     * @param aw a reference to the telephone application.
     */
    public CallListenerImpl(boolean outgoing, TelephoneApplicationImpl aw) {
        isOutgoingCall =  outgoing;
        wrapper = aw;
    }

    public void reset() {
        ownTerminate = false;
        isAnswered =  false;
    }

    public void DTMFReceived(char dtmf) {
    }

    /**
     * States -1 and 4 are handled identically as the end of the call, state 0 only marks it
     * answered, and every other value is ignored.
     */
    public void stateChanged(int newStage) {
        switch (newStage) {
        case -1: 
        case 4:
            // call ended
            if (isAnswered && !ownTerminate) {
                if (Activator.sysNotif!=null) {
                    Activator.sysNotif.postInfo("CP-PHONE", MessageDialogConstants.MESSAGE_INCOMING_TERMINATED);
                }
            }
            // Ringing is stopped only in the incoming mode.
            if (!isOutgoingCall) {
                wrapper.stopRinging(false);
            }
            // The active call is read once into a local, because terminated() sets
            // wrapper.activeCall to null.
            CallImpl ci = wrapper.activeCall;
            if (ci!=null) {
                ci.terminated();
            }
            TelephoneGUI gui = wrapper.appGUI;
            if (gui!=null) {
                gui.callTerminated();
            }
            break;
        case 0:
            // call answered
            isAnswered =  true;
            break;
        default: 
            break;
        }
    }

    public void remoteVideoAvailable() {
        if (wrapper.appGUI!=null) {
            wrapper.appGUI.remoteVideoAvailable();
        }
    }
}
