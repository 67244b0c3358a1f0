/*
 * Connects the door-entry application to the application model and to OSGi. setBundleContext wires
 * this wrapper and a new status bar plugin into the shared ViewManager, builds the DES service
 * object, and registers it once a configuration root exists; setConfig registers it if the
 * configuration arrives later. configurationInitted adds a settings provider, and dispose
 * unregisters both services and tears down the native view and the plugin. handleRequest maps
 * numeric request ids onto ViewManager actions, and isPinnedOnTop gives the configured pin value
 * only on its first call after each activate.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.shell.MessageType;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.des.DESService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class DESApplicationWrapper extends ApplicationWrapper {

	/**
	 * Created in setBundleContext; until then it is null, which setConfig checks before
	 * registering.
	 */
	private DESServiceImpl desServiceImpl;

	/**
	 * Kept for the later registrations in setConfig and configurationInitted.
	 */
	private BundleContext bc;

	private ServiceRegistration desServiceReg;
	private ServiceRegistration desSettingsProviderReg;

	private DESStatusBarPlugin plugin;

	/** Set on activation so that the next isPinnedOnTop call returns the ACTIVATE_PIN_ON_TOP configuration value. */
	private boolean pinOnTopActivate;

	/**
	 * True whenever the configuration is not in standby; it is recomputed on each setBundleContext
	 * and setConfig and cleared in dispose.
	 */
	private boolean isBlocked;

	public DESApplicationWrapper(String name, int title, ApplicationFactory factory) {
		super(name, title, factory);
	}

	public void setBundleContext(BundleContext bc) {
		this.bc = bc;
		super.setBundleContext(bc);
		ViewManager manager = ViewManager.getManager();
		manager.setAppWrapper(this);
		plugin = new DESStatusBarPlugin(bc, this);
		manager.setPlugin(plugin);
		desServiceImpl = new DESServiceImpl(manager, this);
		// If we are configured then register the DESService
		if (this.root != null) {
			desServiceReg = bc.registerService(DESService.class.getName(), desServiceImpl, null);
			// Blocking is evaluated only when a configuration root is already present; otherwise
			// it stays false until setConfig runs.
			isBlocked = !ConfigurationUtils.isStandby(this) ;
		}

		if (isBlocked) {
			plugin.switchState(4);
		}

		registerSoundHandler();
	}

	public boolean enterSoundLevel() {
		boolean result = super.enterSoundLevel();
		if (Logger.isDebugOn()) {
			Logger.debug("enter sound level: " + (result ? "ok" : "failed"));
		}
		return result;
	}

	public void exitSoundLevel() {
		if (Logger.isDebugOn()) {
			Logger.debug("exit sound level");
		}
		super.exitSoundLevel();
	}

	public void historyEventsChanged(int newEvents) {
		MessageType type = new MessageType(9);
		type.setCounter(newEvents);
		Activator.getKStatusBar().addUserMessage(type);
	}

	/**
	 * Overriden to register the DESService
	 */
	public void setConfig(ConfigNode rootNode) {
		super.setConfig(rootNode);
		// The null check on desServiceReg keeps the service from being registered twice when
		// setBundleContext has already registered it.
		if (rootNode != null && desServiceImpl != null && desServiceReg == null) {
			desServiceReg = bc.registerService(DESService.class.getName(), desServiceImpl, null);
		}
		// The plugin is switched to state 4 only when blocked; a later non-blocked configuration
		// does not switch it back here.
		isBlocked = !ConfigurationUtils.isStandby(this) ;
		if (plugin != null && isBlocked) {
			plugin.switchState(4);
		}
	}

	public synchronized void dispose() {
		if (desServiceReg != null) {
			desServiceReg.unregister();
			desServiceReg = null;
		}
		if (desSettingsProviderReg != null) {
			desSettingsProviderReg.unregister();
			desSettingsProviderReg = null;
		}
		// Runs between the unregistrations and the plugin disposal, so no service is still
		// published while the native view goes away.
		ViewManager.disposeNative();
		if (plugin != null) {
			plugin.dispose();
			plugin = null;
		}
		isBlocked = false;
		unregisterSoundHandler();
		super.dispose();
	}

	/**
	 * Overriden to register the configuration system settings provider.
	 */
	protected void configurationInitted() {
		super.configurationInitted();
		if (desSettingsProviderReg == null) {
			// Registered once per wrapper; it uses bc, so setBundleContext must have run first.
			desSettingsProviderReg = bc.registerService(SettingsProvider.class.getName(), new DESSettingsProvider(this), null);
		}
	}

	/**
	 * Overriden to handle the incoming request.
	 */
	public void handleRequest(int type, Object value) {
		if (Logger.isDebugOn()) {
			Logger.debug("handle request: [dpId = " + type + "; value = " + value + "]");
		}
		ViewManager manager = ViewManager.getManager();
		// While the door-entry view is hidden, the configuration is re-read before every request.
		if (!Activator.isDESShown()) {
			manager.readConfiguration(this);
		}
		int value2;
		switch (type) {
		case 4:
			manager.switchLight(1);
			break;
		case 3:
			manager.openDoor(1);
			break;
		case 6:
			manager.blockIncomingCalls((Boolean) value);
			break;
		case 5:
			manager.requestElevator();
			break;
		case 7:
			// Snapshot, recording and camera switching act only while the view is shown; the other
			// requests run either way.
			if (Activator.isDESShown()) {
				manager.takeSnapshot();
			}
			break;
		case 8:
			if (Activator.isDESShown()) {
				manager.switchRecordingState();
			}
			break;
		case 9:
			if (Activator.isDESShown()) {
				manager.switchNextCamera();
			}
			break;
		case 10:
			if (Activator.isDESShown()) {
				manager.switchPreviousCamera();
			}
			break;
		case 11:
			// should be from 0 to 100
			value2 = ((Number) value).intValue();
			manager.changeRingtoneVolume(value2);
			break;
		case 12:
			value2 = ((Number) value).intValue();
			manager.changeCallVolume(value2);
			break;
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			// Even ids open door 1..5, odd ids switch light 1..5
			if (type % 2 == 0) {
				manager.openDoor(type / 2 - 6);
			} else {
				manager.switchLight(type / 2 - 6);
			}
			break;
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
			// Ids 24 to 28 become SOS targets 1 to 5.
			manager.sendSOS(type - 23);
			break;
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			// Ids 29 to 33 become guard units 1 to 5.
			manager.connectGuardUnit(type - 28);
			break;
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
			// Ids 34 to 38 become elevator requests 1 to 5; id 5 calls the overload without an
			// argument.
			manager.requestElevator(type - 33);
			break;
		}

	}

	public synchronized void activate() {
		pinOnTopActivate = true;
		super.activate();
	}

	/**
	 * Overriden to control activate screen saver or not.
	 */
	public boolean isScreenSaverSuppressed() {
		// The screen saver is suppressed unless ACTIVATE_SCREEN_SAVER is set to true.
		return !((KApplication)this).getBoolean("ACTIVATE_SCREEN_SAVER", false);
	}

	/**
	 * Overriden to control activate "always on top" of this application.
	 */
	public boolean isPinnedOnTop() {
		// This flag acts once: the first call after activate clears it and returns
		// ACTIVATE_PIN_ON_TOP (default true), and later calls use the superclass value.
		if (pinOnTopActivate) {
			pinOnTopActivate = false;
			Logger.debug("application just activated, return config value ACTIVATE_PIN_ON_TOP");
			return isActivatePin();
		}
		boolean result = super.isPinnedOnTop();
		Logger.debug("pinOnTop already called, now return " + result);
		return result;
	}

	private boolean isActivatePin() {
		return ((KApplication)this).getBoolean("ACTIVATE_PIN_ON_TOP", true);
	}

	/**
	 * Overriden to read the decision from the system property cp.des.open.history.
	 */
	public boolean shouldReActivateApp() {
		// Boolean.getBoolean gives true only when the system property is present and equals
		// "true", ignoring case.
		return Boolean.getBoolean("cp.des.open.history");
	}

}
