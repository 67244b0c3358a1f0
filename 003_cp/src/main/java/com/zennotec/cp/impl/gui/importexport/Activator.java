/*
 * OSGi bundle entry point that registers itself as the GUI factory for the import and export
 * application types, and builds a GUIImpl for each context it is handed. start must run first,
 * because it keeps the bundle context in a static field. The static getFSMountManager and
 * getFileBrowser lookups need that context, so calling them before start fails on a null context.
 */
package com.zennotec.cp.impl.gui.importexport;

import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowserFactory;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class Activator implements ApplicationGUIFactory, BundleActivator {

    private ServiceRegistration sReg;
    private static BundleContext bc;
    
    public void start(BundleContext bc) throws Exception {
        Activator.bc = bc;
        sReg = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
    }

    public void stop(BundleContext bc) throws Exception {
        sReg.unregister();
    }

    /**
     * Looks up the firmware handler service and asks it for the mount manager. Returns null when
     * no such service is registered.
     */
    public static FSMountManager getFSMountManager() {
        ServiceReference sRef = bc.getServiceReference(FirmwareHandler.class.getName());
        if (sRef != null) {
            FirmwareHandler fh = (FirmwareHandler)bc.getService(sRef);
            bc.ungetService(sRef);
            return fh.getFSMountManager();
        }
        return null;
    }

    /**
     * Same lookup pattern for the file browser factory, which builds a browser for the given type,
     * such as "CP-EXPORT". Returns null when the factory is not registered.
     */
    public static FileBrowser getFileBrowser(String appType) {
        ServiceReference sRef = bc.getServiceReference(FileBrowserFactory.class.getName());
        if (sRef != null) {          
            FileBrowserFactory fbf = (FileBrowserFactory)bc.getService(sRef);
            bc.ungetService(sRef);
            return fbf.getFileBrowser(appType);
        }
        return null;
    }

    public String[] getApplicationTypes() {
        return new String[]{"CP-IMPORT", "CP-EXPORT"};
    }

    public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
        return new GUIImpl(ctx);
    }

    /**
     * characterType is ignored, so both overloads give the same GUI.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType) {
        return createApplicationGUI(ctx);
    }

    public void applicationServiceCreated(ApplicationContext appCtx) {
    }

    public void applicationServiceDeleting(ApplicationContext appCtx) {
    }
}
