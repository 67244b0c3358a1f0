package com.zennotec.cp.app.gui.activator;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KCachedPixmap;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.trolltech.qt.core.QMessageHandler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Entry point for the GUI bundle. 
 * Implements the activator class for the bundle to define the behaviour when the bundle is started.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer, 
FrameworkListener, EventHandler { 	
	
	/**
	 * The logger of the bundle.
	 */
	private Logger logger = null; 

	/**
	 * The tracker that keeps references to the tracked services.
	 */
	private ServiceTracker eventHandlerTracker;	
	/**
	 * A reference to the bundle context. Used to access to osgi framework.
	 */
	private BundleContext bc; 
	/**
	 * The service registration of the language event handler.
	 */	
	private ServiceRegistration eventHandlerRegistration;
	/**
	 * lock for class Activator.
	 */
	static final public Object lockSDManagers = new Object(); 
	/**
	 * The status of the osgi platform.
	 */
	private static boolean isFWStarted = false;
	/**
	 * The ThreadPoolManager reference.
	 */
	private static ThreadPoolManager threadPoolManager;
	/**
	 * The system settings service.
	 */
	private static SystemSettings sysSettings;
		
	static final String QT_LOG_FILE = System.getProperty("mbs.storage.root", "/dynamic/bjestorage") + "/qt-errors.log";
	
	private PrintWriter qtLogWriter = null;
			
	private QMessageHandler messageHandler = null;
  /**
	 * constructor.
	 */
	public Activator() { 
	}	
	/**
	 * This method is called once the bundle is started. Opens the service tracker,
	 * installs the Qt message handler and registers the language event handler.
	 *
  	 * @param bc the bundle context
   	 * @throws Exception
   	 */
	public void start(BundleContext bc) throws Exception { 		
		//filter for the tracked services.
		Filter filter = bc.createFilter(
				//for sound event notification.
				"(|" +
					"(&" +
						"(objectClass=" + org.osgi.service.event.EventHandler.class.getName() + ")" +
					   	"(sound.manager=true)" +
					")" +
					"(" + Constants.OBJECTCLASS + '=' + FirmwareHandler.class.getName() + ")" +
					"(" + Constants.OBJECTCLASS + '=' + SoundChannelFactory.class.getName() + ")" +
					"(" + Constants.OBJECTCLASS + '=' + SystemSettings.class.getName() + ")" +
					"(" + Constants.OBJECTCLASS + '=' + ThreadPoolManager.class.getName() + ")" +
				")" 
			);
		// The context is stored before the tracker opens because opening it can call addingService
		// at once, and that method reads bc.
		this.bc = bc;
		// The Logger must exist before the Qt handler is installed, since
		// installJambiMessageHandler logs through it.
		logger = new Logger(bc);
		installJambiMessageHandler();
		eventHandlerTracker = new ServiceTracker(bc, filter, this); 
		eventHandlerTracker.open();				
		//if framework is already started
		if (bc.getBundle(Constants.SYSTEM_BUNDLE_ID).getState() == Bundle.ACTIVE) {
			isFWStarted = true;
		} else {
			bc.addFrameworkListener(this);
		}
		// This passes the activator itself, so handleEvent receives both language topics
		// registered here.
		addLanguageEventHandler(this);
		KCachedPixmap.init();
		
		//for testing the message handler.
		if (Boolean.getBoolean("bje.cp.jambi.log.selftest") && (messageHandler != null)) 
	                messageHandler.warning("Just testing 'linked pointer is NULL!'"); 
	}		
	
	/**
   	 * This method is called once the bundle is stopped. Performs all the operations required when the bundle is stopped.
   	 * 
   	 * @param context the bundle context
   	 */
	public void stop(BundleContext context) {
		// jambi message handler
		removeJambiMessageHandler();
		//remove the language event handler registrations
		removeLanguageEventHandler();
		
		eventHandlerTracker.close();
		eventHandlerTracker = null;
		threadPoolManager = null;		
		
		KSkinManager.destroy();
		logger.close();
		logger = null;
		bc = null;
	}
	
	// log handler for qt...
	final void qtLogAppend(String msg, Throwable t) {
		try {
			// The log file is opened lazily on the first Qt message and kept open until the
			// handler is removed; appending keeps earlier runs' entries.
			if (qtLogWriter == null) {
				qtLogWriter = new PrintWriter(new BufferedWriter(new FileWriter(QT_LOG_FILE, true)));
			}
			
			// The timestamp is raw epoch milliseconds, for example "[1700000000000] ".
			String ts = "[" +  System.currentTimeMillis() + "] ";
            qtLogWriter.println(ts + msg);
			if (t != null) {
				t.printStackTrace(qtLogWriter);
			}
			// Each entry is flushed straight away so it reaches the file even if the process dies
			// right after a Qt failure.
			qtLogWriter.flush();
		} catch (Exception ex) { 
			// A write failure falls back to the GUI Logger, and the writer is left as it is.
			Logger.error("Can't log : "+msg,  ex);
		}
	}
	
	/**
	 * Remove the qt messagehandler.
	 */
	private void removeJambiMessageHandler() {
		if (messageHandler != null) {
			try {
				QMessageHandler.removeMessageHandler(messageHandler);
				Logger.info("Removed QMessageHandler: " + messageHandler);
			} catch (Exception ex) {
				// ignore...
			}
			messageHandler = null;
		}
		
		if (qtLogWriter != null) {
			try {
				qtLogWriter.flush();
				qtLogWriter.close();
			} catch (Exception ex) {
				// ignore...
			}
			qtLogWriter = null;
		}
	}
	
	/**
	 * Install the qtjambi messagehandler.
	 */
	private void installJambiMessageHandler() {
		// With the property unset the default is "ALL", so every category is logged; only an
		// explicitly empty value turns the handler off.
		String config = System.getProperty("bje.cp.jambi.log", "ALL");
		if (config == null || "".equals(config)) {
			return;
		}
		
		config = config.trim().toUpperCase();
		// Category names are matched as substrings, so "WARNING,FATAL" enables both. Critical,
		// fatal and warning messages are always logged once a handler exists; only debug is
		// filtered.
		final boolean all = config.equals("") || config.equals("ALL") || config.equals("TRUE");
		boolean critical = config.indexOf("CRITICAL") != -1;
		final boolean debug = config.indexOf("DEBUG") != -1;
		boolean fatal = config.indexOf("FATAL") != -1;
		boolean warning = config.indexOf("WARNING") != -1;
		
		if (!all && !critical && !debug && !fatal && !warning) {
			return;
		}
		
		messageHandler = new QMessageHandler() {
			/**
			 * Logs a Qt critical message.
			 */
			public void critical(final String message) {
				try {
					// Each callback swallows every Throwable so that a logging failure never
					// propagates back into the Qt message path.
					qtLogAppend("[QT Critical]: " + message, new Throwable("Critical: " + message));
					Logger.error("[QT Critical]: " + message, new Throwable("Critical: " + message));
				} catch (Throwable t) {
					// ignore...
				}
			}

			/**
			 * Logs a Qt debug message if debug logging is configured.
			 */
			public void debug(final String message) {
				try {
					if (debug || all) {
						qtLogAppend("[QT Debug]: " + message, new RuntimeException("Debug: " + message));
						Logger.debug("[QT Debug]: " + message, new RuntimeException("Debug: " + message));
					}
				} catch (Throwable t) {
					// ignore...
				}
			}

			/**
			 * Logs a Qt fatal message.
			 */
			public void fatal(final String message) {
				try {
					qtLogAppend("[QT Fatal]: " + message, new RuntimeException("Fatal: " + message));
					Logger.error("[QT Fatal]: " + message, new RuntimeException("Fatal: " + message));
				} catch (Throwable t) {
					// ignore...
				}
			}

			/**
			 * Logs a Qt warning message and dumps the java threads on a jambi crash warning.
			 */
			public void warning(final String message) {
				try {
					qtLogAppend("[QT Warning]: " + message, new RuntimeException("Warning: " + message));
					Logger.error("[QT Warning]: " + message, new RuntimeException("Warning: " + message));
					
					// This text triggers a Java thread dump in addition to the normal warning log.
					if ((message != null) && (message.indexOf("linked pointer is NULL!") != -1)) {
						qtLogAppend("[QT Fatal]: QTJAMBI CRASH! Dumping java threads in /dynamic/bjestorage/javadumps!", null);
						dumpJavaThreads();
					}
				} catch (Throwable t) {
					// ignore...
				}
			}
		};
		QMessageHandler.installMessageHandler(messageHandler);
		Logger.info("Installed QMessageHandler: " + messageHandler);
	}
	
	/**
	 * Creates a Java Thread Dump.
	 * 
	 * @return true if it could be trigerred, otherwise false.
	 */
	protected synchronized boolean dumpJavaThreads()
	{
		try
		{
			// The dump class is looked up reflectively; on a JVM without it, the Throwable catch
			// returns false.
			Class com_ibm_jvm_Dump = ClassLoader.getSystemClassLoader().loadClass("com.ibm.jvm.Dump");
			if (com_ibm_jvm_Dump == null) return false;
			java.lang.reflect.Method method = com_ibm_jvm_Dump.getMethod("JavaDump");
			method.invoke(null);
			return true;
        }
        catch(Throwable e)
        {
			return false;
		}
	}
	
	/**
	 * Called when one of the tracked services is added to the OSGi environment.
	 * 
	 * @see ServiceTrackerCustomizer#addingService(ServiceReference)
	 * @param serviceReference the service reference of the needed services
	 * @return the tracked service. 
	 */
	public Object addingService(ServiceReference serviceReference) {
		// Every match of the start filter comes here, including sound-manager event handlers and
		// the firmware handler, which are tracked but not stored.
		Object service = bc.getService(serviceReference);
		if (service instanceof ThreadPoolManager) {
			threadPoolManager = (ThreadPoolManager)service;
		} else if (service instanceof SystemSettings) {
			sysSettings = (SystemSettings) service;
		} else if (service instanceof SoundChannelFactory) {
			DialogManager.getInstance().setSoundChannelFactory((SoundChannelFactory) service);
		}
		return service; 
	}
	
	/**
	 * Called when one of the tracked services is modified in the OSGi environment.
	 * 
	 * @see ServiceTrackerCustomizer#modifiedService(ServiceReference, Object)
	 * @param serviceReference the service reference of the needed services
	 * @param service the tracked service.
	 */
	public void modifiedService(ServiceReference serviceReference, Object service) {
		
	}
	
	/**
	 * Called when one of the tracked services is removed from the OSGi environment.
	 * 
	 * @see ServiceTrackerCustomizer#removedService(ServiceReference, Object)
	 * @param serviceReference the service reference of the needed services
	 * @param service the tracked service.
	 */
	public void removedService(ServiceReference serviceReference, Object service) { 
		if (service instanceof ThreadPoolManager) {
			threadPoolManager = null;
		} else if (service instanceof SystemSettings) {
			sysSettings = null;
		} else if (service instanceof SoundChannelFactory) {
			DialogManager.getInstance().setSoundChannelFactory(null);
		}
	}	

	/**
	 * Register as {@link EventHandler}.	 
	 * 
	 * @param handler the language event handler
	 */
	private void addLanguageEventHandler(EventHandler handler) {
		// Any earlier registration is dropped first so only one registration ever exists.
		removeLanguageEventHandler();
		
		Hashtable languageChangedProps = new Hashtable(2);
		languageChangedProps.put("event.topics", 
				new String [] {"com/zennotec/settings/SYSTEM_LANGUAGE", "com/zennotec/settings/USER_LANGUAGE" });
		eventHandlerRegistration = bc.registerService(
				EventHandler.class.getName(), 
				handler, languageChangedProps);
	}
	
	/**
	 * Unregister from the registered {@link EventHandler}
	 */
	private void removeLanguageEventHandler() {
		if (eventHandlerRegistration != null) {
			eventHandlerRegistration.unregister();
			eventHandlerRegistration = null;
		}
	}
	
	/**
	 * Execute executable job.
	 * 
	 * @param job Runnable exectution job.
	 */
	public static void exec(Runnable job, String threadName) {
		exec(job, Thread.NORM_PRIORITY, threadName);
	}
	
	/**
	 * Execute executable job.
	 * 
	 * @param job Runnable exectution job.
	 */
	public static void exec(Runnable job, int priority, String threadName) {
		// The field is copied to a local so that a concurrent removedService cannot null it
		// between the check and the call.
		ThreadPoolManager threadPoolManager = Activator.threadPoolManager;
		if (threadPoolManager != null) {
			threadPoolManager.execute(job, priority, threadName);
		}
		else { // Activator not started yet or it is stopped!
			Thread th = new Thread(job, threadName);
			th.setPriority(priority);
			th.start();
		}
	}
	
	/**
	 * Returns the system settings service.
	 * 
	 * @return the system settings service, or null if it is not available.
	 */
	public static SystemSettings getSystemSettings() {
		return sysSettings;
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.FrameworkListener#frameworkEvent(org.osgi.framework.FrameworkEvent)
	 */
	public void frameworkEvent(FrameworkEvent ev) {
		if (ev.getType() == FrameworkEvent.STARTED) {
			isFWStarted = true;
		}
	}
	/**
	 * Returns whether the framework has been started.
	 * 
	 * @return true if the framework has been started
	 */
	public static boolean isFWStarted() {
		return isFWStarted;
	}
	/**
	 * Called when the system or user language changes; updates the right-to-left state.
	 * 
	 * @param event the found event
	 */
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		if ("com/zennotec/settings/USER_LANGUAGE".equals(topic)) {
			KUtils.updateUserRightToLeft();
		} else if ("com/zennotec/settings/SYSTEM_LANGUAGE".equals(topic)) {
			KUtils.updateSystemRigthToLeft();
		}
	}	
}
