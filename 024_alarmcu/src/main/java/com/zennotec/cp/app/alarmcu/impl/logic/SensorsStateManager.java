/*
 * Creates one Sensor per configured input and routes datapoint events to them by index. The
 * constructor reads each input's config node, then its current on state from the datapoint
 * communicator; handleDP applies later updates. The query methods look sensors up by index, which
 * equals the sensor id, and dispose detaches their timers and empties the list.
 */
package com.zennotec.cp.app.alarmcu.impl.logic;

import com.zennotec.cp.app.alarmcu.AlarmCUConfig;
import com.zennotec.cp.app.alarmcu.impl.Logger;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPCommunicator;

import java.util.Vector;

public class SensorsStateManager {
    public static final int SENSORS_START_DP_ID = 15;
    public static final int MAX_SENSORS = 30;
    private int sensorsCount;
    private Vector sensors = new Vector(MAX_SENSORS);
    private SensorStateChangedListener stateListener;
    private AlarmCUWrapper wrapper;

    public SensorsStateManager(int sensorsCount, ConfigNode sensorsNode, DPCommunicator dpCom, SensorStateChangedListener sl, AlarmCUWrapper wrapper) {
        this.stateListener = sl;
        this.wrapper = wrapper;
        
        this.sensorsCount = sensorsCount;
        initSensors(sensorsNode);

        if (dpCom == null) {
            Logger.error("DPCommunicator not available for retrieving sensor states!");
        }
        else {
            for (int i = 0; i < sensorsCount; i++) {
                // Datapoints come in pairs per sensor starting at 15, with sensor i's state at
                // 15+2i, so sensor 2 is at 19. A missing value defaults to false.
                Boolean tmpObj = (Boolean) dpCom.getValue(SENSORS_START_DP_ID + 2 * i, new Boolean(false));
                ((Sensor) sensors.elementAt(i)).setOn(tmpObj.booleanValue());
            }
        }
    }

    public void handleDP(int id, boolean value) {
        // Integer division maps both datapoints of a pair to one sensor, so 19 and 20 both give
        // index 2. Id 14 also gives 0 because Java truncates toward zero, hence the explicit
        // lower-bound check.
        int sensorIndex = (id - SENSORS_START_DP_ID) / 2;

        if (id >= SENSORS_START_DP_ID && sensorIndex < sensorsCount) {
            Sensor s = (Sensor) sensors.get(sensorIndex);
            // The second datapoint of each pair (20 for sensor 2) is ignored; only the first sets
            // the state.
            if (id != SENSORS_START_DP_ID + sensorIndex * 2 + 1) { 
                // Not time out
                s.setOn(value);
            }
        }
        else {
            Logger.error("DP event received for not configured sensor with ID=" + sensorIndex);
        }
    }

    public int getSensorsCount() {
        return sensorsCount;
    }
    
    /**
     * Indexes must be below the sensor count, or elementAt throws; after dispose the list is
     * empty, so every index throws.
     */
    public boolean isFault(int index) {
        return ((Sensor) sensors.elementAt(index)).isFauled();
    }
    
    public boolean isOn(int index) {
        return ((Sensor) sensors.elementAt(index)).isOn();
    }

    public boolean isEntryDoor(int index) {
        return ((Sensor) sensors.elementAt(index)).isEntryDoor();
    }

    public int getType(int index) {
        return ((Sensor) sensors.elementAt(index)).getType();
    }

    public void dispose() {
        for (int i = 0; i < this.sensors.size(); i++) {
            Sensor s = (Sensor) sensors.elementAt(i);
            s.dispose();
        }

        sensors.clear();
    }

    private void initSensors(ConfigNode sensorsNode) {
        for (int i = 0; i < this.sensorsCount; i++) {
            ConfigNode sensorI = sensorsNode.getChild("INPUT" + i);

            int type = AlarmCUConfig.getByteProperty(sensorI, "IN_TYPE", 1);
            boolean moncyc = AlarmCUConfig.getBooleanProperty(sensorI, "IN_MON_CYC", false);
            
            // Types 3 and 5+ are handled as entry doors
            Sensor s = new Sensor(i, type, moncyc, wrapper, stateListener, (type >= 5) || (type == 3));
            sensors.add(s);
        }
    }
   
}
