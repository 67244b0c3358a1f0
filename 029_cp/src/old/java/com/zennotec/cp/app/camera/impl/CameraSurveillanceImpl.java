package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.camera.impl.gui.CameraFullScreenApplication;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Descritpion: <i>Surveillance</i> class is responsible for handling the camera
 * configurations and GUI calls.
 */

public class CameraSurveillanceImpl implements CameraSurveillance, ServiceTrackerCustomizer {

	/**
	 * Matches every registered service whose object class is NetworkCameraHandler; the tracker
	 * calls back into this instance for each one.
	 */
	public static final String SERVICES_FILTER = "(objectClass=" + NetworkCameraHandler.class.getName() +
			")";

	private static final int OVERVIEW_REFRESH_DELAY = 1000 * 60; // every minute

	private Vector /* <CameraImpl> */cameras = null;

	private BundleContext bc = null;

	private ServiceTracker tracker = null;

	private NetworkCameraHandler cameraHandler = null;

	private ConfigNode root = null;

	CameraFullScreenApplication fullScreenApplication = null;

	private int snapshotInterval = OVERVIEW_REFRESH_DELAY;

	private CameraWrapper wrapper;

	private boolean isR2;

	private CameraArchive cameraArchive = null;

	/**
	 * @param bc
	 *            BundleContext
	 */
	public CameraSurveillanceImpl(BundleContext bc) {
		this.bc = bc;
		
		String branding = System.getProperty("bje.cp.release", "R1");
		// Any release property containing "R2" enables release 2 mode; without the property the
		// default "R1" leaves it off.
		this.isR2 = branding.indexOf("R2") != -1;

		// The archive only exists in R2 mode, so every later use of cameraArchive must be guarded
		// by isR2 or a null check.
		if (isR2) {
			cameraArchive = new CameraArchive(bc, this);
		}
		try {
			// tracker for camera service
			tracker = new ServiceTracker(bc, bc.createFilter(SERVICES_FILTER), this);
			// Opening the tracker may call addingService at once, so cameraHandler can be set
			// before the constructor returns.
			tracker.open();
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	/**
	 * @return is this class in Release 2 mode
	 */
	public boolean isR2() {
		return isR2;
	}

	/**
	 * 
	 * @param root
	 *            config root of camera system
	 */
	public void setConfig(ConfigNode root) {
		this.root = root;
		// Cameras are rebuilt only once both the handler and the config are present; a null root
		// leaves the current cameras in place.
		initCameras();
		if (isR2) {
			cameraArchive.configurationUpdated(root);
		}
	}

	/**
	 * @return the list of available cameras, or <code>null</code> if the
	 *         cameras are not initialized
	 */
	public CameraImpl[] getAvailableCameras() {
		// Stays null until initCameras runs with both a handler and a config, and again after
		// destroyCameras.
		if (cameras == null) {
			return null;
		}
		CameraImpl[] ret = new CameraImpl[cameras.size()];
		// Returns a copy, so callers cannot change the internal vector.
		cameras.copyInto(ret);
		return ret;
	}

	/**
	 * @return get snapshot interval
	 */
	public int getSnapshotInterval() {
		return snapshotInterval;
	}

	/**
	 * close camera surveillance
	 */
	public void close() {

		// close archiving objects
		if (isR2) {
			if (cameraArchive != null) {
				cameraArchive.release();
				cameraArchive = null;
			}
		}

		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		// Clearing root makes isArchive return false and setCameraArchive do nothing after
		// closing.
		root = null;
	}

	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		if (service instanceof NetworkCameraHandler) {
			this.cameraHandler = (NetworkCameraHandler) service;
			// handle all cameras from config
			initCameras();
			// Returns the handler, so the tracker keeps tracking it and removedService is called
			// when it goes away.
			return service;
		}
		// Returns null for other services, so the tracker does not keep tracking them.
		return null;
	}

	public void modifiedService(ServiceReference ref, Object service) {
		// ignore
	}

	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof NetworkCameraHandler) {
			destroyCameras();
			this.cameraHandler = null;
		}
	}

	/**
	 * initialize cameras
	 */
	private void initCameras() {
		// if any of services are missing
		if (cameraHandler == null || root == null) {
			return;
		}

		// Resets to one minute (60000) first, so a removed SNAPSHOT_INTVL_INT property does not
		// keep an old value.
		this.snapshotInterval = OVERVIEW_REFRESH_DELAY;
		Number snapshotInt = (Number) root.getProperty("SNAPSHOT_INTVL_INT");
		if (snapshotInt != null) {
			snapshotInterval = snapshotInt.intValue();
		}

		// destroy camera panels if needed
		destroyCameras();

		cameras = new Vector(3);

		// Takes every child whose name starts with CAMERA, in config order, so gaps in the numbering
		// skip no camera.
		for (int i = 0; i < root.getChildrenCount(); i++) {
			ConfigNode cameraNode;
			if ((cameraNode = root.getChildAt(i)) != null) {
				if (!cameraNode.getName().startsWith("CAMERA")) {
					continue;
				}
				try {
					CameraImpl camera = CameraImpl.getCamera(cameraHandler, cameraNode, isR2);
					cameras.addElement(camera);
				} catch (Throwable t) {
					// A camera that fails to build is logged and left out, so the other cameras
					// still load.
					Logger.error("Cannot add camera.", t);
				}
			}
		}

		// set cameras to full screen application
		if (fullScreenApplication != null) {
			// Passes a fresh copy of the new list to the full screen view.
			fullScreenApplication.setCameras(getAvailableCameras());
		}

	}

	/**
	 * @param camera
	 *            checking this camera
	 * @return whether this camera is archived
	 */
	public boolean isArchive(CameraImpl camera) {
		boolean ret = false;
		if (root == null) {
			return ret;
		}
		ConfigNode cameraNode = root.getChild(camera.getCameraID());
		if (cameraNode == null) {
			return ret;
		}
		Boolean isArchive = (Boolean) cameraNode.getProperty("$ARCHIVE");
		if (isArchive == null) {
			return ret;
		}
		ret = isArchive.booleanValue();
		return ret;
	}

	public void setCameraArchive(String cameraKey, boolean isArchive) {
		if (root == null) {
			return;
		}
		ConfigNode child = root.getChild(cameraKey);
		if (child == null) {
			return;
		}
		Boolean newValue;
		if (isArchive) {
			newValue = Boolean.TRUE;
		} else {
			newValue = Boolean.FALSE;
		}
		child.setProperty("$ARCHIVE", newValue);
		ApplicationWrapper applicationWrapper = wrapper;
		// Throws NullPointerException if no wrapper was set.
		applicationWrapper.saveConfigNode(new String[] { "CP-CAM" }, child);
		cameraArchive.configurationUpdated(root);
	}

	public void startArchiving(int divPhysicalId, boolean isArchive) {
		if (!isR2) {
			return;
		}
		if (cameras == null) {
			return;
		}
		// Ids 3 to 13 map to CAMERA1 to CAMERA11, e.g. id 5 gives CAMERA3.
		int camPos = divPhysicalId - 2;
		String cameraKey = "CAMERA" + camPos;
		setCameraArchive(cameraKey, isArchive);

		if (fullScreenApplication != null) {
			fullScreenApplication.updateCameraArchiving(cameraKey);
		}

	}

	private void destroyCameras() {
		if (fullScreenApplication != null) {
			fullScreenApplication.setCameras(null);
		}
		cameras = null;
	}

	public void setApplication(CameraFullScreenApplication app) {
		this.fullScreenApplication = app;
	}

	public void saveProperty(String key, int value) {
		ApplicationWrapper applicationWrapper = wrapper;
		// Casts to byte, so values outside -128..127 wrap around, e.g. 200 is stored as -56.
		applicationWrapper.saveConfigProperty(new String[] { "CP-CAM" }, key, new Byte((byte) value));
	}

	public CameraArchive getCameraArchive() {
		return cameraArchive;
	}

	/**
	 * Set wrapper.
	 * @param wrapper wrapper
	 */
	public void setWrapper(CameraWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
