/*
 * Describes one configurable setting: a display name, a configuration key and path, a default
 * value and an optional list of named choices. Each choice is stored as a name/value pair, so
 * sorting by name keeps every value next to its name. getSelectionNames and getSelectionValues
 * split the pairs back into two parallel arrays in the same order.
 */
package com.zennotec.cp.app.settings;

import java.util.Arrays;

public class SystemSetting {

    /**
     * Pairs a choice name with its value. Ordering compares names only, so Arrays.sort arranges
     * choices by name and carries the values along.
     */
    private static class ValueEntry implements Comparable {
        final String name;
        final Object value;

        ValueEntry(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public int compareTo(Object o) {
            ValueEntry other = (ValueEntry) o;
            return name.compareTo(other.name);
        }
    }

    private String displayName;
    private String configKey;
    private String[] configPath;
    private ValueEntry[] entries;

    private Object defaultValue;

    public SystemSetting(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getConfigKey() {
        return configKey;
    }

    public void setConfigPath(String[] configPath) {
        this.configPath = configPath;
    }

    public String[] getConfigPath() {
        return configPath;
    }

    /**
     * The arrays are parallel. The value array must be at least as long as the name array, or an
     * ArrayIndexOutOfBoundsException is thrown, and extra values are ignored. Each call replaces
     * the earlier entries.
     */
    public void setEntries(String[] selectionNames, Object[] selectioValues) {
        entries = new ValueEntry[selectionNames.length];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new ValueEntry(selectionNames[i], selectioValues[i]);
        }
    }

    /**
     * Example: names {"b","a"} with values {2,1} and sorted true give names {"a","b"} and values
     * {1,2}.
     */
    public void setEntries(String[] selectionNames, Object[] selectioValues, boolean sorted) {
        setEntries(selectionNames, selectioValues);
        if (sorted) {
            Arrays.sort(entries);
        }
    }

    /**
     * Returns null, not an empty array, when setEntries was never called. A new array is built on
     * each call.
     */
    public String[] getSelectionNames() {
        if (entries == null) {
            return null;
        }
        String[] names = new String[entries.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = entries[i].name;
        }
        return names;
    }

    public Object[] getSelectionValues() {
        if (entries == null) {
            return null;
        }
        Object[] values = new Object[entries.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = entries[i].value;
        }
        return values;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

}
