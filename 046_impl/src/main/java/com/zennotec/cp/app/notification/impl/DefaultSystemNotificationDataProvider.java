/*
 * Supplies a system notification's title and message by resolving stored keys through the
 * localizer given to the constructor, not the one passed to the getters. Messages are looked up
 * first as system messages and then among the external properties of the application type and the
 * shell, and titles join a localized message type with the application name.
 */
package com.zennotec.cp.app.notification.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.notification.data.SystemNotificationDataProvider;

public class DefaultSystemNotificationDataProvider
  implements SystemNotificationDataProvider
{
  private static final String CP_SHELL_APP_TYPE = "CP-SHELL";
  private static final String DEFAULT_TITLE_KEY = "Default.Title";
  private static final String TITLE_SEPARATOR = " - ";
  private final ApplicationLocalizer localizer;
  private final String titleKey;
  private final String applicationType;
  private final String messageTypeKey;
  private final String descriptionKey;
  private final Object[] messageParameters;
  private final boolean blockCurrentThread;

  public DefaultSystemNotificationDataProvider(ApplicationLocalizer localizer, String titleKey, String applicationType, String messageTypeKey, String descriptionKey, Object[] messageParameters, boolean blockCurrentThread)
  {
    this.localizer = localizer;
    this.titleKey = titleKey;
    this.applicationType = applicationType;

    this.messageTypeKey = messageTypeKey;
    this.descriptionKey = descriptionKey;
    this.messageParameters = messageParameters;
    this.blockCurrentThread = blockCurrentThread;
  }

  public String getLocalizedTitle(ApplicationLocalizer localizer)
  {
    return getNotificationTitle(this.titleKey, this.applicationType, this.messageTypeKey);
  }

  public String getLocalizedMessage(ApplicationLocalizer localizer) {
    return getNotificationMessage(this.applicationType, this.descriptionKey, this.messageParameters);
  }

  public int getApplicationInstanceID()
  {
    return -1;
  }

  public boolean blockCurrentThread() {
    return this.blockCurrentThread;
  }

  public boolean isForceStopSound() {
    return false;
  }

  /**
   * The reported sub-type is the description key, so notifications sharing a description key share
   * a sub-type.
   */
  public String getAppSubType()
  {
    return this.descriptionKey;
  }

  public String getApplicationType() {
    return this.applicationType;
  }

  private String getNotificationMessage(String applicationType, String messageKey, Object[] messageParameters)
  {
    // A null result from the system message lookup triggers the fallback, which searches external
    // properties for applicationType and then "CP-SHELL".
    String message = this.localizer.getLocalizedSystemMessage(messageKey, messageParameters, null);

    if (message == null) {
      message = this.localizer.getExternalLocalizedProperty(messageKey, messageParameters, new String[] { applicationType, "CP-SHELL" });
    }

    // Both lookup paths end in formatText, so the message is formatted the same way whichever
    // source supplied it.
    return NotificationDataImpl.formatText(message);
  }

  private String getNotificationTitle(String titleKey, String applicationType, String messageTypeKey)
  {
    // Without a title key or an application type the title is only the localized message type, and
    // it is returned without passing through formatText.
    if ((titleKey == null) || (applicationType == null)) {
      return getLocalizedSystemProperty(messageTypeKey);
    }
    String applicationName = this.localizer.getExternalLocalizedProperty(
      titleKey, "Default.Title", new String[] { applicationType, "CP-SHELL" });
    // Example: a message type localized as "Update" and an application name "Mail" give "Update -
    // Mail" before formatting.
    String title = new StringBuffer().append(getLocalizedSystemProperty(messageTypeKey)).append(" - ").append(applicationName).toString();
    return NotificationDataImpl.formatText(title);
  }

  private String getLocalizedSystemProperty(String key) {
    return this.localizer.getLocalizedSystemMessage(key, null);
  }
}
