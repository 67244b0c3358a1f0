/*
 * Configures the shared web-app activator for the camera page by setting its alias, group, app and
 * resource types, component start index, JSP, instance and config types and pid on the superclass
 * before calling its start, and supplies a new CameraCPWebApplication from newInstance.
 */
package com.zennotec.cp.impl.app.web.camera;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.camera.jsp.Camera;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
	public void start(BundleContext bc) throws Exception {
		super.jspAlias = "/camera";
		super.group = 0x02;
		super.appType = "CP-CAM";
		super.resourceType = "camera";
		super.startIndex = 11800;
		super.jsp = new Camera();
		super.instanceType = 1;
		super.configType = 1;
		super.pid = "bje.cp.cameraweb.debug";
		
		super.start( bc );
	}

	public BaseWebApplication newInstance() {
		return new CameraCPWebApplication();
	}
	
}
