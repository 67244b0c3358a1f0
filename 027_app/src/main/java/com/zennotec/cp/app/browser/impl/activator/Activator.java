package com.zennotec.cp.app.browser.impl.activator;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.browser.impl.BookmarksAppWrapper;
import com.zennotec.cp.app.browser.impl.BookmarksApplication;
import com.zennotec.cp.app.browser.impl.BrowserAppWrapper;
import com.zennotec.cp.app.browser.impl.BrowserApplication;
import com.zennotec.cp.app.browser.impl.InternetBrowserContext;
import com.zennotec.cp.app.browser.impl.Logger;
import com.zennotec.cp.app.browser.impl.task.NetworkTaskManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.io.File;
import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * BundleActivator implementation.
 * It is responsible for creating the {@link com.zennotec.cp.app.browser.impl.task.NetworkTaskManager}, the
 * {@link com.zennotec.cp.app.browser.impl.BrowserApplication} and the
 * {@link com.zennotec.cp.app.browser.impl.BookmarksApplication}.
 *
 */
public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer {
	/**
	 * Filter for obtaining the ApplicationManager reference from the OSGi environment
	 */
	private static final String FILTER = "(objectClass="
			+ (Activator.applicationManagerClass == null ? (Activator.applicationManagerClass = classForName("com.zennotec.cp.app.appmodel.ApplicationManager")) : Activator.applicationManagerClass).getName()
			+ ")";
	
	/**
	 * Browser application wrapper
	 */
	private BrowserAppWrapper brwWrapper;

	/**
	 * Bookmarks application wrapper
	 */
	private BookmarksAppWrapper bmWrapper;
    
	/**
	 * Activator logger.
	 * Since all other components of this bundle use static method of this logger, put it here for closing
	 * purposes.
	 */
    private Logger logger;
    
    /**
     * Tracks the ApplicationManager service selected by FILTER. Its callbacks below set shell and
     * clear it again.
     */
    private ServiceTracker tracker;

	/**
	 * Static so that register, closeBrowserPane and hasNetworkAccess can reach the framework.
	 * These helpers are only usable once start has stored the context.
	 */
	static BundleContext bc;

	/**
	 * The folder (root) where the browser stores its data, including cache
	 */
	private static File rootFolder;

	/**
	 * Manager for network tasks
	 */
	private static NetworkTaskManager taskManager;

	/**
	 * Current shell of the AMS.
	 */	
	private static KShell shell;
	
	
	/* ***********************************************************
	 * Cached class objects, resolved on first use.
	 * ********************************************************** */
	static Class applicationManagerClass;
	static Class eventAdminClass;
	static Class firmwareHandlerClass;

	/**
	 * Called when this bundle is started so the Framework can perform the bundle-specific activities
	 * necessary to start this bundle.
	 *
	 * @param bc the framework context for the bundle
	 */
	public void start(BundleContext bc) {
		this.logger = new Logger(bc);
		
		// Must be stored before the tracker is opened, because tracker.open() calls addingService
		// synchronously for a manager that is already registered, and addingService reads
		// Activator.bc.
		Activator.bc = bc;
		
		// These are VM-wide system properties shared by every bundle, so a value that is already
		// set, for example from the command line, is kept.
		setDefaultSystemProperty("http.proxyEnable", "false");
		// Proxy properties
		setDefaultSystemProperty("http.proxyHost", "172.22.200.21");
		setDefaultSystemProperty("http.proxyPort", "3128");
		setDefaultSystemProperty("http.nonProxyHost", "127.0.0.1, localhost, 192.168.*, 172.22.*, *.psb");
		
		// The bundle's persistent data area. IconManager lists and writes cached bookmark icons
		// here.
		rootFolder = bc.getDataFile("");

		// Creating the NetworkTaskManager.
		taskManager = new NetworkTaskManager(bc);

		// Create the internet browser context
		this.browserSettingsContext = new InternetBrowserContext();
		
        try {
	        // This activator is the customizer, so shell follows the ApplicationManager's arrival
	        // and removal. If the filter fails to parse, tracker stays null, shell is never set,
	        // and the shell-based helpers return null or false or do nothing.
	        this.tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
	        tracker.open();
        } catch (InvalidSyntaxException e) {
        	Logger.error("", e);
        }

		// Initialize the application factory
		super.init(bc);
	}
	
	/**
	 * Sets new default value for the system property specified as key parameter.
	 * @param key the name of the system property.
	 * @param value the value of the system property.
	 */
	private void setDefaultSystemProperty(String key, String value) {
		// Only fills in missing values; it never overrides an existing property.
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	/**
	 * Called when this bundle is stopped so the Framework can perform the bundle-specific activities necessary
	 * to stop the bundle. Stop the network task manager, delete the browser application and its wrapper in
	 * application manager
	 *
	 * @param bc the framework context for the bundle
	 */
	public void stop(BundleContext bc) {
		// The factory is destroyed first, while browserSettingsContext and the wrappers are still
		// set.
		super.destroy(bc);
		
		browserSettingsContext.dispose();
		browserSettingsContext = null;
		brwWrapper = null;
		bmWrapper = null;
		
		// Stop taskManager
		if (taskManager != null) {
			taskManager.stopManager();
			taskManager = null;
		}
        // close the log file
        if (this.logger != null) {
            this.logger.close();
            logger = null;
        }
        // Closing the tracker calls removedService for the tracked manager, which clears shell.
        if (tracker != null) {
        	tracker.close();
        	tracker = null;
        }
		bc = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zennotec.cp.app.appmodel.ApplicationFactory#getApplicationTypes()
	 */
	public String[] getApplicationTypes() {
		// These are the only two types that the create methods below recognise. Any other type
		// yields null from both.
		return new String[] {"CP-WEB", "CP-BOOKMARKS"};
	}

	/**
	 * Fabric method for creating of KApplication object.
	 * @param applicationType application type.
	 * @param applicationId application ID. 
	 * @return new KApplication instance.
	 */
	public KApplication createApplication(String applicationType, int applicationId) {
		if ("CP-WEB".equals(applicationType)) {
			// Uses the wrapper stored by the last createApplicationWrapper("CP-WEB", ...) call. It
			// is null if that call has not happened yet.
			return new BrowserApplication(brwWrapper, bc);
		}
		if ("CP-BOOKMARKS".equals(applicationType)) {
			return new BookmarksApplication(applicationType, this);
		}
		return null;
	}

	/**
	 * Fabric method for creating proxy application wrapper object only.
	 * @param applicationType application type.
	 * @param applicationId application ID. 
	 * @return new ApplicationWrapper instance.
	 */
	public ApplicationWrapper createApplicationWrapper(String applicationType, int applicationId) {
		// Each call replaces the stored wrapper, so getBrowserWrapper and getBookmarksWrapper
		// return only the latest one.
		if ("CP-WEB".equals(applicationType)) {
			// Create internet browser application wrapper
			brwWrapper = new BrowserAppWrapper(applicationType, applicationId, this, browserSettingsContext);
			return brwWrapper;
		}
		if ("CP-BOOKMARKS".equals(applicationType)) {
			// Create bookmarks browser application wrapper
			bmWrapper = new BookmarksAppWrapper(applicationType, applicationId, this);
			return bmWrapper;
		}
		return null;
	}

	/**
	 * Gets the root folder that this browser uses for storing its data.
	 * 
	 * @return the File referring to the bundle data root where the browser stores its data
	 */
	public static File getRootFolder() {
		return rootFolder;
	}

	/**
	 * Gets the network task manager instance.
	 * 
	 * @return the network task manager instance.
	 */
	public static NetworkTaskManager getTaskManager() {
		return taskManager;
	}

	/**
	 * Gets the browser application inner wrapper.
	 * 
	 * @return the browser application wrapper
	 */
	public ApplicationWrapper getBrowserWrapper() {
		return brwWrapper;
	}

	/**
	 * Gets the bookmarks application inner wrapper.
	 * 
	 * @return the bookmarks application wrapper
	 */
	public ApplicationWrapper getBookmarksWrapper() {
		return bmWrapper;
	}
	
	/**
	 * Registers the given service in the bundle context.
	 * @param clazz the class name under which the service is registered.
	 * @param service the service to be registered.
	 * @param dict the service properties.
	 * @return the ServiceRegistration of the service.
	 */
    public static ServiceRegistration register(String clazz, Object service, Dictionary dict) {
        return bc.registerService(clazz, service, dict);
    }
    
    
    /**
	 * Fires event that closes the browser visual components.
	 */
	public static void closeBrowserPane() {
		// The class object is resolved once and cached. The service is looked up on every call and
		// released right after posting. Without an EventAdmin nothing is sent, and postEvent
		// delivers asynchronously.
		ServiceReference refs = bc.getServiceReference((eventAdminClass == null
				? (eventAdminClass = classForName("org.osgi.service.event.EventAdmin")) : eventAdminClass).getName());
		if (refs != null) {
			EventAdmin ea = (EventAdmin)bc.getService(refs);
			Event e = new Event("com/zennotec/browser/hide", (Dictionary)null);
			ea.postEvent(e);
			bc.ungetService(refs);
		}
	}
	
	/**
	 * Tells whether the device has network access.
	 * False only if the firmware handler reports no network connection.
	 *
	 * @return status of the network connection
	 */
	public static boolean hasNetworkAccess() {
		// Defaults to true, so when no FirmwareHandler service is registered the network is
		// assumed reachable.
		boolean state = true;
		ServiceReference refs = bc.getServiceReference((firmwareHandlerClass == null
				? (firmwareHandlerClass = classForName("com.zennotec.cp.sys.firmware.FirmwareHandler")) : firmwareHandlerClass).getName());
		if (refs != null) {
			FirmwareHandler fh = (FirmwareHandler)bc.getService(refs);
			state = fh.checkNetworkState();
			bc.ungetService(refs);
		}
		
		return state;
	}
	
	/**
	 * Gets called when a service is detected.
	 */
	public Object addingService(ServiceReference serviceReference) {
		// Every matched service is returned so the tracker keeps tracking it. Only an
		// ApplicationManager becomes shell, and the cast requires that object to be a KShell as
		// well.
		Object ret = bc.getService(serviceReference);
		if (ret instanceof ApplicationManager) { 
			Activator.shell = (KShell) ret;
		} 
		return ret;
	}
	
	/**
	 * Gets called when a tracked service is modified.
	 */
	public void modifiedService(ServiceReference serviceReference, Object obj) {
		// ignore
	}
	
	/**
	 * Gets called when a tracked service is removed.
	 */
	public void removedService(ServiceReference serviceReference, Object obj) {
		if (obj instanceof ApplicationManager) {
			Activator.shell = null;
		}
	}
	
	/**
	 * Gets the application with the specified type and id.
	 */
	public static KApplication getApplication(String applicationType, int applicationId) {
		// The cast back to ApplicationManager holds because addingService stores only
		// ApplicationManager instances.
		return shell != null ? ((ApplicationManager) shell).getApplication(applicationType, applicationId) : null;
	}
	
	/**
	 * Gets the current activated application.
	 */
	public static KApplication getCurrentApplication() {
		return shell != null ? shell.getCurrentApplication() : null;
	}
	
	/**
	 * Tells whether Bookmarks are already shown.
	 * @return true if Bookmarks are shown, false otherwise
	 */
	public static boolean isBookmarksShown() {		
		if (shell != null) {
			KApplication kapp = shell.getCurrentApplication();
			// Assumes every current application is a DefaultCPConfigurable. Any other type throws
			// ClassCastException.
			return kapp != null && ((DefaultCPConfigurable) kapp).getType().equals("CP-BOOKMARKS");
		}
		return false;
	}
	
	/**
	 * Shows Bookmarks.
	 */
	public static void showBookmarks() {
		if (shell != null) {
			// Does nothing while no ApplicationManager is tracked.
			shell.showScreen("CP-BOOKMARKS", -1);
		}
	}
	
	/**
	 * Turns the checked exception into an Error so the method can be called inside expressions
	 * such as the FILTER initializer. The cached Class fields must keep having no initializer of
	 * their own, or class initialization would overwrite the value that FILTER stored.
	 */
	static Class classForName(String clzName) {
		try {
			return Class.forName(clzName);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	
	/**
	 * Internet browser context (contains all internet browsing settings.)
	 */
	private InternetBrowserContext browserSettingsContext;
}
