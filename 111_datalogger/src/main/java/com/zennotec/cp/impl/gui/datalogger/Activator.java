package com.zennotec.cp.impl.gui.datalogger;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.datalogger.DataLoggerApp;
import com.zennotec.cp.app.datalogger.DataLoggerGUI;
import com.zennotec.cp.app.gui.additional.KDataLogger;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class for the data logger GUI bundle.
 */
public class Activator implements ApplicationGUIFactory, BundleActivator
{
    // bundle context
    public static BundleContext bc;
    
    // the application context
    private static ApplicationContext context;

    // the application service managed by the GUI
    private static DataLoggerApp service;
    
    // application localizer
    private static ApplicationLocalizer localizer;
    
    // registration of the application GUI factory service
    private ServiceRegistration appGUIFactoryReg;
    
    // logger
    private Logger log;
    
    /**
     * The function called on bundle start-up.
     * @param bc the bundle context
     */
    public void start(final BundleContext bc) throws Exception
    {
    	// Stored statically so DataLoggerGUIImpl can register its event handler through
    	// Activator.bc; it is never cleared in stop(), so it still holds the old context after the
    	// bundle stops.
    	Activator.bc = bc;
    	// The Logger constructor sets the static ManagedLog, so the static Logger.debug/error
    	// calls work only after this line and until stop() closes it.
    	log = new Logger(bc);
    	
    	// register the application GUI factory service
        appGUIFactoryReg = bc.registerService(ApplicationGUIFactory.class.getName(), 
                this, null);
    }

    /**
     * The function called on bundle stopping.
     * @param bc the bundle context
     */
    public void stop(BundleContext bc) throws Exception
    {
        // unregister the application GUI factory service
        if (appGUIFactoryReg != null) {
        	// Unregistering first keeps the framework from handing this factory out while the
        	// logger below is being torn down.
        	appGUIFactoryReg.unregister();
        	appGUIFactoryReg = null;
        }
        
        // clear the logger
        if (log != null) {
        	// Closing the Logger instance also clears the static ManagedLog, so Logger.debug/error
        	// throw a NullPointerException after this, while isDebugOn() returns false.
        	log.close();
        	log = null;
        }
    }
    
    // * * * Provided Elements from ApplicationGUIFactory interface * * * //
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#getApplicationTypes()
     */
    public String[] getApplicationTypes()
    {
        // Must match the string returned by DataLoggerGUIImpl.getType(), so the GUI built here
        // reports the type this factory was chosen for.
        return new String[] { "CP-LOG" };
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#createCompactApplicationGUI(com.zennotec.cp.app.appmodel.ApplicationService)
     */
    public ApplicationGUI createCompactApplicationGUI(ApplicationService appService)
    {
        // not supported, the logger view has no compact view
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#createApplicationGUI(com.zennotec.cp.app.guimodel.ApplicationContext)
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext)
    {
        // register the application context
        context = appContext;
        
        // The cast assumes the context for "CP-LOG" always carries a DataLoggerApp; any other
        // service type makes this throw ClassCastException. The GUI constructor also needs
        // applicationServiceCreated() to have run first, because it calls the static helpers that
        // read service and localizer.
        return new DataLoggerGUIImpl((DataLoggerApp)appContext.getApplicationService());
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#createApplicationGUI(com.zennotec.cp.app.guimodel.ApplicationContext, int)
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext, int characterType)
    {
        // ignore the characterType and treat it just like for the other createApplicationGUI()
        return createApplicationGUI(appContext);
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#applicationServiceCreated(com.zennotec.cp.app.guimodel.ApplicationContext)
     */
    public void applicationServiceCreated(ApplicationContext appCtx)
    {
        // The static fields set here back every static helper below, so only one data logger
        // service is served at a time; a second call replaces the first.
        context = appCtx;
        service = (DataLoggerApp)appCtx.getApplicationService();
        
        // set the max window size
        service.setWindowSize(KDataLogger.MAX_VALUES);
        
        // getLocalizedString() dereferences this field without a null check, so the GUI must not
        // be built before this line or after applicationServiceDeleting().
        localizer = appCtx.getApplicationService().getLocalizer();
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#applicationServiceDeleting(com.zennotec.cp.app.guimodel.ApplicationContext)
     */
    public void applicationServiceDeleting(ApplicationContext appCtx)
    {
        // After these are cleared, the guarded helpers (update, reset, export, setGUIHandler,
        // getTimeWindow) turn into no-ops or return 0, but getLocalizedString throws a
        // NullPointerException.
        context = null;
        service = null;
        localizer = null;
    }
    
    /**
     * Utility method returning a localized string
     * @param id the ID of the resource
     * @return the localized string
     */
    public static String getLocalizedString(String id)
    {
        // Throws NullPointerException when no application service is registered, since localizer
        // is then null.
        return localizer.getLocalizedProperty(id);
    }
    
    /**
     * Utility method computing and returning a localized string based on
     * a resource property and a number of formatting parameters.
     * 
     * @param id the ID of the resource
     * @param params the parameters to be inserted into the resource
     * @return the localized string
     */
    public static String getLocalizedString(String id, Object[] params)
    {
        // Same precondition as the single-argument variant: localizer must be set.
        return localizer.getLocalizedProperty(id, params);
    }

    /**
     * Requests the data for a channel.
     * Calls the {@link DataLoggerApp} service.
     * @param channelId the channel ID
     */
    public static void updateChannel(int channelId)
    {
        // Silently does nothing when no service is registered.
        if (service != null) service.updateChannel(channelId);
    }
    
    /**
     * Resets the data for a channel.
     * Calls the {@link DataLoggerApp} service.
     * @param channelId the channel ID
     */
    public static void resetChannel(int channelId)
    {
        // Silently does nothing when no service is registered.
        if (service != null) service.resetChannel(channelId);
    }
    
    /**
     * Exports the data for a channel.
     * Calls the {@link DataLoggerApp} service.
     * @param dataLogger the data logger GUI component
     * @param channelId the channel ID
     */
    public static void exportChannel(final KDataLogger dataLogger, final int channelId)
    {
        // Without a context no export dialog can be shown, so the export is dropped entirely.
        if (context != null) {
            InterruptableJob exportJob = new InterruptableJob() {
                // The export cannot be cancelled; interrupt requests are ignored.
                public void interrupt() {}
                public void run() {
                    // service is read again when the job runs, because it may have been cleared by
                    // applicationServiceDeleting() while the wait dialog was pending.
                    if (service != null) service.exportChannel(channelId);
                }};
            // The same text is passed for both description arguments, e.g. "export channel 3" for
            // channel ID 3.
            context.jobWaitDialog(exportJob, 0, 
                    "export channel " + channelId, "export channel " + channelId, dataLogger);
        }
    }
    
    /**
     * Sets the GUI handler for the data logger application service.
     * The handler is used to notify the GUI of updated data.
     * @param dataLoggerGUI the data logger GUI handler
     */
    public static void setGUIHandler(DataLoggerGUI dataLoggerGUI)
    {
        // Passing null detaches the GUI so the service stops notifying a deactivated view.
        if (service != null) service.setGUIHandler(dataLoggerGUI);
    }
    
    /**
     * Gets the time window to be shown in the data logger
     * @return the time window size, or 0 if no service is available
     */
    public static int getTimeWindow()
    {
        // Returns 0 as a fallback when no service is registered; the view passes this value
        // straight into KDataLogger.setTimeWindow().
        return service != null ? service.getTimeWindow() : 0;
    }
}
