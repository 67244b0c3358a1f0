package com.zennotec.cp.impl.gui.stimer;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The GUI factory for the Short Timer.
 */
public class Activator implements BundleActivator, ApplicationGUIFactory
    {

    /**
     * Program types handled by this factory.
     */
    public static final String[] APP_TYPES = new String[] {"CP-SRTTMR"};

    private ServiceRegistration serviceRegistration;
    private Logger logger;
    private BundleContext bc;

    private TimerFinishedListenerImpl timerFinishedListener;

    /**
     * Framework method to start the bundle.
     *
     * @param bc
     *            The context provided to this bundle by the OSGi framework.
     */
    public void start(BundleContext bc) throws Exception
        {
        // The context is kept so applicationServiceCreated can later register the timer-finished
        // listener with it.
        this.bc = bc;
        // Logger replaces a static log, so every Logger call after this goes to the log tied to
        // this context.
        logger = new Logger(bc);
        // Registered under the factory interface name with no properties; the handle is kept so
        // stop can unregister it.
        serviceRegistration = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
        }

    /**
     * Framework method to stop the bundle.
     *
     * @param bc
     *            The context provided to this bundle by the OSGi framework.
     */
    public void stop(BundleContext bc) throws Exception
        {
        // Unregistering first stops new GUIs from being requested while the listener is being
        // closed.
        serviceRegistration.unregister();
        serviceRegistration = null;

        // The listener exists only between applicationServiceCreated and
        // applicationServiceDeleting, so it may already be gone.
        if (timerFinishedListener != null)
            {
            timerFinishedListener.close();
            timerFinishedListener = null;
            }
        }

    /**
     * Provides the program types supported by this factory.
     *
     * @return The program types supported by this factory.
     */
    public String[] getApplicationTypes()
        {
        return APP_TYPES;
        }

    /**
     * Creates an ApplicationGUI instance for the specified program.
     *
     * @param ctx
     *            the program context object.
     * @return The ApplicationGUI instance for the specified program.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx)
        {
        return new ShortTimerGUI(ctx);
        }

    /**
     * Creates an ApplicationGUI instance for the specified program. The character type is ignored.
     *
     * @param ctx
     *            the program context object.
     * @param characterType
     *            the character type.
     * @return The ApplicationGUI instance for the specified program.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType)
        {
        return createApplicationGUI(ctx);
        }

    /**
     * Notification that the ShortTimerService has been created. Start listening for TimerFinished
     * events.
     *
     * @param appCtx
     *            the ApplicationContext.
     */
    public void applicationServiceCreated(ApplicationContext appCtx)
        {
        // A second call replaces the field without closing the earlier listener, whose
        // registration then stays active.
        timerFinishedListener = new TimerFinishedListenerImpl(bc, appCtx.getApplicationService());
        }

    /**
     * Notification that the ShortTimerService is being deleted. Stop listening for TimerFinished
     * events.
     *
     * @param appCtx
     *            the ApplicationContext.
     */
    public void applicationServiceDeleting(ApplicationContext appCtx)
        {
        // Guard makes a repeated deleting notification, or one after stop, a no-op.
        if (timerFinishedListener != null)
            {
            timerFinishedListener.close();
            timerFinishedListener = null;
            }
        }

    }
