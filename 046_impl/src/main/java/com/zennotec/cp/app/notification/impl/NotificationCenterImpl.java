/*
 * Runs the notification center as an application service: it keeps categories in a map keyed by
 * integer ID, each a CategoryConatiner holding that category's entries, and tells registered
 * listeners about category and notification changes. Posting goes through getCategory, which
 * rejects unknown IDs, then trims the category to its cap of 15 and adds the entry, reporting the
 * removal before the addition. registerNotificationCenter publishes this object and a
 * SystemNotificationsImpl as OSGi services; stopApp withdraws them, and deleteApp withdraws them,
 * wipes all state and publishes again. Listener calls use a copied list, so no lock is held while
 * they run.
 */
package com.zennotec.cp.app.notification.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.NotificationCategory;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.app.notification.NotificationCenterListener;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.notification.data.CategoryData;
import com.zennotec.cp.app.notification.data.NotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationData;
import com.zennotec.cp.app.notification.data.SystemNotificationDataProvider;
import com.zennotec.cp.sys.config.StateNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class NotificationCenterImpl extends ApplicationService
  implements NotificationCenter
{
  /**
   * Maps an Integer category ID to its CategoryConatiner; every access locks on the map itself.
   */
  private Map categories;
  private List listeners;
  /**
   * Category IDs start at 0 and only grow until deleteApp resets them through reinit, after which
   * IDs can repeat.
   */
  private int nextCategoryID = 0;
  private ServiceRegistration notificationCenterRegistration;
  private ServiceRegistration systemNotificationsRegistration;
  private SystemNotificationsImpl systemNotifications;
  private final BundleContext bc;

  public NotificationCenterImpl(BundleContext bc, int appId, ApplicationFactory factory)
  {
    super("CP-NOTIF", appId, factory);
    this.bc = bc;

    // reinit has to run before any other method, since it creates the map and listener list that
    // everything else locks on.
    reinit();
  }

  /**
   * The center is registered first and SystemNotificationsImpl is then built from this object's
   * localizer, so the system notifications service appears second.
   */
  public void registerNotificationCenter()
  {
    this.notificationCenterRegistration = this.bc.registerService(
			NotificationCenter.class.getName(), this, null);
    this.systemNotifications = new SystemNotificationsImpl(this, getLocalizer());
    this.systemNotificationsRegistration = this.bc.registerService(
			SystemNotifications.class.getName(), this.systemNotifications, null);
  }

  /**
   * The null checks make a second call do nothing, which matters because both stopApp and
   * deleteApp call it.
   */
  public void unregisterNotificationCenter()
  {
    if (this.systemNotificationsRegistration != null) {
      this.systemNotificationsRegistration.unregister();
      this.systemNotificationsRegistration = null;
      this.systemNotifications.close();
      this.systemNotifications = null;
    }

    if (this.notificationCenterRegistration != null) {
      this.notificationCenterRegistration.unregister();
      this.notificationCenterRegistration = null;
    }
  }

  public ApplicationLocalizer getApplicationLocalizer(String appType, int instanceID)
  {
    // The ApplicationManager is looked up again on every call rather than kept.
    ServiceReference reference = this.bc.getServiceReference(ApplicationManager.class.getName());
    ApplicationManager manager = reference != null ? (ApplicationManager)this.bc.getService(reference) : null;

    if (manager == null) {
      Logger.error("ApplicationManager service not available!");
      return null;
    }
    // The finally releases the service obtained above even when getApplication throws; when no
    // reference was found the method has already returned and nothing is released.
    try {
      ApplicationService service = manager.getApplication(appType, instanceID);
      if (service == null) {
        return null;
      }
      return service.getLocalizer();
    }
    finally {
      this.bc.ungetService(reference);
    }
  }

  public void handleRequest(int dpID, Object data)
  {
  }

  public StateNode getState()
  {
    return null;
  }

  public void stopApp()
  {
    unregisterNotificationCenter();

    super.stopApp();
  }

  /**
   * After the superclass deletion, reinit drops all categories, listeners and the ID counter, and
   * the services are registered again, so the center stays reachable but empty.
   */
  public void deleteApp()
  {
    unregisterNotificationCenter();

    super.deleteApp();

    reinit();
    registerNotificationCenter();
  }

  public int addCategory(NotificationCategory category)
  {
    int id = nextID();
    CategoryConatiner data = new CategoryConatiner(this, category, id);

    synchronized (this.categories) {
      this.categories.put(new Integer(id), data);
    }

    // Listeners are told after the map lock is released, so a listener may call back into the
    // center.
    notifyCategoryAdded(data);

    return id;
  }

  public void removeCategory(int categoryID)
  {
    CategoryData category = null;
    synchronized (this.categories) {
      category = (CategoryData)this.categories.remove(new Integer(categoryID));
    }

    // An unknown ID is ignored without any notification, unlike methods that go through
    // getCategory, which throw.
    if (category != null)
      notifyCategoryRemoved(category);
  }

  public int postNotification(int categoryID, String title, String description, long timeMilis)
  {
    return postNotification(categoryID, title, description, null, timeMilis);
  }

  public int postNotification(int categoryID, String titleKey, String descriptionKey, String appType, long timeMilis)
  {
    CategoryConatiner category = getCategory(categoryID);
    NotificationData notification;
    // At 15 entries the oldest is removed and reported before the new one is added: 15 drops to
    // 14, then returns to 15.
    if (category.getNotificationsCount() >= 15) {
      NotificationData oldest = category.removeOldestNotification();
      notifyNotificationRemoved(category, oldest);
    }

    notification = category.addNotification(titleKey, descriptionKey, appType, timeMilis);

    notifyNotificationAdded(category, notification);

    return notification.getId();
  }

  public int postLocalizedConfigDescription(int categoryID, String titleKey, String descriptionConfigKey, String appType, long timeMilis)
  {
    return postLocalizedConfigDescription(categoryID, titleKey, descriptionConfigKey, null, appType, timeMilis);
  }

  public int postLocalizedConfigDescription(int categoryID, String titleKey, String descriptionConfigKey, Object[] defParams, String appType, long timeMilis)
  {
    CategoryConatiner category = getCategory(categoryID);
    if (category.getNotificationsCount() >= 15) {
      NotificationData oldest = category.removeOldestNotification();
      notifyNotificationRemoved(category, oldest);
    }
    NotificationDataImpl notification;
    // The entry is created with a null description key and then given its config key and default
    // parameters, before listeners hear of it, so they see the finished entry.
    notification = category.addNotification(titleKey, null, appType, timeMilis);
    notification.setDescriptionConfigKey(descriptionConfigKey);
    notification.setDefaultParameters(defParams);

    notifyNotificationAdded(category, notification);

    return notification.getId();
  }

  protected SystemNotificationData postSystemNotification(int categoryID, int messageType, long timeMilis, SystemNotificationDataProvider data)
  {
    SystemNotificationData notification;
    CategoryConatiner category = getCategory(categoryID);
    // System notifications share the same 15-entry cap and the same removal-before-add order.
    if (category.getNotificationsCount() >= 15) {
      NotificationData oldest = category.removeOldestNotification();
      notifyNotificationRemoved(category, oldest);
    }

    notification = category.addSystemNotification(messageType, timeMilis, data);

    notifyNotificationAdded(category, notification);

    return notification;
  }

  public void removeNotification(int categoryID, int notificationID)
  {
    // An unknown category throws IllegalArgumentException, while an unknown notification ID is
    // silently ignored.
    CategoryConatiner category = getCategory(categoryID);
    NotificationData notification = category.removeNotification(notificationID);

    if (notification != null)
      notifyNotificationRemoved(category, notification);
  }

  public void addNotificationCenterListener(NotificationCenterListener listener)
  {
    // The contains check keeps each listener registered once; adding it again has no effect.
    synchronized (this.listeners) {
      if (!this.listeners.contains(listener))
        this.listeners.add(listener);
    }
  }

  public void removeNotificationCenterListener(NotificationCenterListener listener)
  {
    synchronized (this.listeners) {
      this.listeners.remove(listener);
    }
  }

  public CategoryData[] getCategories() {
    synchronized (this.categories) {
      return (CategoryData[])this.categories.values().toArray(new CategoryData[this.categories.size()]);
    }
  }

  public NotificationData[] getNotifications(int categoryID) {
    CategoryConatiner category = getCategory(categoryID);
    return category.getNotifications();
  }

  public NotificationData getNotification(int categoryID, int notificationID)
  {
    // Searches a copied array, so the entry returned may already have been removed from the
    // category.
    NotificationData[] notifications = getNotifications(categoryID);
    for (int i = 0; i < notifications.length; i++) {
      if (notifications[i].getId() == notificationID)
        return notifications[i];
    }
    return null;
  }

  /**
   * Reports an entry marked as read; the parent category is taken from the notification itself
   * rather than looked up by ID.
   */
  protected void notificationMarkedAsRead(NotificationData notification) {
    List snapshot = getListenersSnapshot();
    Iterator i = snapshot.iterator();
    while (i.hasNext()) {
      NotificationCenterListener listener = (NotificationCenterListener)i.next();
      try {
        listener.notificationMarkedAsRead(notification.getParentCategory(), notification);
      }
      catch (Throwable e) {
        Logger.error("Error while notifying listener!", e);
      }
    }
  }

  /**
   * Copying under the lock lets listeners add or remove listeners during a callback without
   * disturbing the iteration in progress.
   */
  private List getListenersSnapshot() {
    synchronized (this.listeners) {
      return new ArrayList(this.listeners);
    }
  }

  private void notifyCategoryAdded(CategoryConatiner data) {
    List snapshot = getListenersSnapshot();
    Iterator i = snapshot.iterator();
    while (i.hasNext()) {
      NotificationCenterListener listener = (NotificationCenterListener)i.next();
      try {
        listener.categoryAdded(data);
      }
      catch (Throwable e) {
        Logger.error("Error while notifying listener!", e);
      }
    }
  }

  private void notifyCategoryRemoved(CategoryData category) {
    List snapshot = getListenersSnapshot();
    Iterator i = snapshot.iterator();
    while (i.hasNext()) {
      NotificationCenterListener listener = (NotificationCenterListener)i.next();
      try {
        listener.categoryRemoved(category);
      }
      catch (Throwable e) {
        Logger.error("Error while notifying listener!", e);
      }
    }
  }

  private void notifyNotificationAdded(CategoryConatiner category, NotificationData notification) {
    List snapshot = getListenersSnapshot();
    Iterator i = snapshot.iterator();
    while (i.hasNext()) {
      NotificationCenterListener listener = (NotificationCenterListener)i.next();
      try {
        listener.notificationAdded(category, notification);
      }
      catch (Throwable e) {
        Logger.error("Error while notifying listener!", e);
      }
    }
  }

  private void notifyNotificationRemoved(CategoryConatiner category, NotificationData notification) {
    List snapshot = getListenersSnapshot();
    Iterator i = snapshot.iterator();
    while (i.hasNext()) {
      NotificationCenterListener listener = (NotificationCenterListener)i.next();
      try {
        listener.notificationRemoved(category, notification);
      }
      catch (Throwable e) {
        Logger.error("Error while notifying listener!", e);
      }
    }
  }

  /**
   * Unknown IDs throw IllegalArgumentException, so every method that goes through here fails at
   * once on a bad category ID.
   */
  private CategoryConatiner getCategory(int categoryID) {
    synchronized (this.categories) {
      CategoryConatiner category = (CategoryConatiner)this.categories.get(new Integer(categoryID));
      if (category == null) {
        throw new IllegalArgumentException(new StringBuffer().append("No category with id ").append(categoryID).append(" found!").toString());
      }
      return category;
    }
  }

  /**
   * Locks this object, a different monitor from the map, so ID assignment and insertion into the
   * map are separate steps.
   */
  private synchronized int nextID() {
    return this.nextCategoryID++;
  }

  /**
   * Replaces the collections rather than clearing them, so anything still holding the old map or
   * list keeps working on the discarded copies.
   */
  private synchronized void reinit() {
    this.categories = new HashMap();
    this.listeners = new ArrayList();
    this.nextCategoryID = 0;
  }
}
