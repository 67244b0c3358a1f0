/*
 * Checks the notification centre in the running panel. A warning posted through
 * SystemNotifications must reach a listener added to NotificationCenter, carrying the application
 * type, the warning type and the unread flag.
 */
package com.zennotec.cp.app.notification.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.app.notification.NotificationCenterListener;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.notification.data.CategoryData;
import com.zennotec.cp.app.notification.data.NotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationData;
import com.zennotec.cp.launcher.Panel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The notification centre (046) as the launcher starts it.
 */
public class NotificationCenterImplTest {

  @Test
  public void aPostedNotificationReachesTheListeners() throws Exception {
    NotificationCenter center = Panel.service(NotificationCenter.class);
    SystemNotifications system = Panel.service(SystemNotifications.class);
    assertNotNull(center);
    assertNotNull(system);
    // The queue hands the notification from whichever thread calls notificationAdded to the test
    // thread.
    final BlockingQueue<NotificationData> added = new LinkedBlockingQueue<NotificationData>();
    NotificationCenterListener listener = new NotificationCenterListener() {
      public void categoryAdded(CategoryData category) {
      }

      public void categoryRemoved(CategoryData category) {
      }

      public void notificationAdded(CategoryData parentCategory, NotificationData notificationData) {
        added.add(notificationData);
      }

      public void notificationRemoved(CategoryData parentCategory, NotificationData notificationData) {
      }

      public void notificationMarkedAsRead(CategoryData categoryData, NotificationData notificationData) {
      }
    };
    center.addNotificationCenterListener(listener);
    try {
      system.postWarning(null, "CP-SHELL", "UPDATE_FAIL");
      // Waits up to ten seconds. On timeout poll returns null, which fails the next assertion.
      NotificationData data = added.poll(10, TimeUnit.SECONDS);
      assertNotNull("the listener got the notification", data);
      assertEquals("CP-SHELL", data.getApplicationType());
      // The cast requires the delivered data to be a SystemNotificationData; otherwise a
      // ClassCastException fails the test.
      assertEquals(SystemNotificationData.TYPE_WARNING, ((SystemNotificationData) data).getType());
      assertTrue(data.isUnread());
    } finally {
      // Removing the listener in finally keeps it off the shared centre even when an assertion
      // fails.
      center.removeNotificationCenterListener(listener);
    }
  }
}
