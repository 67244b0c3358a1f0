package com.zennotec.cp.app.babyminder.impl.gui;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.babyminder.BabyMinderCameraControl;
import com.zennotec.cp.app.babyminder.impl.BabyMinderAppWrapper;
import com.zennotec.cp.app.babyminder.impl.ReceiverClient;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;

/**
 * This class is the BabyMinder GUI and its metadata. The class extends
 * KFullScreenApplication and it is registered in the Application Manager as
 * fullscreen application.
 */
public class BabyMinderFullScreenApp extends KFullScreenApplication {

	/** The width of the whole GUI area. */
	public static final int APP_WIDTH = 788;

	/** The height of the whole GUI area. */
	public static final int APP_HEIGHT = 352;

	/** Cross architecture referene holder. */
	private BabyMinderAppWrapper babyMinder;

	/** The background panel of the full screen application. */
	private KPanel babyMinderPanel;

	/** Camera GUI payload. */
	private BabyMinderCameraGUI cameraGUI;

	/** Settings GUI payload. */
	private BabyMinderSettingsGUI settingsGUI;

	/** Synchronization lock. */
	private Object lock;

	/** Disposed indication flag. */
	private boolean isDisposed;

	/** Backgraound indicator of camera runing status. */
	private boolean cameraStopped;

	/** Currently running recv server panel. */
	private RemoteCP remoteCP;

	/**
	 * Complete Constructor.
	 * 
	 * @param appType
	 *            the application type.
	 * @param babyMinder
	 *            the reference of the camera baby minder object.
	 */
	public BabyMinderFullScreenApp(String appType, BabyMinderAppWrapper babyMinder) {
		// A null babyMinder fails here, because the lock is taken from it.
		super(appType);

		this.babyMinder = babyMinder;
		
		remoteCP = null;
		
		// The wrapper object doubles as the lock shared with both child GUIs, so updates from the
		// wrapper and from the GUIs are serialized on one monitor.
		this.lock = babyMinder;
		this.isDisposed = false;
	}
	
	public String getName() {
		return null;
	}

	public PComponent getUI() {
		return babyMinderPanel;
	}

	public void init() {		
		// Set up the main application panel.
		babyMinderPanel = new KPanel(null, "Camera - Baby Minder Panel");
		
	    // Builds either the settings GUI or the camera GUI, chosen by
	    // babyMinder.toShowServerGUI(), and adds it to the panel created just above; the panel
	    // must exist first.
	    initInternalGUI();
		
		// Registers this app with the wrapper only after the child GUI exists, so callbacks
		// arriving through the wrapper find a GUI to update.
		babyMinder.setFullScreenApp(this);		
	}

	/**
	 * Only one of settingsGUI and cameraGUI is created per call; the other field is left as it
	 * was, and showGUI disposes it afterwards.
	 */
	private void initInternalGUI() {
		if (babyMinder.toShowServerGUI()) {

			// Initialize GUI payload.
			settingsGUI = new BabyMinderSettingsGUI(this, lock);
			int thresholdLevel = babyMinder.getConfigMicLevel();
			boolean isMicMuted = babyMinder.isMicrophoneMuted();
			int micLevel = babyMinder.getMicrophoneLevel();
			boolean isVolumeMuted = babyMinder.isVolumeMuted();
			int volumeLevel = babyMinder.getVolumeLevel();
			settingsGUI.init(thresholdLevel, isMicMuted, micLevel, isVolumeMuted, volumeLevel);

			// Get the reference to the application panel.
			KPanel panel = settingsGUI.getUI();

			// Adjust the panel size.
			((PComponent)panel).setSize(APP_WIDTH, APP_HEIGHT);

			// Add the panel to the background panel.
			((PComponent)babyMinderPanel).add(panel);

			// The receiver list is filled before the active-client search starts, so results
			// delivered through setActivePanels can match rows by name.
			settingsGUI.setReceiverClients(babyMinder.getReceiverClients());
			babyMinder.searchActiveClients();
		} else {
			
			cameraGUI = new BabyMinderCameraGUI(this, lock);
			boolean isLocalMicMuted = babyMinder.isMicrophoneMuted();
			int localMicLevel = babyMinder.getMicrophoneLevel();
			boolean isLocalVolumeMuted = babyMinder.isVolumeMuted();
			int localVolumeLevel = babyMinder.getVolumeLevel();
			cameraGUI.init(isLocalMicMuted, localMicLevel, isLocalVolumeMuted, localVolumeLevel);

			// Get the reference to the application panel.
			KPanel panel = cameraGUI.getUI();

			// Adjust the panel size.
			((PComponent)panel).setSize(APP_WIDTH, APP_HEIGHT);

			// Add the panel to the background panel.
			((PComponent)babyMinderPanel).add(panel);
		}
	}	
	
	/**
	 * isDisposed is set before the references are cleared; guarded methods test it under the lock
	 * and then return early instead of touching the null fields.
	 */
	public void dispose() {
		super.dispose();
		synchronized (lock) {
		
		isDisposed = true;
		
		// Detaching from the wrapper stops it from forwarding further callbacks into this disposed
		// app.
		if (babyMinder != null) {
			babyMinder.setFullScreenApp(null);
			babyMinder = null;
		}
		
	    if (settingsGUI != null) {
	    	settingsGUI.dispose();
	    	settingsGUI = null;
	    }
	
	    if (cameraGUI != null) {
	    	cameraGUI.dispose();
	    	cameraGUI = null;
	    }
	    
	    babyMinderPanel = null;
	    remoteCP = null;
	    
	    cameraStopped = true;
		}
	}

	/**
	 * Switches between the settings view and the camera view. The new GUI is built first and the
	 * old one disposed afterwards. Returns false only when the app is already disposed.
	 */
	public boolean showGUI(boolean toShowServerGUI) {
		synchronized (lock) {
			if (isDisposed) {
			    return false;
			}
			if (toShowServerGUI) {
			    if (settingsGUI == null) {
			    	initInternalGUI();
			    }
			    // Leaving camera mode also forgets the current remote panel and marks the camera
			    // stopped, so isCameraRunning reports false.
			    if (cameraGUI != null) {
			    	cameraGUI.dispose();
					cameraGUI = null;
					remoteCP = null;
					cameraStopped = true;
			    }
			} else {
			    if (cameraGUI == null) {
			    	initInternalGUI();
			    }
			    if (settingsGUI != null) {
			    	settingsGUI.dispose();
			    	settingsGUI = null;
			    }
			}
		}
		return true;
	}
	
	public void showCamera(BabyMinderCameraControl camera, RemoteCP remoteCP) {
		synchronized (lock) {
			// When there is no camera view to show it in, the camera is destroyed here so that it
			// is not left running. Any failure while destroying it is ignored.
			if ((isDisposed) || (cameraGUI == null)) {
				try {
					camera.destroy();
				} catch (Throwable t) {
				}
				return;
			}
			// Remembers the source panel so that remoteMicLevelChanged can filter updates by its
			// IP.
			this.remoteCP = remoteCP;
			cameraStopped = false;
			cameraGUI.showCamera(camera, remoteCP.getFriendlyName());
		}
	}

	/**
	 * Returns the remotecp for which the camera is currently running.
	 * @return the remotecp
	 */
	public RemoteCP getCurrentRemoteCP() {
		return remoteCP;
	}

	/**
	 * Sets indication to camera thread that the camera has stopped by any
	 * reason.
	 */
	public void cameraStopped() {
		cameraStopped = true;
	}

	/**
	 * Indicates wheather camera is running and there is a need to processe its
	 * requests.
	 * 
	 * @return <code>true</code> if camera is running and there is a need to process requests.
	 */
	public boolean isCameraRunning() {
		return !cameraStopped;
	}

	/**
	 * The field is copied to a local because dispose may set it to null concurrently; the same
	 * pattern is used in the delegating setters below.
	 */
	public void showErrorDialog(String errorText) {
		BabyMinderAppWrapper babyMinder = this.babyMinder;
		if (babyMinder != null) {
			babyMinder.showErrorDialog(errorText);
		}
	}

	public void showServerNotification(RemoteCP server) {		
		synchronized (lock) {
			if ((isDisposed) || (cameraGUI == null)) {
			    return;
			}
			cameraGUI.addServer(server.getFriendlyName());
		}
	}

	public void setVolumeLevelToGUI(int volumeLevel) {
		synchronized (lock) {
			if (isDisposed) {
				return;
			}
			// The camera view takes precedence if both views happen to exist during a switch.
			if (cameraGUI != null) {
				cameraGUI.setVolumeLevelToGUI(volumeLevel);
			} else if (settingsGUI != null) {
				settingsGUI.setVolumeLevelToGUI(volumeLevel);
			}
		}
	}

	public void resumeSound() {
		synchronized (lock) {
			if ((isDisposed) || (cameraGUI == null)) {
				return;
			}
			cameraGUI.resumeSound();
		}
	}

	public void activate() {
	}

	public void deactivate() {
	}

	/**
	 * Not null-guarded: calling this after dispose throws NullPointerException.
	 */
	public boolean isServerStarted() {
		return babyMinder.isServerStarted();
	}

	public void startServer(boolean toStart) {
		BabyMinderAppWrapper babyMinder = this.babyMinder;
		if (babyMinder != null) {
			babyMinder.startServer(toStart);
		}
	}

	public void setMicMuted(boolean isMuted) {
		BabyMinderAppWrapper babyMinder = this.babyMinder;
		if (babyMinder != null) {
			babyMinder.setMicMuted(isMuted);
		}
	}

	public void setMicLevel(int micLevel) {
		BabyMinderAppWrapper babyMinder = this.babyMinder;
		if (babyMinder != null) {
			babyMinder.setMicLevel(micLevel);
		}
	}

	public void setVolumeLevel(boolean isMuted, int volumeLevel) {
		BabyMinderAppWrapper babyMinder = this.babyMinder;
		if (babyMinder != null) {
			babyMinder.setVolumeLevel(isMuted, volumeLevel);
		}
	}

	public void setReceiverClients(ReceiverClient[] receivers) {
		synchronized (lock) {
			if ((isDisposed) || (settingsGUI == null)) {
				return;
			}
			settingsGUI.setReceiverClients(receivers);
			// Called under the lock with the GUI live, which implies babyMinder has not yet been
			// cleared.
			babyMinder.searchActiveClients();
		}
	}

	public void setActivePanels(RemoteCP[] activePanels) {
		synchronized (lock) {
			if ((isDisposed) || (settingsGUI == null)) {
				return;
			}
			settingsGUI.setActivePanels(activePanels);
		}
	}

	public void setServerStarted(boolean isServerStarted) {
		synchronized (lock) {
			if ((isDisposed) || (settingsGUI == null)) {
				return;
			}
			settingsGUI.setServerStarted(isServerStarted);
		}
	}

	public void setClientSubscribed(int id, boolean isSubscribed) {
		BabyMinderAppWrapper babyMinder = this.babyMinder;
		if (babyMinder != null) {
			babyMinder.setClientSelected(id, isSubscribed);
		}
	}

	public void remoteMicLevelChanged(RemoteCP remoteCP, int micLevel, boolean isMute) {
		synchronized (lock) {
			if ((isDisposed) || (this.remoteCP == null) || (cameraGUI == null)) {
				return;
			}
			// Mic changes from any panel other than the one currently shown are ignored.
			if (!this.remoteCP.getIp().equals(remoteCP.getIp())) {
				return;
			}
			cameraGUI.remoteMicLevelChanged(isMute, micLevel);
		}
	}

	public void setServerMicLevelToGUI(int micLevel, boolean isMute) {
		synchronized (lock) {
			if ((isDisposed) || (settingsGUI == null)) {
				return;
			}
			settingsGUI.setServerMicLevelToGUI(isMute, micLevel);
		}
	}

	public void handleRequest(int dpId, Object oValue) {
		
	}

	public StateNode getState() {
		return null;
	}

}
