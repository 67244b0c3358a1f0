/*
 * Supplies the dialog-sound settings category: three boolean properties for info, warning and
 * error dialogs. The title and the labels come from the owning application's localized strings,
 * and that same application is returned as the configurable.
 */
package com.zennotec.cp.app.settings.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

public class DialogSettings implements SystemSettingsProvider {

  private static final String TITLE = "TITLE.DialogSettings";
  private static final String RESOURCE_INFO_NOTIFICATION = "Label.InfoSound";
  private static final String RESOURCE_WARNING_NOTIFICATION = "Label.WarningSound";
  private static final String RESOURCE_ERROR_NOTIFICATION = "Label.ErrorSound";

  private final KApplication application;

  DialogSettings(KApplication application) {
    this.application = application;
  }

  public String getCategoryName() {
    return application.getLocalizedProperty(TITLE);
  }

  /**
   * Builds new property objects on every call. The defaults are: info sound off, warning and error
   * sounds on. The y positions 0, 81 and 162 stack the three rows at equal steps of 81.
   */
  public SystemProperty[] getProperties() {
    SystemProperty infoDialogSound = new SystemProperty(Boolean.FALSE);
    infoDialogSound.setDisplayName(application.getLocalizedProperty(RESOURCE_INFO_NOTIFICATION));
    infoDialogSound.setEditorType(0);
    infoDialogSound.setJavaType(0);
    infoDialogSound.setConfigKey("INFO_DIALOG_SOUND");
    infoDialogSound.setLocation(0, 0);

    SystemProperty warningDialogSound = new SystemProperty(Boolean.TRUE);
    warningDialogSound.setDisplayName(application.getLocalizedProperty(RESOURCE_WARNING_NOTIFICATION));
    warningDialogSound.setEditorType(0);
    warningDialogSound.setJavaType(0);
    warningDialogSound.setConfigKey("WARNING_DIALOG_SOUND");
    warningDialogSound.setLocation(0, 81);

    SystemProperty errorDialogSound = new SystemProperty(Boolean.TRUE);
    errorDialogSound.setDisplayName(application.getLocalizedProperty(RESOURCE_ERROR_NOTIFICATION));
    errorDialogSound.setEditorType(0);
    errorDialogSound.setJavaType(0);
    errorDialogSound.setConfigKey("ERROR_DIALOG_SOUND");
    errorDialogSound.setLocation(0, 162);

    return new SystemProperty[] {infoDialogSound, warningDialogSound, errorDialogSound};
  }

  /**
   * The application is returned as it is; this compiles only because KApplication can be assigned
   * to DefaultCPConfigurable.
   */
  public DefaultCPConfigurable getCPConfigurable() {
    return application;
  }
}
