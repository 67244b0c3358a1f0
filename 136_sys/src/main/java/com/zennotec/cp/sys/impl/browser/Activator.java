/*
 * Bundle activator that finds the first registered BrowserService, hands it a new
 * BrowserWrapperImpl, and keeps the bundle context in a static field so the package's other
 * classes can register services and post events. start builds the Logger, stores the context,
 * listens for BrowserService registrations, and replays a service that was already registered as
 * if it had just registered. It then offers a URLUpdater as PluggableCommands. serviceChanged
 * holds one reference and service object and releases them on UNREGISTERING; stop releases them
 * and removes the listener.
 */
package com.zennotec.cp.sys.impl.browser;

import com.zennotec.cp.sys.browser.BrowserService;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class Activator implements BundleActivator, ServiceListener
{
  /**
   * Matches only services registered under the BrowserService interface name; the same filter
   * serves the listener and the initial lookup.
   */
  private static final String FILTER = "(objectClass=" + 
  BrowserService.class.getName() + ")";
  
  private Logger logger;
  private static BundleContext context;
  private ServiceReference browserRef;
  private BrowserService browserSvc;
  
  public void start(final BundleContext bc) throws Exception
  {
    logger = new Logger(bc);
    // The static context is assigned before the listener is added, and a service registered
    // earlier is handed its wrapper once the listener is in place.
    context = bc;
    bc.addServiceListener(this, FILTER);
    final ServiceReference[] refs = bc.getServiceReferences((String) null, FILTER);
    if (refs != null && refs.length > 0 && browserRef == null)
    {
      // Only the first reference found is used, and the replay is skipped if the listener has
      // already set browserRef in the meantime.
      serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, refs[0]));
    }
    // The URLUpdater is registered whether or not a browser service is present.
    bc.registerService(PluggableCommands.class.getName(), new URLUpdater(), null);
  }
  
  public void stop(final BundleContext bc) throws Exception
  {
    if (browserRef != null)
    {
      context.ungetService(browserRef);
      browserRef = null;
      browserSvc = null;
    }
    bc.removeServiceListener(this);
  }
  
  public void serviceChanged(final ServiceEvent event)
  {
    switch (event.getType())
    {
      case ServiceEvent.REGISTERED:
        browserRef = event.getServiceReference();
        browserSvc = (BrowserService) context.getService(browserRef);
        // The wrapper constructor reads the application configuration through this service, so the
        // service must answer getApplicationConfiguration as soon as it registers.
        browserSvc.setBrowserWrapper(new BrowserWrapperImpl(browserSvc));
        break;
      case ServiceEvent.UNREGISTERING:
        if (browserRef != null)
        {
          context.ungetService(browserRef);
          browserRef = null;
          browserSvc = null;
        }
        break;
      default:
        break;
    }
  }
  
  /**
   * Works only after start has run, since the static context is null until then.
   */
  public static ServiceRegistration register(final String clazz, final Object o, final Dictionary props)
  {
    return context.registerService(clazz, o, props);
  }
  
  /**
   * Posts, without waiting, an event with no properties on the hide topic. Nothing is sent when no
   * EventAdmin is registered, and its reference is released right after posting.
   */
  public static void fireHideEvent()
  {
    final ServiceReference ref = context.getServiceReference(EventAdmin.class.getName());
    if (ref != null)
    {
      final EventAdmin ea = (EventAdmin) context.getService(ref);
      final Event e = new Event("com/zennotec/browser/hide", (Dictionary) null);
      ea.postEvent(e);
      context.ungetService(ref);
    }
  }
}
