/*
 * Starts the shell and finds the event notification plug-in among the registered status bar
 * plug-in services. It then registers a GUI factory for the application type CP-NOTIF, whose only
 * job is to capture the application context handed to applicationServiceCreated. Through that
 * context the test asks for a switch to the application's GUI. It checks that a button joins the
 * plug-in's panel, and that it goes away once the request is interrupted. The factory is
 * unregistered in finally, so later tests see no leftover factory for that type.
 */
package com.zennotec.cp.impl.gui.shell.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.guimodel.ApplicationSwitchingOperation;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.impl.gui.shell.ShellGUITest;
import com.zennotec.cp.launcher.Panel;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The status bar's event notification plug-in (124): an application's request to be shown is
 * posted there as a notification button with its flag until it is answered.
 */
public class EventNotificationPluginTest {

  @Test
  public void anApplicationRequestIsPostedToTheNotificationPlugin() throws Exception {
    // Called before the lookup. If no status bar plug-in is registered, the loop finds nothing and
    // the test fails at assertNotNull.
    ShellGUITest.shell();
    EventNotificationPlugin plugin = null;
    // OSGi returns null rather than an empty array when nothing matches, which is why the loop
    // tests refs for null.
    ServiceReference[] refs = Panel.context().getServiceReferences(KStatusBarPlugin.class.getName(), null);
    for (int i = 0; refs != null && i < refs.length; i++) {
      Object p = Panel.context().getService(refs[i]);
      // If several services were this class, the last one found would win.
      if (p instanceof EventNotificationPlugin) {
        plugin = (EventNotificationPlugin) p;
      }
    }
    assertNotNull(plugin);
    final EventNotificationPlugin notifications = plugin;

    // an application with a GUI (here the notification centre, CP-NOTIF) gets its context
    final ApplicationContext[] context = new ApplicationContext[1];
    ServiceRegistration reg = Panel.context().registerService(ApplicationGUIFactory.class.getName(),
        new ApplicationGUIFactory() {
          public String[] getApplicationTypes() {
            return new String[] {"CP-NOTIF"};
          }
          // Both creation methods return null; only the service-created callback matters to the
          // test.
          public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
            return null;
          }
          public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int character) {
            return null;
          }
          public void applicationServiceCreated(ApplicationContext ctx) {
            context[0] = ctx;
          }
          public void applicationServiceDeleting(ApplicationContext ctx) {
          }
        }, null);
    try {
      // Expects applicationServiceCreated to have run by this point. Without it there is no
      // context to ask for a switch.
      assertNotNull(context[0]);
      // The count is taken first so the checks stay relative to notifications already present.
      // With 2 present, the test waits for size 3 and for the item at index 2.
      final int before = notifications.eventNotifications.size();
      ApplicationSwitchingOperation request = context[0].prepareApplicationGUISwitching("CP-NOTIF", -1);
      request.launch();
      assertTrue("the request shows a notification button in the status bar", Gui.waitFor(() ->
          notifications.eventNotifications.size() == before + 1
          && ((EventNotificationPlugin.NotificationItems) notifications.eventNotifications.get(before)).button.getParent()
              == notifications.pluginPanel));
      // Interrupting answers the request, so the list must shrink back to its earlier size.
      request.interrupt();
      assertTrue("an answered request takes it away", Gui.waitFor(() -> notifications.eventNotifications.size() == before));
    } finally {
      reg.unregister();
    }
  }
}
