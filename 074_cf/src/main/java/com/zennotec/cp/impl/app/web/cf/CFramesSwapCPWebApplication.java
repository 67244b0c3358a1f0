package com.zennotec.cp.impl.app.web.cf;

import com.zennotec.cp.app.web.CPWebSwapApplication;

/**
 * Implementation of CPWebSwapApplication interface.
 */
public class CFramesSwapCPWebApplication extends CFramesCPWebApplication
                                          implements CPWebSwapApplication {

  /**
   * Index that selects the SWAP page key. It is set once in the constructor and is never
   * validated.
   */
  private int pageIndex;
  
  /**
   * The constructor of <code>CFramesSwapCPWebApplication</code> object.
   * 
   * @param appType The application type.
   * @param instanceId The id of the application instance.
   * @param webInstanceId The id of the web instance.
   * @param pageIndex The page that identifies a SWAP configuration.
   */
  public CFramesSwapCPWebApplication(String appType, int instanceId, int webInstanceId, int pageIndex) {
    super(appType, instanceId, webInstanceId);
    this.pageIndex = pageIndex;
  }

  /**
   * Get the HTML framework PAGE attribute value.
   * The PAGE TITLE is looked up in the locale properties under the key
   * <code>&lt;id&gt;.SWAP.PAGE&lt;pageIndex&gt;.TITLE</code>, falling back
   * to the <code>Default</code> key and then to a fixed default text.
   * 
   * @return <code>String</code> object containing the PAGE attribute value.
   */
  public String getPage() {
    
    // Example: instanceId 7 and pageIndex 3 give the key "7.SWAP.PAGE3.TITLE". The instance id is
    // concatenated as a decimal number.
    String resourceKey = super.instanceId + // id
                         ".SWAP.PAGE" + // imply swap
                         pageIndex + // instance
                         ".TITLE"; // TITLE
    
    String defaultResourceKey = "Default"; // default TITLE
    String defaultText = "<Title>"; // default text
    
    // check if instance locales exist
    String value = Activator.getLocaleProperty(super.appType,
                                               resourceKey,
                                               Activator.getCurrentSystemLocale());
    
    // instance locales found
    if (value != null) {
      if (Logger.isDebugOn()) {
        Logger.debug("\nResourceType: " + super.appType + "\n" +
                     "resourceKey: " + resourceKey + "\n" +
                     "SWAP TITLE found as locale property: " + value);
      }
      // Format: "$<id>.TITLE; > $<id>.SWAP.PAGE<pageIndex>.TITLE;"
      return "$" + super.instanceId + ".TITLE; > " +
             "$" + super.instanceId + ".SWAP.PAGE" + pageIndex + ".TITLE;";
    }
    // if NO instance locales then check for Default locales
    else {
      // This fallback mirrors the room lookup. The same "Default" key is used for every instance,
      // so all pages without their own title share it.
      value = Activator.getLocaleProperty(super.appType,
                                          defaultResourceKey,
                                          Activator.getCurrentSystemLocale());
      // Yes Default locales
      if (value != null) {
        if (Logger.isDebugOn()) {
          Logger.debug("\nResourceType: " + super.appType + "\n" +
                       "resourceKey: " + defaultResourceKey + "\n" +
                       "SWAP TITLE found as default locale property: " + value);
        }
        // Format: "$<default-resource-key>"
        return "$" + defaultResourceKey;
      }
      // No Default locales
      else {
        // Default nonlocale text
        if (Logger.isDebugOn()) {
          // Reached only when both lookups returned null. The caller then receives the plain text,
          // not a "$" reference.
          Logger.debug("SWAP TITLE NOT found. " +
                       "Use default text: " + defaultText);
        }
        // Format: "<default-text>"
        return defaultText;
      }
    }
  }
}
