/*
 * Receives a temperature unit code, indoor and outdoor readings, and requests to reread
 * configuration.
 */
package com.zennotec.cp.app.settings;

public interface TemperatureListener {

    public void readConfiguration();
    public void setTemperatureUnit(byte unit);
    public void setIndoorTemperature(double indoor);
    public void setOutdoorTemperature(double outdoor);

}
