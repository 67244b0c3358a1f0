/*
 * Callbacks a display implements so the controller can push changes to it: the unit switch, state,
 * feature availability, heating or cooling status and operation, the two temperatures, fan level
 * and whether the control frame is enabled. Int arguments use the codes defined in RTCApplication.
 */
package com.zennotec.cp.app.rtc3;

public interface RTCGUI {

    // notification functions
    public void switchToFahrenheit(boolean fahrenheit);
    public void currentStateChanged(int newState);
    public void setEcoStateAvailable(boolean isAvailable);
    public void setFanControlAvailable(boolean isAvailable);
    public void setHeatCoolControlAvailable(boolean isAvailable);
    public void setHeatingCoolingStatus(int status);
    public void setHeatingCoolingOperation(int operation);
    public void temperatureChanged(double newTemp);
    public void currentTemperatureChanged(double newTemp);
    public void fanLevelChanged(int newLevel);
    public void setControlFrameEnabled(boolean enabled);
   
}
