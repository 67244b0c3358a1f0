/*
 * Tracks the network configuration service through an OSGi ServiceTracker and exposes the network
 * settings tree only while that service is present. When the service is added, the provider
 * registers itself as a MultipleEntries service and gives the configurable to the shared
 * SaveHandler. When the service is removed, it unregisters, destroys the panels on the Qt thread
 * and releases the service. The settings tree drives the panels: setTreeRow stores rows,
 * onTreeEnter builds all three panels, createPanel returns the built ones, and onTreeExit destroys
 * them. All panels share one SaveHandler, which outlives tree entries.
 */
package com.zennotec.cp.impl.gui.settings.network;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.gui.settings.MultipleEntries;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.impl.gui.settings.Logger;
import com.zennotec.cp.impl.gui.settings.network.panels.IPSettingsPanel;
import com.zennotec.cp.impl.gui.settings.network.panels.NetworkTypePanel;
import com.zennotec.cp.impl.gui.settings.network.panels.WLANSettingsPanel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Dictionary;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class NetworkSettingsProvider implements ServiceTrackerCustomizer,
		MultipleEntries {

	/**
	 * Node IDs are matched in setTreeRow and createPanel and returned by getChildrenIDs.
	 */
	private static final String WLAN_SETTINGS_NODE = "WLANSettingsNode";
	private static final String IP_SETTINGS_NODE = "IPSettingsNode";
	private static final String NETWORK_TYPE_NODE = "NetworkTypeNode";

	public static final String NETWORK_SETTINGS_TITLE = "NETWORK_SETTINGS.TITLE";
	private static final String NETWORK_TYPE_SETTINGS = "NETWORK_SETTINGS.NETWORK_TYPE";
	private static final String WLAN_SETTINGS = "NETWORK_SETTINGS.WLAN_NETWORKS";
	private static final String IP_SETTINGS = "NETWORK_SETTINGS.IP_SETTINGS";
	private static final String NAMES_PADDING = "  "; // for child nodes

	/**
	 * Expands to (&(objectClass=<CPConfigurable class name>)(appType=CP-SYS-NET)), so only
	 * services with both attributes reach addingService.
	 */
	private static final String NETWORK_CONFIGURATION_SERVICE_FILTER = "(&(objectClass="
			+ CPConfigurable.class.getName()
			+ ")("
			+ "appType"
			+ "="
			+ "CP-SYS-NET" + "))";

	private final ApplicationLocalizer localizer;
	private final BundleContext bc;
	private final ApplicationContext applicationContext;

	/**
	 * Set in addingService and nulled in removedService; panels built while it is null receive
	 * null.
	 */
	private CPConfigurable networkConfiguration;
	private ServiceTracker networkConfigurationTracker;
	private SaveHandler saveHandler;

	private ServiceRegistration settingsRegistration;

	private NetworkTypePanel networkTypePanel;
	private IPSettingsPanel ipSettingsPanel;
	private WLANSettingsPanel wlanSettingsPanel;
	/**
	 * Both rows arrive through setTreeRow and are handed to NetworkTypePanel, so they must be set
	 * before initPanels to reach it.
	 */
	private TreeRow wlanTreeRow;

	private TreeRow ipSettingsTreeRow;

	public NetworkSettingsProvider(BundleContext bc,
			ApplicationContext applicationContext) {
		this.bc = bc;
		this.applicationContext = applicationContext;
		this.localizer = applicationContext.getApplicationService()
				.getLocalizer();

		// Created before the tracker opens, because open() can call addingService immediately for
		// an already registered service.
		saveHandler = new SaveHandler();

		try {
			// Passing this as the customizer routes the tracker's add and remove callbacks to the
			// methods below.
			networkConfigurationTracker = new ServiceTracker(bc, bc
					.createFilter(NETWORK_CONFIGURATION_SERVICE_FILTER), this);
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}

		networkConfigurationTracker.open();
	}

	/**
	 * Closing the tracker calls removedService for a tracked service, which unregisters and
	 * destroys the panels; the rows and save list are then dropped.
	 */
	public void close() {
		networkConfigurationTracker.close();
		wlanTreeRow = null;
		ipSettingsTreeRow = null;
		saveHandler.clear();
	}

	/*
	 * Keeps track of the network configuration service.
	 */
	public Object addingService(ServiceReference reference) {
		// The returned service object becomes the tracked object handed back to removedService.
		networkConfiguration = (CPConfigurable) bc.getService(reference);

		Properties properties = new Properties();
		properties.put("bje.settings.nosort", Boolean.TRUE);

		// Registering only here means the settings entry exists only while a matching
		// configuration service is tracked.
		settingsRegistration = bc.registerService(
				MultipleEntries.class.getName(), this, (Dictionary) properties);

		saveHandler.setNetworkConfigurable(networkConfiguration);

		return networkConfiguration;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		// Unregistering first withdraws the entry before its panels are torn down.
		settingsRegistration.unregister();
		settingsRegistration = null;

		// invokeAndWait runs destroyPanels on the Qt thread and blocks, so the panels are gone
		// before the configuration is cleared and the service released.
		QCoreApplication.invokeAndWait(new QTRunnable() {
			public void safeRun() {
				destroyPanels();
			}
		});

		networkConfiguration = null;
		saveHandler.setNetworkConfigurable(null);
		bc.ungetService(reference);
	}

	public String[] getRootPath() {
		return new String[] { "NetworkSettings" };
	}

	public String[] getRootDisplayNames() {
		return new String[] { localizer
				.getLocalizedProperty(NETWORK_SETTINGS_TITLE) };
	}

	/**
	 * IDs and display names are returned in the same order: network type, IP, WLAN.
	 */
	public String[] getChildrenIDs() {
		return new String[] { NETWORK_TYPE_NODE, IP_SETTINGS_NODE,
				WLAN_SETTINGS_NODE };
	}

	/**
	 * Only the IP and WLAN names get the padding prefix; the network type name does not.
	 */
	public String[] getChildrenDisplayNames() {
		return new String[] {
				localizer.getLocalizedProperty(NETWORK_TYPE_SETTINGS),
				NAMES_PADDING
						+ localizer.getLocalizedProperty(IP_SETTINGS),
				NAMES_PADDING
						+ localizer.getLocalizedProperty(WLAN_SETTINGS) };
	}

	public void onTreeEnter() {
		initPanels();
	}

	public void onTreeExit() {
		destroyPanels();
	}

	/**
	 * Only the WLAN and IP rows are kept; any other ID is ignored.
	 */
	public void setTreeRow(String childID, TreeRow treeRow) {
		if (WLAN_SETTINGS_NODE.equals(childID)) {
			wlanTreeRow = treeRow;
		} else if (IP_SETTINGS_NODE.equals(childID)) {
			ipSettingsTreeRow = treeRow;
		}
	}

	/**
	 * Returns panels built by onTreeEnter, so the result is null before that call or after
	 * destroyPanels; an unknown ID logs an error and also returns null.
	 */
	public KComponent createPanel(String nodeID) {
		if (NETWORK_TYPE_NODE.equals(nodeID)) {
			return networkTypePanel;
		} else if (IP_SETTINGS_NODE.equals(nodeID)) {
			return ipSettingsPanel;
		} else if (WLAN_SETTINGS_NODE.equals(nodeID)) {
			return wlanSettingsPanel;
		} else {
			Logger.error("Unrecognized node name: " + nodeID);
		}
		return null;
	}

	/**
	 * Panels stay allocated until onTreeExit or removedService calls destroyPanels.
	 */
	public void destroyPanel(String path, KComponent panel) {
		// Do nothing and keep panels allocated in memory.
		// or close them explicitely with destroyPanels();
	}

	private void initPanels() {
		// Returns early when all three panels exist, so repeated tree entries reuse them.
		if (networkTypePanel != null && ipSettingsPanel != null
				&& wlanSettingsPanel != null) {
			return;
		}

		// Panels are added in the order IP, WLAN, network type, which is the order SaveHandler
		// validates and saves them; the network type panel comes last and receives the tree rows.
		ipSettingsPanel = new IPSettingsPanel(saveHandler, bc,
				networkConfiguration, localizer);
		saveHandler.add(ipSettingsPanel);

		wlanSettingsPanel = new WLANSettingsPanel(saveHandler, bc,
				applicationContext, networkConfiguration, localizer);
		saveHandler.add(wlanSettingsPanel);

		networkTypePanel = new NetworkTypePanel(saveHandler, bc,
				networkConfiguration, localizer, wlanTreeRow,
				ipSettingsTreeRow);

		saveHandler.add(networkTypePanel);
	}

	/**
	 * Destroys and nulls each existing panel, then empties the save list so no destroyed panel
	 * takes part in a later save; a second call finds only nulls.
	 */
	final void destroyPanels() {
		if (wlanSettingsPanel != null) {
			wlanSettingsPanel.destroy();
			wlanSettingsPanel = null;
		}

		if (ipSettingsPanel != null) {
			ipSettingsPanel.destroy();
			ipSettingsPanel = null;
		}

		if (networkTypePanel != null) {
			networkTypePanel.destroy();
			networkTypePanel = null;
		}
		saveHandler.clear();
	}

}
