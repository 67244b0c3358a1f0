/*
 * Registers itself as an OSGi MultipleEntries service in the constructor and adds one root entry
 * with five child entries to a settings tree. getChildrenIDs and getChildrenDisplayNames return
 * parallel arrays that are matched by index. createPanel maps each ID to a new panel built from
 * the shared bundle context and preferences, and destroyPanel calls destroy on the component it is
 * given. close unregisters the service and then nulls the registration, so a second call would
 * dereference null.
 */
package com.zennotec.cp.impl.gui.settings.system;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.gui.settings.MultipleEntries;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.impl.gui.settings.system.panels.BasicSettingsPanel;
import com.zennotec.cp.impl.gui.settings.system.panels.CameraSettingsPanel;
import com.zennotec.cp.impl.gui.settings.system.panels.DialogSettingsPanel;
import com.zennotec.cp.impl.gui.settings.system.panels.LanguageSettingsPanel;
import com.zennotec.cp.impl.gui.settings.system.panels.TemperatureSettingsPanel;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class SettingsProvider implements MultipleEntries {

  /**
   * These five IDs are both what getChildrenIDs reports and what createPanel compares against, so
   * editing a value here keeps the two in step.
   */
  private static final String USER_SETTINGS_NODE = "UserSettingsNode";
  private static final String DIALOG_SETTINGS_NODE = "DialogSettingsNode";
  private static final String TEMPERATURE_SETTINGS_NODE = "TemperatureSettingsNode";
  private static final String BASIC_SETTINGS_NODE = "BasicSettingsNode";
  private static final String CAMERA_SETTINGS_NODE = "CameraAdjustmentSettingsNode";

  /**
   * Set in the constructor and cleared by close; holds the registration that makes this object
   * visible as a MultipleEntries service.
   */
  public ServiceRegistration serviceRegistration;

  private final ApplicationLocalizer localizer;
  private final BundleContext bc;
  private final ApplicationContext ctx;
  private final SystemPreferences systemPreferences;

  public SettingsProvider(BundleContext bc, SystemPreferences systemPreferences, ApplicationContext ctx) {
    this.bc = bc;
    // The localizer comes from casting the preferences to ApplicationService, so a
    // SystemPreferences that does not also implement ApplicationService fails here with a
    // ClassCastException.
    localizer = ((ApplicationService)systemPreferences).getLocalizer() ;
    this.systemPreferences = systemPreferences;
    this.ctx = ctx;
    // Registration comes last, so a callback arriving during registration sees every field set.
    serviceRegistration = bc.registerService(MultipleEntries.class.getName(), this, null);
  }

  public void close() {
    serviceRegistration.unregister();
    serviceRegistration = null;
  }

  public String[] getRootPath() {
    return new String[]{"PanelSettings"};
  }

  public String[] getRootDisplayNames() {
    return new String[]{localizer.getLocalizedProperty("TITLE.SETTINGS.PANEL")};
  }

  public String[] getChildrenIDs() {
    // These are unique IDs, not display names; those come from getChildrenDisplayNames
    return new String[]{USER_SETTINGS_NODE,
            DIALOG_SETTINGS_NODE,
            TEMPERATURE_SETTINGS_NODE,
            BASIC_SETTINGS_NODE,
            CAMERA_SETTINGS_NODE};
  }

  /**
   * The order must match getChildrenIDs index by index, for example index 4 pairs
   * CAMERA_SETTINGS_NODE with TITLE.CameraAdjustment; reordering only one of the arrays mislabels
   * the panels.
   */
  public String[] getChildrenDisplayNames() {

    return new String[]{localizer.getLocalizedProperty("TITLE.SETTINGS.USER"),
            localizer.getLocalizedProperty("TITLE.DialogSettings"),
            localizer.getLocalizedProperty("TEMP_SETTINGS.TITLE"),
            localizer.getLocalizedProperty("BASIC_SETTINGS.TITLE"),
            localizer.getLocalizedProperty("TITLE.CameraAdjustment")};
  }

  public void onTreeEnter() {
  }

  public void onTreeExit() {
  }

  /**
   * The ID is matched against the same constants getChildrenIDs returns; USER_SETTINGS_NODE opens
   * the language panel, and only the camera panel also needs the application context.
   */
  public KComponent createPanel(String targetID) {
    if (USER_SETTINGS_NODE.equals(targetID)) {
      return new LanguageSettingsPanel(bc, systemPreferences);
    }
    if (DIALOG_SETTINGS_NODE.equals(targetID)) {
      return new DialogSettingsPanel(bc, systemPreferences);
    }
    if (TEMPERATURE_SETTINGS_NODE.equals(targetID)) {
      return new TemperatureSettingsPanel(bc, systemPreferences);
    }
    if (BASIC_SETTINGS_NODE.equals(targetID)) {
      return new BasicSettingsPanel(bc, systemPreferences);
    }
    if (CAMERA_SETTINGS_NODE.equals(targetID)) {
      return new CameraSettingsPanel(bc, systemPreferences, ctx);
    }

    // Any ID not in getChildrenIDs, including null, ends here, because every equals call above
    // returns false.
    throw new IllegalArgumentException("Unknown child node ID: '" + targetID + "'!");
  }

  public void setTreeRow(String targetID, TreeRow treeRow) {
  }

  /**
   * The panel is destroyed through the component passed back, so it must not be null; targetID is
   * not used.
   */
  public void destroyPanel(String targetID, KComponent component) {
    component.destroy();
  }
}
