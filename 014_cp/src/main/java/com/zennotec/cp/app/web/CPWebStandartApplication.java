package com.zennotec.cp.app.web;

/**
 * This interface wraps the CP web application, providing:
 * <ul> 
 * 	 <li>menu id</li>
 *   <li>menu position</li>
 *   <li>application type</li>
 *   <li>instance id</li>
 *   <li>standart(widget)</li>
 * </ul>
 * <p>See {@link CPWebRoomApplication}, 
 * {@link CPWebSwapApplication}
 * 
 *
 */
public interface CPWebStandartApplication 
	extends CPWebApplication
{
	/**
	 * Retrieves the widget standart. Example: ir, dali, video ...
	 * @return the widget standart.
	 */
	public String getStandart();
}
