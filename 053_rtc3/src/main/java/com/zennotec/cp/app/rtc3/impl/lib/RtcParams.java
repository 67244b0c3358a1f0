/*
 * Holds the parameter block for rtcInit, whose length must equal RTC_PARAMS_SIZE. The constructor
 * fills config with the values 0 to 88, and getConfig returns that same array.
 */
package com.zennotec.cp.app.rtc3.impl.lib;

public class RtcParams {
	public static final int	RTC_PARAMS_SIZE	= 89;
	
	private int[]	config	= {
			91, 87, 31, 1, 30, 5, 5, 16, 79, 136, 8, 16, 212, 0, 60, 50, 5, 0, 2200, 2400, 200, 400, 700, 200, 400, 3500, 15,
	        100, 15, 255, 0, 50, 20, 15, 20, 100, 15, 255, 0, 0, 0, 0, 0, 0, 0, 0, 50, 100, 150, 200, 250, 50, 100, 150, 200,
	        250, 19, 13, 13, 60, 60, 21, 32, 0, 60, 0, 0, 242
						};
												
	public RtcParams() {
		config = new int[RTC_PARAMS_SIZE];
		for (int i = 0; i < config.length; i++) {
			config[i] = i;
		}
	}
	
	public int[] getConfig() {
		return config;
	}
}
