/*
 * Holds the station and system arrays as given; the getters return those same arrays, not copies.
 */
package com.zennotec.cp.app.impl.des;

import com.zennotec.cp.app.des.DESStation;

public class DESConfig {
	DESStation[] stations;
	DESSystem[] systems;
	
	public DESConfig(DESStation[] stations, DESSystem[] systems) {
		this.stations = stations;
		this.systems = systems;
	}
	
	public DESStation[] getStations() {
		return stations;
	}
	
	public DESSystem[] getSystems() {
		return systems;
	}
}
