/*
 * Keeps a table from camera type name to NetworkCameraDriver, filled by an OSGi ServiceTracker
 * that calls back into this class as driver services come and go. Lookups by type name, or by the
 * driver's numeric type index, pick a driver and ask it to build a NetworkCameraControl for the
 * given host and credentials. The tracker callbacks and the lookup methods share that table.
 * cleanup closes the tracker and drops the table, so no lookup may follow it.
 */
package com.zennotec.cp.impl.sys.ncc;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraDriver;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Camera 'drivers' pattern.
 */
public class NetworkCameraHandlerImpl implements NetworkCameraHandler, ServiceTrackerCustomizer {

	private BundleContext bc = null;
	/**
	 * Maps the String value of each driver service's "cameraType" property to its driver.
	 * Hashtable rejects a null key, so a driver must carry that property.
	 */
	private Hashtable drivers = null;
	private ServiceTracker tracker;

	public static final int LOG_LEVEL = 3;
	/**
	 * Selects services by interface name, e.g.
	 * "(objectClass=com.zennotec.cp.sys.ncc.NetworkCameraDriver)".
	 */
	public static final String SERVICES_FILTER = new StringBuffer()
															.append("(objectClass=")
															.append(NetworkCameraDriver.class.getName())
															.append(")")
															.toString();

	public NetworkCameraHandlerImpl(BundleContext bc) {
		this.bc = bc;
		// The table must exist before tracker.open, because open calls addingService for drivers
		// that are already registered.
		drivers = new Hashtable(3);
		
		try {
			tracker = new ServiceTracker(bc, bc.createFilter(SERVICES_FILTER), this);
			tracker.open();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void cleanup() {
		if (tracker != null) {
			// Closing the tracker calls removedService for each tracked driver before the table is
			// dropped.
			tracker.close();
			tracker = null;
		}

		drivers = null;
	}

	public NetworkCameraControl getNetworkCameraControl(String cameraType,
																	    String host,
																	    int port,
																	    String username,
																	    String password,
																	    String application) {
		// An unknown or missing type is logged and then ends in IllegalArgumentException, never a
		// null control.
		if (drivers.containsKey(cameraType)) {
			NetworkCameraDriver driver = (NetworkCameraDriver)drivers.get(cameraType);
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,
								 new StringBuffer()
								 		.append("Found driver for camera type: ")
								 		.append(cameraType)
								 		.toString());
			}
			return driver.createNetworkCameraControl(host, port, username, password, application);			
		}
		else {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,
								 new StringBuffer()
								 		.append("Missing driver for camera type: ")
								 		.append(cameraType)
								 		.toString());
			}
			throw new IllegalArgumentException(
						new StringBuffer()
								.append("Missing driver  for camera type: ")
								.append(cameraType)
								.toString());
		}
	}

	public NetworkCameraControl getNetworkCameraControl(int cameraTypeIndex,
																	    String host,
																	    int port,
																	    String username,
																	    String password,
																	    String application) {
		// Scans all drivers in the Hashtable's own order and delegates to the name lookup for the
		// first one whose index matches. If two drivers share an index, either one may be chosen.
		Enumeration e = drivers.keys();
		
		while (e.hasMoreElements()) {
			String cameraType = (String)e.nextElement();
			NetworkCameraDriver driver = (NetworkCameraDriver)drivers.get(cameraType);
			if (driver.getCameraTypeIndex() == cameraTypeIndex) {
				return getNetworkCameraControl(cameraType, host, port, username, password, application);
			}
		}
		
		throw new IllegalArgumentException(
					new StringBuffer()
							.append("Missing driver  for camera type index: ")
							.append(cameraTypeIndex)
							.toString());
	}

	public Enumeration listCameraTypes() {
		return drivers.keys();
	}

	/**
	 * Returning the service makes the tracker keep it; returning null tells the tracker to ignore
	 * this reference.
	 */
	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		
		if (service instanceof NetworkCameraDriver) {
			String cameraType = (String)ref.getProperty("cameraType");
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,
								 new StringBuffer()
								 		.append("Network camera driver attached for ")
								 		.append(cameraType)
								 		.toString());
			}
			// A second driver with the same cameraType replaces the first, and removing either one
			// later clears the entry.
			drivers.put(cameraType, (NetworkCameraDriver)service);
			return service;
		}
		else {
			return null;
		}
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof NetworkCameraDriver) {
			String cameraType = (String)ref.getProperty("cameraType");
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,
								 new StringBuffer()
								 		.append("Network camera driver deattached for ")
								 		.append(cameraType)
								 		.toString());
			}
			drivers.remove(cameraType);
		}
	}
}
