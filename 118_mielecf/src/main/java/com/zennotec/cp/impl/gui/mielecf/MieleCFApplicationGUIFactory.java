/*
 * Acts as the bundle activator and as the registered ApplicationGUIFactory for the CP-MIELE
 * application type. start() builds the Logger and the settings provider, then opens a
 * ServiceTracker. Its callbacks keep the first MieleGateway and SystemNotifications services and
 * hand them to the settings provider. createApplicationGUI builds a MieleControlFrameGUI only for
 * CP-MIELE services, and the created and deleting callbacks add and remove control frames in the
 * settings. stop() unregisters the factory, closes the tracker, then releases the Logger and
 * settings.
 */
package com.zennotec.cp.impl.gui.mielecf;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.impl.gui.mielecf.settings.MieleSettingsProvider;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.mielegw.MieleGateway;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class MieleCFApplicationGUIFactory implements 
        ApplicationGUIFactory, BundleActivator, ServiceTrackerCustomizer
{
    protected BundleContext bc;

    private ServiceTracker tracker;

    private MieleGateway mieleGateway;
    private SystemNotifications sysNotifications;

    private ServiceRegistration servReg;

    private Logger logger = null;
                        
    private MieleSettingsProvider settings;
        
    public void start(BundleContext bc) {
                
        this.bc = bc;
        
        logger = new Logger(bc);
        
        settings = new MieleSettingsProvider(bc);
                
        // getServicesFilter() always returns a string here, so the tracker is always created. A
        // filter syntax error only prints a trace and leaves tracker null, which is why stop()
        // checks it.
        if (getServicesFilter() != null) {
            
            try {
                tracker = new ServiceTracker(
                    bc, 
                    bc.createFilter(getServicesFilter()), 
                    this);
                tracker.open();
            }
            catch (InvalidSyntaxException e) {
                e.printStackTrace();
            }
        }     
        
        // Registered last, so the settings provider and tracker already exist before any caller
        // can reach this factory.
        servReg = bc.registerService(ApplicationGUIFactory.class.getName(),
            this, null);
        
    }

    
    public void stop(BundleContext bc) {
        
        servReg.unregister();
        
        if (tracker != null) {
            tracker.close();
        }
        
        // Closing the Logger clears the static log that every static Logger method relies on.
        logger.close();
        
        if (settings != null) {
            settings.close();
            settings = null;
        }
    }
        
    public String getServicesFilter() {
        // Matches either service type, e.g.
        // (|(objectClass=...MieleGateway)(objectClass=...SystemNotifications)).
        // Constants.OBJECTCLASS is the same "objectClass" key.
        return "(|(objectClass=" + MieleGateway.class.getName() +
            ")(" + Constants.OBJECTCLASS + "=" + 
            SystemNotifications.class.getName() + "))";
    }

        
    public Object addingService(ServiceReference servRef) {
                
        Object service = bc.getService(servRef);
        
        boolean needed = false;
        
        // Only the first service of each type is kept. Any later gateway or notifications service
        // is released with ungetService and null is returned, so the tracker does not track it.
        if (service instanceof MieleGateway && mieleGateway == null) {
            mieleGateway = (MieleGateway) service;
            settings.setMieleGateway(mieleGateway);
            needed = true;
        }
        
        if (service instanceof SystemNotifications && sysNotifications == null) {
            sysNotifications = (SystemNotifications) service;
            settings.setSystemNotifications(sysNotifications);
            needed = true;
        }        
        
        if (!needed) {
            bc.ungetService(servRef);
            service = null;
        }
        
        return service;
    }
  
    public void modifiedService(ServiceReference servRef, Object service) {
    }

  
    public void removedService(ServiceReference servRef, Object service) {

        // Compares by identity against the held references. A service for which addingService
        // returned null is not tracked, so it never arrives here.
        if (service == mieleGateway) {
            mieleGateway = null;
            settings.setMieleGateway(null);
        }

        if (service == sysNotifications) {
            sysNotifications = null;
            settings.setSystemNotifications(null);
        }        
        
        bc.ungetService(servRef);
    }
    
    public SystemNotifications getSystemNotifications() {
        return sysNotifications;
    }
    
    public String[] getApplicationTypes() {
        return new String[] { "CP-MIELE" };
    }
    
    /**
     * characterType is ignored, so both overloads build the same GUI.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext,
        int characterType)
    {
        return createApplicationGUI(appContext);
    }
        
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext)
    {
        // Reads the type from the application service cast to DefaultCPConfigurable; any type
        // other than CP-MIELE yields null.
        String applicationType = ((DefaultCPConfigurable)
                appContext.getApplicationService()).getType();
        
        if("CP-MIELE".equals(applicationType)) {
            return new MieleControlFrameGUI(appContext, this);
        }

        return null;
    }

    
    public void applicationServiceCreated(ApplicationContext appCtx) {
        settings.addMieleControlFrame(appCtx);
    }

    
    public void applicationServiceDeleting(ApplicationContext appCtx) {
        settings.removeMieleControlFrame(appCtx);
    }
}
