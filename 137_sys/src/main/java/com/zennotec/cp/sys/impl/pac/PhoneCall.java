/*
 * Wraps an underlying VoipCall for one URI and registers itself as that call's state listener, so
 * it can pass state changes and received DTMF digits on to a caller-supplied listener that can be
 * replaced later. Operations such as answer, terminate and sendDTMF delegate to the wrapped call,
 * which assignCall must set first. When the terminated state (-1) arrives, the listener is told
 * first and the call is then handed back to the parent AppEntry.
 */
package com.zennotec.cp.sys.impl.pac;

import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;

public class PhoneCall implements VoipCall, CallStateListener {
    private CallStateListener listener = null;
    protected VoipCall voipCall = null;
    protected final AppEntry parent;
    protected final String URI;


    PhoneCall(AppEntry parent, String URI, CallStateListener listener) {
        this.parent = parent;
        this.listener = listener;
        this.URI = URI;
    }


    /**
     * Must run before any delegating method, since those dereference voipCall. Registering this
     * object as the listener routes the wrapped call's events through stateChanged and
     * DTMFReceived.
     */
    protected void assignCall(VoipCall call) {
        this.voipCall = call;
        call.setCallStateListener(this);
    }


    public void setCallStateListener(CallStateListener csl) {
        this.listener = csl;
    }


    public VoipAccount getAccount() {
        return voipCall.getAccount();
    }


    public String getCallerId() {
        return voipCall.getCallerId();
    }


    public void answer() throws Exception {
        voipCall.answer();
    }


    public void terminate() throws Exception {
        if (Logger.isDebugOn())
            Logger.debug("PhoneCall: USER terminating " + URI);

        voipCall.terminate();
    }


    public boolean toggleVideo(boolean enable) {
        return false;
    }


    public boolean isVideoEnabled() {
        return voipCall.isVideoEnabled();
    }


    public boolean toggleHold(boolean on) throws Exception {
        return false;
    }


    public boolean isOnHold() {
        return false;
    }


    public boolean toggleMute(boolean enable) {
        return false;
    }


    public boolean isMuted() {
        return false;
    }


    public boolean transfer(String callId) {
        return false;
    }


    public boolean record(String file) {
        return false;
    }


    public boolean playAudioFile(String file) {
        return false;
    }


    public void sendDTMF(String signal) throws Exception {
        voipCall.sendDTMF(signal);
    }


    public void makeSnapshot(String fileName) throws Exception {
        voipCall.makeSnapshot(fileName);
    }


    protected void terminated() {
        // Acts only when a listener is set. The field is read once, so a concurrent
        // setCallStateListener(null) cannot slip in between the check and the use. The -1 goes
        // straight to the listener, so parent.terminatedCall is not reached here as it is in
        // stateChanged.
        CallStateListener local_listener = this.listener;
        if (local_listener != null) {
            try {
                voipCall.terminate();
            } catch (Exception error) {
                Logger.error("Error post-terminating call", error);
            }

            // -1: terminated
            local_listener.stateChanged(-1);

        }
    }


    public void stateChanged(int newState) {

        // -1: terminated; give the listener a chance to be set first
        if (newState == -1)
            waitForCallListener(5000);

        // Listener exceptions are caught and logged, so the switch below still runs, and with it
        // parent.terminatedCall on -1.
        CallStateListener local_listener = this.listener;
        if (local_listener != null) {
            try {
                local_listener.stateChanged(newState);
            } catch (Exception ex) {
                Logger.error("Error in listener notification fo state: " + newState, ex);
            }
        }

        switch (newState) {
        case -1: // terminated

            if (Logger.isDebugOn())
                Logger.debug("PhoneCall" + URI + " TERMINATED");

            // Runs after the listener has been notified, so the parent learns of the termination
            // last.
            parent.terminatedCall(this);

            break;
        case 2: // ringing

            if (Logger.isDebugOn())
                Logger.debug("PhoneCall" + URI + " RINGING");

            break;
        }
    }


    private void waitForCallListener(int timeout) {
        // Polls every 50 ms, so a timeout of 5000 gives 100 checks. It returns as soon as a
        // listener appears and otherwise gives up quietly after the timeout or on interruption,
        // leaving stateChanged to go on without one.
        int loop = timeout / 50;
        try {
            for (int index = 0; index < loop; index++) {
                if (listener != null)
                    return;

                Thread.sleep(50);
            }
        } catch (InterruptedException e) { // stop the loop
        }
    }


    public void DTMFReceived(char digit) {
        // Digits that arrive while no listener is set are dropped.
        CallStateListener local_listener = this.listener;
        if (local_listener != null)
            local_listener.DTMFReceived(digit);
    }
}
