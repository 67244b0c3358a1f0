package com.zennotec.cp.app.alarmcu.impl.logic;

import com.zennotec.cp.app.alarmcu.AlarmCUConfig;
import com.zennotec.cp.app.alarmcu.impl.Logger;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * Sends the alarm data points of the alarm control unit and shows its alarm dialogs: DP4 the
 * alarm (external signal, reset after TIME_EXT_SIGNAL minutes), DP5 the internal alarm, DP6 the
 * silent alarm, DP7 the alarm pulse, DP10 a monitored sensor on while armed, DP11 the failure
 * text and DP14 the state text.
 */
class AlarmTrigerer implements TimerListener {

    private AlarmCUWrapper wrapper;

    AlarmTrigerer(AlarmCUWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * Detaches this listener so a pending alarm reset cannot fire after disposal. Nothing happens
     * while the activator has no timer.
     */
    void dispose() {
        Timer t = wrapper.activator.getTimer();
        if(t != null){
            t.removeListener(this, 0);
        }
    }

    /** Arming started: the state is Arming (Flashing if configured) until the arm delay ends. */
    void armInitally() {
        wrapper.sendRequest(14, wrapper.getGeneralConfig().isArmFlash() ? wrapper.FLASHING_STATE : wrapper.ARMING_STATE);
    }

    void armAfterDelay() {
        wrapper.sendRequest(14, wrapper.ARMED_STATE);
    }

    /**
     * @param resetAlarms if true the alarm outputs are switched off.
     */
    void disarm(boolean resetAlarms) {
        if(resetAlarms){
            resetAlarms();
        }
        wrapper.sendRequest(14, wrapper.DISARMED_STATE);
    }

    void triggerSilentAlarm() {
        // Disarming with reset first switches DP4, DP5 and DP7 off and sends the Disarmed state,
        // so only DP6 is left on.
        disarm(true);
        wrapper.sendRequest(6, Boolean.TRUE);
    }

    /**
     * sensorId is not used; every sensor sends the same DP10 value.
     */
    void sendDP10SensorOnWhenArmed(int sensorId) {
        wrapper.sendRequest(10, Boolean.TRUE);
    }

    void sendDP11OnArmingIfFailureIsIgnored() {
        wrapper.sendRequest(11, wrapper.getLocalizer().getLocalizedProperty("Arming.Failure.Ignored"));
    }

    /**
     * A sensor reports a fault: the failure text is sent, and a notice is shown unless an alarm
     * is already running.
     */
    void faultInput(boolean realArmed, boolean triggered, int sensorId) {
        // Sensor ids are zero-based but shown one-based, so id 0 appears as sensor 1.
        String message = wrapper.getLocalizer().getLocalizedProperty("Sensor.Fault", new Object[] {new Integer(sensorId + 1)});
        wrapper.sendRequest(11, message);
        if(!triggered){
            wrapper.showDialog(realArmed, message, message, null, 0, 0, realArmed);
        }
    }

    /**
     * A monitored sensor of an armed circuit is on: the internal alarm starts once; the alarm
     * itself follows after the alarm delay unless the system is disarmed.
     */
    void triggerInternalAlarm(boolean triggered, int circuitId, SensorInfoImpl sensor) {
        if(triggered){
            return;
        }
        wrapper.sendRequest(5, Boolean.TRUE);
        AlarmCUConfig config = wrapper.getGeneralConfig();
        String message = wrapper.getLocalizer().getLocalizedProperty("Circuit.Alarm", new Object[] {new Integer(circuitId + 1), new Integer(sensor.getId() + 1)});
        // An empty ring tone becomes null, and the ring duration is multiplied by 1000, so 30
        // becomes 30000.
        wrapper.showDialog(true, message, message, config.getRingTone().length() == 0 ? null : config.getRingTone(), config.getRingDuration() * 1000, 50, true);
    }

    void triggerDelayedAlarm() {
        Logger.debug("Alarm!");
        wrapper.sendRequest(4, Boolean.TRUE);
        wrapper.sendRequest(7, Boolean.TRUE);
        Timer t = wrapper.activator.getTimer();
        if(t != null){
            // the external signal stops after TIME_EXT_SIGNAL minutes
            t.removeListener(this, 0);
            // Removing first keeps a repeated trigger to one pending reset. For example, a time
            // alarm of 3 gives 180000 ms.
            t.addNotifyListener(this, 1, 0, wrapper.getGeneralConfig().getTimeAlarm() * 60 * 1000, 0);
        }
    }

    private void resetAlarms() {
        Timer t = wrapper.activator.getTimer();
        if(t != null){
            t.removeListener(this, 0);
        }
        wrapper.sendRequest(4, Boolean.FALSE);
        wrapper.sendRequest(5, Boolean.FALSE);
        wrapper.sendRequest(7, Boolean.FALSE);
    }

    /**
     * Runs when the alarm time ends, whatever the timer id. DP4 and DP7 go off, while DP5 stays on
     * until a disarm with reset.
     */
    public void timer(int timerId) {
        wrapper.sendRequest(4, Boolean.FALSE);
        wrapper.sendRequest(7, Boolean.FALSE);
    }
}
