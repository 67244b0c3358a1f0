/*
 * Holds the configuration node for the web portal access type on top of DefaultCPConfigurable and
 * answers property lookups by key against the inherited root node.
 */
package com.zennotec.cp.impl.app.web;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

public class CPWebAccessConfig extends DefaultCPConfigurable {

    public static final String WEB_ACCESS_TYPE = "CP-WEBPORTAL";
    public static final String USER_PROP_KEY = "USER";
    public static final String PWD_PROP_KEY = "PWD";

    public static final String MASTER_USER_PROP_KEY = "MASTER_USER";
    public static final String MASTER_PWD_PROP_KEY  = "MASTER_PWD";

    public CPWebAccessConfig() {
        super(WEB_ACCESS_TYPE, -1, false);
    }

    protected void configurationUpdated() {
    }

    public void clear() {
        super.dispose();
    }

    private void setDefault() {
        // Builds a new root named after the access type, with guest user and password values, and
        // installs it through setConfig.
        ConfigNode root = new ConfigNode();
        root.setName(WEB_ACCESS_TYPE);
        root.setProperty(USER_PROP_KEY, "guest");
        root.setProperty(PWD_PROP_KEY, "guest");
        setConfig(root);
    }

    protected String getPropertyValue(String key) {
        // With no root node, every lookup yields null.
        if(root != null) {
            return (String)root.getProperty(key);
        }
        return null;
    }
}
