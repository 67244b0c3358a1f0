/*
 * Drives the alarm clock at run time. Periodical-timer events from the OSGi event admin arrive in
 * handleEvent, which tells lead-in, snooze, stop and main alarm events apart by the suffix of the
 * condition id. A main event records the wake-up tick, arms a notify timer of alarmTimeout minutes
 * and shows the wake-up dialog. Later snooze events compare the elapsed time against the same
 * limit, and timer() or a button press ends the alarm through stop. dialogTimerUniqueId is the
 * shared state that ties the dialog on screen to the alarm it belongs to. configurationInitted
 * loads the timeout, ringtone and volume and registers the provider services that dispose later
 * removes.
 */
package com.zennotec.cp.app.alarmclock.impl;

import com.zennotec.cp.app.alarmclock.impl.activator.Activator;
import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Date;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Listen for message from the GUI part of the alarm clock. Also, the CP Configurable (AlarmListener as class)
 * is used to save data to the configuration (alarmClock::CP-ALARM).
 */
public class AlarmListener extends ApplicationWrapperAt
  implements EventHandler, KActionListener, ScenesAndSequencesProvider,
  SystemSettingsProvider, TimerListener {

  /**
   * Resource keys for the left and right dialog button labels, resolved in setResourceProvider.
   */
  private static final String SNOOZE = "Button.Snooze";
  private static final String OK = "Button.OK";

  /**
   * One dialog is reused for every alarm; its message is the timer's start time.
   */
  private DialogInfo dialogInfo;
  /**
   * Id of the alarm whose dialog is showing, or null; its hashCode also keys the timeout listener.
   */
  private String dialogTimerUniqueId;
  
  private Activator activator;
  
  /**
   * Alarm limit in minutes; configurationInitted replaces it with ALARM_TIMEOUT.
   */
  private int alarmTimeout = 60;
  
  /**
   * Scenes provider registration; a non-null value means the service is already registered.
   */
  private ServiceRegistration reg;
  
  private boolean isRegistered;
  /**
   * Settings provider registration, guarded by isRegistered.
   */
  private ServiceRegistration registration;
  
  /**
   * Tick of the latest main event, used as the base for the snooze timeout check.
   */
  private long lastWakeUpTicked;

  public AlarmListener(String applicationType, int applicationId, ApplicationFactory activator) {
    super(applicationType, applicationId, activator);
    
    this.activator = (Activator)activator;

    dialogInfo = new DialogInfo(0, applicationType);
    dialogInfo.setAppSubType(applicationType);
    dialogInfo.setListener(this);
  }
  
  
  
  /**
   * Refreshes the status bar after the base timers update, and skips that once dispose has cleared
   * activator.
   */
  public void updateTimers(boolean updateStatusBar) {
	  super.updateTimers(updateStatusBar);
	  if(activator != null)
		  activator.updateStatusBar();
  }
  
  
  public void handleEvent(Event event) {
	  
	  String topic = event.getTopic();
	  
	  // Events on any other topic are ignored.
	  if(!topic.equals("com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER")) {
		  return;
	  }
	  
	  debug("---- handle event: " + event);
	  
	  String eventID = (String)event.getProperty("condition_id");
	  
	  debug("  eventID: " + eventID);
	  
	  // Condition ids take the form prefix$timer with an optional suffix; without a "$", indexOf
	  // gives -1 and the whole id is kept.
	  int sepIndex = eventID.indexOf("$");
	  
	  String timerID = eventID.substring(sepIndex + 1);
	  
	  if(timerID.endsWith(".leadin")) {
		Logger.debug("LEADIN EVENT:" + new Date() + " : " + eventID);
		// A lead-in event only sends datapoint 0 and shows no dialog.
		sendRequest(0, Boolean.TRUE);
	  } else if(timerID.endsWith(".snooze")) { // snooze time elapsed?
		Logger.debug("SNOOZE EVENT:" + new Date() + " : " + eventID);
		long snoozeTick = Time.getTick();
		// Example: with alarmTimeout 60, 3570 s since wake-up gives 59.5 min, which rounds to 60
		// and stops the alarm instead of showing the dialog again.
		long wakeUpTimeoutSec = (snoozeTick - lastWakeUpTicked) / 1000;
		double wakeUpTimeoutMin = wakeUpTimeoutSec / 60.0;
		Logger.debug("snooze timeout from the wakeup event: " + wakeUpTimeoutSec + " seconds");
		
		// Drops the suffix from the full id so that it matches the id the main event stored.
		String timerUniqueId = eventID.substring(0, eventID.lastIndexOf("."));
		if(Math.round(wakeUpTimeoutMin) >= alarmTimeout) {
			Logger.debug("alarm timeout limit exceeded, stop the alarm");
			stop(timerUniqueId);
		} else {
			showDialog(timerUniqueId);
		}
	  } else if(timerID.endsWith(".stop")) {
		String timerUniqueId = eventID.substring(0, eventID.lastIndexOf(".")); // get the timerUniqueId
		Logger.debug("STOP EVENT:" + new Date() + " : " + eventID);
		// Only the alarm that owns the dialog closes it.
		if(dialogTimerUniqueId != null && dialogTimerUniqueId.equals(timerUniqueId)) {
			hideDialog(timerUniqueId);
			dialogTimerUniqueId = null;
		}
		
		// Removes the timeout listener armed by the main event, found by the same hashCode key.
		Timer prosTimer = activator.getTimer();
		if (prosTimer != null)
			prosTimer.removeListener(this, timerUniqueId.hashCode());
		
		activator.updateStatusBar();
	  } else { // main event
		Logger.debug("START EVENT!!!!" + new Date() + " : " + eventID);
		
		lastWakeUpTicked = Time.getTick();
		
		String timerUniqueId = eventID; // the timerID is same as the eventID
		Timer prosTimer = activator.getTimer();
		if (prosTimer != null) {
			Logger.debug("Add notify listener for " + this.alarmTimeout + " minutes!!!");
			// Arms the timeout: 60 minutes gives 3,600,000 ms, after which timer() stops the alarm
			// if its dialog is still open.
			prosTimer.addNotifyListener(this, 1, 0, this.alarmTimeout * 60 * 1000, timerUniqueId.hashCode());
		}
		// A new alarm replaces a dialog left open by a different alarm, which is confirmed first.
		if(dialogTimerUniqueId != null && !dialogTimerUniqueId.equals(timerUniqueId)) {
			  stop(dialogTimerUniqueId);
		}
		// Snooze time comes in seconds, and integer division truncates it, so 90 s counts as 1
		// minute.
		int timerSnoozeTime = super.timer.getSnoozeTime(timerUniqueId) / 60;
		Logger.debug("alarm clock timer triggered main event, expecting snooze after " + 
				timerSnoozeTime + " minutes, max limit is " + this.alarmTimeout + " minutes");
		// If a single snooze interval already reaches the limit, the timer is confirmed at once,
		// yet the dialog below is still shown.
		if(timerSnoozeTime >= this.alarmTimeout) {
			Logger.debug("Snooze limit reached! Stop the timer to avoid next snooze scenes!");
			stop(timerUniqueId);
		}
		// The dialog and datapoint steps are guarded separately, so a failure in one still lets
		// the other run.
		try {
		    showDialog(eventID);
	    } catch (Throwable t) {
		  Logger.error("cannot show wakeup dialog, eventID:" +eventID, t);
 	    }
	      
	    try {
		  Logger.debug("sending DP1 datapoint");
		  sendRequest(1, Boolean.TRUE);
	    } catch (Throwable t) {
		  Logger.error("cannot send wakeup datapoint DP1", t);
	    }
      }
  }

  /**
   * Writes the same enabled flag to every weekday node, then saves the whole timers subtree in one
   * call.
   */
  public void saveAll(boolean b) {
    ConfigNode timersNode = getTimersNode();
    for (int i = 0; i < AlarmClock.DAYS.length; i++) {
      updateConfigEnable(AlarmClock.DAYS[i], b, timersNode);
    }
    saveConfigNode(AlarmClock.TIMERS_PATH, timersNode);
  }

  /**
   * Expects the day child to exist; the flag is stored as a Boolean under $ENABLED.
   */
  public void updateConfigEnable(String key, boolean enable, ConfigNode timersNode) {

    ConfigNode day = timersNode.getChild(key);
    Boolean value = enable ? Boolean.TRUE : Boolean.FALSE;
    day.setProperty("$ENABLED", value);
  }

  /**
   * Walks TIMERS_PATH_PROP from root starting at index 1, so the first path element is taken as
   * root itself.
   */
  public ConfigNode getTimersNode() {
    ConfigNode timersNode = root;
    for (int i = 1; i < AlarmClock.TIMERS_PATH_PROP.length; i++) {
      timersNode = timersNode.getChild(AlarmClock.TIMERS_PATH_PROP[i]);
    }

    return timersNode;
  }
  /**
   * Ends an alarm: it closes whichever dialog is open, confirms the given timer if there is one,
   * and refreshes the status bar; failures are logged, not thrown.
   */
  private void stop(String timerID) {
	  try {
		  // The current id always matches itself, so an open dialog closes even when timerID
		  // belongs to another alarm.
		  hideDialog(dialogTimerUniqueId);
		  if (timerID != null) {
			  super.timer.confirm(timerID);
		  }
		  activator.updateStatusBar();
	  } catch (Throwable t) {
		  Logger.error("cannot stop alarm timer " + timerID, t);
	  }
  }

  /**
   * Records timerID as the dialog owner before showing it, so later stop and hide events can match
   * it.
   */
  public void showDialog(String timerID) {
	  Logger.debug("SHOW DIALOG: " + timerID);
	  String startTime = super.timer.getStartTime(timerID);
	  dialogTimerUniqueId = timerID;
	  dialogInfo.setMessage(startTime);
	  DialogManager.getInstance().showDialog(dialogInfo);
  }

  private void hideDialog(String timerID) {
	  
	  if(dialogTimerUniqueId != null && dialogTimerUniqueId.equals(timerID)) {
		  dialogTimerUniqueId = null;
	 	  DialogManager.getInstance().hideDialog(dialogInfo);
	  }
  }

  /**
   * Request 2 carries a Boolean for all weekdays, 3 stops today's alarm, and 4 hides the dialog
   * without confirming the timer.
   */
  public void handleRequest(int id, Object requestData) {
	  super.handleRequest(id, requestData);
	  
	  debug("---- handle request: " + id + ", " + requestData);
	    
	  switch (id) {
	    // change values of the days from the gui
	    case 2:
	      boolean b = ((Boolean) requestData).booleanValue();
	      saveAll(b);
	      break;
	    case 3:
	      String day = AlarmClock.getWeekday();
	      String timerID =  AlarmClock.getTimerUniqueID(day);
		 
	      stop(timerID);
	    
	      break;
	    case 4:
		  hideDialog (dialogTimerUniqueId);
	      break;
	  }
  }

  /**
   * Runs on each configuration load: it clears any dialog, reloads the timeout and puts the
   * ringtone and volume (default 50) into the dialog. The dialog plays for 180000 ms, that is 3
   * minutes. Both services are registered only once, guarded by reg and isRegistered.
   */
  public synchronized void configurationInitted() {
    DialogManager.getInstance().hideDialog(dialogInfo);
    super.configurationInitted();
    
    this.alarmTimeout = getInt("ALARM_TIMEOUT", 1, 300, 60);
    updateTimers(true);

    String file = getString("RINGTONE", null);
    dialogInfo.setSoundFile(file);
    int pVol = getInt("DEFAULT_VOL", 50);
    dialogInfo.setVolume(pVol);
    dialogInfo.setPlayTime(180000);

    Logger.debug("ALARM INITIALIZED!!!");
    registerScenesProviderService();
    
    
    if (!isRegistered) {
   	 registration = activator.bc.registerService(SettingsProvider.class.getName(),
                 this, null);
        isRegistered = true;
    }
  }

  /**
   * Requires SEQUENCE0 to SEQUENCE3 under CP-AUTOMATION/SEQUENCES. A missing intermediate node
   * makes the next getChild call run on null, and the catch turns that into false.
   */
  public boolean checkSequencesNodes() {
    boolean res = super.checkSequencesNodes();
    if (!res) {
      return false;
    }

    try
    {
      for (int i = 0; i < 4; i++) {
        String[] arr = { "CP-AUTOMATION", "SEQUENCES", "SEQUENCE" + i };

        ConfigNode tmp = root;
        for (int j = 0; j < arr.length; j++) {
          tmp = tmp.getChild(arr[j]);
        }

        if (tmp == null) {
          Logger.error("SEQUNCE0-SEQUENCE4 are required in the Alarm Clock configuration!", null);
          return false;
        }
      }

      return true;
    }catch (Exception ex){}
    Logger.error("SEQUNCE0-SEQUENCE4 are required in the alarmClock configuration!", null);
    return false;
  }

  public boolean checkRules()
  {
    boolean res = super.checkRules();
    if (!res) {
      return false;
    }

    return true;
  }

  /**
   * Registers with APP_ID and APP_TYPE properties so that consumers can pick out this application;
   * it returns early if the service is already registered.
   */
  private void registerScenesProviderService() {
    try {
      if (reg != null) {
        return;
      }

      Hashtable h = new Hashtable();
      h.put("APP_ID", new Integer(id));
      h.put("APP_TYPE", type);

      reg = this.activator.bc.registerService(
        ScenesAndSequencesProvider.class.getName(), this, h);
    } catch (Exception ex) {
      Logger.error("Unable to register ScenesAndSequencesProvider service!", ex);
    }
  }

  /**
   * Order matters here: the dialog is hidden before super.dispose, activator is cleared only after
   * its listener and status-bar calls, and the settings registration is dropped last.
   */
  public synchronized void dispose() {
	  try {
		  reg.unregister();
		  reg = null;
	  } catch (Exception ex) { }
	  
	  if (activator != null) {
		  activator.unregisterEventHandlers();
	  }
	  
	  if(dialogInfo != null) {
		  if (Env.getShared().getCurrentDesktop() != null)
		  {
		   DialogManager.getInstance().hideDialog(dialogInfo);
		   dialogTimerUniqueId = null;
		   dialogInfo = null;
		  }
	  }

	  super.dispose();
	  
	  Timer timer = activator != null ? activator.getTimer() : null;
	  // dialogTimerUniqueId is still set at this point only if no desktop existed above.
	  if (timer != null && dialogTimerUniqueId != null)
		  timer.removeListener(this, dialogTimerUniqueId.hashCode());

	  if (activator != null) {
		  activator.wrapperDisposed();
		  activator.updateStatusBar(-1);
		  activator = null;
	  }
	  
	  if ( registration != null )
	  {
	   registration.unregister();
	   registration = null;
	   isRegistered = false;
	  }
  }

  private void debug (String msg)
	{
	  if ( Logger.isDebugOn() )
	    Logger.debug(msg);
	}

  /**
   * The button labels need the resource provider, so they are filled in here rather than in the
   * constructor.
   */
  public void setResourceProvider(ResourceProvider resProvider) {
    super.setResourceProvider(resProvider);

    if (resProvider != null) {
     dialogInfo.setTitle(getTitle());
     dialogInfo.setButtonText(getLocalizedProperty(SNOOZE));
     dialogInfo.setRightButtonText(getLocalizedProperty(OK));
    }
  }

public void risingEdge(KAction action) {
}

public void longPress(KAction action) {
}

public void releasedLong(KAction action) {
	releasedShort(action);
}

public void releasedShort(KAction action) {
	// Action type 7 confirms the alarm; other releases are ignored.
	if(action.getActionType() == 7) {
		this.stop(this.dialogTimerUniqueId);
	}
}

public String[] getGroups() {
	return null;
}

/**
 * Ignores index and lists at most four sequences, with ids of the form type$SEQUENCEi. Names come
 * from HEADERS_RES in the order 4, 1, 3, 2; for example, SEQUENCE2 is labelled from
 * HEADERS_RES[3].
 */
public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int index) {

	ConfigNode scenesNode = root;
        String[] SCENES_ROOT = {"CP-ALARM", "CP-AUTOMATION", "SEQUENCES"};
        // CP-ALARM at index 0 is skipped because the walk starts at root.
        for (int i = 1; i < SCENES_ROOT.length; i++) {
          scenesNode = scenesNode.getChild(SCENES_ROOT[i]);
        }

        int count = scenesNode.getChildrenCount();
        
        
        SceneAndSequenceInfo[] infos;
        if(count > 4)
        	infos = new SceneAndSequenceInfo[4];
        else
        	infos = new SceneAndSequenceInfo[count];

        for(int i = 0; i < 4 && i < count; i++) {
        	
        	String name = "";
        	switch(i) {
        	case 0 :
        		name = getLocalizedProperty(AlarmClock.HEADERS_RES[4]);
        		break;
               	case 1 :
               		name = getLocalizedProperty(AlarmClock.HEADERS_RES[1]);
               		break;
                case 2 :
                	name = getLocalizedProperty(AlarmClock.HEADERS_RES[3]);
                	break;
               	case 3 :
               		name = getLocalizedProperty(AlarmClock.HEADERS_RES[2]);
                    break;
               	default :
               }
              infos[i] = new SceneAndSequenceInfo(name , getType() + "$SEQUENCE" + i);
        	 }
  
      return infos;
}

public String getApplicationLocalizedName() {
	return getTitle();
}

public String getApplicationType() {
	return type;
}

public int getApplicationId() {
	return id;
}

public ApplicationWrapper getApplicationWrapper() {
	return this;
}

/**
 * Fires alarmTimeout minutes after the main event and stops the alarm whose dialog is open, if
 * any.
 */
public void timer(int arg0) {
	Logger.debug("Alarm timed out: " + this.dialogTimerUniqueId);
	if (this.dialogTimerUniqueId != null)
	   this.stop(this.dialogTimerUniqueId);
}



public DefaultCPConfigurable getCPConfigurable()
{
  return (DefaultCPConfigurable)this;
}


/**
 * Exposes one setting: default volume from 0 to 100 in steps of 1, with default 50, stored under
 * DEFAULT_VOL, the key that configurationInitted reads.
 */
public SystemProperty[] getProperties() {
	 
	SystemProperty[] properties = new SystemProperty[1];
	properties[0] = new SystemProperty(new Byte((byte)50));
	properties[0].setDisplayName(getLocalizedProperty(DEFAULT_VOLUME));
	properties[0].setLocation(Point.getPoint(0,54));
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
	return getTitle();
}

public final static String DEFAULT_VOLUME = "SETTINGS.DEFAULT_VOLUME";

}
