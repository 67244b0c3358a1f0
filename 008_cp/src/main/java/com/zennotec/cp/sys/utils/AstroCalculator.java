/*
 * Estimates sunrise and sunset as hours of clock time from latitude and longitude in degrees, a
 * time zone offset in hours and a day of year. Both methods run the same steps and differ only in
 * the sign of the hour offset around local noon.
 */
package com.zennotec.cp.sys.utils;

public class AstroCalculator {
	public static double getSunriseTime(double latitude, double longitude,
	                  	  	  	  	  	int timeZone, int dayOfYear) {
		double Pi = 3.14159266;
		double latR = Pi / 180.0 * latitude;
		double declination = 0.40954 * Math.sin(0.0172 * (dayOfYear - 79.35));
		
		double timeEq = -0.1752 * Math.sin(0.03343 * dayOfYear + 0.5474) -
	                      0.1340 * Math.sin(0.018234 * dayOfYear- 0.1939);
		
		// This is half the day length in hours; if the acos argument falls outside -1 to 1, the
		// result is NaN and that flows into the returned time.
		double timeDifference = 12.0 * Math.acos((Math.sin(-0.0145) - Math.sin(latR) * Math.sin(declination)) /
	        	    								(Math.cos(latR) * Math.cos(declination))) / 3.14159;
	    
		double sunriseLocalTime = 12.0 - timeDifference - timeEq;
	    // Dividing longitude by 15 turns degrees into hours; the sum is not wrapped, so it can
	    // fall below 0 or above 24.
	    return sunriseLocalTime - longitude / 15.0 + timeZone;
	}
	
	public static double getSunsetTime(double latitude, double longitude,
            						   int timeZone, int dayOfYear) {
		double Pi = 3.14159266;
		double latR = Pi / 180.0 * latitude;
		double declination = 0.40954 * Math.sin(0.0172 * (dayOfYear - 79.35));

		double timeEq = -0.1752 * Math.sin(0.03343 * dayOfYear + 0.5474) -
		                      0.134 * Math.sin(0.018234 * dayOfYear- 0.1939);

		double timeDifference = 12.0 * Math.acos((Math.sin(-0.0145) - Math.sin(latR) * Math.sin(declination)) /
                								 (Math.cos(latR) * Math.cos(declination))) / 3.14159;

		double sunsetLocalTime = 12.0 + timeDifference - timeEq;
		return sunsetLocalTime - longitude / 15.0 + timeZone;
	}

}
