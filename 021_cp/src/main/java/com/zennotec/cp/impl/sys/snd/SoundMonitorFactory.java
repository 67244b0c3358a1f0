package com.zennotec.cp.impl.sys.snd;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.snd.SoundMonitor;

import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * A ServiceFactory for the {@link SoundMonitor} service. Returns
 * {@link SoundMonitorImpl} implementations of {@link SoundMonitor}.
 */
public class SoundMonitorFactory implements ServiceFactory {

    private BundleContext bc;
    private Vector services;
    private ServiceRegistration srSndFactory;

    private static int level = 10;

    /**
     * Create a SoundMonitorFactory with a given BundleContext.
     * @param bc
     *            The BundleContext used to register the factory and to create
     *            SoundMonitor instances.
     */
    public SoundMonitorFactory(BundleContext bc) {
        this.bc = bc;
        services = new Vector(2, 2);
    }

    /**
     * Register the service factory to OSGi. The service will be registered for
     * the interface <code>SoundMonitor</code>
     * @return The ServiceRegistration for the service.
     */
    public ServiceRegistration register() {
        srSndFactory = bc.registerService(SoundMonitor.class.getName(), this, null);

        if (Logger.isDebugOn(level)) {
            Logger.debug(level, "[SM Factory] registered sr=" + srSndFactory);
        }
        return srSndFactory;
    }

    /**
     * Cleanup the service factory by removing all cached services.
     */
    public void cleanup() {
        if (Logger.isDebugOn(level)) {
            Logger.debug(level, "[SM Factory] cleanup(). services = " + services);
        }

        // Holding the services lock makes sure no getService or ungetService call changes the list
        // while it is being walked and emptied.
        synchronized (services) {
            for (int i = 0; i < services.size(); i++) {
                SoundMonitorImpl sndMon = (SoundMonitorImpl) services.elementAt(i);
                sndMon.cleanup();

            }
            services.removeAllElements();
        }

    }

    /**
     * Implement ServiceFactory
     * @see org.osgi.framework.ServiceFactory#getService(org.osgi.framework.Bundle,
     *      org.osgi.framework.ServiceRegistration)
     */
    public Object getService(Bundle bundle, ServiceRegistration sReg) {
        // Create new instance of SoundMonitor
        // with bundle info

        if (Logger.isDebugOn(level)) {
            Logger.debug(level, "[SM Factory] getService('" + bundle.getSymbolicName() + "', sr=" + sReg + ")");
        }

        // Refuses instances for any registration other than the factory's own. Before register()
        // has assigned srSndFactory, any registration is accepted.
        if ((sReg != srSndFactory) && (srSndFactory != null)) {
            return null;
        }

        String symbolicName = bundle.getSymbolicName();

        SoundMonitorImpl sndMon = new SoundMonitorImpl(bc, symbolicName);

        if (Logger.isDebugOn(level)) {
            Logger.debug(level, "[SM Factory] returning new SoundMonitor with context='" + symbolicName + "'");
        }

        synchronized (services) {
            services.addElement(sndMon);
        }

        return sndMon;
    }

    /**
     * Implement ServiceFactory
     * @see org.osgi.framework.ServiceFactory#ungetService(org.osgi.framework.Bundle,org.osgi.framework.ServiceRegistration,
     *      java.lang.Object)
     */
    public void ungetService(Bundle bundle, ServiceRegistration sReg, Object srv) {

        if (Logger.isDebugOn(level)) {
            Logger.debug(level, "[SM Factory] ungetService('" + bundle.getSymbolicName() + "', srv=" + srv + ", sr="
                    + sReg + ")");
        }

        // Releases the SND reserved resources
        SoundMonitorImpl sndMon = null;
        synchronized (services) {
            // Matches by equals. An object this factory did not hand out, or one already cleaned
            // up, is ignored.
            int ind = services.indexOf(srv);

            if (ind != -1) {
                sndMon = (SoundMonitorImpl) services.elementAt(ind);
                services.remove(ind);
            }

        }

        // Cleanup runs outside the lock so the instance's release work does not block the other
        // factory calls.
        if (sndMon != null) {
            sndMon.cleanup();
        }
    }

}
