package com.zennotec.cp.app.screensaver;

/**
 * The screen of the screen saver, driven by the screen saver service.
 */
public interface ScreenSaverGuiListener {

	/**
	 * Counterpart of turnOff; both are called by the screen saver service.
	 */
	void turnOn();

	void turnOff();

	/**
	 * Shows the given screen saver type (1 slideshow, 2 single image, 3 clock, 4 weather data).
	 */
	void switchMode(byte type);

	/**
	 * The display has been switched off.
	 */
	void displayIsOff();
}
