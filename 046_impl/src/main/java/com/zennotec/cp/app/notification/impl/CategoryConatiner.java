/*
 * Holds the notifications of one category for NotificationCenterImpl, which creates it with a
 * category ID and routes adds, removals and queries through it. Entries are kept newest-first in a
 * list guarded by the list's own monitor, while entry IDs come from a counter guarded by this
 * object's monitor. Name, icon and click handling are passed to the wrapped NotificationCategory,
 * and the test for the system category also decides autoCloseNotificatioCenter.
 */
package com.zennotec.cp.app.notification.impl;

import com.zennotec.cp.app.notification.NotificationCategory;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.notification.data.CategoryData;
import com.zennotec.cp.app.notification.data.NotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryConatiner
  implements CategoryData
{
  private final NotificationCenterImpl notificationCenter;
  private final NotificationCategory category;
  /**
   * Both add methods insert at index 0, so the newest entry is first; the list mixes
   * NotificationDataImpl and SystemNotificationDataImpl entries.
   */
  private final List notifications;
  private final int id;
  /**
   * Entry IDs start at 0 and only grow, so they are unique within this category but repeat across
   * categories.
   */
  private int nextEntryID;

  public CategoryConatiner(NotificationCenterImpl notificationCenter, NotificationCategory category, int id)
  {
    this.notifications = new ArrayList();

    this.nextEntryID = 0;
    this.notificationCenter = notificationCenter;
    this.category = category;
    this.id = id;
  }

  public String getName()
  {
    return this.category.getName();
  }

  public String getIconKey() {
    return this.category.getIconKey();
  }

  public int getID() {
    return this.id;
  }

  public void handleEntryClicked(NotificationData entry) {
    this.category.onNotificationEntryClicked(entry.getId());
  }

  public NotificationDataImpl addNotification(String titleKey, String descriptionKey, String applicationType, long timeMilis)
  {
    int id = nextID();
    NotificationDataImpl entry = new NotificationDataImpl(this.notificationCenter, this, titleKey, descriptionKey, applicationType, timeMilis, id);

    synchronized (this.notifications) {
      this.notifications.add(0, entry);
    }
    return entry;
  }

  protected SystemNotificationData addSystemNotification(int type, long time, SystemNotificationDataProvider data) {
    int id = nextID();
    SystemNotificationData entry = new SystemNotificationDataImpl(this.notificationCenter, this, type, time, id, data);

    synchronized (this.notifications) {
      this.notifications.add(0, entry);
    }
    return entry;
  }

  public NotificationData removeNotification(int notificationID)
  {
    synchronized (this.notifications) {
      Iterator i = this.notifications.iterator();
      while (i.hasNext()) {
        NotificationData notification = (NotificationData)i.next();
        if (notification.getId() == notificationID) {
          i.remove();
          return notification;
        }
      }
    }
    return null;
  }

  public NotificationData removeOldestNotification()
  {
    synchronized (this.notifications) {
      NotificationData oldest = null;
      // Starts at Long.MAX_VALUE so any real timestamp is smaller; with an empty list oldest stays
      // null, remove(null) changes nothing and null is returned.
      long oldestTimestamp = 9223372036854775807L;

      Iterator i = this.notifications.iterator();
      while (i.hasNext()) {
        NotificationData notification = (NotificationData)i.next();
        // The strict comparison keeps the first of equal timestamps: for times 300, 100, 100 in
        // list order, the entry at index 1, the more recently added of the two, is removed.
        if (notification.getTime() < oldestTimestamp) {
          oldest = notification;
          oldestTimestamp = notification.getTime();
        }
      }
      this.notifications.remove(oldest);
      return oldest;
    }
  }

  public int getNotificationsCount() {
    synchronized (this.notifications) {
      return this.notifications.size();
    }
  }

  public NotificationData[] getNotifications() {
    synchronized (this.notifications) {
      // Returns a copy, so callers can iterate without holding the lock and later adds or removals
      // do not show up in it.
      return (NotificationData[])this.notifications.toArray(new NotificationData[this.notifications.size()]);
    }
  }

  public int getUnreadNotificationsCount() {
    synchronized (this.notifications) {
      int unreadEntries = 0;

      Iterator i = this.notifications.iterator();
      while (i.hasNext()) {
        NotificationData entry = (NotificationData)i.next();
        if (entry.isUnread()) {
          unreadEntries++;
        }
      }
      return unreadEntries;
    }
  }

  public boolean isSystemCategory() {
    return this.category instanceof SystemNotifications;
  }

  public boolean autoCloseNotificatioCenter() {
    return !isSystemCategory();
  }

  /**
   * Locks this object, not the list, so ID assignment and list insertion are separate steps; two
   * concurrent adds still get distinct IDs.
   */
  private synchronized int nextID() {
    return this.nextEntryID++;
  }
}
