package com.zennotec.cp.app.energy.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.energy.impl.activator.Activator;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.energy.EnergyGUI;
import com.zennotec.cp.sys.energy.EnergyGUIListener;
import com.zennotec.cp.sys.firmware.FSMount;

import java.io.IOException;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Application service of the energy app, also a SystemSettingsProvider. It owns the energy service
 * and hands meter configuration to it; after stopApp it holds none of these.
 */
public class EnergyWrapper extends ApplicationService implements SystemSettingsProvider {

	// ---- private properties-------------- //
	private Activator activator;
	private BundleContext bc;
	private boolean toStopInit;
	private boolean isDisposed;
	private EnergyServiceImpl energyService;
	public EnergyGUI energyGUI;
	private boolean mucConnected = false;
	private EnergyMeter[] metersList;
	public static int MAX_METERS = 15;

	public static final String DEFAULT_VOLUME = "SETTINGS.DEFAULT_VOLUME";

	public EnergyWrapper(String type, int id, ApplicationFactory af) {
		// System - ApplicationType, ApplicationId, ApplicationFactory
		super(type, id, af);
		activator = (Activator) af;
		toStopInit = false;
		isDisposed = false;
		// The energy service is created here but registered only once the configuration is
		// there (configurationInitted).
		this.bc = activator.bc;
		energyService = new EnergyServiceImpl(bc, this);
	}

	/**
	 * Incoming data point requests
	 */
	public void handleRequest(int dpId, Object data) {
		debug("---- handle request: " + dpId + ", " + data);
		if (energyService.getDpListener() != null) {
			energyService.getDpListener().handleRequest(dpId, data);
		}
	}

	public synchronized void configurationInitted() {
		super.configurationInitted();
		if (toStopInit) {
			return;
		}
		energyService.registerService();
		// Called if the configuration changes
		Logger.debug("init configurations with changePath:" + getConfigChangePath());

		if (energyService.getConfigListener() != null) {
			energyService.getConfigListener().configurationUpdated();
		}
	}

	protected void importSelected(FSMount mountPoint, String selectedFile) {
		if (energyService.getConfigListener() != null) {
			energyService.getConfigListener().readTariffHistory(mountPoint, selectedFile);
		}
	}

	protected void exportSelected(FSMount mountPoint, String selectedFolder) {
		if (energyService.getConfigListener() != null) {
			energyService.getConfigListener().writeTariffHistory(mountPoint, selectedFolder);
		}
	}

	protected FSMount mount(String shareName) throws IOException {
		if (energyService == null) {
			throw new IOException("EnergyService not available!");
		}
		// The share name "NULL", in any case, is rejected as a mount target. A null shareName
		// throws a NullPointerException here.
		if (shareName.equalsIgnoreCase("NULL")) {
			throw new IOException("Mounting failed!");
		}
		return energyService.mountExternalPoint(shareName);
	}

	/**
	 * The service is disposed and cleared first, and the factory is told last. Fields are nulled
	 * so that repeated calls do nothing. Any later call that uses energyService without a null
	 * check will throw.
	 */
	public synchronized void stopApp() {
		if (energyService != null) {
			energyService.disposeService();
			energyService = null;
		}
		energyGUI = null;
		isDisposed = true;

		if (activator != null) {
			// Inform factory for dispose
			activator.wrapperDisposed();
			activator = null;
		}
	}

	private void debug(String msg) {
		if (Logger.isDebugOn()) {
			Logger.debug(msg);
		}
	}

	/* -------------------------------------------
	 * com.zennotec.cp.app.appmodel.SystemSettingsProvider 
	 * ------------------------------------------- */
	//---- AppSettings -------------------//
	public String getApplicationLocalizedName() {
		return getTitle();
	}

	/**
	 * Returns the application type as has been specified in the service registration dictionary with the
	 * SystemSettingsProvider
	 */
	public String getApplicationType() {
		return type;
	}

	/**
	 * Returns the application ID as has been specified in the service registration dictionary with the
	 * SystemSettingsProvider
	 */
	public int getApplicationId() {
		return id;
	}

	/**
	 * Returns the reference to the associate instance of DefaultCPConfigurable
	 */
	public DefaultCPConfigurable getCPConfigurable() {
		return this;
	}

	/**
	 * Returns list of application properties which are to be shown on the SySettings main panel.
	 */
	public SystemProperty[] getProperties() {
		// A single volume property, starting at 50 and ranging 0..100 in steps of 1, stored under
		// config key DEFAULT_VOL.
		SystemProperty[] properties = new SystemProperty[1];
		properties[0] = new SystemProperty(new Byte((byte) 50));
		properties[0].setDisplayName(getLocalizer().getLocalizedProperty(DEFAULT_VOLUME));
		properties[0].setLocation(0, 54);
		properties[0].setEditorType(128);
		properties[0].setJavaType(2);
		properties[0].setMin(new Integer(0));
		properties[0].setMax(new Integer(100));
		properties[0].setStep(new Integer(1));
		properties[0].setConfigKey("DEFAULT_VOL");
		properties[0].setConfigPath(null);
		return properties;
	}

	/**
	 * Returns localized group name (category) which associates all SystemProperties returned by this instance
	 */
	public String getCategoryName() {
		return getTitle();
	}

	/**
	 * Returns the instance title displayed on the top of the panel
	 */
	public String getTitle() {
		return getLocalizer().getTitle();
	}

	/**
	 * The connection state is stored; a GUI reads it through isMucConnected.
	 */
	public void mucConnected() {
		mucConnected = true;
	}

	public void mucDisconnected() {
		mucConnected = false;
	}

	/**
	 * Gets a property, configured in the CP-FILE configuration of the FileBrowser application
	 *  @param path - the key of configured path
	 *  @param parameter - the key of the configured element
	 */
	public String getPropertyFromFileBrowser(String path, String parameter) {
		// Reads the property from the file browser's CP-FILE/path node. Returns null when the file
		// browser, the node or the property is missing.
		ApplicationService fb = activator.getFileBrowser();
		if (fb != null) {
			ConfigNode cfNode = fb.getConfig(new String[] { "CP-FILE", path });
			if (cfNode != null) {
				return (String) cfNode.getProperty(parameter);
			}
		}
		return null;
	}

	public EnergyServiceImpl getEnergyService() {
		return energyService;
	}

	public EnergyGUIListener getGUIListener() {
		// Throws a NullPointerException after dispose, because the energy service is cleared
		// there.
		return this.getEnergyService().getGuiListener();
	}

	/**
	 * Builds the meter list from config nodes METER1, METER2 and so on, up to MAX_METERS. Scanning
	 * stops at the first missing node, so a gap hides every later meter: with METER1, METER2 and
	 * METER4, only two nodes are read. Only active meters are kept.
	 */
	private void loadMeters() {
		metersList = null;
		// The demo switch is a JVM system property. When it is set, nine fixed meters are returned
		// and the configuration is never read; two of them share type 5.
		boolean demo = Boolean.getBoolean("bje.cp.energy.demo");
		if (demo) {
			Logger.info("Demo meters !!");
			metersList = new EnergyMeter[9];
			metersList[0] = new EnergyMeter("id1", 1, "Electricity");
			metersList[1] = new EnergyMeter("id2", 2, "Car");
			metersList[2] = new EnergyMeter("id3", 3, "Reflux");
			metersList[3] = new EnergyMeter("id4", 4, "Gas");
			metersList[4] = new EnergyMeter("id5", 5, "Water Cold");
			metersList[5] = new EnergyMeter("id6", 6, "Water Warm");
			metersList[6] = new EnergyMeter("id7", 7, "Heating Oil");
			metersList[7] = new EnergyMeter("id8", 8, "District Heating");
			metersList[8] = new EnergyMeter("id9", 5, "Water2 Cold");
			return;
		}
		int totalMeters = 0;
		int activeMeters = 0;
		Vector m = new Vector();
		String[] nums = new String[1];
		for (int i = 0; i < MAX_METERS; i++) {
			ConfigNode node = root.getChild("METER" + (i + 1));

			if (node != null) {
				totalMeters++;
				boolean active = getBoolean(node, "METER_ACTIVE", false);
				if (active) {
					activeMeters++;
					// meter type in range 1..8, default 1
					byte type = getByte(node, "METER_TYPE", 1, 8, (byte) 1);
					String id = getString(node, "METER_ID", "");
					// Passes the one-based meter number as the argument for the localized name;
					// when no name is configured, "Meter 3" is used for the third meter.
					nums[0] = "" + (i + 1);
					String name = getLocalizer().getLocalizedConfigProperty("METER" + (i + 1) + ".METER_NAME", nums, "Meter " + (i + 1));
					EnergyMeter meter = new EnergyMeter(id, type, name);
					m.addElement(meter);
				}
			} else {
				//no meter with this name
				if (i == 0) {
					//no energy meters found
					Logger.error("Configuration failure. No configured energy meters");
				}
				break;
			}
		}

		// The array is sized by the active count, which always equals the vector size, so copyInto
		// fills it exactly. With no meters found, the result is an empty array, not null.
		metersList = new EnergyMeter[activeMeters];
		m.copyInto(metersList);
		if (Logger.isDebugOn()) {
			debug("Found " + metersList.length + " active meters / " + totalMeters + " total meters");
		}
	}

	/**
	 * Loads the meters lazily on the first call and then caches them. A configuration change does
	 * not reload them unless metersList is set back to null.
	 */
	public EnergyMeter[] getMetersList() {
		if (metersList == null) {
			loadMeters();
		}
		return metersList;
	}

	public void setGUI(EnergyGUI gui) {
		energyGUI = gui;
	}

	public boolean isMucConnected() {
		return mucConnected;
	}

	public StateNode getState() {
		StateNode sn = new StateNode();
		sn.setName(getType());
		sn.setProperty("mucConnected", "" + mucConnected);
		return sn;
	}
}
