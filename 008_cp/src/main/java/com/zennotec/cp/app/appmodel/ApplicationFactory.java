package com.zennotec.cp.app.appmodel;

/**
 * Application Factory interface. It provides the possibility to create Application 
 * objects of specific type. Just implement this interface and register in bundle activator.
 * 
 * In case of two application factories with same application IDs, we should choose the one
 * with higher priority. By default application factories return priority 1000. This property 
 * has to be redefined only when there is some base application factory and some extension of 
 * it.
 * 
 * You can use AbstractApplicationFactory class as base class for application factories to 
 * simplify the code.  
 */
public interface ApplicationFactory {
    
    /**
     * Instance type constants
     */
    public static final int INSTANCE_TYPE_ALWAYS_PRESENT = 0;
    /**
     * Values returned by getInstanceType and passed back to createApplicationService as
     * instanceType.
     */
    public static final int INSTANCE_TYPE_SINGLETON = 1;
    public static final int INSTANCE_TYPE_MULTIPLE = 2;

    /**
     * Returns array of supported application types
     * @return
     */
    public abstract String[] getApplicationTypes();

    /**
     * Returns for application type if it is singleton, multiple or always present
     * @param applicationType
     * @return
     */
    public abstract int getInstanceType(String applicationType);

    /**
     * Returns configuration priority for application type (in case of more factories
     * with the same application type). Return always must be >0 and base factories must
     * always have priority higher than the extensions. 1000 is
     * a default value when no extensions are needed or used.
     * @param applicationType
     * @return
     */
    public abstract int getConfigurationPriority(String applicationType);

    /**
     * Creates required application object
     * @param applicationType
     * @param instanceType
     * @return
     */
    public abstract ApplicationService createApplicationService(String applicationType, int instanceType);
}
