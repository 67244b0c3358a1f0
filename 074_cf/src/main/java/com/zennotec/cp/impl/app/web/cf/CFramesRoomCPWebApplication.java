package com.zennotec.cp.impl.app.web.cf;

import com.zennotec.cp.app.web.CPWebRoomApplication;

/**
 * Implementation of CPWebRoomApplication interface.
 */
public class CFramesRoomCPWebApplication extends CFramesCPWebApplication
                                          implements CPWebRoomApplication {
  
  /**
   * Index used to build the per-room locale key. It is fixed for the object's lifetime and is
   * never range-checked.
   */
  private int roomIndex;
  
  public CFramesRoomCPWebApplication(String appType, int instanceId,
                                     int webInstanceId, int roomIndex) {
    super(appType, instanceId, webInstanceId);
    this.roomIndex = roomIndex;
  }
  
  /**
   * Get the HTML framework ROOM attribute value.
   * The ROOM TITLE is looked up in the locale properties under the key
   * <code>&lt;id&gt;.ROOM.ROOM&lt;roomIndex&gt;.TITLE</code>, falling back
   * to the <code>Default</code> key and then to a fixed default text.
   * 
   * @return <code>String</code> object containing the ROOM attribute value.
   */
  public String getRoom() {
    
    // Example: instanceId 7 and roomIndex 2 give the key "7.ROOM.ROOM2.TITLE".
    String resourceKey = super.instanceId + // id
                         ".ROOM.ROOM" + roomIndex + // instance
                         ".TITLE"; // TITLE
    
    String defaultResourceKey = "Default"; // Default TITLE
    String defaultText = "<Title>"; // default text
    
    // check if instance locales exist
    String value = Activator.getLocaleProperty(super.appType,
                                               resourceKey,
                                               Activator.getCurrentSystemLocale());
    
    // instance locales found
    if (value != null) {
      // The guard skips building the message string when debug logging is off.
      if (Logger.isDebugOn()) {
        Logger.debug("\nResourceType: " + super.appType + "\n" +
                     "resourceKey: " + resourceKey + "\n" +
                     "ROOM TITLE found as locale property: " + value);
      }
      // Format: "$<id>.TITLE; > $<id>.ROOM.ROOM<roomIndex>.TITLE;"
      return "$" + super.instanceId + ".TITLE; > " +
             "$" + super.instanceId + ".ROOM.ROOM" + roomIndex + ".TITLE;";
    }
    // if NO instance locales then check for Default locales
    else {
      // The per-room key was absent, so the shared "Default" key is tried under the same locale.
      value = Activator.getLocaleProperty(super.appType,
                                          defaultResourceKey,
                                          Activator.getCurrentSystemLocale());
      // Yes Default locales
      if (value != null) {
        if (Logger.isDebugOn()) {
          Logger.debug("\nResourceType: " + super.appType + "\n" +
                       "resourceKey: " + defaultResourceKey + "\n" +
                       "ROOM TITLE found as default locale property: " + value);
        }
        // Format: "$<default-resource-key>"
        return "$" + defaultResourceKey;
      }
      // No Default locales
      else {
        // Default nonlocale text
        if (Logger.isDebugOn()) {
          // The literal text is returned only when neither the room key nor the Default key
          // resolves.
          Logger.debug("ROOM TITLE NOT found. " +
                       "Use default text: " + defaultText);
        }
        // Format: "<default-text>"
        return defaultText;
      }
    }
  }
}
