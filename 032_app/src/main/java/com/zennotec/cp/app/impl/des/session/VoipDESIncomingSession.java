/*
 * Incoming session built around an already existing VoIP call. It rings on construction and
 * decides whether the caller is a guard unit from its caller id. Answering accepts that call, and
 * the listener is attached separately through assignCallStateListener.
 */
package com.zennotec.cp.app.impl.des.session;

import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.app.impl.des.DESApplicationImpl;
import com.zennotec.cp.app.impl.des.Logger;
import com.zennotec.cp.sys.linphone.VoipCall;

public class VoipDESIncomingSession extends GenericDESSession {

    /**
     * Shadows the base public field; isGuardUnit() returns this value.
     */
    private boolean isGuardUnit;

    public VoipDESIncomingSession(VoipCall voipCall, DESApplicationImpl op, String id, DESStation station) throws Exception {
        super(op, station);
        this.voipCall = voipCall;
        isGuardUnit = isGuardUnitID(voipCall.getCallerId());
        doRing();
    }

    public void assignCallStateListener() {
        voipCall.setCallStateListener(this);
    }


    /**
     * Records activity 2, accepts the call, routes sound to communication and starts timer 1 with
     * the station call timeout.
     */
    public void answer() throws Exception {
        if (event != null)
            event.setActivity(2);
        answer0();
        activateCommunicationChannel();
        parent.timers.startTimer(1, station.getCallTimeout());
    }

    /**
     * Skips if state 0 was already reported, otherwise reports ringing FALSE and accepts.
     */
    private void answer0() throws Exception {
        if (currentState == 0) return;

        parent.dps.sendRinging(Boolean.FALSE);
        voipCall.answer();
    }

    /**
     * Accepts only when the station auto-connects, without activity, sound route or timer; errors
     * are logged.
     */
    public void autoAnswer(DESStation station) {
        if (station.doAutoConnect()) {
            try {
                answer0();
            } catch (Exception e) {
                Logger.error("Failed auto answer !", e);
            }
        }
    }

    public boolean isGuardUnit() {
        return isGuardUnit;
    }

    private boolean isGuardUnitID(String id) {
        return DESApplicationImpl.isGuardUnitID(id, station.getType());
    }
}
