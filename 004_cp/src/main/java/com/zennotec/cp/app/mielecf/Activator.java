/*
 * Plugs the Miele control frame into the application model: on start it fetches the gateway and
 * resource provider, tracks timer, thread pool and XML parser services, creates the HomebusControl
 * shared by the appliance wrappers, and registers itself as a MieleListener. Gateway callbacks go
 * to HomebusControl and, while the gateway reports a configuration, to a MieleSettingsProvider.
 * Each wrapper is added to HomebusControl, and createApplication builds the control frame from the
 * control HomebusControl returns for that instance id. stop undoes start.
 */
package com.zennotec.cp.app.mielecf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.mielecf.app.MieleApplianceCF;
import com.zennotec.cp.app.mielecf.app.MieleApplianceWrapper;
import com.zennotec.cp.app.mielecf.app.MieleSettingsProvider;
import com.zennotec.cp.app.mielecf.logic.HomebusControl;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.MieleGateway;
import com.zennotec.cp.sys.mielegw.MieleListener;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer, MieleListener
{
    /**
     * The only application type this factory handles; createApplication returns null for any other
     * type.
     */
    private static String APPLICATION_TYPE = "CP-MIELE";
    
    private BundleContext bc;
    private HomebusControl homebusControl;
    private SAXParserFactory parserFactory;
    private Timer timer;
    private ThreadPoolManager tpManager;
    private ServiceTracker tracker = null;
    private Logger logger;
    private MieleSettingsProvider settingsProvider;
    private ServiceRegistration listenerReg;

    private static ResourceProvider resProvider;
    public static MieleGateway mieleGateway;
    /**
     * Resource types handed to KApplication.getLocalizedProperty by localizeText.
     */
    private static String[] resTypes = new String[] {
            "CP-MIELE-GW", 
            "CP-SHELL"
    };
 
    /**
     * LDAP OR filter, so one tracker reports a service registered under any of the three class
     * names; addingService then sorts them with instanceof.
     */
    public static final String FILTER = 
        "(|" + 
            "(objectClass=" + Timer.class.getName() + ")" +
            "(objectClass=" + ThreadPoolManager.class.getName() + ")" +
            "(objectClass=" + SAXParserFactory.class.getName() + ")" +
        ")";
    
    
    public void start(BundleContext bc)
    {
        this.bc = bc;
        
        // Gateway and resource provider are fetched once here, not tracked; mieleGateway is read
        // at the end of start and resProvider backs the static localizeText.
        ServiceReference sRef = bc.getServiceReference(MieleGateway.class.getName());
        mieleGateway = (MieleGateway)bc.getService(sRef);
        
        sRef = bc.getServiceReference(ResourceProvider.class.getName());
        resProvider = (ResourceProvider) bc.getService(sRef);
        
        
        logger = new Logger(bc);
        try
        {
            tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            tracker.open();
        }
        catch (InvalidSyntaxException e)
        {
            // should not occur
            e.printStackTrace();
        }
        // Created before super.init and the listener registration, so the factory calls and
        // gateway callbacks that follow find it in place.
        homebusControl = new HomebusControl();
        super.init(bc);
        
        listenerReg = bc.registerService(MieleListener.class.getName(), this, null);
        // Reads the gateway's current state, so a configuration that existed before the listener
        // was registered still creates the settings provider.
        setGatewayConfiguration(mieleGateway.hasGatewayConfiguration());
    }

    public void stop(BundleContext bc)
    {
        // Each field is nulled after release, so the gateway callbacks, which check for null, stop
        // forwarding.
        super.destroy(bc);
        if (listenerReg != null)
        {
            listenerReg.unregister();
            listenerReg = null;
        }
        if (tracker != null)
        {
            tracker.close();
            tracker = null;
        }
        if (logger != null)
        {
            logger.close();
            logger = null;
        }
        // The settings provider is stopped before homebusControl is disposed.
        removeSettingsProvider();
        if (homebusControl != null)
        {
            homebusControl.dispose();
            homebusControl = null;
        }
    }

    /**
     * Calls bundleStop before dropping the reference; does nothing when no provider exists.
     */
    private void removeSettingsProvider()
    {
        if (settingsProvider != null)
        {
            settingsProvider.bundleStop();
            settingsProvider = null;
        }
    }
    
    public String[] getApplicationTypes()
    {
        return new String[] {APPLICATION_TYPE};
    }

    public KApplication createApplication(String applicationType, int instanceId)
    {
        if (APPLICATION_TYPE.equals(applicationType))
        {
            MieleApplianceWrapper app = homebusControl.getApplianceControl(instanceId);
            return new MieleApplianceCF(applicationType, instanceId, app);
        }
        return null;
    }

    public ApplicationWrapper createApplicationWrapper(String applicationType, int instanceId)
    {
        // Each wrapper is added to the shared HomebusControl, which createApplication then queries
        // by instanceId.
        MieleApplianceWrapper app = new MieleApplianceWrapper(this, applicationType, instanceId, 
                homebusControl); 
        homebusControl.addApplianceControl(app);
        return app;
    }

    public Timer getTimerService()
    {
        return timer;
    }

    public ThreadPoolManager getTPManager()
    {
        return tpManager;
    }

    public SAXParserFactory getParserFactory()
    {
        return parserFactory;
    }

    /**
     * Static so other classes can localize text; it relies on resProvider, which is set in start.
     */
    public static String localizeText(String resourceKey, Object[] params)
    {
        return KApplication.getLocalizedProperty(resourceKey, params, resProvider, resTypes);
    }

    public Object addingService(ServiceReference ref)
    {
        // Returning the service keeps the tracker following it and passes it back to
        // removedService later. Until a matching service appears, the field stays null and its
        // getter returns null.
        Object service = bc.getService(ref);
        if (service instanceof SAXParserFactory)
        {
            parserFactory = (SAXParserFactory)service;
            return service;
        }
        else 
        if (service instanceof Timer)
        {
            timer = (Timer)service;
            return service;
        }
        else 
        if (service instanceof ThreadPoolManager)
        {
            tpManager = (ThreadPoolManager)service;
        }
        return null;
    }

    public void modifiedService(ServiceReference ref, Object service)
    {
    }

    /**
     * Clears the cached field whose type matches the departing service.
     */
    public void removedService(ServiceReference ref, Object service)
    {
        if (service instanceof SAXParserFactory)
        {
            parserFactory = null;
        }
        else 
        if (service instanceof Timer)
        {
            timer = null;
        }
        else 
        if (service instanceof ThreadPoolManager)
        {
            tpManager = null;
        }
    }

    public void devicesUpdated(HomebusDevice[] devices)
    {
        // Each field is read once into a local, so a stop on another thread that nulls it between
        // the check and the call cannot cause a NullPointerException.
        HomebusControl control = homebusControl;
        if (control != null)
        {
            control.devicesUpdated(devices);
        }
        MieleSettingsProvider settings = settingsProvider;
        if (settings != null)
        {
            settings.devicesUpdated(devices);
        }
    }
    
    public void deviceUpdated(HomebusDevice device) 
    {
        HomebusControl control = homebusControl;
        if (control != null)
        {
            control.deviceUpdated(device);
        }
        MieleSettingsProvider settings = settingsProvider;
        if (settings != null)
        {
            settings.deviceUpdated(device);
        }
    }

    public void populateError(String error) 
    {
        HomebusControl control = homebusControl;
        if (control != null)
        {
            control.populateError(error);
        }
    }

    public void setGatewayConfiguration(boolean hasConfiguration) 
    {
        // Repeated true calls keep the existing provider. A false call stops it through
        // removeSettingsProvider, so a later true creates a new one.
        if (hasConfiguration)
        {
            if (settingsProvider == null)
            {
                settingsProvider = new MieleSettingsProvider(bc);
            }
        }
        else
        {
            removeSettingsProvider();
        }
    }
}
