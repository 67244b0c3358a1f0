/*
 * Reads one network camera's settings on each call from the CAMERA<number> child of the CP-CAM
 * application's configuration, and falls back to defaults when the application, node or property
 * is absent. getNetworkCameraControl passes these settings to the tracked camera handler.
 */
package com.zennotec.cp.app.impl.des;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.des.DESCamera;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;

public class DESCameraImpl implements DESCamera {

	private static final String CAMERA_APP = "CP-CAM";
	/**
	 * Selects both the CAMERA<number> configuration node and the CAMERA<number>.NAME localization
	 * key.
	 */
	private int number;

	public DESCameraImpl(int number) {
		this.number = number;
	}
	
	private ApplicationService getCameraApp() {
		ApplicationManager appManager = Activator.appManager;
		if(appManager != null) {
			return appManager.getApplication(CAMERA_APP, -1);
		}
		return null;
	}
	
	private ConfigNode getCameraNode() {
		ApplicationService camera = getCameraApp();
		if(camera == null) {
			return null;
		}
		// Assumes the camera application is a DefaultCPConfigurable; any other implementation
		// throws ClassCastException here.
		return ((DefaultCPConfigurable)camera).getConfig().getChild("CAMERA" + number);
	}
	
	private byte getByte(String prop, byte def) {
		ConfigNode config = getCameraNode();
		if(config == null) {
			return def;
		}
		// The property must be stored as a Byte, or the cast throws.
		Byte valB = (Byte) config.getProperty(prop);
		if(valB == null) {
			return def;
		}
		return valB.byteValue();
	}
	
	private int getInt(String prop, int def) {
		ConfigNode config = getCameraNode();
		if(config == null) {
			return def;
		}
		Integer valI = (Integer) config.getProperty(prop);
		if(valI == null) {
			return def;
		}
		return valI.intValue();
	}
	
	private String getString(String prop, String def) {
		ConfigNode config = getCameraNode();
		if(config == null) {
			return def;
		}
		String val = (String) config.getProperty(prop);
		if(val == null) {
			return def;
		}
		return val;
	}
	
	public String getCameraName() {
		ApplicationService camApp = getCameraApp();
		if(camApp == null) {
			return "";
		}
		// For number 2 the key is CAMERA2.NAME, the fallback is <Camera2>, and 2 is passed as a
		// format argument; without the camera application the name is empty.
		String defValue = "<Camera" + number + ">";
		return camApp.getLocalizer().getLocalizedConfigProperty("CAMERA" + number + ".NAME", "Default", 
				new Object[] {	new Integer(number) }, defValue);
	}

	public NetworkCameraControl getNetworkCameraControl() {
		NetworkCameraHandler cameraHandler = Activator.cameraHandler;
		if(cameraHandler != null) {
			// Unset values fall back to type -1, port 80 and empty credentials; the address may be
			// null.
			byte type = getByte("TYPE", (byte)-1);
			String address = getString("ADDRESS", null);
			int port = getInt("$PORT", 80);
			String username = getString("$USERNAME", "");
			String password = getString("$PASSWORD", "");
			return cameraHandler.getNetworkCameraControl(type, address, port, username, password, "CP-DES");
		}
		return null;
	}
	
	public byte getAspectRatio() {
		return getByte("ASPECT", DESCamera.ASPECT_RATIO_4_3);
	}

	public String getAddress() {
		return getString("ADDRESS", null);
	}

}
