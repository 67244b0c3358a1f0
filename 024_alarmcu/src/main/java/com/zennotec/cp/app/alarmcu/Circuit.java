package com.zennotec.cp.app.alarmcu;

/**
 * A group of sensors that is armed and monitored as one unit; getState() returns one of the
 * constants below.
 */
public interface Circuit {
    /** Circuit is in state when it cannot be armed because of fault or on sensors */
    int NOT_READY_TO_ARM = 0;
    /** Circuit is in state when it it can be armed. */
    int READY_TO_ARM = 1;
    /** Circuit is in armed state. */
    int ARMED = 2;
    
    /**
     * Identifier that ignoreAll(int circuitId) on the service matches against.
     */
    int getId();
    
    boolean isCircuitMonitored();
    
    /**
     * Changes monitored flag of this circuit.
     *
     * @param citcMonitored If true, circuit and all of it's monited sensors will be monitored.
     */
    void setCircuitMonitored(boolean citcMonitored);
    
    /**
     * Changes monitored flag of this circuit's sensor.
     *
     * @param senId          id of the sensor.
     * @param flag           If true, the sensor will be monitored.
     * @param savePermanetly If true, config value will be saved.
     */
    void setMonitoredSensor(final int senId, final boolean flag, boolean savePermanetly);
    
    
    SensorInfo[] getSensors();

    /**
     * Returns NOT_READY_TO_ARM, READY_TO_ARM or ARMED.
     */
    int getState();
}
