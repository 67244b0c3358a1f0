package com.zennotec.cp.app.web;

/**
 * This interface wraps the CP web application, providing:
 * <ul> 
 * 	 <li>menu id</li>
 *   <li>menu position</li>
 *   <li>application type</li>
 *   <li>instance id</li>
 *   <li>room</li>
 * </ul>
 * <p>See {@link CPWebSwapApplication}, 
 * {@link CPWebStandartApplication}
 * 
 *
 */
public interface CPWebRoomApplication
	extends CPWebApplication
{
	/**
	 * Returns the room to which the application relates.
	 * @return the room. 
	 */
	public String getRoom();
}
