/*
 * Collects fault, alarm and hint messages that arrive as data point values, shows and signals
 * them, and keeps them across restarts. handleRequest maps even data point ids to channels (id/2):
 * a non-empty string or true raises a message, while an empty string, null or false eliminates
 * that channel's messages. Messages sit in one shared Vector, newest first, trimmed by per-type
 * limits and written to a custom database by a timer callback whenever refresh(true) has set the
 * dirty flag. configurationInitted builds the channel array and reloads the buffer, so it has to
 * run before requests, export or scene queries that read the channels. Acknowledgements go back
 * out on odd data points, and the buffer can be exported as comma-separated text.
 */
package com.zennotec.cp.app.faultalarm.impl.logic;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperAt;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.faultalarm.impl.Activator;
import com.zennotec.cp.app.faultalarm.impl.FAMChannel;
import com.zennotec.cp.app.faultalarm.impl.FAMDialogListener;
import com.zennotec.cp.app.faultalarm.impl.FAMLogic;
import com.zennotec.cp.app.faultalarm.impl.FAMMessage;
import com.zennotec.cp.app.faultalarm.impl.Logger;
import com.zennotec.cp.app.faultalarm.impl.gui.FAMFullScreenView;
import com.zennotec.cp.app.faultalarm.impl.gui.StatusBarPlugin;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.ServiceRegistration;

/**
 * One instance owns the channel array and the message buffer; changes to the buffer happen in
 * synchronized methods or under a lock on messages, and readers copy it under that lock before
 * using it.
 */
public class FAMWrapper extends ApplicationWrapperAt implements FAMLogic, ScenesAndSequencesProvider, SystemSettingsProvider, TimerListener {
  /**
   * Name of the custom database that deleteDB, saveMessagesVector and loadMessagesVector all open.
   */
  private final static String CUSTOM_DB = "bje_faults";

  Activator activator;
  private FAMDialogListener dialogListener;
  private FAMEmailSender emailSender = new FAMEmailSender(this);
  private FAMExporter exporter;

  private FAMConfig generalConfig;

  private FAMChannel[] channels;
  /**
   * Index 0 holds the newest message because newMessageGenerated inserts at the front; trimming
   * and the persisted order depend on this.
   */
  private Vector messages = new Vector();
  private FAMFullScreenView view;

  private StatusBarPlugin statusBar;
  private ServiceRegistration reg;

  /**
   * Guards the SettingsProvider registration so repeated configurationInitted calls register only
   * once; dispose resets it.
   */
  private boolean isRegistered;
  private ServiceRegistration registration;

  private WebLogicImpl webLogicService;
  private ServiceRegistration webRegistration;
  
  /**
   * Set by refresh(true) and by a failed save, cleared when a save starts copying; timer() writes
   * to the database only while it is true.
   */
  private boolean doIHaveAnythingToSave=false;
  
  /**
   * Hands itself to the dialog listener so dialog callbacks reach this wrapper, and builds the
   * status bar plugin from the inherited bundleContext after super() has run.
   */
  public FAMWrapper(String appType, int appId, Activator activator, FAMDialogListener dialogListener)     {
    super(appType, appId, activator);
    this.activator = activator;
    this.dialogListener = dialogListener;
    this.generalConfig = new FAMConfig();
    this.dialogListener.setWrapper(this);
    this.exporter = new FAMExporter(activator,this);
    webLogicService=new WebLogicImpl(this);
    statusBar = new StatusBarPlugin(super.bundleContext);  
  }
  
  /**
   * timer() repeats this same registration after every callback, so the save check keeps recurring
   * for as long as the timer service is available; without it nothing is saved until dispose or a
   * config property save.
   */
  public synchronized void init() {
    super.init();
    Logger.debug("Wrapper initialized!");
   
    Timer timer=activator.getTimer();
    if (timer!=null){
      timer.addNotifyListener(this,1,0,30000L,1);
    }else {
      Logger.error("Timer service not available. Cannot store messages vector in the database!");
    }
  }

  protected synchronized void configurationInitted() {
    // Open dialogs are hidden before the channel array is rebuilt, so none of them stays on screen
    // for a channel from the old configuration.
    dialogListener.hideDialogs();
    super.configurationInitted();
    Logger.debug("Wrapper configuration inited!");
    generalConfig.init(root);
    
    int count = generalConfig.getChannelsCount();
    channels = new FAMChannel[count];
    Logger.debug("Initializing channels #: "+count);
    // Array index i becomes the channel id, which handleRequest relies on when it maps data point
    // id/2 to channels[id].
    for (int i = 0; i < count; i++) {
      channels[i] = new FAMChannel(i,root, this);
    }
    // Clears the in-memory buffer and replaces it with the persisted messages.
    loadMessagesVector();
   
    registerScenesProviderService();
    registerWebService();
    Logger.debug("Congiguration inited!");
    
    if (!isRegistered) {
      registration = activator.bc.registerService(SettingsProvider.class.getName(), this, null);
      isRegistered = true;
    }
  }

  /**
   * After the base check, every channel index needs a CP-AUTOMATION/SEQUENCES/SEQUENCE<index>
   * node; with 3 channels, SEQUENCE0 to SEQUENCE2 must exist. A missing last node leaves tmp null,
   * and a missing intermediate node makes the next getChild call throw, which the catch turns into
   * false.
   */
  public boolean checkSequencesNodes() {
    boolean res = super.checkSequencesNodes();
    if(!res) {
      return false;
    }

    try {
      int channelsCount = this.generalConfig.getChannelsCount();
      for(int index = 0; index < channelsCount; index++) {
        String[] arr = new String[] {"CP-AUTOMATION", "SEQUENCES", "SEQUENCE" + index};

        ConfigNode tmp = this.root;
        for(int i = 0; i < arr.length; i++) {
          tmp = tmp.getChild(arr[i]);
        }

        if(tmp == null) {
          Logger.error("SEQUNCE" + index + " is required in the FAM configuration for " + "CHANNEL" + index + "!", null);
          return false;
        }
      }
    } catch(Exception ex) {
      Logger.error("Wrong SEQUENCE configuration in FAM configuration!", null);
      return false;
    }

    return true;
  }

  public synchronized void dispose() {
    // The buffer is saved before services and the status bar go away, so the latest state is
    // persisted even without a pending timer tick.
    saveMessagesVector();
    try {
      reg.unregister();
      reg = null;
    } catch (Exception ex) {
    }

    dialogListener.destroy();
    statusBar.dispose();
    super.dispose();

    Logger.debug("Wrapper disposed!");

    if (registration != null) {
      registration.unregister();
      registration = null;
      isRegistered = false;
    }
    // web access service
    if (webRegistration!=null){
      try {
        webRegistration.unregister();
        webRegistration = null;
      } catch (Exception ex) {
      }
    }    
  }

  /**
   * Even data point ids carry incoming states and odd ids are used for acknowledgements; for
   * example dpId 6 targets channel 3, while dpId 7 and any id past the last channel are ignored.
   */
  public synchronized void handleRequest(int dpId, Object data){
    Logger.debug("Handle request");
    Logger.debug("  DP: "+dpId);
    Logger.debug("  data: "+data);

    if (dpId%2!=0) return;
    int channelId= dpId/2;
    if (channelId> channels.length-1) return;

    synchronized (messages){
      FAMChannel channel= channels[channelId];
      String details= channel.getName();
      // Null is treated like an empty string, so it eliminates the channel's messages.
      if (data==null) data="";
      if (data instanceof String){
        String msg = (String)data;
        if (msg.length()>0) newMessageGenerated(channelId,msg,details);
        else eliminateMessagesForChannel(channelId);
      }else{
        // Any value that is not a String is read as a Boolean; true raises the channel's localized
        // default text.
        boolean bdata=((Boolean)data).booleanValue();
        if (bdata){
          String msg =getLocalizedConfigProperty(channel.getDefaultMessage(),"Default.Text","<Text>");
          newMessageGenerated(channelId,msg,details);
        }
        else eliminateMessagesForChannel(channelId);

      }
    }

  }

  // save the messages buffer before the property is saved
  public void saveConfigProperty(String[] tree, String key, Object value) {
    // Runs the database write on the caller's thread and clears the dirty flag, so the next timer
    // tick has nothing to save unless new changes arrive.
    saveMessagesVector();
    super.saveConfigProperty(tree, key, value);
  }

  /**
   * If the channel already has a current message, the method returns at once, so no new entry,
   * dialog, email or scene is produced for a repeated raise. Otherwise the message goes to the
   * front, the buffer is trimmed, and the sound, dialog, email and scene follow the channel
   * settings.
   */
  private synchronized void newMessageGenerated(int channelId, String msg, String details){
    FAMChannel ch= channels[channelId];
    for (int i=0; i<messages.size(); i++){
      FAMMessage temp= (FAMMessage)messages.elementAt(i);
      if (temp.isCurrent()&&(temp.getChannelID()==channelId)){
              return;
      }
    }

    FAMMessage message= new FAMMessage(channelId,msg,details,this);
    messages.insertElementAt(message,0);
    try{
      // Trimming failures are ignored so the notifications below still run.
      optimiseMessagesBuffer(generalConfig.getAlarmBuffer(),generalConfig.getFaultBuffer());
    }catch (Exception ex){}

    Logger.debug("New message generated for channel: "+ch.getId());

    // Stays null when blips are disabled or the channel type is outside 0 to 2, and the dialog
    // then gets no sound.
    String sound =null;
    if (ch.isBlipEnabled()){
      int type= ch.getType();
      // 0 = alarm, 2 = fault, 1 = hint
      if (type== 0) sound= generalConfig.getAlarmBlip();
      if (type== 2)  sound= generalConfig.getFaultBlip();
      if (type== 1)  sound= generalConfig.getHintBlip();
    }

   // Zero means no acoustic alarm; otherwise it is the channel's configured duration.
   int acoustic= 0;
   if (ch.isAcousticAlarmEnabled()){
     acoustic= ch.getAlarmDuration();
   }

    dialogListener.showDialog(message,sound,generalConfig.getDefaultVolume(),acoustic);
    if (ch.isEmailEnabled()){
      emailSender.sendEmail(generalConfig.getEmail(), getLocalizedConfigProperty("EMAIL_ADD_TEXT", ""),message,ch);
    }
    if (ch.isSceneEnabled()){
      activateScene(ch.getStandardSceneNumber());
    }
    refresh(true);
  }

  /**
   * Marks every message of the channel as eliminated, including ones already eliminated, and with
   * implicit acknowledgement also acknowledges them; nothing is removed, and refresh(true) marks
   * the buffer dirty even when no message matched.
   */
  private void eliminateMessagesForChannel(int channelId){
    for (int i=0; i< messages.size(); i++){
      FAMMessage famMsg=(FAMMessage)messages.elementAt(i);
      if (famMsg.getChannelID()==channelId){
        famMsg.eliminate();
        if (generalConfig.isImplicitAck()) {
          famMsg.acknowledge();
        }
      }
    }
    refresh(true);
  }

  public StateNode getState() {
    StateNode node= super.getState();
    if (node!=null){
      StateNode dp= new StateNode();
      dp.setName("DATA_POINTS");
      for (int i=0; i<generalConfig.getChannelsCount();i++){
        byte[] dpValue= this.getDataPointRawValue(i*2);
        if (dpValue!=null){
          dp.setProperty("@DS_VALUE"+(i*2),dpValue);
        }
        dpValue= this.getDataPointRawValue(i*2+1);
        if (dpValue!=null) dp.setProperty("@DS_VALUE"+(i*2+1),dpValue);
      }
      node.addChild(dp);
    }
    return node;
  }

  /**
   * The buffer is copied under its lock so writing the file does not block other threads, then
   * written as one header row and one comma-separated row per message. An IOException shows the
   * share error and any other exception the export error; the finally block closes the writer and
   * the exporter on every path.
   */
  public synchronized void export() {
    Vector clonedMessages=new Vector();
    synchronized (messages){
      for (int i=0; i<messages.size(); i++){
            FAMMessage cloned = ((FAMMessage)messages.elementAt(i)).cloneFAMMessageForExport();
            clonedMessages.add(cloned);
      }
   }
    
    OutputStream os = null;
    BufferedWriter out=null;
    try {
      os = exporter.getExportStream(generalConfig.getSharePath(),generalConfig.getShareFileName(),generalConfig.getShareExt());
      out=new BufferedWriter(new OutputStreamWriter(os));
      out.write("Time, Channel ID, Channel Name, Channel Type, Message, Eliminate Time, Ack Time");
      out.newLine();

      for (int i=0; i<clonedMessages.size(); i++){
        FAMMessage message=(FAMMessage)clonedMessages.elementAt(i);

        FAMChannel ch= getChannel(message.getChannelID());
        String channelName = getLocalizedConfigProperty(ch.getName(),"Default.Text","<Text>");
        String channelType= null;

        switch (ch.getType()){
          case 0:{
            channelType= getLocalizedProperty("Level.Alarm");
            break;
          }
          case 1:{
            channelType= getLocalizedProperty("Level.Hint");
            break;

          }
            case 2:{
            channelType= getLocalizedProperty("Level.Fault");
            break;
        }}

        // The acknowledgement and elimination columns stay empty for messages not yet acknowledged
        // or still current.
        String ackTimeStr="";
        if (message.isAcknowledged())
        {
        	ackTimeStr = new Date(message.getAckTime()).toString();
        }
        
        String eliminateTime="";
        if (!message.isCurrent()) eliminateTime=new Date(message.getEliminateTime()).toString();

        String messageTxt = null;
        messageTxt = message.getMessageText();
        // Falls back to the channel's localized default text when the stored text is null, as for
        // an entry loaded without a message key.
        if (messageTxt==null){
          messageTxt= getLocalizedConfigProperty(ch.getDefaultMessage(),"Default.Text","<Text>");
        }
        out.write(new Date(message.getCauseTime()) + "," + message.getChannelID() + "," + channelName + "," + channelType + "," + messageTxt+ ","+eliminateTime + ","+ackTimeStr);
        out.newLine();
      }
      out.flush();
    } catch (IOException ioex){
      Logger.error("Cannot export fault and alarms data!", ioex);
      showShareErrorDialog();
      return;
    }   catch (Exception ex) {
      Logger.error("Cannot export fault and alarms data!", ex);
      showExportErrorDialog();
      return;
    }
    finally{
            try{
        if (out!=null){
          out.close();
        }
      }
      catch(IOException ioe){
                              Logger.error("Couldn't close output stream", ioe);
                      }
      catch(Throwable th){}
      exporter.close();

    }
  }

  public FAMChannel[] getChannels() {
    return channels;
  }

  public String getEmail() {
  return generalConfig.getEmail();
  }


  /**
   * Returns a new Vector of the messages that are not old, in buffer order; changing the returned
   * Vector leaves the buffer alone, but the FAMMessage objects are the same ones the buffer holds.
   */
  public Vector getMessages(){
    Vector result=new Vector();
    synchronized (messages){
      for (int i=0; i<messages.size(); i++){
          FAMMessage msg = (FAMMessage)messages.elementAt(i);
          if (!msg.isOld()){
            result.add(msg);
          }
      }
    }
    return result;
  }

  public Vector getOldMessages(){
    Vector result=new Vector();
    synchronized (messages){
      for (int i=0; i<messages.size(); i++){
          FAMMessage msg = (FAMMessage)messages.elementAt(i);
          if (msg.isOld()){
            result.add(msg);
          }
      }
    }
    return result;
  }

  
        public Vector getStatusBarMessages() {
                return getMessages();
        }

        /**
         * Only messages that are no longer current are removed; a current message stays, yet
         * refresh still runs and marks the buffer dirty.
         */
        public void delete(FAMMessage message){
    synchronized (messages){
      if (!message.isCurrent())
         messages.remove(message);
    }
    refresh(true);
  }


  public FAMChannel getChannel(int id){
        // Returns null for ids outside the array, so callers have to handle stored channel ids
        // that no longer exist.
        if (id < 0 || id >= channels.length) {
                return null;
        }

        return channels[id];
  }

  public boolean exportEnabled(){
    return generalConfig.isExportEnabled();
  }


  /**
   * With forced acknowledgement, acknowledging a current message also eliminates it. The answer
   * goes to data point channel*2+1, so channel 3 uses dp 7; a send-ack value of 2 sends true, a
   * value above 2 sends the localized acknowledgement text, and lower values send nothing. Send
   * failures, including a channel that is not found, are logged and refresh still runs.
   */
  public void sendMessageAcknowledgedDPs(FAMMessage msg){
    if (generalConfig.isForceAck()&&msg.isCurrent())msg.eliminate();
    int dp = msg.getChannelID()*2+1;
    FAMChannel channel= getChannel(msg.getChannelID());
    try{
      if (channel.getSendAck()== 2){
        sendRequest(dp, Boolean.TRUE);
      }
      if (channel.getSendAck()> 2){
        String text = getLocalizedConfigProperty(channel.getAckText(),"Default.Text","<Text>");
         sendRequest(dp, text);
       }
       }
       catch (Exception ex){
         Logger.error("Unable to send acknowledge DP for channel: "+msg.getChannelID(),ex);
       }
    refresh(true);
  }

  private void activateScene(int number) {
    SequenceCommandProvider scm = activator.getSequenceCommandProvider();
    Logger.debug("Activate scene with number: " + number);
    // The command id is the fixed prefix plus the channel's scene number, for example scene 4
    // gives CP-MSGCNTR$SEQUENCE4.
    String sequenceId = "CP-MSGCNTR$SEQUENCE" + number;
    Logger.debug("Activate scene with id    : " + sequenceId);
    try {    	
 	    ((CommandProvider) scm).runCommand(sequenceId);
 	 } catch (Exception ex) {
 	      Logger.error("Unable to execute sequnce " + number + "!", ex);
     }
  }
  public void setView(FAMFullScreenView view) {
    this.view=view;
  }

  /**
   * Registers at most once while reg is set, with APP_ID and APP_TYPE attached as service
   * properties; dispose unregisters it and sets reg back to null.
   */
  private void registerScenesProviderService(){
    try {
      if (reg != null) {
        return;
      }
      Hashtable h = new Hashtable();
      h.put("APP_ID", new Integer(super.id));
      h.put("APP_TYPE", super.type);
      reg = activator.bc.registerService(ScenesAndSequencesProvider.class.getName(), this, h);
    }
    catch (Exception ex) {
      Logger.error("Unable to register ScenesAndSequencesProvider service!",ex);
    }
  }
  
  /**
   * Catches Throwable, so errors raised while loading the web interface class are logged instead
   * of aborting configuration.
   */
  private void registerWebService(){
    try {
      if (webRegistration != null) {
        return;
      }
      webRegistration = activator.bc.registerService(com.zennotec.cp.app.faultalarm.web.WebLogic.class.getName(), webLogicService, null);
    }
    catch (Throwable ex) {
      Logger.error("Unable to register Web access service!",ex);
    }
  }


  public String getApplicationType() {
    return super.type;
  }


  public int getApplicationId() {
    return super.id;
  }

  public String getApplicationLocalizedName() {
    return getTitle();
  }

  public String[] getGroups() {
      return null;
  }

  /**
   * groupIndex is not used: there is one entry per channel, named from CHANNEL<id>.$SCENE_NAME and
   * identified as <type>$SEQUENCE<id>, so channel 2 maps to <type>$SEQUENCE2.
   */
  public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupIndex) {
        SceneAndSequenceInfo []result= new SceneAndSequenceInfo[channels.length];
        for (int i=0; i< channels.length; i++){
          String name = getLocalizedConfigProperty("CHANNEL"+
            channels[i].getId()+".$SCENE_NAME","Default.Text","<Text>");
          result[i]= new SceneAndSequenceInfo(name,getType()+"$SEQUENCE"+channels[i].getId());
        }
        return result;
  }


        public ApplicationWrapper getApplicationWrapper() {
                return this;
        }


  /**
   * Walks from newest to oldest, counting type 0 as alarms and every other type in a shared hint
   * and fault count, and drops each entry past its limit, so only the oldest ones go. With an
   * alarm limit of 2 and alarms at positions 0, 3 and 5, the one at 5 is removed; a limit of 0
   * removes even the message just added.
   */
  private void optimiseMessagesBuffer(int maxAlalrm, int maxHintFault){
    Logger.debug("Optimise message buffer with max alarm msgs: "+maxAlalrm+" and max hint msgs: "+maxHintFault);
    int alarmCount=0; int hintFaultCount=0;
    Vector toRemove=new Vector();
    for (int i=0; i<messages.size(); i++){
      FAMMessage msg = (FAMMessage)messages.elementAt(i);
      if (msg.getType()==0){
        alarmCount++;
        if (alarmCount>maxAlalrm)
          toRemove.add(msg);
      }else{
        hintFaultCount++;
        if (hintFaultCount> maxHintFault  )
          toRemove.add(msg);
      }
    }
    messages.removeAll(toRemove);
  }

  /**
   * Clears the in-memory buffer and both database keys but does not call refresh, so views stay
   * stale until the next refresh, and a dirty flag that was already set makes the next tick store
   * an empty buffer.
   */
  public void deleteDB() {
    Logger.debug("DELETE DB MESSAGES BUFFER!");
    messages.clear();
    DBManager dbManager = activator.getDBService();
    if (dbManager != null) {
      try {
        DB famDB = dbManager.getCustomDB(CUSTOM_DB);
        famDB.delete(new String[]{"MESSAGES"});
        famDB.delete(new String[]{"SIZE"});
        dbManager.ungetCustomDB(famDB);
      }
      catch (Exception ex) {
          Logger.error("Cannot FAM Messages!!!", ex);
      }
    }else {
      Logger.error("Cannot FAM Messages. DB amanager is NOT available!!!");
    }
    
  }
  
  /**
   * The flag is cleared while the copy is made under the lock, so changes made during the slow
   * database write set it again and are saved on the next tick; a failure sets it back to true so
   * the next tick retries. Without a database service the flag is left as it was.
   */
  private void saveMessagesVector(){  
    Logger.debug("SAVE MESSAGES BUFFER IN THE DB");
    DBManager dbManager = activator.getDBService();
    if (dbManager != null) {
      try {
        Vector clonedMessages=new Vector();
        synchronized (messages){
          doIHaveAnythingToSave=false;
          for (int i=0; i<messages.size(); i++){
            FAMMessage cloned = ((FAMMessage)messages.elementAt(i)).cloneFAMMessageForExport();
            clonedMessages.add(cloned);
          }
        }
        DB famDB = dbManager.getCustomDB(CUSTOM_DB);
        // cuvanje count-a vektora
        famDB.delete(new String[]{"MESSAGES"});
        famDB.setValue(new String[]{"SIZE"}, clonedMessages.size());
        // cuvanje vektora
        for (int i=0; i<  clonedMessages.size(); i++){
          FAMMessage msg=  (FAMMessage)clonedMessages.elementAt(i);
          // Each entry is stored under MESSAGES/<index>, so loading in index order gives back the
          // newest-first order.
          famDB.setValue(new String[]{"MESSAGES", ""+i,"CHID"}, msg.getChannelID());
          famDB.setValue(new String[]{"MESSAGES", ""+i,"causeTime"}, msg.getCauseTime());
          famDB.setValue(new String[]{"MESSAGES", ""+i,"eliminateTime"}, msg.getEliminateTime());
          famDB.setValue(new String[]{"MESSAGES", ""+i,"ackTime"}, msg.getAckTime());
          if (msg.getDetails()!=null)
              famDB.setValue(new String[]{"MESSAGES", ""+i,"details"},msg.getDetails(), (byte) 2);
          if (msg.getMessageText()!=null)
              famDB.setValue(new String[]{"MESSAGES", ""+i,"message"},msg.getMessageText(), (byte) 2);
        }
        dbManager.ungetCustomDB(famDB);
      }
      catch (Exception ex) {
        doIHaveAnythingToSave=true;
            Logger.error("DB exception saving F&A messages!", ex);
      }
    }else{
      Logger.error("DB service not available - cannot save fault and alarm messages!!!");
    }
  }

  private void loadMessagesVector(){  
    Logger.debug("LOAD MESSAGES BUFFER FROM DB");
    DBManager dbManager = activator.getDBService();
    // The buffer is emptied before anything is read, so a missing database service or a missing
    // SIZE key leaves it empty.
    messages.clear();        
    if (dbManager != null) {
            try {
              
              DB famDB = dbManager.getCustomDB(CUSTOM_DB);
              synchronized (messages){
                int size=0;
                if (!famDB.isPresent(new String[]{"SIZE"})) {
                  Logger.debug("No saved FAM Messages available!");
                  return;        
                }
                size = famDB.getIntValue(new String[]{"SIZE"});
                String message;
                String details;
                for (int i=0; i<size; i++){
                  // Each entry is read in its own try block, so a damaged entry is logged and
                  // skipped while the others still load.
                  try{
                    message = null;
                    details = null;
                    int channelId=famDB.getIntValue(new String[]{"MESSAGES",""+i,"CHID"});
                    long causeTime=famDB.getLongValue(new String[]{"MESSAGES",""+i,"causeTime"});
                    long eliminateTime=famDB.getLongValue(new String[]{"MESSAGES",""+i,"eliminateTime"});
                    long ackTime=famDB.getLongValue(new String[]{"MESSAGES",""+i,"ackTime"});
                    if (famDB.isPresent(new String[]{"MESSAGES",""+i,"message"})){
                      message = (String)famDB.getValue(new String[]{"MESSAGES",""+i,"message"});
                    }
                    if (famDB.isPresent(new String[]{"MESSAGES",""+i,"details"})){
                      details = (String)famDB.getValue(new String[]{"MESSAGES",""+i,"details"});
                    }
                    FAMMessage msg= new FAMMessage(channelId,message,details,causeTime,ackTime, eliminateTime, this);
                    messages.add(msg);
                  }catch (Exception ex){
                     Logger.error("Error loading FAM message with ID="+i, ex);
                  }
                }
              }
              dbManager.ungetCustomDB(famDB);
            }
            catch (Exception ex) {
              Logger.error("DB exception loading F&A messages!", ex);
            }
    }else{
      Logger.error("DB service not available - cannot load previos fault and alarm messages!!!");
    }
    // Updates the views without marking the buffer dirty, because the loaded content already
    // matches the database.
    refresh(false);
  }


  /**
   * Notifies the full-screen view when one is set, the web service, and the status bar with the
   * current, non-old messages; save=true queues a database write for the next timer tick.
   */
  private void refresh(boolean save){
    if (view!=null){   
      view.refreshMessages();     
    }
    if (webLogicService!=null){
      webLogicService.notifyForChange();    
    }    
    statusBar.refresh(getMessages());
    if (save){
      doIHaveAnythingToSave=true;
    }
  }


  /**
   * Reads a property from the file browser's CP-FILE/<shareName> configuration, returning null
   * when the application or that node is not available.
   */
  public String getPropertyFromFileBrowsera(String shareName,String property){
    KApplication fileBrowserApp= activator.getFileBrowser();
    if (fileBrowserApp!=null){
      ConfigNode cfNode= fileBrowserApp.getConfig(new String[]{"CP-FILE",shareName});
      if (cfNode!=null){
        return (String)cfNode.getProperty(property);
      }
    }
    return null;
  }



  /**
   * messageKey is passed to the shell as given, and nothing is shown when the shell is
   * unavailable.
   */
  public void showErrorDialog(String messageKey, int warningType) {
    KShell shell = activator.getShell();
    // msgStr is key from localized message.properties, 
    // to get actual message String : shell.getLocalizedString(msgStr)
    if (shell != null){
      shell.showSystemMessage(warningType, messageKey, new Object[]{});
    }
  }

  public void showExportErrorDialog() {
    showErrorDialog("FaultAlarms.Message.EXPORT_FAILED", 2);
  }

  public void showShareErrorDialog() {
    // Paths that begin with share, in any case, report a network share mount failure; every other
    // path, null included, reports a storage mount failure.
    if (generalConfig.getSharePath() !=null && generalConfig.getSharePath().toLowerCase().startsWith("share")){
      showErrorDialog("Message.MOUNT_NET_SHARE_FAILED", 2);
    }else{
      showErrorDialog("Message.MOUNT_STORAGE_FAILED", 2);
    }
  }

  public DefaultCPConfigurable getCPConfigurable() {
    return this;
  }

    /**
     * Exposes one volume setting, starting at 50 with a range of 0 to 100 in steps of 1, stored
     * under DEFAULT_VOL_FAM and placed at y = 28*1+26 = 54.
     */
    public SystemProperty[] getProperties() {
      SystemProperty[] properties= new SystemProperty[1];
      properties[0]= new SystemProperty(new Byte((byte)50));
      properties[0].setDisplayName(getLocalizedProperty("SETTINGS.DEFAULT_VOLUME"));      
      properties[0].setLocation(Point.getPoint(0,28*1+26));
      properties[0].setEditorType(128);
      properties[0].setJavaType(1);
      properties[0].setMin(new Integer(0));
      properties[0].setMax(new Integer(100));
      properties[0].setStep(new Integer(1));
      properties[0].setConfigKey("DEFAULT_VOL_FAM");
      properties[0].setConfigPath(null);      
      return properties;
    }

    public String getCategoryName() {
        return getTitle();
    }

    public static final String DEFAULT_VOLUME="SETTINGS.DEFAULT_VOLUME";
    
  public void timer(int arg) {
    if (doIHaveAnythingToSave){
      // The thread is renamed for the length of the save so it can be recognized while saving, and
      // its old name is restored afterwards.
      Thread th = Thread.currentThread();
      String oldName = th.getName();        
      th.setName(oldName+"Fault&Alarm->saveMessages");
      saveMessagesVector();        
      th.setName(oldName);
    }    
    // Registering again keeps the periodic cycle going; if the timer service has disappeared, no
    // further saves are scheduled.
    Timer timer=activator.getTimer();
    if (timer!=null){
      timer.addNotifyListener(this,1,0,30000L,1);
    }else{
      Logger.error("Timer service not available. Cannot store messages vector in the database!");
    }
	
  }

  public ThreadPoolManager getTPManager(){
        return activator.getTPManager();
  }
}
