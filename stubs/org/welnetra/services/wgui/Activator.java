/*
 * Stand-in platform activator of the maker's web GUI framework (org.welnetra.services.wgui):
 * registers the ChannelDispatcher service, and the event servlet (/wgui/main) on the OSGi
 * HttpService once that is there; tracks the ResourceProvider service for the localized texts.
 */
package org.welnetra.services.wgui;

import javax.servlet.http.HttpSession;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.welnetra.services.webfw.channel.Channel;
import org.welnetra.services.wgui.channel.ChannelDispatcher;

import com.zalnoren.util.resprovider.ResourceProvider;

public class Activator implements BundleActivator {

  /** Session attribute holding the session's Channel. */
  public static final String CHANNEL_ATTRIBUTE = "channel";

  private static volatile ResourceProvider resourceProvider;

  private ServiceRegistration dispatcherReg;
  private ServiceTracker httpTracker;
  private ServiceTracker resourceTracker;

  public void start(final BundleContext bc) {
    dispatcherReg = bc.registerService(ChannelDispatcher.class.getName(), new ChannelDispatcher(), null);
    resourceTracker = new ServiceTracker(bc, ResourceProvider.class.getName(), null) {
      public Object addingService(ServiceReference ref) {
        Object service = super.addingService(ref);
        resourceProvider = (ResourceProvider) service;
        return service;
      }

      public void removedService(ServiceReference ref, Object service) {
        if (resourceProvider == service) {
          resourceProvider = null;
        }
        super.removedService(ref, service);
      }
    };
    resourceTracker.open();
    httpTracker = new ServiceTracker(bc, HttpService.class.getName(), null) {
      public Object addingService(ServiceReference ref) {
        HttpService http = (HttpService) super.addingService(ref);
        try {
          http.registerServlet(WEventServlet.ALIAS, new WEventServlet(), null, null);
        } catch (Exception e) {
          System.out.println("[ERROR] wgui: cannot register " + WEventServlet.ALIAS + ": " + e);
        }
        return http;
      }

      public void removedService(ServiceReference ref, Object service) {
        try {
          ((HttpService) service).unregister(WEventServlet.ALIAS);
        } catch (RuntimeException e) {
          // already gone
        }
        super.removedService(ref, service);
      }
    };
    httpTracker.open();
  }

  public void stop(BundleContext bc) {
    httpTracker.close();
    resourceTracker.close();
    dispatcherReg.unregister();
  }

  public static ResourceProvider getResourceProvider() {
    return resourceProvider;
  }

  /** The session's channel, made on first use. */
  public static Channel channelOf(HttpSession session) {
    synchronized (Activator.class) {
      Object channel = session.getAttribute(CHANNEL_ATTRIBUTE);
      if (!(channel instanceof Channel)) {
        channel = new Channel(session.getId());
        session.setAttribute(CHANNEL_ATTRIBUTE, channel);
      }
      return (Channel) channel;
    }
  }
}
