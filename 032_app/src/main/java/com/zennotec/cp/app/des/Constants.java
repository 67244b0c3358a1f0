/*
 * Shared layout measurements for the door-entry buttons and labels, plus numeric codes identifying
 * the actions a station screen can trigger: light, door, elevator, guard and SOS.
 */
package com.zennotec.cp.app.des;

/**
 * Constants for components.
 */
public interface Constants {
	public static final int BUTTON_WIDTH = 191;
	public static final int BUTTON_HEIGHT = 49;
	public static final int BUTTON_X = 0;
	public static final int BUTTON_LAST_X = 597;
	public static final int BUTTON_LAST_Y = 297;
	public static final int BUTTON_Y = 27;
	public static final int BUTTON_VERTICAL_GAP = 5;
	public static final int BUTTON_HORIZONTAL_GAP = 8;
	public static final int LABEL_HEIGHT = 27;
	public static final int ACTIVITY_SWITCH_LIGHT = 3;
	public static final int ACTIVITY_OPEN_DOOR = 4;
	public static final int ACTIVITY_REQUEST_ELEVATOR = 5;
	public static final int ACTIVITY_CONNECT_GUARD = 6;
	public static final int ACTIVITY_SOS = 7;
}
