/*
 * Describes one web menu entry for a cfpages application instance. It pairs the configuration app
 * type and instance with a web instance id, and points at the shared JSP servlet with that id as a
 * query parameter. Its title key is resolved through Activator's resource lookup, while the group
 * (4) and position (0) are fixed.
 */
package com.zennotec.cp.impl.app.web.cfpages;

import com.zennotec.cp.app.web.CPWebStandartApplication;

public class CFPagesCPWebApplication implements CPWebStandartApplication
{
  private String appType;
  private int instanceId;
  private int webInstanceId;
  private String fullAlias;

  public CFPagesCPWebApplication(String appType, int instanceId, int webInstanceId)
  {
    this.appType = appType;
    this.instanceId = instanceId;
    this.webInstanceId = webInstanceId;
    // Example: webInstanceId 3 gives "/web/pages/screen?iId=3".
    fullAlias = new StringBuffer().append(Activator.JSP_ALIAS).append("?iId=").append(webInstanceId).toString();
  }

  public String getAlias()
  {
    return fullAlias;
  }

  public int getGroup()
  {
    return 4;
  }

  public int getPreferedPosition()
  {
    return 0;
  }

  public String getApplicationType()
  {
    return appType;
  }

  public int getInstanceId()
  {
    return instanceId;
  }

  public int getWebInstanceId()
  {
    return webInstanceId;
  }

  /**
   * Tries "<instanceId>.TITLE" and then "Default" in the appType resources for the current system
   * locale. It returns the found key with a "$" prefix, such as "$2.TITLE", rather than the
   * looked-up text. If neither key is found, it returns the literal "<Title>".
   */
  public String getStandart()
  {
    String resourceKey = new StringBuffer().append(instanceId).append(".TITLE").toString();
    String defaultResourceKey="Default";
    String defaultText = "<Title>";
    String value = Activator.getLocaleProperty(appType,resourceKey,Activator.getCurrentSystemLocale());
    if(value != null){
      if(Logger.isDebugOn())
        Logger.debug(new StringBuffer().append("\nResourceType: ").append(appType).append("\nresourceKey: ").append(resourceKey)
            .append("\nTITLE found as locale property: ").append(value).toString());
      return new StringBuffer().append("$").append(resourceKey).toString();
    }else{
      value = Activator.getLocaleProperty(appType, defaultResourceKey,Activator.getCurrentSystemLocale());
      if(value != null){
        if(Logger.isDebugOn())
          Logger.debug(new StringBuffer().append("\nResourceType: ").append(appType).append("\nresourceKey: ").append(defaultResourceKey)
              .append("\nTITLE found as default locale property: ").append(value).toString());
        return new StringBuffer().append("$").append(defaultResourceKey).toString();
      }else{
        if(Logger.isDebugOn())
          Logger.debug(new StringBuffer().append("TITLE NOT found. Use default text: ").append(defaultText).toString());
        return defaultText;
      }
    }
  }
}
