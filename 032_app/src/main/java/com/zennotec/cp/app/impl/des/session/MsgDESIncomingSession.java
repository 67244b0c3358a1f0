/*
 * Incoming session from a message-based station that has no VoIP call when created and rings at
 * once. Answering places an outgoing call through the station's PAC context to the sender address
 * and attaches it to the history event. Until that call exists, door and light commands are sent
 * as PAC messages to the sender instead of DTMF.
 */
package com.zennotec.cp.app.impl.des.session;

import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.app.impl.des.DESApplicationImpl;
import com.zennotec.cp.app.impl.des.Logger;

public class MsgDESIncomingSession extends GenericDESSession {
    /**
     * Sender address, used both as the call target in answer0 and as the recipient of PAC
     * messages.
     */
    private String from = null;
    private boolean videoIsGot = false;

    public MsgDESIncomingSession(String from, DESStation station, DESApplicationImpl op) throws Exception {
        super(op, station);
        this.station = station;
        this.from = from;
        doRing();
    }

    /**
     * Records activity 2, connects, routes sound to communication and starts timer 1 with the
     * station call timeout.
     */
    public void answer() throws Exception {
        if (event != null)
            event.setActivity(2);
        answer0();
        activateCommunicationChannel();
        parent.timers.startTimer(1, station.getCallTimeout());
    }

    /**
     * Returns early if the call is already in state 0. event is dereferenced without a check, so
     * assignEvent must have run before answering.
     */
    private void answer0() throws Exception {
        if (currentState == 0) return;

        parent.dps.sendRinging(Boolean.FALSE);
        voipCall = parent.getPACContext(station).call(from, this);

        event.setVoipCall(voipCall);
        // Pauses 1000 ms after placing the call before showing the video window with type -1.
        Thread.sleep(1000);
        parent.clientVideoWindowShow(-1);
    }

    /**
     * Only connects when the station auto-connects; unlike answer it sets no activity, sound route
     * or timer, and failures are logged.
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

    public void openRelatedDoor() {
        openRelatedDoor(true);
    }

    /**
     * With a call, the base DTMF path is used; without one, the code goes as a PAC message to the
     * sender, with no broken check and no event activity.
     */
    public void openRelatedDoor(boolean sendDataPacket) {
        if (voipCall != null) {
            super.openRelatedDoor(sendDataPacket);
        } else {
            if (station.getOpenDoorCode() != null) {
                handleWelcomeLevelButtonResetTimer();
                try {
                    parent.getPACContext(station).sendMessage(from, station.getOpenDoorCode());
                    if (sendDataPacket) parent.dps.sendDoorOpen(station);
                } catch (Exception e) {
                    Logger.error("Failed Sending OPENDOOR", e);
                }
            }
        }
    }

    public void switchRelatedLight() {
        switchRelatedLight(true);
    }

    public void switchRelatedLight(boolean sendDataPacket) {
        if (voipCall != null)
            super.switchRelatedLight(sendDataPacket);
        else {
            if (station.getSwitchLightCode() != null) {
                try {
                    parent.getPACContext(station).sendMessage(from, station.getSwitchLightCode());
                    if (sendDataPacket) parent.dps.sendSwitchLight(station);
                } catch (Exception e) {
                    Logger.error("Failed Sending SWITCHLIGHT", e);
                }
            }
        }

    }

    /**
     * Sends the text "Get Video" to the sender; requiresGetVideo asks for this only on WELCOME
     * stations.
     */
    public void getVideo() {
        try {
            parent.getPACContext(station).sendMessage(from, "Get Video");
            videoIsGot = true;
        } catch (Exception e) {
            Logger.error("Failed Sending SWITCHLIGHT", e);
        }
    }

    public boolean requiresGetVideo() {
        return station.getType() == DESStation.WELCOME_STATION_TYPE;
    }

    public boolean isGuardUnit() {
        return false;
    }
}
