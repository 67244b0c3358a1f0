/*
 * Works as an OSGi bundle activator that registers itself as the ApplicationGUIFactory service for
 * the CP-FEED application type while the bundle runs. For each application context it builds
 * either the compact rotating view or the full-page view, chosen by the character type the caller
 * passes.
 */
package com.zennotec.cp.impl.gui.rss;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RSSReaderGUIFactory implements ApplicationGUIFactory,
        BundleActivator {

    protected BundleContext bc;

    private Logger logger;
    private ServiceRegistration servReg;

    @Override
    public void start(BundleContext bc) {
        // The context and logger are set before registering, so both are ready once the service
        // can be looked up.
        this.bc = bc;
        logger = new Logger(bc);
        servReg = bc.registerService(ApplicationGUIFactory.class.getName(),
                this, null);
    }

    @Override
    public void stop(BundleContext bc) {
        // Unregistering first stops new GUI requests before the logger closes; servReg and logger
        // are used without null checks, so stop relies on start having run.
        servReg.unregister();
        logger.close();
        logger = null;
    }

    public String getServicesFilter() {
        return null;
    }

    @Override
    public String[] getApplicationTypes() {
        return new String[] {"CP-FEED"};
    }

    @Override
    public ApplicationGUI createApplicationGUI(
            ApplicationContext appContext, int characterType) {
        // 2 is the compact character type
        if (characterType == 2) {
            return createCompactApplicationGUI(appContext);
        }
        // fall back to normal, default GUI
        return createApplicationGUI(appContext);
    }

    @Override
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext) {
        return new RSSReaderFullGUI(appContext, this);
    }

    private ApplicationGUI createCompactApplicationGUI(
            ApplicationContext appContext) {
        return new RSSReaderCompactGUI(appContext, this);
    }

    @Override
    public void applicationServiceCreated(ApplicationContext appCtx) {
        // nothing to do
    }

    @Override
    public void applicationServiceDeleting(ApplicationContext appCtx) {
        // nothing to do
    }
}
