/*
 * Registers itself with the OSGi framework as a NetworkCameraDriver service, tagged
 * cameraType=INTERNAL, as soon as it is constructed, and unregisters on release. Callers obtain
 * RemoteCameraControl instances through createNetworkCameraControl, which share this driver's
 * bundle context for looking up the communication service.
 */
package com.zennotec.cp.impl.sys.ncc.internal;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraDriver;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RemoteCameraDriver implements NetworkCameraDriver
{
	public static final int LOG_LEVEL = 4;
	
	private BundleContext bc = null;
	private ServiceRegistration driverReg = null;

	public RemoteCameraDriver(BundleContext bc)
	{
		this.bc = bc;
		activateRCCClient();
	}
	
	public void release()
	{
		deactivateRCCClient();
		// After release the context is gone, so controls created afterwards would hold a null
		// context.
		this.bc = null;
	}

	private void activateRCCClient()
	{
		// The null check keeps repeated activation from registering the same driver twice.
		if (driverReg == null)
		{
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "Activate remote camera control client.");			
			
			Hashtable<String, String> attributes = new Hashtable<String, String>();
			attributes.put("cameraType", "INTERNAL");
			
			// register as driver service - NetworkCameraDriver
			driverReg = bc.registerService(NetworkCameraDriver.class.getName(), this, attributes);
		}
	}
	
	private void deactivateRCCClient()
	{
		if (driverReg != null)
		{
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "Deactivate remote camera control client.");
			
			// un register driver service - NetworkCameraDriver
			driverReg.unregister();
			driverReg = null;
		}
	}

	/**
	 * Integer.getInteger returns 2340 when the property is missing or not a valid integer, so the
	 * port argument has no effect on the result.
	 */
	public NetworkCameraControl createNetworkCameraControl(String host, int port, String username, String password)
	{
		// the port always comes from the system property, not from the caller
		port = Integer.getInteger("bje.cp.ncc.rm.port", 2340);
		if ( Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "Create RemoteCameraControl " + host + ":" + port);
		
		return new RemoteCameraControl(bc,host, port, username, password);
	}
}
