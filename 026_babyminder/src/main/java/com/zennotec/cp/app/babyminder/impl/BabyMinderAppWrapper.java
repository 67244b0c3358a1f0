package com.zennotec.cp.app.babyminder.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.babyminder.BabyMinderCameraControl;
import com.zennotec.cp.app.babyminder.BabyMinderClient;
import com.zennotec.cp.app.babyminder.BabyMinderClientListener;
import com.zennotec.cp.app.babyminder.BabyMinderCommunicator;
import com.zennotec.cp.app.babyminder.BabyMinderManager;
import com.zennotec.cp.app.babyminder.BabyMinderServer;
import com.zennotec.cp.app.babyminder.BabyMinderServerListener;
import com.zennotec.cp.app.babyminder.impl.activator.Activator;
import com.zennotec.cp.app.babyminder.impl.gui.BabyMinderFullScreenApp;
import com.zennotec.cp.app.babyminder.impl.gui.StatusBarPluginImpl;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.bc.ActivePanelsCallback;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Application wrapper of the baby minder application. Connects the full screen
 * GUI, the status bar plugin and the baby minder server and client, and keeps
 * the settings in a custom DB.
 */
public class BabyMinderAppWrapper extends ApplicationWrapper implements
		BabyMinderServerListener, BabyMinderClientListener,
		ActivePanelsCallback, EventHandler {

	private static final String CUSTOM_DB = "bje_baby";

	/**
	 * default settings
	 */
	private static final boolean DEFAULT_SETTINGS_SERVER_STARTED = false;
	private static final boolean DEFAULT_VOLUME_MUTED = false;
	private static final int DEFAULT_VOLUME_LEVEL = 50;
	private static final int DEFAULT_THRESHOLD_LEVEL = 50;
	private static final boolean DEFAULT_CLIENT_STARTED = false;

	private static final String RESOURCE_ERROR_NO_NETWORK = "Error.No.Network";

	private static final String RESOURCE_ERROR_STATUS_NO_SIGNAL = "Error.Status.No.Signal";

	private static final String RESOURCE_ERROR_STATUS_UNAVAILABLE = "Error.Status.Unavailable";

	private static final String RESOURCE_ERROR_NO_CAMERA = "Error.No.Camera";

	private static final String RESOURCE_ERROR_DIALOG_TITLE = "Error.Dialog.Title";

	private static final String RESOURCE_BUTTON_OK = "Button.OK";

	/**
	 * General auto start server on/off
	 */
	private static String[] dbSettingsServerStarted = { "ServerStarted" };

	/**
	 * Receiver client list.
	 */
	private static String[] dbSettingsClientRoot = { "ReceiverClients" };

	private static String[] dbSettingsClientCount = { "ReceiverClients", "Count" };

	/**
	 * second element will be set to the receiver client name
	 */
	private static String[] dbSettingsClientSelected = { "ReceiverClients",
			null, "Selected" };

	/*
	 * Client main auto start on/off
	 */
	private static String[] dbClientStarted = { "ClientStarted" };

	/**
	 * Reference for bundle context used to get service references.
	 */
	private BundleContext bc;

	/**
	 * We listen for network ups and downs and delegate to the component that
	 * activates the functionality when network is up.
	 */
	private NetworkListener networkListener;

	/**
	 * Reference to the ServiceRegistration object of the event handler
	 * component. This is used to reference the registered service in order to
	 * unregister at the proper time.
	 */
	private ServiceRegistration eventHandlerReg;
	private ServiceReference dbServiceReference;
	/**
	 * BabyMinder functionality is manipulated with BabyMinderManager
	 */
	private BabyMinderManager babyMinderManager;
	private BabyMinderServer babyMinderServer;
	/**
	 * BabyMinderCommunicator communication between local server and remote
	 * clients
	 */
	private BabyMinderClient babyMinderClient;
	private ServiceTracker tracker;

	/**
	 * The reference for the DBManager service object.
	 */
	private DBManager dbManager = null;

	/**
	 * The reference for the DB object for the babyminder application.
	 */
	private DB babyMinderDB = null;

	private boolean isVolumeMuted;
	private int volumeLevel;
	private boolean isClientStarted;

	private BabyMinderFullScreenApp fullGUI;
	private boolean toShowServerGUI;
	private boolean toStopInit;
	private boolean isGUIShowing;
	/**
	 * Reference to a panel plugin icon in the status bar so that we can control
	 * the look of the icon.
	 */
	private StatusBarPluginImpl statusBarPlugin;

	private ReceiverClient[] receiverClients;

	private WarningDialogInfo warningInfo;
	private Date date;
	private boolean isDisposed = false;

	private ServiceRegistration settingsProviderRegistration;

	private boolean pinOnTopActivate;

	public BabyMinderAppWrapper(String type, int appid,
			ApplicationFactory creator) {
		super(type, appid, creator);

		setDefaultDBValues();

		toShowServerGUI = true;
		registerSoundHandler();
		toStopInit = false;
		isGUIShowing = false;
	}

	public void setFullScreenApp(BabyMinderFullScreenApp gui) {
		fullGUI = gui;
		toShowServerGUI = true;
	}

	/**
	 * For server GUI.
	 */
	public boolean toShowServerGUI() {
		return toShowServerGUI;
	}

	/**
	 * Calls the super dispose() method, then unregisters the event handler
	 * service and releases the used services.
	 */
	public synchronized void dispose() {
		isDisposed = true;

		super.dispose();

		if (eventHandlerReg != null) {
			eventHandlerReg.unregister();
			eventHandlerReg = null;
		}

		if (babyMinderDB != null) {
			if (dbManager != null) {
				try {
					dbManager.ungetCustomDB(babyMinderDB);
				} catch (IOException e) {
					Logger.error(e.getMessage(), e);
				}
				babyMinderDB = null;
			}
		}

		if (dbServiceReference != null) {
			bc.ungetService(dbServiceReference);
			dbServiceReference = null;
		}
		dbManager = null;

		if (statusBarPlugin != null) {
			statusBarPlugin.dispose();
			statusBarPlugin = null;
		}
		if (networkListener != null) {
			networkListener.dispose();
			networkListener = null;
		}
		if (settingsProviderRegistration != null) {
			settingsProviderRegistration.unregister();
			settingsProviderRegistration = null;
		}

		tracker.close();
		tracker = null;

		fullGUI = null;

		deactivateBabyMinder();
		receiverClients = null;

		bc = null;

		if (warningInfo != null) {
			DialogManager.getInstance().hideDialog(warningInfo, true);
			warningInfo = null;
		}
	}

	/**
	 * This method gets called as soon as the configurable properties have been
	 * initialized. In here we read the volume and receiver client settings and
	 * restart the server if it is running.
	 */
	protected void configurationInitted() {
		// Set while setVolumeLevel saves its own properties, so that saving does not re-enter this
		// method and rebuild the receiver list.
		if (toStopInit) {
			return;
		}

		volumeLevel = getInt("DEFAULT_VOL_BAB", 0, 100, DEFAULT_VOLUME_LEVEL);

		isVolumeMuted = getBoolean("$VOL_MUTED", DEFAULT_VOLUME_MUTED);

		// Receiver count is read as a byte clamped to 0..127, so at most 127 receiver clients are
		// built; a count of 0 yields an empty array.
		byte receivers = getByte("$RECEIVER_COUNT", 0, 127, (byte) 0);
		receiverClients = new ReceiverClient[receivers];
		for (int i = 0; i < receivers; i++) {
			String name = getString("$RECEIVER" + i + "_NAME", "");
			receiverClients[i] = new ReceiverClient(name);
		}

		// Stored subscriptions are trusted only when the DB holds the same client count and a flag
		// for every current receiver name; a missing count, a different count, a missing flag or
		// any read failure resets all receivers to unsubscribed.
		boolean toSetDefaultValues = false;
		if (babyMinderDB == null) {
			toSetDefaultValues = true;
		} else {
			try {
				Object countObj = babyMinderDB.getValue(dbSettingsClientCount);
				if ((countObj == null)
						|| (receivers != ((Integer) countObj).intValue())) {
					toSetDefaultValues = true;
				} else {
					for (int i = 0; i < receivers; i++) {
						// The shared path array is reused: its middle element is overwritten with
						// each receiver name before every lookup, so callers must not keep a
						// reference to it between calls.
						dbSettingsClientSelected[1] = receiverClients[i]
								.getName();

						Object obj = babyMinderDB
								.getValue(dbSettingsClientSelected);
						if (obj == null) {
							toSetDefaultValues = true;
							break;
						}

						receiverClients[i].setSubscribed(((Boolean) obj)
								.booleanValue());
					}
				}
			} catch (Throwable t) {
				toSetDefaultValues = true;
			}
		}

		if (toSetDefaultValues) {
			for (int i = 0; i < receivers; i++) {
				receiverClients[i].setSubscribed(false);
			}

			if (babyMinderDB != null) {
				try {
					// The whole receiver subtree is deleted before rewriting, so flags for
					// receivers no longer configured do not linger.
					babyMinderDB.delete(dbSettingsClientRoot);
					babyMinderDB.setValue(dbSettingsClientCount, receivers);

					for (int i = 0; i < receivers; i++) {
						Boolean selected = receiverClients[i].isSubscribed() ? Boolean.TRUE
								: Boolean.FALSE;
						dbSettingsClientSelected[1] = receiverClients[i]
								.getName();
						babyMinderDB.setValue(dbSettingsClientSelected,
								selected, (byte) 10);
					}
				} catch (Throwable t) {
					Logger.error(t.getMessage(), t);
				}
			}
		}

		BabyMinderFullScreenApp gui = fullGUI;
		if (gui != null) {
			gui.setReceiverClients(receiverClients);
		}

		// A running server is stopped and started again so the new receiver subscriptions and mic
		// threshold take effect; startServer(false) also writes false to the DB before
		// startServer(true) writes true again.
		if (isServerStarted()) {
			startServer(false);
			startServer(true);
		}
	}

	public void handleRequest(int dp, Object param) {
		/* DP 1 carries the volume level. */
		if (dp == 1) {
			int volume = ((Number) param).intValue();

			BabyMinderFullScreenApp gui = fullGUI;
			if (gui != null) {
				gui.setVolumeLevelToGUI(volume);
			}
			setVolumeLevel(isVolumeMuted, volume);
		}
	}

	/**
	 * has got sound input detection peak event.
	 */
	public void handleEvent(Event event) {
		sendRequest(0, Boolean.TRUE);
	}

	private void showGUI(boolean isServer) {

		// Only one showGUI call runs at a time; a concurrent call returns at once instead of
		// waiting.
		synchronized (this) {
			if (isGUIShowing) {
				return;
			} else {
				isGUIShowing = true;
			}
		}

		KShell shell = null;
		try {
			shell = (KShell) tracker.getService();
			if (shell == null) {
				return;
			}

			toShowServerGUI = isServer;

			// If the baby minder screen is already current and the GUI accepts the switch, the
			// shell is cleared so the screen is not shown again, and the server flag is reset to
			// its default.
			if (isBabyMinderApplicationShown(shell)) {
				BabyMinderFullScreenApp gui = fullGUI;
				if (gui != null && gui.showGUI(isServer)) {
					shell = null;
					toShowServerGUI = true;
				}
			}

			if (shell != null) {
				shell.showScreen("CP-BABY", -1);
			}
		} finally {
			isGUIShowing = false;
		}
	}

	private void removeGUI(String errorResourceName) {
		ServiceTracker serviceTracker = tracker;
		// The tracker may already be null after dispose, so it is read once and checked.
		KShell shell = (serviceTracker == null) ? null : (KShell) serviceTracker.getService();
		if ((shell != null) && isBabyMinderApplicationShown(shell)) {
			shell.showWelcomeScreen();

			if (errorResourceName != null) {
				errorResourceName = getLocalizedProperty(errorResourceName);
				showErrorDialog(errorResourceName);
			}
		}
	}

	private static boolean isBabyMinderApplicationShown(KShell ks) {
		KApplication ka = ks.getCurrentApplication();
		// Assumes every current application is a DefaultCPConfigurable; any other type throws
		// ClassCastException.
		if (ka != null && ((DefaultCPConfigurable) ka).getType().equals("CP-BABY")) {
			return true;
		}
		return false;
	}

	public void setBundleContext(BundleContext bc) {
		/* the Application Manager service is used for switching GUIs */
		this.tracker = new ServiceTracker(bc, classApplicationManager().getName(), null);

		tracker.open();

		this.bc = bc;

		/*
		 * register this wrapper as event handler (we are subscribing for sound
		 * peak events).
		 */
		Hashtable props = new Hashtable(2);
		props.put("event.topics",
				new String[] { "com/zennotec/sound/peak" });
		this.eventHandlerReg = bc.registerService(classEventHandler().getName(), this, props);

		// The DB is loaded before startServer below, which reads the stored server-started flag
		// from it.
		loadDB(bc);

		this.networkListener = new NetworkListener(bc);

		/* check for active network interface */
		if (hasNetwork()) {
			activateBabyMinder();
		}

		statusBarPlugin = new StatusBarPluginImpl(bc, this);

		// The base class is initialised after the DB and status bar plugin exist, since
		// configurationInitted uses babyMinderDB and the plugin may be updated by startServer.
		super.setBundleContext(bc);
		startServer(isServerStartedDB());

		// The listener is added last so network callbacks cannot arrive before the fields they use
		// are set.
		this.networkListener.addListener(this);

		settingsProviderRegistration = bc.registerService(
				classSettingsProvider().getName(),
				new BabyMinderSettingsProvider(this), null);
	}
	
	private boolean isServerStartedDB() {
		boolean startServer = DEFAULT_SETTINGS_SERVER_STARTED;
		DB db = babyMinderDB;
		if (db != null) {
			try {
				Object value = db.getValue(dbSettingsServerStarted);
				if (value != null) {
					startServer = ((Boolean) value).booleanValue();
				}
			} catch (IOException e) {
				Logger.error(e.getMessage(), e);
			}
		}
		return startServer;
	}

	/**
	 * Called from the constructor when receiverClients is still null, so the loop is skipped
	 * there.
	 */
	private void setDefaultDBValues() {
		if (receiverClients != null) {
			for (int i = 0; i < receiverClients.length; i++) {
				receiverClients[i].setSubscribed(false);
			}
		}
		isVolumeMuted = DEFAULT_VOLUME_MUTED;
		isClientStarted = DEFAULT_CLIENT_STARTED;
	}

	/*
	 * Loading database
	 */
	private synchronized void loadDB(BundleContext bc) {

		// Check if the application was disposed before this.
		if (isDisposed) {
			return;
		}

		setDefaultDBValues();

		// Get DB service. Get database, and read values
		dbServiceReference = bc.getServiceReference(classDBManager()
				.getName());
		if (dbServiceReference != null) {
			dbManager = (DBManager) bc.getService(dbServiceReference);

			if (dbManager != null) {
				// If the DB cannot be opened or read, the defaults set above stay in force.
				try {
					babyMinderDB = dbManager.getCustomDB(CUSTOM_DB);

					Object value = babyMinderDB.getValue(dbClientStarted);
					if (value != null) {
						isClientStarted = ((Boolean) value).booleanValue();
					}
				} catch (IOException e) {
					Logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Overriding the base class's method: delete the persisted properties from
	 * the database in addition to resetting the values in memory.
	 */
	public void deleteDB() {
		super.deleteDB();
		synchronized (this) {
			// Check if the application was disposed before this.
			if (isDisposed) {
				return;
			}
			// Runs after the base class clears its own properties; nothing happens in memory or DB
			// once disposed.
			setDefaultDBValues();

			if (babyMinderDB != null) {
				try {
					babyMinderDB.delete(dbSettingsServerStarted);
					babyMinderDB.delete(dbSettingsClientRoot);
					babyMinderDB.delete(dbClientStarted);
				} catch (IOException e) {
					Logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Each call creates a new manager; callers are expected to pair it with deactivateBabyMinder,
	 * as networkDown does.
	 */
	private synchronized void activateBabyMinder() {
		// Check if the application was disposed before this.
		if (isDisposed) {
			return;
		}

		babyMinderManager = new BabyMinderManager();
		BabyMinderCommunicator communicator = babyMinderManager.activate(bc);
		babyMinderServer = communicator.getServer();
		babyMinderClient = communicator.getClient();

		babyMinderClient.addListener(this);
		babyMinderServer.addListener(this);
	}

	private synchronized void deactivateBabyMinder() {
		if (babyMinderManager != null) {
			babyMinderClient.removeListener(this);
			babyMinderServer.removeListener(this);
			// Subscriptions are dropped before the manager is deactivated; a failure there is
			// logged and deactivation still proceeds.
			try {
				babyMinderServer.unsubscribeAll();
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
			babyMinderManager.deactivate();
			babyMinderManager = null;
			babyMinderServer = null;
			babyMinderClient = null;
		}
	}

	public int getConfigMicLevel() {
		int micLevel = getInt("MIC_LEVEL", DEFAULT_THRESHOLD_LEVEL);
		// A configured level of 0 or below is raised to 1, e.g. MIC_LEVEL -5 gives a threshold of
		// 1.
		return (micLevel > 0) ? micLevel : 1;
	}

	public synchronized void showErrorDialog(String message) {
		if (isDisposed) {
			return;
		}

		// title/appsubtype/description
		if (warningInfo == null) {
			warningInfo = new WarningDialogInfo(2,
					((DefaultCPConfigurable) this).getType());

			warningInfo.setTitle(getLocalizedProperty(RESOURCE_ERROR_DIALOG_TITLE));
			warningInfo.setButtonText(getLocalizedProperty(RESOURCE_BUTTON_OK));
			date = new Date(System.currentTimeMillis());
		} else {
			date.setTime(System.currentTimeMillis());
		}
		warningInfo.setAppSubType(message);
		warningInfo.setMessage(message);
		warningInfo.setDate(DateUtils.localizeDate(date, true, 3));

		DialogManager.getInstance().showDialog(warningInfo);
	}

	/**
	 * Overriding the activate() method from the base, we check for a network
	 * connection before actually activating the application.
	 */
	public synchronized void activate() {
		// Set before the network check, so the next isPinnedOnTop call returns the config value
		// even when activation fails.
		this.pinOnTopActivate = true;

		if (!hasNetwork()) {
			String error = getLocalizedProperty(RESOURCE_ERROR_NO_NETWORK);
			showErrorDialog(error);
			// Activation is aborted by throwing after the error dialog is shown, so
			// super.activate() never runs without a network.
			throw new RuntimeException(error);
		}
		super.activate();
	}

	/**
	 * Called when the network comes up: activates the baby minder, enables the
	 * status bar plugin and starts the server again if it was started before.
	 */
	public void networkUp() {
		final StatusBarPluginImpl panel = statusBarPlugin;

		activateBabyMinder();

		if (panel != null) {
			panel.setEnabled(true);
		}

		// The stored flag, not the current server state, decides whether to restart, since the
		// server was torn down when the network went down.
		if (isServerStartedDB()) {
			startServer(true);
		}
	}

	/**
	 * Called when the network goes down: disables the status bar plugin,
	 * deactivates the baby minder and removes the GUI.
	 */
	public void networkDown() {
		final StatusBarPluginImpl panel = statusBarPlugin;

		if (panel != null) {
			panel.setEnabled(false);
		}

		// Deactivation clears babyMinderServer and babyMinderClient, so later calls see null and
		// do nothing.
		deactivateBabyMinder();
		removeGUI(RESOURCE_ERROR_NO_NETWORK);
	}

	/**
	 * @return true if a network connection is available, false otherwise.
	 */
	public boolean hasNetwork() {
		NetworkListener listener = networkListener;
		boolean connected = (listener != null)
				&& listener.hasNetwork();
		return connected;
	}

	/**
	 * bouton on the status bar has been clicked.
	 */
	public void showServerSettings() {
		showGUI(true);
	}

	public boolean isServerStarted() {
		BabyMinderServer server = babyMinderServer;
		boolean started = (server == null) ? false : server
				.isMonitoring();
		return started;
	}

	public void startServer(boolean start) {
		/* set up db */
		DB db = babyMinderDB;
		if (db != null) {
			try {
				db.setValue(dbSettingsServerStarted,
						start ? Boolean.TRUE : Boolean.FALSE, (byte) 10);
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}

		boolean started = false;

		BabyMinderServer server = babyMinderServer;
		if ((server != null) && hasNetwork()) {
			if (start) {
				startServer(server);
			} else {
				stopServer(server);
			}
			// The actual monitoring state, not the request, is shown in the status bar and GUI;
			// without server or network it is false.
			started = isServerStarted();
		}

		StatusBarPluginImpl panel = statusBarPlugin;
		if (panel != null) {
			panel.startServer(started);
		}
		BabyMinderFullScreenApp gui = fullGUI;
		if (gui != null) {
			gui.setServerStarted(started);
		}
	}

	private void startServer(BabyMinderServer server) {
		/* configure threshold level and start monitoring. */
		int micLevel = getConfigMicLevel();
		server.setLocalThreshold(micLevel);
		server.startMonitoring();

		/* subscribe selected clients */
		String[] clients = null;
		// The subscribed names are collected under the lock and the remote subscribe is done
		// outside it, so a slow call does not block other synchronized methods.
		synchronized (this) {
			if (receiverClients != null) {
				Vector v = new Vector(receiverClients.length);
				for (int i = 0; i < receiverClients.length; i++) {
					if (receiverClients[i].isSubscribed()) {
						v.addElement(receiverClients[i].getName());
					}
				}
				if (v.size() > 0) {
					clients = new String[v.size()];
					v.copyInto(clients);
				}
			}
		}

		if (clients != null) {
			try {
				server.subscribePanels(clients);
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}
	}

	private void stopServer(BabyMinderServer server) {
		try {
			server.unsubscribeAll();
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		server.stopMonitoring();
	}

	public ReceiverClient[] getReceiverClients() {
		return receiverClients;
	}

	/**
	 * search active clients and show results in the server GUI (server list).
	 */
	public void searchActiveClients() {
		BabyMinderServer server = babyMinderServer;

		if (server != null) {
			try {
				server.searchActivePanels(this);
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}
	}

	/**
	 * a client toggle has been clicked (not selected active server in the
	 * client list).
	 */
	public void setClientSelected(int index, boolean selected) {
		String name;

		synchronized (this) {
			// Check if the application was disposed before this.
			if (isDisposed) {
				return;
			}

			// The index must be within the current receiver array; an out-of-range index throws
			// before anything is stored.
			receiverClients[index].setSubscribed(selected);
			name = receiverClients[index].getName();

			/* update db */
			if (babyMinderDB != null) {
				dbSettingsClientSelected[1] = name;
				try {
					babyMinderDB.setValue(dbSettingsClientSelected,
							(selected ? Boolean.TRUE : Boolean.FALSE),
							(byte) 10);
				} catch (Throwable e) {
					Logger.error(e.getMessage(), e);
				}
			}
		}

		BabyMinderServer server = babyMinderServer;
		// Live subscription changes are sent only while monitoring; otherwise the stored flag is
		// applied on the next server start.
		if ((server != null) && isServerStarted()) {
			try {
				if (selected) {
					server.subscribe(name);
				} else {
					server.unsubscribe(name);
				}
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}
	}

	public RemoteCP[] getServersForStatusBar(boolean refresh) {
		BabyMinderClient client = babyMinderClient;
		if (client == null) {
			return null;
		}

		// The panel list is taken before the refresh, so a refresh only affects later calls.
		RemoteCP[] servers = client.getSubscribedPanels();

		/* get sender's status. */
		if (refresh) {
			try {
				client.refreshSubscribedPanels();
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}

		return servers;
	}

	/****************************************************************************
	 * 
	 * 
	 * 
	 * Callbacks
	 * 
	 * 
	 * 
	 ****************************************************************************/

	public void activePanels(RemoteCP[] panels) {
		BabyMinderFullScreenApp gui = fullGUI;
		if (gui != null) {
			gui.setActivePanels(panels);
		}
	}

	public void setMicMuted(boolean mute) {
		BabyMinderServer server = babyMinderServer;

		if (server != null) {
			try {
				server.setMicMuted(mute);
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}

	public void setMicLevel(int level) {
		BabyMinderServer server = babyMinderServer;

		if (server != null) {
			try {
				server.setMicLevel(level);
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
			}
		}

	}

	public boolean isMicrophoneMuted() {
		BabyMinderServer server = babyMinderServer;
		if (server != null) {
			try {
				return server.isMicMuted();
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}

		return false;
	}

	public int getMicrophoneLevel() {
		BabyMinderServer server = babyMinderServer;
		if (server != null) {
			try {
				return server.getMicLevel();
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}

		return 0;
	}

	public void setVolumeLevel(boolean mute, int level) {
		this.isVolumeMuted = mute;
		this.volumeLevel = level;

		String[] treePath = new String[] { "CP-BABY" };

		// tell not to call config init.
		toStopInit = true;
		try {
			saveConfigProperty(treePath, "$VOL_MUTED", mute ? Boolean.TRUE
					: Boolean.FALSE);
			saveConfigProperty(treePath, "DEFAULT_VOL_BAB",
					new Byte((byte) level));
		} finally {
			toStopInit = false;
		}
	}

	public boolean isVolumeMuted() {
		return isVolumeMuted;
	}

	public int getVolumeLevel() {
		return volumeLevel;
	}

	public void localMicLevelChanged(int level, boolean mute) {
		BabyMinderFullScreenApp gui = fullGUI;
		if (gui == null) {
			return;
		}

		gui.setServerMicLevelToGUI(level, mute);
	}

	public void showCamera(RemoteCP server) {
		/* show gui. */
		showGUI(false);

		BabyMinderFullScreenApp gui = fullGUI;
		BabyMinderClient client = babyMinderClient;
		if ((gui == null) || (client == null)) {
			return;
		}

		BabyMinderCameraControl camera;
		try {
			camera = client.getServerCamera(server);
		} catch (Throwable t) {
			Logger.error(t.getMessage(), t);
			return;
		}

		if (camera == null) {
			return;
		}

		String errorResourceName = null;
		try {
			int status = ((NetworkCameraControl) camera).getStatus();
			// Status 1 is reported as no signal and status 3 as unavailable; any other value shows
			// the camera.
			if (status == 1) {
				Logger.error("Camera status: no signal");
				errorResourceName = RESOURCE_ERROR_STATUS_NO_SIGNAL;
			} else if (status == 3) {
				Logger.error("Camera status: unavailable");
				errorResourceName = RESOURCE_ERROR_STATUS_UNAVAILABLE;
			}
		} catch (Throwable t) {
			Logger.error(t.getMessage(), t);
			errorResourceName = RESOURCE_ERROR_NO_CAMERA;
		}

		if (errorResourceName != null) {
			showErrorDialog(getLocalizedProperty(errorResourceName));
			// The camera is released when it will not be shown; a failure during release is
			// ignored.
			try {
				camera.destroy();
			} catch (Throwable t) {
			}
			return;
		}

		gui.showCamera(camera, server);
	}

	public boolean isClientStarted() {
		return isClientStarted;
	}

	public void startClient(boolean start) {
		DB db = babyMinderDB;
		if (db != null) {
			try {
				db.setValue(dbClientStarted, (start ? Boolean.TRUE
						: Boolean.FALSE), (byte) 10);
			} catch (Throwable e) {
				Logger.error(e.getMessage(), e);
			}
		}
		isClientStarted = start;
		// The status bar plugin is used without a null check, so calling this after dispose throws
		// NullPointerException.
		statusBarPlugin.startClient(start);
	}

	public void panelTriggered(RemoteCP server) {
		/*
		 * if my client server not started, do not handle incoming camera from
		 * others.
		 */
		if (!isClientStarted) {
			return;
		}

		/* handle the trigger in a separate thread. */
		PanelTriggeredEvent event = new PanelTriggeredEvent(this, server);
		Activator.exec(event, "BabyMinder Panel Triggered Thread, IP: "
				+ server.getIp());
	}

	public void panelTriggeredEvent(RemoteCP server) {
		/* we got icoming video. tell to phone first. */
		Activator.sendIncomingPhoneCallEvent();
		BabyMinderFullScreenApp gui = fullGUI;
		if (gui != null) {
			RemoteCP inUse = gui.getCurrentRemoteCP();
			if (inUse != null) {
				/* if new camera, show server notify in gui. */
				if (!inUse.getIp().equals(server.getIp())) {
					gui.showServerNotification(server);
				}
				/* if camera is running, exit */
				if (gui.isCameraRunning()) {
					return;
				}
			}
		}

		showCamera(server);
	}

	public void unsubscribed(RemoteCP server) {
		BabyMinderFullScreenApp gui = fullGUI;
		if (gui == null) {
			return;
		}

		RemoteCP inUse = gui.getCurrentRemoteCP();
		if ((inUse != null) && inUse.getIp().equals(server.getIp())) {
			removeGUI(null);
		}
	}

	public void remoteMicLevelChanged(RemoteCP client, int level, boolean mute) {
		BabyMinderFullScreenApp gui = fullGUI;
		if (gui != null) {
			gui.remoteMicLevelChanged(client, level, mute);
		}
	}

	public void resumeSound() {
		BabyMinderFullScreenApp gui = fullGUI;
		if (gui != null) {
			gui.resumeSound();
		}
	}

	public Object getService(Class serviceClass) {
		return super.getService(serviceClass);
	}

	/**
	 * The screen saver is suppressed unless ACTIVATE_SCREEN_SAVER is enabled.
	 */
	public boolean isScreenSaverSuppressed() {
		return !getBoolean("ACTIVATE_SCREEN_SAVER", false);
	}

	/**
	 * On the first call after activation the ACTIVATE_PIN_ON_TOP config value
	 * is returned, afterwards the value of the base class.
	 */
	public boolean isPinnedOnTop() {
		// The flag is consumed by the first call, so only that call after activate() returns
		// ACTIVATE_PIN_ON_TOP.
		if (pinOnTopActivate) {
			pinOnTopActivate = false;
			Logger.debug("application just activated, return config value ACTIVATE_PIN_ON_TOP");
			return isActivatePin();
		} else {
			boolean pinned = super.isPinnedOnTop();
			Logger.debug("pinOnTop already called, now return " + pinned);
			return pinned;
		}
	}

	private boolean isActivatePin() {
		return getBoolean("ACTIVATE_PIN_ON_TOP", true);
	}

	private static Class classApplicationManager;
	private static Class classEventHandler;
	private static Class classSettingsProvider;
	private static Class classDBManager;

	/**
	 * The class is looked up lazily and cached; a race may look it up twice, which yields the same
	 * class.
	 */
	private static Class classApplicationManager() {
		if (classApplicationManager == null) {
			classApplicationManager = classForName("com.zennotec.cp.app.appmodel.ApplicationManager");
		}

		return classApplicationManager;
	}

	private static Class classEventHandler() {
		if (classEventHandler == null) {
			classEventHandler = classForName("org.osgi.service.event.EventHandler");
		}

		return classEventHandler;
	}

	private static Class classSettingsProvider() {
		if (classSettingsProvider == null) {
			classSettingsProvider = classForName("com.zennotec.cp.app.appmodel.SettingsProvider");
		}

		return classSettingsProvider;
	}

	private static Class classDBManager() {
		if (classDBManager == null) {
			classDBManager = classForName("com.zalnoren.mbs.services.db.DBManager");
		}

		return classDBManager;
	}

	private static Class classForName(String fqn) {
		try {
			return Class.forName(fqn);
		} catch (ClassNotFoundException e) {
			// A missing class is turned into NoClassDefFoundError, so callers get an Error rather
			// than a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
