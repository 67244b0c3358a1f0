/*
 * Contract for a configurable application instance, identified by type and instance id, that owns
 * a ConfigNode tree addressed by String[] paths. It supports whole-tree replacement, per-node and
 * per-property edits, and reload; the priority orders configuration, lowest first.
 */
package com.zennotec.cp.sys.config;

public interface CPConfigurable {
    public static final String UPDATE_SYSTEM_PROPERTY = "com.zennotec.update";
    public static final String RESTORE_SYSTEM_PROPERTY = "com.zennotec.restore";
    public static final String CONFIG_TYPE = "appType";
    public static final String CONFIG_ID = "appId";

    /**
     * @return app type
     */
    public String getType();

    /**
     * @return app id
     */
    public int getInstanceId();

    /**
     * @return configuration priority, a lower value is configured first
     */
    public int getConfigurationPriority();

    public void setConfig(ConfigNode rootNode);
    /**
     * @return root ConfigNode
     */
    public ConfigNode getConfig();

    /**
     * tree addresses a node below the root, as in the property and node methods.
     */
    public ConfigNode getConfig(String[] tree);

    public void setProperty(String[] tree, String key, Object value);

    public Object getProperty(String[] tree, String key);
    public void removeProperty(String[] tree, String key);
    public void setNode(String[] tree, ConfigNode node);
    public void deleteNode(String[] tree);

    public void insertNode(String[] tree, ConfigNode node, int index);

    public void reload();
}
