package com.zennotec.cp.app.web;

/**
 * Checks if the web application should work in a right-to-left mode.
 * If a so called rtl-system is defined (the property is <i>bje.cp.rtl.system</i>)
 * all web applications should work in a right-to-left mode.
 * 
 *
 */
public class LtrRtl
{
	/**
	 * Returns a {@link String} representing <i>ltr</i> or
	 * <i>rtl</i> (depending of the system property).
	 * @return ltr or rtl which should be used from web application.
	 */
	public static String getDirection()
	{
		String dir;
		// Boolean.getBoolean is true only if the system property equals "true", ignoring case; an
		// unset property gives ltr.
		if( Boolean.getBoolean("bje.cp.rtl.system") )
		{
			dir = "rtl";
		}
		else
		{
			dir = "ltr";
		}
		return dir;
	}
}
