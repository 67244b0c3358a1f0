/*
 * Names shared by the project importer: the folders that sort zip entries into configurations,
 * localizations, resources and other files, and the property keys that give each group's extract
 * root.
 */
package com.zennotec.cp.impl.sys.config;

public interface CPConfigManagerConstants {
    
    public static final String CONFIGURATIONS_DIR = "configuration";
    public static final String RESOURCES_DIR = "resources";
    public static final String LOCALIZATION_DIR = "localization";
    
    /**
     * Only the first path segment; parseConfigPath joins it with the next segment so it matches
     * the two-part keys below.
     */
    public static final String ALWAYS_PRESENT_DIR = "always_present";
    public static final String ALWAYS_PRESENT_SERVICES_DIR = "always_present/services";
    public static final String ALWAYS_PRESENT_APPS_DIR = "always_present/applications";
    public static final String SINGLETONS_DIR = "singletons";
    public static final String MULTIPLES_DIR = "multiples";

    public static final String SYSTEM_DIR    = "system";
    public static final String SYSTEM_WEB_DIR = "system/web";

    public static final int BUFFER_SIZE = 2048;

    public static final String DEFAULT_EXTRACT_PROP = "default_extract_path";
    public static final String RESOURCES_EXTRACT_PROP = "resources_extract_path";
    /**
     * Read as a system property, while the other two extract keys come from the config manager.
     */
    public static final String LOCALIZATION_EXTRACT_PROP = "bje.cp.locale.dir";

    public static final String DEFAULT_LOCALE_PROPERTY = "bje.cp.locale";
    public static final String DEFAULT_LOCALE = "en";

    public static final String DIR_SEPARATOR = "/";
}
