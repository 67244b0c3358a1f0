/*
 * Outgoing session that routes sound to communication on creation and receives its call later
 * through assignCall; state 0 makes the base notify parent.outgoingDESSessionAnswered.
 */
package com.zennotec.cp.app.impl.des.session;

import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.app.impl.des.DESApplicationImpl;
import com.zennotec.cp.sys.linphone.VoipCall;

public class VoipDESSession extends GenericDESSession {


    public VoipDESSession(DESApplicationImpl op, DESStation station) {
        super(op, station);
        activateCommunicationChannel();
    }

    /**
     * Returns false for a null call or a broken session. Runs init here when state 0 arrived
     * before the call was assigned.
     */
    public synchronized boolean assignCall(VoipCall call) {
        boolean assign = false;
        if (!broken && call != null) {
            super.voipCall = call;
            if (event != null) event.setVoipCall(voipCall);
            assign = true;
            if (!inited && currentState == 0) {
                init();
            }
        }
        return assign;
    }

    /**
     * Only records activity 2.
     */
    public void answer() {
        if (event != null)
            event.setActivity(2);
    }
}
