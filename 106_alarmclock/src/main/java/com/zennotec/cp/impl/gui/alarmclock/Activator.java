/*
 * Registers this bundle object as an OSGi application-GUI factory service when the bundle starts,
 * and withdraws it when the bundle stops. The factory reports a single application type and builds
 * a new alarm-clock GUI for each application context it is given. The registration handle kept by
 * start is what stop unregisters, so stop depends on a start having run first.
 */
package com.zennotec.cp.impl.gui.alarmclock;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator, ApplicationGUIFactory {
  private static final String CP_ALARM = "CP-ALARM";
  /**
   * getApplicationTypes returns this same array instance, so every caller shares it.
   */
  public static final String[] APP_TYPES = new String[] { CP_ALARM };
  private ServiceRegistration serviceRegistration;
  private BundleContext bc;

  public void start(BundleContext bc) throws Exception {
    this.bc = bc;

    // The service is registered under the interface name with no properties.
    serviceRegistration = bc.registerService(
        ApplicationGUIFactory.class.getName(), this, null);
  }

  public void stop(BundleContext bc) throws Exception {
    // unregister the service
    serviceRegistration.unregister();
    // After stop the handle is null until the next start sets it again.
    serviceRegistration = null;
  }

  public String[] getApplicationTypes() {
    return APP_TYPES;
  }

  public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
    return new AlarmClockGUI(ctx);
  }

  /**
   * characterType is ignored, so this builds the same GUI as the single-argument variant.
   */
  public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType) {
    return createApplicationGUI(ctx);
  }

  /**
   * Neither service lifecycle callback has any work to do in this factory.
   */
  public void applicationServiceCreated(ApplicationContext appCtx) {
  }

  public void applicationServiceDeleting(ApplicationContext appCtx) {
  }

}
