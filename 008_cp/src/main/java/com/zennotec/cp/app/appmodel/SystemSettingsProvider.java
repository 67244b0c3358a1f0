package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.sys.config.DefaultCPConfigurable;

/**
 * A settings category described by properties: the settings dialog builds one editor per
 * property and stores the edited value under the property's config key in the provider's
 * configuration.
 */
public interface SystemSettingsProvider extends SettingsProvider {
  /**
   * @return the configuration the edited values are written to
   */
  public DefaultCPConfigurable getCPConfigurable();

  /**
   * @return the properties of the category, in display order
   */
  public SystemProperty[] getProperties();

  /**
   * One editable value of a category: its current (default) value, the config key it is stored
   * under, its display name, the editor and Java type, the selectable names and values and its
   * position in the dialog.
   */
  public static class SystemProperty {
    /**
     * This has no setter, so the constructor alone fixes the value a property starts with.
     */
    private Object defaultValue;
    private String displayName;
    private String configKey;
    private int editorType;
    private int javaType;
    private String[] selectionNames;
    private Object[] selectionValues;
    private int column;
    private int row;

    /**
     * Every other field stays null or 0 until its setter runs.
     */
    public SystemProperty(Object defaultValue) {
      this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
      return defaultValue;
    }

    public String getDisplayName() {
      return displayName;
    }

    public void setDisplayName(String displayName) {
      this.displayName = displayName;
    }

    public String getConfigKey() {
      return configKey;
    }

    public void setConfigKey(String configKey) {
      this.configKey = configKey;
    }

    public int getEditorType() {
      return editorType;
    }

    public void setEditorType(int editorType) {
      this.editorType = editorType;
    }

    public int getJavaType() {
      return javaType;
    }

    public void setJavaType(int javaType) {
      this.javaType = javaType;
    }

    public String[] getSelectionNames() {
      return selectionNames;
    }

    /**
     * The array is stored as given and never checked against the selection values; keeping both in
     * step is up to the caller.
     */
    public void setSelectionNames(String[] selectionNames) {
      this.selectionNames = selectionNames;
    }

    public Object[] getSelectionValues() {
      return selectionValues;
    }

    public void setSelectionValues(Object[] selectionValues) {
      this.selectionValues = selectionValues;
    }

    /**
     * Min, max and step are untyped and stored unchecked. Nothing here ties them to the Java type
     * or orders min below max.
     */
    private String configPath;
    private Object min;
    private Object max;
    private Object step;

    /**
     * The path of the node the config key is in, null for the root.
     */
    public void setConfigPath(String configPath) {
      this.configPath = configPath;
    }

    public String getConfigPath() {
      return configPath;
    }

    public Object getMin() {
      return min;
    }

    public Object getMax() {
      return max;
    }

    public Object getStep() {
      return step;
    }

    public void setMin(Object min) {
      this.min = min;
    }

    public void setMax(Object max) {
      this.max = max;
    }

    public void setStep(Object step) {
      this.step = step;
    }

    /**
     * Places the property in the dialog.
     * @param column the column, from 0
     * @param row the row, from 0
     */
    public void setLocation(int column, int row) {
      // Both positions are stored as given; negative values are not rejected here.
      this.column = column;
      this.row = row;
    }
  }
}
