/*
 * Builds the radio settings form and binds each input to a config property, with component ids
 * offset from the activator's startIndex. The station list is edited through tmpNode, a temporary
 * config copy built by updateDependentComponents. stateChanged routes list selections and name
 * edits into that copy, and handleSubmit writes its STATION subnodes back under ROOT_PATH.
 * releaseComponents drops the copy. Because tmpNode only exists after updateDependentComponents,
 * the station handlers and handleSubmit rely on that call having run first.
 */
package com.zennotec.cp.impl.app.web.radio;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class RadioCPWebApplication extends BaseWebApplication implements ActionListener
{
  private WComboBox outDevCOmboBox;
  private WCheckBox reconnectIntvlCheckBox;
  private WTextField reconnectIntvlTextField;
  private WTextField defaultVolTextField;
  private WCheckBox activatePinOnTopCheckbox;
  private WCheckBox activateScreenSaverCheckbox;
  /**
   * Lists the STATION children of tmpNode, and its selection decides which station the name field
   * shows and edits.
   */
  private WComboBox stationList;
  private WTextField stationNameTextField;

  private static final String NAME = "NAME";
  private static final String STATION = "STATION";
  
  /**
   * Inputs that belong to the selected station; they are enabled only while tmpNode has station
   * children.
   */
  private WInput[] subNodeComponents;
  
  /**
   * Working copy of the station config that receives edits until handleSubmit writes it back; null
   * after releaseComponents.
   */
  private ConfigNode tmpNode;
  /**
   * Start number given to createTempConfig and initList, and the station selected first.
   */
  private int min = 1;
  
  public void initComponents(String appType, String webInstanceId)
  {
    try
    {
      // Ids are startIndex plus a fixed offset, e.g. 56000 + 1 = 56001 here; the option items
      // start at 56002 and carry values 1 to 3.
      outDevCOmboBox = new WComboBox(startIndex+1, webInstanceId);
      createComboboxItems(outDevCOmboBox, resourceType, startIndex+2, webInstanceId, "$out_dev_option", 1, 3);
      initIntegerComponent("OUT_DEV", new Byte((byte)1), 1, 3, outDevCOmboBox); 

      reconnectIntvlCheckBox = new WCheckBox(startIndex+5, webInstanceId);
      WebProperty reconnectIntvlCheckWeb = initTextComponent("RECONNECT_INTVL_CHECK", Boolean.FALSE, reconnectIntvlCheckBox);
      reconnectIntvlCheckWeb.setControlCheckBox(true);
      reconnectIntvlTextField = new WTextField(startIndex+6, webInstanceId);
      reconnectIntvlTextField.setTooltip("[1..1800]");
      WebProperty reconnectIntvlTextWeb = initIntegerComponent("RECONNECT_INTVL", new Integer(30), 1, 1800, reconnectIntvlTextField);
      reconnectIntvlTextWeb.setControlInput(true);
      
      defaultVolTextField = new WTextField(startIndex+7, webInstanceId);
      defaultVolTextField.setTooltip("[0..100]");
      initIntegerComponent("DEFAULT_VOL", new Byte((byte)50), 0, 100, defaultVolTextField);
      
      userLevelComboBox = new WComboBox(startIndex+8, webInstanceId);
      initUserLevelComboBox(userLevelComboBox, startIndex+9);
      
      activatePinOnTopCheckbox = new WCheckBox(startIndex+95, webInstanceId);
      activatePinOnTopCheckbox.setAutoUpdate(true);
      initTextComponent("ACTIVATE_PIN_ON_TOP", Boolean.TRUE, activatePinOnTopCheckbox);
      
      activateScreenSaverCheckbox = new WCheckBox(startIndex+96, webInstanceId);
      activateScreenSaverCheckbox.setAutoUpdate(true);
      initTextComponent("ACTIVATE_SCREEN_SAVER", Boolean.FALSE, activateScreenSaverCheckbox);

      stationList = new WComboBox(startIndex+40, webInstanceId);
      stationList.setAutoUpdate(true);
      WebProperty channelListWeb = initComponent("STATION_LIST", new Integer(0), stationList);
      channelListWeb.setRealProperty(false);
      
      stationNameTextField = new WTextField(startIndex+23, webInstanceId);
      WebProperty channelNameWeb = initTextComponent(NAME, "", stationNameTextField);
      channelNameWeb.setRealProperty(false);
      channelNameWeb.setLocaleProperty(true);
      
      // Any input added to this array is enabled, filled and saved per station by the list
      // handling below.
      subNodeComponents = new WInput[]{stationNameTextField};
    }
    catch(ValidationException e)
    {
      // A validation failure skips the components not yet built; the error is only logged.
      Logger.error("Error in initComponents!", e);
    }
  }

  public void updateDependentComponents()
  {
    // Reassigned on each call, so edits held in the previous working copy are replaced.
    tmpNode = createTempConfig(ROOT_PATH, STATION, min);
    
    // station List
    initList(startIndex+41, stationList, min, STATION, tmpNode);
    // With no stations there is no node to edit, so the sub-inputs are disabled.
    if(tmpNode.getChildrenCount() > 0)
    {
      setEnabledSubComponents(subNodeComponents, true, null);
      // Selects station min, e.g. STATION1 when min is 1, and loads its values into the
      // sub-inputs.
      selectListItem(stationList, STATION, min+"", tmpNode, subNodeComponents, null);
    }
    else
    {
      setEnabledSubComponents(subNodeComponents, false, null);
    }
    WebAppActivator.notifyChannel();
  }
  
  public void stateChanged(ChangeEvent event)
  {
    // Events that fail the session check are dropped before any state changes.
    if(!SessionHandler.isValidSession(event))
    {
      if(Logger.isDebugOn()) System.out.println("Event from invalid session. Skip.");
      return;
    }
    WInput cmp = (WInput)((WebEvent)event).getWComponent();
    String sessionId = ((WebEvent)event).getSessionId();

    // The base handler runs for every component; the branches below add the station handling.
    super.stateChanged(event);
    try
    {
      if(cmp == stationList)
      {	  
        String selectedIndex = event.getValue();
        // The selected value names the child node, e.g. value 2 selects STATION2, whose values
        // refill the sub-inputs.
        updateSubComponents(stationList, tmpNode.getChild(STATION+selectedIndex), subNodeComponents, sessionId);
      }
      else if(isArrayContains(cmp, subNodeComponents))
      {
        // A sub-input edit goes to the station currently chosen in the list for this session.
        String selectedIndex = getFormValue(stationList, sessionId);
        updateSubComponentValue(STATION, selectedIndex, tmpNode, cmp, event.getValue(), sessionId);
      }
    }
    catch (Exception e)
    {
      // Any failure, including a null tmpNode, is logged after the channel is notified.
      WebAppActivator.notifyChannel();
      Logger.error("", e);
    }
    WebAppActivator.notifyChannel();
  }
  
  public void actionPerformed(ActionEvent event)
  {
    if(!SessionHandler.isValidSession(event))
    {
      if(Logger.isDebugOn()) System.out.println("Event from invalid session. Skip.");
      return;
    }
    super.actionPerformed(event);
    WComponent cmp = ((WebEvent)event).getWComponent();
    String sessionId = ((WebEvent)event).getSessionId();
    if(Logger.isDebugOn()) System.out.println("**** ACTION EVENT FROM "+cmp.getComponentId()+" id: "+((WebEvent)event).getID()+" sId: "+sessionId);
    
    // Only logs and notifies; the action itself is handled by the base class.
    WebAppActivator.notifyChannel();
  }

  protected void handleSubmit(ConfigNode rootNode)
  {
    // Writes the STATION subnodes of the working copy under ROOT_PATH.
    handleSubmitListSubNodes(tmpNode, ROOT_PATH, STATION);
  }

  protected void releaseComponents()
  {
    super.releaseComponents();
    
    if(tmpNode != null)
    {
      // Dropping the copy means the next updateDependentComponents call starts from a freshly
      // built one.
      tmpNode = null;
    }
  }
  
  protected String[] getAdditionalConfigTopic()
  {
    // Returns CP_PIN_CONFIG as the one extra config topic.
    return new String[]{CP_PIN_CONFIG};
  }
  
}
