package com.zennotec.cp.app.alarmcu;

import java.util.Vector;

/**
 * Service interface for AlarmCU application.
 */
public interface AlarmCUService {

    /**
     * Same name as the config tree used by AlarmCUConfig when saving properties.
     */
    static final String APP_TYPE = "CP-ALCU";

    /**
     * Keys naming the armed state steps, from disarmed through ready to arm, arming and armed,
     * plus a flashing state.
     */
    static final String DISARMED_STATE_KEY = "DP14Status.Disarmed";
    static final String READY_TO_ARM_STATE_KEY = "DP14Status.ReadyToArm";
    static final String ARMING_STATE_KEY = "DP14Status.Arming";
    static final String ARMED_STATE_KEY = "DP14Status.Armed";
    static final String FLASHING_STATE_KEY = "DP14Status.Flashing";

    void addAlarmCUListener(AlarmCUListener listener);
    void removeAlarmCUListener(AlarmCUListener listener);

    /**
     * Sets alarm system armed/disarmed
     * @param iAmArmed if true alarm system should be armed
     * or disarmed otherwise.
     * @return if system was successfully armed/disarmed.
     */
    boolean setArm(boolean iAmArmed);
    
    /**
     * Reports the current armed state; true after a successful setArm(true).
     */
    boolean isArmed();

    /** @return current AlarmCU config. */
    AlarmCUConfig getGeneralConfig();

    /** Initiates silent disarm. */
    void silentDisarm();

    /**
     * Changes security pin.
     * @param pin new security pin code.
     * */
    void changePin(int pin);

    /**
     * Changes silent alarm pin.
     * @param pin new security pin code.
     * */
    void changePinSilentAlarm(int pin);

    /** @return alarm circuits. */
    Circuit[] getCircuits();

    /** Finds candidate to be faulted or turned on because they're included in alarming cycle. */
    Vector getFaultAndOnSensorsForArming();

    /** Sets all monitored circuits and their sensors to not monitored. */
    void ignoreAll();

    /** Sets all circuits and their sensors to not monitored. 
    * @param circuitId if specified only belongs to this circuit witll be disabled
    */
    void ignoreAll(int circuitId);
    
    /** Enables or disables sensor. The change is permanent stored in app configuration.
    * @param deviceId identifier of the sensor.
    * @param enable if true sensor will be enabled, disabled otherwise. */
    void enableDisableSensorPermanently(int deviceId, boolean enable);

    /** plays ringtone. */
    void playRingtone(String fileName, int duration);

    /** @return ringtone file names. */
    String [] getRingtoneFileNames();
}
