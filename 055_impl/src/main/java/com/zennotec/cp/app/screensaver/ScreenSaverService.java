package com.zennotec.cp.app.screensaver;

/**
 * The screen saver service (CP-SCR) as its Qt screens see it: the configured
 * mode, clock, slideshow and image settings, and the listeners of the screen.
 */
public interface ScreenSaverService {

	/**
	 * The current screen saver type: 1 slideshow, 2 single image, 3 clock, 4 weather data.
	 */
	byte getScreenSaverType();

	/**
	 * The clock type: 1 analog, 2 digital.
	 */
	byte getClockType();

	/**
	 * Whether the clock shows seconds, used together with getClockType.
	 */
	boolean showSeconds();

	/**
	 * The selection index of the start timeout (1 no screen saver, 2..7 for 5 to 120 minutes).
	 */
	byte getStartTimeout();

	/**
	 * The selection index of the display off timeout (1 always on, 2..7 for 5 to 120 minutes).
	 */
	byte getDisplayOffTimeout();

	/**
	 * The slideshow's transition effect: 1 none, 2 random, 3 fade, 4 wipe, 5 fly in.
	 */
	byte getDiaTransitionEffect();

	/**
	 * The slideshow's order: 1 alphabetical, 2 random.
	 */
	byte getDiaSlidesOrder();

	/**
	 * Seconds between two slides.
	 */
	byte getDiaInterval();

	/**
	 * The share of the slides: "USB", "SD" or the name of a file browser share.
	 */
	String getDiaShare();

	/**
	 * The folder of the slides on their share.
	 */
	String getDiaPath();

	/**
	 * Path of the image shown when the screen saver type is 2 (single image).
	 */
	String getSingleImagePath();

	/**
	 * How images are scaled: 1 fit the screen, 2 fit keeping the ratio, 3 no scaling.
	 */
	byte getImageScalingType();

	/**
	 * The given mode (1 slideshow, 2 single image) failed: the screen saver shows the clock
	 * instead and the error message is posted.
	 */
	void fallback(int mode, String messageKey, Object[] args);

	/**
	 * Sets the screen that receives turnOn, turnOff, switchMode and displayIsOff from this
	 * service.
	 */
	void setScreenSaverListener(ScreenSaverGuiListener listener);

	/**
	 * Sets the listener of the weather data points and hands it their current values; null
	 * removes it.
	 */
	void setWeatherDataListener(WeatherDataListener listener);
}
