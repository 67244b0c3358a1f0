/*
 * Registers itself as an OSGi CameraViewService from open() until close(). Opening a camera starts
 * the CP-CAM application GUI with the camera index as a parameter.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.camera.CameraViewService;
import com.zennotec.cp.app.guimodel.ApplicationContext;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/** Implements the CameraViewService. */
public class CameraViewServiceImpl implements CameraViewService {

	private BundleContext bc;
	private ApplicationContext ctx;
	private ServiceRegistration reg;

	public CameraViewServiceImpl(BundleContext bc, ApplicationContext ctx) {
		this.bc = bc;
		this.ctx = ctx;
	}

	/** Opens the service. */
	protected void open() {
		reg = bc.registerService(CameraViewService.class.getName(), this, null);
	}

	/** Closes the service. */
	protected void close() {
		// A second call, or a call before open(), does nothing.
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
	}

	/**
	 * Passes the index under the CAMERA_INDEX key, which the camera application reads.
	 */
	public void openCamera(int cameraIndex) {
		// prepare parameters
		Dictionary params = new Hashtable();
		params.put("CAMERA_INDEX", new Integer(cameraIndex));

		// show application
		ctx.showApplicationGUI("CP-CAM", -1, params);
	}
}
