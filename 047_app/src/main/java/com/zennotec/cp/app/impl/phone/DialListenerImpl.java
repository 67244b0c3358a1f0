/*
 * Follows the state of the call being dialled out and drives the GUI and notifications from it.
 * State 0 means the peer answered. State -1 means rejection or hang-up, and the message depends on
 * whether the call had been answered and whether the hang-up was local. State 4 is a dialling
 * failure and always posts a warning. The peer is looked up again from the last dialled number on
 * each callback, and the flags must be cleared with reset() before the next dial.
 */
package com.zennotec.cp.app.impl.phone;

import com.zennotec.cp.app.phone.TelephoneAddress;
import com.zennotec.cp.app.phone.TelephoneGUI;

public class DialListenerImpl implements com.zennotec.cp.sys.linphone.CallStateListener {
    TelephoneApplicationImpl wrapper;
    boolean ownTerminate;
    boolean isAnswered;

    public DialListenerImpl(TelephoneApplicationImpl aw) {
        wrapper = aw;
    }

    /**
     * clears the per-call state
     */
    public void reset() {
        ownTerminate = false;
        isAnswered =  false;
    }

    public void stateChanged(int newStage) {
        switch(newStage) {
        case 0 :
            // peer answered
            wrapper.stopRinging(true);
            String number = wrapper.getLastDialedNumber();
            // The address is only used for the debug line; a null result here would fail on
            // getDisplayName.
            TelephoneAddress addr = wrapper.getTelephoneAddress(number);
            if (Logger.isDebugOn()) {
                Logger.debug("peer answered "+addr.getDisplayName());
            }
            TelephoneGUI gui = wrapper.appGUI;
            if (gui!=null) {
                // The GUI gets the dialling call from the application, not the address just looked
                // up.
                gui.callAnswered(wrapper.obtainDiallingCall());
            }
            // Remembered so that a later -1 can tell "terminated after answer" from "rejected".
            isAnswered =  true;
            break;
        case -1 :
            // peer rejected or hung up
            number = wrapper.getLastDialedNumber();
            String peer = wrapper.getTelephoneAddress(number).getDisplayName();
            if (Logger.isDebugOn()) {
                Logger.debug("peer rejected "+peer);
            }
            // ownTerminate is set by CallImpl.terminate(), so a hang-up from this side posts no
            // message at all.
            if (!ownTerminate) {
                /*
                 * intrinsic dial reject cancelated by user(ownTerminate: true) after accept cancelated by peer (ownTerminate: false)
                 * MESSAGE_2 is more appropriate. instead of MESSAGE_1
                 */
                String msgKey;
                if (isAnswered) {
                    msgKey = MessageDialogConstants.MESSAGE_OUTGOING_TERMINATED;
                } else {
                    // peer really rejects
                    msgKey = MessageDialogConstants.MESSAGE_DIAL_REJECTED;
                }
                if (Activator.sysNotif!=null) {
                    Activator.sysNotif.postInfo("CP-PHONE", msgKey);
                }
            }
            // Ending the call through terminated() clears activeCall and ends any group session,
            // but records no history, because CallImpl keeps history only for incoming calls.
            CallImpl ci = wrapper.obtainDiallingCall();
            if (ci!=null) {
                ci.terminated();
            }
            gui = wrapper.appGUI;
            if (gui!=null) {
                gui.callTerminated();
            }
            break;
        case 4:
            // dialing failed
            number = wrapper.getLastDialedNumber();
            peer = wrapper.getTelephoneAddress(number).getDisplayName();
            // The new Throwable only supplies a stack trace of this callback; there is no real
            // error object.
            Logger.error("dialing error "+peer+". Error msg: ", new Throwable());
            if (Activator.sysNotif!=null) {
                // Unlike case -1, the warning is posted even after a local hang-up. The peer's
                // display name is passed as the message argument, with the current time.
                Activator.sysNotif.postWarning("CP-PHONE", MessageDialogConstants.ERROR_DIALING, new String[] {peer}, System.currentTimeMillis());
            }
            ci = wrapper.obtainDiallingCall();
            if (ci!=null) {
                ci.terminated();
            }
            gui = wrapper.appGUI;
            if (gui!=null) {
                gui.callTerminated();
            }
            break;
        }
    }
    
    public void remoteVideoAvailable() {
        if (wrapper.appGUI!=null) {
            wrapper.appGUI.remoteVideoAvailable();
        }
    }


    public void DTMFReceived(char dtmf) {
    }
}
