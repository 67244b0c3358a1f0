/*
 * Loads a list of calendar days from configuration, each tied to an automation sequence, and runs
 * today's sequence at that day's start time. configurationInitted builds a sorted CalendarDayImpl
 * array, creates any missing sequence nodes, and publishes the object as a
 * ScenesAndSequencesProvider. It then checks today at once and installs a daily 00:00 periodical
 * timer, whose events come back through handleEvent. tryStartScene either runs the scene when its
 * start time was reached within the last second, or schedules a delayed check through the timer
 * service that calls back into timer(). The running flag and the sceneDays array are shared by
 * these callbacks, and each execution date is kept in the DB under "Calendar" and the day-of-year
 * number.
 */
package com.zennotec.cp.impl.app.calendar;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ApplicationServiceAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.calendar.CalendarApplication;
import com.zennotec.cp.app.calendar.CalendarDay;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.sys.automation.BjeSequenceInfo;
import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Plays four roles: calendar application, provider of one scene entry per day, listener for the
 * delayed check, and handler of periodical timer events.
 */
public class CalendarApplicationServiceImpl extends ApplicationServiceAt implements CalendarApplication,ScenesAndSequencesProvider, TimerListener,EventHandler{

  /**
   * Serves both as the key for the periodical timer config and as the prefix the event filter
   * expects in condition_id, so both uses must agree.
   */
  private static final String TIMERS_CONFIG_TYPE = "CALENDAR_SYSTEM";
  private static final String MAIN_TIMER = "REBOOT_MAIN_TIMER";

  /**
   * Application type passed to the shell to open the scene editor.
   */
  public static final String CP_SCN = "CP-SCN";
  
  
  /**
   * Id under which this object registers with the timer service for the delayed check;
   * stopSecondTimer removes the listener by the same id.
   */
  private static final int SECOND_TIMER = 2;
  
  // configuration constants
  
  static final String AUTOMATION = "CP-AUTOMATION";
  static final String SEQUENCES = "SEQUENCES";
  /**
   * A sequence node is named this prefix plus the day-of-year number, matching the day node of the
   * same number.
   */
  static final String SEQUENCE_PREFIX = "SEQUENCE";
  
  public static final String SCENE_ACTIVE = "SCENE_ACTIVE";
  public static final String SCENE_RECURRENT = "SCENE_RECURRENT";
  public static final String SCENE_START_TIME = "SCENE_START_TIME";
  public static final String SCENE_START_DATE = "SCENE_START_DATE";
  public static final String SCENES_DAYS = "SCENES_DAYS";
  /**
   * Day nodes are named this prefix plus the day-of-year number, e.g. "DAY45";
   * configurationInitted parses the number after the prefix.
   */
  public static final String SCENE_DAY_PREFIX = "DAY";
  /**
   * Sequence property read by isReleasedScene; if it is absent, the scene counts as released.
   */
  public static final String RELEASED_PROPERTY = "$RELEASED";

  /**
   * Localizer key prefix, e.g. "Calendar.March".
   */
  public static final String MONTHS_PREFIX = "Calendar.";

  /**
   * Filled in configurationInitted and refreshed on each getScenesAndSequencesByGroup call.
   */
  protected String[] monthNames = null;
  
  /**
   * English names indexed like Calendar.MONTH (0 is January); used as localization keys, as the
   * fallback text, and in $DESCRIPTION values.
   */
  protected static final String[] monthEntries = new String[] { "January", "February",
      "March", "April", "May", "June", "July", "August",
      "September", "October", "November", "December"};

  
  /**
   * Sorted ascending by day of year; null after stopApp.
   */
  private CalendarDayImpl[] sceneDays;
  private ServiceRegistration reg;
  private BundleContext bc;
  private ServiceRegistration eventHandler;
  /**
   * Set true only once setup is done; timer callbacks that find it false call stop() and return.
   */
  private boolean running;
  private PeriodicalTimer periodicalTimer;
  private Timer timerService;
  private SequenceCommandProvider seqMan;
  private KShell shell;

  /**
   * Services are looked up once here, and any that is not registered stays null. bc must be
   * assigned before the lookups and before registerEventHandler, because both read the field.
   */
  public CalendarApplicationServiceImpl(String appType, int appId,ApplicationFactory factory,BundleContext bc) {
    super(bc,appType,appId,factory);
    this.bc = bc;
    periodicalTimer = (PeriodicalTimer) getService(PeriodicalTimer.class);
    timerService = (Timer) getService(Timer.class);
    
    seqMan = (SequenceCommandProvider) getService(SequenceCommandProvider.class);
    shell = (KShell) getService(KShell.class);
    registerEventHandler();
  }
  
  // /**** BEGIN APP MODEL ****/
  
  protected void configurationInitted() {
    super.configurationInitted();
    // Stopping first removes the previous periodical config and any pending delayed check before
    // the days are rebuilt.
    stop();
    
    this.monthNames = new String[12];
    for(int i=0; i<this.monthNames.length; i++){
      monthNames[i] = localizeMonthName(i);
    }
    
    // The SCENES_DAYS node is used without a null check.
    ConfigNode daysNode = root.getChild(SCENES_DAYS);
    int n = daysNode.getChildrenCount();
    this.sceneDays = new CalendarDayImpl[n];
    int[] ids = new int[n];
    for(int i=0; i<n; i++){
      ConfigNode currentNode = daysNode.getChildAt(i);
      String configName = currentNode.getName();
      // Takes the number after the prefix, e.g. "DAY45" gives 45; a non-numeric suffix throws
      // NumberFormatException.
      ids[i] = Integer.parseInt(configName.substring( SCENE_DAY_PREFIX.length()));
    }

    // Sorting orders sceneDays by day of year, whatever the child order in the config.
    Arrays.sort(ids);
    
    for(int i=0; i<n; i++){
      int dayInYear = ids[i];
      String configName = SCENE_DAY_PREFIX+dayInYear;
      ConfigNode currentNode = daysNode.getChild(configName);
      // Defaults: a day missing these properties is active, recurrent, starts at "00:00" and has
      // an empty start date.
      boolean isActive = getBoolean(currentNode, SCENE_ACTIVE,true);
      boolean isRepeating = getBoolean(currentNode, SCENE_RECURRENT,true);
      String startTime = getString(currentNode, SCENE_START_TIME,"00:00").trim();
      String date = getString(currentNode, SCENE_START_DATE,"").trim();
      CalendarDayImpl day = new CalendarDayImpl(date, dayInYear,startTime,isRepeating,isActive);
      // Restores the last run date from the DB so the day object knows when it last executed.
      loadExecutionDate(day);
      this.sceneDays[i] = day;
    }
    
    // Sequences are made to exist before the provider service exposes their ids.
    checkSequences();
    registerScenesProviderService();
    
    //check scene immediatelly after start
    tryStartScene(true);
    
    ((ConfigManipulator)periodicalTimer).setConfig(getPeriodicalConfig(), TIMERS_CONFIG_TYPE);

    // Set last, so any periodical event delivered during setup makes handleEvent call stop()
    // instead of starting a scene.
    running = true;
  }
  
  
  /**
   * A null or failing registration makes unregister throw; the empty catch swallows it so the
   * shutdown still runs.
   */
  public synchronized void stopApp() {
    super.stopApp();
    try{
      reg.unregister();
      reg = null;
    }
    catch (Exception e) {
    }
    // stop() uses periodicalTimer, so it must run before that field is cleared below.
    stop();
    unregisterEventHandlers();
    sceneDays = null;
    periodicalTimer = null;
  }


  /**
   * Returns the internal array itself, not a copy.
   */
  public CalendarDay[] getSceneDays(){
    return sceneDays;
  }
    
  
  // /**** BEGIN ABSTARCT APP IMPL ****/
  
  protected String localizeMonthName(int monthIndex) {
    // monthIndex must be 0 to 11, or the array access throws.
    String monthKey = monthEntries[monthIndex];
    String localized = getLocalizer().getLocalizedProperty(MONTHS_PREFIX+monthKey);
    // The "<Text>" result is treated as a missing translation, and the English key is used
    // instead.
    if(localized.equals("<Text>")){
      localized = monthKey;
    }
    return localized;
  }

  /**** END ABSTARCT APP IMPL ****/
    
  
  /**** BEGIN APP MODEL ****/

  public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupIndex){
    // groupIndex is ignored; the result has one entry per configured day, in sceneDays order.
    SceneAndSequenceInfo[] result = new SceneAndSequenceInfo[sceneDays.length];
    
    // Names are re-localized on each call, so a change of language shows up here.
    for(int i=0; i<monthNames.length; i++){
      monthNames[i] = localizeMonthName(i);
    }
    
    for(int i=0; i<sceneDays.length; i++){
      CalendarDayImpl sceneDay = sceneDays[i];
      // With month index 2 and day 14, the English name is "March 14".
      String name = monthNames[sceneDay.getMonth()]+" "+sceneDay.getDayInMonth();
      result[i] = new SceneAndSequenceInfo(name,getSceneFullId(sceneDay.getDayInYear()));
    }
    return result;
  }

  private String getSceneFullId(int dayInYear) {
    // getApplicationType returns "CP-CAL", so day 45 gives "CP-CAL$SEQUENCE45"; this is also the
    // command id that startScene runs.
    return this.getApplicationType()+"$"+SEQUENCE_PREFIX+dayInYear;
  }

  
  public String[] getGroups() {
    return null;
  }

  public int getApplicationId() {
    // Returns -1, while the service registration uses the inherited id field for APP_ID.
    return -1;
  }

  public String getApplicationType() {
    return "CP-CAL";
  }

  public String getApplicationLocalizedName() {
    return getLocalizer().getLocalizedProperty("TITLE");
  }
    
  public void handleRequest(int dpID, Object value){
    //unused
  }

  public ApplicationService getApplicationService() {
    return this;
  }

  // ///// BEGIN ScenesAndSequencesProvider

  private void registerScenesProviderService() {
    try{
      // Registers at most once; a repeated configurationInitted keeps the existing registration.
      if(reg != null){
        return;
      }
      Hashtable h = new Hashtable();
      h.put("APP_ID", new Integer(id));
      h.put("APP_TYPE", type);
      reg = super.bundleContext.registerService(ScenesAndSequencesProvider.class.getName(), this, h);
    }
    catch (Exception ex) {
      Logger.error("Unable to register ScenesAndSequencesProvider service!", ex);
    }
  }

  // ///// END ScenesAndSequencesProvider

  /**** END APP MODEL ****/

  // ///// BEGIN CalendarApplication
      
  public void setSceneActive(int dayInYear, boolean active) {
    // Both setters also reset the start date to today, as day/month/year without leading zeros.
    String currentDate = getCurrentDate("/");
    // The config path is the application type, then SCENES_DAYS, then DAY followed by the number.
    super.saveConfigProperty(new String[] {getApplicationType(),SCENES_DAYS,SCENE_DAY_PREFIX+dayInYear},
        SCENE_START_DATE, currentDate);
    super.saveConfigProperty(new String[] {getApplicationType(),SCENES_DAYS,SCENE_DAY_PREFIX+dayInYear},
        SCENE_ACTIVE, new Boolean(active));
  }

  public void setSceneRepeating(int dayInYear, boolean repeating) {
    String currentDate = getCurrentDate("/");
    super.saveConfigProperty(new String[] {getApplicationType(),SCENES_DAYS,SCENE_DAY_PREFIX+dayInYear},
        SCENE_START_DATE, currentDate);
    super.saveConfigProperty(new String[] {getApplicationType(),SCENES_DAYS,SCENE_DAY_PREFIX+dayInYear},
        SCENE_RECURRENT, new Boolean(repeating));
  }

  public void setSceneTime(int dayInYear,int hours,int minutes) {
    Logger.debug("save start time for "+dayInYear+" = "+hours+":"+minutes);
    // Stored without padding, e.g. 7 and 5 become "7:5".
    super.saveConfigProperty(new String[] {getApplicationType(),SCENES_DAYS,SCENE_DAY_PREFIX+dayInYear},
        SCENE_START_TIME, hours+":"+minutes);
  }

  /**
   * Removes both the day node and its sequence node, then saves both subtrees. Any failure, such
   * as a missing node, is logged and the remaining steps are skipped. sceneDays is not updated
   * here.
   */
  public void removeCalendarDay(int dayInYear) {
    try {
      // retrieve node:
      ConfigNode daysNode = root.getChild(SCENES_DAYS);
      ConfigNode dayX = daysNode.getChild(SCENE_DAY_PREFIX+dayInYear);
      daysNode.remove(dayX);
      
      ConfigNode seqNode = getSequencesNode();
      ConfigNode seqX = seqNode.getChild(SEQUENCE_PREFIX+dayInYear);
      seqNode.remove(seqX);
      
      super.saveConfigNode(new String[] {getApplicationType()},root.getChild(SCENES_DAYS));
      super.saveConfigNode(new String[] {getApplicationType()},root.getChild(AUTOMATION));
    }
    catch (Exception ex) {
      Logger.error("", ex);
    }
  }

  public String[] getLocalizedMonthNames() {
    String[] result = new String[12];
    for(int i=0; i<result.length; i++){
      result[i] = localizeMonthName(i);
    }
    return result;
  }

  /**
   * Creates the sequence node, then the day node, each only when it is missing, so a repeated call
   * saves nothing.
   */
  public void addCalendarDay(int dayInYear) {
    
    ConfigNode seqNode = getSequencesNode();
    if(seqNode.getChild(SEQUENCE_PREFIX+dayInYear) == null){
      ConfigNode seqX = new ConfigNode();
      seqX.setName(SEQUENCE_PREFIX+dayInYear);
      // Uses the English month name, e.g. the description of a day in March reads "March 14".
      seqX.setProperty("$DESCRIPTION", monthEntries[CalendarDayImpl.getMonthFromDayInYear(dayInYear)]+" "+CalendarDayImpl.getDayInMonthFromDayInYear(dayInYear));
      seqNode.addChild(seqX);
      // The save of the automation subtree is bracketed by editingSequence true and false for this
      // sequence name.
      super.editingSequence(SEQUENCE_PREFIX+dayInYear, true);
      super.saveConfigNode(new String[] {getApplicationType()},root.getChild(AUTOMATION));
      super.editingSequence(SEQUENCE_PREFIX+dayInYear, false);
    }
    
    ConfigNode daysNode = root.getChild(SCENES_DAYS);
    if(daysNode.getChild(SCENE_DAY_PREFIX+dayInYear) == null){
      ConfigNode dayX = new ConfigNode();
      dayX.setName(SCENE_DAY_PREFIX+dayInYear);
      String currentDate = getCurrentDate("/");
      dayX.setProperty(SCENE_START_DATE, currentDate);
      dayX.setProperty("$DESCRIPTION", monthEntries[CalendarDayImpl.getMonthFromDayInYear(dayInYear)]+" "+CalendarDayImpl.getDayInMonthFromDayInYear(dayInYear));
      daysNode.addChild(dayX);
      super.saveConfigNode(new String[] {getApplicationType()},root.getChild(SCENES_DAYS));
    }
  }
  
  /**
   * Creates missing AUTOMATION and SEQUENCES nodes in memory only; the callers save them.
   */
  private ConfigNode getSequencesNode() {
    ConfigNode automationNode = root.getChild(AUTOMATION);
    if(automationNode == null){
      // add custom root node:
      automationNode = new ConfigNode();
      automationNode.setName(AUTOMATION);
      root.addChild(automationNode);
    }
    ConfigNode seqNode = automationNode.getChild(SEQUENCES);
    if(seqNode == null){
      seqNode = new ConfigNode();
      seqNode.setName(SEQUENCES);
      automationNode.addChild(seqNode);
    }
    return seqNode;
  }

  /**
   * Adds the same nodes as getSequencesNode, plus one sequence per configured day. It remembers
   * whether anything was added, so the automation subtree is saved at most once and only when
   * needed.
   */
  private void checkSequences() {
    boolean saveScenesNeeded = false;
    
    ConfigNode automationNode = root.getChild(AUTOMATION);
    if(automationNode == null){
      saveScenesNeeded = true;
      // add custom root node:
      automationNode = new ConfigNode();
      automationNode.setName(AUTOMATION);
      root.addChild(automationNode);
    }
    
    ConfigNode seqNode = automationNode.getChild(SEQUENCES);
    if(seqNode == null){
      saveScenesNeeded = true;
      seqNode = new ConfigNode();
      seqNode.setName(SEQUENCES);
      automationNode.addChild(seqNode);
    }
    
    
    for(int i=0; i<sceneDays.length; i++){
      CalendarDayImpl cDay = sceneDays[i];
      int day = cDay.getDayInYear();
      if(seqNode.getChild(SEQUENCE_PREFIX+day) == null){
        saveScenesNeeded = true;
        Logger.debug("missing sequence for day "+day);
        
        // add child
        ConfigNode seqX = new ConfigNode();
        seqX.setName(SEQUENCE_PREFIX+day);
        
        seqX.setProperty("$DESCRIPTION", monthEntries[cDay.getMonth()]+" "+cDay.getDayInMonth());
        
        seqNode.addChild(seqX);
      }
    }
    if(saveScenesNeeded){
      Logger.debug("Generate missing sequences");
      super.saveConfigNode(new String[] {getApplicationType()},automationNode);
    }
  }
  
  // ///// END CalendarApplication

  // ///// BEGIN EventHandler
  
  private void registerEventHandler(){
    // Subscribes to periodical timer events whose condition_id begins with TIMERS_CONFIG_TYPE, the
    // key used when the timer config is installed.
    Hashtable configProps = new Hashtable();
    String[] configTopic = { "com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER" };
    String eventFilter = "(condition_id=" + TIMERS_CONFIG_TYPE + "*)";
    configProps.put("event.topics", configTopic);
    configProps.put("event.filter", eventFilter);

    eventHandler = bc.registerService(EventHandler.class.getName(), this, configProps);
    
  }
  
  public void unregisterEventHandlers() {
    if (eventHandler != null) {
      eventHandler.unregister();
      eventHandler = null;
    }
  }
  
  /**
   * The null check matters because stopApp clears periodicalTimer after calling stop.
   */
  private synchronized void stop() {
    running = false;
    Logger.debug("stop");
    if(periodicalTimer != null){
      ((ConfigManipulator)periodicalTimer).removeConfig(TIMERS_CONFIG_TYPE);
    }
    stopSecondTimer();
  }
  
  /**
   * Builds a config with one timer, MAIN_TIMER, with start date "*" and start time "00:00";
   * handleEvent treats its start event as the midnight check.
   */
  private ConfigNode getPeriodicalConfig() {
    ConfigNode root = new ConfigNode();
    root.setName("PERIODICAL_TIMERS");
    ConfigNode timersNode = new ConfigNode();
    timersNode.setName("TIMERS");
    ConfigNode mainTimerConfig = new ConfigNode();
    mainTimerConfig.setName(MAIN_TIMER);
    mainTimerConfig.setProperty("$DESCRIPTION", "Calendar System Timer");
    mainTimerConfig.setProperty("$START_DATE", "*");
    mainTimerConfig.setProperty("$START_TIME", "00:00");
    timersNode.addChild(mainTimerConfig);
    root.addChild(timersNode);

    Logger.debug("timer config: " + timersNode.toString());
    return root;
  }

  public void handleEvent(Event event) {
    
    String topic = event.getTopic();
    // Topics are checked again even though the registration already names this topic.
    if(!topic.equals("com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER")){
      return;
    }

    // An event that arrives after stopping triggers stop() again and is otherwise ignored.
    if(!running){
      stop();
      return;
    }
    // Cancels any pending delayed check, because tryStartScene below may schedule a new one.
    stopSecondTimer();

    String eventID = (String) event.getProperty("condition_id");
    Logger.debug(" timer eventID: " + eventID);

    // The timer id is the text after the first "$"; if there is none, indexOf gives -1 and the
    // whole id is used. The .leadin, .snooze and .stop suffixes are only logged, and any other id
    // counts as a start event.
    int sepIndex = eventID.indexOf("$");
    String timerID = eventID.substring(sepIndex+1);
    if (timerID.endsWith(".leadin")) {
      Logger.debug("LEADIN EVENT:" + new Date() + " : " + eventID);
    } else if (timerID.endsWith(".snooze")) {
      Logger.debug("SNOOZE EVENT:" + new Date() + " : " + eventID);
    } else if (timerID.endsWith(".stop")) {
      Logger.debug("STOP EVENT:" + new Date() + " : " + eventID);
    } else {// start timer
      Logger.debug("START EVENT:" + new Date() + " : " + eventID);
      // start next day validation:
      Logger.debug("Calendar midnight event");
      tryStartScene(true);
    }
  }
  // ///// END EventHandler

  // ///// BEGIN ApplicationServiceAt
  
  protected void timeSettingChanged(String topic) {
    // A change to system time restarts everything: stop, mark running, check today again, and
    // reinstall the timer config. Here running is set before the check, unlike in
    // configurationInitted.
    super.timeSettingChanged(topic);
    Logger.debug("SystemDateTime configuration changed '"+topic+"', at "+Calendar.getInstance().getTime()+" -> restart calendar timers");
    // reset timer (restart our timers)
    stop();
    running = true;
    tryStartScene(true);
    ((ConfigManipulator)periodicalTimer).setConfig(getPeriodicalConfig(), TIMERS_CONFIG_TYPE);
  }
  
  // ///// END ApplicationServiceAt

  // ///// BEGIN TimerListener
  
  public void timer(int event){
    // Callback of the delayed check. It passes false, so it only starts the scene once the time is
    // reached and never schedules another check.
    if(!running){
      stop();
      return;
    }
    tryStartScene(false);
  }
  
  /**
   * With systemTimer true a future start time schedules a delayed check; with false only an
   * already reached start is acted on.
   */
  private void tryStartScene(boolean systemTimer){
    Calendar cal = Calendar.getInstance();
    CalendarDayImpl sceneDay = isValidSceneDay();
    if(sceneDay != null){
      int sceneStartMinutes = sceneDay.getStartTime();
      // At most 1439 minutes, i.e. 86,340,000 ms, so an int holds it.
      int sceneStartMillis = sceneStartMinutes*60*1000;
      
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int minute = cal.get(Calendar.MINUTE);
      int second = cal.get(Calendar.SECOND);
      int millis = cal.get(Calendar.MILLISECOND);
      
      long nowTimeMinutes = hour* 60 + minute;
      // At 07:30:00.400, now is 450 minutes, which gives 27,000,400 ms.
      long nowTimeMillis = (nowTimeMinutes * 60 * 1000 ) + second*1000 + millis;
           
      if( (sceneStartMillis <= nowTimeMillis) ){
        long diff = nowTimeMillis - sceneStartMillis;
        
        // start time reached within the last second
        if(diff < 1000){
          Logger.debug("scene start time was before "+diff+" milliseconds, now is "+cal.getTime());
          startScene( sceneDay );
        }
        else{
          long diffMin = (diff/(60*1000));
          Logger.debug("Today scene already passed before "+( diffMin > 0 ? (diffMin + " minutes: ") : (diff + " milliseconds: ") )+sceneDay);
          Logger.debug("current time: "+ cal.getTime());
        }
      }
      else if( (sceneStartMillis > nowTimeMillis) && systemTimer ){
        // The delay runs up to the start time, e.g. now 07:00 and start 07:30 give 1,800,000 ms.
        long msDelay = sceneStartMillis- nowTimeMillis;
        long minDelay = (msDelay/(60*1000));
        Logger.debug("Calendar wait "+( minDelay > 0 ? (minDelay + " minutes: ") : (msDelay + " milliseconds: ") )+" to start special scene "+sceneDay);
        Logger.debug("current time: "+cal.getTime());
        
        startSecondTimer( msDelay );
      }
    }
    else{
      Logger.debug("No special scenes for today "+cal.getTime());
    }
    
  }

  /**
   * Stops at the first entry whose month and day match today. That entry is returned only if it is
   * active and valid for this year; otherwise the result is null.
   */
  private CalendarDayImpl isValidSceneDay() {
    Calendar cal = Calendar.getInstance();
    int currentMonth = cal.get(Calendar.MONTH);
    int currentMonthDay = cal.get(Calendar.DAY_OF_MONTH);

    for(int i=0; i<sceneDays.length; i++){
      CalendarDayImpl sceneDay = sceneDays[i];
      
      if( currentMonth == sceneDay.getMonth() && currentMonthDay == sceneDay.getDayInMonth()){
        if( sceneDay.isSceneActive() && sceneDay.isValidYear(cal.get(Calendar.YEAR)) ){
          return sceneDay;
        }
        return null;
      }
    }
    return null;
  }

  private void startSecondTimer(long msDelay){
    if(timerService != null){
      Logger.debug("check again after "+msDelay+" milliseconds");
      // The delay is passed in ms under the SECOND_TIMER id, so stopSecondTimer can remove this
      // registration.
      timerService.addNotifyListener(this,10,0,msDelay,SECOND_TIMER);
    }
  }
  
  private void stopSecondTimer(){
    if(timerService != null){
      timerService.removeListener(this,SECOND_TIMER);
    }
  }

  private String getCurrentDate(String separator){
    Calendar cal = Calendar.getInstance();
    // Calendar.MONTH is zero-based, hence the +1; there is no padding, so day 5 of month index 2
    // gives "5<sep>3<sep>" followed by the year.
    return cal.get(Calendar.DAY_OF_MONTH)+separator+(cal.get(Calendar.MONTH)+1)+separator+cal.get(Calendar.YEAR);
  }

  // ///// END TimerListener

  // ///// BEGIN Scene automation
  
  private void startScene(CalendarDayImpl sceneDay) {
    int dayInYear = sceneDay.getDayInYear();
    try{
      Logger.debug("Calendar Start Scene for day "+sceneDay);
      Logger.debug("current time: "+new Date());
      
      // Execution dates use "-", while the start dates in config use "/".
      String executionDate = getCurrentDate("-");
      
      // The date is recorded and saved before the command runs, so a command that throws still
      // leaves today recorded.
      sceneDay.setExecutionDate(executionDate);
      saveExecutionDate(sceneDay, executionDate);
      
      String seqId = getSceneFullId(dayInYear);
      
      ( (CommandProvider) seqMan).runCommand(seqId);
    }
    catch (Exception ex) {
      Logger.error("Unable to execute calendar sequence: "+dayInYear,ex);
    }
  }
  
  /**
   * Counts as released unless the sequence info exists and holds a false RELEASED_PROPERTY.
   */
  public boolean isReleasedScene(CalendarDay sceneDay) {
    int dayInYear = sceneDay.getDayInYear();
    String seqId = getSceneFullId(dayInYear);
    final BjeSequenceInfo seqInfo = (BjeSequenceInfo)seqMan.getSequenceInfo(seqId);
    boolean released = true;
    if(seqInfo != null){
      final Boolean releasedObj = (Boolean) seqInfo.getProperty( RELEASED_PROPERTY );
      if(releasedObj != null){
        released = releasedObj.booleanValue();
      }
    }
    return released;
  }
  
  private void saveExecutionDate(CalendarDayImpl sceneDay,String executionDate){
    try {
      // Stored under the path "Calendar" and the day-of-year number.
      Activator.getDB().setValue(new String[] {"Calendar",""+sceneDay.getDayInYear()},  executionDate, (byte) 2);
    }
    catch (Exception e) {
      Logger.error("cannot save excetion date",e);
    }
    finally{
      // Each getDB is paired with an ungetDB in finally, whether the write succeeds or not.
      Activator.ungetDB();
    }
  }
  
  private void loadExecutionDate(CalendarDayImpl sceneDay) {
    try {
      DB db = Activator.getDB();
      
      String[] path = new String[] {"Calendar",""+sceneDay.getDayInYear()};
      // The date is set only when the path exists and holds a non-null value; otherwise the day
      // keeps what its constructor set.
      if(db.isPresent(path)){
        String executionDate = (String) db.getValue(path);
        if(executionDate != null){
          sceneDay.setExecutionDate(executionDate);
        }
      }
    }
    catch (Exception e) {
      Logger.error("cannot save excetion date",e);
    }
    finally{
      Activator.ungetDB();
    }
    
  }

  
  // ///// END Scene automation

  // ///// BEGIN KShell 
  
  public void editScene(CalendarDay calendarDay) {
    // Opens the scene editor through the shell, with this application's category and this day's
    // sequence selected.
    String sceneId = getSceneFullId(calendarDay.getDayInYear());
    Properties properties = new Properties();
    properties.setProperty("SceneEditor.select.category",this.getApplicationType());
    properties.setProperty("SceneEditor.select.scene",sceneId);
    shell.showApplicationGUI(CP_SCN,-1,properties);
  }
  
  // ///// END KShell 

  // ///// BEGIN Template state
  
  public StateNode getState() {
    // Gives one child per day, named SCENE plus its index in sceneDays, holding its day-month date
    // and last execution date.
    StateNode stateRoot = new StateNode();
    stateRoot.setName(getType());
    
    CalendarDay[] sceneDays = getSceneDays();
    for(int i=0; i<sceneDays.length; i++){
      CalendarDay sceneDay = sceneDays[i];
      StateNode node = new StateNode();
      stateRoot.addChild(node);
      node.setName("SCENE"+i);
      
      // Day 5 with month index 2 gives "05-03".
      String startDate = getLeadingZero(sceneDay.getDayInMonth())+"-"+getLeadingZero(sceneDay.getMonth()+1);
      node.setProperty("@DS_DATE",startDate);
      node.setProperty("@DS_LAST_EXECUTION_DATE",sceneDay.getExecutionDate());
    }
    
    return stateRoot;
  }
  
  /**
   * Pads values below 10 with one zero, e.g. 7 gives "07"; negative values would also get the
   * prefix.
   */
  private static String getLeadingZero(int digit) {
    if(digit < 10){
      return "0"+digit;
    }
    return ""+digit;
  }
  
  // ///// END Template state
  
  private Object getService(Class clazz){
   // Returns null when no service is registered under the class name.
   ServiceReference reference = bc.getServiceReference(clazz.getName());
   return (reference != null) ? bc.getService(reference) : null;
  }
}
