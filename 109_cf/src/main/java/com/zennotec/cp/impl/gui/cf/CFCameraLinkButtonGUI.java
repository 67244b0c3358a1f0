/*
 * Shows a camera snapshot on a two-by-one link button and keeps it tied to the "CP-CAM"
 * application through OSGi events. The snapshot gets its camera control lazily through
 * findCameraControl, which builds it from that application's camera config and caches it in
 * camControl. Until the camera application exists, the class listens for its creation topic. After
 * that it listens for config changes instead. Each event clears the cached control and restarts
 * the snapshot through resetCameraSnapshot on the Qt thread. Window open and close start and stop
 * the snapshot, and deactivate destroys it before dropping the event registration.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KCameraSnapshot;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KLinkButton;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QGraphicsItem;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * ControlFrameGUI for camera pictures
 * <p>
 * This ControlFrameGUI implementation reads images from a camera and displays
 * it on a slot.
 * 
 */
public class CFCameraLinkButtonGUI extends CFPageLinkButtonGUI implements
		EventHandler, ApplicationWindowListener {

	private static final String CP_CAM = "CP-CAM";
	private static final String[] TOPIC_CAM_APP_CONFIG_CHANGE = { "com/zennotec/config/"
			+ CP_CAM };
	private static final String[] TOPIC_CAM_APP_CREATED = { "com/zennotec/app/"
			+ CP_CAM };

	/**
	 * Chooses the child config node "CAMERA" plus this number in findCameraControl; read from
	 * "$CAMERA_ID" with bounds 1 and 10 and fallback 1.
	 */
	private byte cameraIndex;
	NetworkCameraControl camControl;
	private ServiceRegistration eventHandlerReg;
	private Dictionary eventHandlerProps;
	KCameraSnapshot cameraSnapshot;

	public CFCameraLinkButtonGUI(ApplicationContext appContext,
			CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}

	/**
	 * Initialize the config properties of this configurable.
	 */
	public void initConfigProperties() {
		super.initConfigProperties();
		// Cleared after the superclass has read its properties, so its value from there does not
		// remain.
		super.buttonText = null;
		cameraIndex = getByte("$CAMERA_ID", 1, 10, (byte) 1);
	}

	/**
	 * Create the control frame.
	 */
	protected KControlFrame createKControlFrame() {
		KLinkButton linkControl = (KLinkButton) super.createKControlFrame();
		((KComponent)linkControl).setSize(GUIConstants.getControlFrameSize(2, 1));
		
		// The anonymous subclass caches the control in camControl, so each call reuses it until
		// handleCameraConfigUpdate sets it back to null.
		cameraSnapshot = new KCameraSnapshot(linkControl.getButton()) {
			@Override
			public NetworkCameraControl getCameraControl() {
				if (camControl == null) {
					// When the camera application is not there yet, this returns null and the next
					// call tries again.
					ApplicationService camService = getApplication(CP_CAM, -1);
					if (camService != null)
						camControl = CFCameraLinkButtonGUI.this
								.findCameraControl(camService);
				}
				return camControl;
			}
		};
		return linkControl;
	}

	/**
	 * Initialize the control frame.
	 */
	protected void initKControlFrame() {
		super.initKControlFrame();
		ApplicationService camService = appContext.getApplicationService(
				CP_CAM, -1);
		// The config-change topic only has events once the application exists, so without it the
		// handler waits for the creation topic first.
		if (camService != null) {
			registerEventHandler(TOPIC_CAM_APP_CONFIG_CHANGE);
		} else {
			registerEventHandler(TOPIC_CAM_APP_CREATED);
		}

	}

	final int getThumbnailInterval(ApplicationService camService) {
		// Read from the camera application's own config with bounds 0 and 60 and fallback 5, then
		// scaled by 1000, so the fallback gives 5000.
		return ((DefaultCPConfigurable) camService).getInt("THUMBNAIL_INTVL",
				0, 60, 5) * 1000;
	}

	/**
	 * Deactivate this configurable
	 */
	public void deactivate() {
		// The snapshot is destroyed and nulled before the handler is unregistered, so a queued
		// reset sees null and does nothing.
		if (cameraSnapshot != null) {
			cameraSnapshot.destroy();
			cameraSnapshot = null;
		}
		super.deactivate();
		if (eventHandlerReg != null) {
			eventHandlerReg.unregister();
			eventHandlerReg = null;
		}

	}

	private void registerEventHandler(String[] topics) {
		// An existing registration gets its topics replaced in the same properties table, so there
		// is never a second handler registration for this object.
		if (eventHandlerReg != null) {
			eventHandlerProps.put(EventConstants.EVENT_TOPIC, topics);
			eventHandlerReg.setProperties(eventHandlerProps);
		} else {
			eventHandlerProps = new Hashtable(2,1);
			eventHandlerProps.put(EventConstants.EVENT_TOPIC, topics);
			eventHandlerReg = factory.bc.registerService(EventHandler.class
					.getName(), this, eventHandlerProps);
		}
	}

	public void handleEvent(Event event) {
		if (Logger.isDebugOn())
			Logger.debug(this, "handle event: " + event);
		// A creation event must match both the topic and the "id" property before the handler
		// switches to config-change events.
		if (TOPIC_CAM_APP_CREATED[0].equals(event.getTopic())
				&& ApplicationManager.EVENT_APPLICATION_CREATED
						.equals(event.getProperty("id"))) {
			registerEventHandler(TOPIC_CAM_APP_CONFIG_CHANGE);
			handleCameraConfigUpdate();
		} else if (TOPIC_CAM_APP_CONFIG_CHANGE[0].equals(event.getTopic())) {
			if (Logger.isDebugOn())
				Logger.debug(this, "camera property change at path: "
						+ event.getProperty("config"));
			handleCameraConfigUpdate();
		}
	}

	private void handleCameraConfigUpdate() {
		ApplicationService camService = getApplication(CP_CAM, -1);
		if (camService != null) {
			// Dropping the cached control makes the snapshot rebuild it from the new camera
			// config.
			camControl = null;
			resetCameraSnapshot(camService, 0);
		}
	}

	final void resetCameraSnapshot(final ApplicationService camService,
			int timeout) {
		QTRunnable run = new QTRunnable() {
			public void safeRun() {
				if (cameraSnapshot != null) {
					// A scene position that is less than one pixel right of the local position
					// counts as not shown yet; for example 0 minus 0 retries after 50 ms,
					// indefinitely until it is laid out.
					if (((QGraphicsItem) linkControl).scenePos().x()
							- ((QGraphicsItem) linkControl).x() < 1) {
						// invisible, retry in 50 ms
						resetCameraSnapshot(camService, 50);
					} else {
						cameraSnapshot
								.setUpdateInterval(getThumbnailInterval(camService));
						cameraSnapshot.startSnapshot();
					}
				}
			}
		};
		// A timeout of 0 queues the run for the next event loop pass rather than after a delay.
		if (timeout > 0)
			QCoreApplication.invokeLater(timeout, run);
		else
			QCoreApplication.invokeLater(run);
	}

	public NetworkCameraControl findCameraControl(
			ApplicationService camService) {
		if (camService == null) {
			Logger.error(this, "Camera Surveillance application not found",
					null);
			return null;
		}
		ConfigNode config = ((DefaultCPConfigurable) camService).getConfig();
		// With cameraIndex 2, the node looked up is "CAMERA2".
		ConfigNode cameraConfig = config != null ? config.getChild("CAMERA"
				+ cameraIndex) : null;
		if (cameraConfig == null) {
			Logger.error(this, "Camera config is null", null);
			return null;
		}
		String host = getString(cameraConfig, "ADDRESS", null);
		if (host == null) {
			Logger.error(this, "Missing ADDRESS property for camera.", null);
			return null;
		}
		// The port falls back to "80" when "$PORT" is unset, and an unset user or password falls
		// back to an empty string.
		int port = Integer.parseInt(getString(cameraConfig, "$PORT", "80"));
		String user = getString(cameraConfig, "$USERNAME", "");
		String pass = getString(cameraConfig, "$PASSWORD", "");
		byte type = getByte(cameraConfig, "TYPE", 1, 3, (byte) 1);

		NetworkCameraHandler networkCameraHandler = (NetworkCameraHandler) factory
				.getService(NetworkCameraHandler.class);
		if (networkCameraHandler == null) {
			Logger.error(this,
					"Cannot get NetworkCameraHandler service", null);
			return null;
		}
		// Any exception from the handler is logged and turned into null, like the other failure
		// paths above.
		try {
			return networkCameraHandler.getNetworkCameraControl(type, host,
					port, user, pass, CP_CAM);
		} catch (Exception e) {
			Logger.error(this, "Cannot get camera control", e);
			return null;
		}
	}

	public void windowActivated() {
	}

	public void windowDeactivated() {
	}

	/**
	 * The camera application is taken straight from the context, so the snapshot only starts when
	 * it already exists.
	 */
	public void windowOpened() {
		ApplicationService camService = appContext.getApplicationService(
				CP_CAM, -1);
		if (camService != null) {
			resetCameraSnapshot(camService, 0);
		}
	}

	public void windowClosing() {
		// Stopping is queued on the Qt thread, like resetCameraSnapshot.
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				if (cameraSnapshot != null) {
					cameraSnapshot.stopSnapshot();
				}
			}
		});

	}
}
