/*
 * Performs one door-open or light-switch by calling the station at sip:ip, waiting up to
 * ANSWER_TIMEOUT for an answer, sending the code through init as DTMF, then hanging up. Command
 * methods and stateChanged synchronize on the session: a command waits on its monitor, and
 * stateChanged sets answered or broken and notifies it. The base gets a null parent, so its
 * parent-dependent branches are skipped and dps is reached through operator.
 */
package com.zennotec.cp.app.impl.des.session;

import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.app.impl.des.Activator;
import com.zennotec.cp.app.impl.des.DESApplicationImpl;
import com.zennotec.cp.app.impl.des.Logger;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;

public class ShortDESSession extends GenericDESSession {
    /**
     * 5 * 1000 = 5000 ms to wait for state 0 or -1 after placing the call.
     */
    private static final long ANSWER_TIMEOUT = 5 * 1000;

    private boolean answered;

    /**
     * Mute state of the communication channel captured at construction and restored after each
     * command.
     */
    boolean origMuted;
    private final PhoneApplicationContext pacCtxt;
    private final String ip;
    DESApplicationImpl operator;

    public ShortDESSession(DESApplicationImpl operator, String ip,
                           PhoneApplicationContext pacCtxt, DESStation station) {
        super(null, station);
        this.operator = operator;
        this.pacCtxt = pacCtxt;
        this.ip = ip;
        origMuted = Activator.soundFactory.getChannelInstance("communication").isMuted();

    }

    public synchronized void openRelatedDoor() {
        openRelatedDoor(true);
    }

    /**
     * If neither state arrives within the timeout, wait returns with answered false and no code or
     * dps report is sent.
     */
    public synchronized void openRelatedDoor(boolean sendDataPacket) {
        try {
            voipCall = pacCtxt.call("sip:" + ip, this);
            try {
                // The monitor is held from the call until wait releases it, so a stateChanged
                // arriving right after call blocks rather than being missed.
                answered = false;
                this.wait(ANSWER_TIMEOUT);
                Activator.soundFactory.getChannelInstance("communication").setMuted(true);
                if (answered && !broken) {
                    if (Logger.isDebugOn())
                        Logger.debug("ShortDESSession Open Door " + station.getOpenDoorCode());
                    // init sends only while inited is false, so one session instance transmits a
                    // code at most once; with parent null no video window is shown.
                    init(station.getOpenDoorCode());

                    if (sendDataPacket)
                        operator.dps.sendDoorOpen(station);
                    if (event != null)
                        event.setActivity(4);
                }
            } finally {
                // Runs even when sending fails: restores the mute state and hangs up unless the
                // call already ended.
                Activator.soundFactory.getChannelInstance("communication").setMuted(origMuted);
                if (!broken) voipCall.terminate();
            }
        } catch (Exception e) {
            Logger.error("Failed direct Open Door", e);
        }
    }

    public void answer() {
    }

    public synchronized void switchRelatedLight() {
        switchRelatedLight(true);
    }

    public synchronized void switchRelatedLight(boolean sendDataPacket) {
        try {
            voipCall = pacCtxt.call("sip:" + ip, this);
            try {
                answered = false;
                this.wait(ANSWER_TIMEOUT);
                Activator.soundFactory.getChannelInstance("communication").setMuted(true);
                if (answered && !broken) {
                    if (Logger.isDebugOn())
                        Logger.debug("ShortDESSession Switch Light " + station.getSwitchLightCode());
                    init(station.getSwitchLightCode());

                    if (sendDataPacket)
                        operator.dps.sendSwitchLight(station);

                    if (event != null)
                        event.setActivity(3);
                }
            } finally {
                Activator.soundFactory.getChannelInstance("communication").setMuted(origMuted);
                if (!broken) voipCall.terminate();
            }
        } catch (Exception e) {
            Logger.error("Failed direct Switch Light", e);
        }
    }

    /**
     * Replaces the base handling: no init, event or parent work. State 0 sets answered, -1 sets
     * broken and inited, which blocks any later init, and both wake the waiting command.
     */
    public synchronized void stateChanged(int state) {
        if (state != currentState) {
            currentState = state;
            switch (state) {
                case 0:
                    answered = true;
                    this.notify();
                    break;
                case -1:
                    inited = true;
                    broken = true;
                    this.notify();
                    break;
                default:
                    break;
            }
        }
    }
}
