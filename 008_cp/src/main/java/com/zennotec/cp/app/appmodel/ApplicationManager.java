package com.zennotec.cp.app.appmodel;

/**
 * Application Manager manages all applications from their creation to their removing.
 * It also implements generic methods needed to work with all types of applications.
 */
public interface ApplicationManager {
	/**
	 * define this property to enable full debug timing of application loading
	 */
	public static final boolean TIME_FULL_DEBUG = Boolean.getBoolean("bje.cp.performance.details");

	/**
	 * define this property to enable short debug timing of application loading.
	 * long debug works also short.
	 */
	public static final boolean TIME_SHORT_DEBUG = TIME_FULL_DEBUG || Boolean.getBoolean("bje.cp.performance.debug");

	/**
	 * Event Admin topic for application events
	 */
	public static final String EVENT_TOPIC_APP = "com/zennotec/app";
	/**
	 * Event ID in event properties
	 */
	public static final String EVENT_ID = "id";
	/**
	 * Is sent after application is created
	 */
	public static final Integer EVENT_APPLICATION_CREATED = new Integer(1);
	/**
	 * Sent before application stopping
	 */
	public static final Integer EVENT_APPLICATION_STOPPING = new Integer(2);
	/**
	 * Indicates application activity removing
	 */
	public static final Integer EVENT_APPLICATION_DELETING = new Integer(3);

	/**
	 * Creates application with given type and instance type.
	 * @param applicationType
	 * @param instanceType
	 * @return load result status
	 */
	public abstract int createApplication(String applicationType, int instanceType);

	/**
	 * Returns application with given type and instance type
	 * @param applicationType
	 * @param instanceType -1 to return first application for type
	 * @return
	 */
	public abstract ApplicationService getApplication(String applicationType, int instanceType);

	/**
	 * Deletes application with given type and instance type
	 * @param applicationType
	 * @param instanceType
	 */
	public abstract void deleteApplication(String applicationType, int instanceType);

	/**
	 * Deletes all applications registered
	 */
	public abstract void deleteAllApplications();

	/**
	 * Returns all applications in application manager
	 * @return
	 */
	public abstract ApplicationService[] getAllApplications();

	/**
	 * Returns all applications in application manager with given instance type
	 * @param instanceType
	 * @return
	 */
	public abstract ApplicationService[] getApplications(int instanceType);

	/**
	 * Returns array of available applications with given type.
	 * @param applicationType
	 * @return
	 */
	public ApplicationService[] getApplications(String applicationType);
	
	/**
	 * Returns for application type if it is singleton, multiple or always present
	 * @param applicationType
	 * @return
	 */
	public abstract int getInstanceType(String applicationType);

	/**
	 * Returns factory for application type
	 * @param applicationType
	 * @return
	 */
	public abstract ApplicationFactory getFactory(String applicationType);

}
