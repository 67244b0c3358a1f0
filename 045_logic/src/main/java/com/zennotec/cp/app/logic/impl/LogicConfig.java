package com.zennotec.cp.app.logic.impl;

import com.zennotec.cp.app.appmodel.CustomSettingsProvider;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.settings.KWideListFrame;
import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.logic.LogicCommandInfo;
import com.zennotec.cp.sys.automation.logic.LogicCommandProvider;
import com.zennotec.cp.sys.automation.logic.LogicScheme;
import com.zennotec.cp.sys.automation.logic.LogicSchemeStatistics;
import com.zennotec.cp.sys.automation.logic.LogicSchemeStatus;
import com.zennotec.cp.sys.config.BinCPConfigurable;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPCommunicator;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.util.event.EventListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.ServiceRegistration;

public class LogicConfig extends BinCPConfigurable implements CustomSettingsProvider,
  KActionListener, KListActionListener {
  public static final String LOGIC_PREFIX = "CP-LOGIC#";
  
  private Activator activator;
  private Hashtable configurations;
  private boolean isRegistered;
  private ServiceRegistration registration;
  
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
  
  // Panels used to bulid the whole page of current configurator
  protected KPanel mainPanel;
  protected KPanel overviewPanel;
  protected KPanel statisticsPanel;
  protected KPanel inputGatesPanel;
  protected KPanel outputGatesPanel;
  
  protected KPageTitle title;
  protected KWideListFrame listFrame;
  protected KPushButton ok;
  protected KPushButton refresh;
  protected KPushButton ioStatus;
  protected KPushButton statistics;
  
  protected KSelectionList statisticsList;
  protected KPushButton backInStatistics;
  protected KPushButton resetInStatistics;
  
  protected KSelectionList inputGates;
  protected KPushButton backInInput;
  protected KPushButton switchToOutput;
  
  protected KSelectionList outputGates;
  protected KPushButton backInOutput;
  protected KPushButton switchToInput;
  
  protected EventListener listener; 

  
  private String[] resourceType = new String[] { "CP-LOGIC" };
  
  public LogicConfig(Activator activator){
    super("CP-LOGIC", -1);
    this.activator = activator;
    this.configurations = new Hashtable();
    checkEmptyRoot();
  }

  /**
   * Registers this object as settings provider while a configuration exists
   * and unregisters it once the configuration is gone.
   */
  private synchronized void checkEmptyRoot() {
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
   * Clearing registration makes a second call do nothing.
   */
  protected void unregisterSettingsProvider() {
    if(registration != null) {
      registration.unregister();
      registration = null;
      isRegistered = false;
    }
  }

  protected void configurationUpdated() {
    checkEmptyRoot();
    
    // Every provider below is needed both to release the old schemes and to set up the new ones.
    // If any is missing, nothing is changed and the previously set configuration stays in place.
    if (activator.getDPCommandProvider() == null || activator.getSystemSettings() == null ||
      activator.getRuleManipulator() == null || activator.getDPConditionProvider() == null ||
      activator.getLogicCommandProvider() == null || activator.getIPCommandProvider() == null ||
      activator.getIPConditionProvider() == null) {
      Logger.debug("Can not update config. Some necessary service(s) are not availabe.");
      return;
    }
    
    // All schemes set up earlier are removed before rebuilding, so a scheme that has been removed
    // from the configuration does not linger.
    release();
    
    // check if the config is empty
    if (root == null)
      return;

    for (int k = 0, count = root.getChildrenCount(); k < count; k++) {
      ConfigNode schemeNode = root.getChildAt(k);
      // skip schemes prefixed with "IPP-"
      if(schemeNode.getName().startsWith("IPP-"))
        continue;
      
      // Each scheme is keyed by the prefix plus its name, for example "CP-LOGIC#Heating". The same
      // key is used for every provider and for release.
      final String type = new StringBuffer().append(LOGIC_PREFIX)
                      .append(schemeNode.getName()).toString();
      DPCommunicator dpCommunicator = new DPCommunicatorImpl(type, -1);
      
      // setup data point configuration
      try {
        ConfigNode node = schemeNode.getChild("DATA_POINTS");
        if (node != null)
          dpCommunicator.setDPConfiguration(node);
        else
          Logger.debug("No DATA_POINTS node for scheme '" + type + "'");
      }
      catch (Exception e) {
        Logger.error("Exception while setting DPConfiguration", e);
      }
      
      dpCommunicator.setDataTypesConfigurations(schemeNode);
      
      ConfigNode automationNode = schemeNode.getChild("CP-AUTOMATION");
      if(automationNode == null) {
        Logger.error("There are no properties for 'CP-AUTOMATION' node in '" + type + "'");
        return;
      }
  
      update(automationNode, type, dpCommunicator);
      
      // add config
      configurations.put(type, dpCommunicator);   
    }
  }

  /**
   * Passes the automation sub-nodes to their providers under the scheme key. Any Throwable is
   * logged, so a scheme that fails part way keeps whatever was already set.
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
        ConfigNode commandsNode = node.getChild("DP_COMMANDS");
        Logger.debug("Set COMMANDS '" + type + "'");
        LogicCommandProvider lcp = activator.getLogicCommandProvider();
        // commandsNode may be null here, because it is passed on without a check.
        activator.getDPCommandProvider().setConfig(commandsNode, type, dpCommunicator,
                lcp.getOutTypeConverter());
        
        ConfigNode logicNode = node.getChild("LOGIC");
        if (logicNode != null) {
          Logger.debug("Set Logic '" + type + "'");

          // The queue settings come from the global system settings, not from the scheme, and they
          // are applied before the scheme's LOGIC node is handed over.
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
   * For every stored key, this undoes what configurationUpdated and update set up with each
   * provider, then drops the entry.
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
  
  /**
   * @param dpId  a leading "$" is stripped
   */
  public String getConditionName(String appId, String dpId){
    // Input gate ids carry a "$" prefix, while the provider expects the bare id, such as "DP3".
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
    // The number is whatever follows the first "DP": "$DP12" gives index 1, then substring(3) is
    // "12", which parses to 12. A non-numeric suffix throws NumberFormatException.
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
    // Parsed the same way as for conditions: "DP7" gives 7.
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
    // The internal value of an input gate is always read from its "OUT0" value in the scheme.
    return ((activator.getLogicCommandProvider().getLogicScheme(appId)).getValue(dpId, "OUT0"));
  }


  public Object getInternalCommandValue(LogicCommandInfo cmdInfo){
    return cmdInfo.getValue();
  }
  

  public void addCloseListener(EventListener el){
    listener = el;
  }
  
  public KPanel getUI(){

    // declare a main panel
    mainPanel = new KPanel(null, "Main display properties panel");
    // The main panel is 788 by 346: the 27-pixel title strip plus a 319-pixel page panel below it,
    // placed at y = 27.
    mainPanel.setBounds(0, 0, 788, 346);
    
    KApplication app = activator.getApplication("CP-SYS-PREFS", -1);
    title = new KPageTitle(app.getLocalizedProperty("TITLE"), Insets.getInsets(2,0,9,4));
    title.appendTitle(getCategoryName());
    
    // The title must be added first so it sits at child index 0; the page switching in
    // releasedShort always replaces child index 1 and relies on this order.
    mainPanel.add(title);
    
    overviewPanel = new KPanel(null, "Overview panel");
    overviewPanel.setBounds(0, 27, 788, 319);
    // The overview page is child index 1 of the main panel until a button swaps it for another
    // page.
    mainPanel.add(overviewPanel);
    
    listFrame = new KWideListFrame();
    listFrame.setHeadlines(new String[]{
      getResource(LogicConfig.NAME, null),
      getResource(LogicConfig.STATUS, null),
      getResource(LogicConfig.OVERFLOWS, null),
      getResource(LogicConfig.ACTIVE, null)});
    // Rows are filled in the order given by sortSchemes; the row index is later used to find the
    // scheme in that same sorted order.
    refreshLogicSchemes();
    listFrame.setSelectedEntry(0);
    listFrame.setKListActionListener(this); // this class will take care of the events generated by the listFrame
    listFrame.setLocation(0, 0);
    overviewPanel.add(listFrame);
    
    ioStatus = new KPushButton("", false, true);
    // Buttons sit in a right-hand column at x = 597 and are stacked by multiples of height plus
    // gap. Here 49*2 + 5*2 = 108.
    ioStatus.setBounds(LogicConfig.BUTTON_LAST_X, LogicConfig.BUTTON_HEIGHT*2 + LogicConfig.BUTTON_VERTICAL_GAP*2, LogicConfig.BUTTON_WIDTH, LogicConfig.BUTTON_HEIGHT);
    ioStatus.setText(getResource(LogicConfig.IOSTATUS, null));
    ioStatus.addKActionListener(this);
    overviewPanel.add(ioStatus);
    
    statistics = new KPushButton("", false, true);
    // 49*3 + 5*3 = 162.
    statistics.setBounds(LogicConfig.BUTTON_LAST_X, LogicConfig.BUTTON_HEIGHT*3 + LogicConfig.BUTTON_VERTICAL_GAP*3, LogicConfig.BUTTON_WIDTH, LogicConfig.BUTTON_HEIGHT);
    statistics.setText(getResource(LogicConfig.STATISTICS, null));
    statistics.addKActionListener(this);
    overviewPanel.add(statistics);
    
    refresh = new KPushButton("", false, true);
    // 49*4 + 5*4 = 216. The reset and switch buttons on the other pages use this same slot.
    refresh.setBounds(LogicConfig.BUTTON_LAST_X, LogicConfig.BUTTON_HEIGHT*4 + LogicConfig.BUTTON_VERTICAL_GAP*4, LogicConfig.BUTTON_WIDTH, LogicConfig.BUTTON_HEIGHT);
    refresh.setText(getResource(LogicConfig.REFRESH, null));
    refresh.addKActionListener(this);
    overviewPanel.add(refresh);
    
    ok = new KPushButton("", false, true);
    // 49*5 + 5*5 = 270, and 270 + 49 = 319, so the bottom button ends exactly at the page panel's
    // height. Every back button uses this same slot.
    ok.setBounds(LogicConfig.BUTTON_LAST_X, LogicConfig.BUTTON_HEIGHT*5 + LogicConfig.BUTTON_VERTICAL_GAP*5, LogicConfig.BUTTON_WIDTH, LogicConfig.BUTTON_HEIGHT);
    ok.setText(getResource(LogicConfig.OK, null));
    ok.addKActionListener(this);
    overviewPanel.add(ok);
    
    statisticsPanel = new KPanel(null, "Statistics panel");
    // The other pages are built now but not added; releasedShort swaps them in at child index 1
    // with the same bounds as the overview page.
    statisticsPanel.setBounds(0, 27, 788, 319);
    
    statisticsList = new KSelectionList(55);
    // The list is 589 wide, which leaves the column from x = 597 free for the buttons.
    statisticsList.setBounds(0, 0, 589, 319);
    statisticsList.setHeaders(new Object[]{"", ""});
    statisticsPanel.add(statisticsList);
    
    resetInStatistics = new KPushButton("", false, true);
    resetInStatistics.setBounds(LogicConfig.BUTTON_LAST_X, LogicConfig.BUTTON_HEIGHT*4 + LogicConfig.BUTTON_VERTICAL_GAP*4, LogicConfig.BUTTON_WIDTH, LogicConfig.BUTTON_HEIGHT);
    resetInStatistics.setText(getResource(LogicConfig.RESET_STATISTICS, null));
    resetInStatistics.addKActionListener(this);
    statisticsPanel.add(resetInStatistics);
    
    backInStatistics = new KPushButton("", false, true);
    backInStatistics.setBounds(LogicConfig.BUTTON_LAST_X, LogicConfig.BUTTON_HEIGHT*5 + LogicConfig.BUTTON_VERTICAL_GAP*5, LogicConfig.BUTTON_WIDTH, LogicConfig.BUTTON_HEIGHT);
    backInStatistics.setText(getResource(LogicConfig.BACK, null));
    backInStatistics.addKActionListener(this);
    statisticsPanel.add(backInStatistics);
    
    inputGatesPanel = new KPanel(null, "Input gates panel");
    inputGatesPanel.setBounds(0, 27, 788, 319);
    
    inputGates = new KSelectionList(54);
    inputGates.setBounds(0, 0, 589, 319);
    inputGates.setHeaders(new Object[]{getResource(LogicConfig.IN_GATE, null), getResource(LogicConfig.EXT_VALUE, null), getResource(LogicConfig.INT_VALUE, null)});
    inputGatesPanel.add(inputGates);
    
    backInInput = new KPushButton("", false, true);
    backInInput.setBounds(LogicConfig.BUTTON_LAST_X, LogicConfig.BUTTON_HEIGHT*5 + LogicConfig.BUTTON_VERTICAL_GAP*5, LogicConfig.BUTTON_WIDTH, LogicConfig.BUTTON_HEIGHT);
    backInInput.setText(getResource(LogicConfig.BACK, null));
    backInInput.addKActionListener(this);
    inputGatesPanel.add(backInInput);
    
    switchToOutput = new KPushButton("", false, true);
    switchToOutput.setBounds(LogicConfig.BUTTON_LAST_X, LogicConfig.BUTTON_HEIGHT*4 + LogicConfig.BUTTON_VERTICAL_GAP*4, LogicConfig.BUTTON_WIDTH, LogicConfig.BUTTON_HEIGHT);
    switchToOutput.setText(getResource(LogicConfig.BUTTON_OUTPUTS, null));
    switchToOutput.addKActionListener(this);
    inputGatesPanel.add(switchToOutput);
    
    outputGatesPanel = new KPanel(null, "Output gates panel");
    outputGatesPanel.setBounds(0, 27, 788, 319);

    outputGates = new KSelectionList(54);
    outputGates.setBounds(0, 0, 589, 319);
    outputGates.setHeaders(new Object[]{getResource(LogicConfig.OUT_GATE, null), getResource(LogicConfig.INT_VALUE, null), getResource(LogicConfig.EXT_VALUE, null)});
    outputGatesPanel.add(outputGates);
    
    backInOutput = new KPushButton("", false, true);
    backInOutput.setBounds(LogicConfig.BUTTON_LAST_X, LogicConfig.BUTTON_HEIGHT*5 + LogicConfig.BUTTON_VERTICAL_GAP*5, LogicConfig.BUTTON_WIDTH, LogicConfig.BUTTON_HEIGHT);
    backInOutput.setText(getResource(LogicConfig.BACK, null));
    backInOutput.addKActionListener(this);
    outputGatesPanel.add(backInOutput);
    
    switchToInput = new KPushButton("", false, true);
    switchToInput.setBounds(LogicConfig.BUTTON_LAST_X, LogicConfig.BUTTON_HEIGHT*4 + LogicConfig.BUTTON_VERTICAL_GAP*4, LogicConfig.BUTTON_WIDTH, LogicConfig.BUTTON_HEIGHT);
    switchToInput.setText(getResource(LogicConfig.BUTTON_INPUTS, null));
    switchToInput.addKActionListener(this);
    outputGatesPanel.add(switchToInput);
    
    return mainPanel;
  }

  public String getCategoryName(){
    return getResource(LogicConfig.TITLE, null);
  }
  
  
  /**
   * Returns the schemes of the enumeration sorted by name.
   */
   private static Vector sortSchemes(Enumeration schemesEnum){ 

       // copy all schemes' names to an array and sort them, then pick up the scheme accordingly.
     LogicScheme scheme;
     Vector vector = new Vector();
     while(schemesEnum.hasMoreElements()) {
       scheme = (LogicScheme)schemesEnum.nextElement();
       vector.add(scheme);        
     }
     
     int count = vector.size();
     String[] names = new String[count];
     for (int i=0; i<count; i++) {
       names[i] = ((LogicScheme)vector.elementAt(i)).getStatus().getName();
     }
     
     // now sort with bubble sort
     int n=names.length;
     for (int i=0; i < n-1; i++) {
       for (int j=0; j < n-1-i; j++) {
         // A result below 1 includes equal names, so neighbours with the same name are also
         // swapped.
         if (names[j+1].compareTo(names[j])<1) {
           // swap names
           swapSchemes(j,j+1,names,vector);       
         }
       }
     }
     return vector;  
   }

   /**
    * The names array and the Vector must stay index-aligned, so both are swapped together.
    */
   private static void swapSchemes(int j, int k, String[] names,Vector schemes) {
     String tmp = names[j];
     names[j] = names[k];
     names[k] = tmp;
     // swap also the corresponding schemes
     Object firstScheme = schemes.elementAt(j);
     Object secondScheme = schemes.elementAt(k);
     schemes.setElementAt(secondScheme, j);
     schemes.setElementAt(firstScheme, k);
   }

  private void refreshLogicSchemes() {
    // Entries are cleared first so that pressing refresh does not append duplicates.
    listFrame.removeAllEntries(); 
    
    LogicCommandProvider provider = activator.getLogicCommandProvider();
    Enumeration schemesEnum      = provider.getLogicSchemeEnumeration();
    Vector schemes = sortSchemes(schemesEnum);
    // now go through the list again and add it into KWideList 
    for (int i = 0; i< schemes.size(); i++) {
      LogicSchemeStatus status = ((LogicScheme)schemes.elementAt(i)).getStatus();
      Object[] info = {status.getName(),
          status.getStatus(),
          String.valueOf(status.getOverflowNumber()),
          ((status.isActive())?Boolean.TRUE:Boolean.FALSE)};  
      listFrame.addListEntry(info);
    }       
  }


  private void fillInputGates(int index) {
    if (index == -1)
      throw new IllegalStateException("Illegal index");

    // The scheme name in column 0 of the highlighted row serves as the application id for every
    // lookup below.
    String appId = (String)listFrame.getRow(index)[0];

    inputGates.removeAllData();


    LogicCommandProvider provider = activator.getLogicCommandProvider();
    Enumeration schemesEnum = provider.getLogicSchemeEnumeration();

    int number = 0;
    LogicScheme ls = null;     
    // The scheme is picked by position in the same name-sorted order that refreshLogicSchemes
    // used, so the list row and the scheme match only while both use sortSchemes.
    Vector schemes = sortSchemes(schemesEnum);
    for (int i = 0; i<schemes.size(); i++) {
      Object object =  (LogicScheme)schemes.elementAt(i);
      if (number == index){
        ls = (LogicScheme)object;
        break;
      }
      number++;
    }
    // An index beyond the number of schemes leaves ls null and ends here.
    if (ls == null) {
      throw new IllegalStateException("No such logic scheme");
    }
    Enumeration e = ls.getInputGates();
    String inId;
    for(; e.hasMoreElements() == true; ) {
      inId = (String) e.nextElement();

      // Each input gate id, such as "$DP3", supplies the name, the external value from the data
      // point provider and the internal value read from the scheme's OUT0.
      inputGates.addRow(new Object[]{getValue(getConditionName(appId, inId)), 
          getValue(getExternalConditionValue(appId, inId)), 
          getValue(getInternalConditionValue(appId, inId))});
    } 

    inputGates.sort(0, true);
   
  }

  private void fillOutputGates(int index) {
    if (index == -1)
      throw new IllegalStateException("Illegal index");

    String appId = (String)listFrame.getRow(index)[0];
    outputGates.removeAllData();

    LogicCommandProvider provider = activator.getLogicCommandProvider();
    Enumeration schemesEnum = provider.getLogicSchemeEnumeration();
   
    int number = 0;
    LogicScheme ls = null;    
    Vector schemes =  sortSchemes(schemesEnum);
    for (int i = 0; i<schemes.size(); i++) {
      Object object =  (LogicScheme)schemes.elementAt(i);
      if (number == index){
        ls = (LogicScheme)object;
        break;
      }
      number++;
    }
    if (ls == null) {
      throw new IllegalStateException("No such logic scheme");
    }

    Enumeration e = ls.getOutputGates();
    LogicCommandInfo cmdInfo;
    for(; e.hasMoreElements() == true; ) {
      cmdInfo = (LogicCommandInfo) e.nextElement();
      // A command may list several data points separated by commas, for example "$DP1,$DP2", which
      // gives two rows that share the same internal value.
      final String cmd = cmdInfo.getCommand().trim();
      StringTokenizer datapointsList = new StringTokenizer(cmd, ",");
      
      while (datapointsList.hasMoreTokens()) {
        String dpId = datapointsList.nextToken();
        // The leading "$" is stripped here, so "$DP2" becomes "DP2"; getExternalCommandValue still
        // finds "DP" and parses 2.
        if (dpId.startsWith("$")){
          dpId= dpId.substring(1);
        }
        outputGates.addRow(new Object[]{getValue(getCommandName(appId,dpId)), 
                        getValue(getInternalCommandValue(cmdInfo)), 
                        getValue(getExternalCommandValue(appId,dpId))});
      }
      
    } 
    
    outputGates.sort(0, true);
  }
  
  /**
   * Formats a data point value for display; "-/-" stands for no value.
   */
  private String getValue(Object value) {
    if(value == null) {
      return "-/-";
    } else if(value instanceof DPDate) {
      final DPDate date = (DPDate)value;
      return DateUtils.getDateValue(date.getDay(), date.getMonth(), date.getYear());
    } else if(value instanceof DPTime) {
      final DPTime time = (DPTime)value;
      return DateUtils.getTimeValue(time.getHours(), time.getMinutes(), time.getSeconds());
    }
    return String.valueOf(value);

  }
  
  private void refreshStatistics(int index, boolean reset) {
    // -1 means no row is highlighted.
    if (index == -1)
      throw new IllegalStateException("Illegal index");

    statisticsList.removeAllData();


    LogicCommandProvider provider = activator.getLogicCommandProvider();
    Enumeration schemesEnum = provider.getLogicSchemeEnumeration();

    int number = 0;
    LogicScheme ls = null;   
    Vector schemes = sortSchemes(schemesEnum);
    for (int i = 0; i< schemes.size(); i++) {
      Object object = (LogicScheme)schemes.elementAt(i);
      if (number == index){
        ls = (LogicScheme)object;
        break;
      }
      number++;
    }
    if (ls == null) {
      throw new IllegalStateException("No such logic scheme");
    }

    LogicSchemeStatistics statistics = ls.getStatistics();
    // When reset is set, the counters are reset before being read, so the rows show the values
    // after the reset.
    if(reset == true) {
      statistics.ResetStatistics();
    }

    statisticsList.addRow(new Object[]{getResource(LogicConfig.NAME, null), statistics.getName()});
    statisticsList.addRow(new Object[]{getResource(LogicConfig.NUM_OPERATORS, null), String.valueOf(statistics.getFunctionNumber())});
    // Missing timestamps are shown as "-/-", just as getValue shows a missing value.
    statisticsList.addRow(new Object[]{getResource(LogicConfig.RUN_SINCE, null), statistics.getStartTime() != null?String.valueOf(statistics.getStartTime()):"-/-"});
    statisticsList.addRow(new Object[]{getResource(LogicConfig.NUM_EXECUTIONS, null), String.valueOf(statistics.getExecutionNumber())});
    statisticsList.addRow(new Object[]{getResource(LogicConfig.LAST_EXECUTION, null), statistics.getLastExecutionTime() != null?String.valueOf(statistics.getLastExecutionTime()):"-/-"});
    statisticsList.addRow(new Object[]{getResource(LogicConfig.NUM_OVERFLOWS, null), String.valueOf(statistics.getOverflowNumber())});
    statisticsList.addRow(new Object[]{getResource(LogicConfig.LAST_OVERFLOW, null), statistics.getLastOverflowTime() != null?String.valueOf(statistics.getLastOverflowTime()):"-/-"});
    statisticsList.addRow(new Object[]{getResource(LogicConfig.NUM_QUEUE_OVERFLOWS, null), String.valueOf(statistics.getQueueOverflowNumber())});
    
    // The rows end up sorted by their localized label, not in the order they were added.
    statisticsList.sort(0, true);
  }
  
  /**
   * Returns null when no resource provider is available, and callers pass that null on as a label.
   * Lookups are serialized on the shared resourceType array.
   */
  private String getResource(String key, Object[] params){
    synchronized (resourceType) {
    	if (activator.getResourceProvider()!=null) {            
    	   String result= activator.getResourceProvider().getString(resourceType, key, params);
    	   return result;
    	}
    	return null;     
    }      
  }

  
  /**
   * The four pages are disposed separately because only one of them is attached to the main panel
   * at a time. The main panel is disposed last. After this, getUI must be called again before any
   * button handling.
   */
  public void dispose() {
    if (overviewPanel != null){
      overviewPanel.dispose();
      overviewPanel = null;
    }
    if (statisticsPanel != null){
      statisticsPanel.dispose();
      statisticsPanel = null;
    }
    if (inputGatesPanel != null){
      inputGatesPanel.dispose();
      inputGatesPanel = null;
    }
    if (outputGatesPanel != null){
      outputGatesPanel.dispose();
      outputGatesPanel = null;
    }
    if (mainPanel != null) {
      mainPanel.dispose();
      mainPanel = null;
    }
    title = null;
    listFrame = null; 
    ok = null;
    refresh = null;
    ioStatus = null;
    statistics = null;
  
    statisticsList = null;
    backInStatistics = null;
    resetInStatistics = null;
  
    inputGates = null;
    backInInput = null;
    switchToOutput = null;
  
    outputGates = null;
    backInOutput = null;
    switchToInput = null;
    
  }
  
  private void fireEvent(){
    if (listener != null)
      listener.event(null, null);
  }

  //=== The Event part starts here ===  
  public void longPress(KAction action) {
  }

  public void risingEdge(KAction action) {
  }

  /**
   * A long release behaves exactly like a short one.
   */
  public void releasedLong(KAction action) {
    releasedShort(action);
  }

  public void releasedShort(KAction action) {
    final PComponent source= action.getSource();
    // The panels are disposed before the close listener is told, so the listener receives a page
    // that is already torn down.
    if (source.equals(ok)){
      dispose();
      fireEvent();
    } else if (source.equals(refresh)){
      refreshLogicSchemes();
    } else if (source.equals(statistics)){
      refreshStatistics(listFrame.getHighlightedRow(), false);
      // Child index 1 is whatever page is showing now, because the title is always index 0. The
      // statistics are filled before the page is shown.
      mainPanel.remove(1);
      mainPanel.add(statisticsPanel);
    } else if (source.equals(ioStatus)){
      fillInputGates(listFrame.getHighlightedRow());
      mainPanel.remove(1);
      mainPanel.add(inputGatesPanel);
    } else if (source.equals(switchToInput)){
      fillInputGates(listFrame.getHighlightedRow());
      mainPanel.remove(1);
      mainPanel.add(inputGatesPanel);
    } else if (source.equals(switchToOutput)){
      fillOutputGates(listFrame.getHighlightedRow());
      mainPanel.remove(1);
      mainPanel.add(outputGatesPanel);
    } else if (source.equals(backInStatistics) || source.equals(backInInput) || source.equals(backInOutput)){
      mainPanel.remove(1);
      mainPanel.add(overviewPanel);
    } else if (source.equals(resetInStatistics)){
      refreshStatistics(listFrame.getHighlightedRow(), true);
    }
  }
  
  public void highlightChanged(KSelectionList source, int row) {
  }

  /**
   * The row index selects a scheme by position in the name-sorted order used to fill the list;
   * column is not used, so any checkbox change sets the active flag.
   */
  public void selectionChanged(KSelectionList source, int row, int column, boolean value) {

    LogicCommandProvider provider = activator.getLogicCommandProvider();
    Enumeration schemesEnum      = provider.getLogicSchemeEnumeration();

    int number = 0;
    Vector schemes = sortSchemes(schemesEnum);
    for (int i = 0; i<schemes.size();i++) {
      Object object = (LogicScheme)schemes.elementAt(i);
      if (number == row){
        ((LogicScheme)object).setActive(value);
        break;
      }
      number++;
    }
  } 
  
}
