/*
 * Registers itself as an ApplicationGUIFactory service for the single application type
 * "CP-PHILIPSH". When told that an application service was created, it hands a PhilipsHueBridgeApp
 * and its context to the shared ServiceWrapper, and it clears them again on deletion. It builds no
 * GUI of its own, because both createApplicationGUI variants return null. init must run before
 * close has a registration to withdraw.
 */
package com.zennotec.cp.impl.gui.philipshue;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.philipshue.PhilipsHueBridgeApp;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class PhilipsHueBridgeGUIFactory implements ApplicationGUIFactory {

    private static final String[] APP_TYPES = new String[] { "CP-PHILIPSH" };
    
    private BundleContext bc = null;
    private ServiceRegistration reg;
    private ServiceWrapper serviceWrapper;

    public PhilipsHueBridgeGUIFactory(BundleContext bc, ServiceWrapper serviceWrapper) {
        this.bc = bc;
        this.serviceWrapper = serviceWrapper;
    }

    protected void init() {
        // Registered with no properties; the returned registration is kept so that close can
        // unregister it.
        reg = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
    }

    protected void close() {
        if (reg != null) {
            reg.unregister();
            reg = null;
        }
    }

    public String[] getApplicationTypes() {
        return APP_TYPES;
    }

    public void applicationServiceCreated(ApplicationContext ctx) {
        ApplicationService appService = ctx.getApplicationService();
        // Services of other types are ignored, so the wrapper keeps whatever app it already held.
        if (appService instanceof PhilipsHueBridgeApp) {
            serviceWrapper.setPhilipsHueBridgeApp((PhilipsHueBridgeApp) appService, ctx);
        }
    }

    public void applicationServiceDeleting(ApplicationContext ctx) {
        // Clears the app whichever service is being deleted, and the wrapper then also unregisters
        // its settings page.
        serviceWrapper.setPhilipsHueBridgeApp(null, null);
    }

    public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
        return null;
    }

    public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType) {
        return null;
    }
    
}
