package com.zennotec.cp.app.screensaver;

/**
 * Receives the values of the weather data points of the screen saver.
 */
public interface WeatherDataListener {

	void setTemperature(double temperature);

	void setAirPressure(double airPressure);

	void setAirHumidity(int airHumidity);

	void setWindSpeed(double windSpeed);

	void setWindDirection(int windDirection);

	void setDaylightBrightness(double daylightBrightness);

	void setRain(boolean isRaining);

	/**
	 * Carries no value, unlike setRain, which passes the current rain state.
	 */
	void rainSensorActivated();
}
