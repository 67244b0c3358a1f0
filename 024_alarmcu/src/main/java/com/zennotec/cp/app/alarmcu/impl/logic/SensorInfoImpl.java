/*
 * Represents one sensor within a circuit. It holds the per-circuit monitored and
 * permanently-disabled flags and reads on, fault and entry-door state live from the
 * SensorsStateManager by id.
 */
package com.zennotec.cp.app.alarmcu.impl.logic;

import com.zennotec.cp.app.alarmcu.SensorInfo;

public class SensorInfoImpl implements SensorInfo {
    private int id;
    boolean monitored = true;
    boolean permanentlyDisabled = false;
    private SensorsStateManager stateManager;

    public SensorInfoImpl(int id, SensorsStateManager stateManager) {
        this.id = id;
        this.stateManager = stateManager;
    }

    public int getId() {
        return id;
    }

    public boolean isMonitored() {
        return monitored;
    }

    public boolean getFault() {
        return stateManager.isFault(id);
    }

    public boolean getOn() {
        return stateManager.isOn(id);
    }

    /**
     * Entry doors count as ready while open; other sensors must be off. Any fault makes a sensor
     * not ready.
     */
    boolean isReady() {
        if(stateManager.isEntryDoor(id)) {
            return !getFault(); 
        }
        else {
            return !getOn() && !getFault();
        }
    }
}
