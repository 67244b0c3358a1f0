/*
 * Builds and runs the intercom page of the system preferences. The class registers itself as an
 * OSGi SettingsProvider service, and getUI builds a main panel that holds a breadcrumb title and
 * one swappable page: the ring and silent sliders, the top-level receiver list, the group list,
 * one group's receivers, or a pick list of recipients. Every button reports to releasedShort,
 * which replaces the page at child index 1 of the main panel and appends or removes title crumbs.
 * Edited name lists wait in groupPanelsCache until OK on the overview writes the sliders, groups
 * and top-level list into the wrapper's ConfigNode and closes the page. getUI must run before
 * configurationUpdated or any button action, because every widget is created there.
 */
package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.appmodel.CustomSettingsProvider;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.settings.KSliderFrame;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.util.event.EventListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Serves both as the provider the preferences host asks for a UI and as the one listener for all
 * of its own buttons, so releasedShort tells controls apart by comparing the event source with
 * each field.
 */
public class IntercomSettingsProvider implements CustomSettingsProvider, KActionListener {

  /**
   * The button column sits at x=597, just right of the 589-wide lists, and rows step by 54 (49
   * height plus the 5 gap), so the literal slots y=108, 162, 216 and 270 end at 319, the page
   * height.
   */
  public static final int BUTTON_WIDTH = 191;
  public static final int BUTTON_HEIGHT = 49;
  public static final int BUTTON_X = 0;
  public static final int BUTTON_LAST_X = 597;
  public static final int BUTTON_LAST_Y = 297;
  public static final int BUTTON_Y = 27;
  public static final int BUTTON_VERTICAL_GAP = 5;

  /**
   * These keys name configuration properties (the two sliders) and also serve as localization keys
   * for labels.
   */
  public static final String RING_VOL = "RING_VOLUME";
  public static final String SILENT_LEVEL = "SILENT_LEVEL";
  public static final String EDIT_PANELS = "EDIT_PANELS";
  public static final String EDIT_GROUPS = "EDIT_GROUPS";
  public static final String ALL_GROUPS = "ALL_GROUPS";
  public static final String ALL_PANELS = "ALL_PANLES";
  public static final String EDIT = "EDIT";
  public static final String REMOVE = "REMOVE";
  public static final String INSERT = "INSERT";
  public static final String AVAILABLE_PANELS = "AVAILABLE_PANELS";
  public static final String USE = "USE";

  /**
   * Shares groupPanelsCache with plain group names as keys, so a group named exactly like this
   * string would use the same entry as the top-level list.
   */
  private static final String PANELS = "<CURRENT_PANELS>";

  private KPanel mainPanel;
  private KPanel overviewPanel;
  private KPanel currentPanelsPanel;
  private KPanel allPanelsPanel;
  private KPanel panelGroupsPanel;
  private KPanel selectedGroupPanel;
  private KPageTitle title;
  private KSliderFrame volumeFrame;
  private KSliderFrame silentFrame;
  private KPushButton ok;
  private KPushButton back;
  private KPushButton editPanels;
  private KPushButton editGroups;
  private KSelectionList currentPanels;
  private KPushButton insertPanels;
  private KPushButton removePanels;
  private KPushButton backInPanels;
  private KPushButton okInPanels;
  private KSelectionList allPanels;
  private KPushButton okInAllPanels;
  private KPushButton backInAllPanels;
  private KSelectionList allGroups;
  private KPushButton edit;
  private KPushButton backInAllGroups;
  private KSelectionList groupPanels;
  private KPushButton removeInSelectedGroup;
  private KPushButton insertInSelectedGroup;
  private KPushButton backInSelectedGroup;
  private KPushButton okInSelectedGroup;
  /**
   * Maps a group name, or PANELS for the top-level list, to the String[] of receiver names that
   * were taken for editing or confirmed; saveConfiguration writes only the entries present here.
   */
  private Hashtable groupPanelsCache;
  private String[] configGroups;
  /**
   * Name of the group open on the selected-group page; it is null when edit was pressed with no
   * group highlighted, and then okInSelectedGroup caches nothing.
   */
  private String currentGroup;
  /**
   * Set when the recipient pick page opens; its back and OK actions use it to choose which page to
   * return to and which list to fill.
   */
  private boolean fromGroups;
  /**
   * True from getUI until dispose or OK; configurationUpdated does nothing while it is false,
   * because the widgets may not exist yet.
   */
  private boolean isShown;

  private EventListener listener;
  private IntercomWrapper wrapper;
  private ServiceRegistration registration;

  /**
   *@param bc The context of the current bundle.
   *@param wrapper The wrapper intercom class containing the configuration parameters.
   */

  public IntercomSettingsProvider(BundleContext bc, IntercomWrapper wrapper) {
    this.wrapper=wrapper;
    // Registers right away with null service properties, so the host can reach the provider before
    // any UI exists; disposeProvider removes the registration.
    registration=bc.registerService(SettingsProvider.class.getName(),this,null);
    groupPanelsCache=new Hashtable();
  }//IntercomSettingsProvider

  /**
   * Reloads the shown page from the wrapper. Pending cached edits are dropped, the sliders are
   * reset (to 50 when the key is absent), the overview is put back, and both lists are refilled in
   * ascending order.
   */
  public void configurationUpdated() {
    if(!isShown) {
      return;
    }//if
    groupPanelsCache.clear();
    volumeFrame.setValue(wrapper.getByte(RING_VOL,(byte)50));
    silentFrame.setValue(wrapper.getByte(SILENT_LEVEL,(byte)50));
    // Child 0 is the title and child 1 is the active page, so replacing child 1 returns to the
    // overview whichever page was open.
    mainPanel.remove(1);
    mainPanel.add(overviewPanel);
    currentPanels.removeAllData();
    String[] configPanels=getConfigPanels();
    for(int i=0;i<configPanels.length;++i) {
      currentPanels.addRow(new Object[]{configPanels[i]});
    }//for
    currentPanels.sort(0,true);
    allGroups.removeAllData();
    configGroups=getConfigGroups();
    for(int i=0;i<configGroups.length;++i) {
      allGroups.addRow(new Object[]{configGroups[i]});
    }//for
    allGroups.sort(0,true);
  }//configurationUpdated


  /**
   * Returns the entries of other that are not found in inPanels, in their original order, using a
   * nested linear scan. Matched entries of other are overwritten with null in place, so the
   * caller's array changes. Example: inPanels {A,B} and other {A,C,B,D} give {C,D} and leave other
   * as {null,C,null,D}. Entries of other must be non-null because equals is called on them, and an
   * empty inPanels returns all of other.
   */
  private String[] getOtherPanels(String[] inPanels,String[] other) {
    Vector otherPanels=new Vector();
    for(int i=0;i<other.length;++i) {
      for(int j=0;j<inPanels.length;++j) {
        if(other[i].equals(inPanels[j])) {
          other[i]=null;
          break;
        }//if
      }//for
      if(other[i]!=null) {
        otherPanels.add(other[i]);
      }//if
    }//for
    String[] result=new String[otherPanels.size()];
    otherPanels.copyInto(result);
    return result;
  }//getOtherPanels

  /**
   * Builds every page on each call, but only the overview is attached at first; the other pages
   * are swapped in by releasedShort.
   */
  private void initGUI() {
    // main panel
    mainPanel=new KPanel(null,"Main intercom settings panel");
    mainPanel.setBounds(0,0,788,346);
    // page title
    KApplication app=Activator.getApplication("CP-SYS-PREFS",-1);
    title=new KPageTitle(app.getLocalizedProperty("TITLE"),Insets.getInsets(2,0,9,4));
    title.appendTitle(getCategoryName());
    mainPanel.add(title);
    // main overview panel
    overviewPanel=new KPanel(null,"Overview Panel");
    overviewPanel.setBounds(0,27,788,319);
    mainPanel.add(overviewPanel);
    volumeFrame=new KSliderFrame();
    volumeFrame.setLocation(0,54);
    volumeFrame.setHeadline(wrapper.getLocalizedProperty(RING_VOL));
    volumeFrame.setMin(0);
    volumeFrame.setMax(100);
    volumeFrame.setExtent(1.0);
    volumeFrame.setValue(wrapper.getByte(RING_VOL,(byte)50));
    overviewPanel.add(volumeFrame);
    silentFrame=new KSliderFrame();
    // Places the silent slider 5 pixels below the bottom of the volume slider.
    silentFrame.setLocation(0,volumeFrame.getY()+volumeFrame.getHeight()+5);
    silentFrame.setHeadline(wrapper.getLocalizedProperty(SILENT_LEVEL));
    silentFrame.setMin(0);
    silentFrame.setMax(100);
    silentFrame.setExtent(1.0);
    silentFrame.setValue(wrapper.getByte(SILENT_LEVEL,(byte)50));
    overviewPanel.add(silentFrame);
    editPanels=new KPushButton("",false,true);
    editPanels.setBounds(BUTTON_LAST_X,108,BUTTON_WIDTH,BUTTON_HEIGHT);
    editPanels.setText(wrapper.getLocalizedProperty(EDIT_PANELS));
    editPanels.setLinkButton();
    editPanels.addKActionListener(this);
    overviewPanel.add(editPanels);
    editGroups=new KPushButton("",false,true);
    editGroups.setBounds(BUTTON_LAST_X,162,BUTTON_WIDTH,BUTTON_HEIGHT);
    editGroups.setText(wrapper.getLocalizedProperty(EDIT_GROUPS));
    editGroups.setLinkButton();
    editGroups.addKActionListener(this);
    overviewPanel.add(editGroups);
    back=new KPushButton("",false,true);
    back.setBounds(BUTTON_LAST_X,216,BUTTON_WIDTH,BUTTON_HEIGHT);
    back.setText(wrapper.getLocalizedProperty("Button.Back"));
    back.addKActionListener(this);
    overviewPanel.add(back);
    ok=new KPushButton("",false,true);
    ok.setBounds(BUTTON_LAST_X,270,BUTTON_WIDTH,BUTTON_HEIGHT);
    ok.setText(wrapper.getLocalizedProperty("Button.OK"));
    ok.addKActionListener(this);
    overviewPanel.add(ok);
    // current panels panel
    currentPanelsPanel=new KPanel(null,"Current panels panel");
    currentPanelsPanel.setBounds(0,27,788,319);
    // Shows the top-level receiver names in one column, sorted ascending by column 0.
    currentPanels=new KSelectionList(30);
    currentPanels.setSortingColumn(0);
    currentPanels.setBounds(0,0,589,319);
    currentPanels.setHeaders(new Object[]{wrapper.getLocalizedProperty(ALL_PANELS)});
    currentPanelsPanel.add(currentPanels);
    String[] configPanels=getConfigPanels();
    for(int i=0;i<configPanels.length;++i) {
      currentPanels.addRow(new Object[]{configPanels[i]});
    }//for
    currentPanels.sort(0,true);
    insertPanels=new KPushButton("",false,true);
    insertPanels.setBounds(BUTTON_LAST_X,162,BUTTON_WIDTH,BUTTON_HEIGHT);
    insertPanels.setText(wrapper.getLocalizedProperty(INSERT));
    insertPanels.setLinkButton();
    insertPanels.addKActionListener(this);
    currentPanelsPanel.add(insertPanels);
    removePanels=new KPushButton("",false,true);
    removePanels.setBounds(BUTTON_LAST_X,108,BUTTON_WIDTH,BUTTON_HEIGHT);
    removePanels.setText(wrapper.getLocalizedProperty(REMOVE));
    removePanels.addKActionListener(this);
    // Remove stays disabled while the list is empty, and every branch that changes this list
    // repeats the check.
    removePanels.setEnabled(currentPanels.size()!=0);
    currentPanelsPanel.add(removePanels);
    backInPanels=new KPushButton("",false,true);
    backInPanels.setBounds(BUTTON_LAST_X,216,BUTTON_WIDTH,BUTTON_HEIGHT);
    backInPanels.setText(wrapper.getLocalizedProperty("Button.Back"));
    backInPanels.addKActionListener(this);
    currentPanelsPanel.add(backInPanels);
    okInPanels=new KPushButton("",false,true);
    okInPanels.setBounds(BUTTON_LAST_X,270,BUTTON_WIDTH,BUTTON_HEIGHT);
    okInPanels.setText(wrapper.getLocalizedProperty("Button.OK"));
    okInPanels.addKActionListener(this);
    currentPanelsPanel.add(okInPanels);
    // all panels panel
    allPanelsPanel=new KPanel(null,"All panels panel");
    allPanelsPanel.setBounds(0,27,788,319);
    // Has two columns, receiver name and a Boolean use flag; okInAllPanels copies only the rows
    // whose flag is TRUE.
    allPanels=new KSelectionList(39);
    allPanels.setSortingColumn(0);
    allPanels.setBounds(0,0,589,319);
    allPanels.setHeaders(new Object[]{wrapper.getLocalizedProperty(ALL_PANELS),wrapper.getLocalizedProperty(USE)});
    allPanelsPanel.add(allPanels);
    backInAllPanels=new KPushButton("",false,true);
    backInAllPanels.setBounds(BUTTON_LAST_X,216,BUTTON_WIDTH,BUTTON_HEIGHT);
    backInAllPanels.setText(wrapper.getLocalizedProperty("Button.Back"));
    backInAllPanels.addKActionListener(this);
    allPanelsPanel.add(backInAllPanels);
    okInAllPanels=new KPushButton("",false,true);
    okInAllPanels.setBounds(BUTTON_LAST_X,270,BUTTON_WIDTH,BUTTON_HEIGHT);
    // OK on this page is labelled with the insert text because it adds the chosen rows to the list
    // the page was opened from.
    okInAllPanels.setText(wrapper.getLocalizedProperty(INSERT));
    okInAllPanels.addKActionListener(this);
    allPanelsPanel.add(okInAllPanels);
    // panel groups panel
    panelGroupsPanel=new KPanel(null,"All groups panel");
    panelGroupsPanel.setBounds(0,27,788,319);
    allGroups=new KSelectionList(30);
    allGroups.setSortingColumn(0);
    allGroups.setBounds(0,0,589,319);
    allGroups.setHeaders(new Object[]{wrapper.getLocalizedProperty(ALL_GROUPS)});
    panelGroupsPanel.add(allGroups);
    configGroups=getConfigGroups();
    for(int i=0;i<configGroups.length;++i) {
      allGroups.addRow(new Object[]{configGroups[i]});
    }//for
    allGroups.sort(0,true);
    edit=new KPushButton("",false,true);
    edit.setBounds(BUTTON_LAST_X,216,BUTTON_WIDTH,BUTTON_HEIGHT);
    edit.setText(wrapper.getLocalizedProperty(EDIT));
    edit.setLinkButton();
    edit.addKActionListener(this);
    panelGroupsPanel.add(edit);
    backInAllGroups=new KPushButton("",false,true);
    backInAllGroups.setBounds(BUTTON_LAST_X,270,BUTTON_WIDTH,BUTTON_HEIGHT);
    backInAllGroups.setText(wrapper.getLocalizedProperty("Button.Back"));
    backInAllGroups.addKActionListener(this);
    panelGroupsPanel.add(backInAllGroups);
    // single panel group
    selectedGroupPanel=new KPanel(null,"Selected group panel");
    selectedGroupPanel.setBounds(0,27,788,319);
    groupPanels=new KSelectionList(30);
    groupPanels.setSortingColumn(0);
    groupPanels.setBounds(0,0,589,319);
    // Placeholder header; the edit action replaces it with the selected group's name.
    groupPanels.setHeaders(new Object[]{"Group1"});
    selectedGroupPanel.add(groupPanels);
    insertInSelectedGroup=new KPushButton("",false,true);
    insertInSelectedGroup.setBounds(BUTTON_LAST_X,162,BUTTON_WIDTH,BUTTON_HEIGHT);
    insertInSelectedGroup.setText(wrapper.getLocalizedProperty(INSERT));
    insertInSelectedGroup.setLinkButton();
    insertInSelectedGroup.addKActionListener(this);
    selectedGroupPanel.add(insertInSelectedGroup);
    removeInSelectedGroup=new KPushButton("",false,true);
    removeInSelectedGroup.setBounds(BUTTON_LAST_X,108,BUTTON_WIDTH,BUTTON_HEIGHT);
    removeInSelectedGroup.setText(wrapper.getLocalizedProperty(REMOVE));
    removeInSelectedGroup.addKActionListener(this);
    selectedGroupPanel.add(removeInSelectedGroup);
    backInSelectedGroup=new KPushButton("",false,true);
    backInSelectedGroup.setBounds(BUTTON_LAST_X,216,BUTTON_WIDTH,BUTTON_HEIGHT);
    backInSelectedGroup.setText(wrapper.getLocalizedProperty("Button.Back"));
    backInSelectedGroup.addKActionListener(this);
    selectedGroupPanel.add(backInSelectedGroup);
    okInSelectedGroup=new KPushButton("",false,true);
    okInSelectedGroup.setBounds(BUTTON_LAST_X,270,BUTTON_WIDTH,BUTTON_HEIGHT);
    okInSelectedGroup.setText(wrapper.getLocalizedProperty("Button.OK"));
    okInSelectedGroup.addKActionListener(this);
    selectedGroupPanel.add(okInSelectedGroup);
  }//initGUI

  /**
   * Collects the configured top-level receiver names in wrapper order, for the first fill, for
   * refreshes and as the save fallback when no cached list exists.
   */
  private String[] getConfigPanels() {
    ReceiverClient[] clients=wrapper.getConfigurationPanels();
    String[] result=new String[clients.length];
    for(int i=0;i<result.length;++i) {
      result[i]=clients[i].getName();
    }//for
    return result;
  }//getConfigPanels

  /**
   * Collects group names in wrapper order; the name at index i belongs to the config child
   * GROUP(i+1) that saveConfiguration writes.
   */
  private String[] getConfigGroups() {
    PanelsGroup[] groups=wrapper.getPanelsGroup();
    String[] result=new String[groups.length];
    for(int i=0;i<result.length;++i) {
      result[i]=groups[i].getName();
    }//for
    return result;
  }//getConfigGroups

  /**
   * The null check makes repeated calls unregister only once; the UI is freed afterwards.
   */
  public void disposeProvider() {
    if(registration!=null) {
      registration.unregister();
      registration=null;
    }
    dispose();
  }//disposeProvider

  /**
   * Disposes each page separately, because at most one of them is attached to mainPanel at a time.
   * After this, getUI must run again before any action.
   */
  public void dispose() {
    isShown=false;
    if(overviewPanel!=null) {
      overviewPanel.dispose();
      overviewPanel=null;
    }//if
    if(panelGroupsPanel!=null) {
      panelGroupsPanel.dispose();
      panelGroupsPanel=null;
    }//if
    if(currentPanelsPanel!=null) {
      currentPanelsPanel.dispose();
      currentPanelsPanel=null;
    }//if
    if(selectedGroupPanel!=null) {
      selectedGroupPanel.dispose();
      selectedGroupPanel=null;
    }//if
    if(allPanelsPanel!=null) {
      allPanelsPanel.dispose();
      allPanelsPanel=null;
    }//if
    if(mainPanel!=null) {
      mainPanel.dispose();
      mainPanel=null;
    }//if
    title=null;
    volumeFrame=null;
    ok=null;
    back=null;
    editPanels=null;
    editGroups=null;
    currentPanels=null;
    insertPanels=null;
    removePanels=null;
    backInPanels=null;
    okInPanels=null;
    allPanels=null;
    okInAllPanels=null;
    backInAllPanels=null;
    allGroups=null;
    edit=null;
    backInAllGroups=null;
    groupPanels=null;
    removeInSelectedGroup=null;
    insertInSelectedGroup=null;
    backInSelectedGroup=null;
    okInSelectedGroup=null;
  }//dispose

  /**
   * Writes slider values only when they were changed. Each group is saved only if it has a cache
   * entry. The top-level list is saved from its cache entry, or from the configuration if it has none.
   */
  private void saveConfiguration() {
    ConfigNode configRoot=wrapper.getConfig();
    if(volumeFrame.isModified()) {
      // The slider range 0 to 100 fits in a byte, so the cast keeps the value unchanged.
      configRoot.setProperty(RING_VOL,new Byte((byte)volumeFrame.getValue()));
    }//if
    if(silentFrame.isModified()) {
      configRoot.setProperty(SILENT_LEVEL,new Byte((byte)silentFrame.getValue()));
    }//if
    // panels
    PanelsGroup[] groups=wrapper.getPanelsGroup();
    // Groups are matched to config children by position: the group at index 0 goes to GROUP1, the
    // one at index 1 to GROUP2, and so on.
    for(int i=0;i<groups.length;++i) {
      String name=groups[i].getName();
      // A group that was never opened for editing has no cache entry, and its node is left
      // untouched.
      String[] panels=(String[])groupPanelsCache.get(name);
      if(panels==null) {
        continue;
      }//if
      ConfigNode group=configRoot.getChild("GROUP"+(i+1));
      // Name and predefined message are read before the receiver keys are cleared and are written
      // back afterwards, but only when they were present.
      String groupName=(String)group.getProperty("$NAME");
      String predefinedMsg=(String)group.getProperty("PREDEFINED_MSG");
      // remove all previous
      Enumeration keys=group.propertyKeys();
      if(keys!=null) {
        while(keys.hasMoreElements()) {
          String key=(String)keys.nextElement();
          if(key.startsWith("$RECEIVER")) {
            group.removeProperty(key);
          }//if
        }//while
      }//if
      // store count
      group.setProperty("$RECEIVER_COUNT",new Byte((byte)panels.length));
      if(groupName!=null) {
        group.setProperty("$NAME",groupName);
      }//if
      if(predefinedMsg!=null) {
        group.setProperty("PREDEFINED_MSG",predefinedMsg);
      }//if
      // store names
      for(int j=0;j<panels.length;++j) {
        // Stores the names as $RECEIVER0_NAME, $RECEIVER1_NAME and so on, in cached order.
        group.setProperty("$RECEIVER"+j+"_NAME",panels[j]);
      }//for
    }//for
    // remove all previous in configuration root
    Enumeration keys=configRoot.propertyKeys();
    while(keys.hasMoreElements()) {
      String key=(String)keys.nextElement();
      if(key.startsWith("$RECEIVER")) {
        configRoot.removeProperty(key);
      }//if
    }//while
    // The top-level list is taken from the cache, so only confirmed edits are written; without an
    // entry the configured names are kept.
    String[] topPanels=(String[])groupPanelsCache.get(PANELS);
    if(topPanels==null) {
      topPanels=getConfigPanels();
    }//if
    int count=topPanels.length;
    configRoot.setProperty("$RECEIVER_COUNT",new Byte((byte)count));
    for(int i=0;i<count;++i) {
      configRoot.setProperty("$RECEIVER"+i+"_NAME",topPanels[i]);
    }//for
    // Hands the changed node back to the wrapper in one call, after the groups and the root have
    // been rewritten.
    wrapper.setConfig(configRoot);
  }//saveConfiguration

  /**
   * Tells the close listener, if one is set, that the page has ended; both event arguments are
   * null.
   */
  private void fireEvent() {
    if(listener!=null) {
      listener.event(null,null);
    }//if
  }//fireEvent

  // settings provider implementation

  public void addCloseListener(EventListener listener) {
    // Keeps a single listener, so each call replaces the previous one.
    this.listener=listener;
  }//addCloseListener

  /**
   * Builds a fresh widget tree on every call and marks it shown, so configurationUpdated starts
   * refreshing it.
   */
  public KPanel getUI() {
    initGUI();
    isShown=true;
    return mainPanel;
  }//getUI

  public String getCategoryName() {
    return wrapper.getLocalizedProperty("TITLE");
  }//getCategoryName

  // action listener

  public void longPress(KAction action) {
  }//longPress

  public void risingEdge(KAction action) {
  }//risingEdge

  public void releasedLong(KAction action) {
    // A long release is handled exactly like a short one.
    releasedShort(action);
  }//releasedLong

  /**
   * Dispatches all button presses by comparing the source with each field. Forward steps append a
   * title crumb that the matching back or OK step removes, and page changes always replace child 1
   * of mainPanel.
   */
  public void releasedShort(KAction action) {
    PComponent source=action.getSource();
    // Saving comes before dispose because saveConfiguration reads the slider widgets that dispose
    // releases.
    if(source.equals(ok)) {
      isShown=false;
      saveConfiguration();
      dispose();
      fireEvent();
    } else if(source.equals(back)) {
      // Leaves without writing any configuration.
      dispose();
      fireEvent();
    } else if(source.equals(editPanels)) {
      // With a cached list, the page is refilled from it, which drops rows that were never
      // confirmed. On the first visit the list already holds the configured names, so only a
      // snapshot is cached, and saveConfiguration writes that snapshot even if the list is never
      // confirmed.
      String[] panels=(String[])groupPanelsCache.get(PANELS);
      if(panels!=null) {
        currentPanels.removeAllData();
        for(int i=0;i<panels.length;++i) {
          currentPanels.addRow(new Object[]{panels[i]});
        }//for
        currentPanels.sort(0,true);
      } else {
        ReceiverClient[] clients=wrapper.getConfigurationPanels();
        String[] names=new String[clients.length];
        for(int i=0;i<names.length;++i) {
          names[i]=clients[i].getName();
        }//for
        groupPanelsCache.put(PANELS,names);
      }//else
      title.appendTitle(editPanels.getText());
      mainPanel.remove(1);
      mainPanel.add(currentPanelsPanel);
    } else if(source.equals(backInAllGroups)) {
      mainPanel.remove(1);
      mainPanel.add(overviewPanel);
      title.removeLastTitle();
    } else if(source.equals(editGroups)) {
      mainPanel.remove(1);
      mainPanel.add(panelGroupsPanel);
      title.appendTitle(editGroups.getText());
    } else if(source.equals(edit)) {
      // With no row highlighted (-1), the page still opens, with an empty list and no crumb.
      groupPanels.removeAllData();
      int index=allGroups.getHighlightedRow();
      currentGroup=null;
      if(index!=-1) {
        String name=(String)allGroups.getRow(index)[0];
        currentGroup=name;
        title.appendTitle(name);
        // The first visit loads the names from the wrapper's group and caches them at once; later
        // visits reuse the cache, so edits confirmed earlier survive leaving this page.
        String[] panelNames=(String[])groupPanelsCache.get(name);
        if(panelNames==null) {
          PanelsGroup[] groups=wrapper.getPanelsGroup();
          PanelsGroup selectedGroup=null;
          for(int i=0;i<groups.length;++i) {
            if(name.equals(groups[i].getName())) {
              selectedGroup=groups[i];
              break;
            }//if
          }//for
          ReceiverClient[] panels=selectedGroup.getPanels();
          String[] names=new String[panels.length];
          for(int i=0;i<panels.length;++i) {
            // Fills the visible list and the names array in one step.
            groupPanels.addRow(new Object[]{names[i]=panels[i].getName()});
          }//for
          groupPanelsCache.put(name,names);
        } else {
          for(int i=0;i<panelNames.length;++i) {
            groupPanels.addRow(new Object[]{panelNames[i]});
          }//for
        }//else
        groupPanels.sort(0,true);
        groupPanels.setHeaders(new String[]{name});
      }//if
      // Remove is enabled only when the group list has at least one row.
      removeInSelectedGroup.setEnabled(groupPanels.size()!=0);
      mainPanel.remove(1);
      mainPanel.add(selectedGroupPanel);
    } else if(source.equals(insertInSelectedGroup)) {
      // Offers each recipient not already in the group, unchecked, and disables OK on the pick
      // page when nothing is left to add.
      String[] recipients=wrapper.getRecipientList();
      String recipientsInGroup[]=new String[groupPanels.size()];
      for(int i=0;i<recipientsInGroup.length;++i) {
        recipientsInGroup[i]=(String)groupPanels.getRow(i)[0];
      }//for
      String[] result=getOtherPanels(recipientsInGroup,recipients);
      allPanels.removeAllData();
      for(int i=0;i<result.length;++i) {
        allPanels.addRow(new Object[]{result[i],Boolean.FALSE});
      }//for
      allPanels.sort(0,true);
      okInAllPanels.setEnabled(allPanels.size()!=0);
      title.appendTitle(insertInSelectedGroup.getText());
      mainPanel.remove(1);
      mainPanel.add(allPanelsPanel);
      // Routes the back and OK actions of the pick page to the selected-group page.
      fromGroups=true;
    } else if(source.equals(backInSelectedGroup)) {
      mainPanel.remove(1);
      mainPanel.add(panelGroupsPanel);
      title.removeLastTitle();
    } else if(source.equals(okInSelectedGroup)) {
      mainPanel.remove(1);
      mainPanel.add(panelGroupsPanel);
      title.removeLastTitle();
      // Confirms the group: its rows, in list order, replace the cache entry that
      // saveConfiguration writes.
      String[] names=new String[groupPanels.size()];
      for(int i=0;i<names.length;++i) {
        names[i]=(String)groupPanels.getRow(i)[0];
      }//for
      if(currentGroup!=null) {
        groupPanelsCache.put(currentGroup,names);
      }//if
    } else if(source.equals(backInAllPanels)) {
      mainPanel.remove(1);
      // Returns to the page that opened the pick list, as recorded in fromGroups.
      mainPanel.add(fromGroups?selectedGroupPanel:currentPanelsPanel);
      title.removeLastTitle();
    } else if(source.equals(okInAllPanels)) {
      // Adds the checked rows to the list the pick page came from; rows already in that list were
      // left out when the pick page was filled.
      KSelectionList list=fromGroups?groupPanels:currentPanels;
      for(int i=0;i<allPanels.size();++i) {
        Object[] info=allPanels.getRow(i);
        if(Boolean.TRUE.equals(info[1])) {
          list.addRow(new Object[]{info[0]});
        }//if
      }//for
      list.sort(0,true);
      if(fromGroups) {
        removeInSelectedGroup.setEnabled(groupPanels.size()!=0);
      } else {
        removePanels.setEnabled(currentPanels.size()!=0);
      }//else
      // Removes the crumb that the insert step appended.
      title.removeLastTitle();
      mainPanel.remove(1);
      mainPanel.add(fromGroups?selectedGroupPanel:currentPanelsPanel);
    } else if(source.equals(insertPanels)) {
      // Fills the pick page for the top-level list the same way, leaving out names already listed.
      String[] recipients=wrapper.getRecipientList();
      String recipientsInGroup[]=new String[currentPanels.size()];
      for(int i=0;i<recipientsInGroup.length;++i) {
        recipientsInGroup[i]=(String)currentPanels.getRow(i)[0];
      }//for
      String[] result=getOtherPanels(recipientsInGroup,recipients);
      allPanels.removeAllData();
      for(int i=0;i<result.length;++i) {
        allPanels.addRow(new Object[]{result[i],Boolean.FALSE});
      }//for
      allPanels.sort(0,true);
      okInAllPanels.setEnabled(allPanels.size()!=0);
      title.appendTitle(insertPanels.getText());
      mainPanel.remove(1);
      mainPanel.add(allPanelsPanel);
      // Routes the back and OK actions of the pick page to the top-level list page.
      fromGroups=false;
    } else if(source.equals(backInPanels)) {
      mainPanel.remove(1);
      mainPanel.add(overviewPanel);
      title.removeLastTitle();
    } else if(source.equals(okInPanels)) {
      // Confirms the top-level list into the cache under PANELS, which saveConfiguration then
      // writes.
      String[] names=new String[currentPanels.size()];
      for(int i=0;i<names.length;++i) {
        names[i]=(String)currentPanels.getRow(i)[0];
      }//for
      groupPanelsCache.put(PANELS,names);
      title.removeLastTitle();
      mainPanel.remove(1);
      mainPanel.add(overviewPanel);
    } else if(source.equals(removeInSelectedGroup)) {
      // Removes only the highlighted row; -1 means none is highlighted, and the list is left as it
      // is.
      int index=groupPanels.getHighlightedRow();
      if(index!=-1) {
        groupPanels.removeRow(index);
      }//if
      removeInSelectedGroup.setEnabled(groupPanels.size()!=0);
    } else if(source.equals(removePanels)) {
      int index=currentPanels.getHighlightedRow();
      if(index!=-1) {
        currentPanels.removeRow(index);
      }//if
      removePanels.setEnabled(currentPanels.size()!=0);
    }//if
  }//releasedShort
}//IntercomSettingsProvider
