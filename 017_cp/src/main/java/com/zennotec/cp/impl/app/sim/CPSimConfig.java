package com.zennotec.cp.impl.app.sim;

import com.zennotec.cp.app.sim.EventsDB;
import com.zennotec.cp.app.sim.SimEvent;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPCommunicator;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

/**
 * Configurable for the "CP-SIM" tree: it pushes data point and data type settings into
 * CPSimPresence and maps the ACTIVE property onto a simulation mode.
 */
public class CPSimConfig extends DefaultCPConfigurable implements CPState {

	public static final int LOG_LEVEL = 3;
	
	/**
	 * Index 0 is an unused placeholder so that the Calendar day-of-week values 1 to 7 index the
	 * names directly.
	 */
	private static final String[] DAYS_OF_WEEK = { "",
													"SUNDAY",		// Sunday = 1 (Calendar constant)
													"MONDAY",
													"TUESDAY",
													"WEDNESDAY",
													"THURSDAY",
													"FRIDAY",
													"SATURDAY"		// Saturday = 7 (Calendar constant)
	};

	private CPSimPresence cpSim = null;	
	
	/**
	 * Constructor of this config, stores the reference of the CPSimPresence
	 * and sets the simulation mode.
	 * @param cpSim
	 */
	public CPSimConfig(CPSimPresence cpSim) {
		// Type "CP-SIM" with id -1 matches APP_TYPE and APP_ID in CPSimPresence.
		super("CP-SIM", -1, false);
		this.cpSim = cpSim;
		// Set the applications datatypes:
		if (super.root != null) {
			((DPCommunicator)cpSim).setDataTypesConfigurations(super.root);
		}
		// Runs from the CPSimPresence constructor, before that class stores this config, so
		// getTimeout() is not consulted here and a PLAY mode starts without delay.
		updateSimulationMode();
	}

	protected void configurationUpdated() {
		if (super.root != null) {
			// Set the DP configurations:
			ConfigNode dpConfigs = super.root.getChild("DATA_POINTS");
            // The configuration is cleared before the new one is set, so data points left out of
            // the new set do not keep their old settings.
            try {
				((DPCommunicator)cpSim).setDPConfiguration(null);
				((DPCommunicator)cpSim).setDPConfiguration(dpConfigs); 
			} catch (IOException e) {
				Logger.error(LOG_LEVEL,"[CPSimPresence] Failed to set DPConfiguration!", e);
			}
		} else {
			// Reset the db only		
			cpSim.resetDB();
            // Without a root the events database is emptied and every data point configuration is
            // dropped.
            try {
				((DPCommunicator)cpSim).setDPConfiguration(null);
			} catch (IOException e) {
				Logger.error(LOG_LEVEL,"[CPSimPresence] Failed to set DPConfiguration!", e);
			}
		}
		// Set the applications datatypes:
		((DPCommunicator)cpSim).setDataTypesConfigurations(super.root);
		// Set the given mode:
		updateSimulationMode();
	}

	public StateNode getState() {
		StateNode state = new StateNode();
		state.setName("CP-SIM");
		// Set the current sim mode:
		byte mode = 0;	// currently inactive
		if (cpSim.getCurrentMode() == CPSimPresence.SIM_MODE_PLAY) {
			mode = 1;		// currently active
		}
		state.setProperty("@DS_MODE", new Byte(mode));
		// Set the simevents for every day of week:
		EventsDB eventsDB = cpSim.getEventsDB();
		Hashtable allEvents = eventsDB.loadEvents();
		int i = 0;
		// Start by 1 because Calendar day of week starts by 1:
		for (i = 1; i < 8; i++) {			
			state.addChild(createDayOfWeekState(i, (List)allEvents.get(new Integer(i))));
		}
		// Set the value of every datapoint:
		state.addChild(createDPState());
		return state;
	}	
	
	/**
	 * Returns the timeout before the simulation mode
	 * starts to play the events, if the mode is activated.
	 * @return
	 */
	public int getTimeout() {
		// Used when there is no root or no TIMEOUT property; a value of 0 makes PLAY start without
		// a timer.
		int timeout = 2;	// default
		if (super.root != null) {
			Object obj = super.root.getProperty("TIMEOUT");
			if (obj != null) {
				timeout = ((Integer) obj).intValue();
			}
		}
		return timeout;
	}
	
	public void clear() {
		super.dispose();
		cpSim = null;
	}
	
	/**
	 * Sets the current mode for the simulation on the given CPSimPresence.
	 */
	private void updateSimulationMode() {
		// No root gives NONE; a root without ACTIVE gives LOG; ACTIVE true gives PLAY and ACTIVE
		// false gives LOG.
		if (super.root != null) {
			Object simActiveObj = super.root.getProperty("ACTIVE");
			if (simActiveObj != null) {
				boolean simActive = ((Boolean) simActiveObj).booleanValue();
				cpSim.setSimulationMode(simActive?CPSimPresence.SIM_MODE_PLAY:CPSimPresence.SIM_MODE_LOG);
			} else {
				cpSim.setSimulationMode(CPSimPresence.SIM_MODE_LOG);
			}
		} else {
			cpSim.setSimulationMode(CPSimPresence.SIM_MODE_NONE);
		}
	}
	
	private StateNode createDayOfWeekState(int dayofweek, List events) {
		StateNode stateNode = new StateNode();
		stateNode.setName(DAYS_OF_WEEK[dayofweek]);
		if (events != null) {
			stateNode.setProperty("@DS_SIZE", new Integer(events.size()));
			SimEvent event = null;		
			byte[] value = null;
			for (int i = 0; i < events.size(); i++) {
				event = (SimEvent) events.get(i);
				// Entries are numbered by list position, for example @DS_DP0, @DS_VAL0 and
				// @DS_TIME0 for the first event.
				stateNode.setProperty("@DS_DP" + i, new Integer(event.getDpId()));
				try {
					value = event.getValue();
					stateNode.setProperty("@DS_VAL" + i, value);
				} catch (Exception e) {
					Logger.error(LOG_LEVEL,"[CPSimPresence] Failed to create DP value as bytearray!", e);		
				}
				stateNode.setProperty("@DS_TIME" + i, formatTime(event));
			}
		} else {
			stateNode.setProperty("@DS_SIZE", new Integer(0));		
		}
		return stateNode;
	}
	
	/**
	 * Creates the datapoint state node containing the datapoint values.
	 * @return The datapoint state node.
	 */
	private StateNode createDPState() {		
		StateNode stateNode = new StateNode();
		stateNode.setName("DATA_POINTS");
		
		if (super.root != null) {	
			Object numberObj = super.root.getProperty("NUMBER_CHANNELS");
			if (numberObj == null) {
				return stateNode;
			}
			byte number = ((Byte) numberObj).byteValue();
			byte[] value = null;
			// The loop includes the upper bound, so NUMBER_CHANNELS 3 writes four entries,
			// @DS_VALUE0 to @DS_VALUE3; a missing raw value is written as an empty array.
			for (int i = 0; i <= number; i++) {
				value = ((DPCommunicator)cpSim).getRawValue(i);
				if (value == null) {
					value = new byte[0];
				}
				stateNode.setProperty("@DS_VALUE" + i, value);
			}
		}
		return stateNode;
	}	
	
	/**
	 * Formats the hour, minutes and seconds. Add just a "0", if the value is less
	 * than 10.
	 * @return the strings containing the hour time.
	 */
	public static String formatTime(SimEvent event) {
		// Field ids of SimEvent: 1 = hour, 2 = minutes, 3 = seconds
		int hourValue = event.getDateField(1);
		int minutesValue = event.getDateField(2);
		int secondsValue = event.getDateField(3);
		String hour;
		String minutes;
		String seconds;
		// Pads each field to two digits, so 9, 5 and 0 become "09:05:00"; values of 100 or more
		// are not truncated.
		hour = (hourValue < 10) ? "0" + hourValue : "" + hourValue;
		minutes = (minutesValue < 10) ? "0" + minutesValue : "" + minutesValue;
		seconds = (secondsValue < 10) ? "0" + secondsValue : "" + secondsValue;
		return hour + ":" + minutes + ":" + seconds;
	}
	
}
