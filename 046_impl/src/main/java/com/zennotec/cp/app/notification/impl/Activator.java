/*
 * Publishes itself as the application factory for the single "CP-NOTIF" type when the bundle
 * starts, after creating the Logger whose static log the other classes write to. For each instance
 * requested through that factory, createApplicationService builds a NotificationCenterImpl and has
 * it register its own services before handing it back. stop withdraws the factory registration and
 * then closes the logger, which leaves later static Logger calls without a log.
 */
package com.zennotec.cp.app.notification.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator
  implements BundleActivator, ApplicationFactory
{
  private static final String[] APP_TYPES = { "CP-NOTIF" };

  private ServiceRegistration applicationFactoryRegistration;
  private BundleContext bc;
  private Logger logger;

  public void start(BundleContext bc) throws Exception {
    this.bc = bc;
    this.logger = new Logger(bc);

    this.applicationFactoryRegistration = bc.registerService(
			ApplicationFactory.class.getName(), this, null);
  }

  public void stop(BundleContext bc) throws Exception
  {
    this.applicationFactoryRegistration.unregister();
    this.applicationFactoryRegistration = null;
    this.logger.close();
    this.logger = null;
  }

  public String[] getApplicationTypes()
  {
    return APP_TYPES;
  }

  public int getInstanceType(String applicationType) {
    return 0;
  }

  public int getConfigurationPriority(String applicationType) {
    return 40;
  }

  public ApplicationService createApplicationService(String applicationType, int instanceID)
  {
    NotificationCenterImpl notificationCenter = new NotificationCenterImpl(
		this.bc, instanceID, this);
    notificationCenter.registerNotificationCenter();
    return notificationCenter;
  }
}
