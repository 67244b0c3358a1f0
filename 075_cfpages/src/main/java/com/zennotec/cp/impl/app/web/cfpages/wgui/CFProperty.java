/*
 * Describes one configurable page or room entry: the configuration path holding its settings, the
 * resource key for its headline, and the name prefix its form fields use. CFContainer calls
 * updateUserLevelValue and updateCloseTimeoutValue to preselect combos from the stored bytes, and
 * setUserLevelHeadline to label the cell. It calls setUserLevel or setCloseTimeout to write
 * submitted values back. Reads fall back to fixed defaults, and writes log their failures rather
 * than throwing them.
 */
package com.zennotec.cp.impl.app.web.cfpages.wgui;

import com.zennotec.cp.impl.app.web.cfpages.Activator;
import com.zennotec.cp.impl.app.web.cfpages.Logger;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Locale;

import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.validator.ValidationException;

public class CFProperty {

  /**
   * Type codes. TYPE_LABLES is indexed by them, with index 0 standing for the unset type 0, so
   * type 4 maps to CS-ROOM.
   */
  public final static byte STANDART_TYPE = 1; //Standart Conference Pages application
  public final static byte CP_WELCOME_PLAN_TYPE = 2; //Welcome Page: Plan conference 
  public final static byte CP_CS_SWAP_TYPE = 3; //Conference Sessions: Swap page
  public final static byte CP_CS_ROOM_TYPE = 4; //Conference Sessions: Room Control page
  public final static byte CP_CS_PLAN_TYPE = 5; //Conference Sessions: Plan conference
  
  public final static String[] TYPE_LABLES = {
                                   "NO",
                                   "STANDART",
                                   "WELCOME-PLAN",
                                   "CS-SWAP",
								   "CS-ROOM",
								   "CS-PLAN"
								  };
  
  private DefaultCPConfigurable configuration;
  private byte type = 0;
  public String appType;
  private int appId;
  private int index;
  /**
   * Configuration path under which USER_LEVEL and CLOSE_TIMEOUT are read and written.
   */
  private String configTree[];
  private String title;
  private String name;
  
  public CFProperty(DefaultCPConfigurable configuration, byte type, String appType, int appId, int index) {
	this.configuration = configuration;
	this.type = type;
	this.appType = appType;
	this.appId = appId;
	this.index = index;
	// Derives the path, title key and name from the type. For CP_CS_ROOM_TYPE with appId 7 and
	// index 2 they are {appType, ROOM, ROOM2}, 7.ROOM.ROOM2.TITLE and ROOM.ROOM2. A type outside 1
	// to 5 leaves all three null.
	switch(type) {
	  case CFProperty.STANDART_TYPE:
	    configTree = new String[] {appType};
	    // An appId of -1 gives the key TITLE; appId 3 gives 3.TITLE.
	    if (appId == -1) title = "TITLE";
	    else			 title = "" + appId + ".TITLE";
	    name = "PAGE";
	  	break;
	  case CFProperty.CP_WELCOME_PLAN_TYPE:
	    configTree = new String[] {appType, "PLAN", "FLOOR" + index};
	    title = "PLAN.FLOOR" + index + ".TITLE";
	    name = "PLAN.FLOOR" + index;
	  	break;
	  case CFProperty.CP_CS_SWAP_TYPE:
	    configTree = new String[] {appType, "SWAP", "PAGE" + index};
	    title = appId + ".SWAP.PAGE" + index + ".TITLE";
	    name = "SWAP.PAGE" + index;
	  	break;
	  case CFProperty.CP_CS_ROOM_TYPE:
	    configTree = new String[] {appType, "ROOM", "ROOM" + index};
	    title = appId + ".ROOM.ROOM" + index + ".TITLE";
	    name = "ROOM.ROOM" + index;
	  	break;
	  case CFProperty.CP_CS_PLAN_TYPE:
	    configTree = new String[] {appType, "PLAN", "FLOOR" + index};
	    title = appId + ".PLAN.FLOOR" + index + ".TITLE";
	    name = "PLAN.FLOOR" + index;
	  	break;
	}	
	
	if (Logger.isDebugOn()) debug("Create");
  }
  
  public String getName() {
	return name;
  }
  
  public byte getType() {
	return type;
  }
  
  public void updateCloseTimeoutValue(WInput wComp) {
	if (Logger.isDebugOn()) debug("Update close timeout value to: " + ((WComponent)wComp).getComponentId());
	try {
      // A failed validation is ignored, which leaves the combo's earlier value in place.
      wComp.setValue("" + getConfigCloseTimeout());
    } catch (ValidationException ve) { }
  }
  
  public void updateUserLevelValue(WInput wComp) {
	if (Logger.isDebugOn()) debug("Update user level value to: " + ((WComponent)wComp).getComponentId());
	try {
	  wComp.setValue("" + getConfigUserLevel());
	} catch (ValidationException ve) { }
  }
  
  public void setUserLevel(String newUserLevel) {
	if (Logger.isDebugOn()) debug("Set user level value to: " + newUserLevel);
	try {
	  // new Byte parses the string. Text that is not numeric or lies outside -128 to 127 throws
	  // NumberFormatException, which is logged here and leaves configuration unchanged.
	  configuration.setProperty(configTree, "USER_LEVEL", new Byte(newUserLevel));
	} catch(Exception e) {
	  Logger.error("Failed to set USER_LEVEL", e);
	}
  }
  
  public void setCloseTimeout(String timeout) {
	if (Logger.isDebugOn()) debug("Set user level value to: " + timeout);
	try {
	  // Timeout values 0 to 60 fit in a byte; a string that does not parse is logged the same way
	  // as for USER_LEVEL.
	  configuration.setProperty(configTree, "CLOSE_TIMEOUT", new Byte(timeout));
	} catch(Exception e) {
	  Logger.error("Failed to set CLOSE_TIMEOUT", e);
	}
  }
    
  /**
   * Chooses the headline in three steps: the resource for the title key, then the resource
   * Default, then the literal text <Title>. A key that is found is set as $ plus the key, with
   * appType as the resource type.
   */
  public void setUserLevelHeadline(WLabel wComp) {
	if (Logger.isDebugOn()) debug("Set user level headlne to: " + ((WComponent)wComp).getComponentId());
	String resourceType = null;
	String resourceKey = null;
	String value = null;
	
	resourceType = appType;
	resourceKey = title;
	String defaultResourceKey = "Default";
	String defaultText = "<Title>";
	value = getLocaleProperty(resourceType, resourceKey, Activator.getCurrentSystemLocale());
	if (value != null) {
	  if (Logger.isDebugOn()) debug("TITLE found as locale property.");
	  setComponentLocaleValue(wComp, resourceType, "$" + resourceKey);
	  return;
	}      
	
	value = getLocaleProperty(resourceType, defaultResourceKey, Activator.getCurrentSystemLocale());      
	if(value != null) {
	  if (Logger.isDebugOn()) debug("TITLE found as default locale property.");
	  setComponentLocaleValue(wComp, resourceType, "$" + defaultResourceKey);
	  return;
	}
	if (Logger.isDebugOn()) debug("TITLE NOT found. Use default text."); 
	setComponentLocaleValue(wComp, resourceType, defaultText);
	((WResource)wComp).setResourceType(resourceType);
  }

  private byte getConfigCloseTimeout() {
	// Used when CLOSE_TIMEOUT is missing, is not a Byte or cannot be read.
	byte timeout = 5;
	try {
	  Object obj = configuration.getProperty(configTree, "CLOSE_TIMEOUT");
	  if (obj != null) timeout = ((Byte)obj).byteValue();
	} catch(Exception e) {
	  if (Logger.isDebugOn()) Logger.error("FAILED to get CLOSE_TIMEOUT. Use default. " + e.getMessage());
	}
	return timeout;
  }

  private byte getConfigUserLevel() {
	// Level 0 is used when USER_LEVEL is missing, is not a Byte or cannot be read.
	byte userLevel = 0;
	try {
	  Object obj = configuration.getProperty(configTree, "USER_LEVEL");
	  if (obj != null) userLevel = ((Byte)obj).byteValue();
	} catch(Exception e) {
	  if (Logger.isDebugOn()) Logger.error("FAILED to get USER_LEVEL. Use default. " + e.getMessage());
	}
	return userLevel;
  }
  
  private String getConfigTitle() {
	String title = null;
	try {
	  Object obj = configuration.getProperty(configTree, "TITLE");
	  if (obj != null) title = (String)obj;
	} catch(Exception e) {
	  if (Logger.isDebugOn()) Logger.error("FAILED to get TITLE. " + e.getMessage());
	}
	return title;
  }
  
  private void setComponentLocaleValue(WLabel wComp, String resourceType, String value) {
	((WResource)wComp).setResourceType(resourceType);
    wComp.setText(value);
  }

  private String getLocaleProperty(String resourceType, String propertyKey, Locale locale) {
	String value = null;
	try {
	  value = Activator.resProviderService.getString(new String[] {resourceType}, propertyKey, locale);
	  // The provider returns the key itself when no translation exists
	  if (propertyKey.equals(value)) value = null;
	} catch (Exception lpe){
	  // A provider exception leaves value null, which callers treat the same as a missing key.
	  if (Logger.isDebugOn()) System.out.println("Failed to get locale property. " + lpe.getMessage() );
	}
	return value;
  }
  
  private void debug(String msg) {
	System.out.println("[CFPageProperty] [" + appType + "," + appId + "] [" + index + "] " + msg);
  }
  
}
