package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.camera.Camera;
import com.zennotec.cp.app.camera.CameraArchiveItem;
import com.zennotec.cp.app.camera.CameraSurveillance;
import com.zennotec.cp.app.camera.CameraSurveillanceListener;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;

import java.io.IOException;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Descritpion: <i>Surveillance</i> class is responsible for handling the camera
 * configurations and GUI calls.
 */

public class CameraSurveillanceImpl extends ApplicationService implements CameraSurveillance, ServiceTrackerCustomizer {

	/**
	 * Matches every registered service whose object class is NetworkCameraHandler; the tracker
	 * calls back into this instance for each one.
	 */
	public static final String SERVICES_FILTER = "(objectClass=" + NetworkCameraHandler.class.getName() +
			")";

	private Vector /* <CameraImpl> */cameras = null;

	private BundleContext bc = null;

	private ServiceTracker tracker = null;

	private NetworkCameraHandler cameraHandler = null;

	private CameraArchive cameraArchive = null;

	private CameraSurveillanceListener listener;

	/**
	 * @param appId
	 *            application id
	 * @param bc
	 *            BundleContext
	 * @param factory
	 *            factory creating this application
	 */
	public CameraSurveillanceImpl(int appId, BundleContext bc, Activator factory) {
		super(CP_CAM, appId, factory);
		this.bc = bc;

		cameraArchive = new CameraArchive(bc, this);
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

	protected void configurationInitted() {
		// Cameras are rebuilt only once both the handler and the config are present.
		initCameras();
		cameraArchive.configurationUpdated(getConfig());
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
	 * @return the archive's snapshot interval in milliseconds
	 */
	public int getSnapshotInterval() {
		return getInt("SNAPSHOT_INTVL_INT", 60) * 1000;
	}

	public void setSnapshotInterval(int interval) {
		saveConfigProperty(new String[] { CP_CAM }, "SNAPSHOT_INTVL_INT", new Integer(interval / 1000));
	}

	public int getThumbnailInterval() {
		ConfigNode root = getConfig();
		Object obj = root == null ? null : root.getProperty("THUMBNAIL_INTVL");
		return (obj == null ? 5 : ((Number) obj).intValue()) * 1000;
	}

	/**
	 * close camera surveillance
	 */
	public void stopApp() {
		// close archiving objects
		if (cameraArchive != null) {
			cameraArchive.release();
			cameraArchive = null;
		}

		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	public StateNode getState() {
		return null;
	}

	public void handleRequest(int datapointID, Object value) {
	}

	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		if (service instanceof NetworkCameraHandler) {
			this.cameraHandler = (NetworkCameraHandler) service;
			// handle all cameras from config
			initCameras();
		}
		// Returns the service, so the tracker keeps tracking this reference and calls removedService
		// for it.
		return service;
	}

	public void modifiedService(ServiceReference ref, Object service) {
		// ignore
	}

	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof NetworkCameraHandler) {
			destroyCameras();
			this.cameraHandler = null;
		}
		bc.ungetService(ref);
	}

	/**
	 * initialize cameras
	 */
	private void initCameras() {
		ConfigNode root = getConfig();
		// if any of services are missing
		if (cameraHandler == null || root == null) {
			return;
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
					CameraImpl camera = CameraImpl.getCamera(cameraHandler, cameraNode, true);
					cameras.addElement(camera);
				} catch (Throwable t) {
					// A camera that fails to build is logged and left out, so the other cameras
					// still load.
					Logger.error("Cannot add camera.", t);
				}
			}
		}

		if (listener != null) {
			listener.updateCameras();
		}
	}

	/**
	 * @param camera
	 *            checking this camera
	 * @return whether this camera is archived
	 */
	public boolean isArchive(Camera camera) {
		boolean ret = false;
		ConfigNode root = getConfig();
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

	public void setArchive(Camera camera, boolean isArchive) {
		ConfigNode root = getConfig();
		if (root == null || root.getChild(camera.getCameraID()) == null) {
			return;
		}
		saveConfigProperty(new String[] { CP_CAM, camera.getCameraID() }, "$ARCHIVE", Boolean.valueOf(isArchive));
		if (listener != null) {
			listener.updateCameraArchiving(camera.getCameraID());
		}
	}

	public CameraArchiveItem[] getCameraArchiveItems(Camera camera) throws IOException {
		try {
			return cameraArchive.openCameraArchive(camera.getCameraID());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	public void closeCameraArchive() {
		if (cameraArchive != null) {
			cameraArchive.closeCameraArchive();
		}
	}

	public void setListener(CameraSurveillanceListener listener) {
		this.listener = listener;
	}

	private void destroyCameras() {
		cameras = null;
		if (listener != null) {
			listener.updateCameras();
		}
	}
}
