package com.zennotec.cp.app.web;

/**
 * This interface wraps the CP web application, providing:
 * <ul> 
 * 	 <li>menu id</li>
 *   <li>menu position</li>
 *   <li>application type</li>
 *   <li>instance id</li>
 * </ul>
 * <p>See {@link CPWebAccess}
 * 
 */
public interface CPWebApplication 
{
	/**The group id of the <i>SETTINGS</i> menu.*/
	public static final int SETTINGS_GROUP = 1;
	
	/**The group id of the <i>APPLICATION</i> menu*/
	public static final int APPLICATION_GROUP = 2;
	
	/**The group id of the <i>CONTROL FRAMES</i> menu*/	
	public static final int CONTROL_FRAMES_GROUP = 3;
	
	/**The group id of the <i>PAGES</i> menu*/
	public static final int PAGES_GROUP = 4;
	
	/**The menu alias of the <i>SETTINGS</i> menu*/
	public static final String SETTINGS_GROUP_ALIAS = "/settings";
	
	/**The menu alias of the <i>APPLICATION</i> menu*/
	public static final String APPLICATION_GROUP_ALIAS = "/apps";
	
	/**The menu alias of the <i>CONTROL FRAMES</i> menu*/
	public static final String CONTROL_FRAMES_GROUP_ALIAS = "/frames";
	
	/**The menu alias of the <i>PAGES</i> menu*/
	public static final String PAGES_GROUP_ALIAS = "/pages";
	
	/**
	 * Returns the id of the menu group which owns the 
	 * current web application. (see groups above)
	 * @return the menu group id.
	 */
	public int getGroup();
	
	/**
	 * Returns the prefered position of the menu.
	 * @return the position of the menu.
	 */
	public int getPreferedPosition();
	
	/**
	 * Returns the menu alias.
	 * @return the menu alias.
	 */
	public String getAlias();
	
	/**
	 * Returns the application type.
	 * @return the application type.
	 */
	public String getApplicationType();

	/**
	 * Returns the application instance id.
	 * @return the application instance id.
	 */
	public int getInstanceId();
}
