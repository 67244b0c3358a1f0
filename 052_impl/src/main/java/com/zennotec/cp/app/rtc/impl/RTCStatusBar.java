package com.zennotec.cp.app.rtc.impl;

import com.zennotec.cp.app.appmodel.TemperaturePlugin;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.control.KRoomTemperatureStatus;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

/**
 * Creates a status bar for a room controller.
 * @see TemperaturePlugin
 */
public class RTCStatusBar implements RTCConstants, KActionListener, TemperaturePlugin {

	private RTCControl wrapper;

	private KRoomTemperatureStatus rtcStatus;

	/**
	 * Creates an instance of this class.
	 */
	public RTCStatusBar(RTCControl wrapper) {
		this.wrapper = wrapper;
		// create status bar only if desired
		if (wrapper.isShownInStatusbar()) {
			// When this is skipped, rtcStatus stays null and every setter and dispose() becomes a
			// no-op.
			rtcStatus = new KRoomTemperatureStatus();
			rtcStatus.addActionListener(this);
		}
	}
	/**
	 * Returns an information type of this plug-in.
	 * @return 1
	 */
	public int getType() {
		return 1;
	}
	/**
	 * Returns the component which represents this plug-in visually.
	 * @return component to display in status bar
	 */
	public com.zalnoren.mgui.PComponent getComponent() {
		return rtcStatus;
	}
	/**
	 * Sets status icon of slot A. Expects a constant defined by RTCConstants.
	 * @param value status constant to be shown
	 */
	public void setStatus3a(int value) {
		if (rtcStatus == null)
			return;
		Image image = getStatusIcon(value);
		rtcStatus.setIconA(image);
	}

	/**
	 * Sets status icon of slot B or a fan level. Expects a constant
	 * defined by RTCConstants. For a manual fan level the
	 * appropriate number is shown in slot B.
	 * @param value status constant to be shown
	 */
	public void setStatus3b(int value) {
		if (rtcStatus == null)
			return;
		// Fan levels show as text instead of an icon. For example, ST_FAN3 (15) gives "3".
		if (value >= ST_FAN1 && value <= ST_FAN5) {
			int fanLevel = value - ST_FAN1 + 1;
			rtcStatus.setTextB("" + fanLevel);
		} else {
			Image image = getStatusIcon(value);
			rtcStatus.setIconB(image);
		}
	}

	/**
	 * Sets status icon of slot C. Expects a constant defined by RTCConstants.
	 * @param value status constant to be shown
	 */
	public void setStatus3c(int value) {
		if (rtcStatus == null)
			return;
		Image image = getStatusIcon(value);
		rtcStatus.setIconC(image);
	}

	private Image getStatusIcon(int status) {
		Image image = null;
		if (status != ST_HIDDEN) {
			// Any other negative value, or a value past the table, throws
			// ArrayIndexOutOfBoundsException. A null entry yields no icon.
			String imgKey = RTCFullScreenView.statusIcons[status];
			debug("trying to load image " + imgKey);
			if (imgKey != null) {
				image = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_20", imgKey);
			}
			if (image == null) {
				debug("CANNOT LOAD IMAGE: " + imgKey);
			}
		}
		return image;
	}

	public void setCurrentTemperature(double temp, boolean showFahrenheit) {
		String nanString = "";
		// Float.MIN_VALUE marks an unknown temperature
		boolean isNan = (temp == Float.MIN_VALUE);
		if (isNan) {
			nanString = "--.-";
		}
		String tempString;
		if (showFahrenheit) {
			tempString =
				(isNan ? nanString : ("" + RTCFullScreenView.round(RTCFullScreenView.toFahrenheit(temp)))) + "\u00B0F";
		} else {
			tempString = (isNan ? nanString : ("" + RTCFullScreenView.round(temp))) + "\u00B0C";
		}

		if (rtcStatus != null)
			rtcStatus.setTemperature(tempString);
	}
	/**
	 * Implementation of KActionListener.
	 */
	public void releasedShort(KAction action) {
		debug("short release from: " + action);
		PComponent source = action.getSource();
		// Only presses on this bar's own status component open the full screen GUI.
		if (source == rtcStatus) { // bring up full screen app
			wrapper.initAndShowGUI();
		}
	}
	/**
	 * Implementation of KActionListener.
	 */
	public void releasedLong(KAction action) {
		releasedShort(action); // same as short release
	}
	/**
	 * Implementation of KActionListener.
	 */
	public void longPress(KAction action) {

	}
	/**
	 * Implementation of KActionListener.
	 */
	public void risingEdge(KAction action) {

	}
	private void debug(String msg) {
		if (Logger.isDebugOn())
			Logger.debug(msg);
	}

	/**
	 * Disposes this status icon.
	 */
	public void dispose() {
		if (rtcStatus != null)
			rtcStatus.dispose();
		rtcStatus = null;
	}

	/**
	 * Set the access level for this status bar. 
	 * @param accessLevel
	 */
	public void setAccessLevel(byte accessLevel) {
		if (rtcStatus != null)
			((KPushButton) rtcStatus).setAccessLevel(accessLevel);
	}

}
