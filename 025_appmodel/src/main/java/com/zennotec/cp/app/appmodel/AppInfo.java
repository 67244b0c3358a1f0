/*
 * Holds an application type name and an instance id with no setters, and compares and hashes on
 * both, so instances can act as set or map keys.
 */
package com.zennotec.cp.app.appmodel;

public class AppInfo {


    private String appType = null;          // The "type" of application
    private int appId = -1;                 // the "id" of an instance of this application


    public AppInfo(String applicationType, int applicationId)
    {
        appType = applicationType;
        appId = applicationId;
    }


    public String getApplicationType()
    { return appType; }
    public int getApplicationId()
    { return appId; }



    public boolean equals(Object o)
    {
        if(!(o instanceof AppInfo))
            return false;
        AppInfo obj = (AppInfo)o;
        return appType.equals(obj.appType) && appId == obj.appId;
    }

    /**
     * Mixes the same two fields that equals compares, so equal pairs hash alike; a null type
     * counts as 0, leaving just appId.
     */
    public int hashCode()
    { return 31 * (appType == null ? 0 : appType.hashCode()) + appId; }


    public String toString()
    { return "AppInfo for appType="+appType+" appId="+appId; }

}
