package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.guimodel.ApplicationListener;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.guimodel.MemoryAgent;
import com.zennotec.cp.app.guimodel.QTWatchdog;
import com.zennotec.cp.app.guimodel.spi.ShellGUI;
import com.zennotec.cp.app.screensaver.control.ScreenSaverControl;
import com.zennotec.cp.impl.app.appmodel.Logger;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ApplicationGUIManager  implements ServiceTrackerCustomizer, FrameworkListener  {



	private static final int LOG_LEVEL = 4;
	public static String SHELL_INITED_TOPIC = "com/zennotec/shell/inited";

	private BundleContext bc = null;
	private ApplicationManager appManager = null;
	private ArrayList guiFactories = null;	
	private ApplicationHandler appHandler = null;	
	private KShellImpl shell = null;
	private ServiceRegistration shellReg = null;
	private ServiceTracker tracker = null;
	private EventAdmin eventAdmin = null;
	private ScreenSaverControl screenSaverControl = null;
	/**
	 * These fields are static, so the Timer and thread pool seen by the static helpers
	 * registerTimer and executeRunnable come from whichever manager's tracker set them last.
	 */
	private static Timer timerService = null;
	private static ThreadPoolManager threadPool = null; 
	private Hashtable contextTable;
	
	/**
	 * A single OR filter so one tracker follows all six service kinds. Each kind must also have an
	 * instanceof branch in both addingService and removedService, in the same order. A service
	 * object that implements several of these interfaces is handled only by the first branch that
	 * matches.
	 */
	private static final String FILTER ="(|" +
			"(objectClass=" + ThreadPoolManager.class.getName() + ')' +
			"(objectClass=" + ApplicationGUIFactory.class.getName() + ')' +
			"(objectClass=" + ShellGUI.class.getName() + ')' +
			"(objectClass=" + EventAdmin.class.getName() + ')' +
			"(objectClass=" + Timer.class.getName() + ')' +
			"(objectClass=" + ScreenSaverControl.class.getName() + ')' +
	")";
	
	private Hashtable cpStateInfoTable = null;
	private static final String CPSTATE_CURRENT_STATUS_KEY = "CURRENT_STATUS";
	private static final String CPSTATE_CURRENT_THREAD_KEY = "CURRENT_THREAD";
	private static final String CPSTATE_LAST_STATUS_KEY = "LAST_STATUS";
	private static final String CPSTATE_LAST_THREAD_KEY = "LAST_THREAD";
	private static final String IDLE_STATUS = "IDLE";	
	private boolean cpStateInfoEnabled = System.getProperty("bje.cp.shell.state.enabled","true").equals("true");
	protected static boolean appGUIMeasure = Boolean.getBoolean("bje.cp.app.gui.measure");	

	/**
	 * Constructor.
	 * 
	 * @param bc
	 * @param appManager
	 */
	public ApplicationGUIManager(BundleContext bc, ApplicationManager appManager) {
		this.bc = bc;
		this.appManager = appManager;
		this.guiFactories = new ArrayList();		
		init();
	}
	
	/**
	 * Initializes the manager.
	 * 
	 */
	private void init() {
		this.contextTable = new Hashtable();
		this.shell = new KShellImpl(bc, this);
		try {
			// The tracker is opened before the shell is registered and before appHandler exists.
			// Services already registered are delivered to addingService synchronously here, so
			// factoryRegistered may run while appHandler is still null. A failure to build the
			// filter or open the tracker is swallowed, and in that case no factories, Timer or
			// EventAdmin are ever picked up.
			this.tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			this.tracker.open();
		} catch (Exception e) {
		}
		// KShell is registered with no properties. Clients that look it up by interface get this
		// shell before its GUI exists; the GUI is only set once the CP-SHELL application is
		// created.
		this.shellReg = bc.registerService(KShell.class.getName(), shell, null);
		this.appHandler = new ApplicationHandler(bc, this, shell);
		bc.addFrameworkListener(this);
		// (re)start the watchdog
		QTWatchdog.start(3);
		// activate the memory agent
		MemoryAgent.getInstance().activate();
	}
	
	/**
	 * Closes the manager.
	 * 
	 */
	public void close() {
		// Teardown runs roughly in reverse of init. The framework listener is removed before
		// appHandler and the shell are closed, so a late STARTED event cannot call shellReady on a
		// closed shell.
		MemoryAgent.getInstance().deactivate();
		QTWatchdog.close();
		this.bc.removeFrameworkListener(this);
		if (this.appHandler != null) {
			this.appHandler.close();
			this.appHandler = null;
		}
		if (this.shellReg != null) {
			this.shellReg.unregister();
			this.shellReg = null;
		}
		if (this.tracker != null) {
			this.tracker.close();
			this.tracker = null;
		}
		if (this.shell != null) {
			this.shell.close();
			this.shell = null;
		}
	}
	
	public Object addingService(ServiceReference reference) {
		Object service = this.bc.getService(reference);
		if (service instanceof ApplicationGUIFactory) {
			factoryRegistered((ApplicationGUIFactory) service);
		} else if (service instanceof ShellGUI) {
			this.shell.setShellSPI((ShellGUI) service);
		} else if (service instanceof Timer) {
			timerService = (Timer) service;
		} else if (service instanceof EventAdmin) {
			this.eventAdmin = (EventAdmin) service;
		} else if (service instanceof ThreadPoolManager) {
			threadPool = (ThreadPoolManager) service;	
		} else if (service instanceof ScreenSaverControl) {
			screenSaverControl = (ScreenSaverControl) service;
		}
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof ApplicationGUIFactory) {
			factoryUnregistered((ApplicationGUIFactory) service);
		} else if (service instanceof ShellGUI) {
			this.shell.setShellSPI(null);
		} else if (service instanceof Timer) {
			timerService = null;
		} else if (service instanceof EventAdmin) {
			this.eventAdmin = null;
		} else if (service instanceof ThreadPoolManager) {
			threadPool = null;		
		} else if (service instanceof ScreenSaverControl) {
		    screenSaverControl = null;
		}
	}
	
	protected ScreenSaverControl getScreenSaverControl() {
		return this.screenSaverControl;
	}
	
	/**
	 * Called when a factory is registered. The factory is added to the known factories and
	 * for each known ApplicationService of such a factory the application is created.
	 * 
	 * @param factory that is registered
	 * 
	 */
	private void factoryRegistered(ApplicationGUIFactory factory) {
		// Registration is idempotent, and the same factory instance is never added twice.
		if (this.guiFactories.contains(factory)) return;
		if (cpStateInfoEnabled) setCurrentCPStateStatus("add factory: "+factory.getClass().getName());
		if(isDebugOn()) debug("add factory: "+factory.getClass().getName());
		this.guiFactories.add(factory);
		// The factory is kept even without an application manager, so getGUIFactory can still find
		// it later. Only the creation of existing applications is skipped.
		if (this.appManager == null) return;
		// get all ApplicationService-s for the types supported by the factory and create their applications
		String[] guiTypes = factory.getApplicationTypes();
		for (int i=0; i<guiTypes.length; i++) {
			ApplicationService[] appServices = this.appManager.getApplications(guiTypes[i]);
			if (isDebugOn()) debug(" apps for type["+guiTypes[i]+"]: "+appServices.length);
			for (int j=0; j<appServices.length; j++) {
				handleApplicationCreated(factory, appServices[j]);
			}
		}
		// The status goes back to IDLE only on the full path. An early return or an exception
		// leaves the last step recorded.
		if (cpStateInfoEnabled) setCurrentCPStateStatusIdle();
	}
	
	/**
	 * Called when a factory is unregistered. All applications of this factory
	 * are "deleted".
	 * 
	 * @param factory is unregistered
	 * 
	 */
	private void factoryUnregistered(ApplicationGUIFactory factory) {
		// Unlike registration, the factory stays in the list when appManager is null, because the
		// return happens before the remove.
		if (!this.guiFactories.contains(factory)) return;
		if (this.appManager == null) {
			return;
		}
		if (cpStateInfoEnabled) setCurrentCPStateStatus("remove factory: "+factory.getClass().getName());
		if(isDebugOn()) debug("remove factory: "+factory.getClass().getName());
		this.guiFactories.remove(factory);
		// get all GUIs and delete them
		String[] guiTypes = factory.getApplicationTypes();
		for (int i=0; i<guiTypes.length; i++) {
			ApplicationService[] appServices = this.appManager.getApplications(guiTypes[i]);
			for (int j=0; j<appServices.length; j++) {
				// Applications are torn down by type and id through handleApplicationDeleting. Ids
				// that have no stored context are ignored there.
				handleApplicationDeleting(((DefaultCPConfigurable) appServices[j]).getType(), ((DefaultCPConfigurable) appServices[j]).getInstanceId());
			}			
		}
		if (cpStateInfoEnabled) setCurrentCPStateStatusIdle();
	}
	
	/**
	 * Called when an application's GUI component has been chosen to be the active one. 
	 * Adds the configuration listeners for the application's service.
	 * 
	 * @param appGUI that becomes active
	 * 
	 */
	protected void activeApplicationChanged(ApplicationGUI appGUI) {
		// This assumes every ApplicationGUI also implements CPState, otherwise the cast throws.
		if(isDebugOn()) debug("activeApplicationChanged("+((CPState) appGUI).getType()+", "+((CPState) appGUI).getInstanceId()+")");
		ApplicationContextImpl ctx = getApplicationContext(((CPState) appGUI).getType(), ((CPState) appGUI).getInstanceId());
		if (ctx == null) {
			error("Skip notifing activate application changed. WHY active application("+((CPState) appGUI).getType()+", "+
					((CPState) appGUI).getInstanceId()+") context is null????", null);
			return;
		}
		ArrayList appServices = new ArrayList();
		appServices.add(ctx.getApplicationService());
		// Only the newly active application's service gets configuration listeners.
		this.appHandler.addConfigurationListeners(appServices);
	}
	
	/**
	 * Called when the active application's config properties have been updated. 
	 * 
	 * @param ser active application service
	 */
	protected void handleActiveApplicationUpdated(ApplicationService ser) {
		if (ser == null) return;
		if (isDebugOn()) debug("handleActiveApplicationUpdated("+((DefaultCPConfigurable) ser).getType()+","+((DefaultCPConfigurable) ser).getInstanceId()+")");
		this.shell.updateActiveScreen(ser);
	}
	
	/**
	 * Chec if this (type and id) of GUI is the active for the shell .
	 * 
	 * @param type 
	 * @param id
	 * @return true if the shell.activeGUI matches the input params
	 */
	private boolean isActiveGUI(String type, int id) {
		ApplicationGUI activeGUI = this.shell.getActiveApplicationGUI();
		if (activeGUI == null) return false;
		return (type.equals(((CPState) activeGUI).getType()) && id == ((CPState) activeGUI).getInstanceId()); 
	}

	/**
	 * Creates the GUI of an application on the Qt thread and stores it in the context.
	 * 
	 * @param appCtx
	 * 
	 * @return the new GUI component
	 * 
	 */
	protected ApplicationGUI createApplicationGUI(ApplicationContextImpl appCtx) {
		return createApplicationGUI(appCtx, -1);
	}

	/**
	 * Creates the GUI of an application for a character type on the Qt thread and stores it in the context.
	 * 
	 * @param appCtx
	 * @param characterType
	 * 
	 * @return the new GUI component
	 * 
	 */
	protected ApplicationGUI createApplicationGUI(ApplicationContextImpl appCtx, int characterType) {

		CreateGUIRunnable r = new CreateGUIRunnable(appCtx, characterType);
		// Blocks until the Qt thread has run the factory. If the caller is already the Qt thread,
		// this relies on QCoreApplication.invokeAndWait handling that case.
		invokeAndWait(r);
		ApplicationGUI appGUI = r.getApplicationGUI();
		// The context keeps the GUI, so it is not created again.
		appCtx.setApplicationGUI(appGUI);
		return appGUI;
	}
	
	protected void createShellGUI() {
		// The shell context is keyed "CP-SHELL_-1". The shell GUI is built only after
		// handleApplicationCreated has stored a context under that key; otherwise appCtx is null
		// here.
		ApplicationContextImpl appCtx = getApplicationContext("CP-SHELL", -1);
		ApplicationGUI shellGUI = createApplicationGUI(appCtx);
		shell.setShellGUI(shellGUI);
	}
	
	private boolean isFrameworkStarted() {
		return bc.getBundle(0).getState() == Bundle.ACTIVE;
	}
	
	private void destroyShellGUI() {
		if (isDebugOn()) debug("destroyShellGUI");
		// Remove shell GUI from KShellImpl
		shell.setShellGUI(null);
	}
	
	/**
	 * Returns a GUI factory for an application type.
	 * 
	 * @param type of app that needs a GUI component
	 * @return GUI factory for the app or null if not found
	 */
	protected ApplicationGUIFactory getGUIFactory(String type) {
		ApplicationGUIFactory factory = null;
		for (int i=0; i<this.guiFactories.size(); i++) {
			factory =  (ApplicationGUIFactory) this.guiFactories.get(i);
			String[] guiTypes = factory.getApplicationTypes();
			for (int j=0; j<guiTypes.length; j++) {
				if (type.equals(guiTypes[j])) return factory;
			}
		}
		return null;
	}
	
	/**
	 * Return an application service by type and id.
	 * 
	 * @param type
	 * @param instanceId
	 * 
	 * @return app service or null if not registered or not found
	 */
	protected ApplicationService getApplicationService(String type, int instanceId) {
		if (this.appManager == null) return null;
		return this.appManager.getApplication(type, instanceId);
	}
	
	/**
	 * Handles the creation of an application component by a specific factory - proxy.
	 * 
	 * @param factory
	 * @param appService
	 */
	private void handleApplicationCreated(ApplicationGUIFactory factory, ApplicationService appService) {
		// Contexts are keyed "type_instanceId", for example type "CP-SHELL" with id -1 gives
		// "CP-SHELL_-1". A second creation under the same key replaces the stored context without
		// clearing the old one.
		String key = ((DefaultCPConfigurable) appService).getType()+"_"+((DefaultCPConfigurable) appService).getInstanceId();
		if (cpStateInfoEnabled) setCurrentCPStateStatus("handleApplicationCreated("+key+")");
		if (isDebugOn()) debug("### handleApplicationCreated("+key+")");
		// Store the context and notify the factory and listeners that the application is created
		ApplicationContextImpl appCtx = new ApplicationContextImpl(this, appService, factory, this.shell);
		this.contextTable.put(key, appCtx);
		notifyApplicationCreated(appCtx);	
		// The shell's GUI is created right after its context is stored and the listeners have been
		// notified. Every other application gets its GUI lazily through createApplicationGUI.
		if (((DefaultCPConfigurable) appService).getType().equals("CP-SHELL")) createShellGUI();
	}
	
	/**
	 * Handles the creation of an application component by the own factory - proxy.
	 * 
	 * @param appService
	 */
	private void handleApplicationCreated(ApplicationService appService) {
		ApplicationGUIFactory factory = getGUIFactory(((DefaultCPConfigurable) appService).getType());
		if (factory == null) return;
		this.handleApplicationCreated(factory, appService);
	}
	
	/**
	 * Handles the creation of an application component by the own factory - proxy.
	 * 
	 * @param type
	 * @param instanceId
	 */
	protected void handleApplicationCreated(String type, int instanceId) {
		ApplicationService appService = this.getApplicationService(type, instanceId);
		if (appService == null) return;
		this.handleApplicationCreated(appService);
	}
	
	/**
	 * Handles the notification that a certain application has been deleted. As a result
	 *  the appcontext and the app component will be destroyed (deleted and turned to null for gc).
	 * 
	 * @param type of app that has been deleted
	 * @param instanceId of the instance that was deleted
	 */
	protected void handleApplicationDeleting(String type, int instanceId) {
		String key = type + "_" + instanceId;
		if (cpStateInfoEnabled) setCurrentCPStateStatus("handleApplicationDeleting("+key+")");
		ApplicationContextImpl appCtx = getApplicationContext(type, instanceId);
		if (appCtx == null) return;
		// Remove app GUI wrapper from shell caches
		ApplicationGUIMemoryWrapper guiWrapper = shell.getMemoryWrapperFor(appCtx);
		if (guiWrapper != null) shell.removeGUIFromCache(guiWrapper);
		if (isDebugOn()) debug("$$$ handleApplicationDeleting("+key+")");
		// If the deleted application is on screen, its configuration listeners are removed and the
		// screen is deactivated before its GUI is released.
		if (isActiveGUI(type, instanceId)) {
			// Remove config listeners and deactivate active screen
			if (this.appHandler != null) this.appHandler.removeConfigurationListeners();
			shell.deactivateActiveScreen();
		}
		if (type.equals("CP-SHELL")) {
			destroyShellGUI();
		}
		// The listeners and the factory are notified while the context still holds its GUI. The
		// GUI is cleared afterwards. handleApplicationStopping does this in the opposite order and
		// clears the GUI first.
		notifyApplicationDeleting(appCtx);
		appCtx.setApplicationGUI(null);
		this.contextTable.remove(key);
		appCtx.clear();
		appCtx = null;
	}
	
	/**
	 * Handles the notification that a certain application is in the process of closing. As a result
	 *  the appcontext and the app component will be closed. Also its removed from the tables.
	 * 
	 * @param type of app that is stopping
	 * @param instanceId of the instance that is stopping
	 */
	protected void handleApplicationStopping(String type, int instanceId) {
		String key = type + "_" + instanceId;
		ApplicationContextImpl appCtx = getApplicationContext(type, instanceId);
		if (appCtx == null) return;
		if (isDebugOn()) debug("+++ handleApplicationStopping("+key+")");
		if (isActiveGUI(type, instanceId)) {
			// Remove config listeners and deactivate active screen
			if (this.appHandler != null) appHandler.removeConfigurationListeners();
			shell.deactivateActiveScreen();
		}
		// Here the GUI is cleared before notifying, so listeners and the factory see a context
		// without a GUI when an application stops.
		appCtx.setApplicationGUI(null);
		notifyApplicationDeleting(appCtx);
		this.contextTable.remove(key);
		appCtx.clear();
		appCtx = null;
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	////////  HANDLE GLOBAL EVENTS
	///////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Handles application update started. 
	 * This method shuts down all application components.
	 * 
	 */
	protected void handleUpdateStarted() {
		if (isDebugOn()) debug("\r\n------- UPDATE STARTED -------");
		// Remove config listeners
		this.appHandler.removeConfigurationListeners();
		// Shutdown shell and deactivate screens
		this.shell.handleUpdateStarted();
		// Destroy all apps and clear cache
		handleAllApplicationDeleting();
		if (isDebugOn()) debug("\r\n------------------------------");
		
	}

	/**
	 * Handles application update finished. 
	 * This method must recreate all APP components.
	 * 
	 */
	protected void handleUpdateFinished() {
		if (isDebugOn()) debug("\r\n--------UPDATE FINISHED ------");
		// Applications are recreated before shellReady posts the inited event, so subscribers find
		// the contexts already in place.
		handleAllApplicationCreated();
		shellReady();
		this.shell.handleUpdateFinished();
		if (isDebugOn()) debug("\r\n------------------------------");
	}
	
	public void frameworkEvent(FrameworkEvent e) {
		// When framework started, the shell (and KShell) must be started too.
		if (e.getType() == FrameworkEvent.STARTED) {
			QTWatchdog.start();
			ApplicationContextImpl shellContext = getApplicationContext("CP-SHELL", -1);
			if (shellContext != null && Boolean.getBoolean("cp.preview") == false) {
				shellReady();
			} else {
				if (isDebugOn()) debug("shell is not ready");
			}
		}
	}

	/**
	 * Called when the CP-SHELL is ready.
	 * First of all it triggers Event Admin to notify other bundles that the shell is ready.
	 * Then the welcome screen is shown.
	 */
	private void shellReady() {
		if(isDebugOn()) debug("shellReady");
		if(eventAdmin != null){
			// Posted asynchronously with no properties. If EventAdmin is not tracked yet, the
			// event is dropped and never resent.
			eventAdmin.postEvent(new Event(SHELL_INITED_TOPIC, (Dictionary) null));
		}
		// The welcome screen is shown on a pool or new thread, so shellReady returns without
		// waiting for it.
		executeRunnable("show welcome", new Runnable(){
			public void run() {
				shell.showWelcomeScreen();
			}
		});		
	}
	
	/**
	 * Creates the application components for all available services.
	 * 
	 */
	private void handleAllApplicationCreated() {
		ApplicationService[] appServices = this.appManager.getAllApplications();
		if (isDebugOn()) debug("handleAllApplicationCreated() available ApplicationService: "+appServices.length);
		for (int i=0; i<appServices.length; i++) {
			this.handleApplicationCreated(appServices[i]);
		}
		
	}
	
	/**
	 * This method is used to deactivate and stop all available application components.
	 * 
	 */
	private void handleAllApplicationDeleting() {
		ApplicationService[] appServices = this.appManager.getAllApplications();
		if (isDebugOn()) debug("handleAllApplicationDeleting() available ApplicationService: "+appServices.length);
		for (int i=0; i<appServices.length; i++) {
			this.handleApplicationDeleting(((DefaultCPConfigurable) appServices[i]).getType(), ((DefaultCPConfigurable) appServices[i]).getInstanceId());
		}
	}
		
	
	
	/**
	 * Called after the context of an application component has been created.
	 * 
	 * 
	 * @param appCtx context of the app for which the notification is called
	 */
	private void notifyApplicationCreated(ApplicationContextImpl appCtx) {
		ApplicationGUIFactory factory = appCtx.getApplicationGUIFactory();
		try {
			if (cpStateInfoEnabled) this.setCurrentCPStateStatus("factory.applicationServiceCreated("+appCtx.getAppType()+","+appCtx.getAppId());
			// A failing factory is logged and does not stop the listeners from being notified.
			factory.applicationServiceCreated(appCtx);
		} catch (Exception e) {
			error("FAILED factory.applicationServiceCreated("+appCtx.getAppType()+","+appCtx.getAppId()+")", e);
		}
		ApplicationService appService = appCtx.getApplicationService();
		
		Hashtable appProps = new Hashtable();
		appProps.put("appType", ((DefaultCPConfigurable) appService).getType());
		// The keys "appType" and "appId" are what listener "appFilter" filters are matched
		// against. appId is an Integer, so a filter such as (appId=3) compares it as a number.
		appProps.put("appId", new Integer(((DefaultCPConfigurable) appService).getInstanceId()));
		notifyApplicationCreatedListeners(appProps, appService);
	}

	
	/**
	 * Called before the instance of an application is destroyed.
	 * 
	 * 
	 * @param appCtx context of the app for which the notification is called
	 */
	private void notifyApplicationDeleting(ApplicationContextImpl appCtx) {
		if (cpStateInfoEnabled) this.setCurrentCPStateStatus("notifyApplicationDeletingListeners("+appCtx.getAppType()+","+appCtx.getAppId());
		ApplicationService appService = appCtx.getApplicationService();
		Hashtable appProps = new Hashtable();
		appProps.put("appType", ((DefaultCPConfigurable) appService).getType());
		appProps.put("appId", new Integer(((DefaultCPConfigurable) appService).getInstanceId()));
		// On deletion the listeners are notified before the factory, which is the reverse of the
		// creation order.
		notifyApplicationDeletingListeners(appProps, appService);
		ApplicationGUIFactory factory = appCtx.getApplicationGUIFactory();
		try {
			if (cpStateInfoEnabled) this.setCurrentCPStateStatus("factory.applicationServiceDeleting("+appCtx.getAppType()+","+appCtx.getAppId());
			factory.applicationServiceDeleting(appCtx);
		} catch (Exception e) {
			error("FAILED factory.applicationServiceDeleting("+appCtx.getAppType()+","+appCtx.getAppId()+")", e);
		}
	}
	
	
	/**
	 * Returns the context stored for an active application. 
	 * 
	 * @param type
	 * @param id
	 * @return app context only for active apps or null if nt found
	 */
	protected ApplicationContextImpl getApplicationContext(String type, int id) {
		String key = type + "_" + id;
		return (ApplicationContextImpl) this.contextTable.get(key);
	}
		
	/**
	 * Notifies the matching application listeners that an application has been created.
	 * @param appProps
	 * @param appService
	 */
	private void notifyApplicationCreatedListeners(Dictionary appProps, ApplicationService appService) {

		ArrayList listeners = getApplicationListeners(appProps);
		if (isDebugOn()) debug("Application listeners size: "+listeners.size());
		if (cpStateInfoEnabled) setCurrentCPStateStatus("notifyApplicationCreatedListeners("+((DefaultCPConfigurable) appService).getType()+","+((DefaultCPConfigurable) appService).getInstanceId()+")");
		ApplicationListener listener = null;
		for (int i=0; i<listeners.size(); i++) {
			listener = (ApplicationListener) listeners.get(i);
			notifyApplicationCreatedListener(listener, appService);
		}
		
	}
	
	private void notifyApplicationCreatedListener(ApplicationListener listener, ApplicationService appService) {
		// Each listener is called synchronously on the Qt thread, one after another.
		invokeAndWait(new ApplicationGUIManagerNotifyCreated(this, listener, appService));
	}
	
	/**
	 * Notifies the matching application listeners that an application will be destroyed.
	 * @param appProps
	 * @param appService
	 * 
	 * 
	 */
	private void notifyApplicationDeletingListeners(Dictionary appProps, ApplicationService appService) {
		ArrayList listeners = getApplicationListeners(appProps);
		if (isDebugOn()) debug("Application listeners size: "+listeners.size());
		ApplicationListener listener = null;
		for (int i=0; i<listeners.size(); i++) {
			listener = (ApplicationListener) listeners.get(i);
			notifyApplicationDeletingListener(listener, appService);
		}
	}
	
	private void notifyApplicationDeletingListener(ApplicationListener listener, ApplicationService appService) {
		invokeAndWait(new ApplicationGUIManagerNotifyDeleting(this, listener, appService));
	}
	
	
	
	/**
	 * Internal method used to find the listeners whose filter matches the given properties. All sevices registered under the
	 * interface name ApplicationListener are checked and compared for a match for the properties that are associated
	 * with an app.  
	 * 
	 * @param appProps
	 * @return list of listeners in no ordered sequence
	 */
	private ArrayList getApplicationListeners(Dictionary appProps) {
		ArrayList listeners = new ArrayList();
		try {
			ServiceReference[] refs = this.bc.getServiceReferences(ApplicationListener.class.getName(), null);
			if (refs != null) {
				Filter filter = null;
				for (int i=0; i<refs.length; i++) {
					// Check if the properties match the filter registered as attribute for the listener
					filter = (Filter) refs[i].getProperty("appFilter");
					if (filter != null && filter.match(appProps)) {
						listeners.add(this.bc.getService(refs[i]));
					}	
				}	
			}
		} catch (Exception e) {
			error(e.getMessage(), e);
		}
		return listeners;
		
	}
	
	/**
	 * Returns a configurable component by type 
	 * 
	 * @param appType
	 * @param instanceId
	 * @return a CP configurable based on type and id
	 */
	protected CPConfigurable getCPConfigurable(String appType, int instanceId) {
		CPConfigurable app = getCPConfigurableAppication(appType, instanceId);
		if (app != null) return app;
		return getCPConfigurableService(appType);
	}
	
	/**
	 * Returns a configurable component by type and id and not normal service.
	 * 
	 * @param appType
	 * @param instanceId
	 * @return a CP configurable based on type and id
	 */
	protected CPConfigurable getCPConfigurableAppication(String appType, int instanceId) {
		if (appManager == null) return null;
		return appManager.getApplication(appType, instanceId);
	}

	/**
	 * Returns a configurable component that is a normal service by type.
	 * 
	 * @param appType
	 * @return a CP configurable based on type
	 */
	protected CPConfigurable getCPConfigurableService(String appType) {
		try {
			// appType is put into the filter unescaped. The first matching reference is returned,
			// and any lookup failure yields null.
			String filter = "(appType="+appType+")";
			ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
			if (refs == null || refs.length <= 0) return null;
			return (CPConfigurable) bc.getService(refs[0]);
		} catch (Exception e) {
			return null;
		}
	}
		
	///////////////////////////////////////////////////////////////////////////////////////
	//         SERVICE INTERFACE
	/////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Registers a listener at the timer service.
	 * 
	 * @param timerListener
	 * @param timeout
	 * @param timerType
	 */
	protected static void registerTimer(TimerListener timerListener, long timeout, int timerType) {
		if (timerService == null) return;
		// Registers a single notification, using the shown arguments 1 and 0. This does nothing
		// when no Timer is tracked.
		timerService.addNotifyListener(timerListener, 1, 0, timeout, timerType);
	}
	
	/**
	 * Unregister a listener from the timer service.
	 *  
	 * @param timerListener
	 * @param timerId
	 */
	protected static void unregisterTimer(TimerListener timerListener, int timerId) {
		if (timerService == null) return;
		timerService.removeListener(timerListener, timerId);	
	}
	
	protected static void executeRunnable(String name, Runnable r) {
		if (threadPool != null) {
			threadPool.execute(r, "shell." + name);
		} else {
			// Without a tracked pool a new thread is created for each call. Both paths name the
			// thread "shell." plus the given name.
			new Thread(r, "shell." + name).start();
		}
	}

	protected static boolean isGUIThread() {
		// The GUI thread is detected only by its name starting with "main", so any other thread
		// named that way also counts.
		return Thread.currentThread().getName().startsWith("main");
	}

	protected static void invokeAndWait(Runnable r) {
		QCoreApplication.invokeAndWait(r);	
	
	}

	protected static void invokeLater(Runnable r) {
		QCoreApplication.invokeLater(r);
	}
	
	protected int getContextTableSize() {
		// -1 means the table was never created, which differs from an empty table.
		return this.contextTable != null ? this.contextTable.size(): -1;
	}
	
	/**
	 * Returns the table with the latest recorded state of the CP.
	 * 
	 * @return table with CP info
	 */
	protected Hashtable getCPStateInfoTable() {
		return this.cpStateInfoTable;
	}
	
	/**
	 * Records a breadcrumb of the current step and thread, which getCPStateInfoTable exposes. The
	 * table is created lazily on first use, so getCPStateInfoTable returns null until some status
	 * has been set.
	 */
	private void setCurrentCPStateStatus(String status) {
		if (this.cpStateInfoTable == null) this.cpStateInfoTable = new Hashtable();
		Object lastStatus = this.cpStateInfoTable.get(CPSTATE_CURRENT_STATUS_KEY);
		String lastThread = (String) this.cpStateInfoTable.get(CPSTATE_CURRENT_THREAD_KEY);
		// This compares by reference to the IDLE_STATUS constant, not with equals. It matches only
		// because setCurrentCPStateStatusIdle passes that same constant. The effect is that
		// LAST_STATUS and LAST_THREAD keep the last non-idle step, so after a hang they show what
		// was running before the table went idle.
		if (lastStatus != null && lastStatus != IDLE_STATUS) {
			this.cpStateInfoTable.put(CPSTATE_LAST_STATUS_KEY, lastStatus);
			this.cpStateInfoTable.put(CPSTATE_LAST_THREAD_KEY, lastThread);
		}
		this.cpStateInfoTable.put(CPSTATE_CURRENT_STATUS_KEY, status);
		this.cpStateInfoTable.put(CPSTATE_CURRENT_THREAD_KEY, Thread.currentThread().getName());
	}
	
	private void setCurrentCPStateStatusIdle() {
		setCurrentCPStateStatus(IDLE_STATUS);
	}
	
	void sendEventAdminEvent(String topic, Dictionary props) {
		if (this.eventAdmin != null) this.eventAdmin.sendEvent(new Event(topic, props));
	}
	
	void postEventAdminEvent(String topic, Dictionary props) {
		if (this.eventAdmin != null) this.eventAdmin.postEvent(new Event(topic, props));
	}		
		
	/////////////////////////////////////////////////////////////////////////////////
	///// LOGGING SERVICES
	/////////////////////////////////////////////////////////////////////////////////
	
	final boolean isDebugOn() {return Logger.isDebugOn(LOG_LEVEL);}
	
	final void debug(String msg) {
		
		Logger.debug(LOG_LEVEL, msg);
		
	}
	
	final void error(String msg, Throwable t) {
		Logger.error(LOG_LEVEL, msg, t);
	}

	/**
	 * Runs a factory's GUI creation on the Qt thread through invokeAndWait and hands the result or
	 * the failure back to the calling thread. A RuntimeException is kept and rethrown by
	 * getApplicationGUI. Any other Throwable is wrapped in a new RuntimeException built from its
	 * cause, so the original Throwable is not the cause when it had no cause of its own.
	 */
	private class CreateGUIRunnable implements Runnable {
		
		private ApplicationContextImpl appCtx = null;
		private ApplicationGUI appGUI;
		private int characterType;
		private RuntimeException e;
		
		/**
		 * @param appCtx
		 * @param characterType
		 */
		protected CreateGUIRunnable(ApplicationContextImpl appCtx, int characterType) {
			super();
			this.appCtx = appCtx;
			this.characterType = characterType;
		}

		/**
		 * @return the ApplicationGUI
		 */
		protected ApplicationGUI getApplicationGUI() {
			// Rethrows here, on the caller's thread, the exception caught on the Qt thread. A
			// failed creation therefore reaches createApplicationGUI as an exception instead of a
			// null GUI.
			if (this.e != null) throw this.e;
			return appGUI;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			ApplicationGUIFactory guiFactory = appCtx.getApplicationGUIFactory();
			try {
				// -1 is the "no character type" marker passed by the one-argument
				// createApplicationGUI. Any other value selects the factory overload that takes a
				// character type.
				if (characterType == -1) {
					if (cpStateInfoEnabled) setCurrentCPStateStatus("createApplicationGUI("+appCtx.getAppType()+","+appCtx.getAppId()+")");
					if(isDebugOn()) debug("createApplicationGUI("+appCtx.getAppType()+","+appCtx.getAppId()+")");
					long t1 = System.currentTimeMillis();
					this.appGUI = guiFactory.createApplicationGUI(appCtx);
					long t2 = System.currentTimeMillis();
					if (appGUIMeasure) System.out.println("[MEASURE][GUI] Create app gui "+appCtx.getAppType()+","+appCtx.getAppId()+": "+(t2-t1));
				} else {
					if (cpStateInfoEnabled) setCurrentCPStateStatus("createApplicationGUI("+appCtx.getAppType()+","+appCtx.getAppId()+","+characterType+")");
					if(isDebugOn()) debug("createApplicationGUI("+appCtx.getAppType()+","+appCtx.getAppId()+","+characterType+")");
					long t1 = System.currentTimeMillis();
					this.appGUI = guiFactory.createApplicationGUI(appCtx, characterType);
					long t2 = System.currentTimeMillis();
					if (appGUIMeasure) System.out.println("[MEASURE][GUI] Create app gui "+appCtx.getAppType()+","+appCtx.getAppId()+": "+(t2-t1));
				}
				if (cpStateInfoEnabled) setCurrentCPStateStatusIdle();
			} catch (RuntimeException e) {
				error("FAILED guiFactory.createApplicationGUI("+appCtx.getAppType()+","+appCtx.getAppId()+")", e);
				this.e = e;
			} catch (Throwable t) {
				error("FAILED guiFactory.createApplicationGUI("+appCtx.getAppType()+","+appCtx.getAppId()+")", t);
				this.e = new RuntimeException(t.getCause());
			}
		}
	}


	
	
}
