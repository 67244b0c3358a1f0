/*
 * Binds one configured appliance frame to a homebus device, publishes the device's info lines as
 * numbered data points, and turns boolean requests into named device actions. The instance
 * registers with a HomebusControl when built, and once configuration is read it asks that control
 * for a device. matchUID accepts a candidate device by UID, or, when no UID is configured yet, by
 * class and type, and then saves the adopted UID. Only setHomebusDevice publishes a device: it
 * notifies listeners, raises popups and sends changed values. The UID, config flag and device are
 * written under the instance lock, and stopApp detaches from the control, after which popups and
 * actions do nothing.
 */
package com.zennotec.cp.impl.app.mielecf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.app.mielecf.MieleControlFrame;
import com.zennotec.cp.app.mielecf.MieleControlFrameListener;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.mielegw.ActionExecutionInfo;
import com.zennotec.cp.sys.mielegw.ActionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.zennotec.cp.sys.mielegw.MieleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MieleControlFrameImpl extends ApplicationService implements MieleControlFrame {

  private HomebusControl homebusControl;
  private String uid;
  private byte applianceTypeIndex; // index of list
  private String applianceType; // textual string
  private int applianceClass; // numeric id for the textual string
  private HomebusDevice device;
  private boolean isConfigInited; // prevents early UID matching handling before config values are present
  private String headline; // used in get name method

  /**
   * Null until the first addListener call; isListenerOk admits only MieleControlFrameListener
   * instances, which both broadcast loops rely on when they cast.
   */
  protected List listeners; 
  private boolean enabled;

  /**
   * Registration happens before configuration is read, so isConfigInited starts false and matchUID
   * rejects every device until configurationInitted has run.
   */
  public MieleControlFrameImpl(
    MieleCFApplicationFactory factory, 
    String applicationType, int instanceId,
    HomebusControl hControl) {

    super(applicationType,instanceId,factory);
    this.homebusControl = hControl;
    homebusControl.addMieleAppliance(this);
    this.isConfigInited = false;
    enabled = true;
  }

  public HomebusDevice getHomebusDevice() {
    return device;
  }
  public String getApplianceType() {
    return applianceType;
  }
  public byte getApplianceTypeIndex() {
    return applianceTypeIndex;
  }
  public int getApplianceClass() {
    return applianceClass;
  }
  public String getUID() {
    return uid;
  }

  /**
   * Nulling the control makes later configurationInitted, processPopups and actionButton calls
   * skip their control work.
   */
  public synchronized void stopApp() {
    if(homebusControl != null) {
      homebusControl.removeMieleAppliance(this);
      homebusControl = null;
    }
    this.device = null;
    super.stopApp();
  }

  /**
   * All config-derived fields are assigned under the lock with the flag set last, so matchUID
   * never sees the flag without the UID, type and class values.
   */
  protected void configurationInitted() {
    synchronized(this) {
      this.uid = getString("UID","");
      this.applianceTypeIndex = getByte("APPLIANCE_TYPE", 0, 14, (byte) 1);
      this.applianceType = MieleManager.getTypeByTypeIndex(applianceTypeIndex);
      this.applianceClass = MieleManager.typeToClass(applianceType);
      this.isConfigInited = true;
    }
    // A local copy is taken because stopApp may null the field concurrently.
    HomebusControl homebusControl = this.homebusControl;
    // The device request is skipped when the com.zennotec.update system property is true.
    if(homebusControl != null && !Boolean.getBoolean("com.zennotec.update")) { 
      // first, request homebus device from controller
      homebusControl.setHomebusDeviceToControl(this);
    }
  }

  /**
   * comfirm uid is for right instance if found, not possible to have same uid for another frame
   */
  public boolean matchUID(HomebusDevice device) {
    boolean matching = false;
    boolean isNewUID = false;
    // Only the decision is made under the lock; saving the UID and setHomebusDevice, with its
    // listener callbacks, run after it is released.
    synchronized (this) {
      // Before configuration is read, matching stays false for any device.
      if(this.isConfigInited) { 
        if(uid != null && uid.length() > 0) {
          matching = uid.equalsIgnoreCase(device.getUID());
        }
        else { // config does not yet have UID, but get it matching for device class
          // With no configured UID, the first device whose class and type both fit is adopted, and
          // its UID is then compared case-insensitively on every later call.
          if(device.getDeviceClass() == applianceClass 
            // additional type check for the appliance type
            && MieleManager.additionalTypeCheck(applianceType, device.getCuType())) {
          
            // xml has uid, but frame does not, get it
            uid =  device.getUID();
            matching = true;
            isNewUID = true;
            if(Logger.isUIDDebugOn()) Logger.debugUIDMatching("app without UID, found same type " + 
              applianceClass + " and got UID: " + uid);
          }
        }
        if(Logger.isUIDDebugOn()) {
          Logger.debugUIDMatching("miele app " + applianceType + ", UID:" + uid +
             (matching ? " matches " : " not matches") + " xml-UID: " + device.getUID() +
             ", class: " + (device.getDeviceClass()));
        }
      }
    }
    if(matching) {
      if(isNewUID) {
        // The adopted UID is persisted under CP-MIELE so the next start matches by UID rather than
        // by class.
        saveConfigProperty(new String[]{"CP-MIELE"}, "UID", uid);
      }
      setHomebusDevice(device);
    }
    return matching;
  }

  /**
   * A null device clears the binding but still fires the update event. A device without its own
   * new-line list is compared with the previous device through setModifications to derive the new
   * lines, and the modifications are cleared again afterwards.
   */
  public void setHomebusDevice(HomebusDevice device) {
    Vector newInfoLines = null;
    synchronized(this) {
      if(device != null) {
        newInfoLines = device.getNewInfoLines();
        if(newInfoLines == null && this.device != null) {
          device.setModifications(this.device);
          newInfoLines = device.getNewInfoLines();
          device.clearModifications();
        }
      }
      this.device = device;
    }
    // inform controlframe listeners of the device update

    fireDeviceUpdatedEvent(device);
    if(device != null) {
      Vector infos = device.getInfoLines();
      // use only new ones on a popup send, if present
      if(newInfoLines != null) {
        processPopups(newInfoLines);
      }
      else {
        processPopups(infos);
      }
      // Each info line is routed by type to one data point, and unknown types are ignored. Parse
      // failures such as a non-numeric raw value are caught per line, so the remaining lines are
      // still sent.
      for(int i=0; i < infos.size(); i++) {
        InfoLine info = (InfoLine) infos.elementAt(i);
        String s = info.getRaw();

        if(s != null) {
          try {
            String type = info.getType();
            if("state".equals(type)) {
              // A state line feeds two points: raw code as a Long to 13 and text to 14.
              sendDP13(s); // raw
              sendDP14(info.getValue()); // text
            }
            else if("status".equals(type)) {
              sendDP12(s);
            }
            else if("remtime".equals(type)) {
              sendDP0(s); // time to completion
            }
            else if("remtime2".equals(type)) {
              sendTimeDP(16,s);
            }
            else if("remtime3".equals(type)) {
              sendTimeDP(17,s);
            }
            else if("remtime4".equals(type)) {
              sendTimeDP(18,s);
            }
            else if("temp".equals(type)) {
              sendDP1(s); // temp set
            }
            else if("temp2".equals(type)) {
              sendTempDP(19, s); // aux temp 2
            }
          }
          catch(Throwable t) {
            Logger.error(t.getMessage(),t);
          }
        }
      }
    }
  }

  private final void fireDeviceUpdatedEvent(HomebusDevice device) {
    if(listeners != null) {  
      int num = listeners.size();
      for(int i=0; i < num; i++) {
        MieleControlFrameListener l = (MieleControlFrameListener) listeners.get(i);
        l.deviceUpdated(this, device);
      }
    }
  }

  /**
   * Only lines in the popup group count. Each of the types info, warning and error sets a flag
   * point (6, 8, 10), sends its message to the next point (7, 9, 11) and opens a dialog titled
   * with getName.
   */
  private void processPopups(Vector infos) {
    HomebusControl control = this.homebusControl;
    if(control != null) {
      for(int i=0; i < infos.size(); i++) {
        InfoLine info = (InfoLine) infos.elementAt(i);
        String group = info.getGroup();
        if("popup".equals(group)) {
          String type = info.getType();
          if("info".equals(type)) {
            sendDP6_8_10(6);
            sendDP7_9_11(7, info.getValue());
            control.showNoticeDialog(info,getName());
          }
          else if("warning".equals(type)) {
            sendDP6_8_10(8);
            sendDP7_9_11(9, info.getValue());
            control.showWarningDialog(info,getName());
          }
          else if("error".equals(type)) {
            sendDP6_8_10(10);
            sendDP7_9_11(11, info.getValue());
            control.showErrorDialog(info,getName());
          }
        }
      }
    }
  }

  /**
   * Return the appliance's name.
   */
  public String getName() {
    // Computed once and cached. A negative instance id is mapped back first, e.g. -10500 becomes
    // 10500/100 - 100 = 5, giving the key 5.HEADLINE_TEXT.
    if(headline == null) {
      // get configured frame id
      int id = getInstanceId();
      if(id < 0) {
        id = (((-id) / 100) - 100);
      }
      String key = id + ".HEADLINE_TEXT";
      // default: Default.Headline
      headline = getLocalizer().getLocalizedConfigProperty(key, "Default." + "Headline", "<Headline>");
    }
    return headline;
  }

  private void sendDP0(String values) {
    sendTimeDP(0, values);
  }

  /**
   * A value is sent only when it differs from the point's current value; "12" against a stored
   * 12.0 sends nothing, while the first value is always sent.
   */
  private void sendTimeDP(int dpId, String values) {
    Double newTime = Double.valueOf(values);
    Double oldTime =  (Double) getDataPointValue(dpId);
    if(oldTime == null || oldTime.doubleValue() != newTime.doubleValue()) {
      sendRequest(dpId, newTime);
    }
  }

  private void sendDP1(String values) {
    sendTempDP(1, values);
  }

  /**
   * The same change check as the time points applies, with Double parsing of the raw string.
   */
  private void sendTempDP(int dpId, String values) {
    Double newTemp = Double.valueOf(values);
    Double oldTemp =  (Double) getDataPointValue(dpId);
    if(oldTemp == null || oldTemp.doubleValue() != newTemp.doubleValue()) {
      sendRequest(dpId, newTemp);
    }
  }

  /**
   * Flag points are only ever set to TRUE here.
   */
  private void sendDP6_8_10(int dp) {
    sendRequest(dp, Boolean.TRUE);
  }

  private void sendDP7_9_11(int dp, String popupMessage) {
    sendRequest(dp, popupMessage);
  }

  private void sendDP12(String values) {
    // The status string is converted to an online flag, and only a change from the last sent flag
    // is sent.
    Boolean online = HomebusControl.isOnline(values);
    Boolean lastStatus = (Boolean) getDataPointValue(12);
    if(lastStatus == null || lastStatus.booleanValue() != online.booleanValue()) {
      sendRequest(12, online);
    }
  }

  /**
   * The raw state is parsed as a Long, so a non-integer string throws and the line is skipped by
   * the caller's catch.
   */
  private void sendDP13(String raw) {
    Long newVal = Long.valueOf(raw);
    Long lastVal = (Long) getDataPointValue(13);
    if(lastVal == null || lastVal.longValue() != newVal.longValue()) {
      sendRequest(13, newVal);
    }
  }

  /**
   * The text is resent unless it extends the last text. With last "Running", "Running - Rinse" is
   * not sent, but "Off" is, and so is anything when the last text is null or empty.
   */
  private void sendDP14(String newVal) {
    if(newVal == null) return;
    String lastVal = (String) getDataPointValue(14);
    if(lastVal == null || lastVal.length() == 0 || !newVal.startsWith(lastVal)) {
      sendRequest(14,newVal);
    }
  }

  /**
   * Every descriptor requires Boolean data. Descriptors 2 to 5 choose between the two action names
   * of a pair, 15 toggles enabled, and others are ignored.
   */
  public void handleRequest(int descriptor, Object data) {
    boolean bVal = ((Boolean) data).booleanValue();
    if(descriptor == 2) {
      executeAction(bVal ? "start" : "stop");
    }
    else if(descriptor == 3) {
      executeAction(bVal ? "startsuperfreeze" : "stopsuperfreeze");
    }
    else if(descriptor == 4) {
      executeAction(bVal ? "startsupercool" : "stopsupercool");
    }
    else if(descriptor == 5) {
      executeAction(bVal ? "switchlighton" : "switchlightoff");
    }
    else if(descriptor == 15) {
      setEnabled(((Boolean) data).booleanValue());
    }
  }
  /**
   * The flag is stored and then broadcast to every registered listener in list order.
   */
  private final void setEnabled(boolean enabledFlag) {
    this.enabled = enabledFlag;
    if(listeners != null) {
      int num = listeners.size();
      for(int i=0; i < num; i++) {
        CFControlFrameListener l = (CFControlFrameListener) listeners.get(i);
        l.setEnabled(this,enabledFlag);
      }
    }
  }

  /**
   * The search runs from the last action to the first, so when several actions share a type the
   * last one wins. Returns null with no device or no match.
   */
  public ActionExecutionInfo executeAction(String actionType) {
    HomebusDevice device = this.device;
    if(device != null) {
      Vector actions = device.getActions();
      for(int i = actions.size(); i-- > 0; ) {
        ActionInfo action = (ActionInfo) actions.elementAt(i);
        if(actionType.equals(action.getType())) {
          // found
          return actionButton(action.getUrl(),action.getName());
        }
      }
    }
    return null;
  }
 
  /**
   * Returns null once stopApp has detached the control.
   */
  public ActionExecutionInfo actionButton(String actionUrl, String actionName) {
    HomebusControl homebusControl = this.homebusControl;
    return homebusControl != null ? 
      homebusControl.executeAction(actionUrl,actionName) : null;
  }

  public StateNode getState() {
    return null;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Duplicates are not filtered, so a listener added twice receives each event twice.
   */
  public final void addListener(CFControlFrameListener listener) {
    if(!isListenerOk(listener)) {
      throw new IllegalArgumentException("Invalid listener: " + listener);
    }
    if(listeners == null) listeners = new ArrayList(1);
    listeners.add(listener);
  }

  /**
   * ArrayList.remove drops only the first occurrence of a duplicate listener.
   */
  public final void removeListener(CFControlFrameListener listener) {
    if(listeners != null) {
      listeners.remove(listener);
    }
  }

  /**
   * The check that addListener applies, which subclasses may widen or narrow by overriding.
   */
  protected boolean isListenerOk(CFControlFrameListener listener) {
    return listener instanceof MieleControlFrameListener;
  }
}
