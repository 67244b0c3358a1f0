/*
 * Backs the PIN levels page by building its components and keeping a working copy of the LEVEL1 to
 * LEVEL8 configuration children. It moves values between that copy and the form.
 * updateDependentComponents rebuilds the copy and then the level list; stateChanged and
 * handleSubmit both read tmpNode, which only that path fills. Selecting a level loads that level's
 * name and PIN into the two text fields, and editing a field writes back into the copy under the
 * currently selected level. Submit writes the copy back, and the PIN is shown zero-padded to four
 * digits.
 */
package com.zennotec.cp.impl.app.web.pin;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Enumeration;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * PIN levels web application class
 * 
 */
public class PinCPWebApplication extends BaseWebApplication {

  // Levels
  public static final String LEVEL = "LEVEL";

  public static final String NAME = "NAME";

  private WComboBox ringToneComboBox;

  private WComboBox levelListComboBox;

  private WTextField nameTextField;

  private WTextField pinTextField;

  private WInput[] subNodeComponents;

  /**
   * Working copy of the level children, filled by createTempConfig; edits land here and reach the
   * configuration only through handleSubmit, and releaseComponents drops it again.
   */
  private ConfigNode tmpNode;

  /**
   * Lowest level number found by the last createTempConfig, e.g. 3 when only LEVEL3 and LEVEL5
   * exist; it is the level selected on each refresh.
   */
  private int min = 1;

  /**
   * Creates and adds component instances that used in the application.
   * 
   * @param appType
   * @param webInstanceId
   */
  public void initComponents(String appType, String webInstanceId) {
    // Set the values of the properties in components.
    try {
      // Component ids are startIndex offsets; with the activator's 46000 this gives 46002, the id
      // the Pin page uses for its ringtone combo box.
      ringToneComboBox = new WComboBox(startIndex+2, webInstanceId);
      WebProperty ringtoneWeb = new WebProperty("RINGTONE",
          "02_warn_master_stereo.wav");
      // Sound options take ids from startIndex+101 upward; additionalConfigurationUpadated
      // rebuilds them from the same base.
      initSoundListComboBox(ringToneComboBox, startIndex+101);
      addComponent(ringToneComboBox, ringtoneWeb);

      levelListComboBox = new WComboBox(startIndex + 3, webInstanceId);
      levelListComboBox.setAutoUpdate(true);
      WebProperty webProp = initComponent("LIST", new Byte(
          (byte) 1), levelListComboBox);
      webProp.setRealProperty(false);

      nameTextField = new WTextField(startIndex + 4, webInstanceId);
      webProp = initTextComponent("$"+NAME, "", nameTextField);
      webProp.setRealProperty(false);
      webProp.setLocaleProperty(true);
      
      pinTextField = new WTextField(startIndex + 5, webInstanceId);
      webProp = initComponent("$"+"PIN", new Integer(0), pinTextField, (byte) 1);
      webProp.setRealProperty(false);
      webProp.setAllowEmpty(false);
      webProp.setFormatable(true);

      // Both fields hold one level's values, so they are enabled, disabled and filled together as
      // a group.
      subNodeComponents = new WInput[] { 
          nameTextField, pinTextField};

      WebAppActivator.notifyChannel();
    }
    catch (ValidationException e) {
      Logger.error("Error in initComponents!", e);
    }

  }

  /**
   * Updates dependent component values.
   */
  public void updateDependentComponents() {
    // tmpNode has to be rebuilt first, since initList reads the level children from it.
    tmpNode = createTempConfig();
    initList(startIndex + 60);
    // With no level children the fields are disabled and no level is selected.
    if (tmpNode.getChildrenCount() > 0) {
      setEnabledSubComponents(subNodeComponents, true, null);
      selectListItem(levelListComboBox, LEVEL, ""+min
          , tmpNode, subNodeComponents, null);
    }
    else {
      setEnabledSubComponents(subNodeComponents, false, null);
    }

    WebAppActivator.notifyChannel();
  }

  /**
   * Creates temporary configuration object and loads information into it.
   * 
   * @return ConfigNode
   */
  protected ConfigNode createTempConfig() {
    ConfigNode tmpNode = new ConfigNode();
    ConfigNode node = getConfigNode(BaseWebApplication.ROOT_PATH, false);
    if (node != null) {
      // Starts above any possible index 1..8 so the first present level replaces it; if none is
      // present min becomes 666, but then the child count is zero and min is not used.
      int thismin = 666;
      for (int i = 1; i < 9; i++) {
        ConfigNode child = node.getChild(LEVEL+i);
        if (child != null) {
          if (i < thismin)
            thismin = i;
          ConfigNode tmpChild = new ConfigNode();
          copyNode(child, tmpChild);
          tmpNode.addChild(tmpChild);
        }
      }
      // Only set when the root node exists; otherwise min keeps its earlier value.
      min= thismin;
    }
    return tmpNode;
  }

  /**
   * Fills the level list component with items.
   */
  protected void initList(int optionsStartIndex) {
    try {
      // Old options are released first so repeated refreshes don't stack duplicates.
      releaseComboBoxOptions(levelListComboBox);
      for (int i = 1; i < 9; i++) {
        ConfigNode child = tmpNode.getChild(LEVEL+i);
        if (child != null){
          String name = child.getName();
          // Strips the LEVEL prefix, so child LEVEL3 gives value 3 and option id
          // optionsStartIndex+3, e.g. 46063 for a base of 46060.
          String value = name.substring(LEVEL.length(), name.length());
          addOption(levelListComboBox, optionsStartIndex + i, LEVEL+value, ""+value);
        }
      }
      
    }
    catch (Exception e) {
      Logger.error("", e);
    }
  }

  /**
   * Recursive deep copy of name, properties and all descendant nodes, so nodes in the copy can
   * change without altering the source nodes.
   */
  private void copyNode(ConfigNode from, ConfigNode to) {
    to.setName(from.getName());
    int propsSize = from.propertiesSize();
    if (propsSize > 0) {
      Enumeration e = from.propertyKeys();
      for (; e.hasMoreElements();) {
        String key = (String) e.nextElement();
        to.setProperty(key, from.getProperty(key));
      }
    }

    for (int i = 0; i < from.getChildrenCount(); i++) {
      ConfigNode fromChild = from.getChildAt(i);
      ConfigNode toChild = new ConfigNode();
      copyNode(fromChild, toChild);
      to.addChild(toChild);
    }
  }

  /**
   * On level list state change updates dialog subcomponents for the
   * selected level.
   * 
   * @param event
   */
  public void stateChanged(ChangeEvent event) {
    // The casts assume every event here is a WebEvent whose component is a WInput.
    WInput cmp = (WInput) ((WebEvent) event).getWComponent();
    String sessionId = ((WebEvent) event).getSessionId();
    super.stateChanged(event);
    try {
      // A level change loads that level's node from tmpNode into the fields; a field change is
      // stored into tmpNode under the level currently chosen in this session's form.
      if (cmp == levelListComboBox) {
        String selectedIndex = event.getValue();
        updateSubComponents(levelListComboBox,
            tmpNode.getChild(LEVEL+selectedIndex), subNodeComponents,
            sessionId);
      }
      else if (isArrayContains(cmp, subNodeComponents)) {
        String selectedIndex = getFormValue(levelListComboBox, sessionId);
        updateSubComponentValue(LEVEL, selectedIndex,
                tmpNode, cmp, event.getValue(), sessionId);
      }
    }
    catch (Exception e) {
      WebAppActivator.notifyChannel();
      Logger.error("", e);
    }
    // notifyChannel runs after either branch, including after a logged exception.
    WebAppActivator.notifyChannel();

  }

  /**
   * Process serverside actions on submit button click.
   * 
   * @param rootNode -
   *          the parent node for the changed properties.
   */
  protected void handleSubmit(ConfigNode rootNode) {
    // Writes the levels from tmpNode under ROOT_PATH; the rootNode argument is not used here.
    handleSubmitListSubNodes(tmpNode, ROOT_PATH, LEVEL);
  }

  /**
   * Clears components and release resources.
   */
  protected void releaseComponents() {
    super.releaseComponents();

    if (tmpNode != null) {
      tmpNode = null;
    }

  }

  protected String convertToPropertyValue(String property, String componentValue) {
    if (property.equals("$"+"PIN")){
      // An empty PIN field becomes null instead of an empty string.
      if ("".equals(componentValue)) return null;
      return componentValue; 
    }
    return super.convertToPropertyValue(property, componentValue);
  }
  
  /**
   * Left-pads short PINs to four digits: 7 becomes 0007 and 42 becomes 0042; values of four or
   * more characters, and an empty value, pass through unchanged.
   */
  protected String formatPropertyValue(String property, String propertyValue) {
    if (property.equals("$"+"PIN")) {
      String pin = propertyValue;
      int pChars = propertyValue.length();
      if (pChars==1) pin = "000"+pin;
      if (pChars==2) pin = "00"+pin;
      if (pChars==3) pin = "0"+pin;
      return pin;
    }
    return super.formatPropertyValue(property, propertyValue);
  }
  protected String convertToWebValue(String property, Object propertyValue) {
    
    if ("$PIN".equals(property)){
      // Expects an Integer and pads it to four digits, e.g. 5 gives 0005 and 123 gives 0123, while
      // 12345 stays 12345.
      int pin=(Integer)propertyValue;
      if(pin<10){
        return "0"+"0"+"0"+pin;
      }
      else if(pin<100){
        return "0"+"0"+pin;
      }
      else if(pin<1000){
        return "0"+pin;
      }
      else {
        return ""+pin;
      }
    }
    else{
      return super.convertToWebValue(property, propertyValue);
    }
    
  }

 /**
  * Names SHELL_INITED as an extra topic this application listens for; it is handled below.
  */
 protected String[] getAdditionalConfigTopic() {
   return new String[] { SHELL_INITED };
 }

 protected void additionalConfigurationUpadated(String topic) {
   // On SHELL_INITED the ringtone list is rebuilt from the same option base as in initComponents;
   // other topics go to the base class.
   if (topic.equals(SHELL_INITED)) {
     updateSoundListComboBox(ringToneComboBox, startIndex + 101);
   }
   else {
     super.additionalConfigurationUpadated(topic);
   }
 }

}
