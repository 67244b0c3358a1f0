/*
 * Registers itself in OSGi as the GUI factory for the "CP-RTC" application type, and tracks
 * SystemSettings services into a static field. For each application service created, it keeps an
 * RTCSettings object keyed by that service, and closes it when the service is deleted or the
 * bundle stops. The first service whose INTERNAL_RTC flag is true becomes the status bar service.
 * Its RTCController is built once on the Qt thread with character type -1, and
 * createApplicationGUI hands that same controller back for the service, while any other service
 * gets a new controller. start must run first, since it sets the bundle context, tracker and
 * logger that later calls use.
 */
package com.zennotec.cp.impl.gui.rtc3;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.rtc3.RTCApplication;
import com.zennotec.cp.impl.gui.rtc3.settings.RTCSettings;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.trolltech.qt.core.QCoreApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * <code>Activator</code> is the
 * <code>BundleActivator</code> implementation for the RTC GUI bundle.
 * This class implements the
 * <code>ApplicationGUIFactory</code>. A reference to this service is put into the service repository.
 * 
 */
public class Activator implements BundleActivator, ApplicationGUIFactory, ServiceTrackerCustomizer {
    
    private final static String[] APPLICATION_TYPES = {"CP-RTC"};
    private ServiceRegistration factoryRegistration;
    private Logger logger;
    private ServiceTracker tracker;
    /**
     * Maps each ApplicationService to its RTCSettings; it stays null until the first
     * applicationServiceCreated call creates it.
     */
    private Map rtcSettings;
    BundleContext bc;
    private ApplicationService statusBarRTCService;
    RTCController statusBarRTCController;    
    /**
     * Static and written only by the tracker callbacks below; it is null whenever no
     * SystemSettings service is being tracked.
     */
    static SystemSettings sysSettings = null;
    
    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bc) throws Exception {        
        // Set before the tracker opens, because open may call addingService at once for services
        // already registered, and addingService reads bc.
        this.bc = bc;
        // The tracker reports SystemSettings services through this object's addingService and
        // removedService.
        tracker = new ServiceTracker(bc, 
            SystemSettings.class.getName(), 
            this);
        tracker.open();
        logger = new Logger(bc);
        // Registered last, so the factory becomes visible only after the tracker and logger exist.
        factoryRegistration = bc.registerService(
            ApplicationGUIFactory.class.getName(), 
            this, 
            null);
    }
    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bc) throws Exception {
        factoryRegistration.unregister();
        if (rtcSettings != null) {
            Iterator rtcServices = rtcSettings.keySet().iterator();
            while (rtcServices.hasNext()) {
                // Each key's value is looked up and closed; null values are skipped.
                RTCSettings settings = (RTCSettings)rtcSettings.get(rtcServices.next());
                if (settings != null) {
                    settings.close();
                }
            }
            // Emptying the map after closing keeps the closed settings from being closed a second
            // time by a later applicationServiceDeleting.
            rtcSettings.clear();
        }
        logger.close();
        logger = null;
        tracker.close();
    }
    
    public String[] getApplicationTypes() {
        return APPLICATION_TYPES;
    }
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
        // This overload builds nothing; controllers come only from the overload that takes a
        // character type.
        return null;
    }
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType) {
        ApplicationService applicationService = ctx.getApplicationService();
        
        // special status bar RTCController object exists?
        if (applicationService.equals(statusBarRTCService)) {
            // The status bar service reuses its single controller and only updates the character
            // type, so a call with type 2 retypes that shared controller.
            statusBarRTCController.setCharacterType(characterType);
            return statusBarRTCController;
        }
        // The casts require the service to be both an RTCApplication and a DefaultCPConfigurable,
        // or a ClassCastException is thrown.
        return new RTCController(bc, (RTCApplication)applicationService, ((DefaultCPConfigurable)applicationService).getInstanceId(), characterType);
    }
    public void applicationServiceCreated(ApplicationContext appCtx) {
        final ApplicationService service = appCtx.getApplicationService();
        // Only the first flagged service is taken, so a second flagged service created while one
        // is held is treated as an ordinary service.
        if ((statusBarRTCService == null) && hasStatusBar(service)) {
            
            // this is the status bar RTC service
            statusBarRTCService = service;
            
            // ensure the RTC GUI implementation object is created in the QT thread.            
            QCoreApplication.invokeAndWait(new QTRunnable() {
                public void safeRun() {
                    statusBarRTCController = new RTCController(bc, (RTCApplication)service, ((DefaultCPConfigurable)service).getInstanceId(), -1);
                }
            });
        }
        if (rtcSettings == null) {
            rtcSettings = new HashMap();
        }
        // Every created service, status bar or not, gets its own settings entry keyed by the
        // service.
        rtcSettings.put(service, new RTCSettings(bc, service));
    }
    public void applicationServiceDeleting(ApplicationContext appCtx) {
        ApplicationService service = appCtx.getApplicationService();
        // Clearing both fields lets a later flagged service become the status bar service.
        if (service.equals(statusBarRTCService)) {
            statusBarRTCService = null;
            statusBarRTCController = null;
        }
        if (rtcSettings != null) {
            RTCSettings settings = (RTCSettings)rtcSettings.remove(service);
            if (settings != null) {
                settings.close();
            }
        }
    }
    private static boolean hasStatusBar(ApplicationService service) {
        // A missing INTERNAL_RTC entry counts as false.
        return ((DefaultCPConfigurable)service).getBoolean("INTERNAL_RTC",false);
    }    
    public Object addingService(ServiceReference ref) {
        Object service = bc.getService(ref);
        if (service instanceof SystemSettings) {
            sysSettings = (SystemSettings)service;
        }
        // The service is returned even when it is not a SystemSettings, so the tracker still
        // tracks it.
        return service;
    }
    public void modifiedService(ServiceReference ref, Object service) {}
    public void removedService(ServiceReference ref, Object service) {
        if (service instanceof SystemSettings) {
            sysSettings = null;
        }    
    }
}
