/*
 * Drives up to five countdown timers, each read from a TIMER1..TIMER5 configuration node and held
 * by slot index in two parallel arrays: ShortTimer for settings and state, RemainTimer for the
 * running countdown. Starting a timer runs its start sequence and registers a RemainTimer with the
 * activator's timer service. Each callback either pushes the remaining time to the screen view and
 * status bar, or, once time is up, stops the timer, runs the end sequence, publishes datapoints
 * and shows the expiry dialog. The class also registers itself as an OSGi scenes-and-sequences
 * provider and settings provider, and dispose undoes both.
 */
package com.zennotec.cp.app.stimer.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.shell.KStatusBar;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.ServiceRegistration;

public class STimerControl  extends ApplicationWrapperAt implements STimerListener, ScenesAndSequencesProvider, SystemSettingsProvider {

  /**
   * Slot n belongs to configuration node TIMER(n+1); a null slot means that timer is not
   * configured and every start, stop or update for it is ignored.
   */
  private ShortTimer timers[]; // keeps all timers created
  /**
   * Countdown listener per slot; an entry may stay non-null after it stops, so a non-null entry
   * does not mean the timer is running.
   */
  private RemainTimer remainTimers[];
  private Activator activator;
  private String appType;
  private STimerFullScreenView screenView;
  private DialogInfo dialogInfo;
  /**
   * Joins the application type and sequence name in command ids, e.g. type plus "$SEQUENCE4".
   */
  private static final String SEQUENCE_SEPARATOR = "$";
  /**
   * Fixes the id ranges: timers 0..4, sequences SEQUENCE0..SEQUENCE9 (two per timer) and
   * datapoints 0..14 (three per timer).
   */
  private static final int SIZE = 5;

  private ServiceRegistration reg;
  /**
   * Settings-provider registration, guarded by isRegistered; reg holds the scenes-provider
   * registration.
   */
  private ServiceRegistration registration;
  private boolean isRegistered = false;
  STimerDatabase db;


  public final static String DEFAULT_VOLUME = "SETTINGS.DEFAULT_VOLUME";



  public STimerControl(String type, int id, Activator activator) {
    super(type, id, activator);
    this.activator = activator;
    this.appType = type;
    timers = new ShortTimer[SIZE];
    remainTimers = new RemainTimer[SIZE];
    // One dialog object is reused for every expiry; only its title and subtype change per timer.
    dialogInfo = new DialogInfo(1, type);
    dialogInfo.setMessage("00'00");
    db = new STimerDatabase(activator);
  }


public void deleteDB(){
    Logger.debug("Delete DB");
    // Also drops the persisted disabled-scene flags so they do not outlive the application data.
    super.deleteDB();
    db.clear();
}

protected synchronized void configurationInitted() {
   if (Logger.isDebugOn()) {
      Logger.debug("configuration initted, config: " + root);
   }
   super.configurationInitted();
   if (root == null) { // shouldn't happen
      return;
   }

   // Any expiry dialog still showing is closed before settings are reapplied.
   DialogManager.getInstance().hideDialog(dialogInfo);

   ConfigNode parentNode = root;
   String[] params = new String[1];

   String file = getString("RINGTONE", null);
   dialogInfo.setSoundFile(file);
   dialogInfo.setVolume(getInt("DEFAULT_VOL", 50));
   // Ring duration is clamped to 1..120 seconds and stored in milliseconds, e.g. 5 becomes 5000.
   dialogInfo.setPlayTime(getInt("RING_DURATION", 1, 120, 5) * 1000);


   // take TIMER settings
    for (byte j = 0; j < SIZE; j++) {

      ConfigNode child = parentNode.getChild("TIMER" + (j + 1));
      if (child != null) {
        // Reads below use the current node, so the timer node is selected here and the parent is
        // restored after the loop.
        setCurrentNode(child);
        params[0] = String.valueOf(j + 1);
        String name = getLocalizedConfigProperty("TIMER" + (j + 1) + ".NAME", params, "<Timer " + (j + 1) + ">");
        // Default time is clamped to 0..5999 seconds and converted to milliseconds; e.g. 90 gives
        // 90000.
        long value = getInt("DEFAULT_TIME", 0, 5999, 0) * 1000;
        // Existing ShortTimer objects are kept, not replaced, so their running state survives a
        // configuration reload.
        if(timers[j] == null){
          timers[j] = new ShortTimer(this, j, name, value);
        }
        else {

          timers[j].setName(name);
          if( value != timers[j].getTime()){
            timers[j].setTime(value);

            if(timers[j].isStarted()){
              // A running timer restarts its countdown from the full new value, measured from now.
              remainTimers[j].setTime(value);
            }
            else{
              // A stopped timer shows the new full time as its remaining time.
              timers[j].setRemainingTime(value);
            }
          }

        }
        timers[j].setRetainCounting(getBoolean("TIME_RETAIN", true));
      }
      else {
        // A timer removed from the configuration loses its slot and its countdown listener is
        // taken off the timer service.
        timers[j] = null;
        if(remainTimers[j] != null ){
          remainTimers[j].stop();
        }
      }
    }
    // Runs after the slots are rebuilt so stored disabled-scene flags apply to the current timers
    // and flags of removed timers get deleted.
    db.init(timers);
    setCurrentNode(parentNode);
    if(screenView != null){
      screenView.setTimers(timers);
    }

    // update the statusbar timers
    KStatusBar statusbar = activator.getKStatusBar();
    if(statusbar != null) {
        for (int j = 0; j < timers.length; j++) {
                if (timers[j] != null) {
                    int timerId = timers[j].getTimerId();
                    String timerName = timers[j].getName();
                    if (Logger.isDebugOn()) {
                        Logger.debug("initial short timers: " + timerId + ":" + timerName);
                    }
                    // Each configured timer starts out on the status bar at 0 seconds.
                    statusbar.updateShortTimers(0, timerId, timerName);
                }
        }
    }

    // Both registrations below happen only once, however often the configuration is reloaded.
    registerScenesProviderService();


    if (!isRegistered) {
      registration = activator.bc.registerService(SettingsProvider.class.getName(), this, null);
      isRegistered = true;
    }

}

 /**
  * Checks if for every enabled timer exists scene in the configuration
  *  and the scene exists
  * 
  * @return true if all required sequences are configured.
  */
    public boolean checkSequencesNodes() {
        // Timer i needs start sequence SEQUENCE(2i) and end sequence SEQUENCE(2i+1) under
        // CP-AUTOMATION/SEQUENCES, e.g. TIMER3 needs SEQUENCE4 and SEQUENCE5. If CP-AUTOMATION or
        // SEQUENCES itself is absent, the next getChild call on null throws and the catch reports
        // the configuration as incomplete.
        boolean res = super.checkSequencesNodes();
        if(!res){
            return false;
        }
        try {
            for (int i = 0; i < SIZE; i++) {
                ConfigNode timen = root.getChild("TIMER" + (i+1));
                if (timen != null) {  //timer is activated in the configuration
                    //check for start scene
                    String[] arr = {"CP-AUTOMATION", "SEQUENCES", "SEQUENCE" + (i*2)};
                    ConfigNode tmp = root;
                    for (int j = 0; j < arr.length; j++) {
                        tmp = tmp.getChild(arr[j]);
                    }
                    if(tmp == null){
                        Logger.error("SEQUENCE" + (i*2) + " is required in the Short Timer configuration " +
                                 "for TIMER" + (i+1) +"!", null );
                        return false;
                    }

                    //check for end scene
                    arr = new String[]{"CP-AUTOMATION", "SEQUENCES", "SEQUENCE" + (i*2 +1)};
                    tmp = root;
                    for (int j = 0; j < arr.length; j++) {
                        tmp = tmp.getChild(arr[j]);
                    }
                    if(tmp == null){
                        Logger.error("SEQUENCE" + (i*2 + 1) + " is required in the Short Timer configuration " +
                                 "for TIMER" + (i+1) +"!", null );
                        return false;
                    }

                }
            }
        }
        catch (Exception ex) {
            Logger.error("Incomplete SEQUENCES Configuration for Short Timer!", null);
            return false;
        }
        return true;
    }

  /**
   * Called on each countdown tick; the status bar gets whole seconds, truncated, so 4500 ms shows
   * as 4.
   */
  public void updateRemainingTime(byte timerId, long time) {

    if(timerId >= 0 && timerId < timers.length && timers[timerId]!= null){
      timers[timerId].setRemainingTime(time);
      if(screenView != null) {
         screenView.setRemainingTime(timerId,time);
      }
      int timeInSec = (int) (time/1000);
      String name = timers[timerId].getName();
      KStatusBar statusBar = activator.getKStatusBar();
      if (statusBar != null) {
        statusBar.updateShortTimers(timeInSec, timers[timerId].getTimerId(), name);
      }
      else {
        if (Logger.isDebugOn()) {
           Logger.debug("ShortTimer: no statusbar, but timer[" + name + "] is: " + timeInSec);
        }
      }
    }
  }

  public void startTimer(byte timerId) {
    startTimer(timerId, true);
  }

  /**
   * Does nothing for an out-of-range, unconfigured or already running timer. A failing start
   * sequence is only logged and the timer still starts. A fresh RemainTimer replaces any previous
   * one and counts down from the timer's current remaining time. The running flag goes to
   * datapoint timerId*3 unless the start came from handleRequest, so an incoming request is not
   * echoed back.
   */
  private void startTimer(byte timerId, boolean sendRequest) {

    if(timerId >= 0 && timerId < remainTimers.length){
      if(timers[timerId] == null){
        return;
      }
      if(timers[timerId].isStarted()){
        return;
      }
      Logger.debug("Start timer '" + timerId + "'");
      try {  // run start sequence
         if (timers[timerId].isStartSceneEnabled()) {
            CommandProvider sproivder = (CommandProvider)activator.getSCommandProvider();
            sproivder.runCommand(appType + SEQUENCE_SEPARATOR + "SEQUENCE" + (2 * timerId));
         }
      }
      catch(Exception e){
        Logger.error(e.getMessage(), e);
      }

      if(remainTimers[timerId] != null){
        remainTimers[timerId].stop();
      }
      remainTimers[timerId] = new RemainTimer(timerId, timers[timerId].getRemainingTime());
      activator.getTimerService().addNotifyListener(remainTimers[timerId], 5, 1, 1000L, 0);
      timers[timerId].start(true);

      if(screenView != null){
        screenView.updateTimer(timers[timerId]);
      }

      if(sendRequest){
        sendRequest(timerId*3, Boolean.TRUE);
      }


      }
  }

  public void stopTimer(byte timerId) {
    stopTimer(timerId, true, false);
  }

  /**
   * The triggered flag is true only on expiry from RemainTimer; only then is the end sequence run
   * and datapoint timerId*3+1 set. E.g. timer 2 expiring sends false to datapoint 6 and true to
   * datapoint 7.
   */
  private void stopTimer(byte timerId, boolean sendRequest, boolean triggered) {

    if(timerId >= 0 && timerId < remainTimers.length){
      if(timers[timerId] == null){
        return;
      }
      if(!timers[timerId].isStarted()){
        return;
      }

      Logger.debug("Stop timer '" + timerId + "'");
      if(remainTimers[timerId] != null){
        remainTimers[timerId].stop();
      }

      timers[timerId].start(false); // set the timer as not active

      try{
        if(triggered && timers[timerId].isEndSceneEnabled()){
          CommandProvider sproivder = (CommandProvider)activator.getSCommandProvider();
          sproivder.runCommand(appType+SEQUENCE_SEPARATOR +"SEQUENCE" + (2*timerId + 1));
        }
      }
      catch(Exception e){
        Logger.error(e.getMessage(), e);
      }

      // The remaining time goes back to the full configured time, so the next start counts the
      // whole period again.
      timers[timerId].setRemainingTime(timers[timerId].getTime());
      if(screenView != null){
          screenView.updateTimer(timers[timerId]);
        }

        if (sendRequest) {
        sendRequest(timerId * 3, Boolean.FALSE);
      }
    

    if(triggered){
        sendRequest(timerId*3 + 1, Boolean.TRUE);
    }    

        String name = timers[timerId].getName();
        if(activator.getKStatusBar() != null){
            if (Logger.isDebugOn()) {
                Logger.debug("ShortTimer: update statusbar timer[" + name + "] is: " + 0);
            }
            activator.getKStatusBar().updateShortTimers(0, timers[timerId].getTimerId(), name);
        }
        else {
            if (Logger.isDebugOn()) {
                Logger.debug("ShortTimer: no statusbar, but timer[" + name + "] is: " + 0);
            }
      }
    }

    
  }

  /**
   * Run when configuration or scene is updated from the GUI
   * 
   * @param timer
   */
  public void sceneUpdate(ShortTimer timer){

     // A live countdown restarts from the timer's remaining time, and the given object replaces
     // the slot. With retain counting on, the remaining time is saved in seconds as DEFAULT_TIME
     // of that timer's node, e.g. 65000 ms is saved as 65, so it becomes the default after the
     // next reload.
     if(remainTimers[timer.getTimerId()] != null){
        remainTimers[timer.getTimerId()].setTime(timer.getRemainingTime());
    }

     //update the collection of timers
     timers[timer.getTimerId()] = timer;

     //if the remaining time should be saved
        if (timer.enableRetainCounting()) {
            int timeInSec = (int) (timer.getRemainingTime() / 1000);

            ((ApplicationWrapper)this).saveConfigProperty(new String[]{appType, "TIMER" + (timer.getTimerId() + 1) }, "DEFAULT_TIME", new Integer(timeInSec));
        }
  }

  /**
   * A non-null reg means the service is already registered. The APP_ID and APP_TYPE properties let
   * consumers pick this application instance.
   */
  private void registerScenesProviderService(){
      if (reg != null) {
         return;
        }
        try {
            Hashtable h = new Hashtable();
            h.put("APP_ID", new Integer(id));
            h.put("APP_TYPE", type);
            reg = activator.bc.registerService(
                    ScenesAndSequencesProvider.class.getName(), this, h);
            Logger.debug("short timer " + hashCode() + " register scenes provider ");
        } catch (Exception ex) {
            Logger.error("Unable to register ScenesAndSequencesProvider service!", ex);
        }

  }

  /**
   * Services are unregistered and countdowns stopped before the arrays are dropped. Status bar
   * entries are cleared with a null name so no stale timer remains shown.
   */
  public synchronized void dispose() {

    try {
      if (reg != null) {
        reg.unregister();
        reg = null;
        Logger.debug("unregistered ScenesAndSequencesProvider service");
      }
    } catch (Exception e) {
      Logger.error("cannot unregister ScenesAndSequencesProvider service");
    }
    
    if (registration != null) {
      registration.unregister();
      registration = null;
      isRegistered = false;
    }

    if (db != null) {
      db.dispose();
      db = null;
    }
    
    stopTimers();
    KStatusBar sb = activator.getKStatusBar();
    if (timers != null && sb != null) {
      for (int i=0; i<timers.length; i++) {
        ShortTimer t = timers[i];
        if (t != null) {
          sb.updateShortTimers(0, t.getTimerId(), null);
        }
      }
    }
    timers = null;
    remainTimers = null;
    super.dispose();
  }

  public void handleRequest(int dpId, Object value) {

    // Only running-state datapoints (timerId*3) are handled; e.g. 9 maps to timer 3. The value
    // must be a Boolean, and no request is sent back.
    if (dpId == 0  || dpId == 3 || dpId == 6 || dpId == 9 || dpId == 12) {
      byte timerId = (byte)(dpId/3);
      Boolean val = (Boolean) value;
      if (val.booleanValue()) {
        this.startTimer(timerId,false);
      }
      else {
        this.stopTimer(timerId, false, false);
      }

    }
  }

  /**
   * Removes every countdown listener but leaves the ShortTimer started flags unchanged.
   */
  private void stopTimers() {
    for (int k = 0; remainTimers!= null && k < remainTimers.length; k++) {
        if (remainTimers[k] != null) {
            remainTimers[k].stop();
            remainTimers[k] = null;
        }
    }
  }

  public void showDialog(RemainTimer timer){
    // The expiry dialog is titled with the timer's name, and the same text is used as its subtype.
    dialogInfo.setTitle(timers[timer.timerId].getName());
    dialogInfo.setAppSubType(dialogInfo.getTitle()); // for the InfoManager
    DialogManager.getInstance().showDialog(dialogInfo);
  }

  public void setResourceProvider(ResourceProvider resourceProvider){
    super.setResourceProvider(resourceProvider);

    if(resourceProvider != null){
      // Button text can be localized only once a resource provider exists.
      dialogInfo.setButtonText(getLocalizedProperty("Button.OK"));
    }
  }

  private void setSpinsFogged(boolean fogged) {
    if (screenView != null) {
      screenView.setSpinsFogged(fogged);
    }
  }

  public void removeScreenView() {
    this.screenView = null;
  }

  /**
   * The view gets the current slots at once; the argument must not be null.
   */
  public void setScreenView(STimerFullScreenView screenView){
    this.screenView = screenView;
    this.screenView.setTimers(timers);
  }

  /*
   * RemainTimer is a TimerListener. Notifies the STimerControl when some timer is expired
   */
  class RemainTimer implements TimerListener {

    private byte timerId; // the timer id of the RemainTimer
    private long time; // the remaining time in milliseconds
    /**
     * Tick at construction or at the last setTime; elapsed time is measured from it.
     */
    private long startTime;


    public RemainTimer(byte timerId,long time){
      this.timerId = timerId;
      this.time = time; // the time remaining in msec
      startTime = Time.getTick();

    }

    public void setTime(long time){
      this.time = time;
      startTime = Time.getTick();
    }

    /**
     * Elapsed time is compared with the countdown length: e.g. time 60000 with 12000 elapsed
     * reports 48000 remaining. Once elapsed reaches time, the spins are fogged and the timer is
     * stopped as triggered, which runs the end sequence and publishes datapoints. The listener is
     * then removed and the dialog shown.
     */
    public void timer(int param) {
      long workTime = Time.getTick() - startTime;
      if (workTime >= time) {
        setSpinsFogged(true);
        stopTimer(timerId, true, true);
        stop();
        showDialog(this);
      }
      else {
        updateRemainingTime(timerId, time - workTime);
      }
    }

    public void stop() {
      if(activator.getTimerService() != null){
        activator.getTimerService().removeListener(this, 0);
      }
    }
  }

  /**
   * No groups are offered, and getScenesAndSequencesByGroup ignores its group index.
   */
  public String[] getGroups() {
    return null;
  }

  public String getApplicationType() {
    return this.type;
  }

  public int getApplicationId() {
    return this.id;
  }

  public String getApplicationLocalizedName(){
    return getLocalizedProperty("TITLE");
  }


/**
 * Returns two entries per configured timer, start then end, with ids
 * "SEQUENCE.<type>$SEQUENCE<2id>" and 2id+1; e.g. timer 1 yields SEQUENCE2 and SEQUENCE3. Labels
 * combine the timer name with the view's header resources.
 */
public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupIndex){
    Vector result = new Vector();

    for(int i =0 ; i < timers.length ; i++){
      if(timers[i] != null){
        SceneAndSequenceInfo info = new SceneAndSequenceInfo(timers[i].getName()+ " "+
        getLocalizedProperty(STimerFullScreenView.HEADERS_RES[1]), "SEQUENCE." + getCPConfigurable().getType()+SEQUENCE_SEPARATOR+"SEQUENCE" +
                                                                   (2*timers[i].getTimerId()));
        result.add(info);
        info = new SceneAndSequenceInfo(timers[i].getName()+ " "+
            getLocalizedProperty(STimerFullScreenView.HEADERS_RES[2]), "SEQUENCE." + getCPConfigurable().getType()+SEQUENCE_SEPARATOR +"SEQUENCE" +
                                                                       (2*timers[i].getTimerId() + 1));
        result.add(info);

      }
    }
    SceneAndSequenceInfo[] array = new SceneAndSequenceInfo[result.size()];
    result.copyInto(array);

    return array;
  }

  public ApplicationWrapper getApplicationWrapper() {
    return this;
  }

  public DefaultCPConfigurable getCPConfigurable() {
    return this;
  }

  /**
   * Offers one volume setting (0..100, step 1, default 50) stored under DEFAULT_VOL, the same key
   * configurationInitted reads for the dialog volume.
   */
  public SystemProperty[] getProperties() {
    SystemProperty[] properties = new SystemProperty[1];
    properties[0] = new SystemProperty(new Byte( (byte)50));
    properties[0].setDisplayName(getLocalizedProperty(DEFAULT_VOLUME));
    properties[0].setLocation(Point.getPoint(0, 54));
    properties[0].setEditorType(128);
    properties[0].setJavaType(2);
    properties[0].setMin(new Integer(0));
    properties[0].setMax(new Integer(100));
    properties[0].setStep(new Integer(1));
    properties[0].setConfigKey("DEFAULT_VOL");
    properties[0].setConfigPath(null);

    return properties;
  }

  public String getCategoryName() {
    return getLocalizedProperty("TITLE");
  }

}
