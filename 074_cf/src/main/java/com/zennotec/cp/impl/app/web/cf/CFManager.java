package com.zennotec.cp.impl.app.web.cf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.impl.app.web.cf.wgui.ContainerManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Creates CPWebApplications for the CFrames implementation of the website.
 */
public class CFManager {

    public final static String CP_CS_NAME = "CP-CS";
    public final static String CP_WELCOME_NAME = "CP-WELCOME";

    private int nextWebInstanceId = 0;

    private Hashtable webApplications;

    /**
     * Constructor for the CFManager class.
     */
    public CFManager() {
        webApplications = new Hashtable();
        // When the system property com.zennotec.update is "true", no applications are registered at
        // construction.
        boolean isFullUpdate = Boolean.getBoolean("com.zennotec.update");
        if(!isFullUpdate) {
            registerApplications();
        }
    }

    /**
     * Called when the CFManager has to release the applications.
     */
    public void release() {
        unregisterApplications();
    }

    /**
     * A new CPWebApplication need to be created for this ApplicationService.
     * @param application The application which CPWebApplication need to be created for.
     * @param config The ConfigNode with information for the ApplicationService UI.
     * @param type The type of the application UI.
     * @param index Index of this ApplicationService CPWebApplication.
     */
    void createCPWebApplication(final ApplicationService application, final ConfigNode config, final String type, final int index) {
        // The cast assumes every ApplicationService handed in is a DefaultCPConfigurable.
        String appType = ((DefaultCPConfigurable) application).getType();
        int instanceId = ((DefaultCPConfigurable) application).getInstanceId();
        if (Logger.isDebugOn()) {
            Logger.debug("KApplication(" + appType + "," + index + ") created.");
        }
        if (Activator.webAccess != null) {
            // The key is "<type>_<instanceId>_<index>", for example "CP-CS_2_1". The index is 0
            // for STANDARD and counts from 1 for SWAP and ROOM children.
            String webAppKey = generateWebAppKey(application, index);
            //create cPWebApplication
            CFramesCPWebApplication webApplication = null;
            // An id is consumed before the type check, so ROOM entries use up ids without creating
            // an application.
            int webInstanceId = getNextWebInstanceId();
            // SWAP entries carry their index into the web application; every other non-ROOM type
            // gets the plain class.
            if ("SWAP".equals(type)) {
                webApplication = new CFramesSwapCPWebApplication(appType, instanceId, webInstanceId, index);
                webApplications.put(webAppKey, webApplication);
                Activator.webAccess.registerCPWebApplication(webApplication);
            } else if ("ROOM".equals(type)) {
                //special application type                 
                return;
            } else {
                webApplication = new CFramesCPWebApplication(appType, instanceId, webInstanceId);
                webApplications.put(webAppKey, webApplication);
                Activator.webAccess.registerCPWebApplication(webApplication);
            }
            if (Logger.isDebugOn()) {
                Logger.debug("Register CPWebApplication(" + appType + "," + instanceId + "," + index + ")");
            }
            //update container
            boolean columnFlag = !"STANDARD".equals(type);
            updateContainer(appType, config, webInstanceId, columnFlag);
        } else {
            Logger.error("Can not register CPWebApplication for KApplication(" + appType + "," + instanceId + "," + index + ")! CPWebAccess service is not available!");
        }
    }

    /**
     * Called when a ApplicationService is destoryed so it's CPWebApplication should be destoryed as well.
     * @param application The application which CPWebAapplication needs to be unregestered.
     */
    void destroyCPWebApplication(final ApplicationService application) {
        if (Logger.isDebugOn()) {
            Logger.debug("KApplication(" + ((DefaultCPConfigurable) application).getType() + "," + ((DefaultCPConfigurable) application).getInstanceId() + ") destoryed. Unregister CPWebApplication.");
        }
        if (Activator.webAccess != null) {
            CFramesCPWebApplication webApplication = null;
            // The count comes from the current config: a STANDARD entry (count -1) has index 0,
            // SWAP and ROOM entries have indices 1 to count.
            int index = generateWebAppIndex(application);
            //remove existed cPWebApplication
            for (int i = index == -1 ? 0 : 1; i <= Math.max(index, 0); i++) {
                String webAppKey = generateWebAppKey(application, i);
                if (webApplications.containsKey(webAppKey)) {
                    webApplication = (CFramesCPWebApplication) webApplications.remove(webAppKey);
                    int webInstanceId = webApplication.getWebInstanceId();
                    Activator.webAccess.unregisterCPWebApplication(webApplication);
                    ContainerManager.destroyContainer(webInstanceId);
                    webApplication = null;
                }
            }
        } else {
            Logger.error("Can not unregister CPWebApplication! CPWebAccess service is not available!");
        }
    }

    /**
     * Creates the CPWebApplications for all KApplications.
     */
    void registerApplications() {
        if (Logger.isDebugOn()) {
            Logger.debug("Register CPWebApplications for " + CP_WELCOME_NAME + " and all " + CP_CS_NAME);
        }
        ApplicationService[] applications = null;
        //get all CP-CS applications
        applications = Activator.appManager.getApplications(CP_CS_NAME);
        // Assumes appManager is non-null and returns an array; otherwise this throws inside the
        // constructor.
        for (int i = 0; i < applications.length; i++) {
            registerApplication(applications[i]);
        }

        //get welcome application
        applications = Activator.appManager.getApplications(CP_WELCOME_NAME);
        for (int i = 0; i < applications.length; i++) {
            registerApplication(applications[i]);
        }
    }

    void registerApplication(final ApplicationService application) {
        ConfigNode cNode = ((DefaultCPConfigurable) application).getConfig();
        if (cNode != null) {
            // The children are checked in nesting order SWAP, then ROOM, then STANDARD, each
            // descending into the previous one. The innermost node found supplies the type name.
            boolean swap = cNode.getChild("SWAP") != null;
            if (swap) {
                cNode = cNode.getChild("SWAP");
            }

            boolean room = cNode.getChild("ROOM") != null;
            if (room) {
                cNode = cNode.getChild("ROOM");
            }

            boolean standart = cNode.getChild("STANDARD") != null;
            if (standart) {
                cNode = cNode.getChild("STANDARD");
            }

            if (standart) {
                try {
                    createCPWebApplication(application, cNode, cNode.getName(), 0);
                } catch (Exception e) {
                    Logger.error("", e);
                }
            } else if (swap || room) {
                try {
                    String type = cNode.getName();
                    int count = cNode.getChildrenCount();
                    for (int j = 0; j < count; j++) {
                        ConfigNode config = cNode.getChildAt(j);
                        // Child indices are shifted by one so that 0 stays reserved for STANDARD
                        // keys.
                        createCPWebApplication(application, config, type, j + 1);
                    }
                } catch (Exception e) {
                    Logger.error("", e);
                }
            }
        }
    }

    /**
     * Unregisters all CPWebApplications.
     */
    void unregisterApplications() {
        if (Logger.isDebugOn()) {
            Logger.debug("Unregister all CPWebApplications");
        }
        if (Activator.webAccess != null) {
            CFramesCPWebApplication webApplication = null;
            // The table is not cleared afterwards, so it still holds the entries after release.
            Enumeration e = webApplications.elements();
            while (e.hasMoreElements()) {
                webApplication = (CFramesCPWebApplication) e.nextElement();
                int webInstanceId = webApplication.getWebInstanceId();
                ContainerManager.destroyContainer(webInstanceId);
                Activator.webAccess.unregisterCPWebApplication(webApplication);
            }
        } else {
            Logger.error("Can not unregister CPWebApplications! CPWebAccess service is not available!");
        }
    }

    /**
     * This method updates the container for this web instance. It collects the config nodes of the control frames contained in this application and calls ContainerManager.createContainer. If no control frames are returned, the container is destroyed.
     * @param appType The type of application.
     * @param appConfig The ConfigNode that contains the configuration of application.
     * @param webInstanceId Web instance id.
     * @param columnFlag Should frames be displayed in columns or rows.
     */
    private void updateContainer(final String appType, final ConfigNode appConfig, final int webInstanceId, final boolean columnFlag) {
        if (appConfig != null) {//standart
            //get control frames
            Vector controlFrames = getControlFrames(appConfig);
            // getControlFrames returns null only for null input, which is already excluded here,
            // so this branch creates a container even when no frames are found.
            if (controlFrames != null) {//create container
                ConfigNode[] cframes = new ConfigNode[controlFrames.size()];
                cframes = (ConfigNode[]) controlFrames.toArray(cframes);
                try {
                    ContainerManager.createContainer(cframes, webInstanceId, appType, columnFlag);
                } catch (Exception e) {
                    Logger.error("Exception in ContainerManager.createContainer(" + webInstanceId + ")", e);
                }
            } else {//destory container
                ContainerManager.destroyContainer(webInstanceId);
            }
        }
    }

    /**
     * Method to get all Control frames from passed config node. These are the children with a name starting with "CF".
     * @param config The ConfigNode from which control frames will be collected.
     * @return All Control frames from passed config node.
     */
    private Vector getControlFrames(final ConfigNode config) {
        if (config == null) {
            return null;
        }
        Vector controlFrames = new Vector();
        ConfigNode standardChild = config;
        if (standardChild != null) {
            int childrenSize = standardChild.getChildrenCount();
            ConfigNode node;

            for (int i = 0; i < childrenSize; i++) {
                node = standardChild.getChildAt(i);
                // Only children whose names start with "CF" count as control frames.
                if (node.getName().startsWith("CF")) {
                    controlFrames.addElement(node);
                }
            }
        }
        return controlFrames;
    }

    /**
     * Generates a new instance id for CPWebApplications.
     * @return The generated web application instance id.
     */
    private synchronized int getNextWebInstanceId() {
        // Synchronized, so ids stay unique across threads. The first id is 1.
        nextWebInstanceId++;
        return nextWebInstanceId;
    }

    /**
     * Returns web application key for this application.
     * @param application The application on which basis the web application key will be generated.
     * @param index Index of this ApplicationService CPWebApplication.
     * @return The web application key which is key for webApplications table.
     */
    private String generateWebAppKey(final ApplicationService application, final int index) {
        String appType = ((DefaultCPConfigurable) application).getType();
        int instanceId = ((DefaultCPConfigurable) application).getInstanceId();
        return appType + "_" + instanceId + "_" + index;
    }

    /**
     * Returns count of web applications for this application.
     * @param application The application which count of web applications to be returned.
     * @return The count of web applications.
     */
    private int generateWebAppIndex(final ApplicationService application) {
        ConfigNode cNode = ((DefaultCPConfigurable) application).getConfig();
        if (cNode != null) {
            boolean swap = cNode.getChild("SWAP") != null;
            if (swap) {
                cNode = cNode.getChild("SWAP");
            }

            boolean room = cNode.getChild("ROOM") != null;
            if (room) {
                cNode = cNode.getChild("ROOM");
            }

            boolean standart = cNode.getChild("STANDARD") != null;
            if (standart) {
                cNode = cNode.getChild("STANDARD");
            }

            if (standart) {
                return -1;
            } else if (swap || room) {
                return cNode.getChildrenCount();
            }
        }
        return -1;
    }

}
