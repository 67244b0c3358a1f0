package com.zennotec.cp.app.web;

/**
 * The login listener listens notifications from
 * the login application.
 * <p>See {@link SessionHandler}, {@link SessionHandler#addLoginListener(LoginListener)}
 * 
 *
 */
public interface LoginListener 
{
	/**
	 * Called from SessionHandler.setCurrentSession with the session's login, or an empty string if
	 * it has none.
	 */
	public void loggedIn(String userName);
}
