package com.zennotec.cp.impl.app.web.cf;

import com.zennotec.cp.app.web.CPWebStandartApplication;

/**
 * Represents the default CPWebApplication for all the ApplicationServices and will be registered to the system webaccess when the panel is active running.
 */
public class CFramesCPWebApplication implements CPWebStandartApplication {

    /**
     * The type of the application.
     */
    protected String appType;
    /**
     * The instance id of the application
     */
    protected int instanceId;
    /**
     * The web instance id of this application instance.
     */
    protected int webInstanceId;
    /**
     * The full alias of the application
     */
    protected String fullAlias;

    /** 
     * Constructor for the CFramesCPWebApplication class.
     * @param appType The type of the application.
     * @param instanceId The instance id of the application.
     * @param webInstanceId Web instance id.
     */
    public CFramesCPWebApplication(final String appType, final int instanceId, final int webInstanceId) {
        this.appType = appType;
        this.instanceId = instanceId;
        this.webInstanceId = webInstanceId;
        // The alias selects the instance via a query parameter, for example
        // "/web/cframes/screen?iId=3".
        this.fullAlias = Activator.JSP_ALIAS+"?iId="+webInstanceId;
    }

    /**
     * Method to get alias of this web application.
     * @return The full alias of this web application
     */
    public String getAlias() {
        return fullAlias;
    }

    /**
     * Method to get group this application belongs.
     * @return The group which this application belongs
     */
    public int getGroup() {
        return 3;
    }

    /**
     * Method to get prefered position of this web application in list with other applications.
     * @return The position in the list where prefers to be this web application.
     */
    public int getPreferedPosition() {
        return 0;
    }

    /**
     * Method to get application type of this web application.
     * @return The application type of this web application.
     */
    public String getApplicationType() {
        return appType;
    }

    /**
     * Method to get the instance id of this ApplicationService CPWebApplication
     * @return The instance id of this ApplicationService CPWebApplication
     */
    public int getInstanceId() {
        return instanceId;
    }

    /**
     * Method to get the web instance id of this ApplicationService CPWebApplication
     * @return The web instance id of this ApplicationService CPWebApplication
     */
    public int getWebInstanceId() {
        return webInstanceId;
    }
    
    /**
     * Returns a resource key prefixed with "$" rather than the text. It tries
     * "<instanceId>.TITLE", then "Default", and otherwise returns the literal "<Title>".
     */
    public String getStandart() {
        //$aplicationId.TITLE
        String resourceKey = new StringBuffer().append(instanceId).append(".TITLE").toString();
        //$default
        String defaultResourceKey = "Default";
        //<Title>
        String defaultText = "<Title>";
        // The locale may be null if no config event has arrived yet.
        String value = Activator.getLocaleProperty(appType, resourceKey, Activator.getCurrentSystemLocale());
        if (value != null) {
            if (Logger.isDebugOn()) {
                Logger.debug(new StringBuffer().append("\nResourceType: ").append(appType).append("\nresourceKey: ").append(resourceKey).append("\nTITLE found as locale property: ").append(value).toString());
            }
            return new StringBuffer().append("$").append(resourceKey).toString();
        } else {
            value = Activator.getLocaleProperty(appType, defaultResourceKey, Activator.getCurrentSystemLocale());
            if (value != null) {
                if (Logger.isDebugOn()) {
                    Logger.debug(new StringBuffer().append("\nResourceType: ").append(appType).append("\nresourceKey: ").append(defaultResourceKey).append("\nTITLE found as default locale property: ").append(value).toString());
                }
                return new StringBuffer().append("$").append(defaultResourceKey).toString();
            } else {
                if (Logger.isDebugOn()) {
                    Logger.debug(new StringBuffer().append("TITLE NOT found. Use default text: ").append(defaultText).toString());
                }
                return defaultText;
            }
        }
    }
    
}
