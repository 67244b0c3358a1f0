/*
 * Tracks the hot-key configuration, firmware handler, Atmel handler and thread pool that match
 * FILTER, and keeps the first service of each kind in a field. DeviceInfoImpl instances, built by
 * createApplicationService with this factory, read those fields through the package getters. On
 * demand it also looks up the KNX physical address and the UPnP friendly name through the bundle
 * context, releasing each lookup before returning. exec runs background jobs on the tracked pool,
 * or on a new thread when no pool is present.
 */
package com.zennotec.cp.impl.app.deviceinfo;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.deviceinfo.DeviceInfo;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class DeviceInfoFactory extends AbstractApplicationFactory implements BundleActivator, ServiceTrackerCustomizer
{
    /**
     * LDAP filter of four alternatives; a CPConfigurable matches only when its appType is
     * CP-SYS-HKEY, while the other three interfaces match on objectClass alone. It is handed out
     * through getServicesFilter.
     */
    private static final String FILTER = 
          "(|"
        +  "(&(objectClass=" + CPConfigurable.class.getName() + ")(appType=CP-SYS-HKEY))" 
        +  "(objectClass=" + FirmwareHandler.class.getName()  + ")"
        +  "(objectClass=" + AtmelHandler.class.getName()     + ")"
        +  "(objectClass=" + ThreadPoolManager.class.getName() + ")"
        + ")";
    
    /**
     * Each of these fields is set in addingService and cleared in removedService, and stays null
     * while no service of its kind is tracked, so every reader must check for null.
     */
    private CPConfigurable hkeyConfig;
    private FirmwareHandler firmwareHandler;
    private AtmelHandler    atmelHandler;
    private ThreadPoolManager  threadPool;

    
    /**
     * Uses the first CPConfigurable reference with appType CP-EIB and returns its PHYSICAL_ADDR
     * property. A missing reference, service, config node or property, or any Throwable, makes it
     * return "1.1.255".
     */
    public String readKnxAddress()
    {
        ServiceReference[] configRefs = null;
        try
        {
            String filter = "(appType=CP-EIB)";
            configRefs = super.bc.getServiceReferences(CPConfigurable.class.getName(), filter);
    
            if(configRefs == null || configRefs.length <= 0) return "1.1.255";
    
            CPConfigurable config = (CPConfigurable) super.bc.getService(configRefs[0]);
            if(config == null) return "1.1.255";

            ConfigNode configNode = config.getConfig();
            if(configNode == null) return "1.1.255";

            String addr = (String)configNode.getProperty("PHYSICAL_ADDR");
            if(addr != null) return addr;
        }
        catch(Throwable e)
        {
            System.out.println("Cannot read PHYSICAL_ADDR " + e);
            e.printStackTrace();
        }
        finally
        {
            // The finally block releases the reference on every path, including the early returns
            // above.
            if(configRefs != null && configRefs.length > 0) super.bc.ungetService(configRefs[0]);
        }
        
        // Use default address
        return "1.1.255";
    }
    
    /**
     * Returns the FRIENDLY_NAME description of the first registered UPnPDevice, with "" as the
     * locale argument. It returns null when no device is registered or when any step throws.
     */
    public String readPanelFriendlyName()
    {
        ServiceReference[] configRefs = null;
        try
        {
            // Takes the friendly name of the first registered UPnP device.
            String filter = null;
            Class upnpDeviceClass = UPnPDevice.class;
            configRefs = super.bc.getServiceReferences(upnpDeviceClass.getName(), filter);
    
            if(configRefs == null || configRefs.length == 0) return null;
    
            UPnPDevice config = (UPnPDevice) super.bc.getService(configRefs[0]);
            Dictionary desc = config.getDescriptions("");
            return (String)desc.get(UPnPDevice.FRIENDLY_NAME);
        }
        catch(Throwable e)
        {
            System.out.println("Cannot read UPnP friendly name " + e);
            e.printStackTrace();
        }
        finally
        {
            if(configRefs != null && configRefs.length > 0) super.bc.ungetService(configRefs[0]);
        }
        
        return null;
    }
    

    public String[] getApplicationTypes()
    {
        return new String[] { DeviceInfo.TYPE };
    }

    public int getInstanceType(String applicationType)
    {
        return 0;
    }

    public ApplicationService createApplicationService(String applicationType, int instanceId)
    {
        // A new instance is built for each call, each bound to this factory so it can reach the
        // tracked services.
        return new DeviceInfoImpl(applicationType, instanceId, this);
    }

    /**
     * Stores the service in every still-empty field whose type it implements, so one object can
     * fill several fields. When it fills none because those kinds are already held, it is released
     * and null is returned, which per ServiceTrackerCustomizer leaves that reference untracked.
     */
    public Object addingService(ServiceReference servRef)
    {
        Object service = super.bc.getService(servRef);
        boolean need = false;
        
        if(service instanceof ThreadPoolManager && threadPool == null)
        {
            threadPool = (ThreadPoolManager) service;
            need = true;
        }

        if(service instanceof FirmwareHandler && firmwareHandler == null)
        {
            firmwareHandler = (FirmwareHandler) service;
            need = true;
        }
        
        if(service instanceof AtmelHandler && atmelHandler == null)
        {
            atmelHandler = (AtmelHandler) service;
            need = true;
        }
        
        if(service instanceof CPConfigurable && hkeyConfig == null)
        {
            hkeyConfig = (CPConfigurable) service;
            need = true;
        }
        
        if(!need) 
        {
            super.bc.ungetService(servRef);
            service = null;
        }
        return service;
    }

    public void modifiedService(ServiceReference servRef, Object service) { }

    /**
     * Matches by identity, so only the held instance clears its field. That field then stays null
     * until another matching service is added.
     */
    public void removedService(ServiceReference servRef, Object service)
    {
        if(service == threadPool)
        {
            threadPool = null;
        }
        
        if(service == firmwareHandler)
        {
            firmwareHandler = null;
        }

        if(service == atmelHandler)
        {
            atmelHandler = null;
        }
        
        if(service == hkeyConfig)
        {
            hkeyConfig = null;
        }
                
        super.bc.ungetService(servRef);
    }

    public String getServicesFilter()
    {
        return FILTER;
    }
    
    /**
     * Package-private accessors used by DeviceInfoImpl. Each returns null while its service is
     * absent.
     */
    FirmwareHandler getFirmwareHandler()
    {
        return firmwareHandler;
    }
    
    AtmelHandler getAtmelHandler()
    {
        return atmelHandler;
    }
        
    CPConfigurable getHotKeyConfig()
    {
        return hkeyConfig;
    }

    /**
     * Runs the job in the thread pool, or in a new thread if no pool is available.
     */
    public void exec(Runnable job, String threadName) 
    {
        // With a pool, the job starts whenever the pool schedules it; without one, it starts at
        // once on its own thread named threadName.
        if (threadPool!=null) {
            threadPool.execute(job, threadName);
        } else {
            new Thread(job, threadName).start();
        }
    }
}
