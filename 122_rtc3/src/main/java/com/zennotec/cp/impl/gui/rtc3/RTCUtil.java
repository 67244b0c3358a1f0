package com.zennotec.cp.impl.gui.rtc3;

/**
 * A collection of utils to support RTC UI
 *
 */
public class RTCUtil {

	/**
	 * @param itemState command state of the application
	 * @param availableUIItemStates an array with UI item states to check,
	 *  whether the currently active command is also available
	 * @param activeUIItemState UI item state which is currently active
	 * @return corresponding UI item state, after the command is executed
	 */
	public static int getUIItemState(int itemState, int[] availableUIItemStates, int activeUIItemState) {
		// Only command states 0, 8, 9 and 10 are mapped; any other value throws
		// IllegalArgumentException.
		switch (itemState) {
			case 0:
				return 0;
			case 8:
				// Stays on UI state 4 only when it is active and present in the available list;
				// otherwise it falls back to 3.
				if (activeUIItemState == 4 && isFanAvailable(availableUIItemStates)) {
					return 4;
				} else {
					return 3;
				}
			case 9:
				return 2;
			case 10:
				return 1;
			default:
				throw new IllegalArgumentException();
				
		}
	}
	
	private static boolean isFanAvailable(int[] availableUIItemStates) {
		for (int i = 0; i < availableUIItemStates.length; i++) {
			if (availableUIItemStates[i] == 4) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * @param itemState
	 * @return UI state of the UI item which will be activated by fixed mode
	 */
	public static int getUIState(int itemState) {
		// Maps states 0 to 11 one to one; any other value throws IllegalArgumentException.
		switch (itemState) {
			case 0:
				return 0;
			case 1:
				return 11;
			case 2:
				return 8;
			case 3:
				return 9;
			case 4:
				return 10;
			case 5:
				return 6;
			case 6:
				return 4;
			case 7:
				return 2;
			case 8:
				return 5;
			case 9:
				return 3;
			case 10:
				return 1;
			case 11:
				return 12;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	/**
	 * @param fahr
	 * @return Fahrenheit degrees as Celsius degrees
	 */
	public static double toCelsius(double fahr) {
		// For example, 212 gives 100.
		return 5.0 / 9.0 * (fahr - 32.0);
	}
	
	/**
	 * @param celsius
	 * @return Celsius degrees as Fahrenheit degrees
	 */
	public static double toFahrenheit(double celsius) {
		// For example, 100 gives 212.
		return 9.0 * celsius / 5.0 + 32.0;
	}
}
