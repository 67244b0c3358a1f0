/*
 * Abstract base for a door-entry call session with one station, built on the application it
 * reports to and on a VoIP call that may be set later. Call state callbacks arrive through
 * stateChanged. A change to state 0 runs init once, and a change to state -1 finalizes the history
 * event, marks the session broken and drops it from the parent. Door, light, SOS and elevator
 * commands go as a PAC message for analog stations and as DTMF over voipCall otherwise. They are
 * skipped once broken is set by stateChanged, terminate or expire.
 */
package com.zennotec.cp.app.impl.des.session;

import com.zennotec.cp.app.des.DESSession;
import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.app.impl.des.Activator;
import com.zennotec.cp.app.impl.des.DESApplicationImpl;
import com.zennotec.cp.app.impl.des.DESHistoryEventImpl;
import com.zennotec.cp.app.impl.des.Logger;
import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.sound.SoundChannel;

public abstract class GenericDESSession implements DESSession, CallStateListener {
    /**
     * History entry for this call, possibly null; every activity update below checks for null
     * before writing it.
     */
    protected DESHistoryEventImpl event;

    /**
     * Once true, the door, light, SOS and elevator commands and the hang-up in terminate and
     * expire are skipped.
     */
    protected boolean broken;

    /**
     * Guards init so its body runs at most once per session; isEstablished reports it.
     */
    protected boolean inited;

    public abstract void answer() throws Exception;

    /**
     * Stays true from construction until init, terminate or expire clears it. In stateChanged, a
     * still-busy session with event direction -2 has its history event deleted instead of updated.
     */
    protected boolean busy = true;

    protected VoipCall voipCall;

    protected final DESApplicationImpl parent;

    /**
     * Starts at -5 so that the first reported state 0 or -1 differs from it and is processed;
     * repeated states are ignored.
     */
    protected int currentState = -5;

    /**
     * Starts at "1"; setActiveCamera returns early when asked for the camera already stored here.
     */
    private String activeCameraId = "1";

    DESStation station;

    /**
     * Read through isGuardUnit(), which subclasses override with their own value.
     */
    public boolean isGuardUnit = false;

    public boolean manualTerminate = false;

    SoundChannel ringChannel;

    /**
     * parent may be null, as ShortDESSession passes null, so methods reached from there check
     * parent before using it.
     */
    GenericDESSession(DESApplicationImpl op, DESStation station) {
        this.parent = op;
        this.station = station;

        inited = false;
        busy = true;
        ringChannel = Activator.soundFactory.getChannelInstance("ringtone");
        if (op != null) op.setBackgroundPlayerInterrupterActive(true);
    }

    /**
     * Routes sound to the communication channel and tells dps the call started; needs a non-null
     * parent.
     */
    void activateCommunicationChannel() {
        Activator.soundFactory.setActive("CP-DES", "communication");
        parent.dps.sendCallStarted();
    }

    /**
     * Activates the ringtone route before playing the station ringtone with its replay count
     * negated, then reports ringing TRUE to dps; the answer paths later report FALSE.
     */
    public void doRing() {
        Activator.soundFactory.setActive("CP-DES", "ringtone");
        ringChannel.playSoundFile(station.getRingtone(), -station.getRingtoneReplay());
        parent.dps.sendRinging(Boolean.TRUE);
    }

    /**
     * Passing null as the active channel name for "CP-DES".
     */
    public void resetSoundChannels() {
        Activator.soundFactory.setActive("CP-DES", null);
    }

    protected void init() {
        init(station.getInitCode());
    }

    /**
     * Shows the client video window and sends the init code as DTMF, blocking the caller for the
     * station's init timeout first. A Mobotix T24 station with a busy image skips the early
     * window. It waits an extra 1000 ms if a code was sent and shows the window only if
     * currentState is still 0. Exceptions are only logged, and inited stays true, so nothing is
     * retried.
     */
    protected void init(String initCode) {
        if (!inited) {
            // Set first, so a second call, such as a repeated state callback, does not resend the
            // code.
            inited = true;
            busy = false;
            if (parent != null) {
                if (!(station.hasBusyImage() && (station.getType() == DESStation.MOBOTIX_T24_STATION_TYPE))) {
                    parent.clientVideoWindowShow(station.getType());
                }
            }
            try {
                if (initCode != null && initCode.length() > 0) {
                    // When init is reached from stateChanged, this sleep also holds up that state
                    // callback.
                    Thread.sleep(station.getInitCodeTimeout());
                    voipCall.sendDTMF(initCode);
                    if (Logger.isDebugOn()) Logger.debug("GenericDESSession sent INIT:" + initCode);
                }

                if (station.getType() == DESStation.MOBOTIX_T24_STATION_TYPE
                        && station.hasBusyImage()) {
                    if (initCode != null && initCode.length() > 0) Thread.sleep(1000);

                    if (parent != null && (currentState == 0))
                        parent.clientVideoWindowShow(station.getType());
                }

                if (Logger.isDebugOn())
                    Logger.debug("VoIPDESSession answered: " + currentState);
            } catch (Exception e) {
                Logger.error("Failed sending INIT", e);
            }
        }
    }

    /**
     * Links the history event and attaches the current call if one exists;
     * VoipDESSession.assignCall attaches a call that arrives later.
     */
    public void assignEvent(DESHistoryEventImpl event) {
        this.event = event;
        if (voipCall != null) this.event.setVoipCall(voipCall);
    }

    /**
     * Acts only on a change of state; other values than 0 and -1 are just recorded.
     */
    public void stateChanged(int state) {
        if (state != currentState) {
            currentState = state;
            switch (state) {
                case 0:
                    // parent is used here without a null check.
                    if (this instanceof VoipDESSession) parent.outgoingDESSessionAnswered();
                    init();
                    break;
                case -1:
                    // activeCameraId only changes on WELCOMEM stations, so for every other type
                    // this call returns early instead of throwing.
                    setActiveCamera("1");
                    if (event != null) {
                        event.setVoipCall(null);
                        // A history event is deleted only while the session is still busy and its
                        // direction is -2; otherwise it is updated with the call detached.
                        if (parent != null && busy && -2 == event.getDirection()) {
                            parent.deleteHistoryEvent(event);
                        } else if (parent != null) {
                            parent.updatedHistoryEvent(event);
                        }
                    }
                    // Marked broken before dropping, so later commands on this session do nothing.
                    broken = true;
                    if (parent != null) {
                        parent.dropSession(this, false);
                        parent.dps.sendCallEnded();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards each DTMF digit from the station to the parent client.
     */
    public void DTMFReceived(char c) {
        if (Logger.isDebugOn())
            Logger.debug(station.getSIPAddress() + " : " + c);
        parent.clientDTMFReceived(c);
    }

    public void remoteVideoAvailable() {
    }

    public DESStation getPeer() {
        return station;
    }

    /**
     * Hangs up only; unlike terminate it does not set broken, update the event or drop the
     * session.
     */
    public void forceTerminate() {
        try {
            if (voipCall != null) voipCall.terminate();
        } catch (Exception e) {
            Logger.error("Error terminating:" + voipCall.getCallerId(), e);
        }
    }

    /**
     * Clearing busy first makes a later state -1 update the history event rather than delete it.
     * The hang-up is skipped if the call already ended, but broken is always set and the session
     * always dropped with true, even when the hang-up throws.
     */
    public void terminate() {
        busy = false;
        manualTerminate = true;
        try {
            if (!broken) {
                if (event != null)
                    event.setActivity(1);

                if (voipCall != null) voipCall.terminate();
            }
        } catch (Exception e) {
            Logger.error("Error terminating:" + voipCall.getCallerId(), e);
        }
        broken = true;
        parent.dropSession(this, true);
    }

    /**
     * Same sequence as terminate but records activity 0 instead of 1.
     */
    public void expire() {
        busy = false;
        manualTerminate = true;
        try {
            if (!broken) {
                if (event != null)
                    event.setActivity(0);
                if (voipCall != null) voipCall.terminate();
            }
        } catch (Exception e) {
            Logger.error("Error terminating:" + voipCall.getCallerId(), e);
        }
        broken = true;
        parent.dropSession(this, true);
    }

    public void openRelatedDoor() {
        openRelatedDoor(true);
    }

    /**
     * Needs an unbroken session and a door code, and may first shorten the welcome-level timer.
     * After sending the code it records activity 4; sendDataPacket false skips only the dps
     * notification.
     */
    public void openRelatedDoor(boolean sendDataPacket) {
        try {
            if (!broken && station.getOpenDoorCode() != null) {
                handleWelcomeLevelButtonResetTimer();
                if (station.isAnalog()) {
                    parent.getPACContext(station).sendMessage(station.getSIPAddress(), station.getOpenDoorCode());
                } else {
                    voipCall.sendDTMF(station.getOpenDoorCode());
                }
                if (event != null)
                    event.setActivity(4);
                if (sendDataPacket)
                    parent.dps.sendDoorOpen(station);
            }
        } catch (Exception e) {
            Logger.error("Failed Sending OPENDOOR", e);
        }
    }

    /**
     * Acts only for WELCOME8 or outdoor WelcomeM stations in non-guard sessions, and only ever
     * shortens timer 2. Example: 30 remaining with a reset time of 10 restarts it at 10; 5
     * remaining is left alone.
     */
    protected void handleWelcomeLevelButtonResetTimer() {
        boolean isOutWelcomeM = station.isOutdoorWelcomeM();
        if (!(station.getType() == DESStation.WELCOME8_STATION_TYPE || isOutWelcomeM) || isGuardUnit()) {
            return;
        }
        int currentTimer = parent.timers.getRemainingTime();
        int timerForWelcomeLevelButton = station.getWelcomeLevelButtonResetTimer();
        if (currentTimer > timerForWelcomeLevelButton) {
            parent.timers.startTimer(2,
                    timerForWelcomeLevelButton);
        }
    }

    public void switchRelatedLight() {
        switchRelatedLight(true);
    }

    /**
     * Same routing as openRelatedDoor, but with no timer handling and no event activity.
     */
    public void switchRelatedLight(boolean sendDataPacket) {
        try {
            if (!broken && station.getSwitchLightCode() != null) {
                if (station.isAnalog()) {
                    parent.getPACContext(station).sendMessage(station.getSIPAddress(), station.getSwitchLightCode());
                } else {
                    voipCall.sendDTMF(station.getSwitchLightCode());
                }
                if (sendDataPacket)
                    parent.dps.sendSwitchLight(station);
            }
        } catch (Exception e) {
            Logger.error("Failed Sending SWITCHLIGHT", e);
        }
    }

    public void sendSOS() {
        sendSOS(true);
    }

    /**
     * Sends the digit "9" with no station code lookup; sendDataPacket false skips the dps report.
     */
    public void sendSOS(boolean sendDataPacket) {
        try {
            if (!broken) {
                if (station.isAnalog()) {
                    parent.getPACContext(station).sendMessage(station.getSIPAddress(), "9");
                } else {
                    voipCall.sendDTMF("9");
                }
                if (sendDataPacket) parent.dps.sendSOS(station);
            }
        } catch (Exception e) {
            Logger.error("Failed Sending SOS", e);
        }
    }

    public void requestElevator() {
        requestElevator(true);
    }

    /**
     * Sends the digit "5", by PAC message or DTMF as with the other commands.
     */
    public void requestElevator(boolean sendDataPacket) {
        try {
            if (!broken) {
                if (station.isAnalog()) {
                    parent.getPACContext(station).sendMessage(station.getSIPAddress(), "5");
                } else {
                    voipCall.sendDTMF("5");
                }
                if (sendDataPacket) parent.dps.sendRequestElevator(station);
            }
        } catch (Exception e) {
            Logger.error("Failed Sending Request Elevator", e);
        }
    }

    /**
     * Throws UnsupportedOperationException for any station type other than WELCOMEM. Example:
     * camId "2" sends "d:2". activeCameraId is updated only if the send succeeds, while
     * switchToMonitoringTimeout runs either way.
     */
    public void setActiveCamera(String camId) {
        if (activeCameraId.equals(camId)) return;
        if (station.getType() != DESStation.WELCOMEM_STATION_TYPE) {
            throw new UnsupportedOperationException(
                    "setActiveCamera is supported only for WELCOMEM_STATION_TYPE. " +
                            "You are trying to call it for: " + station.getType());
        } else {
            try {
                parent.getPACContext(station).sendMessage(station.getSIPAddress(), "d:" + camId);
                activeCameraId = camId;
            } catch (Exception e) {
                Logger.error("Failed Sending Request Elevator", e);
            }
        }
        parent.switchToMonitoringTimeout();
    }

    public void getVideo() {
    }

    /**
     * Base answer is false; MsgDESIncomingSession returns true for WELCOME stations.
     */
    public boolean requiresGetVideo() {
        return false;
    }

    /**
     * True once init has run, or, in ShortDESSession, once state -1 was seen.
     */
    public boolean isEstablished() {
        return inited;
    }

    public boolean isGuardUnit() {
        return isGuardUnit;
    }

    public boolean isBroken() {
        return broken;
    }

}
