package com.zennotec.cp.impl.app.web;

import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.CPWebApplication;

import java.util.Vector;

/**
 * Keeps the registered web applications in registration order and passes every change on to the
 * components.
 */
public class CPWebAccessImpl implements CPWebAccess {

    /**
     * The key used to access web access resources.
     */
    public static final String RESOURCE_FILE_KEY = "webaccess";

    private Vector applications = null;
    private CPWebAccessComponents components = null;

    /**
     * Create an instance of this class.
     */
    public CPWebAccessImpl() {
        applications = new Vector();
        components = new CPWebAccessComponents(this);
    }


    /**
     * Register new CPWebApplication.
     *
     * @param app the application
     * @see com.zennotec.cp.app.web.CPWebAccess#registerCPWebApplication(
     *      com.zennotec.cp.app.web.CPWebApplication)
     */
    public void registerCPWebApplication(CPWebApplication app) {
        if(Logger.isDebugOn()) {
            Logger.debug("Register CPWebApplication: " + app.getAlias());
        }
        // Duplicates are not checked, so registering the same application twice stores it twice.
        applications.addElement(app);
        components.applicationRegistered(app);
    }

    /**
     * Unregister the application.
     *
     * @param app the application
     * @see com.zennotec.cp.app.web.CPWebAccess#unregisterCPWebApplication(
     *      com.zennotec.cp.app.web.CPWebApplication)
     */
    public void unregisterCPWebApplication(CPWebApplication app) {
        if(Logger.isDebugOn()) {
            Logger.debug("Unegister CPWebApplication: " + app.getAlias());
        }
        // Removes only the first matching entry.
        applications.removeElement(app);
        components.applicationUnregistered(app);
    }

    /**
     * Modify the application.
     *
     * @param app the application
     * @see com.zennotec.cp.app.web.CPWebAccess#modifyCPWebApplication(
     *         com.zennotec.cp.app.web.CPWebApplication)
     */
    public void modifyCPWebApplication(CPWebApplication app) {
        if(Logger.isDebugOn()) {
            Logger.debug("Modify CPWebApplication: " + app.getAlias());
        }
        // The stored list is not changed here, only the components are notified.
        components.applicationModified(app);
    }

    /**
     * Return all registered applications.
     * @return the applications
     * @see com.zennotec.cp.app.web.CPWebAccess#getApplications()
     */
    public Vector getApplications() {
        // Returns the live internal Vector, so changes made by the caller affect the registry.
        return applications;
    }

    /**
     * Return selected applications.
     * @param group the application group
     * @return all applications of selected group
     */
    public Vector getApplications(int group) {
        Vector apps = new Vector();
        CPWebApplication app = null;
        for(int i=0 ; i<applications.size() ; i++) {
            app = (CPWebApplication)applications.elementAt(i);
            if(app.getGroup() == group) {
                apps.addElement(app);
            }
        }
        return apps;
    }

    /**
     * Get the application with the specified type and instance id.
     *
     * @param appType web application type
     * @param instanceId web application instance ID
     * @return the application or null if there is no application
             with the specified type and instance id
     * @see com.zennotec.cp.app.web.CPWebAccess#getCPWebApplication(
     *         java.lang.String, int)
     */
    public CPWebApplication getCPWebApplication(String appType, int instanceId) {
        CPWebApplication app = null;
        for(int i=0 ; i<applications.size() ; i++) {
            app = (CPWebApplication)applications.elementAt(i);
            if(app.getApplicationType().equals(appType)
            && app.getInstanceId() == instanceId) {
                return app;
            }
        }
        return null;
    }

    /**
     * Release the components and drop the registered applications.
     */
    public void clear() {
        if(components != null) {
            components.release();
            components = null;
        }
        if(applications != null) {
            applications.clear();
            applications = null;
        }
    }

    /**
     * Clear the last selected application.
     */
    public void clearSelection() {
        components.clearSelection();
    }

}
