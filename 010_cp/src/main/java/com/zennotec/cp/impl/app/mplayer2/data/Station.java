/*
 * Immutable record of a radio station's config name, station name and URL, all fixed at
 * construction.
 */
package com.zennotec.cp.impl.app.mplayer2.data;

/**
 * 
 * Describes a radio station
 *
 */
public class Station {

	public final String configName;
	public final String stationName;
	public final String stationURL;

	public Station(String configName, String stationName, String stationURL) {
		this.configName = configName;
		this.stationName = stationName;
		this.stationURL = stationURL;
	}
}
