package com.zennotec.cp.app.alarmcu;

/**
 * Read-only view of a single sensor's monitored flag and its fault and on conditions.
 */
public interface SensorInfo {
    /**
     * @return sensor id within the circuit.
     */
    int getId();

    /**
     * @return "Monitored" field of the sensor.
     */
    boolean isMonitored();

    /**
     * @return The sensor "Fault" condition.
     */
    boolean getFault();

    /**
     * @return The sensor "On" condition.
     */
    boolean getOn();
}
