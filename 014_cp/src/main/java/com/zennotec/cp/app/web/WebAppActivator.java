/*
 * Provides the base OSGi bundle activator for web applications. start opens one ServiceTracker for
 * the application manager, channel dispatcher and resource provider services and keeps them in
 * static fields, then builds a WebAppManager from the protected fields and registers it as a
 * WebAppService. Those protected fields are read only in start, so they must hold their values
 * before the framework calls it. stop undoes the steps in reverse order, and the static helpers
 * read the shared service fields and return null or do nothing while a service is absent.
 */
package com.zennotec.cp.app.web;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.impl.app.web.Activator;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.Servlet;

import org.welnetra.services.wgui.channel.ChannelDispatcher;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The main superclass of all UI applications.
 *
 */
public abstract class WebAppActivator implements BundleActivator, ServiceTrackerCustomizer, WebAppFactory {
  public static final int CONFIG_SERVICE = 0;
  public static final int CONFIG_APP = 1;
  /**
   * Tracks any of the three services; the filter is built when each instance is created.
   */
  public String filter = "(|"
    + "(objectClass=" + ApplicationManager.class.getName() + ")"
    + "(objectClass=" + ChannelDispatcher.class.getName() + ")"
    + "(objectClass=" + ResourceProvider.class.getName() + ")"
    + ")";

  protected String jspAlias;
  protected String appType;
  protected Servlet jsp = null;
  protected int instanceType;
  protected int group;                      // 1 - config; 2 - app, 3 - cframe, 4- test pages
  protected int configType;
  protected String resourceType = null;
  protected int startIndex = 0;
  protected String pid = null;
  protected boolean installIfNull = true;

  /**
   * Static, so every activator instance loaded by this class loader reads and overwrites one set
   * of service references; whichever tracker adds a service last sets it.
   */
  private static ChannelDispatcher channelDispatcher;
  protected static ApplicationManager appManager = null;
  private static ResourceProvider resProviderService = null;
  private static BundleContext bc = null;
  private ServiceTracker tracker = null;
  /**
   * Set just before the tracker is closed, so the removedService calls that closing triggers leave
   * the static fields untouched.
   */
  private boolean closing = false;
  private WebAppManager manager = null;
  private ServiceRegistration webServiceReg = null;
  protected Logger logger;


  public void start(BundleContext bc) throws Exception {
    // The static context is replaced by each activator that starts, and the static lookups below
    // use the latest one.
    WebAppActivator.bc = bc;
    logger = new Logger(bc, pid);

    try {
      closing = false;
      // If the filter fails to parse, the error is only printed and start still creates and
      // registers the manager, with no tracker.
      tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
      tracker.open();
    }
    catch (InvalidSyntaxException e) {
      e.printStackTrace();
    }

    manager = new WebAppManager(bc, configType, appType, this, jspAlias, jsp, group, resourceType, startIndex,
                                installIfNull);
    Dictionary props = new Hashtable(2);
    props.put("app", appType);
    // Registered under the name of com.zennotec.cp.app.web.WebAppService with an "app" property equal
    // to appType.
    webServiceReg = bc.registerService(WebAppService.class.getName(), manager, props);
  }

  /**
   * Each step nulls its field after running, so a repeated stop skips work already done; the
   * service is unregistered before the manager is released.
   */
  public void stop(BundleContext bc) throws Exception {
    if (webServiceReg != null) {
      webServiceReg.unregister();
      webServiceReg = null;
    }

    if (manager != null) {
      manager.release();
      manager = null;
    }

    if (tracker != null) {
      closing = true;
      tracker.close();
      tracker = null;
    }

    if (logger != null) {
      logger.close();
      logger = null;
    }
  }

  public abstract BaseWebApplication newInstance();

  /**
   * Returning null for any other service type tells the ServiceTracker not to track that
   * reference.
   */
  public Object addingService(ServiceReference ref) {
    Object service = bc.getService(ref);
    if (service instanceof ApplicationManager) {
      appManager = (ApplicationManager)service;
      return service;
    }
    else if (service instanceof ResourceProvider) {
      resProviderService = (ResourceProvider)service;
      return service;
    }
    else if (service instanceof ChannelDispatcher) {
      channelDispatcher = (ChannelDispatcher)service;
      return service;
    }

    return null;
  }

  public void modifiedService(ServiceReference ref, Object serice) {
  }

  public void removedService(ServiceReference ref, Object service) {
    // Closing this activator's tracker leaves the shared fields to the other activators.
    if (closing) {
      return;
    }
    if (service instanceof ApplicationManager) {
      appManager = null;
    }
    else if (service instanceof ResourceProvider) {
      resProviderService = null;
    }
    else if (service instanceof ChannelDispatcher) {
      channelDispatcher = null;
    }
  }

  /** Return the configurable application by specified application type and instance id. */
  public static CPConfigurable getCPConfigurable(String appType, int instanceId) {
    // get instance from application manager
    if (appManager != null) {
      CPConfigurable app = appManager.getApplication(appType, instanceId);
      if (app != null) {
        return app;
      }
    }

    // get service reference
    try {
      // The filter matches on appType alone, so instanceId plays no part here and the first
      // matching reference is returned; appType "clock" gives "(&(appType=clock))".
      String filter = "(&(appType=" + appType + ")"
        + ")";
      ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
      if (refs != null && refs.length > 0) {
        return (CPConfigurable)bc.getService(refs[0]);
      }
      
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /** return external application instances of specified type */
  protected static CPConfigurable[] getApplications(String appType) {
    // Null here means no manager has been tracked yet, not that no applications exist.
    if (appManager == null) {
      System.out.println("\r\n))))))))))))))))))))))))))))) NO MANAGER");
      return null;
    }

    return appManager.getApplications(appType);
  }

  public static void notifyChannel() {
    if (channelDispatcher != null) {
      channelDispatcher.toChannel();
    }
  }

  /** Get a locale string property from ResourceProvider. */
  public static String getLocaleString(String resourceType, String propertyKey) {
    if (resProviderService == null) {
      return null;
    }

    String value = null;
    try {
      value = resProviderService.getString(new String[]{resourceType}, propertyKey, Activator.getSystemLocale());
      // A result equal to the key is treated as not found, so callers get null both for a failed
      // lookup and for an echoed key.
      if (propertyKey.equals(value)) {
        value = null;
      }
    }
    catch (Exception e) {
      if (Logger.isDebugOn()) {
        System.out.println("Failed to get locale property. " + e.getMessage());
      }
    }
    return value;
  }

  /** Get a locale string property from ResourceProvider. */
  public static String getLocaleString(String resourceType, String propertyKey, Object[] args) {
    if (resProviderService == null) {
      return null;
    }

    String value = null;
    try {
      // Same lookup as above, passing args to the provider for the message text.
      value = resProviderService.getString(new String[]{resourceType}, propertyKey, Activator.getSystemLocale(), args);
      if (propertyKey.equals(value)) {
        value = null;
      }
    }
    catch (Exception e) {
      if (Logger.isDebugOn()) {
        System.out.println("Failed to get locale property. " + e.getMessage());
      }
    }
    return value;
  }

  /**
   * Get the subalias for specified group id.
   * @param group - the group id in the range [1, 4].
   */
  public static String getFullAlias(int group, String jspAlias) {
    String subAlias = null;
    // A group outside 1 to 4 leaves subAlias null, and Java string concatenation then yields
    // "/webnull" followed by jspAlias.
    switch (group) {
      case 1:
        subAlias = "/settings";
        break;

      case 2:
        subAlias = "/apps";
        break;

      case 3:
        subAlias = "/cframes";
        break;

      case 4:
        subAlias = "/pages";
        break;
    }

    // For example group 2 with jspAlias "/clock" gives "/web/apps/clock"; jspAlias is expected to
    // start with a slash.
    return "/web" + subAlias + jspAlias;
  }

}
