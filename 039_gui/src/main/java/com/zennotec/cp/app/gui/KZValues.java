package com.zennotec.cp.app.gui;

/**
 * Stacking values for layered controls; only their relative order carries meaning here.
 */
public interface KZValues {
	// allways in the back => NavBar
	static final int NAVBAR_ENDPART = 5;

	// RoomView
	static final int ROOMVIEW_NAVIGATION = 5;

	// ListCtrl
	static final int SCROLL_BAR = 5;

	// Video panel
	static final int VIDEO_PANEL = 15;

	// Video control
	static final int VIDEO_CONTROL = 16;

	// animated cursor
	static final int ANIM_CURSOR_ZVALUE = 16;

	// animated dialog
	static final int ANIM_DIALOG_ZVALUE = 17;

	// Notification flag
	static final int NOTIFICATION_FLAG = 18;

	// fog beneath the dialogs
	static final int FOG_INDEX = 19;

	// custom dialog contents
	static final int CUSTOM_DIALOG_ZVALUE = 20;

	// menu
	static final int MENU_ZVALUE = 25;

	// dialog
	static final int DIALOG_ZVALUE = 25;

	// cursor
	static final int WINCURSOR_ZVALUE = 30;

	// Screen saver
	static final int SCREEN_SAVER_ZVALUE = 90;

	// lock control panel
	static final int CLEANING_LOCK_ZVALUE = 100;

	// preview bar
	static final int PREVIEW_BAR_ZVALUE = 1000;
}
