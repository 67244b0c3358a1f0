package com.zennotec.cp.sys.atmel;

/**
 * Atmel handler
 */
public interface AtmelHandler {

    /**
     * Event topic for proximity readings; the reading is carried under the PROXIMITY_VALUE
     * property key.
     */
    public final static String PROXIMITY_EVENT_TOPIC = "com/zennotec/proximity";
    public final static String PROXIMITY_VALUE = "value";

    /**
     * Sets the proximity sensor value
     */
    void setProximitySensorValue(final int value);

    /**
     * Switch on/off unit1 backlight.
     */
    void switchBacklight(boolean fltOnOff);

    /**
     * Sets brightness for unit1.
     */
    void setBacklightDisplay(int fltDisplay);

    /**
     * Returns the brightness's value for unit1.
     */
    int getBacklightDisplay();

    /**
     * Returns atmel's temperature sensor.
     */
    double getRoomTemperature();

    /**
     * Identification strings read from the Atmel side: serial number, firmware version and EEPROM
     * version.
     */
    String getSerialNumber();

    String getAtmelVersion();

    String getEEPROMVersion();
}
