/*
 * Connects the camera surveillance object to the application framework. The constructor links the
 * surveillance object to this wrapper and hands it the current config root, and later
 * configuration updates pass the root on again through updateCameras. Setting the bundle context
 * registers the wrapper as an AdditionalStatusHandler, and the first configurationInitted
 * registers a system settings page; dispose unregisters both and detaches the surveillance object.
 * Data point requests are routed either to saving the volume or to toggling archiving. The inner
 * settings page edits the snapshot interval and standby flag and writes them back to the config.
 */
package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.CustomSettingsProvider;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.camera.impl.activator.Activator;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.settings.KBooleanFrame;
import com.zennotec.cp.app.gui.settings.KNumberFrame;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.ncc.AdditionalStatusHandler;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.util.event.EventListener;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Description: wrapper for Camera Application.
 * 
 */
public class CameraWrapper extends ApplicationWrapper implements AdditionalStatusHandler {

	private CameraSurveillanceImpl cameraSurveillance;

	private BundleContext bc;

	private ServiceRegistration statusRegistration;

	private ServiceRegistration sysSettingsRegistration;

	private boolean isRegistered = false;

	private boolean pinOnTopActivate;

	/**
	 * Camera wrapper constructor.
	 * @param appType
	 *            Application type
	 * @param appId
	 *            Application ID
	 * @param factory
	 *            Wrapper factory
	 * @param cameraSurveillance
	 *            Camera surveillance
	 */
	public CameraWrapper(String appType, int appId, ApplicationFactory factory,
			CameraSurveillanceImpl cameraSurveillance) {

		super(appType, appId, factory);
		this.cameraSurveillance = cameraSurveillance;
		// The surveillance object saves config nodes and properties through the wrapper, so it is
		// linked before any config is handed over.
		cameraSurveillance.setWrapper(this);

		// root is the inherited config root; while it is still null, the surveillance object gets
		// its config only from a later configurationUpdated.
		if (root != null) {
			updateCameras();
		}

		// This context may be replaced later by setBundleContext.
		bc = factory.getBundleContext();

		registerSoundHandler();
	}

	protected synchronized void configurationUpdated() {
		super.configurationUpdated();

		if (!isSkipSuperUpdate()) {
			updateCameras();
		}
	}

	public synchronized void configurationInitted() {
		super.configurationInitted();
		// need to update system settings

		if (!isRegistered) {
			// isRegistered makes repeated configurationInitted calls register the settings
			// provider only once; dispose clears it again.
			sysSettingsRegistration = bc.registerService(SettingsProvider.class.getName(), new CameraSystemSettings(),
					null);
			isRegistered = true;
		}
	}

	private void updateCameras() {
		cameraSurveillance.setConfig(root);
	}

	public synchronized void dispose() {
		super.dispose();
		// Clears the surveillance object's config root before the reference is dropped; after
		// this, handleRequest returns at once because cameraSurveillance is null.
		cameraSurveillance.setConfig(null);
		cameraSurveillance = null;

		if (statusRegistration != null) {
			statusRegistration.unregister();
			statusRegistration = null;
		}

		if (sysSettingsRegistration != null) {
			sysSettingsRegistration.unregister();
			sysSettingsRegistration = null;
			// Reset so that a later configurationInitted registers a fresh settings page.
			isRegistered = false;
		}

	}

	public void handleRequest(int divPhysicalId, Object value) {

		if (cameraSurveillance == null) {
			return;
		}

		// Data point 2 carries the volume level, which is stored in the config as a byte and also
		// pushed to any open full screen application.
		if (divPhysicalId == 2) {
			int level = ((Number) value).intValue();
			saveConfigProperty(new String[] { "CP-CAM" }, "DEFAULT_VOL", new Byte((byte) level));

			// set volume to full screen application
			if (cameraSurveillance.fullScreenApplication != null) {
				cameraSurveillance.fullScreenApplication.setVolumeLevel(level);
			}

		} else if ((divPhysicalId > 2) && (divPhysicalId <= 13)) {
			// Data points 3 to 13 toggle archiving: startArchiving maps the id to the key
			// CAMERA(id - 2), so id 5 becomes CAMERA3.
			cameraSurveillance.startArchiving(divPhysicalId, ((Boolean) value).booleanValue());
		}
	}

	public void resumeSound() {
		if (cameraSurveillance.fullScreenApplication != null) {
			cameraSurveillance.fullScreenApplication.resumeSound();
		}
	}

	public void setBundleContext(BundleContext bc) {
		super.setBundleContext(bc);
		this.bc = bc;

		Hashtable registerProps = new Hashtable(2);
		registerProps.put("app", getAppName());

		// The app property carries the application type, so status lookups can select this handler
		// by application name.
		statusRegistration = bc.registerService(AdditionalStatusHandler.class.getName(), this, registerProps);
	}

	public String getAppName() {
		return getType();
	}

	public int handleCameraStatus(String cameraUrl, int status) {

		// cameras on local host and the STANDBY setting keep the current status
		boolean handled = cameraUrl != null && (cameraUrl.equals("127.0.0.1") || cameraUrl.equals("localhost"))
				|| getBoolean("STANDBY", true);

		if (!handled) {
			status = 4;
		}

		return status;
	}

	public synchronized void activate() {
		// Set before super.activate so that the first isPinnedOnTop call after activation answers
		// from the config.
		this.pinOnTopActivate = true;
		super.activate();
	}

	public boolean isScreenSaverSuppressed() {
		// The screen saver stays suppressed unless ACTIVATE_SCREEN_SAVER is explicitly true; it
		// defaults to false.
		return !getBoolean("ACTIVATE_SCREEN_SAVER", false);
	}

	public boolean isPinnedOnTop() {

		// One-shot flag: the first call after activate returns ACTIVATE_PIN_ON_TOP (default true)
		// and clears the flag, and later calls defer to the superclass.
		if (pinOnTopActivate) {
			pinOnTopActivate = false;

			Logger.debug("application just activated, return config value ACTIVATE_PIN_ON_TOP");
			return isActivatePin();
		}

		boolean p = super.isPinnedOnTop();
		Logger.debug("pinOnTop already called, now return " + p);
		return p;
	}

	private boolean isActivatePin() {
		return getBoolean("ACTIVATE_PIN_ON_TOP", true);
	}

	/**
	 * Settings page built by getUI and closed by either the OK or the Back button, each of which
	 * disposes the widgets and notifies the close listener.
	 */
	private class CameraSystemSettings implements CustomSettingsProvider, KActionListener, ActionListener {

		
		public static final String TITLE = "TITLE";
		public static final String OK = "Button.OK";
		public static final String BACK = "Button.Back";
		public static final String INTERVAL = "SNAPSHOT_INTERVAL";
		public static final String CANCEL = "CANCEL";
		public static final String DELETE = "DELETE";
		public static final String YES = "YES";
		public static final String NO = "NO";
		public static final String STANDBY = "STANDBY";
		public static final String ENABLE = "ENABLE_SNAPSHOT";

		
		public static final int BUTTON_WIDTH = 191;

		public static final int BUTTON_HEIGHT = 49;

		public static final int BUTTON_X = 0;

		/**
		 * The Back button sits one gap above OK: its y is 297 - 5 - 49 = 243, while OK is at 297.
		 */
		public static final int BUTTON_LAST_X = 597;

		public static final int BUTTON_LAST_Y = 297;

		public static final int BUTTON_Y = 27;

		public static final int BUTTON_VERTICAL_GAP = 5;

		private String[] resourceType = { "CP-CAM" };

		/** Main panel */
		private KPanel mainPanel;

		/** Title */
		private KPageTitle title;

		/** Save and exit button */
		private KPushButton ok;

		/** Cancel button */
		private KPushButton back;

		/** checkbox for setting the enable overview refreshing value */
		private KCheckBox snapshotEnabled;

		/** text field for setting the overview refreshing interval */
		private KNumberFrame numberFrame;

		/** frame for setting the standby value */
		private KBooleanFrame standbyFrame;

		/** can be returned */
		private EventListener listener;

		public void addCloseListener(EventListener listener) {
			this.listener = listener;
		}

		public KPanel getUI() {
			mainPanel = new KPanel(null, "Main display properties panel");

			mainPanel.setBounds(0, 0, 788, 346);

			KApplication app = Activator.getApplication("CP-SYS-PREFS", -1);
			title = new KPageTitle(app.getLocalizedProperty(TITLE), Insets.getInsets(2, 0, 9, 4));
			title.appendTitle(getCategoryName());
			mainPanel.add(title);

			snapshotEnabled = new KCheckBox();
			snapshotEnabled.setBounds(BUTTON_X, 81, BUTTON_WIDTH, BUTTON_HEIGHT);
			snapshotEnabled.setText(getResource(ENABLE, null));
			snapshotEnabled.addActionListener(this);
			mainPanel.add(snapshotEnabled);

			// A stored interval of 0 means snapshots are disabled. The checkbox is selected only
			// for a nonzero interval, and the number frame then shows 60 and starts disabled.
			int interval = getInt("SNAPSHOT_INTVL_INT", 60);
			snapshotEnabled.setSelected(interval != 0);

			numberFrame = new KNumberFrame(0, "CP-CAM");
			numberFrame.setLocation(snapshotEnabled.getX() + snapshotEnabled.getWidth() + 8,
					snapshotEnabled.getY());
			// Accepted range is 10 to 86400 in the stored unit of SNAPSHOT_INTVL_INT.
			numberFrame.setMin(10);
			numberFrame.setMax(86400);
			numberFrame.setHeadline(getResource(INTERVAL, null));
			numberFrame.setField(interval != 0 ? interval : 60);
			numberFrame.setEnabled(interval != 0);
			numberFrame.setTexts(getResource(CANCEL, null), getResource(OK, null), getResource(DELETE, null));
			mainPanel.add(numberFrame);

			standbyFrame = new KBooleanFrame(getResource(YES, null), getResource(NO, null));
			// Stacked 5 pixels below the interval frame, in the same column.
			standbyFrame.setLocation(numberFrame.getX(), numberFrame.getY() + numberFrame.getHeight() + 5);
			standbyFrame.setHeadline(getResource(STANDBY, null));
			standbyFrame.setValue(getBoolean("STANDBY", true));
			mainPanel.add(standbyFrame);

			back = new KPushButton("", false, true);
			back.setBounds(BUTTON_LAST_X, BUTTON_LAST_Y - BUTTON_VERTICAL_GAP - BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
			back.setText(getResource(BACK, null));
			back.addKActionListener(this);
			mainPanel.add(back);

			ok = new KPushButton("", false, true);
			ok.setBounds(BUTTON_LAST_X, BUTTON_LAST_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
			ok.setText(getResource(OK, null));
			ok.addKActionListener(this);
			mainPanel.add(ok);

			return mainPanel;
		}

		public String getCategoryName() {
			return getResource(TITLE, null);
		}

		public void dispose() {
			if (mainPanel != null) {
				mainPanel.dispose();
				mainPanel = null;
			}
			title = null;
			ok = null;
			back = null;
			numberFrame = null;
			snapshotEnabled = null;
			standbyFrame = null;
		}

		/**
		 * Save configuration and return.
		 */
		private void saveConfiguration() {
			// Edits the node returned by getConfig and then passes it back through setConfig.
			ConfigNode configRoot = getConfig();
			// save snapshot interval:
			if (numberFrame.isEnabled()) {
				int refreshInterval = (int) numberFrame.getField();
				configRoot.setProperty("SNAPSHOT_INTVL_INT", new Integer(refreshInterval));
			}
			// or 0, which means that the refreshing is disabled:
			else {
				configRoot.setProperty("SNAPSHOT_INTVL_INT", new Integer(0));
			}

			// STANDBY is written only when the user changed it, so an untouched frame leaves any
			// stored value, or its default, as it is.
			if (standbyFrame.isModified()) {
				configRoot.setProperty("STANDBY", standbyFrame.getValue());
			}

			// save configuration
			setConfig(configRoot);
		}

		/**
		 * fire event
		 */
		private void fireEvent() {
			if (this.listener != null) {
				this.listener.event(null, null);
			}
		}

		private String getResource(String elementName, Object[] args) {
			String retVal = null;
			// Lookups are serialized on the resourceType array; the result stays null while
			// Activator.provider is absent.
			synchronized (this.resourceType) {
				if (Activator.provider != null) {
					retVal = Activator.provider.getString(this.resourceType, elementName, args);
				}
			}
			return retVal;
		}

		// KActionListener implementation

		public void longPress(KAction action) {
			// ignore

		}

		public void risingEdge(KAction action) {
			// ignore

		}

		public void releasedLong(KAction action) {
			// A long release acts the same as a short one.
			releasedShort(action);
		}

		public void releasedShort(KAction action) {
			PComponent source = action.getSource();
			// saveConfiguration must run before dispose, because it reads numberFrame and
			// standbyFrame and dispose sets them to null. fireEvent then calls the close listener
			// with null arguments.
			if (source.equals(ok)) {
				saveConfiguration();
				// close screen
				dispose();
				// fire event
				fireEvent();

			} else if (source.equals(back)) {
				// close screen
				dispose();
				// fire event
				fireEvent();
			}
		}

		/**
		 * @see com.zalnoren.mgui.event.ActionListener#actionPerformed(com.zalnoren.mgui.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// Whether the number frame is enabled decides in saveConfiguration whether the entered
			// interval or 0 is stored.
			numberFrame.setEnabled(snapshotEnabled.isSelected());
		}

		// end of class CameraSystemSettings
	}

}
