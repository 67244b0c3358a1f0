/*
 * Registers the image message web application: start fills the inherited fields (alias, resource
 * type, id base 42000, the page renderer, a debug pid) and then calls the base start. newInstance
 * creates the application object.
 */
package com.zennotec.cp.impl.app.web.imagemsg;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.imagemsg.jsp.Imagemsg;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
	public void start(BundleContext bc) throws Exception {
		jspAlias = "/imagemsg";
		group = 2;
		appType = "CP-GFXMSG";
		resourceType = "imagemsg";
		startIndex = 42000;
		jsp = new Imagemsg();
		instanceType = 1;
		configType = 1;
		pid = "bje.cp.imagemsgweb.debug";
		super.start(bc);
	}

	public BaseWebApplication newInstance() {
		return new ImageMessageCPWebApplication();
	}
}
