package com.zennotec.cp.app.web;

/**
 * This interface wraps the control frame.
 * <ul> 
 * 	 <li>menu id</li>
 *   <li>menu position</li>
 *   <li>application type</li>
 *   <li>instance id</li>
 *   <li>page name</li>
 * </ul>
 * <p>See {@link CPWebRoomApplication}, 
 * {@link CPWebStandartApplication}
 * 
 *
 */
public interface CPWebSwapApplication
	extends CPWebApplication
{
	/**
	 * Returns the name of the page.
	 * @return the display name of the page.
	 */
	public String getPage();
}
