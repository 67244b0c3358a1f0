/*
 * Guards the servlets registered with it: each request first gets the system locale copied into
 * its session, then passes only if the session carries the bjelogin marker that Activator.login
 * sets, and is otherwise redirected to the login page.
 */
package com.zennotec.cp.app.web.wgui;

import com.zennotec.cp.impl.app.web.Activator;
import com.zennotec.cp.impl.app.web.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.http.HttpContext;

public class BJEHttpContext implements HttpContext
{
	public String getMimeType(String name)
	{
		if (name.endsWith(".html") || name.endsWith(".htm"))
			return "text/html";

		// Null lets the HTTP service choose the type itself.
		return null;
	}

	public URL getResource(String resource)
	{
		return null;
	}

	public boolean handleSecurity(HttpServletRequest req,
			HttpServletResponse res) throws IOException
	{
		HttpSession session = req.getSession();
		setConfiguredLanguage(session);

		if (session != null && session.getAttribute("bjelogin") != null)
			return true;

		if (Logger.isDebugOn())
			System.out.println("Not authorized request "
					+ req.getRequestURI()
					+ ". Redirect to login");

		// Returning false tells the HTTP service the request has already been answered.
		res.sendRedirect("/web/login");

		return false;
	}

	private void setConfiguredLanguage(HttpSession session)
	{
		Locale configuredSystemLocale = Activator.getSystemLocale();
		session.setAttribute("locale.attr.name",
				configuredSystemLocale);

		if (Logger.isDebugOn())
			System.out.println("[WEB-ACCESS] Current system locale: "
					+ configuredSystemLocale);
	}
}
