/*
 * Registers one web application for each CP-CS application and for the CP-WELCOME application
 * whose config is not null, and builds a container of control-frame properties for each through
 * ContainerManager. getCFType classifies a config by which child nodes it has. getControlFrames
 * turns that type into a Vector of CFProperty: one page frame, plus one frame per consecutive
 * numbered FLOOR, ROOM or PAGE child. Each entry is stored under a type-and-instance key together
 * with a fresh web instance id, and that id later addresses its container. The code relies on
 * Activator's static appManager and webAccess being set.
 */
package com.zennotec.cp.impl.app.web.cfpages;

import com.zennotec.cp.impl.app.web.cfpages.wgui.CFProperty;
import com.zennotec.cp.impl.app.web.cfpages.wgui.ContainerManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains all the registered web applications
 */

public class CFPagesManager
{
    /**
     * Application type names queried from Activator.appManager; getCFType also compares its
     * configType argument against them to choose the frame layout.
     */
    public static final String CP_CS_NAME = "CP-CS";
    public static final String CP_WELCOME_NAME = "CP-WELCOME";

    /* Maps "AppType_AppInstance" to CFPagesCPWebApplication */
    private Hashtable webApplications;
    /**
     * Last web instance id handed out; ids start at 1 because getNextWebInstanceId increments
     * before returning, and nothing here decrements or reuses them.
     */
    private int nextWebInstanceId = 0;

    public CFPagesManager()
    {
        webApplications = new Hashtable();
        
        boolean isFullUpdate;
        // applications are not registered during a full update
        isFullUpdate =  Boolean.getBoolean( "com.zennotec.update");
        // The "com.zennotec.update" system property is read once, at construction; if it is true,
        // nothing is registered until registerApplications is called again, e.g. by UpdateHandler.
        if (!isFullUpdate)
        {		
            registerApplications();
        }
    }

    /**
     * Tears down the container and the web access registration of every stored entry.
     */
    public void release()
    {
        unregisterApplications();
    }

    /**
     * Creates and registers the web application for the given application
     * */
    void createCPWebApplication(DefaultCPConfigurable application, byte cfType)
    {
        String appType = application.getType();
        int instanceId = application.getInstanceId();

        // Both services must be present; without them nothing is stored, so later update or
        // destroy calls for this key find no entry.
        if(Activator.webAccess == null 
                || Activator.resProviderService == null)
        {
            Logger.error("Can not register CPWebApplication for KApplication("+appType+","+instanceId+")!"
                    + " CPWebAccess service is not available!");
            return;
        }

        // Key example: type CP-CS with instance 3 gives "CP-CS_3". Registering the same key again
        // replaces the stored entry with one that holds a new web instance id.
        String webAppKey = generateWebAppKey(appType, instanceId);
        int webInstanceId = getNextWebInstanceId();
        CFPagesCPWebApplication webApplication = new CFPagesCPWebApplication(appType, instanceId, webInstanceId);
        // Stored before the web access registration and container build, so the entry remains in
        // the table even if either of those later steps throws.
        webApplications.put(webAppKey, webApplication);
        if(Logger.isDebugOn())
            Logger.debug("Register CPWebApplication("+appType+","+instanceId+")");
        Activator.webAccess.registerCPWebApplication(webApplication);
        // The container is addressed by the new web instance id, not by the application key.
        updateContainer(cfType, application, webInstanceId);
    }

    /**
     * Unregisters the web application of the given application
     * */
    void destroyCPWebApplication(String appType, int instanceId)
    {
        if(Activator.webAccess == null)
        {
            Logger.error("Can not unregister CPWebApplication! CPWebAccess service is not available!");
            return;
        }
        
        String webAppKey = generateWebAppKey(appType, instanceId);
        // Unknown keys are ignored without logging, so a second call for the same key does
        // nothing.
        if (webApplications.containsKey(webAppKey))
        {
            CFPagesCPWebApplication webApplication = (CFPagesCPWebApplication) webApplications.remove(webAppKey);
            int webInstanceId = webApplication.getWebInstanceId();
            
            // Unregisters from web access before destroying the container, using the web instance
            // id read from the removed entry.
            Activator.webAccess.unregisterCPWebApplication(webApplication);
            ContainerManager.destroyContainer(webInstanceId);
            webApplication = null;
        }
    }

    /**
     * Rebuilds the container of the web application after its config is updated
     * */
    void updateCPWebApplication(DefaultCPConfigurable application, byte cfType)
    {
        String appType = application.getType();
        int instanceId = application.getInstanceId();

        String webAppKey = generateWebAppKey(appType, instanceId);
        // Only applications registered through this manager are updated; any other key is logged
        // as not belonging to control frames.
        if (webApplications.containsKey(webAppKey))
        {
            if(Logger.isDebugOn())
                Logger.debug("Application updated type="+appType+" instanceId="+instanceId);
            ConfigNode appConfig = application.getConfig(); 
            CFPagesCPWebApplication cpWebApplication = (CFPagesCPWebApplication) webApplications.get(webAppKey);
            if (cpWebApplication != null) 
            {
                // A null config leaves the web application registered with an empty container,
                // whereas updateContainer would destroy the container in this case.
                if(appConfig == null)
                {
                    if(Logger.isDebugOn())
                    {
                        Logger.debug("Configuration of CPWebAppplication for application type="+appType+" instanceId="+instanceId+" is null. Update with empty container!");
                    }
                    ContainerManager.createContainer(new Vector(), cpWebApplication.getWebInstanceId());
                    return;
                }
                // The caller supplies cfType; it is not recomputed here from the updated config.
                updateContainer(cfType, application, cpWebApplication.getWebInstanceId());
            }
            else
            {
                Logger.error("Can not update CPWebAppplication for application type="+appType+" instanceId="+instanceId+"! CPWebApplication is not registered!");
                return;
            }
        }
        else
            Logger.error("Recieved Configuration updated event is not for CFrames. Application type: " +appType);
    }

    /**
     * Scans the CP-CS applications, then the single CP-WELCOME application requested with instance
     * id -1, and creates a web application for each one whose getCFType result is above 0, which
     * means its config is not null.
     */
    void registerApplications()
    {
        if(Logger.isDebugOn())
            Logger.debug("Register CPWebApplications for CP-WELCOME and all CP_CS");
        /*
         * Register CPApplications for all kinds of CP-CS
         */
        DefaultCPConfigurable[] applications = 
            Activator.appManager.getApplications(CP_CS_NAME);
        if(applications != null)
        {
            for (int i = 0; i < applications.length; i++)
            {
                // The application's own type is passed, so the CP-CS child checks in getCFType
                // apply only when that type equals CP_CS_NAME; any other non-null config yields 1.
                byte cfType = getCFType(applications[i].getType(), applications[i]);
                if(cfType > 0)
                {
                    if(Logger.isDebugOn())
                    {
                        Logger.debug("FOUND "+CP_CS_NAME+": "
                                +CFProperty.TYPE_LABLES[cfType]+" [" 
                                +applications[i].getType()+", "
                                +applications[i].getInstanceId()+"]");
                    }
                    createCPWebApplication(applications[i], cfType);
                }
            }
        }
        /*
         * Register CPApplications for CP-WELCOME
         */
        DefaultCPConfigurable application = Activator.appManager.getApplication(CP_WELCOME_NAME, -1);
        if(application != null)
        {
            // Here the constant name is passed, so the PLAN check for the welcome screen always
            // applies.
            byte cfType = getCFType(CP_WELCOME_NAME, application);
            if(cfType > 0)
            {
                if(Logger.isDebugOn())
                {
                    Logger.debug("FOUND "+CP_WELCOME_NAME+": "
                            +CFProperty.TYPE_LABLES[cfType]);
                }
                createCPWebApplication(application, cfType);
            }
        }
    }

    /**
     * Determines the control frames type from the configuration:
     * 0 no configuration, 1 pages only, 2 welcome plan,
     * 3 linked scenes, 4 rooms, 5 control unit plan.
     */
    protected byte getCFType(String configType, DefaultCPConfigurable configuration)
    {
        ConfigNode rootNode = configuration.getConfig();
        if(rootNode == null)
            return 0;
        // Default 1 means pages only. Example: a CP-CS config that has both SWAP and ROOM children
        // gives 3, because SWAP is tested first; a CP-WELCOME config without PLAN stays at 1.
        byte cfType = 1;
        
        if(configType.equals(CP_CS_NAME))
        {
            // determine control frames type
            if (rootNode.getChild("SWAP") != null)
                cfType = 3;
            else if (rootNode.getChild("ROOM") != null)
                cfType = 4;
            else if (rootNode.getChild("PLAN") != null)
                cfType = 5;
            
        }
        else if(configType.equals(CP_WELCOME_NAME))
        {
            // determine control frames type
            if (rootNode.getChild("PLAN") != null)
                cfType = 2;
        }
        return cfType;
    }

    void unregisterApplications()
    {
        if(Logger.isDebugOn())
            Logger.debug("Unregister all CPWebApplications");

        if(Activator.webAccess == null)
        {
            Logger.error("Can not unregister CPWebApplications! CPWebAccess service is not available!");
            return;
        }

        CFPagesCPWebApplication webApplication = null;
        // Destroys each stored entry's container before unregistering it; entries stay in the
        // table, and a later registerApplications replaces them key by key.
        Enumeration e = webApplications.elements();
        while(e.hasMoreElements())
        {
            webApplication = (CFPagesCPWebApplication) e.nextElement();
            int webInstanceId = webApplication.getWebInstanceId();
            ContainerManager.destroyContainer(webInstanceId);
            Activator.webAccess.unregisterCPWebApplication(webApplication);
        }
    }
    
    /**
     * Rebuilds the container for one web instance id from the config. A null frame list, which
     * occurs only when the config is null, destroys the container instead.
     */
    private void updateContainer(byte cfType, 
            DefaultCPConfigurable configuration, int webInstanceId)
    {
        Vector controlFrames = getControlFrames(cfType, configuration);
        if(controlFrames != null)
        {
            // Exceptions from container creation are logged and printed, not rethrown, so the
            // caller goes on with the remaining applications.
            try {
            ContainerManager.createContainer(controlFrames, webInstanceId);
            } catch (Exception e)
            {
                Logger.error("Exception in ContainerManager.createContainer("
                        +webInstanceId+")",e);
                e.printStackTrace();
            }
        }
        else
        {
            ContainerManager.destroyContainer(webInstanceId);
        }
    }
    
    /**
     * @return The control frames container for this application
     */
    private Vector getControlFrames(byte cfType, DefaultCPConfigurable configuration)
    {
        // Returns null only for a missing config; otherwise the list always starts with the page
        // frame at index 0.
        ConfigNode rootConfig = configuration.getConfig();
        if(rootConfig == null)
            return null;
        
        String configType = configuration.getType();
        int configId = configuration.getInstanceId();

        Vector controlFrames = new Vector();

        // Add the page control frame
        CFProperty pageCFProperty = new CFProperty(configuration, (byte) 1, configType, configId, 0);
        // Add the control frame to the container
        controlFrames.addElement(pageCFProperty);

        ConfigNode parent;
        int index;

        // Types 2 and 5 both read floors under PLAN. getCFType returns 3, 4 or 5 only when the
        // matching child exists, so parent is non-null for values it produced. Types 0, 1 and
        // others keep just the page frame.
        switch (cfType) {
        case 2:
        case 5:
            parent = rootConfig.getChild("PLAN");
            // Counts up from 1 and stops at the first missing child. With FLOOR1, FLOOR2 and
            // FLOOR4 present, frames for indexes 1 and 2 are added, giving three elements together
            // with the page frame.
            for (index = 1; parent.getChild("FLOOR" + index) != null; index++) {
                // Add a ControlFrame configuration for every floor
                CFProperty cfProperty = new CFProperty(configuration, cfType,
                        configType, configId, index);
                // Add the control frame to the container
                controlFrames.addElement(cfProperty);
            }

            break;
        case 4:
            parent = rootConfig.getChild("ROOM");
            for (index = 1; parent.getChild("ROOM" + index) != null; index++) {
                // Add a ControlFrame configuration for every room
                CFProperty cfProperty = new CFProperty(configuration, cfType,
                        configType, configId, index);
                // Add the control frame to the container
                controlFrames.addElement(cfProperty);
            }

            break;
        case 3:
            parent = rootConfig.getChild("SWAP");
            for (index = 1; parent.getChild("PAGE" + index) != null; index++) {
                // Add a ControlFrame configuration for every page
                CFProperty cfProperty = new CFProperty(configuration, cfType,
                        configType, configId, index);
                // Add the control frame to the container
                controlFrames.addElement(cfProperty);
            }

            break;
        default:
            break;
        }
        return controlFrames;
    }
    
    /**
     * Synchronized so that concurrent creations get distinct ids; the first call returns 1.
     */
    private synchronized int getNextWebInstanceId()
    {
        nextWebInstanceId++;
        return nextWebInstanceId;
    }
    private String generateWebAppKey(String type, int instanceId)
    {
        return type+"_"+instanceId;
    }
}
