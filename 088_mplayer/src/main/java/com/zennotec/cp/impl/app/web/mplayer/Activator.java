/*
 * Fills in the inherited web-application settings (alias "/mplayer", resource type, component id
 * base 48000, JSP page, instance and config types, pid), then passes the bundle context to the
 * base activator's start. newInstance supplies MplayerCPWebApplication.
 */
package com.zennotec.cp.impl.app.web.mplayer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.mplayer.jsp.Mplayer;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator
{

	@Override
	public void start(BundleContext bc) throws Exception
	{
		super.jspAlias = "/mplayer";
		super.group = 2;
		super.appType = "CP-MEDIA";
		super.resourceType = "mplayer";
		super.startIndex = 48000;
		super.jsp = new Mplayer();
		super.instanceType = 1;
		super.configType = 1;
		super.pid = "bje.cp.mplayerweb.debug";
		super.start(bc);
	}
	@Override
	public BaseWebApplication newInstance()
	{
		return new MplayerCPWebApplication();
	}
}
