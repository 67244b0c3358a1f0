package com.zennotec.cp.app.web;

import java.util.Vector;

/**
 * This interface provides an access to a particular menu item.
 * <p>The CP2 supports the following menu structure
 * <pre>
 * VideoControl Menu
 *     Video
 *         Declaration_Todo
 *     ...
 *     Rooms
 *         Room1
 *         ...
 *     ...
 * 
 * Intercom Menu
 *     ...
 * Others Menu
 *     Script
 *     ...
 * </pre>
 * <p>See {@link CPWebSwapApplication}, 
 * {@link CPWebStandartApplication}, 
 * {@link CPWebRoomApplication}
 * 
 *
 */
public interface CPWebAccess
{
	/**The root BJECP name*/
	public static final String BJE_MAIN = "/";
	
	/**The root BJECP alias*/
	public static final String BJE_ALIAS = BJE_MAIN+"web";

	/**
	 * Registers a new application in this web access.
	 * <p>See {@link CPWebApplication#SETTINGS_GROUP},
	 * {@link CPWebApplication#APPLICATION_GROUP}
	 * @param app the web application.
	 */
	public void registerCPWebApplication(CPWebApplication app);

	/**
	 * Unregisters an application from this web access.
	 * <p>See {@link CPWebApplication#CONTROL_FRAMES_GROUP},
	 * {@link CPWebApplication#PAGES_GROUP}
	 * @param app the web application.
	 */
	public void unregisterCPWebApplication(CPWebApplication app);

	/**
	 * Notifies the web access for modification of <i>app</i>.
	 * @param app the modified application.
	 */
	public void modifyCPWebApplication(CPWebApplication app);
	
	/**
	 * Returns all applications registered in this access.
	 * <p>The result consists of {@link CPWebApplication}s
	 * @return the Applications registered in this access.
	 */
	public Vector getApplications();
	
	/**
	 * Returns all applications in the specified <i>group</i>.
	 * <p>The result consists of {@link CPWebApplication}s
	 * @param group the current group id.
	 * @return the Applications in <i>group</i>.
	 */
	public Vector getApplications(int group);

	/**
	 * Returns a {@link CPWebApplication}.
	 * @param appType the application type.
	 * @param instanceId the instance id.
	 */
	public CPWebApplication getCPWebApplication(
		String appType, int instanceId);
}
