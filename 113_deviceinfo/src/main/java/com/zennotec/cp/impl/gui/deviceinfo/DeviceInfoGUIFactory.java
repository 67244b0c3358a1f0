/*
 * Acts as the OSGi bundle activator: on start it registers itself as an ApplicationGUIFactory
 * service, and on stop it unregisters that registration. The framework then uses it to build a new
 * DeviceInfoGUI for the single application type it advertises. Both createApplicationGUI variants
 * end in the one-argument form, so the character type has no effect. The service lifecycle
 * callbacks are accepted and do nothing.
 */
package com.zennotec.cp.impl.gui.deviceinfo;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The factory for creating the Device information GUI.
 * 
 */
public class DeviceInfoGUIFactory implements ApplicationGUIFactory, BundleActivator
{
    
    /**
     * Holds the bundle context handed to start.
     */
    protected BundleContext bc;

    /**
     * Set by start and used by stop, so stop must follow a successful start.
     */
    private ServiceRegistration servReg;
    
    /**
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bc)
    {
        // The context is stored first; the factory then publishes itself under the
        // ApplicationGUIFactory interface name with no service properties.
        this.bc = bc;

        // register ourself as a application GUI factory
        servReg = bc.registerService(ApplicationGUIFactory.class.getName(),
                this, null);
    }

    /**
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context)
    {
        servReg.unregister();
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#getApplicationTypes()
     */
    public String[] getApplicationTypes()
    {
        // This is the only application type the factory serves, and each call returns a new array.
        return new String[] {"CP-DEVICE-INFO"};
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#createApplicationGUI(com.zennotec.cp.app.guimodel.ApplicationContext, int)
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext, int characterType)
    {
        // characterType is ignored; the result is the same as the one-argument variant.
        return createApplicationGUI(appContext);
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#createApplicationGUI(com.zennotec.cp.app.guimodel.ApplicationContext)
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext)
    {
        // Each call creates a new, independent GUI and passes this factory in as its creator.
        return new DeviceInfoGUI(appContext, this);
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#applicationServiceCreated(com.zennotec.cp.app.guimodel.ApplicationContext)
     */
    public void applicationServiceCreated(ApplicationContext appCtx)
    {
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUIFactory#applicationServiceDeleting(com.zennotec.cp.app.guimodel.ApplicationContext)
     */
    public void applicationServiceDeleting(ApplicationContext appCtx)
    {
    }
    
}
