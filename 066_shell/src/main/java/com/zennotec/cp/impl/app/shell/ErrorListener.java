/*
 * Turns system notifications into on-screen dialogs. start registers this object as an OSGi
 * EventHandler for a fixed list of firmware, KNX, update, memory and network topics, then replays
 * KNX and update states that other modules left as true system properties before the handler
 * existed. handleEvent maps each topic to a localized note, warning or alarm dialog built by the
 * show helpers, which reuse cached descriptors where they can and display through DialogManager.
 * Network restarts are tracked with a wait dialog, the isNetRestart flag and timeouts on the Timer
 * service, and timer() reports an expired timeout. The KActionListener callbacks let the user
 * start storage media recovery from the unknown-device warning.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.dialogs.AlarmDialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogInfoExt;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Listener of system error messages sent by other modules of the system as OSGi events or system properties.
 */
public class ErrorListener implements EventHandler, TimerListener, KActionListener
{
  /**
   * Title resource keys; like every message key they are resolved by getResource through the
   * shell's localized system messages.
   */
  public static final String TITLE_NOTE      = "Message.Title.Note";
  public static final String TITLE_WARNING   = "Message.Title.Warning";
  public static final String TITLE_ALARM     = "Message.Title.Error";

  // KShell messages
  public static final String OK                   = "Message.OK";
  public static final String SD_PLUGGED           = "Message.SD_PLUGGED";
  public static final String SD_UNPLUGGED         = "Message.SD_UNPLUGGED";
  public static final String USB_PLUGGED          = "Message.USB_PLUGGED";
  public static final String USB_UNPLUGGED        = "Message.USB_UNPLUGGED";
  public static final String UNKNOWN_PLUGGED      = "Message.UNKNOWN_PLUGGED2";
  public static final String UNABLE_RECOVER       = "Message.UNABLE_RECOVER";
  public static final String KNX_MEDIA_MISMATCH   = "Message.KNX_MEDIA_MISMATCH";
  public static final String KNX_CONN_DOWN        = "Message.KNX_CONN_DOWN";
  public static final String KNX_CONN_UP          = "Message.KNX_CONN_UP";
  public static final String MEMORY_PROBLEM_REBOOT = "Message.MEMORY_PROBLEM_REBOOT";
  public static final String UPDATE_OK             = "Message.UPDATE_OK";
  public static final String UPDATE_FAIL           = "Message.UPDATE_FAIL";
  /**
   * These two network keys feed the update flow: NET_UPDATE_CHANGES fills the buttonless wait
   * dialog and NET_UPDATE_ERROR reports its timeout.
   */
  public static final String NET_UPDATE_CHANGES    = "Network.UPDATE_CHANGES";
  public static final String NET_UPDATE_ERROR      = "Network.UPDATE_ERROR";


  // Network messages
  public static final String NET_DHCP_START             = "Network.DHCP_START";
  /**
   * Shown both for a DHCP failure event and when the DHCP timeout expires first.
   */
  public static final String NET_DHCP_FAIL             =  "Network.DHCP_FAIL";
  public static final String NET_LAN_UP                =  "Network.LAN_UP";
  public static final String NET_WLAN_UP               =  "Network.WLAN_UP";
  public static final String NET_LAN_DOWN              =  "Network.LAN_DOWN";
  public static final String NET_WLAN_DOWN             =  "Network.WLAN_DOWN";


  /**
   * Subscribed topics; the KNX and update ones double as system property names that start reads
   * for states raised before registration.
   */
  public static final String TOPIC_KNX_CONN_DOWN       = "com/zennotec/knx/conn-down";
  public static final String TOPIC_KNX_CONN_UP         = "com/zennotec/knx/conn-up";
  public static final String TOPIC_KNX_MEDIA_MISMATCH  = "com/zennotec/knx/media-mismatch";
  /**
   * The wildcard form is the subscription so every subtopic arrives; handleEvent then matches it
   * by prefix against TOPIC_MEMORY_PROBLEM.
   */
  public static final String TOPICG_MEMORY_PROBLEM     = "mbs/mbsaevents/*";
  public static final String TOPIC_MEMORY_PROBLEM      = "mbs/mbsaevents";
  public static final String TOPIC_NET_UPDATE          = "com/zennotec/net/update";

  public static final String TOPIC_UPDATE_OK           = "com/zennotec/system/updateok";
  public static final String TOPIC_UPDATE_FAIL         = "com/zennotec/system/updatefail";

  public static final String KNX_STATE_PROP  = "com/zennotec/knx";

  /**
   * Supplies localized messages and, cast to DefaultCPConfigurable, the type passed to every
   * dialog descriptor.
   */
  private KShellImpl shell;
  /**
   * Used for service lookups and the handler registration; dispose clears it, so no lookup may run
   * after dispose.
   */
  private BundleContext bc;
  /**
   * Cached descriptors reused by their show helpers, so a new message overwrites the content of
   * the one shown before.
   */
  private DialogInfoExt noteDialogInfo;
  private AlarmDialogInfo alarmDialogInfo;
  private WarningDialogInfo warningDialogInfo;
  /**
   * Non-null exactly while registered; start uses it to refuse a second registration.
   */
  private ServiceRegistration eventHandlerReg;

  /**
   * Buttonless note shown while a network update is applied; hidden by
   * disposeWaitDialogsAndTimers, but the reference itself is kept.
   */
  private DialogInfo waitDialog = null;
  /**
   * Ids handed to the Timer service so timer() can tell which timeout expired and each can be
   * removed on its own.
   */
  private static final int UPDATE_NET_TIMER = 345;
  private static final int DHCP_TIMER = 346;
  /**
   * Set by a network update event; while set, the next LAN or WLAN down event counts as part of
   * the restart and shows nothing.
   */
  private boolean isNetRestart = false;

  /**
   * Only stores references; nothing is registered until start.
   */
  protected ErrorListener(KShellImpl shell, BundleContext bc)
  {
    this.shell = shell;
    this.bc = bc;
  }

  /**
   * Looks the service up on every call and releases the reference at once, returning the object or
   * null when none is registered; the Class is resolved once into firmwareHandlerClass.
   */
  private FirmwareHandler getFirmwareHandler() {
    ServiceReference sRef = bc.getServiceReference(
            (firmwareHandlerClass != null ? firmwareHandlerClass :
                  (firmwareHandlerClass = classForName("com.zennotec.cp.sys.firmware.FirmwareHandler"))).getName());
    if (sRef != null) {
      FirmwareHandler fwh = (FirmwareHandler)bc.getService(sRef);
      bc.ungetService(sRef);
      return fwh;
    }
    return null;
  }

  /**
   * Same lookup pattern for the Timer service; callers skip their timer work when it returns null.
   */
  private Timer getTimer() {
    ServiceReference sRef = bc.getServiceReference(
            (timerClass != null ? timerClass :
                  (timerClass = classForName("com.zalnoren.util.timer.Timer"))).getName());
    if (sRef != null) {
      Timer tim = (Timer)bc.getService(sRef);
      bc.ungetService(sRef);
      return tim;
    }
    return null;
  }

  protected void start()
  {
    // A second start only logs and dumps the stack, keeping one registration per instance.
    if (eventHandlerReg != null) {
      System.out.println("Error Listener already started!!!");
      Thread.dumpStack();
      return;
    }
    try {
      // A topic missing from this list never reaches handleEvent, even if handleEvent has a branch
      // for it.
      String[] topics = new String[] {
        "com/zennotec/fwh/lan-up", "com/zennotec/fwh/lan-down", "com/zennotec/fwh/wlan-up", "com/zennotec/fwh/wlan-down",
        "com/zennotec/fwh/dhcp-start", "com/zennotec/fwh/dhcp-fail",
        "com/zennotec/fwh/sdcard-plugged", "com/zennotec/fwh/sdcard-unplugged",
        "com/zennotec/fwh/usb-plugged", "com/zennotec/fwh/usb-unplugged", "com/zennotec/fwh/unknown-plugged",
        TOPIC_KNX_CONN_DOWN, TOPIC_KNX_CONN_UP, TOPIC_KNX_MEDIA_MISMATCH,

        TOPIC_UPDATE_OK, TOPIC_UPDATE_FAIL,
        TOPICG_MEMORY_PROBLEM,
        TOPIC_NET_UPDATE

      };

      // event.topics is the EventAdmin property naming the topics this handler receives.
      Hashtable serviceProps = new Hashtable(2);
      serviceProps.put("event.topics", topics);
      if (Logger.isDebugOn()) {
          Logger.debug("Register Event handler for system error messages");
      }
      eventHandlerReg = bc.registerService(
              (eventHandlerClass != null ? eventHandlerClass :
                    (eventHandlerClass = classForName("org.osgi.service.event.EventHandler"))).getName(), this, serviceProps);

      // Each pending flag is reset to false before its dialog, so the same state is not reported
      // again by a later start. Boolean.getBoolean is true only when the property text is true,
      // ignoring case.
      if (Boolean.getBoolean(TOPIC_KNX_MEDIA_MISMATCH)) {
        System.setProperty(TOPIC_KNX_MEDIA_MISMATCH, "false");
        showWarningDialog(KNX_MEDIA_MISMATCH, null, true);
      }
      if (Boolean.getBoolean(TOPIC_UPDATE_FAIL)) {
        System.setProperty(TOPIC_UPDATE_FAIL, "false");
        showWarningDialog(UPDATE_FAIL, null, true);
      }
      if (Boolean.getBoolean(TOPIC_UPDATE_OK)) {
        System.setProperty(TOPIC_UPDATE_OK, "false");
        showNoteDialog(UPDATE_OK, null);
      }
      if (Boolean.getBoolean(TOPIC_KNX_CONN_UP)) {
        System.setProperty(TOPIC_KNX_CONN_UP, "false");
        showNoteDialog(KNX_CONN_UP, null);
      }
    }
    catch (Throwable t) { t.printStackTrace(); }
  }

  /**
   * The registration is nulled, so a second call does nothing and start can register again.
   */
  public void stop()
  {
    if (eventHandlerReg != null) {
      eventHandlerReg.unregister();
      eventHandlerReg = null;
    }
  }

  /**
   * After dispose the shell and bundle context are gone, so start and the dialog helpers must not
   * run again.
   */
  protected void dispose()
  {
    stop();
    bc = null;
    shell = null;
    noteDialogInfo = null;
    warningDialogInfo = null;
  }

  /**
   * Cancels both timeouts along with the wait dialog, so a stale timeout cannot fire after a newer
   * network event.
   */
  private void disposeWaitDialogsAndTimers() {
    if (waitDialog != null) {
      DialogManager.getInstance().hideDialog(waitDialog, false);
    }
    Timer t = getTimer();
    if (t != null) {
      t.removeListener(this, DHCP_TIMER);
      t.removeListener(this, UPDATE_NET_TIMER);
    }
  }

  /**
   * Registers this object with the Timer service under the given id and period in milliseconds;
   * nothing happens when the service is absent.
   */
  private void addTimerListener(int timer, long period) {
    Timer t = getTimer();
    if (t != null) {
      t.addNotifyListener(this, 1, 0, period, timer);
    }
  }

  /**
   * Clears the restart flag and pending dialog first, then shows the failure for the id. Example:
   * a DHCP start with no further network event within 65000 ms ends in the DHCP failure warning.
   */
  public void timer(int timerType) {
    isNetRestart = false;
    disposeWaitDialogsAndTimers();
    switch (timerType) {
      case UPDATE_NET_TIMER:
        showWarningDialog(NET_UPDATE_ERROR, null, true);
        break;
      case DHCP_TIMER:
        showWarningDialog(NET_DHCP_FAIL, null, true);
        break;
    }
  }

  /**
   * Dispatches on exact topic, except the memory topics matched by prefix; an unmatched topic
   * shows nothing but still clears isNetRestart.
   */
  public void handleEvent(Event event)
  {
    String topic = event.getTopic();
    if (topic.equals("com/zennotec/fwh/lan-up")) {
      disposeWaitDialogsAndTimers();
      showNoteDialog(NET_LAN_UP, null);
    }
    else if (topic.equals("com/zennotec/fwh/lan-down")) {
      // During a network restart the link going down is expected, so no dialog is shown and the
      // wait dialog and timeout stay.
      if (!isNetRestart) {
        disposeWaitDialogsAndTimers();
        showNoteDialog(NET_LAN_DOWN, null);
      }
    }
    else if (topic.equals("com/zennotec/fwh/wlan-up")) {
      disposeWaitDialogsAndTimers();
      showNoteDialog(NET_WLAN_UP, null);
    }
    else if (topic.equals("com/zennotec/fwh/wlan-down")) {
      if (!isNetRestart) {
        disposeWaitDialogsAndTimers();
        showNoteDialog(NET_WLAN_DOWN, null);
      }
    }
    else if (topic.equals("com/zennotec/fwh/dhcp-start")) {
      // Shows the start note and arms a 65000 ms timeout that the next link or DHCP event cancels.
      disposeWaitDialogsAndTimers();
      showNoteDialog(NET_DHCP_START, null);
      addTimerListener(DHCP_TIMER, 65000);
    }
    else if (topic.equals("com/zennotec/fwh/dhcp-fail")) {
      disposeWaitDialogsAndTimers();
      showWarningDialog(NET_DHCP_FAIL, null, true);
    }
    else if (topic.equals("com/zennotec/fwh/sdcard-plugged")) {
      showNoteDialog(SD_PLUGGED, null);
    }
    else if (topic.equals("com/zennotec/fwh/sdcard-unplugged")) {
      showNoteDialog(SD_UNPLUGGED, null);
    }
    else if (topic.equals("com/zennotec/fwh/usb-plugged")) {
      showNoteDialog(USB_PLUGGED, null);
    }
    else if (topic.equals("com/zennotec/fwh/usb-unplugged")) {
      showNoteDialog(USB_UNPLUGGED, null);
    }
    else if (topic.equals("com/zennotec/fwh/unknown-plugged")) {
      // Uses type 2 with this object as listener, so the button press reaches releasedShort and
      // starts media recovery.
      showWarningDialog(UNKNOWN_PLUGGED, null, false, this);
    }
    else if (topic.equals(TOPIC_KNX_CONN_DOWN)) {
      showWarningDialog(KNX_CONN_DOWN, null, true);
    }
    else if (topic.equals(TOPIC_KNX_CONN_UP)) {
      // Resetting the property keeps a later start from showing the same state again.
      System.setProperty(TOPIC_KNX_CONN_UP, "false");
      showNoteDialog(KNX_CONN_UP, null);
    }
    else if (topic.equals(TOPIC_KNX_MEDIA_MISMATCH)) {
      System.setProperty(TOPIC_KNX_MEDIA_MISMATCH, "false");
      showWarningDialog(KNX_MEDIA_MISMATCH, null, true);
    }
    else if (topic.startsWith(TOPIC_MEMORY_PROBLEM)) {
      // Alarm first, then a snapshot dump through CPSnapshotInfo.
      showAlarmDialog(MEMORY_PROBLEM_REBOOT, null);
      dumpSnapshotInfo();
    }
    else if (topic.equals(TOPIC_UPDATE_OK)) {
      System.setProperty(TOPIC_UPDATE_OK, "false");
      showNoteDialog(UPDATE_OK, null);
    }
    else if (topic.equals(TOPIC_UPDATE_FAIL)) {
      System.setProperty(TOPIC_UPDATE_FAIL, "false");
      showWarningDialog(UPDATE_FAIL, null, true);
    }
    else if (topic.equals(TOPIC_NET_UPDATE)) {
      // Any earlier wait dialog and timeouts are cleared before the new decision.
      disposeWaitDialogsAndTimers();
      // A LAN update with no cable gets the LAN down note and no wait; otherwise a buttonless note
      // waits up to 40000 ms, with isNetRestart hiding the next down event.
      if (isLanAndNoCable(event)) {
        showNoteDialog(NET_LAN_DOWN, null);
      }
      else {
        waitDialog = showNoteDialogNoButton(NET_UPDATE_CHANGES, null);
        addTimerListener(UPDATE_NET_TIMER, 40000);
        isNetRestart = true;
      }
    }

    // Every other topic, including a suppressed down event, ends the restart phase, so only the
    // first down event after an update is hidden.
    if (!topic.equals(TOPIC_NET_UPDATE)) {
      isNetRestart = false;
    }
  }

  /**
   * True only for a WLAN_LAN property of 2 and a FirmwareHandler reporting no cable; a missing
   * property, another value or a missing service gives false.
   */
  private boolean isLanAndNoCable(Event event)
  {
    Integer lanType = (Integer)event.getProperty("WLAN_LAN");
    if (lanType != null && lanType.intValue() == 2) {
      FirmwareHandler fh = getFirmwareHandler();
      if (fh != null) {
        return !fh.checkNetworkCable();
      }
    }
    return false;
  }

  /**
   * Builds a fresh CPSnapshotInfo on each call from the bundle context and shell.
   */
  private void dumpSnapshotInfo()
  {
    CPSnapshotInfo snapshotInfo = new CPSnapshotInfo(bc, shell);
    snapshotInfo.dumpSnapshotInfo();
  }

  /**
   * Both overloads delegate to the shell; this form passes null message parameters.
   */
  protected String getResource(String key)
  {
    return shell.getLocalizedSystemMessage(key, null);
  }

  protected String getResource(String key, Object[] messageParams)
  {
    return shell.getLocalizedSystemMessage(key, messageParams);
  }

  /**
   * Reuses one type 3 descriptor created on first use; the result value is reset so an earlier
   * answer is not carried over.
   */
  private DialogInfo showNoteDialog(String messageKey, Object[] messageParams)
  {
    if (noteDialogInfo == null) {
      noteDialogInfo = new DialogInfoExt(3, ((DefaultCPConfigurable)shell).getType());
      noteDialogInfo.setSystemDialog(true);
    }
    noteDialogInfo.setResultValue(null);
    noteDialogInfo.setTitle(getResource(TITLE_NOTE));
    noteDialogInfo.setButtonText(getResource(OK));
    noteDialogInfo.setMessage(getResource(messageKey, messageParams));
    noteDialogInfo.setAppSubType(messageKey);
    showDialogInEDT(noteDialogInfo, false);
    return noteDialogInfo;
  }

   /**
    * Creates a new descriptor on each call, so the object kept as waitDialog is not overwritten by
    * later notes; it is shown directly, not through showDialogInEDT.
    */
   private DialogInfo showNoteDialogNoButton(String messageKey, Object[] messageParams)
  {
    DialogInfoExt noteDialogInfoNoButton = new DialogInfoExt(3, ((DefaultCPConfigurable)shell).getType());
    noteDialogInfoNoButton.setSystemDialog(true);
    noteDialogInfoNoButton.setButtonVisible(false);
    noteDialogInfoNoButton.setResultValue(null);
    noteDialogInfoNoButton.setTitle(getResource(TITLE_NOTE));
    noteDialogInfoNoButton.setButtonText(getResource(OK));
    noteDialogInfoNoButton.setMessage(getResource(messageKey, messageParams));
    noteDialogInfoNoButton.setAppSubType(messageKey);
    DialogManager.getInstance().showDialog(noteDialogInfoNoButton, false);
    return noteDialogInfoNoButton;
  }

   /**
    * Same pattern as the buttonless note, with type 2 and the warning title.
    */
   private DialogInfo showWarningDialogNoButton(String messageKey, Object[] messageParams)
  {
    DialogInfoExt warningDialogInfoNoButton = new DialogInfoExt(2, ((DefaultCPConfigurable)shell).getType());
    warningDialogInfoNoButton.setSystemDialog(true);
    warningDialogInfoNoButton.setButtonVisible(false);
    warningDialogInfoNoButton.setResultValue(null);
    warningDialogInfoNoButton.setTitle(getResource(TITLE_WARNING));
    warningDialogInfoNoButton.setButtonText(getResource(OK));
    warningDialogInfoNoButton.setMessage(getResource(messageKey, messageParams));
    warningDialogInfoNoButton.setAppSubType(messageKey);
    DialogManager.getInstance().showDialog(warningDialogInfoNoButton, false);
    return warningDialogInfoNoButton;
  }

 /**
  * Same pattern with type 4 and the alarm title.
  */
 private DialogInfo showAlarmDialogNoButton(String messageKey, Object[] messageParams)
  {
    DialogInfoExt alarmDialogInfoNoButton = new DialogInfoExt(4, ((DefaultCPConfigurable)shell).getType());
    alarmDialogInfoNoButton.setSystemDialog(true);
    alarmDialogInfoNoButton.setButtonVisible(false);
    alarmDialogInfoNoButton.setResultValue(null);
    alarmDialogInfoNoButton.setTitle(getResource(TITLE_ALARM));
    alarmDialogInfoNoButton.setButtonText(getResource(OK));
    alarmDialogInfoNoButton.setMessage(getResource(messageKey, messageParams));
    alarmDialogInfoNoButton.setAppSubType(messageKey);
    DialogManager.getInstance().showDialog(alarmDialogInfoNoButton, false);
    return alarmDialogInfoNoButton;
  }

  /**
   * Cached AlarmDialogInfo created on first use and shown through showDialogInEDT.
   */
  private DialogInfo showAlarmDialog(String messageKey, Object[] messageParams)
  {
    if (alarmDialogInfo == null) {
      alarmDialogInfo = new AlarmDialogInfo(((DefaultCPConfigurable)shell).getType());
      alarmDialogInfo.setSystemDialog(true);
    }
    alarmDialogInfo.setTitle(getResource(TITLE_ALARM));
    alarmDialogInfo.setButtonText(getResource(OK));
    alarmDialogInfo.setMessage(getResource(messageKey, messageParams));
    alarmDialogInfo.setAppSubType(messageKey);
    showDialogInEDT(alarmDialogInfo, false);
    return alarmDialogInfo;
  }

  /**
   * specButton selects type 6 over 2, and the cached descriptor is rebuilt only when the type
   * changes. The listener is set on every call, so passing null drops the one left by the
   * unknown-device warning.
   */
  private DialogInfo showWarningDialog(String messageKey, Object[] messageParams, boolean specButton, KActionListener listener)
  {
    int type = specButton ? 6 : 2;
    if (warningDialogInfo == null || warningDialogInfo.getType() != type) {
      warningDialogInfo = new WarningDialogInfo(type, ((DefaultCPConfigurable)shell).getType());
      warningDialogInfo.setSystemDialog(true);
    }
    warningDialogInfo.setListener(listener);
    warningDialogInfo.setTitle(getResource(TITLE_WARNING));
    warningDialogInfo.setButtonText(getResource(OK));
    warningDialogInfo.setMessage(getResource(messageKey, messageParams));
    warningDialogInfo.setAppSubType(messageKey);
    showDialogInEDT(warningDialogInfo, false);
    return warningDialogInfo;
  }

  private DialogInfo showWarningDialog(String messageKey, Object[] messageParams, boolean specButton)
  {
    return showWarningDialog(messageKey, messageParams, specButton, null);
  }

  /**
   * Maps message types 0 to 6 to the helpers, and any other value falls back to the plain note.
   * Example: 2 gives a warning with specButton true, 5 a buttonless warning.
   */
  public DialogInfo showSystemMessage(int messageType, String messageKey, Object[] messageParams)
  {
    switch (messageType) {
      // Message dialogs are asynchronous
      case 0:
        return showNoteDialog(messageKey, messageParams);
      case 1:
        return showWarningDialog(messageKey, messageParams, false);
      case 2:
        return showWarningDialog(messageKey, messageParams, true);
      case 3:
        return showAlarmDialog(messageKey, messageParams);
      case 4:
        return showNoteDialogNoButton(messageKey, messageParams);
      case 5:
        return showWarningDialogNoButton(messageKey, messageParams);
      case 6:
        return showAlarmDialogNoButton(messageKey, messageParams);

    }
    return showNoteDialog(messageKey, messageParams);
  }

  private void showDialogInEDT(final DialogInfo info, final boolean blocking)
  {
    // outside the event dispatch thread on R1 the dialog is shown later from the EDT
    boolean isEDT = PGUIUtilities.isEventDispatchThread();
    if (!isEDT && isRelease1()) {
      PGUIUtilities.invokeLater(new Runnable() {
        public void run()
        {
          DialogManager.getInstance().showDialog(info, blocking);
        }
      });
    }
    else {
      DialogManager.getInstance().showDialog(info, blocking);
    }
  }

  /**
   * Tells whether this CP application should behave like R1: the
   * "bje.cp.release" system property must not contain "R2".
   */
  private boolean isRelease1()
  {
    // An unset property defaults to R1. Example: a value of R2.1 gives false, an unset property
    // gives true.
    String value = System.getProperty("bje.cp.release", "R1");
    return value.indexOf("R2") == -1;
  }

  public void longPress(KAction action)
  {
    // nothing to do
  }

  /**
   * A long release is handled the same as a short one.
   */
  public void releasedLong(KAction action)
  {
    releasedShort (action);
  }

  /**
   * Asks the firmware to recover the storage device; an IOException shows the UNABLE_RECOVER
   * warning, and a missing service does nothing.
   */
  public void releasedShort(KAction action)
  {
    try {
      FirmwareHandler fwh = getFirmwareHandler();
      if (fwh != null) {
        fwh.recoverStorageMediaDevice();
      }
    }
    catch (IOException ex) {
      showWarningDialog(UNABLE_RECOVER, null, true);
    }
  }

  public void risingEdge(KAction action)
  {
    // nothing to do
  }


  /**
   * Class caches shared by all instances and filled on first use by the lookup code.
   */
  static Class firmwareHandlerClass;
  static Class timerClass;
  static Class eventHandlerClass;

  /**
   * Turns a missing class into NoClassDefFoundError, an Error that the Throwable catch in start
   * would also swallow.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
