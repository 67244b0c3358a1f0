package com.zennotec.cp.app.appmodel;

public interface ApplicationManager {

    /**
     * Both flags are read once from system properties when this interface is initialised; later
     * property changes are ignored.
     */
    boolean TIME_FULL_DEBUG = Boolean.getBoolean("bje.cp.performance.details");
    /**
     * Full detail implies short debug, so setting only the details property turns on both.
     */
    boolean TIME_SHORT_DEBUG = TIME_FULL_DEBUG || Boolean.getBoolean("bje.cp.performance.debug");


    /*
     * Indicates the instanceType of an application. Usecases for applications:
     * (a) there has to be a single app always present on the client, used for
     *     homescreen/layout
     * (b) there can be only one app(singleton), displayed by many out- or inputs
     * (c) there can be multiple apps, displayed by many out- or inputs.
     */
    int INSTANCE_TYPE_ALWAYS_PRESENT = 0;
    /**
     * These values are the instanceType arguments accepted by getApplications(int) and returned by
     * getInstanceType.
     */
    int INSTANCE_TYPE_SINGLETON = 1;
    int INSTANCE_TYPE_MULTIPLE = 2;

    String EVENT_TOPIC_APP = "com/zennotec/app";
    /**
     * Event codes are boxed Integers, so compare them with equals rather than ==.
     */
    Integer EVENT_APPLICATION_CREATED = new Integer(1);
    Integer EVENT_APPLICATION_DESTROYED = new Integer(2);






    int createApplication(String applicationType, int applicationId);


    /**
     * Returns the application with given applicationType and applicationId.
     * @param applicationType the application type
     * @param applicationId the application id
     * @return an object describing the application
     */
    KApplication getApplication(String applicationType, int applicationId);

    void deleteApplication(String applicationType, int applicationId);

    void deleteAllApplications();


    AppInfo[] getAllApplications();

    /**
     * Returns all applications matching the given instanceType
     * @param instanceType an instance Type
     * @return Application [] - all applications
     */
    KApplication[] getApplications(int instanceType);

    /**
     * Returns a list of applications (possibly multiple) matching the given type.
     * @param type a valid application type
     * @return an array of application-objects
     */
    KApplication[] getApplications(String type);


    int getInstanceType(String applicationType);


}
