/*
 * Stand-in for the maker's remote management platform bundle (com.zalnoren.mprm): registers the
 * TCP CommunicationService.
 */
package com.zalnoren.mprm.net.message.tcp;

import com.zalnoren.mprm.net.message.CommunicationService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

  private TCPCommunicationService service;
  private ServiceRegistration reg;

  public void start(BundleContext bc) {
    service = new TCPCommunicationService(bc);
    reg = bc.registerService(CommunicationService.class.getName(), service, null);
  }

  public void stop(BundleContext bc) {
    reg.unregister();
    service.close();
  }
}
