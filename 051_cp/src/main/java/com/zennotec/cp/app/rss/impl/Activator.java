/*
 * Registers the feed application type "CP-FEED" with the application framework and supplies the
 * services it depends on. start opens one service tracker whose OR filter matches five service
 * types, and addingService and removedService keep a field for each of them current.
 * createApplicationWrapper builds the RSSApplication and RSSControl pair, handing the control the
 * timer and database found so far. createApplication then builds a full-screen view on that same
 * control, so it relies on a prior createApplicationWrapper call. stop closes the tracker and
 * logger and drops the update event handler that isConfigurated may have registered.
 */
package com.zennotec.cp.app.rss.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer {
	/**
	 * A single OR filter lets one tracker report every Timer, DBManager, ThreadPoolManager,
	 * FirmwareHandler and ApplicationManager service.
	 */
	private final static String FILTER = "(|(objectClass=" + Timer.class.getName() + ")(" + Constants.OBJECTCLASS + "=" + DBManager.class.getName() + ")" + "(" + Constants.OBJECTCLASS + "=" + ThreadPoolManager.class.getName() + ")" + "(" + Constants.OBJECTCLASS + "=" + FirmwareHandler.class.getName() + ")" + 
				"(" + Constants.OBJECTCLASS + "=" + ApplicationManager.class.getName() + "))";
	/**
	 * The feed database name can be overridden by a system property and falls back to "bje_rss".
	 */
	public final static String RSS_DB = System.getProperty("bje.cp.rss.db", "bje_rss");
	
	private BundleContext bc;
	private RSSControl control;
	private ServiceTracker tracker;
	
	private RSSApplication appWrapper;
	private ThreadPoolManager threadPool;
	private KShell shell;
	private Timer timer;
	private DB db;
	private Logger logger = null; 
	private ServiceRegistration handlerReg;
	private FirmwareHandler fHandler; 

	/**
	 * bc and the logger are set before tracker.open() because opening the tracker calls
	 * addingService for matching services that are already registered. Those services are
	 * therefore in the fields before the factory's own init runs.
	 */
	public void start(BundleContext bc) {
		try{
			this.bc = bc;
			logger = new Logger(bc); 
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
			super.init(bc);
		} catch (Exception e) {
			Logger.error("Cannot start RSS bundle", e);
		}
	}
	
	/**
	 * The factory is torn down first, then the tracker is closed, which reports removal of the
	 * tracked services back to removedService.
	 */
	public void stop(BundleContext bc) {
		super.destroy(bc);
		
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		
		timer = null;
		db = null;
		shell = null;
		appWrapper = null;
		control = null;
		
		logger.close(); 
		logger = null; 
		unregisterHandler();
		
		this.bc = null;		
	}
	
	public void unregisterHandler(){
		if (handlerReg != null) {
			handlerReg.unregister();
			handlerReg = null;
		}
	}
	
	public String[] getApplicationTypes() {
		return new String[] { "CP-FEED" };
	}
	
	/**
	 * Each call replaces appWrapper and control, so these fields always refer to the most recently
	 * created instance. timer and db are whatever the tracker has delivered so far, and may be
	 * null.
	 */
	public ApplicationWrapper createApplicationWrapper(String applicationType, int instanceId) {
		if ("CP-FEED".equals(applicationType)) {
			appWrapper = new RSSApplication(applicationType, instanceId, this);
			control = new RSSControl(this);
			control.setAppWrapper(appWrapper);
			control.setTimer(timer);
			control.setDB(db);
			appWrapper.setRSSControl(control);		
			return appWrapper;
		}
		return null;
	}

	/**
	 * The view is built on the control from the last createApplicationWrapper call and shares it
	 * with the wrapper. Unknown types yield null.
	 */
	public KApplication createApplication(String applicationType, int instanceId) {
		if ("CP-FEED".equals(applicationType)) {
			if (Logger.isDebugOn())
				Logger.debug("CREATE NEW RSS APP id:" + instanceId);

			RSSFullScreenView screenView = new RSSFullScreenView(control, bc);
			screenView.setShell(shell);
			
			return screenView;
		}
		return null;
	}

	/**
	 * The returned object is what the tracker keeps and later passes to removedService. If the
	 * custom database lookup fails, the error is logged and db keeps its previous value.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
		
		if (service instanceof Timer) {
			this.timer = (Timer)service;
		} else if (service instanceof DBManager) {
			try {
				DBManager dbManager = (DBManager) service;
				db = dbManager.getCustomDB(RSS_DB);
			} catch (Exception e) {
				Logger.error("Failed to get db!", e);
			}
		} else if (service instanceof ApplicationManager) {
			this.shell = (KShell)service;
		} else if (service instanceof ThreadPoolManager){
			this.threadPool = (ThreadPoolManager) service;
		} else if (service instanceof FirmwareHandler){
			this.fHandler = (FirmwareHandler) service;
		} 
		
		return service;
	}

	/**
	 * Clears either the matching field or the control's reference to that service. Exceptions
	 * while releasing the database are swallowed.
	 */
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof Timer) {
			if (control != null)
				control.setTimer(null);
		} else if (service instanceof DBManager) {
			try {
				DBManager dbManager = (DBManager) service;
				dbManager.ungetCustomDB(control.cache.db);
				if (control != null) {
					control.setDB(null);
					control.debug("Remove DB!");
				}
			} catch (Exception e) {
			}
		} else if (service instanceof ApplicationManager) {
			this.shell = null;
		} else if (service instanceof ThreadPoolManager){
			this.threadPool = null;
		} else if (service instanceof FirmwareHandler){	
			this.fHandler = null;
		} 
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}
	
	/**
	 * Uses the pool with priority 3 when one is tracked. Otherwise the job runs synchronously on
	 * the caller's thread.
	 */
	public void exec(Runnable job, String threadName){
		if (threadPool != null)
			threadPool.execute(job, 3, threadName);
		else {
			if (Logger.isDebugOn())
				Logger.debug(" Can not execute '" +threadName +"'. ThreadPoolManager is null.");
			job.run();
		}
	}

	/**
	 * Returns true only when a shell is tracked and a "CP-WEB" application exists. Until then it
	 * registers the control once as an event handler for the "com/zennotec/update" topic, with
	 * handlerReg preventing duplicate registrations, and returns false.
	 */
	public boolean isConfigurated() {
		if (shell != null){
			KApplication wr = ((ApplicationManager) shell).getApplication("CP-WEB", -1);
			if (wr == null){
				// no web application yet: listen for update events instead
				if (handlerReg == null){
					Hashtable props = new Hashtable(2); 
					props.put(EventConstants.EVENT_TOPIC, new String[]{"com/zennotec/update"}); 
					if (Logger.isDebugOn())
						Logger.debug("Register UPDATE handler with topic(com/zennotec/update)"); 					
					
					handlerReg = bc.registerService(EventHandler.class.getName(), control, props); 
				}
				return false; 
			}
			return true; 
		} 
		return false; 
	}
	
	/**
	 * Does nothing while no shell is tracked.
	 */
	public void showErrorDialog(String error, Object[] params) {
		if (shell != null){
			shell.showSystemMessage(1, error, params); 
		}
	}

	/**
	 * Treats the network as available when no firmware handler is tracked.
	 */
	public boolean connected() {
		if (fHandler != null)
			return fHandler.checkNetworkState();
		
		return true; 
	}
}
