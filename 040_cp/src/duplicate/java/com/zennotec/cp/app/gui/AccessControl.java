package com.zennotec.cp.app.gui;

/**
 * This class determines whether the current user has access at a certain
 * level. No security constraints are implemented in the core application
 * of BJE CP as standard. It will simply let you try to access anything
 * you like. However, emulators or implementations of BJE CP for 
 * production purposes might need a security component to control what
 * part of the application can be used.
 * <p>
 * Contrary to what one may expect in such a model, not all applications
 * need to be denied to a particular "access level". It is just that you
 * need a higher access level to <strong>enter</strong> the application.
 * <p>
 * The class follows the Singleton pattern. There is a single instance,
 * which can be replaced by a subclass if you need access control. If
 * the system property <code>bje.cp.access.level</code> is not set, and 
 * you have not set an instance, then the security level is 0.
 */
public class AccessControl
{

	/**
	 * Replaced through setInstance; while it is null, levels come from the system property and
	 * every check passes.
	 */
	protected static AccessControl instance;
	
	protected AccessControl()
	{	
		// the default one doesn't do anything
	}

	protected void setInstance(AccessControl instance)
	{
		AccessControl.instance = instance;
	}
	
	protected boolean enterLevel(final int securityLevel)
	{
		return true;
	}
	
	protected int getLevel()
	{
		return 0;
	}
	
	
	/**
	 * This method should be called by applications that have a security
	 * access level enforced on their contents. If the current access is
	 * insufficient, the installed instance is asked to enter the level.
	 * 
	 * @param securityLevel The level this application exists at.
	 * @return true if there was authentication, or if no authentication
	 *         was necessary. False if there was an authentication
	 *         failure.
	 */
	public static boolean checkAccess(final int securityLevel)
	{
		if (securityLevel <= getCurrentLevel())
		{
			return true;
		}
		if (instance != null)
		{
			// Reached only when the required level is above the current one; the subclass decides
			// whether the user may step up.
			return instance.enterLevel(securityLevel);
		}
		else
		{
			// Without an installed instance there is no way to authenticate, so a level above the
			// property value is still granted.
			return true;
		}
	}
	
	/**
	 * Returns the current security level of the current user.
	 */
	public static int getCurrentLevel()
	{
		if (instance != null)
		{
			return instance.getLevel();
		}
		String prop = System.getProperty(
				"bje.cp.access.level", "0");
		// A property value that is not an integer makes parseInt throw NumberFormatException out
		// of both public methods.
		return Integer.parseInt(prop);
		
	}
	

}
