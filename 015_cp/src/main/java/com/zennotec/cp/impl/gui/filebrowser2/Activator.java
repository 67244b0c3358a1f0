package com.zennotec.cp.impl.gui.filebrowser2;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.filebrowser2.FileBrowserApp;
import com.zennotec.cp.app.filebrowser2.FileBrowserGUI;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.guimodel.KShell;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements ApplicationGUIFactory, BundleActivator, ServiceTrackerCustomizer {
	
	// A bundle context instance
    private static BundleContext bc;

    // An application context instance
    private static ApplicationContext context;

    // A ThreadPoolManager instance
    private static ThreadPoolManager threadPoolManager;

    // A KShell instance
    private static KShell shell;

    // A FileBrowserApp instance
    private static FileBrowserApp browserApp;

    // Provides logging functionality for the component
    private Logger log;

    // Service tracker configured to track ThreadPoolManager and KShell
    private ServiceTracker tracker;

    /**
     * Builds the filter (|(objectClass=KShell)(objectClass=ThreadPoolManager)), so a single
     * tracker follows both services. addingService tells them apart by their runtime type.
     */
    private static final String APP_FILTER = new StringBuffer()
    .append("(|(").append("objectClass").append('=').append(
            KShell.class.getName()).append(')')
    .append('(').append("objectClass").append('=').append(
            ThreadPoolManager.class.getName()).append(')').append(')').toString();
	    
    /**
     * Held so stop can unregister the factory. It is set back to null afterwards so a second stop
     * does nothing.
     */
    private ServiceRegistration appGUIFactoryReg;

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bc) throws Exception {
        
    	// register the bundle context
        this.bc = bc;
        
        // The Logger constructor sets the static ManagedLog that Logger.error uses. It must
        // therefore run before any static helper here can log, such as listFiles.
        this.log = new Logger(bc);
        
        // register the GUI application into the platform
        appGUIFactoryReg = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
        
        // initialize a ServiceTracker that tracks KShell and ThreadPoolManager services
        this.tracker = new ServiceTracker(bc, bc.createFilter(APP_FILTER), this);
        // Opening the tracker calls addingService at once for services already registered. That is
        // why bc and log are assigned first.
        this.tracker.open();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bc) throws Exception {
    	
    	// unregister the service registration
        if (appGUIFactoryReg != null) {
        	// The factory is unregistered first so the platform stops creating GUIs before the log
        	// is closed. The tracker is not closed here.
        	appGUIFactoryReg.unregister();
        	appGUIFactoryReg = null;
        }

        // close and make null the log property
        if (log != null) {
            // After this the static Logger.debug and Logger.error calls find a null log and would
            // throw. Only isDebugOn checks for null.
            log.close();
            log = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#getApplicationTypes()
     */
    public String[] getApplicationTypes() {
        // Must match the type returned by FileBrowserGUIImpl.getType, or the factory would create
        // GUIs for a type it does not report.
        return new String[]{"CP-FILE"};
    }

    /**
     * The method is used to create the compact GUI representation of the the
     * applications of the factory supported types.
     * 
     * @param appService -
     *            interface used to access the ApplicationService through its
     *            service properties.
     * @return interface to the application compact GUI.
     * @throws UnsupportedOperationException
     *             always, the compact GUI is not supported.
     */
    public ApplicationGUI createCompactApplicationGUI(ApplicationService appService) {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#createApplicationGUI(com.zennotec.cp.app.guimodel.ApplicationContext)
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext) {
        // browserApp is null until applicationServiceCreated runs. FileBrowserGUIImpl then throws
        // NullPointerException when it calls addGUIHandler.
        return new FileBrowserGUIImpl(browserApp);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#createApplicationGUI(com.zennotec.cp.app.guimodel.ApplicationContext,
     *      int)
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext, int characterType) {
        // characterType is ignored, so every character type gets the same GUI.
        return createApplicationGUI(appContext);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#applicationServiceCreated(com.zennotec.cp.app.guimodel.ApplicationContext)
     */
    public void applicationServiceCreated(ApplicationContext appCtx) {
    	// save the application context instance internally, as well as the instance of the class that implements the file browser service
        context = appCtx;
        // The cast assumes the context's application service implements FileBrowserApp. Any other
        // type throws ClassCastException here.
        browserApp = (FileBrowserApp) context.getApplicationService();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#applicationServiceDeleting(com.zennotec.cp.app.guimodel.ApplicationContext)
     */
    public void applicationServiceDeleting(ApplicationContext appCtx) {
    	// dereference the application context instance
        context = null;
        // Clearing this makes the static helpers return null, false or nothing rather than reach a
        // deleted service.
        browserApp = null;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    public Object addingService(ServiceReference sr) {
    	// get the object instance of the service reference
        Object service = bc.getService(sr);
        
        // assign local references to the ThreadPoolManager or KShell instances
        
        if (service instanceof ThreadPoolManager) {
            // If several ThreadPoolManager services match, the last one added wins.
            threadPoolManager = (ThreadPoolManager) service;
        } 
        else if (service instanceof KShell) {
            shell = (KShell) service;
        }
        
        // The returned object is the one the tracker later passes to removedService, which tests
        // its type there.
        return service;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference,
     *      java.lang.Object)
     */
    public void modifiedService(ServiceReference sr, Object object) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference,
     *      java.lang.Object)
     */
    public void removedService(ServiceReference sr, Object object) {
    	// if the object is a ThreadPoolManager or KShell instance release the internally stored references.
        if (object instanceof ThreadPoolManager) {
            // If several services of this type were tracked, removing any one of them clears the
            // reference even while others remain.
            threadPoolManager = null;
        } 
        else if (object instanceof KShell) {
            shell = null;
        }
        
        // release the service reference from the system
        bc.ungetService(sr);
    }

    /**
     * Returns the ApplicationService for the given application identifier.
     * 
     * @param appType
     *            type of the application.
     * @param appInstanceId
     *            instance id of the application.
     * @return the desired service or null if no such service has been found.
     */
    public static ApplicationService getApplicationService(String appType, int appInstanceId) {
        if (context != null) {
            // The lookup is delegated to the context. The result is null when no context has been
            // set.
            return context.getApplicationService(appType, appInstanceId);
        }
        return null;
    }

    /**
     * Creates the GUI of the application service with the given type and
     * instance id.
     * 
     * @param appType
     *            type of the application.
     * @param instanceId
     *            instance id of the application.
     * @param characterType
     *            not used.
     * @return the created application GUI or null if it could not be created.
     */
    public static ApplicationGUI getApplicationGUI(String appType, int instanceId, int characterType) {
        if (context != null) {
            ApplicationService as = getApplicationService(appType, instanceId);
            if (as != null) {
                ApplicationGUI gui = null;
                try {
                    // The exception is swallowed on purpose, so callers only ever see a GUI or
                    // null.
                    gui = context.createApplicationGUI(as);
                } catch (Exception e) {
                    // a failed creation is reported as no GUI
                    gui = null;
                }
                return gui;
            }
        }
        return null;
    }

    /**
     * Executes the given runnable in the platform thread pool with the given
     * thread name.
     * 
     * @param r
     *            to execute.
     * @param name
     *            for the thread to use.
     */
    public static void execute(Runnable r, String name) {
        if (threadPoolManager != null) {
            // Falls back to a plain new thread when no pool is tracked, so the runnable always
            // runs, just asynchronously.
            threadPoolManager.execute(r, name);
        } else {
            new Thread(r, name).start();
        }
    }

    /**
     * Includes the main screen of the application in the platform view. The
     * visible state of the application becomes active.
     * 
     * @param applicationType
     *            the application type
     * @param instanceId
     *            value
     * @param props
     *            a set of properties that could be used to initialize the GUI
     *            or null if none.
     */
    public static void showApplication(final String applicationType, final int instanceId, final Dictionary props) {
        // Copied into a final local so the runnable keeps the shell it saw here, even if
        // removedService clears the field later.
        final KShell shellRef = shell;
        // With no KShell tracked, the request is silently dropped.
        if (shellRef != null) {
            Runnable r = new Runnable() {
                public void run() {
                    shellRef.showApplicationGUI(applicationType, instanceId, props);
                }
            };
            // Example of the thread name: applicationType "CP-FILE" and instanceId 3 give "show
            // application (CP-FILE, 3)".
            String threadName = new StringBuffer("show application (").append(
                    applicationType).append(", ").append(instanceId).append(")").toString();
            if (threadPoolManager != null) {
                threadPoolManager.execute(r, threadName);
            } else {
                new Thread(r, threadName).start();
            }
        }
    }

    /**
     * Is there an USB Memory plugged in the system.
     * 
     * @return true if a USB Memory is plugged in the system otherwise false.
     */
    public static boolean isUSBPlugged() {
        // The static field is read once into a local, so the null check and the call use the same
        // instance even if the field is cleared in between.
        FileBrowserApp browserApp = Activator.browserApp;
        if (browserApp != null) {
            return browserApp.isUSBPlugged();
        }
        return false;
    }


    /**
     * Returns whether a SD is plugged in the system or not.
     * 
     * @return <code>true</code> if a SD is plugged in the system, otherwise
     *         <code>false</code>.
     */

    public static boolean isSDPlugged() {
        FileBrowserApp browserApp = Activator.browserApp;
        if (browserApp != null) {
            return browserApp.isSDPlugged();
        }
        return false;
    }


    /**
     * Execute a job in separated thread, a WaitDialog will be shown until the
     * job has finished.
     * 
     * @param job
     *            that will be executed
     * @param id
     *            of this long run job
     * @param text
     *            to show in the wait dialog
     * @param instance
     *            source component of the job
     */
    public static void executeLongJob(InterruptableJob job, String id, String text, KComponent instance) {
    	// A time of 0 is passed on to the wait dialog as its timeout.
    	executeLongJob(job, 0, id, text, instance);
    }

    /**
     * Execute a job in separated thread, a WaitDialog will be shown until the
     * job has finished.
     * 
     * @param job
     *            that will be executed
     * @param time
     *            timeout passed to the wait dialog
     * @param id
     *            of this long run job
     * @param text
     *            to show in the wait dialog
     * @param instance
     *            source component of the job
     */
    public static void executeLongJob(InterruptableJob job, int time, String id, String text, KComponent instance) {
        if (context != null) {
            // With no context, the job is never started.
            context.jobWaitDialog(job, time, id, text, instance);
        }
    }

    /**
     * Get the localizer object to translate text
     * 
     * @return the instance for the file browser
     */
    public static ApplicationLocalizer getLocalizer() {
        FileBrowserApp browserApp = Activator.browserApp;
        if (browserApp != null) {
            // The cast assumes the FileBrowserApp instance also implements ApplicationService.
            // That holds when it came from context.getApplicationService.
            return ((ApplicationService) browserApp).getLocalizer();
        }
        return null;
    }

    /**
     * List the files containing in the parent argument.
     * 
     * @param applicationName
     *            identification of the file browser
     * @param parent
     *            the file that has to be listed
     * @return the files that the parent contains.
     */
    public static CustomFile[] listFiles(String applicationName, CustomFile parent) {
        FileBrowserApp.FBInterface fb = getFBInterface(applicationName);
        CustomFile[] files = null;
        try {
            // Returns null both when there is no interface for this name and when listing throws.
            // Callers cannot tell an error from a missing browser.
            files = (fb != null) ? fb.listFiles(parent) : null;
        } catch (Exception e) {
            Logger.error("Error while listing files", e);
        }
        return files;
    }

    /**
     * Set selected a concrete file in the application.
     * 
     * @param applicationName
     *            identification of the file browser
     * @param file
     *            that has to be selected.
     */
    public static void setSelected(String applicationName, CustomFile file) {
        FileBrowserApp.FBInterface fb = getFBInterface(applicationName);
        if (fb != null) {
            fb.setSelectedFile(file);
        }
    }

    /**
     * When the sorting order of the files is changed, this method will be
     * called.
     * 
     * @param applicationName
     *            Identification of the file browser.
     * @param column
     *            Sorted column.
     * @param direction
     *            Sorting direction.
     * @param elements
     *            Sorted elements.
     */
    public static void sorted(String applicationName, int column, int direction, CustomFile[] elements) {
        FileBrowserApp.FBInterface fb = getFBInterface(applicationName);
        if (fb != null) {
            fb.sorted(column, direction, elements);
        }
    }

    /**
     * Get the root file.
     * 
     * @param applicationName
     *            identification of the file browser
     * @return the file that represent the root
     */
    public static CustomFile getRoot(String applicationName) {
        FileBrowserApp.FBInterface fb = getFBInterface(applicationName);
        return (fb != null) ? fb.getRoot() : null;
    }

    /**
     * Initialize the GUI part of the file browser
     * 
     * @param applicationName
     *            identification of the file browser
     * @param fbw
     *            GUI part of the file browser
     */
    public static void initWidget(String applicationName, FileBrowserGUI.FBWInterface fbw) {
        FileBrowserApp.FBInterface fb = getFBInterface(applicationName);
        if (fb != null) {
            fb.initWidget(fbw);
        }
    }

    /**
     * Checks whether the mount file of the file browser is OK.
     * 
     * @param applicationName
     *            identification of the file browser
     * @return true if the mount file is OK; false if it is not or if there is
     *         no file browser.
     */
    public static boolean isMountOK(String applicationName) {
        FileBrowserApp.FBInterface fb = getFBInterface(applicationName);
        return (fb != null) ? fb.isMountFileOK() : false;
    }

    /**
     * Method is convenient get the file browser interface
     * 
     * @param app
     *            identification of the file browser
     * @return interface via the file browser could be controlled
     */
    private static FileBrowserApp.FBInterface getFBInterface(String app) {
        FileBrowserApp browserApp = Activator.browserApp;
        // Every per-browser helper goes through here. A null browserApp or an unknown name gives
        // null.
        return (browserApp != null) ? browserApp.getFileBrowserInterface(app) : null;
    }

    /**
     * Sets the activity state of the given application GUI.
     * 
     * @param active
     *            if it is true to send ACTIVE event otherwise INACTIVE.
     * @param applicationGUI
     *            the application whose state is changed.
     */
    public static void setActivityState(boolean active, ApplicationGUI applicationGUI) {
        if (context != null) {
            context.setActivityState(active, applicationGUI);
        }
    }

    /**
     * Retrieves the activation properties passed to the application service.
     * 
     * @return a dictionary with the pushed properties or null.
     */
    public static Dictionary getActivationProperties() {
        return (context != null) ? context.getActivationProperties() : null;
    }

}
