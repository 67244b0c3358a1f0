/*
 * Key that pairs an application type with an id. equals and hashCode let it serve as a hash key:
 * two instances are equal when both type and id match.
 */
package com.zennotec.cp.impl.app.appmodel;

/**
 * Holds type and id for ApplicationService.
 */
public class AppInfo {
    private String appType;
    private int appId;
    
    public AppInfo(String appType, int appId) {
        this.appType = appType;
        this.appId = appId;
    }
    /**
     * @return application type
     */
    public String getApplicationType() {
        return appType;
    }
    /**
     * 
     * @return id of application
     */
    public int getApplicationId() {
        return appId;
    }
    
    public boolean equals(Object obj) {
        if (obj == null) return false;
        AppInfo inf = (AppInfo)obj;
        return appType.equals(inf.appType) && appId == inf.appId;
    }
    
    public int hashCode() {
        // A null type adds 0. Example: type "A" (hash 65) with id 2 gives 31 * 65 + 2 = 2017.
        return 31 * (appType == null ? 0 : appType.hashCode()) + appId;
    }
    
    public String toString() {
        return "AppInfo for appType=" + appType + " appId=" + appId;
    }
}
