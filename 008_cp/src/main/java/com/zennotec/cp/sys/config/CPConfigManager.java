package com.zennotec.cp.sys.config;

import java.io.InputStream;
import java.io.OutputStream;

public interface CPConfigManager {
    public final static String EVENT_TOPIC = "com/zennotec/update";
    public final static String EVENT_TYPE_PROP = "id";

    /**
     * Values of the event property "id" posted on EVENT_TOPIC during an update.
     */
    public final static Integer UPDATE_STARTED = new Integer(1);
    public final static Integer UPDATE_FINISHED = new Integer(2);
    public final static Integer UPDATE_RESOURCES_UNPACKED = new Integer(3);
    public final static Integer UPDATE_SUCCESSFULL = new Integer(4);

    /**
     * Return codes of uploadProject.
     */
    public final static int PROJECT_STATUS_OK = 0;
    public final static int PROJECT_STATUS_INCORRECT = 1;
    public final static int PROJECT_STATUS_UNSUPPORTED = 2;

    /**
     * Imports an control panel configuration from stream.
     * @param in
     * @throws Exception
     */
    public void importCPConfig(InputStream in) throws Exception;

    /**
     * Imports R1 or R2 configuration
     * @param in
     * @return 1 in case of imported R1 configuration, 2 in case of imported R2 configuration
     * @throws Exception
     */
    public int importCPConfigR2 (InputStream in) throws Exception;

    /**
     * Uploads a R2 project.
     * @param in
     * @return PROJECT_STATUS_OK      if the project is uploaded correctly
     *         PROJECT_STATUS_INCORRECT  if the project is in R2 format, but incorrect
     *         PROJECT_STATUS_UNSUPPORTED if the project is not in R2 format (R1 or unkknown)
    
     * @throws Exception
     */
    public int uploadProject(InputStream in) throws Exception;

    /**
     * Imports the uploaded R2 project.
     *
     * @throws Exception
     */
    public void importProject () throws Exception;

    /**
     * Exports an control panel configuration to a stream.
     * @param out
     * @throws Exception
     */
    public void exportCPConfig(OutputStream out) throws Exception;

    /**
     * Resets an control panel configurables.
     * @throws Exception
     */
    public void resetCP() throws Exception ;

    /**
     * Same as resetCP but leaves configurables of the given app type untouched.
     */
    public void resetCP(String exceptAppType) throws Exception;

    /**
     * Resets an control panel configuration.
     * @throws Exception
     */
    public void resetConfigurations() throws Exception;

    /**
     * Same as resetConfigurations but skips the given app type.
     */
    public void resetConfigurations(String exceptAppType) throws Exception;

    /**
     * Called after the resources are updated; and sends update event to the
     * framework for resources cache invalidation.
     */
    public void resourcesUpdated();

    /**
     * Called after the localization interface is updated; and sends update event to the
     * framework for localization cache invalidation.
     */
    public void localizationUpdated();
}
