/*
 * Defines the contract between the room temperature control logic and its displays: shared codes
 * for application type, states, operations and statuses, plus the methods a display calls to read
 * values and step the setpoint or fan level. Displays register through addRTCGUI and from then on
 * receive changes through the RTCGUI callbacks.
 */
package com.zennotec.cp.app.rtc3;

public interface RTCApplication {

    String APP_TYPE             = "CP-RTC";

    /**
     * A single-entry list, which the factory returns as the application types it serves.
     */
    String[] TYPES              = new String[] {APP_TYPE};
    
    // possible states
    int OFF_STATE    = 0;  
    /**
     * State codes run without gaps from OFF_STATE 0 to NOT_INITIALIZED_STATE 11, and
     * getCurrentState and setCurrentState exchange these values.
     */
    int MALFUNCTION_STATE    = 1;
    int ANTIFREEZE_STATE    = 2;
    int DEWPOINT_STATE    = 3;
    int CONDENSE_STATE    = 4;
    int COMFORT_OVERRIDE_STATE    = 5;
    int ECO_OVERRIDE_STATE    = 6;
    int STANDBY_OVERRIDE_STATE    = 7;
    int COMFORT_STATE    = 8;
    int ECO_STATE    = 9;
    int STANDBY_STATE    = 10;
    int NOT_INITIALIZED_STATE    = 11;
    
    // possible operations
    int COOLING_OPERATION                 = 0;
    int HEATING_OPERATION                = 1;
    
    // possible status
    int COOLING_STATUS                = -1;
    int IDLE_STATUS                 = 0;
    int HEATING_STATUS                = 1;

    
    // notification functions
    public void addRTCGUI(RTCGUI gui);
    public void removeRTCGUI(RTCGUI gui);
    
    // information functions
    public String getHeadlineText();
    public boolean isFahrenheit();
    public int getCurrentState();
    public void setCurrentState(int state);
    public boolean isEcoStateAvailable();
    public boolean isFanControlAvailable();
    public boolean isHeatCoolControlAvailable();
    public int getHeatingCoolingOperation();
    public void setHeatingCoolingOperation(int operation);
    public int getHeatingCoolingStatus();
    public double getTemperature();
    public boolean showCurrentTemperature();
    public double getCurrentTemperature();
    
    // operation functions
    public void tempUp();
    public void tempDown();
    public int getFanLevel();
    public void fanUp();
    public void fanDown();
    public boolean isControlFrameEnabled();
}
