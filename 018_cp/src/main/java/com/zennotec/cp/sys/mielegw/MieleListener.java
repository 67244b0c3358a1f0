package com.zennotec.cp.sys.mielegw;

/**
 * Used to get values from Miele middleman. Implements Observer pattern
 */

public interface MieleListener {

	
	/**
	 * Should execute asynchronously. Client typically updates UI
	 * @param newDevices currently online appliances
	 */
	abstract void devicesUpdated(HomebusDevice[] newDevices);
	
	
	/**
	 * Called after <code>devicesUpdated()</code> if and only if there exist some modifications in the new device and old device CU data. 
	 * Updated InfoLines data is available in <code>newDevice.getNewInfoLines</code>.
	 * Should execute asynchronously. Client typically updates UI
	 * @param newDevice
	 */
	abstract void deviceUpdated(HomebusDevice newDevice);
	
	
	/**
	 * Called immediately after the gateway plug-in has checked if the EDP XML configuration file is set up
	 * @param valid whether the XML configuration data is valid and has valid contents
	 */
	abstract void setGatewayConfiguration(boolean valid);
	
	
	/**
	 * Called when an error prevents gateway plug-in from populating the appliances
	 */
	 abstract void populateError(String message);
	
	
}
