package com.zennotec.cp.app.babyminder.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mgui.gfx.Point;

/**
 * Configuration information for Mic Level in AdvancedSettings
 */
public class BabyMinderSettingsProvider implements SystemSettingsProvider
{
  /**
   * The wrapper is cast to KApplication for localized labels, so the instance passed in must be
   * both a BabyMinderAppWrapper and a KApplication.
   */
  private BabyMinderAppWrapper wrapper;
  /**
   * Used both as the localization key for the label and as the config key, so renaming it changes
   * both.
   */
  private static final String MIC_LEVEL = "MIC_LEVEL";

  public BabyMinderSettingsProvider(BabyMinderAppWrapper wrapper)
  {
    this.wrapper = wrapper;
  }

  /**
   * @see com.zennotec.cp.app.appmodel.SystemSettingsProvider#getCPConfigurable()
   */
  public DefaultCPConfigurable getCPConfigurable()
  {
    // The wrapper holds the configuration that the MIC_LEVEL property is read from and written to.
    return wrapper;
  }

  /**
   * @see com.zennotec.cp.app.appmodel.SystemSettingsProvider#getProperties()
   */
  public SystemProperty[] getProperties()
  {
    // create an array of all the items you need to add
    SystemProperty[] properties = new SystemProperty[1];

    //System Property used when creating the input component
    properties[0] = new SystemProperty(new Byte((byte)50));               
    
    //Label display name
    properties[0].setDisplayName(
        ((KApplication)wrapper).getLocalizedProperty(MIC_LEVEL)); 
    //Position in the form
    properties[0].setLocation(Point.getPoint(0, 54));    
    //Type of editor
    properties[0].setEditorType(128);
    //Type of data that the input will hold
    properties[0].setJavaType(1);
    //Minimum value of slider
    properties[0].setMin(new Integer(0));         
    //Maximum value of slider
    properties[0].setMax(new Integer(100));        
    //Step increment of slider        
    properties[0].setStep(new Integer(1));          
    //Config file key
    properties[0].setConfigKey(MIC_LEVEL);   
    //Path for record in the config file
    properties[0].setConfigPath(null);

    // A one-element array: the mic level slider, with a default of 50 in a 0 to 100 range and a
    // step of 1.
    return properties;
  }

  /**
   * @see com.zennotec.cp.app.appmodel.SystemSettingsProvider#getCategoryName()
   */
  public String getCategoryName()
  {
	  // The category shares its localized title with the application itself.
	  return ((KApplication)wrapper).getLocalizedProperty("TITLE");
  }
}
