package com.zennotec.cp.impl.app.mielecf;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.mielecf.MieleControlFrame;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.MieleGateway;
import com.zennotec.cp.sys.mielegw.MieleListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Application factory for the Miele control frames.
 */
public class MieleCFApplicationFactory extends AbstractApplicationFactory implements MieleListener {

    /**
     * OR filter that matches either MieleGateway or SystemNotifications services.
     */
    private static final String FILTER = new StringBuffer().
    	append("(|(objectClass=").
    	append(MieleGateway.class.getName()).
    	append(")(").append("objectClass").append("=").
    	append(SystemNotifications.class.getName()).append("))").toString();

    private Logger logger;
    private HomebusControl homebusControl;
    private MieleGateway mieleGateway;
    private SystemNotifications sysNotifications;
    private ServiceRegistration mieleListenerReg;

    public MieleCFApplicationFactory() {
    }

    /**
     * Starts the application factory.
     * 
     * @param bc the bundle context
     * @throws Exception if an exception occurs when staring the bundle created with this Activator
     */
    public void start(BundleContext bc) throws Exception {
        // The logger and homebusControl must exist before super.start, because the service
        // tracking and the listener callbacks that start there use them.
        this.logger = new Logger(bc);
        this.homebusControl = new HomebusControl(this);
        this.mieleListenerReg = bc.registerService(MieleListener.class.getName(), this, null);
        super.start(bc);
    }

    /**
     * Stops the application factory.
     * 
     * @param bc the bundle context
     * @throws Exception if an exception occurs when stopping the bundle created with this Activator
     */
    public void stop(BundleContext bc) throws Exception {
        // Superclass teardown runs first, so any removedService callbacks still find
        // homebusControl non-null before it is disposed below.
        super.stop(bc);
        
        if (this.mieleListenerReg != null) {
            this.mieleListenerReg.unregister();
            this.mieleListenerReg = null;
        }
        if (this.homebusControl != null) {
            this.homebusControl.dispose();
            this.homebusControl = null;
        }
        if (this.logger != null) {
            this.logger.close();
            this.logger = null;
        }
        
    }

    /**
     * Gets an array of supported application types
     * 
     * @return string array of application types
     */
    public String[] getApplicationTypes() {
        return new String[] {MieleControlFrame.TYPE};
    }

    /**
     * Gets the instance type for discovered device with the given type
     * 
     * @param applicationType the requested device type
     * @return the instance type, the same for every application type
     */
    public int getInstanceType(String applicationType) {
        // Constant instance type for every application type, regardless of the argument.
        return 2;
    }

    public ApplicationService createApplicationService(String applicationType, int instanceId) {
        if (MieleControlFrame.TYPE.equals(applicationType)) {
            return new MieleControlFrameImpl(this, applicationType, instanceId, this.homebusControl);
        } else {
            return null;
        }
    }

    /**
     * Adding services to the factory
     * 
     * @param servRef the service reference
     * @return the adding service
     */
    public Object addingService(ServiceReference servRef) {
        // Only the first gateway and the first notification service are kept. Any further matching
        // service is released right away and null is returned.
        Object service = super.bc.getService(servRef);
        boolean needed = false;

        if (service instanceof MieleGateway && this.mieleGateway == null) {
	        this.mieleGateway = (MieleGateway)service;
	        this.devicesUpdated(this.mieleGateway.getHomebusDevices());
	        needed = true;
        }
        
        if (service instanceof SystemNotifications && this.sysNotifications == null) {
	        this.sysNotifications = (SystemNotifications)service;
	        if (this.mieleGateway != null) {
	            // A later arrival of the notification service triggers a full device refresh, so
	            // frames are re-bound once notifications can be posted.
	            this.devicesUpdated(this.mieleGateway.getHomebusDevices());
	        }
	        needed = true;
        }
        
        if (!needed) {
            //unget the service to decrease its usage
            super.bc.ungetService(servRef);
            //set service to null
            service = null;
        }
        return service;
    }

    /**
     * Called when a service is modified
     */
    public void modifiedService(ServiceReference servRef, Object service) {
    }

    /**
     * Called when a service is removed
     */
    public void removedService(ServiceReference servRef, Object service) {
        // When the tracked gateway goes away, devicesUpdated(null) clears the device on every
        // frame.
        if (service == this.mieleGateway) {
            this.mieleGateway = null;
            this.devicesUpdated(null);
        }
        
        if (service == this.sysNotifications) {
            this.sysNotifications = null;
        }
        // Releases the service reference on every removal, matching the getService call made in
        // addingService.
        super.bc.ungetService(servRef);
    }

    /**
     * Returns the filter describing the services, which are needed from the factory
     * 
     * @return the service filter string
     */
    public String getServicesFilter() {
        return FILTER;
    }
    
    /**
     * @return the Miele Gateway if the gateway is still active otherwise null
     */
    public MieleGateway getMieleGateway() {
        return this.mieleGateway;
    }

    /**
     * @return the System Notification Service to publish notifications
     */
    public SystemNotifications getSystemNotifications() {
        return this.sysNotifications;
    }

    /**
     * Non-Singleton application should call this method to get the priority of the automatic configuration for the
     * appliances with specified <code>type</code>. If it is negative (or &lt;= 0), the automatic configuration for
     * the applications from that type is disabled
     * 
     * @param applicationType the type of that application for which the automatic configuration priority is requested
     * @return the priority of the automatic configuration for the specified application type
     */
    public int getConfigurationPriority(String applicationType) {
        return 50;
    }

	public void setGatewayConfiguration(boolean hasConfiguration) {
	}
	
	public void devicesUpdated(HomebusDevice[] devices) {
	    // Reads the field into a local once, so a concurrent stop that nulls it cannot cause a
	    // NullPointerException between the check and the call.
	    HomebusControl control = this.homebusControl;
	    if (control != null) {
	        control.devicesUpdated(devices);
	    }
	}
	
	public void deviceUpdated(HomebusDevice device) {
	    HomebusControl control = this.homebusControl;
	    if (control != null) {
	        control.deviceUpdated(device);
	    }
	}

	public void populateError(String error) {
	    HomebusControl control = this.homebusControl;
	    if (control != null) {
	        control.populateError(error);
	    }
	}

}
