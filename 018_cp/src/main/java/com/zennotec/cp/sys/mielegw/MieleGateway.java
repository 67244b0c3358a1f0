package com.zennotec.cp.sys.mielegw;

/**
 *  Abstraction of the gateway interface (EDP, SOAP etc.)
 */
public interface MieleGateway {

	
	/**
	 * Gets the list of the Homebus devices available now. The device names should be set
	 * if any device names are found. Result can be an empty array but not null
	 */
	public abstract HomebusDevice[] getHomebusDevices();
	
	
	/**
	 * Executes action provided by name. If action's name is not found does nothing
	 * @return Information about action's execution
	 */
	public ActionExecutionInfo executeAction(String actionName);
	

	/**
	 * Scans the available Homebus devices for a selected Homebus device type pattern
	 * @param pattern part of the CU ID to search
	 */
	public abstract HomebusDevice[] scanAvailableHomebusDevices(String pattern);


	/**
	 * Checks for EDP gateway XML data for EDP interface
	 * 
	 */
	public boolean hasGatewayConfiguration();
}
