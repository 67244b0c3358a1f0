package com.zennotec.cp.app.screensaver.impl;

/**
 * This interface defines the commands from the Atmel board to the SS that
 * concern displaying and appearance control, as well as the data from the
 * meteorology station shown by the SS.
 * 
 */
public interface SSDPActions {
	
	
	/**
	 * Commands from the board that control display and appearance.
	 */
	void turnOn();
	
	void turnOff();




	void switchMode(byte mode);
	
	
	/**
	 * Meteorology station values that the screen saver shows.
	 */
	void setTemperature(double temperature);
	
	
	void setAirPressure(double airPressure);
	
	
	void setAirHumidity(int airHumidity);
	
	
	void setWindSpeed(double windSpeed);
	
	
	void setWindDirection(int windDirection);
	
	
	void setDaylightBrightness(double daylightBrightness);
	
	
	void setRain(boolean isRaining);
	
	
	void rainSensorActivated();




	/**
	 * Wrap up. Release resources used.
	 */
	void dispose();




	/**
	 * Manual display off
	 */
	void displayIsOff();
	
	
}
