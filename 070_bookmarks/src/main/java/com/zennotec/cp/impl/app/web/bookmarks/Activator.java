/*
 * Sets the inherited activator fields that describe the bookmarks web application, then hands
 * control to the base start. newInstance supplies a fresh BookmarksCPWebApplication.
 */
package com.zennotec.cp.impl.app.web.bookmarks;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.bookmarks.jsp.Bookmarks;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator{

	public Activator () {
	}
	public void start(BundleContext bc) throws Exception{
		
		super.jspAlias = "/bookmarks";
		super.group = 2;
		super.appType = "CP-BROWSER";
		super.resourceType = "bookmarks";
		//Main components starts from 64000. 40 can be main component and < 40 is sub of that main components
		super.startIndex = 64000;
		super.jsp = new Bookmarks();
		super.instanceType = 1;
		super.configType = 1;
		super.pid = "bje.cp.bookmarksweb.debug";
	
		// Every field is assigned before this call, so they are all in place when the base start
		// runs.
		super.start(bc);
	}
	@Override
	public BaseWebApplication newInstance() {
		return new BookmarksCPWebApplication();
	}
	
}
