/*
 * Wraps one VoIP call for the telephone application and keeps its history entries and the
 * application's call state in step. An outgoing call records history as soon as it is built. An
 * incoming call records history when it is answered, hung up locally, or ended remotely while
 * still unanswered. terminate() handles hang-up from this side and sets the listeners'
 * ownTerminate flags, so their later state callbacks do not post "terminated" messages.
 * terminated() is the path the listeners use when the call has already ended.
 */
package com.zennotec.cp.app.impl.phone;

import com.zennotec.cp.app.phone.TelephoneAddress;
import com.zennotec.cp.app.phone.TelephoneCall;

public class CallImpl implements TelephoneCall{
    TelephoneAddress addr;
    TelephoneApplicationImpl operator;
    com.zennotec.cp.sys.linphone.VoipCall call;
    /**
     * isAnswered also serves as a "history already recorded" marker: terminate() sets it, so a
     * later terminated() adds no second entry.
     */
    boolean isAnswered = false;
    boolean isIncoming = false;
    /**
	 * makes new instance of call; outgoing calls are recorded in the history
	 */
    public CallImpl(TelephoneAddress addr, TelephoneApplicationImpl operator, com.zennotec.cp.sys.linphone.VoipCall call, boolean incoming) {
        this.addr=addr;
        this.operator=operator;
        this.call=call;
        isIncoming = incoming;
        if (!incoming) {
            // Outgoing calls are logged with code 1 right away; incoming calls are logged later,
            // by answer, terminate or terminated.
            operator.addInHistory(addr, 1);
        }
    }

    /**
	 * @see com.zennotec.cp.app.phone.TelephoneCall#getPeer()
	 */
    public TelephoneAddress getPeer() {
        return addr;
    }

    /**
	 * @see com.zennotec.cp.app.phone.TelephoneCall#answer()
	 */
    public void answer() throws Exception {
        if (Logger.isDebugOn()) Logger.debug("accept incomingCall");
        // Answering an outgoing call does nothing: no history entry, no ringing change.
        if (!isIncoming) return ;
        // History code 2 is written before the answer attempt, so it stays even if call.answer()
        // throws.
        operator.addInHistory(addr, 2);
        operator.stopRinging(true);
        try {
            call.answer();
            isAnswered = true;
        } catch (Exception t) {
            Logger.error("Cannot answer the incoming call", t);
            if (Activator.sysNotif!=null) Activator.sysNotif.postWarning("CP-PHONE", MessageDialogConstants.ERROR_INCOMING_ANSWER);
            // After the warning is posted, the original exception is rethrown so the caller still
            // sees the failure.
            throw t;
        }
    }

    /**
	 * @see com.zennotec.cp.app.phone.TelephoneCall#terminate()
	 */
    public void terminate() {
        if (Logger.isDebugOn()) Logger.debug("terminate call");
        // An incoming call hung up here before being answered is also logged with code 2, the same
        // code answer() uses.
        if (!isAnswered && isIncoming) {
            operator.addInHistory(addr, 2);
        }
        isAnswered = true;
        operator.setBackgroundPlayerInterrupterActive(false);
        operator.stopRinging(false);
        operator.activeCall = null;
        // reserves some here variables so that callbacks in CallListenerImpl will know
        // that terminate was from this point and CallListenerImpl can send right messages
        operator.dialListenerImpl.ownTerminate = true;
        operator.incomingCallListener.ownTerminate = true;
        try {
            call.terminate();
        } catch (Throwable t) {
            Logger.error("Error in terminate", t);
        }
        // Reference comparison: the group call session is ended only when this call was built with
        // the very same address object the application holds in groupCallAddr.
        if (addr==operator.groupCallAddr) {
            Activator.flexiSip.terminate();
        }
    }
    
    /**
     * Called by the state listeners when the call has ended; unlike terminate() it does not touch
     * the VoIP call itself. An incoming call that was never answered is logged with code 4.
     */
    void terminated() {
        if (!isAnswered && isIncoming) {
            operator.addInHistory(addr, 4);
        }
        operator.setBackgroundPlayerInterrupterActive(false);
        operator.stopRinging(false);
        operator.activeCall = null;
        if (addr==operator.groupCallAddr) {
            Activator.flexiSip.terminate();
        }
    }

    public boolean toggleVideo(boolean isOn) {
        try {
            // Any failure is logged and reported as false, so callers cannot tell a failure from a
            // video state of false.
            return call.toggleVideo(isOn);
        } catch (Exception e) {
            Logger.error("Cannot toggle video", e);
            return false;
        }
    }
}
