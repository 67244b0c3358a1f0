/*
 * Builds and tears down per-scheme automation setups from a configuration tree, and answers UI
 * lookups against them. Each configuration change first registers or unregisters this object as a
 * SettingsProvider, depending on whether a root node exists. It then clears every previously
 * loaded scheme from all providers. Next, for each non-"IPP-" child of the root, it creates a
 * DPCommunicatorImpl keyed by LOGIC_PREFIX plus the scheme name and hands the scheme's
 * CP-AUTOMATION subnodes to the condition, command, logic and rule providers obtained from the
 * activator. The UI methods read names and values back from those same providers, using the same
 * application ids.
 */
package com.zennotec.cp.app.logic.impl;

import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.logic.LogicHandler;
import com.zennotec.cp.app.logic.LogicProvider;
import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.logic.LogicCommandInfo;
import com.zennotec.cp.sys.automation.logic.LogicCommandProvider;
import com.zennotec.cp.sys.config.BinCPConfigurable;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPCommunicator;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;

public class LogicConfig extends BinCPConfigurable implements SettingsProvider, LogicHandler {
  /**
   * Prefixed to each scheme name to form its key, e.g. scheme "HEATING" becomes
   * "CP-LOGIC#HEATING"; the same key is passed to every provider's setConfig and later to
   * removeConfig.
   */
  public static final String LOGIC_PREFIX = "CP-LOGIC#";
  
  private Activator activator;
  /**
   * Maps each scheme key to its DPCommunicator; it is filled by configurationUpdated and emptied
   * entry by entry in release.
   */
  private Hashtable configurations;
  /**
   * Kept in step with registration so that checkEmptyRoot registers at most once per non-empty
   * period.
   */
  private boolean isRegistered;
  private ServiceRegistration registration;
  private LogicProvider logicProvider;
  
  //*****************************************************                              
  //************** Titles, buttons, pages ***************
  //*****************************************************
  public static final String TITLE = "TITLE";
  //  buttons
  public static final String OK = "OK";
  public static final String BACK = "BACK";
  public static final String REFRESH = "REFRESH";
  public static final String IOSTATUS = "IOSTATUS";
  public static final String STATISTICS = "STATISTICS";
  //  table headers
  public static final String NAME = "NAME";
  public static final String STATUS = "STATUS";
  public static final String OVERFLOWS = "OVERFLOWS";
  public static final String ACTIVE = "ACTIVE";
  //  statistics strings
  public static final String NUM_OPERATORS = "NUM_OPERATORS";
  public static final String RUN_SINCE = "RUN_SINCE";
  public static final String NUM_EXECUTIONS = "NUM_EXECUTIONS";
  public static final String LAST_EXECUTION = "LAST_EXECUTION";
  public static final String NUM_OVERFLOWS = "NUM_OVERFLOWS";
  public static final String LAST_OVERFLOW = "LAST_OVERFLOW";
  //  others
  public static final String RESET_STATISTICS = "RESET_STATISTICS";
  public static final String IN_GATE = "IN_GATE";
  public static final String OUT_GATE = "OUT_GATE";
  public static final String EXT_VALUE = "EXT_VALUE";
  public static final String INT_VALUE = "INT_VALUE";
  public static final String BUTTON_INPUTS = "BUTTON_INPUTS";
  public static final String BUTTON_OUTPUTS = "BUTTON_OUTPUTS";
  public static final String NUM_QUEUE_OVERFLOWS = "NUM_QUEUE_OVERFLOWS";
  //*****************************************************                              
  
  // button geometry
  public static final int BUTTON_WIDTH = 191;
  public static final int BUTTON_HEIGHT = 49;
  public static final int BUTTON_X = 0;
  
  public static final int BUTTON_LAST_X = 597;  // last button position - X
  public static final int BUTTON_LAST_Y = 297;  // last button position - Y
  public static final int BUTTON_Y = 27;

  // vertical gap between buttons
  public static final int BUTTON_VERTICAL_GAP = 5;
  
  /**
   * Passed to the resource provider as the resource type, and also used as the lock object in
   * getResource.
   */
  private String[] resourceType = new String[] { "CP-LOGIC" };
  
  public LogicConfig(Activator activator){
    super("CP-LOGIC", -1);
    this.activator = activator;
    this.configurations = new Hashtable();
    // The settings provider receives this object, so it can call back into the UI methods below.
    this.logicProvider = new LogicSettingsProvider(activator, this);
    // If the superclass already holds a root node at this point, the SettingsProvider service is
    // registered right away.
    checkEmptyRoot();
  }

  /**
   * Registers this object as settings provider while a configuration exists
   * and unregisters it once the configuration is gone.
   */
  private synchronized void checkEmptyRoot() {
    // root is the inherited configuration tree; registration follows its presence, not its
    // content.
    if (root != null && !isRegistered) {
      isRegistered = true;
      registration = activator.bc.registerService(SettingsProvider.class.getName(), this, null);
    } else {
      if(root == null && isRegistered) {
        isRegistered = false;
        unregisterSettingsProvider();
      }
    }
  }

  /**
   * isRegistered is cleared here only when a registration handle exists; checkEmptyRoot clears it
   * itself before calling.
   */
  protected void unregisterSettingsProvider() {
    if(registration != null) {
      registration.unregister();
      registration = null;
      isRegistered = false;
    }
  }

  protected void configurationUpdated() {
    // Registration state is updated before the service check, so it reflects the root even when
    // the rebuild below is skipped.
    checkEmptyRoot();
    
    if (activator.getDPCommandProvider() == null || activator.getSystemSettings() == null ||
      activator.getRuleManipulator() == null || activator.getDPConditionProvider() == null ||
      activator.getLogicCommandProvider() == null || activator.getIPCommandProvider() == null ||
      activator.getIPConditionProvider() == null) {
      // Returning here leaves the previously loaded schemes active, because release has not run
      // yet.
      Logger.debug("Can not update config. Some necessary service(s) are not availabe.");
      return;
    }
    
    // Every old key is removed from all providers before the rebuild, so schemes deleted from the
    // new configuration do not linger.
    release();
    
    // check if the config is empty
    if (root == null)
      return;

    for (int k = 0, count = root.getChildrenCount(); k < count; k++) {
      ConfigNode schemeNode = root.getChildAt(k);
      // skip schemes prefixed with "IPP-"
      if(schemeNode.getName().startsWith("IPP-"))
        continue;
      
      final String type = new StringBuffer().append(LOGIC_PREFIX)
                      .append(schemeNode.getName()).toString();
      DPCommunicator dpCommunicator = new DPCommunicatorImpl(type, -1);
      
      // setup data point configuration
      try {
        // A missing DATA_POINTS node or an exception while applying it is only logged, and the
        // scheme is still loaded.
        ConfigNode node = schemeNode.getChild("DATA_POINTS");
        if (node != null)
          dpCommunicator.setDPConfiguration(node);
        else
          Logger.debug("No DATA_POINTS node for scheme '" + type + "'");
      }
      catch (Exception e) {
        Logger.error("Exception while setting DPConfiguration", e);
      }
      
      // Data type settings are taken from the whole scheme node, not from DATA_POINTS.
      dpCommunicator.setDataTypesConfigurations(schemeNode);
      
      ConfigNode automationNode = schemeNode.getChild("CP-AUTOMATION");
      // Without CP-AUTOMATION the communicator is released and never stored, so release will not
      // visit it.
      if(automationNode == null) {
        Logger.error("There are no properties for 'CP-AUTOMATION' node in '" + type + "'");
        dpCommunicator.release();
        continue;
      }
  
      // update catches every Throwable, so the communicator is stored even if only part of the
      // scheme was applied.
      update(automationNode, type, dpCommunicator);
      
      // add config
      configurations.put(type, dpCommunicator);   
    }
  }

  /**
   * Applies conditions, then commands, logic and IP commands, then rules; an exception stops the
   * remaining steps for this scheme only.
   */
  private void update(ConfigNode automationNode, String type, DPCommunicator dpCommunicator) {
    try {
      // conditions
      ConfigNode node = automationNode.getChild("CONDITIONS");
      if (node != null) {
        ConfigNode conditionsNode = node.getChild("DP_CONDITIONS");
        if(conditionsNode != null) {
          Logger.debug("Set DP_CONDITIONS '" + type + "'");
          activator.getDPConditionProvider().setConfig(conditionsNode, type, dpCommunicator);
        }
        
        conditionsNode = node.getChild("IP_CONDITIONS");
        if(conditionsNode != null) {
          Logger.debug("Set IP_CONDITIONS '" + type + "'");
          activator.getIPConditionProvider().setConfig(conditionsNode, type);
        }
      }
      
      // commands
      node = automationNode.getChild("COMMANDS");
      if(node != null) {
        // The DP_COMMANDS child is passed on whether or not it exists, together with the logic
        // provider's output type converter.
        ConfigNode commandsNode = node.getChild("DP_COMMANDS");
        Logger.debug("Set COMMANDS '" + type + "'");
        LogicCommandProvider lcp = activator.getLogicCommandProvider();
        activator.getDPCommandProvider().setConfig(commandsNode, type, dpCommunicator,
                lcp.getOutTypeConverter());
        
        ConfigNode logicNode = node.getChild("LOGIC");
        if (logicNode != null) {
          Logger.debug("Set Logic '" + type + "'");

          // Queue settings come from the system settings and are cast to Number; a non-Number
          // value throws, which skips the LOGIC and later nodes for this scheme.
          ConfigNode cn = ((CPConfigurable)activator.getSystemSettings()).getConfig();
          Number n = (Number)cn.getProperty("QUEUE_SIZE");
          lcp.setQueueSize(n);
          n = (Number)cn.getProperty("OVERFLOW_BHVR");
          lcp.setOverflowBehaviour(n);
          n = (Number)cn.getProperty("ELEMENTS_TO_REMOVE");
          lcp.setElementsToRemove(n);
          n = (Number)cn.getProperty("TIMEOUT");
          lcp.setTimeOut(n);

          ((ConfigManipulator)activator.getLogicCommandProvider()).setConfig(logicNode, type);
        }

        ConfigNode ipCommandNode = node.getChild("IP_COMMAND");
        if(ipCommandNode != null) {
          Logger.debug("Set IP_COMMAND '" + type + "'");
          activator.getIPCommandProvider().setConfig(ipCommandNode, type);
        }
      }
      
      // rules
      ConfigNode rulesNode = automationNode.getChild("RULES");
      if (rulesNode != null) {
        Logger.debug("Set RULES '" + type + "'");
        ((ConfigManipulator)activator.getRuleManipulator()).setConfig(rulesNode, type);
      }
    }
    catch (Throwable t) {
      Logger.error("Cannot save automation configuration for '" + type + "'", t);
    }
  }
  
  /**
   * For each stored key, releases the communicator, removes the key from all six providers, then
   * drops it from the map, leaving the map empty.
   */
  private void release() {
    Enumeration keys = configurations.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      DPCommunicator dpCommunicator = (DPCommunicator)configurations.get(key);
      dpCommunicator.release();
      activator.getDPConditionProvider().removeConfig(key);
      activator.getDPCommandProvider().removeConfig(key);
      ((ConfigManipulator)activator.getRuleManipulator()).removeConfig(key);
      ((ConfigManipulator)activator.getLogicCommandProvider()).removeConfig(key);
      activator.getIPCommandProvider().removeConfig(key);
      activator.getIPConditionProvider().removeConfig(key);
      configurations.remove(key);
      Logger.debug("Remove config '" + key + "'");
    }
  }
  
    
  //=== UI part (GUI) starts here ===

  public LogicProvider getLogicProvider(){
    return logicProvider;
  }
  
  /**
   * @param dpId  a leading "$" is stripped
   */
  public String getConditionName(String appId, String dpId){
    if (dpId.startsWith("$")){
      dpId= dpId.substring(1);
    }
    return activator.getDPConditionProvider().getDPName(appId, dpId);
  }
  
  public String getCommandName(String appId, String dpId){
    return activator.getDPCommandProvider().getDPName(appId, dpId);
  }
  
  /**
   * @param dpId  In format: $DP[#]
   */
  public Object getExternalConditionValue(String appId, String dpId){
    int i;
    // Takes the digits after "DP", e.g. "$DP12" gives indexOf 1, substring(3) is "12", so num is
    // 12; a non-numeric suffix throws NumberFormatException.
    if ((i=dpId.indexOf("DP"))!=-1){
      int num= Integer.parseInt(dpId.substring(i+2));
      return activator.getDPConditionProvider().getDPValue(appId, num);
    } else {
      throw new IllegalArgumentException("The datapoint id: " + dpId + " must be in form $DPn !");
    }
  }
 
  public Object getExternalConditionValue(String appId, int dpId){
    return activator.getDPConditionProvider().getDPValue(appId, dpId);
  }
  
  /**
   * @param dpId   In format: $DP[#]
   */
  public Object getExternalCommandValue(String appId, String dpId){
    int i;
    // Parsed the same way as the condition variant, but read from the command provider.
    if ((i=dpId.indexOf("DP"))!=-1){
      int num= Integer.parseInt(dpId.substring(i+2));
      return activator.getDPCommandProvider().getDPValue(appId, num);
    } else {
      throw new IllegalArgumentException("The datapoint id: " + dpId + " must be in form $DPn !");
    }
  }
  
  public Object getExternalCommandValue(String appId, int dpId){
    return activator.getDPCommandProvider().getDPValue(appId, dpId);
  }
  
  
  public Object getInternalConditionValue(String appId, String dpId){
    // Looks up the logic scheme for appId and reads output "OUT0" of element dpId.
    return ((activator.getLogicCommandProvider().getLogicScheme(appId)).getValue(dpId, "OUT0"));
  }


  public Object getInternalCommandValue(LogicCommandInfo cmdInfo){
    return cmdInfo.getValue();
  }
  

  public String getCategoryName(){
    // Returns null when no resource provider is available.
    return getResource(LogicConfig.TITLE, null);
  }

  private String getResource(String key, Object[] params){
    // Lookups are serialized on resourceType, so concurrent UI calls reach the resource provider
    // one at a time.
    synchronized (resourceType) {
    	if (activator.getResourceProvider()!=null) {            
    	   return activator.getResourceProvider().getString(resourceType, key, params);
    	}
    	return null;     
    }      
  }
}
