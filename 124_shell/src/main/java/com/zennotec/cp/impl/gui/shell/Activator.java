/*
 * Registers the shell GUI with the OSGi framework as an event handler and as the ShellGUI service,
 * and registers itself as an ApplicationGUIFactory and as an application listener. One
 * ServiceTracker keeps platform services in static fields, and the static helpers read those
 * fields, falling back to null, the given key or a default value when a service is absent. When
 * the CP-SHELL application GUI is created, a second tracker starts feeding status-bar plugins into
 * the shell GUI; applicationGUIDeactivating closes it again. start must run first, because the
 * static fields, including the bundle context, are filled there or by the trackers it opens.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.guimodel.ApplicationListener;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.app.guimodel.spi.ShellGUI;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.rm.IPPControl;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements ApplicationGUIFactory, BundleActivator, ServiceTrackerCustomizer {
	/**
	 * An OR filter that matches any of nine service interfaces, so a single tracker delivers all
	 * of them and addingService sorts each one by its type.
	 */
	private static final String APP_FILTER = "(|" + //$NON-NLS-1$ 
			"(objectClass=" + KShell.class.getName() + ')' + //$NON-NLS-1$
			"(objectClass=" + SystemSettings.class.getName() + ')' + //$NON-NLS-1$
			"(objectClass=" + ThreadPoolManager.class.getName() + ')' + //$NON-NLS-1$
			"(objectClass=" + FirmwareHandler.class.getName() + ')' + //$NON-NLS-1$
			"(objectClass=" + ApplicationManager.class.getName() + ')' + //$NON-NLS-1$
			"(objectClass=" + EventAdmin.class.getName() + ')' + //$NON-NLS-1$
			"(objectClass=" + SystemNotifications.class.getName() + ')' + //$NON-NLS-1$
			"(objectClass=" + SoundChannelFactory.class.getName() + ')' + //$NON-NLS-1$
			"(objectClass=" + IPPControl.class.getName() + ')' + //$NON-NLS-1$
			")"; //$NON-NLS-1$
	/**
	 * Status-bar plugins are tracked on their own, and only once the shell GUI exists, because
	 * APP_FILTER does not match them.
	 */
	private static final String PLUGIN_FILTER = "(objectClass=" + KStatusBarPlugin.class.getName() + ')'; //$NON-NLS-1$
	/**
	 * Used by getPinConfig to select the configurable service whose appType property is CP-PIN.
	 */
	private static final String FILTER = "(appType=CP-PIN)"; //$NON-NLS-1$

	private ServiceRegistration appGUIFactoryReg;
	private ServiceRegistration shellGUIReg;
	private ServiceTracker applicationTracker;
	private ServiceTracker pluginTracker;
	/**
	 * The static service fields are set in addingService and cleared in removedService, so every
	 * static helper checks them for null before use.
	 */
	private static KShell shell;
	private static ApplicationManager appManager;
	private static KShellGUI shellGUI;
	private static ApplicationContext context;
	private static ApplicationService shellService;
	private static ThreadPoolManager threadPoolManager;
	private static SystemSettings systemSettings;
	private static FirmwareHandler firmwareHandler;
	private static EventAdmin eventAdmin;
	private static SystemNotifications sysNotif;
	private static SoundChannelFactory soundChannelFactory;
	private static TickManager tickManager;
	private static IPPControl ippControl;
	private static BundleContext bc;
	private static ServiceRegistration applicationListenerReg;
	private Logger log;
	private ServiceRegistration sysPrefsEventHandlerReg;

	/**
	 * If true some key events are translated to tick sounds
	 */
	private static boolean shouldPlayTick;

	/**
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) throws Exception {
		// Stored before anything else because addApplicationListener calls getFilter, which reads
		// the static context.
		Activator.bc = bc;
		log = new Logger(bc);
		shellGUI = new KShellGUI(bc, this);

		// The trailing wildcard subscribes to every topic under the settings prefix; the
		// screensaver topic is matched exactly.
		String[] sysPrefsTopic = {"com/zennotec/settings/*", "bje/cp/screensaver/started"}; //$NON-NLS-1$ //$NON-NLS-2$
		Hashtable sysPrefProps = new Hashtable(2);
		sysPrefProps.put("event.topics", sysPrefsTopic); //$NON-NLS-1$
		// The same shellGUI object is registered both as an EventHandler and, below, as the
		// ShellGUI service.
		sysPrefsEventHandlerReg = bc.registerService(EventHandler.class.getName(), shellGUI, sysPrefProps);

		shellGUIReg = bc.registerService(ShellGUI.class.getName(), shellGUI, null);
		appGUIFactoryReg = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
		// An invalid filter throws InvalidSyntaxException out of start; opening the tracker calls
		// addingService for services that are already registered.
		applicationTracker = new ServiceTracker(bc, bc.createFilter(APP_FILTER), this);
		applicationTracker.open();

		// when application started with this property set to true,
		// ticking sound will be played.
		shouldPlayTick = Boolean.getBoolean("bje.cp.play.tick"); //$NON-NLS-1$
		if(shouldPlayTick) {
			tickManager = new TickManager();
			tickManager.start();
		}

		addApplicationListener();
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bc) throws Exception {
		// Each registration is checked for null, so stop still works after a start that failed
		// partway.
		if(appGUIFactoryReg != null) {
			appGUIFactoryReg.unregister();
			appGUIFactoryReg = null;
		}
		if(shellGUIReg != null) {
			shellGUIReg.unregister();
			shellGUIReg = null;
		}
		// Besides unregistering the listener, this disposes the ApplicationHandler singleton.
		removeApplicationListener();
		if(sysPrefsEventHandlerReg != null) {
			sysPrefsEventHandlerReg.unregister();
			sysPrefsEventHandlerReg = null;
		}
		// Closing the tracker calls removedService for each tracked service, which clears the
		// static fields and ungets each service.
		if(applicationTracker != null) {
			applicationTracker.close();
			applicationTracker = null;
		}
		if(shellGUI != null) {
			shellGUI.stop();
			shellGUI = null;
		}
		if(tickManager != null) {
			tickManager.stop();
			tickManager = null;
		}
		if(log != null) {
			log.close();
			log = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#getApplicationTypes()
	 */
	public String[] getApplicationTypes() {
		// createApplicationGUI builds a GUI for exactly these three types; for any other type it
		// returns null.
		return new String[] {"CP-CONT", "CP-SYS-CONT", //$NON-NLS-1$ //$NON-NLS-2$
			"CP-SHELL"}; //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#createCompactApplicationGUI(com.zennotec.cp.app.appmodel.ApplicationService)
	 */
	public ApplicationGUI createCompactApplicationGUI(ApplicationService appService) {
		// Compact GUIs are not offered; every call throws.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#createApplicationGUI(com.zennotec.cp.app.guimodel.ApplicationContext)
	 */
	public ApplicationGUI createApplicationGUI(ApplicationContext appContext) {
		// The cast requires the service to be a DefaultCPConfigurable; any other implementation
		// causes a ClassCastException.
		ApplicationService appService = appContext.getApplicationService();
		String type = ((DefaultCPConfigurable)appService).getType();
		// For the shell, the service is stored first so that the localization helpers can use it.
		// Full initialization runs only if the splash file exists or a project import is present;
		// otherwise the import message is turned off and init is skipped.
		if("CP-SHELL".equals(type)) { //$NON-NLS-1$
			shellService = appService;
			if(hasSplashStorage() || shellGUI.hasAtLeastOneProjectImport) {
				shellGUI.init();
				shellGUI.loadNavigationBarConfig();
			} else {
				shellGUI.showImportMsg = false;
				if(Logger.isDebugOn()) {
					Logger.debug("skip shell init"); //$NON-NLS-1$
					Logger.debug("has storage: " + hasSplashStorage()); //$NON-NLS-1$
					Logger.debug("hasAtLeastOneProjectImport: " + shellGUI.hasAtLeastOneProjectImport); //$NON-NLS-1$
				}
			}
			try {
				// The plugin tracker is opened on both branches, so status-bar plugins reach the
				// shared shellGUI only from this point on.
				pluginTracker = new ServiceTracker(bc, bc.createFilter(PLUGIN_FILTER), this);
				pluginTracker.open();
			} catch (InvalidSyntaxException e) {
				Logger.error("", e); //$NON-NLS-1$
			}
			return shellGUI;
		}
		if("CP-CONT".equals(type) || "CP-SYS-CONT".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			// Each container request gets a new KMenuGUI built on the shared shell GUI.
			return new KMenuGUI(shellGUI, appService);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#createApplicationGUI(com.zennotec.cp.app.guimodel.ApplicationContext, int)
	 */
	public ApplicationGUI createApplicationGUI(ApplicationContext appContext, int characterType) {
		// characterType is ignored; the result is the same as the one-argument version.
		return createApplicationGUI(appContext);
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#applicationServiceCreated(com.zennotec.cp.app.guimodel.ApplicationContext)
	 */
	public void applicationServiceCreated(ApplicationContext appCtx) {
		// Stored for the static lookups; once applicationServiceDeleting clears it, those lookups
		// return null or 0.
		context = appCtx;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#applicationServiceDeleting(com.zennotec.cp.app.guimodel.ApplicationContext)
	 */
	public void applicationServiceDeleting(ApplicationContext appCtx) {
		context = null;
	}

	/**
	 * Closing the tracker calls removedService for each plugin, which removes it from the status
	 * bar.
	 */
	void applicationGUIDeactivating() {
		if(pluginTracker != null) {
			pluginTracker.close();
			pluginTracker = null;
		}
	}

	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(ServiceReference)
	 */
	public Object addingService(ServiceReference ref) {
		// If getService returns null, no instanceof test matches and the tracker does not track
		// that reference.
		Object service = bc.getService(ref);
		if(service instanceof KShell) {
			shell = (KShell) service;
		} else if(service instanceof ApplicationManager) {
			appManager = (ApplicationManager) service;
		} else if(service instanceof SystemSettings) {
			systemSettings = (SystemSettings) service;
		} else if(service instanceof KStatusBarPlugin) {
			// Reached only through pluginTracker, since APP_FILTER does not include
			// KStatusBarPlugin.
			shellGUI.addStatusBarPlugin((KStatusBarPlugin) service);
		} else if(service instanceof ThreadPoolManager) {
			threadPoolManager = (ThreadPoolManager) service;
		} else if(service instanceof FirmwareHandler) {
			firmwareHandler = (FirmwareHandler) service;
		} else if(service instanceof EventAdmin) {
			eventAdmin = (EventAdmin) service;
		} else if(service instanceof SystemNotifications) {
			sysNotif = (SystemNotifications) service;
		} else if(service instanceof SoundChannelFactory) {
			soundChannelFactory = (SoundChannelFactory) service;
		} else if(service instanceof IPPControl) {
			ippControl = (IPPControl) service;
		}

		return service;
	}

	/**
	 * Only plugin property changes are passed on; changes to the other tracked services are
	 * ignored.
	 */
	public void modifiedService(ServiceReference ref, Object obj) {
		if(obj instanceof KStatusBarPlugin) {
			shellGUI.updateStatusBarPlugin((KStatusBarPlugin) obj);
		}
	}

	/**
	 * Mirrors addingService, and ungetService balances the getService call made there.
	 */
	public void removedService(ServiceReference ref, Object obj) {
		if(obj instanceof KShell) {
			shell = null;
		} else if(obj instanceof ApplicationManager) {
			appManager = null;
		} else if(obj instanceof SystemSettings) {
			systemSettings = null;
		} else if(obj instanceof KStatusBarPlugin) {
			shellGUI.removeStatusBarPlugin((KStatusBarPlugin) obj);
		} else if(obj instanceof ThreadPoolManager) {
			threadPoolManager = null;
		} else if(obj instanceof FirmwareHandler) {
			firmwareHandler = null;
		} else if(obj instanceof EventAdmin) {
			eventAdmin = null;
		} else if(obj instanceof SystemNotifications) {
			sysNotif = null;
		} else if(obj instanceof SoundChannelFactory) {
			soundChannelFactory = null;
		} else if(obj instanceof IPPControl) {
			ippControl = null;
		}
		bc.ungetService(ref);
	}

	private void addApplicationListener() {
		// A presence filter that matches any application that has an appType property; getFilter
		// yields null if the syntax is invalid.
		String filterString = "(appType=*)"; //$NON-NLS-1$
		Filter filter = getFilter(filterString);
		Hashtable properties = new Hashtable(3);
		properties.put("appFilter", filter); //$NON-NLS-1$
		applicationListenerReg = bc.registerService(ApplicationListener.class.getName(),
				ApplicationHandler.getInstance(), properties);
	}

	private void removeApplicationListener() {
		if(applicationListenerReg != null) {
			applicationListenerReg.unregister();
			applicationListenerReg = null;
		}
		ApplicationHandler.getInstance().dispose();
	}

	/**
	 * With the property unset, the path is "storage/splash.properties", relative to the working
	 * directory; a directory at that path does not count.
	 */
	public static boolean hasSplashStorage() {
		// storage location is defined by mbs.storage.root property
		String storagePath = System.getProperty("mbs.storage.root", "storage"); //$NON-NLS-1$ //$NON-NLS-2$
		File splashStorageFile = new File(storagePath + "/splash.properties"); //$NON-NLS-1$
		return splashStorageFile != null && splashStorageFile.exists() && splashStorageFile.isFile();
	}

	public static void showApplication(String applicationType, int instanceId) {
		showApplication(applicationType, instanceId, null);
	}

	public static void showApplication(String applicationType, int instanceId, Dictionary props) {
		// The local copy keeps a concurrent removedService from turning the field to null between
		// the check and the call.
		KShell shellRef = shell;
		if(shellRef != null) {
			shellRef.showApplicationGUI(applicationType, instanceId, props);
		}
	}

	/**
	 * Without the pool service, each task runs on a new plain thread.
	 */
	public static void execute(Runnable runnable, String name) {
		if(threadPoolManager != null) {
			threadPoolManager.execute(runnable, name);
		} else {
			new Thread(runnable, name).start();
		}
	}

	public static boolean isWelcomeScreenShown() {
		if(shell != null) {
			// Casts the active GUI to CPState and returns true only when its type is CP-WELCOME.
			return "CP-WELCOME".equals(((CPState) shell.getActiveApplicationGUI()).getType()); //$NON-NLS-1$
		}
		return false;
	}

	public static ApplicationGUI getActiveApplicationGUI() {
		return shell != null ? shell.getActiveApplicationGUI() : null;
	}

	public static int getApplicationAccessLevel(String applicationType, int instanceId) {
		// Returns 0 when there is no context, -1 when the context has no such service, and
		// otherwise the service's own access level.
		int accessLevel = 0;
		if(context != null) {
			ApplicationService applicationService = context.getApplicationService(applicationType, instanceId);
			if(applicationService != null) {
				accessLevel = ((DefaultCPConfigurable) applicationService).getAccessLevel();
			} else {
				accessLevel = -1;
			}
		}
		return accessLevel;
	}

	public static ApplicationGUI getApplicationGUI(String applicationType, int instanceId) {
		// A missing application (NoSuchElementException) yields null without logging; any other
		// failure is logged, then null.
		try {
			if(context != null) {
				ApplicationService applicationService = context.getApplicationService(applicationType, instanceId);
				return context.createApplicationGUI(applicationService);
			}
		} catch (NoSuchElementException nsee) {
			// ignore
		} catch (Exception e) {
			Logger.error("Could not get application gui for (" + applicationType + ", " + instanceId + ")", e);
		}
		return null;
	}

	public static ApplicationService getApplicationService(String applicationType, int instanceId) {
		if(context != null) {
			return context.getApplicationService(applicationType, instanceId);
		}
		return null;
	}

	public static ConfigNode getPinConfig() {
		try {
			// Only the first matching reference is used; this needs start to have set the bundle
			// context.
			final ServiceReference[] serviceReferences = bc.getServiceReferences(CPConfigurable.class.getName(), FILTER);
			if(serviceReferences != null && serviceReferences.length > 0) {
				final CPConfigurable configurable =
					(CPConfigurable) bc.getService(serviceReferences[0]);
				return configurable.getConfig();
			}
		} catch (InvalidSyntaxException e) {
			Logger.error("", e);
		}
		return null;
	}

	public static void enterCleanLock() {
		if(shell != null) {
			shell.enterCleanLock();
		}
	}

	public static String getCPUUsage() {
		// Returns null when the firmware handler is absent; otherwise the value is converted with
		// String.valueOf.
		if(firmwareHandler != null) {
			return String.valueOf(firmwareHandler.getCPUUsage());
		}
		return null;
	}

	public static String getRamFree() {
		if(firmwareHandler != null) {
			return String.valueOf(firmwareHandler.getRamFree());
		}
		return null;
	}

	public static String getDynamicFreeSpace() {
		if(firmwareHandler != null) {
			return String.valueOf(firmwareHandler.getDynamicFreeSpace());
		}
		return null;
	}

	public static IPPControl getIPPControl() {
		return ippControl;
	}

	public static SystemSettings getSystemSettings() {
		return systemSettings;
	}

	public static ConfigNode getShellConfig() {
		return shellService != null ? ((DefaultCPConfigurable) shellService).getConfig() : null;
	}

	public static String getLocalizedString(String id) {
		// Without the shell service, the id itself is returned as the text.
		return shellService != null ? shellService.getLocalizer().getLocalizedProperty(id) : id;
	}

	public static String getSystemContainerLocalization(String key) {
		return shellService != null ? shellService.getLocalizer()
				.getExternalLocalizedProperty(key, new String[] {"CP-SHELL"}) : key; //$NON-NLS-1$
	}

	public static String getExternalLocalization(String appType, int instanceId, String key) {
		return getExternalLocalization(appType, instanceId, key, null);
	}

	public static String getExternalLocalization(String appType, int instanceId, String key, Object[] params) {
		// The instance type guess is 1 for instanceId -1 and 2 otherwise; the application
		// manager's answer replaces it when available. For type 2, key "menu.title" with
		// instanceId 3 becomes "3.title", because the part up to the first dot is dropped; for
		// CP-CONT the whole key is kept, giving "3.menu.title".
		int instanceType = instanceId == -1 ? 1 : 2;
		if(appManager != null) {
			instanceType = appManager.getInstanceType(appType);
		}

		if(instanceType == 2) {
			if("CP-CONT".equals(appType) == false) { //$NON-NLS-1$
				int start = key.indexOf('.');
				if(start != -1) {
					key = key.substring(start + 1);
				}
			}
			key = instanceId + "." + key;
		}
		// Without the shell service, the key, possibly rewritten above, is returned.
		return shellService != null ? shellService.getLocalizer()
				.getExternalLocalizedProperty(key, params, "Default", new String[] {appType}) //$NON-NLS-1$
				: key;
	}

	public static String getLocalizedSystemMessage(String id) {
		return shellService != null ? shellService.getLocalizer().getLocalizedSystemMessage(id, null) : id;
	}

	public static String getPinLocalizedConfigProperty(String key) {
		// Looks in the PIN configuration first, then in the CP-PIN external localization, and
		// finally returns the key itself.
		String result = ApplicationLocalizer.getLocalizedConfigProperty(key, "Default", null, //$NON-NLS-1$
				"<Text>", getPinConfig(), ApplicationLocalizer.getResourceProvider(), //$NON-NLS-1$
				new String[] {"CP-PIN"}); //$NON-NLS-1$
		if(result == null) {
			result = shellService != null ? shellService.getLocalizer().getExternalLocalizedProperty(key, null,
					"Default", new String[] {"CP-PIN"}) : null; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result != null ? result : key;
	}

	/**
	 * Returns null instead of throwing, so callers must handle a null filter.
	 */
	public static Filter getFilter(String filter) {
		try {
			return bc.createFilter(filter);
		} catch (InvalidSyntaxException ex) {
			return null;
		}
	}

	public static EventAdmin getEventAdmin() {
		return eventAdmin;
	}

	public static SystemNotifications getSystemNotifications() {
		return sysNotif;
	}

	public static int getInstanceType(String applicationType) {
		// Returns -1 when no application manager is tracked.
		return appManager != null ? appManager.getInstanceType(applicationType) : -1;
	}

	public static void playTick() {
		if(tickManager != null) {
			tickManager.playTick();
		}
	}

	public static SoundChannelFactory getSoundChannelFactory() {
		return soundChannelFactory;
	}

	public static void playHello() {
		if(soundChannelFactory != null) {
			// A missing system channel is logged with a new exception so that the log contains a
			// stack trace.
			SoundChannel channel = soundChannelFactory.getChannelInstance("system");
			if(channel == null) {
				Logger.error("No System sound channel", new IllegalStateException()); 
				return;
			}
			if(systemSettings == null) {
				return;
			}
			String hello = systemSettings.getHelloSound();
			// Nothing plays when the settings service is absent or the hello sound is null or
			// empty.
			if(hello != null && hello.length() > 0) {
				channel.playSoundFile(hello, 2147483);
			}
		}
	}

	public static void stopHello() {
		if(soundChannelFactory != null) {
			SoundChannel channel = soundChannelFactory.getChannelInstance("system");
			if(channel == null) {
				Logger.error("No System sound channel", new IllegalStateException()); 
				return;
			}
			// Unlike playHello, stopping does not need the settings service.
			channel.stopPlaying();
		}
	}
}
