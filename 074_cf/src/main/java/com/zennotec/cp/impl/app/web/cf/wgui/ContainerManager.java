/*
 * Creates and tracks one CFContainer per integer instance id. createContainer first destroys any
 * existing container for that id. It then reads each configuration node's CF type, CF id and cell
 * position, looks up the application, resolves a headline resource key and reads USER_LEVEL,
 * building one CFProperties per node. Only after all nodes succeed is the container built and
 * stored in the static table. A missing application or configuration aborts with an error log and
 * leaves no container for that id, because the old one is already gone.
 */
package com.zennotec.cp.impl.app.web.cf.wgui;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.impl.app.web.cf.Activator;
import com.zennotec.cp.impl.app.web.cf.Logger;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Hashtable;

/**
 * Container manager.
 */

public class ContainerManager {
    /**
     * Static table shared by all callers, keyed by Integer instance id.
     */
    private static Hashtable cfContainers = new Hashtable(5);

    /**
     * Creates container and arranges CFs on it.
     * @param nodes CF configuration nodes
     * @param instanceId ID of instance
     * @param rootName application name
     * @param columnFlag true if CFs data will be distributed on one column less
     */
    public static void createContainer(ConfigNode[] nodes, int instanceId,
                                       String rootName, boolean columnFlag) {
        try {
            // Runs before any validation, so a failed rebuild still removes the previous
            // container.
            destroyContainer(instanceId);

            String instId = String.valueOf(instanceId);

            ApplicationService cfApp = null;
            ConfigNode appConf;

            CFProperties[] cfPropsArr = new CFProperties[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                String cfType = (String)nodes[i].getProperty("$CF_TYPE");
                // A missing or non-Integer property throws, and the outer catch logs it with the
                // instance id.
                int cfId = ((Integer)nodes[i].getProperty("$CF_ID")).intValue();
                cfApp = Activator.appManager.getApplication(cfType, cfId);
                // Stops at the first unknown application, so no container is built from a partial
                // array.
                if (cfApp == null) {
                    Logger.error("Can not create web container. KApplication(" +
                                  cfType + "," + cfId + ") NOT FOUND!");
                    return;
                }

                // check if app has configuration
                appConf = ((DefaultCPConfigurable)cfApp).getConfig();
                if (appConf == null) {
                    Logger.error("Can not create web container. Configuration " +
                                  "for KApplication(" + cfType + "," + cfId +
                                  ") is null!");
                    return;
                }

                CFProperties cfProps = new CFProperties();
                cfProps.appType = rootName;
                cfProps.cfType = cfType;
                // Configuration cells are 1-based and the grid is 0-based: $CELL_X 1 becomes
                // column 0.
                cfProps.cellX = ((Integer)nodes[i].getProperty(
                                "$CELL_X")).intValue() - 1;
                cfProps.cellY = ((Integer)nodes[i].getProperty(
                                "$CELL_Y")).intValue() - 1;

                // get headline
                String resourceKey = cfId + ".HEADLINE_TEXT";
                // Used only when the CF-specific key has no value for the current system locale.
                String defaultResourceKey = "Default.Headline";
                String defaultText = "<Headline>";
                String value;

                // The four link types skip the locale lookups and always use a per-type headline
                // key.
                if ("CP-LINK".equals(cfType)
                        || "CP-WEBLINK".equals(cfType)
                        || "CP-RVLINK".equals(cfType)
                        || "CP-CAMLINK".equals(cfType)) {
                    cfProps.headLine = "$" + cfType + ".headline";
                    cfProps.cfType = "cf"; // link headlines come from the common "cf" resources
                } else {
                    // try to get headline property
                    value = Activator.getLocaleProperty(cfType, resourceKey,
                        Activator.getCurrentSystemLocale());
                    // Example: cfId 7 with a value present gives headLine "$7.HEADLINE_TEXT",
                    // looked up later under resource type cfType.
                    if (value != null) {
                        if (Logger.isDebugOn()) {
                            debug(rootName, cfId, "\nResourceType: " + cfType +
                                  "\nresourceKey: " + resourceKey +
                                  "\nHeadline found as locale property: " +
                                  value);
                        }
                        cfProps.headLine = "$" + resourceKey;
                    } else {
                        // try to get default headline property
                        value = Activator.getLocaleProperty(rootName,
                                    defaultResourceKey, Activator.getCurrentSystemLocale());
                        // The fallback key is searched in the resources of rootName rather than of
                        // the CF type.
                        if (value != null) {
                            if (Logger.isDebugOn()) {
                                debug(rootName, cfId, "\nResourceType: " + cfType +
                                      "\nresourceKey: " + defaultResourceKey +
                                      "\nHeadline found as default locale property: " +
                                      value);
                            }
                            cfProps.headLine = "$" + defaultResourceKey;
                        } else {
                            if (Logger.isDebugOn()) {
                                debug(rootName, cfId, "Headline NOT found." +
                                     " Use default text.");
                            }
                            // With no resource found, the literal "<Headline>" is shown.
                            cfProps.headLine = defaultText;
                        }
                    }
                }
                // get user level
                try {
                    // Null means level "0". A Byte becomes its decimal string, for example 2 gives
                    // "2"; any other type fails the cast, and the catch sets "0".
                    Object userLevel = appConf.getProperty("USER_LEVEL");
                    if (userLevel == null) {
                        cfProps.userLevel = "0";
                    } else {
                        cfProps.userLevel = ((Byte)userLevel).toString();
                    }
                } catch (Exception e) {
                    cfProps.userLevel = "0"; // if can't find user level
                    Logger.error("Can't finde correct BYTE " +
                                  "USER_LEVEL" +
                                  " property in application[" +
                                  appConf.getName() + "] configuration. " +
                                  "Default LEVEL=0 is SET!");
                }

                cfProps.application = cfApp;
                cfPropsArr[i] = cfProps;
            }
            // An empty nodes array still yields a container with just the grid, buttons and form.
            CFContainer cfContainer = new CFContainer(cfPropsArr, instId,
                                                      columnFlag);
            cfContainers.put(new Integer(instanceId), cfContainer);
        } catch (Exception e) {
            Logger.error("Exception creating web container (" + instanceId +
                          ")!", e);
        }
    }

    /**
     * Destroys the container of the given instance.
     * @param instanceId ID of instance
     */
    public static void destroyContainer(int instanceId) {
        // Does nothing when no container is registered for the id.
        CFContainer cfContainer = (CFContainer)cfContainers.remove(
            new Integer(instanceId));
        if (cfContainer != null) {
            cfContainer.destroy();
        }
    }

    /**
     * Writes to standard output rather than through Logger; callers check Logger.isDebugOn first.
     */
    private static void debug(String appType, int cfId, String msg) {
        System.out.println("[CFProperty] [" + appType + "," + cfId + "] " +
                           msg);
    }
}
