/*
 * Connects the fault-alarm GUI to the OSGi framework and the application model. On start it keeps
 * the bundle context in a static field, opens a tracker for the NotificationCenter service and
 * publishes itself as an ApplicationGUIFactory. When the application service is created it builds
 * a FAMFeedbackGUIImpl, which registers a notification category and is handed to the
 * FAMApplication; GUI creation is then delegated to that feedback object. The static context also
 * lets GUI code look up a Timer service while the bundle is active.
 */
package com.zennotec.cp.impl.gui.faultalarm;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.faultalarm.FAMApplication;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements ApplicationGUIFactory, BundleActivator, ServiceTrackerCustomizer {
    /**
     * An OR filter with a single term, so the tracker sees only NotificationCenter registrations.
     */
    private static final String FILTER = "(|(objectClass="  + NotificationCenter.class.getName() + "))";
    private ServiceRegistration factoryReg;
    private FAMFeedbackGUIImpl applicationFeedback;
    /**
     * Static so that getTimer can reach the framework from GUI code; it is set in start and
     * cleared in stop, so getTimer works only between the two.
     */
    private static BundleContext bc;

    private ServiceTracker tracker;
    private NotificationCenter notificationCenter;

    public void start(BundleContext bc) throws Exception {
        Activator.bc = bc;
        tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
        // Opening the tracker calls addingService for matching services already registered, so
        // notificationCenter can be set before the factory is published.
        tracker.open();
        factoryReg = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
    }

    public void stop(BundleContext bc) throws Exception {
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        if (factoryReg != null) {
            factoryReg.unregister();
            factoryReg = null;
        }
        applicationFeedback = null;
        Activator.bc = null;
    }


    /**
     * Only the first NotificationCenter is kept; any other service is released and null is
     * returned, which tells the tracker not to track it.
     */
    public Object addingService(ServiceReference reference) {
        Object service = bc.getService(reference);
        boolean needed = false;
        if (service instanceof NotificationCenter && notificationCenter == null) {
            notificationCenter = (NotificationCenter) service;
            needed = true;
        }
        if (!needed) {
            bc.ungetService(reference);
            service = null;
        }
        return service;
    }

    /**
     * The category is removed from the departing center while the field still refers to it, and
     * only then is the field cleared.
     */
    public void removedService(ServiceReference reference, Object service) {
        if (service instanceof NotificationCenter) {
            if (applicationFeedback != null) {
                applicationFeedback.removeCategory(notificationCenter);
            }
            notificationCenter = null;
        }
        bc.ungetService(reference);
    }

    public void modifiedService(ServiceReference reference, Object service) {}

    public String[] getApplicationTypes() {
        return new String[]{"CP-MSGCNTR"};
    }

    /**
     * Needs applicationServiceCreated to have run first, because the feedback object builds the
     * GUI and remembers it for later refreshes.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
        return applicationFeedback.createApplicationGUI();
    }

    /**
     * The character type is ignored.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType) {
        return createApplicationGUI(ctx);
    }


    /**
     * Order matters: activatedService stores the context and registers the notification category
     * before the application can start sending feedback.
     */
    public void applicationServiceCreated(ApplicationContext appCtx) {
        ApplicationService app = appCtx.getApplicationService();
        applicationFeedback = new FAMFeedbackGUIImpl(this, app.getLocalizer());
        applicationFeedback.activatedService(appCtx);
        ((FAMApplication)app).setApplicationFeedback(applicationFeedback);
    }

    /**
     * The category is removed and the feedback object dropped before the application loses its
     * feedback reference.
     */
    public void applicationServiceDeleting(ApplicationContext appCtx) {
        applicationFeedback.deactivatedService();
        applicationFeedback = null;
        ((FAMApplication)appCtx.getApplicationService()).setApplicationFeedback(null);
    }

    public NotificationCenter getNotificationCenter() {
        return notificationCenter;
    }

    /**
     * Looks the Timer up on every call and returns null when none is registered; guiJob then
     * applies pending messages at once instead.
     */
    static Timer getTimer() {
        ServiceReference refs = bc.getServiceReference(Timer.class.getName());
        if (refs != null) {
            Timer t = (Timer) bc.getService(refs);
            bc.ungetService(refs);
            return t;
        }
        return null;
    }


}
