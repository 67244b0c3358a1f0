package com.zennotec.cp.impl.gui.philipshue;

import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.app.philipshue.PhilipsHueBridgeApp;
import com.zennotec.cp.app.philipshue.SearchResultHandler;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.impl.gui.philipshue.settings.PHBSettings;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The <code>ServiceWrapper</code> provides access to the following services:
 * <ul>
 * <li>The {@link ThreadPoolManager} implementation</li>
 * <li>The contributed Philips Hue Bridge App instance (with the help of the {@link PhilipsHueBridgeGUIFactory})</li>
 * </ul>
 */
public class ServiceWrapper implements ServiceTrackerCustomizer {

    /**
     * Tracks only ThreadPoolManager services, and asyncExec falls back to a plain Thread while
     * none is tracked.
     */
    private static final String FILTER =
            "(objectClass=" + ThreadPoolManager.class.getName() + ')'; //$NON-NLS-1$
    
    /**
     * The service tracker
     */
    private ServiceTracker tracker;
    
    /**
     * The bc
     */
    private BundleContext context;
    
    /**
     * The service registration for the SingleEntry objects.
     */
    private ServiceRegistration phbSettingsReg;
    
    /**
     * The thread pool manager
     */
    private ThreadPoolManager threadPoolManager;
    
    /**
     * The Philips Hue Bridge app.
     */
    private PhilipsHueBridgeApp philipsHueBridgeApp;
    
    private ApplicationContext ctx;
    
    ServiceWrapper(BundleContext context) {
        this.context = context;
        try {
            // If the filter is rejected, tracker stays null, close skips it, and no thread pool is
            // ever picked up.
            this.tracker = new ServiceTracker(context, context.createFilter(FILTER), this);
            this.tracker.open();
        } catch (InvalidSyntaxException e) {
            Logger.error("", e); //$NON-NLS-1$
        }
    }
    
    void close() {
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        // Closing also removes the settings page so it does not outlive the bundle.
        unregisterSettingsPages();
    }
    
    /**
     * A null app unregisters the settings page, and a non-null app re-registers it with a fresh
     * PHBSettings.
     */
    public void setPhilipsHueBridgeApp(PhilipsHueBridgeApp philipsHueBridgeApp, ApplicationContext ctx) {
        this.philipsHueBridgeApp = philipsHueBridgeApp;
        this.ctx = ctx;    
        if (philipsHueBridgeApp != null) {
            registerSettingsPages();
        } else {
            unregisterSettingsPages();
        }
    }

    /**
     * Registers the available <code>SingleEntry</code>s in the OSGi service registry.
     */
    private void registerSettingsPages() {
        // Unregisters first so that repeated calls never leave two SingleEntry registrations
        // behind.
        unregisterSettingsPages();
        
        phbSettingsReg = context.registerService(SingleEntry.class.getName(),
                new PHBSettings(this), null);
    }

    /**
     * Unregisters all services that were automatically registered.
     */
    private void unregisterSettingsPages() {
        if (phbSettingsReg != null) {
            phbSettingsReg.unregister();
            phbSettingsReg = null;
        }
    }
    
    public Object addingService(ServiceReference reference) {
        Object service = context.getService(reference);

        // When more than one pool manager is tracked, the last one added wins, and removing any of
        // them clears the field.
        if (service instanceof ThreadPoolManager) {
            threadPoolManager = (ThreadPoolManager) service;
        }
        return service;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
        if (service instanceof ThreadPoolManager) {
            threadPoolManager = null;
        }
    }
    
    // Usage functions
    
    private PhilipsHueBridgeApp getPhilipsHueBridgeApp() {
        // Reads the field once into a local so a concurrent reset to null cannot slip in between
        // the check and the return.
        PhilipsHueBridgeApp philipsApp = philipsHueBridgeApp;
        if (philipsApp == null) {
            throw new IllegalStateException("Philips Hue Bridge is null!");
        }
        return philipsApp;
    }
    
    public String getResource(String key) {
        return getResource(key, null);
    }
    
    /**
     * Throws NullPointerException if no application context is set, for example after
     * applicationServiceDeleting.
     */
    public String getResource(String key, Object[] params) {
        return ctx.getApplicationService().getLocalizer().getLocalizedProperty(key, params);
    }
    
    public PhilipsHueBridge[] getConfiguredBridges() {
        return getPhilipsHueBridgeApp().getConfiguredBridges();
    }
    
    public void overwriteBridge(PhilipsHueBridge oldBridge, PhilipsHueBridge newBridge) {
        getPhilipsHueBridgeApp().overwriteBridge(oldBridge, newBridge);
    }
    
    public void doManualBridgeSearch(final SearchResultHandler handler) {
        executeLongJob(new Runnable() {
            public void run() {
                try {
                    // The app is looked up inside the job, so an IllegalStateException raised
                    // there is logged rather than thrown to the caller.
                    getPhilipsHueBridgeApp().performManualBridgeSearch(handler);
                } catch (Exception e) {
                    Logger.error("", e); //$NON-NLS-1$
                }
            }
        }, "Manual bridge search"); //$NON-NLS-1$
    }
    
    /**
     * Executes the specified {@link Runnable} from outside the GUI thread.
     * Note: the GUI thread will be blocked until the work is done and shows a
     * message to the user. Without an application context the work is
     * executed asynchronously.
     * 
     * @param toRun
     *            The work to execute
     * @param name
     *            the name of the job
     */
    public void executeLongJob(final Runnable toRun, String name) {
        // Copies ctx into a local so that a concurrent clear cannot null it between the check and
        // the call.
        ApplicationContext ctx = this.ctx;
        if (ctx != null) {
            // The value 100 and the name, used for both the job name and the message, are passed
            // straight to the context's wait dialog.
            ctx.jobWaitDialog(new InterruptableJob() {
                public void run() {
                    toRun.run();
                }

                // The job cannot be interrupted, so the dialog waits until toRun returns.
                public void interrupt() {
                }
            }, 100, name, name);
        } else {
            asyncExec(toRun, name);
        }
    }
    
    /**
     * This method will execute the given <code>Runnable</code> using the
     * ThreadPoolManager, or in a new thread if none is available.
     * 
     * @param toRun
     *            the <code>Runnable</code> to execute
     * @param name
     *            the name of the <code>Runnable</code>
     */
    public void asyncExec(Runnable toRun, String name) {
        ThreadPoolManager manager = threadPoolManager;
        if (manager != null) {
            manager.execute(toRun, name);
        } else {
            new Thread(toRun, name).start();
        }
    }
    
}
