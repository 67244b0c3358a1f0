// Stand-in platform activator for the maker's timer bundle (com.zalnoren.util.timer): registers
// a Timer service.
package com.zalnoren.util.timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class TimerActivator implements BundleActivator {

    private TimerImpl timer;
    private ServiceRegistration registration;

    public void start(BundleContext bc) {
        timer = new TimerImpl();
        registration = bc.registerService(Timer.class.getName(), timer, null);
    }

    public void stop(BundleContext bc) {
        registration.unregister();
        timer.close();
    }
}
