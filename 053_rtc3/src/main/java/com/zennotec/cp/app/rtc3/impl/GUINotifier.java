/*
 * Forwards every RTCGUI callback to a list of registered displays, so the controller can treat
 * many views as one RTCGUI. Each callback first logs at GUI level when that level is enabled, then
 * calls the same method on each listener in registration order. Listeners are added without
 * duplicates and removed by equals. release empties the list and drops it, so the notifier must
 * not be used after release.
 */
package com.zennotec.cp.app.rtc3.impl;

import com.zennotec.cp.app.rtc3.RTCGUI;

import java.util.Vector;

public class GUINotifier implements RTCGUI {

	/**
	 * Holds RTCGUI instances. Vector's synchronized methods guard each single add, remove or
	 * element access, but not a whole notification loop.
	 */
	private Vector listeners = new Vector(3);
	
	
	public void release() {

		listeners.removeAllElements();
		listeners = null;
	}
	
	public void addRTCGUI(RTCGUI gui) {

		// Null and already registered displays are ignored, so registering the same display twice
		// still yields one callback per event.
		if(gui!=null && !listeners.contains(gui)) {
			listeners.add(gui);
		}
	}
	
	public void removeRTCGUI(RTCGUI gui) {

		// Removing a display that is not registered leaves the list unchanged.
		if(gui!=null) {
			listeners.remove(gui);
		}
	}
	
	
	// IMPLEMENTATION OF RTCGUI

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.rtc3.RTCGUI#switchToFahrenheit(boolean)
     */
    public void switchToFahrenheit(boolean fahrenheit) {

		// The level check avoids building the message string when GUI debugging is off. With no
		// log installed the check is false, so nothing is printed.
		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: switchToFahrenheit(" + fahrenheit + ")");
		}
    	

    	// Calls run synchronously on the caller's thread. A listener that throws stops delivery to
    	// the listeners after it.
    	for(int i=0; i<listeners.size(); i++) {
    	
    		((RTCGUI)listeners.elementAt(i)).switchToFahrenheit(fahrenheit);
    	}
    	

    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.rtc3.RTCGUI#currentStateChanged(int)
     */
    public void currentStateChanged(int newState) {

		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: currentStateChanged(" + newState + ")");
		}

		for(int i=0; i<listeners.size(); i++) {
    	
    		((RTCGUI)listeners.elementAt(i)).currentStateChanged(newState);
    	}

    }
    
    public void setControlFrameEnabled(boolean enabled) {

		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: setControlFrameEnabled(" + enabled + ")");
		}

		for(int i=0; i<listeners.size(); i++) {
    	
    		((RTCGUI)listeners.elementAt(i)).setControlFrameEnabled(enabled);
    	}

    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.rtc3.RTCGUI#setEcoStateAvailable(boolean)
     */
    public void setEcoStateAvailable(boolean isAvailable) {

		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: setEcoStateAvailable(" + isAvailable + ")");
		}

		
		for(int i=0; i<listeners.size(); i++) {

			((RTCGUI)listeners.elementAt(i)).setEcoStateAvailable(isAvailable);
		}
		

    }

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.rtc3.RTCGUI#setFanControlAvailable(boolean)
	 */
	public void setFanControlAvailable(boolean isAvailable) {

		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: setFanControlAvailable(" + isAvailable + ")");
		}

		
		for(int i=0; i<listeners.size(); i++) {

			((RTCGUI)listeners.elementAt(i)).setFanControlAvailable(isAvailable);
		}

	}
	

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.rtc3.RTCGUI#setHeatCoolControlAvailable(boolean)
	 */
	public void setHeatCoolControlAvailable(boolean isAvailable) {

		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: setHeatCoolControlAvailable(" + isAvailable + ")");
		}

		
		for(int i=0; i<listeners.size(); i++) {

			((RTCGUI)listeners.elementAt(i)).setHeatCoolControlAvailable(isAvailable);
		}
	}

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.rtc3.RTCGUI#temperatureChanged(double)
     */
    public void temperatureChanged(double newTemp) {

		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: temperatureChanged(" + newTemp + ")");
		}

		
		for(int i=0; i<listeners.size(); i++) {

			((RTCGUI)listeners.elementAt(i)).temperatureChanged(newTemp);
		}

    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.rtc3.RTCGUI#currentTemperatureChanged(double)
     */
    public void currentTemperatureChanged(double newTemp) {

		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: temperatureChanged(" + newTemp + ")");
		}

		
		for(int i=0; i<listeners.size(); i++) {

			((RTCGUI)listeners.elementAt(i)).currentTemperatureChanged(newTemp);
		}

    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.rtc3.RTCGUI#fanLevelChanged(int)
     */
    public void fanLevelChanged(int newLevel) {

		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: fanLevelChanged(" + newLevel + ")");
		}

		
		for(int i=0; i<listeners.size(); i++) {

			((RTCGUI)listeners.elementAt(i)).fanLevelChanged(newLevel);
		}

    }

	public void setHeatingCoolingStatus(int newStatus) {
		
		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: setHeatingCoolingStatus(" + newStatus + ")");
		}

		
		// Passes the signed RTCApplication status on unchanged: -1 for cooling, 0 for idle, 1 for
		// heating.
		for(int i=0; i<listeners.size(); i++) {

			((RTCGUI)listeners.elementAt(i)).setHeatingCoolingStatus(newStatus);
		}

	}

	public void setHeatingCoolingOperation(int operation) {
		
		if(Logger.isDebugOn(Logger.GUI_LEVEL)) {
			Logger.debug(Logger.GUI_LEVEL, "GUI notify: setHeatingCoolingOperation(" + operation + ")");
		}

		
		// Operation codes are 0 for cooling and 1 for heating.
		for(int i=0; i<listeners.size(); i++) {

			((RTCGUI)listeners.elementAt(i)).setHeatingCoolingOperation(operation);
		}

	}
}
