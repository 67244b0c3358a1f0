/*
 * Runs the intercom application: it loads receivers and panel groups from configuration, keeps
 * each receiver's selection in a custom database, and drives one outgoing or incoming connection
 * at a time, which can be a direct link, a fixed-file broadcast or a live broadcast. All
 * connection state lives in connectionType and the matching connection fields, and is changed only
 * while holding this object's monitor. Connection objects are terminated, answered or released
 * outside the lock, with TYPE_TERMINATING marking the gap. Intercom and network callbacks arrive
 * on other threads; each public callback posts a ToGUIEvent or another event through
 * PGUIUtilities.invokeLater, and a matching toGUIEvent or Event method later forwards it to the
 * full-screen GUI if one is set. A one-shot timer chain captures the own camera snapshot about
 * once a second while a direct link or live broadcast is active.
 */
package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.SoundManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.app.intercom.IncomingCall;
import com.zennotec.cp.app.intercom.Intercom;
import com.zennotec.cp.app.intercom.IntercomListener;
import com.zennotec.cp.app.intercom.IntercomManager;
import com.zennotec.cp.app.intercom.impl.appwrapper.ConnectionIn;
import com.zennotec.cp.app.intercom.impl.appwrapper.ConnectionOut;
import com.zennotec.cp.app.intercom.impl.appwrapper.DirectLinkIn;
import com.zennotec.cp.app.intercom.impl.appwrapper.DirectLinkOut;
import com.zennotec.cp.app.intercom.impl.appwrapper.DirectLinkOutMany;
import com.zennotec.cp.app.intercom.impl.appwrapper.DirectLinkOutOne;
import com.zennotec.cp.app.intercom.impl.appwrapper.FixedBroadCastIn;
import com.zennotec.cp.app.intercom.impl.appwrapper.FixedBroadCastOut;
import com.zennotec.cp.app.intercom.impl.appwrapper.LiveBroadCastIn;
import com.zennotec.cp.app.intercom.impl.appwrapper.LiveBroadCastOut;
import com.zennotec.cp.app.intercom.impl.event.IncomingBroadcastEvent;
import com.zennotec.cp.app.intercom.impl.event.IncomingCallEvent;
import com.zennotec.cp.app.intercom.impl.event.ToGUIEvent;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.avserver.AVServer;
import com.zennotec.cp.sys.bc.ActivePanelsCallback;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Combines four roles: application wrapper for the shell, intercom listener, receiver of
 * active-panel search results and timer listener for the own-image snapshot loop.
 */
public class IntercomWrapperImpl
        extends ApplicationWrapper
        implements IntercomWrapper,
            IntercomListener,
            ActivePanelsCallback,
            TimerListener
{
    
    /**
     * Resource keys resolved with getLocalizedProperty before they are shown in the error dialog.
     */
    private static final String RESOURCE_ERROR_NO_NETWORK       = "Error.No.Network";
  
    private static final String RESOURCE_ERROR_DIALOG_TITLE     = "Error.Dialog.Title";
    
    private static final String RESOURCE_BUTTON_OK              = "Button.OK";
  
    /**
     * Name passed to DBManager.getCustomDB in loadDB; the receiver selections are stored in this
     * database.
     */
    private static final String CUSTOM_DB                       = "bje_intercom";
    
    /**
     * Default passed to getByte for the ring volume and the camera volume when configuration does
     * not supply one.
     */
    private static final byte DEFAULT_VOLUME_LEVEL              = (byte)50;
    
    /**
     * How long the ring tone plays for an incoming direct call, in milliseconds (60000 ms is one
     * minute).
     */
    private static final int RING_PLAY_TIME                     = 60000; // 1 min
    
    /**
     * Delay in milliseconds before each snapshot timer tick; because the next tick is only
     * scheduled after the GUI has shown the previous image, the real period is this delay plus
     * capture and GUI queue time.
     */
    private static final long AV_SERVER_INTERVAL                = 1000L;

    /**
     * Event id handed to TimerRef and checked in timer(), so other timer events are ignored.
     */
    private static final int AV_SERVER_TIMER_EVENT              = 1;
  
    
    /**
     * Connection state machine kept in connectionType: idle, one of three kinds of active
     * connection, a prepared live broadcast waiting for recipients, and terminating. New
     * connections only start from TYPE_NO_CONNECTION, or from TYPE_PREPARE_LIVE_BROADCAST for a
     * live broadcast.
     */
    private static final byte TYPE_NO_CONNECTION                = (byte)1;
    private static final byte TYPE_DIRECT_LINK                  = (byte)2;
    private static final byte TYPE_FIXED_BROADCAST              = (byte)3;
    private static final byte TYPE_LIVE_BROADCAST               = (byte)4;
    private static final byte TYPE_PREPARE_LIVE_BROADCAST       = (byte)5;
    /**
     * Set while a connection object taken out of the state is terminated outside the lock; new
     * connections are refused during this time because they require the idle state.
     */
    private static final byte TYPE_TERMINATING                  = (byte)6;
  
    
    /**
     * Database key paths; the root path is deleted as a whole whenever the stored selections have
     * to be rebuilt.
     */
    private static String[] dbSettingsClientRoot                = new String[]{"ReceiverClients"};
  
    private static String[] dbSettingsClientCount               = new String[]{"ReceiverClients", "Count"};
  
    /**
     * The null middle slot is overwritten with a receiver name before each get or set, so one
     * shared array serves every receiver.
     */
    private static String[] dbSettingsClientSelected            = new String[]{"ReceiverClients", null, "Selected"};


    private BundleContext bc;
    
    private ServiceTracker tracker;
    
    private IntercomFullScreenApp gui;
    
    private IntercomSettingsProvider settingsProvider;
    
    private NetworkListener networkListener;

    private IntercomManager intercomManager;
  
    private Intercom intercom;
  
    private ServiceTracker avServerTracker;
  
    
    /**
     * Holds one of the TYPE_ constants; read and written only inside synchronized blocks or
     * synchronized methods.
     */
    private byte connectionType;
  
    /**
     * Each connection field is meaningful only while connectionType names its kind; terminate and
     * abort paths clear the field as they take the object out.
     */
    private DirectLinkOut directLinkOut;
  
    private DirectLinkIn directLinkIn;
  
    private FixedBroadCastIn fixedIn;

    private FixedBroadCastOut fixedOut;
    
    private LiveBroadCastIn liveIn;
  
    private LiveBroadCastOut liveOut;
  
    /**
     * True while a snapshot timer notification is pending or being processed; startAVServer and
     * stopAVServer use it so the timer is armed at most once.
     */
    private boolean hasDirectLink;
  
    
    /**
     * Receivers from the top-level $RECEIVER entries, in configuration order; their selected flags
     * are the values mirrored in intercomDB.
     */
    private ReceiverClient[] receiverClients;
  
    /**
     * Panel groups from GROUP1 onward, in order; handleRequest addresses them by one-based index.
     */
    private PanelsGroup[] groups;
  
    /**
     * Receiver name to ReceiverClient for every panel named in any group, so a name used in two
     * groups maps to one shared object and active-panel updates reach both groups.
     */
    private Hashtable groupPanels;
  
  
    private ServiceReference dbServiceReference;

    private DBManager dbManager;
  
    private DB intercomDB;
  
    
    private String ringTone;
    
    private int ringVolume;
  
    private int cameraVolume;

    /**
     * In-memory copy of the STANDBY configuration value, pushed to the intercom on load, on
     * setAvailable and after the network comes back.
     */
    private boolean isAvailable;
    
    
    // make sure not to call our own notification listeners
    private boolean toStopInit;
  
    
    /**
     * Single error dialog reused by showErrorDialog; it is hidden and dropped in dispose.
     */
    private WarningDialogInfo warningInfo;
  
    /**
     * Reused timestamp for the error dialog, created together with warningInfo.
     */
    private Date date;
  
    /**
     * Set at the end of dispose; every state-changing method returns early once it is true.
     */
    private boolean isDisposed;
  
    /**
     * Set by activate and cleared by the first isPinnedOnTop call that follows it.
     */
    private boolean pinOnTopActivate;
  
    
  /**
   * Builds the wrapper before any bundle context exists; intercom, trackers and the database are
   * only created in setBundleContext.
   */
  public IntercomWrapperImpl(
          String appType,
          int appId,
          ApplicationFactory factory
          )
  {
      super(appType, appId, factory);
      
      // ReceiverClient and PredefinedMessage keep a static reference to the wrapper, cleared again
      // in dispose.
      ReceiverClient.setWrapper(this);
      PredefinedMessage.setWrapper(this);

      // receiverClients is still null at this point, so this call leaves everything unchanged.
      setDefaultDBValues();
      
      toStopInit = false;
      groupPanels = new Hashtable(5);
      hasDirectLink = false;
      // Starts idle so the first call, broadcast or incoming call is accepted.
      connectionType = TYPE_NO_CONNECTION;
      isDisposed = false;
      
      registerSoundHandler();
  }
  
  
//-------------------------------------------------------------
//
//              ApplicationWrapper
//
//-------------------------------------------------------------
  
  protected void configurationInitted()
  {
      // Skips reloading while one of this class's own setters is saving configuration, so the save
      // does not rebuild receivers, groups and messages.
      if(toStopInit){
          return;
      }
      
      
      // intercom must already exist here; setBundleContext creates it before calling the
      // superclass.
      isAvailable = getBoolean("STANDBY", false);
      intercom.setAvailable(isAvailable);

      // ringtone
      ringTone = getString("RINGTONE", null);
      // Volume values are read as bytes limited to the 0 to 100 range.
      ringVolume = getByte("RING_VOL", 0, 100, DEFAULT_VOLUME_LEVEL);
      
      // default cam. volume
      cameraVolume = getByte("DEFAULT_VOL", 0, 100, DEFAULT_VOLUME_LEVEL);
 
      
      byte count;
    
      // Receiver info.
      count = getByte("$RECEIVER_COUNT", 0, Byte.MAX_VALUE, (byte)0);
      receiverClients = new ReceiverClient[count];
      
      for(int i = 0; i < count; ++i){
        
          String id = "$RECEIVER" + i + "_NAME";
          // A missing name falls back to its own key, for example "$RECEIVER0_NAME".
          receiverClients[i] = new ReceiverClient(getString(id, id));
      }
    
      // db info.
      {
          // The stored selections are only kept when the stored count equals the configured count
          // and every receiver has a stored flag; for example 3 configured receivers against a
          // stored count of 2 triggers a rebuild.
          boolean dbIsEmpty = false;
        
          if(intercomDB == null){
              dbIsEmpty = true;
          }
          else{
              
              try{
              
                  Object value;
                  value = intercomDB.getValue(dbSettingsClientCount);
                  
                  if((value == null)
                      || (count != ((Integer)value).intValue())){
                  
                      dbIsEmpty = true;
                  }
                  else{
              
                      for(int i = 0; i < count; ++i){
                    
                          dbSettingsClientSelected[1] = receiverClients[i].getName();
                          value = intercomDB.getValue(dbSettingsClientSelected);
                        
                          if(value == null){
                              dbIsEmpty = true;

                              break;
                          }
                          receiverClients[i].setSelected(((Boolean)value).booleanValue());
                      }
                  }
              }
              catch(Throwable t){
                  dbIsEmpty = true;
              }
          }
          // Rebuild path: all receivers are deselected, the old subtree is deleted, and the count
          // and a false flag per receiver are written again.
          if(dbIsEmpty){
            
              for(int i = 0; i < count; ++i){
                  receiverClients[i].setSelected(false);
              }
              if(intercomDB != null){
                
                  try{
                    
                      intercomDB.delete(dbSettingsClientRoot);
                     
                      intercomDB.setValue(dbSettingsClientCount, count);
                    
                      for(int i = 0; i < count; ++i){
                        
                          Boolean selected = (receiverClients[i].isSelected())
                                          ? Boolean.TRUE
                                          : Boolean.FALSE;
                        
                        
                          dbSettingsClientSelected[1] = receiverClients[i].getName();
                          intercomDB.setValue(dbSettingsClientSelected,
                                              selected, 
                                              (byte)10);
                      }
                  }
                  catch(Throwable t){
                    Logger.error(t.getMessage(), t);
                  }            
              }
          }
      }
    
      // Group info.
      groupPanels.clear();
      // Groups are collected first and copied into the array only after the scan, so this.groups
      // is replaced in a single assignment.
      Vector groups = new Vector(10);
    
      // Group message files are resolved relative to the mbs.storage.root system property, or
      // "storage" if it is unset.
      String bjeStorage = System.getProperty("mbs.storage.root", "storage");
      Object[] param = new Object[1];
      // Scans GROUP1 to GROUP10 and stops at the first missing node; with GROUP1, GROUP2 and
      // GROUP4 present, only the first two are loaded.
      for(int i = 1; i <= 10; ++i){
      
          String groupID = new StringBuffer().append("GROUP").append(i).toString();
          ConfigNode node = root.getChild(groupID);
        
          if(node == null){
              break;
          }
        
          // Switches the getters to the group node; the root node is restored after the loop.
          setCurrentNode(node);
        
          // The group number is passed as the argument for the localized group name.
          param[0] = String.valueOf(i);
        
          String id = new StringBuffer().append(groupID).append(".$NAME").toString();
          id = getLocalizedConfigProperty(id, param, id);
        
        
          PanelsGroup panelGroup = new PanelsGroup(id);
          groups.addElement(panelGroup);
        
          // Reuses count for the group's own receiver count, read from the group node.
          count = getByte("$RECEIVER_COUNT", (byte)0);
          ReceiverClient[] panels = new ReceiverClient[count];
          for(int p = 0; p < count; ++p){
          
              id = new StringBuffer().append("$RECEIVER").append(p).append("_NAME").toString();
              id = getString(id, id);
            
              // Looks up the name first, so a panel listed in several groups becomes one shared
              // ReceiverClient.
              panels[p] = (ReceiverClient)groupPanels.get(id);
              if(panels[p] == null){
                  panels[p] = new ReceiverClient(id);
                  groupPanels.put(id, panels[p]);
              }
          }
          panelGroup.setPanels(panels);
  
          // predefined client message
          PredefinedMessage message = new PredefinedMessage(panelGroup, groupID);
          panelGroup.setMessage(message);

          // A configured PREDEFINED_MSG marks the message valid; without it the file still points
          // at resources/sounds/group<N>.wav but handleRequest ignores the group.
          id = getString("PREDEFINED_MSG", null);
        
          message.setValid(id != null);
         
          id = (id == null)
                  ? new StringBuffer().append("resources/sounds/group").append(i).append(".wav").toString()
                  : id;
          message.setFile(new File(bjeStorage, id), id);
      }
    
      this.groups = new PanelsGroup[groups.size()];
      groups.copyInto(this.groups);
      
      // Restores the top-level node so later getString and getBoolean calls read application
      // settings again.
      setCurrentNode(root);
      
      // The settings provider is told only after receivers and groups are both rebuilt.
      settingsProvider.configurationUpdated();      
  }

  /**
   * Passes the new root node on to the intercom; skipped before setBundleContext and after
   * dispose, when intercom is null.
   */
  protected synchronized void configurationUpdated()
  {
      super.configurationUpdated();
      
      if(intercom != null){
          intercom.configurationUpdated(root);
      }
  }
  
  
  /**
   * Saves the group's message path under CP-INTCOM/<groupID>; toStopInit is reset in finally even
   * if saving throws.
   */
  public void setGroupMessage(String groupID, String configFilePath)
  {
      toStopInit = true;
      try{
          saveConfigProperty(new String[]{"CP-INTCOM", groupID}, "PREDEFINED_MSG", configFilePath);
      }
      finally{
          toStopInit = false;
      }
  }
  
  /**
   * Removes PREDEFINED_MSG from the group node and saves the whole node back; an unknown group id
   * changes nothing.
   */
  public void deleteGroupMessage(String groupID)
  {
      toStopInit = true;
      try{
          ConfigNode node = root.getChild(groupID);
          if(node != null){
              
              node.remove("PREDEFINED_MSG");
              
              saveConfigNode(new String[]{"CP-INTCOM"}, node);
          }
      }
      finally{
          toStopInit = false;
      }
  }
//-------------------------------------------------------------
//
//       Activator
//
//-------------------------------------------------------------
  
  public synchronized void dispose()
  {
      if(networkListener != null){
          
          networkListener.dispose();
          networkListener = null;
      }
      
      super.dispose();
      
      // Terminates any live connection through setGUIApp(null) while isDisposed is still false;
      // the terminate methods return early once it is true, so this must come before the flag is
      // set.
      setGUIApp(null);
      
      isDisposed = true;
      
      ReceiverClient.setWrapper(null);
      PredefinedMessage.setWrapper(null);
    
      // Db
      if(intercomDB != null){
        
          if(dbManager != null){
            
              try{
                  dbManager.ungetCustomDB(intercomDB);
              }
              catch(IOException ex){
                Logger.error(ex.getMessage(), ex);
              }
              intercomDB = null;
          }
      }
      if(dbServiceReference != null){
          bc.ungetService(dbServiceReference);
          dbServiceReference = null;
      }
      dbManager = null;
    
      // The intercom is detached from this listener before deactivation, and both references are
      // cleared together.
      if(intercomManager != null){
        
          intercom.removeListener(this);
          intercomManager.deactivate();
        
          intercomManager = null;
          intercom = null;
      }
    
      if(tracker != null){
        
          tracker.close();
          tracker = null;
      }
      if(avServerTracker != null){
        
          avServerTracker.close();
          avServerTracker = null;
      }
    
      receiverClients = null;
      groups = null;
    
      if(groupPanels != null){
        
          groupPanels.clear();
          groupPanels = null;
      }
    
      if(settingsProvider != null){
        
          settingsProvider.disposeProvider();
          settingsProvider = null;
      }
      // Hides the reused error dialog so it does not outlive the application.
      if(warningInfo != null){
        
          DialogManager.getInstance().hideDialog(warningInfo, true);
          warningInfo = null;
      }
  }
    
  /**
   * Creates the services in order: shell tracker, database, network listener, AV server tracker,
   * intercom and settings provider, then hands the context to the superclass, runs a first panel
   * search if the network is up, and only then subscribes to network changes.
   */
  public void setBundleContext(BundleContext bc)
  {
      this.bc = bc;
      // Tracks ApplicationManager; showGUI and getVoiceMessageApplication cast its service to
      // KShell or ApplicationManager.
      tracker = new ServiceTracker(bc, ApplicationManager.class.getName(), null);
      tracker.open();
 
      loadDB(bc);
      
      networkListener = new NetworkListener(bc);

      avServerTracker = new ServiceTracker(bc, AVServer.class.getName(), null);
      avServerTracker.open();

      intercomManager = new IntercomManager();
      intercom = intercomManager.activate(bc, root);
      intercom.addListener(this);
    
      settingsProvider = new IntercomSettingsProvider(bc, this);
      
      super.setBundleContext(bc);
      
      if(hasNetwork()){
          searchActivePanels();
      }
      
      networkListener.addListener(this);
  }
  
  /**
   * Deselects every known receiver; does nothing before receivers are loaded.
   */
  private void setDefaultDBValues()
  {
      if(receiverClients != null){
          
          for(int i = 0; i < receiverClients.length; ++i){
              receiverClients[i].setSelected(false);
          }
      }
  }

  /**
   * Leaves intercomDB null when the DBManager service is missing or opening the database fails;
   * every user of intercomDB checks for null.
   */
  private void loadDB(BundleContext bc)
  {
      // db info.  
      setDefaultDBValues();
    
      dbServiceReference = bc.getServiceReference(DBManager.class.getName());
      if(dbServiceReference != null){
        
          dbManager = (DBManager)bc.getService(dbServiceReference);
          if(dbManager != null){
            
              try{
                  intercomDB = dbManager.getCustomDB(CUSTOM_DB);
              }
              catch(IOException ex){
                  Logger.error(ex.getMessage(), ex);
              }
          }
      }
  }

  /**
   * Clears in-memory selections and deletes the stored subtree; the next configurationInitted then
   * finds the count missing and writes fresh defaults.
   */
  public void deleteDB()
  {
      setDefaultDBValues();
      
      if(intercomDB != null){
      
          try{
              intercomDB.delete(dbSettingsClientRoot);
          }
          catch(IOException ex){
              Logger.error(ex.getMessage(), ex);
          }
      }
  }

  
  /**
   * dpId 0 sets the camera volume from a Number; any other dpId is a one-based group index whose
   * predefined message is broadcast to that group's active panels.
   */
  public void handleRequest(int dpId, Object data)
  {
      if(dpId == 0){
          
          int volume = ((Number)data).intValue();
          
          // synchronous
          setVolume(volume);
          
          // The volume is saved synchronously, and the GUI is updated later on its own thread.
          PGUIUtilities.invokeLater(new ToGUIEvent(this, (byte)1, volume));
          
          return;
      }    
    
    
      // Voice message
      //
      Intercom intercom = this.intercom;
    
      PanelsGroup[] groups = this.groups;
      
      if((groups == null)
          || (dpId > groups.length)
          || !hasNetwork()
          || (intercom == null)
          || !intercom.isAvailable())
      {
          return;
      }
    
      // One-based to zero-based; for example dpId 2 selects groups[1].
      PanelsGroup group = groups[dpId - 1];
    
      if(group.getMessage().isValidFile()){
        
          Vector allRemoteCP = new Vector();
        
          ReceiverClient[] receiver = group.getPanels();
          for(int i = 0; i < receiver.length; ++i){
        
              // Collects the currently active remote panels of every receiver in the group.
              receiver[i].addActiveTo(allRemoteCP);
          }
          if(allRemoteCP.size() > 0){
          
              RemoteCP[] panels = new RemoteCP[allRemoteCP.size()];
              allRemoteCP.copyInto(panels);
            
              // Starts a fixed broadcast only if no other connection is running; the GUI is told
              // only when it actually started.
              if(broadCastFilePerformed(panels, group.getMessage().getFile())){
            
                  PGUIUtilities.invokeLater(new ToGUIEvent(this,
                                                           (byte)12,
                                                           group));
              }
          }
      }
  }

  /**
   * Runs on the GUI thread; reads gui once so a concurrent setGUIApp(null) cannot cause a null
   * dereference between check and call.
   */
  public void toGUIEventSetVolume(int volume)
  {
      IntercomFullScreenApp gui = this.gui;
      
      if(gui != null){
          gui.setVolume(volume);
      }
  }

//-------------------------------------------------------------
//
//     IntercomWrapper
//
//-------------------------------------------------------------
  
  public void saveReceiver(ReceiverClient receiver)
  {
      ReceiverClient[] receiverClients = this.receiverClients;
      
      DB intercomDB = this.intercomDB;
    
      if((intercomDB == null) || (receiverClients == null)){
        
          return;
      }
    
      for(int i = 0; i < receiverClients.length; ++i){
        
          if(receiverClients[i] == receiver){
            
              dbSettingsClientSelected[1] = receiverClients[i].getName();
            
              Boolean value = (receiverClients[i].isSelected())
                                  ? Boolean.TRUE : Boolean.FALSE;
              try{
                  intercomDB.setValue(dbSettingsClientSelected,
                                                value,
                                                (byte)10);
              }
              catch(IOException ex){
                Logger.error(ex.getMessage(), ex);
              }
              break;
          }
      }
  }
  
  /**
   * Uses the same channel and tone as the play call in incomingCallEvent.
   */
  public void stopRinging()
  {
      SoundManager.stopCurrent(3, ringTone);
  }
  
  /**
   * If the intercom application is on screen with a GUI, the request goes straight to it;
   * otherwise it is stored through the static toShowGUI or toShowBroadcastDPGUI and the shell
   * switches to CP-INTCOM. guiType 4 with a panel and no group returns without switching, so it
   * only shows when the GUI is already up.
   */
  private void showGUI(byte guiType, RemoteCP panel, PanelsGroup group)
  {
      KShell shell = (KShell)tracker.getService();
      
      if(shell == null){
          return;
      }
    
      IntercomFullScreenApp gui = this.gui;
    
      // not for CallDP, BroadcastDP if GUI started
      if(isIntercomApplicationShown(shell)
        && (gui != null))
      {
          if(panel != null){
          
              // The GUI may decline a request, returning false, and then the screen switch below
              // still happens.
              if(gui.showGUI(guiType, panel)){
                  shell = null;
              }
          }
          else{
            
              gui.showBroadcastDPGUI(group);
              shell = null;
          }
      }
    
      if(shell != null){
      
          if((panel != null) && (guiType != 4)){
            
              IntercomFullScreenApp.toShowGUI(guiType, panel);
          }
          else{
            
              if(group == null){
                  return;
              }
            
              IntercomFullScreenApp.toShowBroadcastDPGUI(group);
          }
            
          shell.showScreen("CP-INTCOM", -1);
        
          // For guiType 3 an existing GUI is also told directly after the screen switch.
          if((gui != null)
              && (panel != null)
              && (guiType == 3))
          {
              gui.showGUI(guiType, panel);
          }
      }
  }
  
  /**
   * Uses type -1 and no panel, so showGUI takes the group branch.
   */
  public void showBroadcastDPGUI(PanelsGroup group)
  {
      showGUI((byte)-1, null, group);
  }    
  
  /**
   * Leaves the intercom screen for the welcome screen and shows the localized error, but only if
   * the intercom application is currently displayed.
   */
  private void removeGUI(String errorMessageKey)
  {
      ServiceTracker tracker = this.tracker;

      KShell shell = (tracker == null) ? null : (KShell)tracker.getService();
      
      if((shell != null)
          && isIntercomApplicationShown(shell))
      {
          shell.showWelcomeScreen();
            
          if(errorMessageKey != null){
            
              errorMessageKey = getLocalizedProperty(errorMessageKey);
              showErrorDialog(errorMessageKey);
          }
      }
  }
  
  private static boolean isIntercomApplicationShown(KShell shell)
  {
      KApplication app = shell.getCurrentApplication();
      
      return (app != null) && ((DefaultCPConfigurable)app).getType().equals("CP-INTCOM");
  }
  
  /**
   * Reuses one dialog and one Date object, refreshing message, subtype and time on each call;
   * synchronized with dispose so no dialog appears after teardown.
   */
  public synchronized void showErrorDialog(String message)
  {
      if(isDisposed){
          return;
      }
      if(warningInfo == null){
        
          warningInfo = new WarningDialogInfo(2, getType());
          warningInfo.setTitle(getLocalizedProperty(RESOURCE_ERROR_DIALOG_TITLE));
          warningInfo.setButtonText(getLocalizedProperty(RESOURCE_BUTTON_OK));
          date = new Date(System.currentTimeMillis());
      }
      else{
          date.setTime(System.currentTimeMillis());
      }
    
      warningInfo.setAppSubType(message);
      warningInfo.setMessage(message);
      warningInfo.setDate(DateUtils.localizeDate(date, true, 3));
    
      DialogManager.getInstance().showDialog(warningInfo);
  }

  /**
   * Without a network the error dialog is shown and a RuntimeException stops the superclass
   * activation; pinOnTopActivate is set in either case.
   */
  public synchronized void activate()
  {
      pinOnTopActivate = true;
      
      if(!hasNetwork()){
        
          String message = getLocalizedProperty(RESOURCE_ERROR_NO_NETWORK);
          
          showErrorDialog(message);
        
          throw new RuntimeException(message);
      }
      super.activate();
  }
  
  /**
   * The toGUI methods may be called from any thread and only post an event; the matching
   * toGUIEvent methods run later on the GUI thread and ignore the call when no GUI is set.
   */
  public void toGUIServerAborted()
  {
      PGUIUtilities.invokeLater(new ToGUIEvent(this, (byte)2));
  }
  
  public void toGUIEventServerAborted()
  {
      IntercomFullScreenApp gui = this.gui;
      
      if(gui != null){
          gui.serverAborted();
      }
  }
  
  public void toGUIShowClientCamera(
          RemoteCP remoteCP,
          NetworkCameraControl camera)
  {
      PGUIUtilities.invokeLater(new ToGUIEvent(this,
                                               (byte)3,
                                               remoteCP,
                                               camera));
  }
  
  /**
   * Without a GUI nobody can show the camera, so transmission is stopped and any error from
   * stopping is ignored.
   */
  public void toGUIEventShowClientCamera(
          RemoteCP remoteCP,
          NetworkCameraControl camera)
  {
      IntercomFullScreenApp gui = this.gui;
      
      if(gui != null){
      
          gui.showClientCamera(remoteCP, camera);
      }
      else{
      
          // we have no camera if no GUI
          try{
              camera.stopTransmitting();
          }
          catch(Throwable t){}
      }
  }
      
  public void toGUIClientRejected()
  {
      PGUIUtilities.invokeLater(new ToGUIEvent(this, (byte)4));
  }

  public void toGUIEventClientRejected()
  {
      IntercomFullScreenApp gui = this.gui;
      
      if(gui != null){
          gui.clientRejected();
      }
  }

  public void toGUIBroadcastClientRejected(RemoteCP panel)
  {
      PGUIUtilities.invokeLater(new ToGUIEvent(this,
                                               (byte)5,
                                               panel));
  }

  public void toGUIEventBroadcastClientRejected(RemoteCP panel)
  {
      IntercomFullScreenApp gui = this.gui;
      
      if(gui != null){
          gui.broadcastClientRejected(panel);
      }
  }    
  
  public void toGUIRemoveRequest(RemoteCP panel)
  {
      PGUIUtilities.invokeLater(new ToGUIEvent(this, (byte)6, panel));
  }
  
  public void toGUIEventRemoveRequest(RemoteCP panel)
  {
      IntercomFullScreenApp gui = this.gui;
      
      if(gui != null){
          gui.removeRequest(panel);
      }
  }
    
  /**
   * Switches a received live broadcast into a direct link: the live-in reference is dropped
   * without terminating it and the outgoing link becomes the current connection. Calls in any
   * other state are ignored.
   */
  public void setDirectLinkOut(DirectLinkOut directLinkOut)
  {
      synchronized(this){
      
          if(isDisposed || (connectionType != TYPE_LIVE_BROADCAST)){
              return;
          }
          
          liveIn = null;

          this.directLinkOut = directLinkOut;
          connectionType = TYPE_DIRECT_LINK;
      }
  }

  /**
   * Forces the idle state and drops the live-in and direct-out references without terminating
   * them.
   */
  public void setNoConnection()
  {
      synchronized(this){
      
          if(isDisposed){
              return;
          }
          
          liveIn = null;
          directLinkOut = null;
          connectionType = TYPE_NO_CONNECTION;
      }
  }
    
  public void resumeSound()
  {
      PGUIUtilities.invokeLater(new ToGUIEvent(this, (byte)7));
  }
  
  public void toGUIEventResumeSound()
  {
      IntercomFullScreenApp gui = this.gui;
    
      if(gui != null){
          gui.resumeSound();
      }
  }
    
  /**
   * After the network returns, the availability is sent to the intercom again and a new
   * active-panel search starts.
   */
  public void networkUp()
  {
      Intercom intercom = this.intercom;      
      if(intercom != null){
          intercom.setAvailable(isAvailable);
      }
      
      searchActivePanels();
  }
  
  public void networkDown()
  {
      removeGUI(RESOURCE_ERROR_NO_NETWORK);
  }
  
  /**
   * False before setBundleContext and after dispose, when the listener is null.
   */
  public boolean hasNetwork()
  {
      NetworkListener networkListener = this.networkListener;
    
      return (networkListener != null) && networkListener.hasNetwork();
  }
  
  /**
   * Clearing the GUI ends every connection, stops the snapshot loop and cleans up the intercom;
   * intercom must still be set at this point.
   */
  public void setGUIApp(IntercomFullScreenApp gui)
  {
      this.gui = gui;
    
      if(gui == null){
      
          // Incoming is terminated first. The state it resets is then restored, so the outgoing
          // terminate still finds the connection.
          byte type;
          synchronized(this){
              type = connectionType;
          }
          terminateIncommingCall();
          synchronized(this){
              // The saved type is only restored when nothing else has set a new state in between.
              if(connectionType == TYPE_NO_CONNECTION){
                  connectionType = type;
              }
          }
          terminateOutgoingCall();
          synchronized(this){
            
              // Stops the snapshot timer and forces idle even if a terminate left another state
              // behind.
              stopAVServer();
              connectionType = TYPE_NO_CONNECTION;
          }
          
          // finish an ongoing SN call
          intercom.clean();
      }      
  }
  
  public ReceiverClient[] getConfigurationPanels()
  {
      return receiverClients;
  }

  public PanelsGroup[] getPanelsGroup()
  {
      return groups;
  }
  
  /**
   * Splits the comma-separated $RECIPIENT_LIST and trims each entry, so "A, B" gives {"A", "B"};
   * without configuration or the property the result is an empty array.
   */
  public String[] getRecipientList()
  {
      ConfigNode root = getConfig();      
      if(root != null){
      
          String value = (String)root.getProperty("$RECIPIENT_LIST");
        
          if(value != null){
          
              StringTokenizer tokenizer = new StringTokenizer(value, ",");
              
              String[] result = new String[tokenizer.countTokens()];
              for(int i = 0; i < result.length; ++i){
              
                  result[i] = tokenizer.nextToken().trim();
              }
              return result;
          }
      }
      return new String[0];
  }
    
  /**
   * Results arrive later through activePanels; failures are only logged.
   */
  public void searchActivePanels()
  {
      Intercom intercom = this.intercom;
      
      if(intercom != null){
      
          try{
              intercom.searchActivePanels(this);
          }
          catch(Throwable t){
              Logger.error(t.getMessage(), t);
          }
      }
  }
  
  /**
   * Takes the outgoing object out of the state under the lock, marks TYPE_TERMINATING and calls
   * terminate outside the lock. The finally block returns to idle only if the state is still
   * TYPE_TERMINATING, so a connection set up during termination is not overwritten.
   */
  public void terminateOutgoingCall()
  {
      ConnectionOut connectionOut;
    
      synchronized(this){
        
          if(isDisposed){
              return;
          }
        
          switch(connectionType){
              case TYPE_DIRECT_LINK:{
                  
                  connectionOut = directLinkOut;
                  directLinkOut = null;
                  break;
              }
              case TYPE_FIXED_BROADCAST:{
                
                  connectionOut = fixedOut;
                  fixedOut = null;
                  break;
              }
              case TYPE_LIVE_BROADCAST:{
                
                  connectionOut = liveOut;
                  liveOut = null;
                  break;
              }
              // Idle, prepared and already-terminating states have nothing outgoing to end.
              default:{
                  return;
              }
          }
          connectionType = TYPE_TERMINATING;
      }
      
      try{
          if(connectionOut != null){
           
              connectionOut.terminate();
          }
      }
      finally{
          synchronized(this){
            
              if(connectionType == TYPE_TERMINATING){
                  connectionType = TYPE_NO_CONNECTION;
              }
          }
      }
  }
  
  /**
   * Same pattern as terminateOutgoingCall for the incoming side; it also resets the state to idle,
   * which setGUIApp works around before ending the outgoing side.
   */
  public void terminateIncommingCall()
  {
      ConnectionIn connectionIn;
    
      synchronized(this){
        
          if(isDisposed){
              return;
          }
        
          switch(connectionType){
              case TYPE_DIRECT_LINK:{
                  
                  connectionIn = directLinkIn;
                  directLinkIn = null;
                  break;
              }
              case TYPE_FIXED_BROADCAST:{
                
                  connectionIn = fixedIn;
                  fixedIn = null;
                  break;
              }
              case TYPE_LIVE_BROADCAST:{
                
                  connectionIn = liveIn;
                  liveIn = null;
                  break;
              }
              default:{
                  return;
              }
          }
          connectionType = TYPE_TERMINATING;
      }
    
      try{
          if(connectionIn != null){
              
              connectionIn.terminate();
          }
      }
      finally{
          synchronized(this){
            
              if(connectionType == TYPE_TERMINATING){
                  connectionType = TYPE_NO_CONNECTION;
              }
          }
      }
  }
  
  /**
   * Answers an incoming direct call or fixed broadcast; answer runs outside the lock, and other
   * states return null.
   */
  public NetworkCameraControl answerIncommingCall()
  {
      ConnectionIn connectionIn;
      
      synchronized(this){
      
          if(isDisposed){
              return null;
          }
          
          switch(connectionType){
              case TYPE_DIRECT_LINK:{
              
                  connectionIn = directLinkIn;
                  break;
              }
              case TYPE_FIXED_BROADCAST:{
              
                  connectionIn = fixedIn;
                  break;
              }
              default:{
                  return null;
              }
          }
      }
      return (connectionIn != null) ? connectionIn.answer() : null;      
  }
  
  /**
   * Used while sending a live broadcast when a recipient has called back: the queued call from
   * that panel becomes a direct link and the broadcast ends. If no call from the panel is queued,
   * the broadcast is terminated and null is returned.
   */
  public NetworkCameraControl answerIncommingCall(RemoteCP panel)
  {
      LiveBroadCastOut liveOut;
      DirectLinkIn directLinkIn;
      
      synchronized(this){
      
          if(isDisposed || (connectionType != TYPE_LIVE_BROADCAST)){
              return null;
          }
          
          liveOut = this.liveOut;
          this.liveOut = null;
          
          IncomingCall call = liveOut.getIncomingCall(panel);
          if(call == null){
              
              directLinkIn = null;
              connectionType = TYPE_TERMINATING;
          }
          else{
              
              // The direct link is stored and the state switched before the broadcast is
              // terminated, so the state already names the new connection when startAVServer
              // checks it.
              directLinkIn = new DirectLinkIn(this, call);
              this.directLinkIn = directLinkIn;
              
              connectionType = TYPE_DIRECT_LINK;
          }
      }
      
      if(directLinkIn == null){
          
          liveOut.terminate();
          
          synchronized(this){
            
              if(connectionType == TYPE_TERMINATING){
                  connectionType = TYPE_NO_CONNECTION;
              }
          }
          return null;
      }
      
      // The answered call was taken from the broadcast's queue, so only the broadcast ends here;
      // the own image it stops is started again for the direct link.
      liveOut.terminate();
      startAVServer();
      
      return directLinkIn.answer();
  }
  
  /**
   * From idle, this opens a normal one-panel direct link. During a received live broadcast it
   * attaches a one-panel direct link to the broadcast instead and detaches it again if starting
   * fails. All other states refuse.
   */
  public boolean directPerformed(RemoteCP panel)
  {
      boolean isNoConection = false;
      DirectLinkOutOne directLinkOut = null;
      
      synchronized(this){
      
          if(isDisposed || (intercom == null)){
              return false;
          }
          else if(connectionType == TYPE_NO_CONNECTION){
              isNoConection = true;
          }
          else if(connectionType == TYPE_LIVE_BROADCAST){
              
              directLinkOut = new DirectLinkOutOne(this, intercom);
              liveIn.setDirectLinkOut(directLinkOut);
          }
          else{
              return false;
          }
      }
      
      if(isNoConection){
      
          return directPerformed(new RemoteCP[]{panel});
      }
      if(directLinkOut.directPerformed(panel)){
          
          return true;
      }
      else{
        
          synchronized(this){
            
              if(connectionType == TYPE_LIVE_BROADCAST){
                
                  liveIn.setDirectLinkOut(null);
              }
          }
          return false;
      }
  }
  
  /**
   * The state is claimed before connecting, so concurrent attempts are refused while this one is
   * in progress; on failure it goes back to idle.
   */
  public boolean directPerformed(RemoteCP[] panels)
  {
      DirectLinkOutMany directLinkOut;
      
      synchronized(this){
      
          if(isDisposed
              || (intercom == null)
              || (connectionType != TYPE_NO_CONNECTION))
          {
              return false;
          }
          directLinkOut = new DirectLinkOutMany(this, intercom);
          
          this.directLinkOut = directLinkOut;
          connectionType = TYPE_DIRECT_LINK;
      }
      
      if(directLinkOut.directPerformed(panels)){
          return true;
      }
      synchronized(this){
      
          this.directLinkOut = null;
          connectionType = TYPE_NO_CONNECTION;
      }
      return false;
  }
  
  /**
   * Same claim-then-connect pattern for a file broadcast; on failure the state returns to idle.
   */
  public boolean broadCastFilePerformed(RemoteCP[] panels, File file)
  {
      FixedBroadCastOut fixedOut;
      
      synchronized(this){
      
          if(isDisposed
              || (intercom == null)
              || (connectionType != TYPE_NO_CONNECTION))
          {
              return false;
          }
          fixedOut = new FixedBroadCastOut(this, intercom);
          this.fixedOut = fixedOut;
          connectionType = TYPE_FIXED_BROADCAST;
      }
      
      if(fixedOut.broadCastFilePerformed(panels, file)){
        
          return true;
      }
      synchronized(this){
      
          this.fixedOut = null;
          connectionType = TYPE_NO_CONNECTION;
      }
      return false;
  }
  
  /**
   * Only allowed after prepareLiveBroadcast; the snapshot loop started there keeps running because
   * TYPE_LIVE_BROADCAST is also an active state.
   */
  public boolean broadCastLivePerformed(RemoteCP[] panels)
  {
      LiveBroadCastOut liveOut;
      
      synchronized(this){
          
          if(isDisposed
              || (intercom == null)
              || (connectionType != TYPE_PREPARE_LIVE_BROADCAST))
          {
              return false;
          }
          
          liveOut = new LiveBroadCastOut(this, intercom);
          this.liveOut = liveOut;
          
          connectionType = TYPE_LIVE_BROADCAST;
      }
      
      if(liveOut.broadCastLivePerformed(panels)){
          
          return true;
      }
      synchronized(this){
      
          this.liveOut = null;
          connectionType = TYPE_NO_CONNECTION;
      }
      return false;
  }
  
  /**
   * Called when an outgoing file broadcast ends on its own; releases the object outside the lock
   * and ignores the call in any other state.
   */
  public void broadCastOutgoingFinished()
  {
      FixedBroadCastOut fixedOut;
      
      synchronized(this){
      
          if(isDisposed || (connectionType != TYPE_FIXED_BROADCAST)){
              return;
          }
          
          fixedOut = this.fixedOut;
          this.fixedOut = null;
          connectionType = TYPE_NO_CONNECTION;
      }
      
      if(fixedOut != null){
       
          fixedOut.release();
      }
  }
  
  /**
   * Incoming counterpart of broadCastOutgoingFinished.
   */
  public void broadCastIncomingFinished()
  {
      FixedBroadCastIn fixedIn;
    
      synchronized(this){
      
          if(isDisposed || (connectionType != TYPE_FIXED_BROADCAST)){
              return;
          }
          
          fixedIn = this.fixedIn;
          this.fixedIn = null;
          connectionType = TYPE_NO_CONNECTION;
      }
      
      if(fixedIn != null){
       
          fixedIn.release();
      }
  }
      
  /**
   * Arms a one-shot timer notification after one second for the active states; hasDirectLink
   * prevents a second pending notification, and later ticks are armed from toGUIEventSetOwnImage.
   */
  public void startAVServer()
  {
      synchronized(this){
      
          if(isDisposed){
              return;
          }
          
          switch(connectionType){
              case TYPE_DIRECT_LINK:
              case TYPE_LIVE_BROADCAST:
              case TYPE_PREPARE_LIVE_BROADCAST:{
              
                  if(!hasDirectLink){
                    
                      hasDirectLink = true;
                      TimerRef.notifyAfter(this, AV_SERVER_INTERVAL, AV_SERVER_TIMER_EVENT);
                  }
              }
          }      
      }
  }
    
  /**
   * Clears the flag and removes the pending notification; a tick already running will not re-arm
   * because toGUIEventSetOwnImage checks the flag.
   */
  public void stopAVServer()
  {
      synchronized(this){
      
          if(isDisposed){
              return;
          }
      
          if(hasDirectLink){
              
              hasDirectLink = false;
                
              TimerRef.removeListener(this, AV_SERVER_TIMER_EVENT);    
          }
      }
  }
  
  /**
   * Moves from idle to the prepared state and starts the own-image loop; startAVServer re-enters
   * the monitor already held here.
   */
  public void prepareLiveBroadcast()
  {
      synchronized(this){
      
          if(isDisposed || (connectionType != TYPE_NO_CONNECTION)){
              return;
          }
        
          connectionType = TYPE_PREPARE_LIVE_BROADCAST;
          startAVServer();
      }
  }

  /**
   * Returns a prepared live broadcast to idle; incomingCallEvent also calls this so an incoming
   * call can replace the preparation.
   */
  public void cancelPreparedLiveBroadcast()
  {
      synchronized(this){
      
          if(isDisposed || (connectionType != TYPE_PREPARE_LIVE_BROADCAST)){
              return;
          }
          stopAVServer();
          
          connectionType = TYPE_NO_CONNECTION;
      }
  }
  
  /**
   * Answers a received live broadcast; null if none is active or after dispose.
   */
  public NetworkCameraControl getLiveCamera()
  {
      LiveBroadCastIn liveIn;
      
      synchronized(this){
             
          if(isDisposed){
              return null;
          }
        
          liveIn = this.liveIn;
      }
      return (liveIn == null) ? null : liveIn.answer();
  }
  
  public int getVolume()
  {
      return cameraVolume;
  }  
    
  /**
   * The level is saved as a byte, which holds the 0 to 100 volume range; toStopInit keeps the save
   * from reloading configuration.
   */
  public void setVolume(int level)
  {
      cameraVolume = level;
    
      toStopInit = true;
      try{
          saveConfigProperty(new String[]{"CP-INTCOM"}, "DEFAULT_VOL", new Byte((byte)level));
      }
      finally{
          toStopInit = false;
      }
  }    

  /**
   * Looks up the CP-VOICEMSG application through the shell; null while no shell is tracked.
   */
  public KApplication getVoiceMessageApplication()
  {
      KShell shell = (KShell)tracker.getService();
      
      return (shell == null) ? null : ((ApplicationManager)shell).getApplication("CP-VOICEMSG", -1);
  }
  
  /**
   * False when the AV server tracker is closed or no AV server is registered.
   */
  public boolean isCameraInstalled()
  {
      ServiceTracker tracker = avServerTracker;
    
      AVServer avServer = (tracker != null) ? (AVServer)tracker.getService() : null;
    
      if(avServer == null){
        
          return false;
      }
      else{
      
          return avServer.isCameraInstalled();
      }
  }
  
  public boolean isAvailable()
  {
      return isAvailable;
  }

  /**
   * Updates the in-memory flag, the intercom and the STANDBY property; intercom must be set, so
   * this is only valid between setBundleContext and dispose.
   */
  public void setAvailable(boolean isAvailable)
  {
      this.isAvailable = isAvailable;
    
      intercom.setAvailable(isAvailable);
    
      toStopInit = true;
      try{
          saveConfigProperty(new String[]{"CP-INTCOM"},
                             "STANDBY",
                             isAvailable
                                 ? Boolean.TRUE
                                 : Boolean.FALSE);
      }
      finally{
          toStopInit = false;
      }    
  }
  
  /**
   * Applies to both directions of a direct link or live broadcast; fixed broadcasts and idle
   * states are left unchanged.
   */
  public void suppressVideo(boolean isSuppressed)
  {
      ConnectionIn connectionIn;
      ConnectionOut connectionOut;
            
      synchronized(this){
      
          if(isDisposed){
              return;
          }
          
          switch(connectionType){
              case TYPE_DIRECT_LINK:{
              
                  connectionIn = directLinkIn;
                  connectionOut = directLinkOut;
                  break;
              }
              case TYPE_LIVE_BROADCAST:{
              
                  connectionIn = liveIn;
                  connectionOut = liveOut;
                  break;
              }
              default:{
                  return;
              }
          }
      }
      
      if(connectionIn != null){
          
          connectionIn.suppressVideo(isSuppressed);
      }
      if(connectionOut != null){
      
          connectionOut.suppressVideo(isSuppressed);
      }      
  }
  
  /**
   * Intercom callback; handling is moved to the GUI thread through IncomingCallEvent, which
   * reaches incomingCallEvent.
   */
  public void incomingCall(IncomingCall call)
  {
      IncomingCallEvent event = new IncomingCallEvent(this, call);
      PGUIUtilities.invokeLater(event);
  }
  
  /**
   * While this panel is sending a live broadcast, the call is queued on it for
   * answerIncommingCall(RemoteCP). Otherwise any prepared broadcast is cancelled, and the call is
   * dropped without ringing unless the state is then idle; an accepted call rings for one minute,
   * shows the GUI and starts the own-image loop.
   */
  public void incomingCallEvent(IncomingCall call)
  {
      boolean isLiveBroadCast;
      
      synchronized(this){
          
          if(isDisposed){
            
              return;
          }
          
          if((connectionType == TYPE_LIVE_BROADCAST) && (liveOut != null)){
              
              // Pls. make the direct link on the sender side
              
              isLiveBroadCast = true;
              liveOut.addIncomingCall(call);
          }
          else{
              cancelPreparedLiveBroadcast();
              if(connectionType != TYPE_NO_CONNECTION){
              
                  return;
              }
              
              isLiveBroadCast = false;
              
              directLinkIn = new DirectLinkIn(this, call);
              connectionType = TYPE_DIRECT_LINK;
          }
      }
      
      // Sent only for calls that were queued or accepted, after the state change.
      Activator.sendIncomingPhoneCallEvent();

      if(isLiveBroadCast){
      
          showGUI((byte)4, call.getPeer(), null);
      }
      else{
      
          SoundManager.play(3, ringTone, RING_PLAY_TIME, ringVolume);
        
          showGUI((byte)1, call.getPeer(), null);
          startAVServer();
      }
  }
  
  public void incomingBroadcast(IncomingCall call, boolean alive)
  {
      IncomingBroadcastEvent event = new IncomingBroadcastEvent(this, call, alive);
      PGUIUtilities.invokeLater(event);
  }
  
  /**
   * Records a received live broadcast (alive) or fixed-file broadcast as the current incoming
   * connection, announces it and shows the matching GUI.
   */
  public void incomingBroadcastEvent(IncomingCall call, boolean alive)
  {
      if(alive){
          
          synchronized(this){
          
              if(isDisposed){
                  return;
              }
          
              liveIn = new LiveBroadCastIn(this, call);
              connectionType = TYPE_LIVE_BROADCAST;
          }
      
          Activator.sendIncomingPhoneCallEvent();
        
          showGUI((byte)3, call.getPeer(), null);
      }
      else{
      
          synchronized(this){
            
              if(isDisposed){
                  return;
              }
            
              fixedIn = new FixedBroadCastIn(this, call);
              connectionType = TYPE_FIXED_BROADCAST;
          }
      
          Activator.sendIncomingPhoneCallEvent();
          
          showGUI((byte)2, call.getPeer(), null);      
      }
  }
    
  /**
   * The remote side aborted: the incoming object for the current kind is taken out and the state
   * goes idle only if one existed, while outgoing objects are told the panel aborted but stay in
   * the state. Every notification runs outside the lock.
   */
  public void callAborted(RemoteCP panel)
  {
      DirectLinkOut directLinkOut = null;
      FixedBroadCastOut fixedOut = null;
      LiveBroadCastOut liveOut = null;
      
      ConnectionIn connectionIn;
    
      synchronized(this){
      
          if(isDisposed){
              return;
          }
        
          switch(connectionType){
              case TYPE_DIRECT_LINK:{
              
                  connectionIn = directLinkIn;
                  directLinkIn = null;
                  directLinkOut = this.directLinkOut;
                  break;
              }
              case TYPE_FIXED_BROADCAST:{
              
                  connectionIn = fixedIn;
                  fixedIn = null;
                  fixedOut = this.fixedOut;
                  break;
              }
              case TYPE_LIVE_BROADCAST:{
              
                  // A received live broadcast with a pending direct link answer is left alone.
                  if((liveIn != null) && liveIn.hasDirectOut()){
                
                      return;
                  }
                  connectionIn = liveIn;
                  liveIn = null;
                  liveOut = this.liveOut;
                  break;
              }
              default:{
                  return;
              }
          }
        
          if(connectionIn != null){
            
              connectionType = TYPE_NO_CONNECTION;
          }
      }
      
      if(connectionIn != null){
          
          connectionIn.callAborted();
      }
      if(directLinkOut != null){
      
          directLinkOut.callAborted();
      }
      if(fixedOut != null){
      
          fixedOut.callAborted(panel);
      }
      if(liveOut != null){
      
          liveOut.callAborted(panel);
      }
  }
  
  /**
   * A panel that becomes available is added to the receiver with its friendly name and removed
   * from every other one; a panel that goes away is removed from all. For example, panel "Hall"
   * coming online is added to receiver "Hall" and dropped from receiver "Kitchen".
   */
  public void peerAvailable(RemoteCP remoteCP, boolean available)
  {
      // sometimes null
      if(remoteCP.getFriendlyName() == null){
          return;
      }
      
      Hashtable groupPanels = this.groupPanels;
    
      if(groupPanels != null){
          synchronized(this){
          
              String name = remoteCP.getFriendlyName();
              
              Enumeration elements = groupPanels.elements();
              while(elements.hasMoreElements()){
              
                  ReceiverClient receiver = (ReceiverClient)elements.nextElement();
                
                  if(available){
                      if(receiver.getName().equals(name)){
                        
                          receiver.checkAndAddActivePanel(remoteCP);
                      }
                      else{
                          receiver.removeActiveCPSN(remoteCP);
                      }
                  }
                  else{
                      receiver.removeActiveCPSN(remoteCP);
                  }
              }
          }
      }
      
      PGUIUtilities.invokeLater(new ToGUIEvent(this,
                                               (byte)8,
                                               remoteCP,
                                               available));
  }  
  
  public void toGUIEventPeerAvailable(RemoteCP remoteCP, boolean available)
  {
      IntercomFullScreenApp gui = this.gui;
    
      if(gui != null){
          gui.peerAvailable(remoteCP, available);
      }
  }
  
  public void videoSuppressed(RemoteCP remoteCP, boolean isSuppressed)
  {
      PGUIUtilities.invokeLater(new ToGUIEvent(this,
                                               (byte)9,
                                               remoteCP, 
                                               isSuppressed));
  }
  
  public void toGUIEventVideoSuppressed(RemoteCP remoteCP, boolean isSuppressed)
  {
      IntercomFullScreenApp gui = this.gui;
      
      if(gui != null){
      
          gui.videoSuppressed(isSuppressed);
      }
  }
  
  /**
   * Replaces the active panels of every receiver with the search result, matching by friendly
   * name, then forwards the full list to the GUI.
   */
  public void activePanels(RemoteCP[] panels)
  {
      Hashtable groupPanels = this.groupPanels;
    
      if(groupPanels != null){
          synchronized(this){
              
              Enumeration elements = groupPanels.elements();
              while(elements.hasMoreElements()){
                
                  ReceiverClient receiver = (ReceiverClient)elements.nextElement();
                  
                  receiver.clearActivePanels();
                
                  String name = receiver.getName();
                
                  for(int i = 0; i < panels.length; ++i){
                  
                      if(name.equals(panels[i].getFriendlyName())){
                        
                          receiver.addActivePanel(panels[i]);
                      }
                  }
              }
          }
      }
      
      PGUIUtilities.invokeLater(new ToGUIEvent(this, (byte)10, panels));
  }

  public void toGUIEventActivePanels(RemoteCP[] panels)
  {
      IntercomFullScreenApp gui = this.gui;
      
      if(gui != null){
          gui.setAvailablePanels(panels);
      }
  }
  
//-------------------------------------------------------------
//
//      TimerListener
//
//-------------------------------------------------------------

  public void timer(int event)
  {
      // Runs each snapshot tick: only active states capture, otherwise the flag is cleared and the
      // loop ends. The next tick is scheduled only by toGUIEventSetOwnImage, so with no GUI, no AV
      // server or a failed capture, no further tick follows.
      if(event == AV_SERVER_TIMER_EVENT){
      
          Env env;
          
          synchronized(this){
              
              if(isDisposed){
                  hasDirectLink = false;
                  return;
              }
              
              switch(connectionType){
                  case TYPE_DIRECT_LINK:
                  case TYPE_LIVE_BROADCAST:
                  case TYPE_PREPARE_LIVE_BROADCAST:{
              
                      // The shared Env is taken under the lock and used afterwards to decode the
                      // snapshot.
                      env = Env.getShared();
                      break;
                  }
                  default:{
                    
                      hasDirectLink = false;
                      return;
                  }
              }
          }
        
          IntercomFullScreenApp gui = this.gui;
          ServiceTracker tracker = avServerTracker;
          AVServer avServer = (tracker != null) ? (AVServer)tracker.getService() : null;
        
          if((gui != null) && (avServer != null)){
            
              byte[] snapshot;
              try{
                  snapshot = avServer.captureSnapshot();
              }
              catch(Throwable t){
                  Logger.error(t.getMessage(), t);
                
                  return;
              }
            
              Image image = createImage(env, snapshot);
            
              PGUIUtilities.invokeLater(new ToGUIEvent(this,
                                                            (byte)11,
                                                            image));
            
          }
      }
  }
  
  /**
   * Decodes the captured bytes as a JPEG image.
   */
  private static Image createImage(Env env, byte[] data)
  {
      return env.createImage(data, null, "jpg");
  }
  
  /**
   * Shows the snapshot and re-arms the timer, but only while a GUI is set, the state is still
   * active and stopAVServer has not cleared hasDirectLink.
   */
  public void toGUIEventSetOwnImage(Image snapshot)
  {
      IntercomFullScreenApp gui = this.gui;
    
      if(gui != null){
      
          gui.setOwnImage(snapshot);
         
          synchronized(this){
            
              if(isDisposed){
                  return;
              }
            
              switch(connectionType){
                  case TYPE_DIRECT_LINK:
                  case TYPE_LIVE_BROADCAST:
                  case TYPE_PREPARE_LIVE_BROADCAST:{
                  
                      if(hasDirectLink){
                    
                          TimerRef.notifyAfter(this, AV_SERVER_INTERVAL, AV_SERVER_TIMER_EVENT);
                      }
                      break;
                  }
              }
          }
      }
  }

//-------------------------------------------------------------
//
//      IApplication (implementation)
//
//-------------------------------------------------------------

  public boolean isScreenSaverSuppressed()
  {
      // default is supressed
      return !getBoolean("ACTIVATE_SCREEN_SAVER", false);
  }

  /**
   * The first call after activate returns ACTIVATE_PIN_ON_TOP (default true); every later call
   * returns the superclass value.
   */
  public boolean isPinnedOnTop()
  {
      if(pinOnTopActivate){
        
          pinOnTopActivate = false;
          
          Logger.debug("application just activated, return config value ACTIVATE_PIN_ON_TOP");
          
          return isActivatePin();
      }
    
      boolean result = super.isPinnedOnTop();
    
      Logger.debug(new StringBuffer().append("pinOnTop already called, now return ")
              .append(result).toString());
    
      return result;
  }
    
  private boolean isActivatePin()
  {
      return getBoolean("ACTIVATE_PIN_ON_TOP", true);
  }
}
