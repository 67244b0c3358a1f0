package com.zennotec.cp.impl.gui.mielecf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KPushButton1;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.mielecf.MieleControlFrame;
import com.zennotec.cp.app.mielecf.MieleControlFrameListener;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.mielegw.ActionExecutionInfo;
import com.zennotec.cp.sys.mielegw.ActionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPixmap;

import java.util.Dictionary;
import java.util.Vector;

public class MieleControlFrameGUI implements MieleConstants,
  ApplicationGUI, KActionListener, MieleControlFrameListener
{
  private static final String RESOURCE_EXECUTING_ACTION =
    "Miele.Message.Executing.Action"; //$NON-NLS-1$

  /**
   * Index 0 stays null because init only reads indices 1 to 9, one per button state.
   */
  private static final String[] DEFAULT_ICONS = new String[] {
    null,
    "145/1", //$NON-NLS-1$
    "144/1", //$NON-NLS-1$
    "125/1", //$NON-NLS-1$
    "040/2", //$NON-NLS-1$
    "146/1", //$NON-NLS-1$
    "147/1", //$NON-NLS-1$
    "148/1", //$NON-NLS-1$
    "126/1", //$NON-NLS-1$
    "149/1" //$NON-NLS-1$
  };

  private MieleCFApplicationGUIFactory factory;

  KPushButton1 component;

  ApplicationContext appContext;
  ApplicationService appService;
  MieleControlFrame appliance;

  private boolean isStatusVisible;

  /** Control frame size (1..3). */
  private int frameSize;

  public MieleControlFrameGUI(ApplicationContext appContext,
    MieleCFApplicationGUIFactory factory)
  {
    this.factory = factory;
    this.appContext = appContext;
    this.appService = appContext.getApplicationService();
    this.appliance = (MieleControlFrame) appService;

    init();
  }

  // Create and initialize control frame.
  private final void init()
  {
    initConfigProperties();

    component = new KPushButton1(frameSize, false,
      KSkinManager.getColor("ControlFrame", //$NON-NLS-1$
        "Function Line Neutral"), 10); //$NON-NLS-1$
    ((KControlFrame) component).setHighlighted(true);
    applyGeneralParams((KControlFrame) component);

    // The bound 10 matches the length of DEFAULT_ICONS and the last constructor argument of
    // KPushButton1. Raising one without the others would overrun the array.
    for (int i = 1; i < 10; i++) {
      component.setIcon(i, getButtonImage("BUTTON_ICON" + i, DEFAULT_ICONS[i])); //$NON-NLS-1$
    }

    ((KActionPanel) component).addKActionListener(this);

    // Initialize control frame and potential dialog with current device.
    ((CFControlFrame) appliance).addListener(this);
    ((KControlFrame) component).setEnabled(((CFControlFrame) appliance).isEnabled());
    // The listener is registered before the first update, so a device change arriving in between
    // is still delivered. The initial state is pulled explicitly because registering does not
    // deliver it.
    deviceUpdated(appliance, appliance.getHomebusDevice());
  }

  private void initConfigProperties()
  {
    // Out-of-range or missing values fall back to frame size 1. STATE_TYPE 2, the default, shows
    // the status line, and 1 hides it.
    frameSize = getByte("FRAME_SIZE", 1, 3, //$NON-NLS-1$
      (byte) 1);
    isStatusVisible = (getByte("STATE_TYPE", 1, 2, (byte) 2) //$NON-NLS-1$
      == 2);
  }

  /**
   * Refresh Control frame for new device state.
   * @param device New device state.
   */
  final void setHomebusDevice(HomebusDevice device)
  {
    // Null after deactivate. The dialog below is still told about the device even then.
    if (component != null)
    {
      // Disable control frame if device is null.
      ((KControlFrame) component).setEnabled(device != null && ((CFControlFrame) appliance).isEnabled());
      setStatusInformation(device);
      setStateIcon(device);
    }

    // Update configuration dialog.
    MieleDeviceDialog.handleDeviceUpdated(this, device);
  }

  // Set info line text. If configured iterate over infoLines to find temperature or remaining time.
  private void setStatusInformation(HomebusDevice device)
  {
    if (isStatusVisible)
    {
      String status = null;

      if (device != null)
      {
        Vector infos = device.getInfoLines();

        int i = infos.size();

        // Walks the info lines from last to first. The first "remtime" line met from the end stops
        // the loop, while a "temp" line only sets the status and is overwritten by any "temp"
        // found earlier in the list.
        while (i-- > 0)
        {
          InfoLine infoLine = (InfoLine) infos.elementAt(i);
          String type = infoLine.getType();

          if ("remtime".equals(type)) //$NON-NLS-1$
          {
            // After remaining time nothing more is of interest.
            status = infoLine.getValue();
            break;
          }
          else if ("temp".equals(type)) //$NON-NLS-1$
          {
            // Only if no remaining time info is present : keep temperature.
            status = infoLine.getValue();
          }
        }
      }

      ((KControlFrame) component).setState(status);
    }
  }

  // Set device-type and device state specific status icon.
  private void setStateIcon(HomebusDevice device)
  {
    int code = 0;

    if (device != null)
    {
      Vector infos = device.getInfoLines();

      String status = null;
      int state = 0;
      int i = infos.size();

      // Scans from last to first without stopping, so when a type occurs more than once the line
      // nearest the start of the list wins.
      while (i-- > 0)
      {
        InfoLine infoLine = (InfoLine) infos.elementAt(i);
        String type = infoLine.getType();

        if ("status".equals(type)) //$NON-NLS-1$
        {
          status = infoLine.getRaw();
        }
        else if ("state".equals(type)) //$NON-NLS-1$
        {
          try
          {
            // A state that does not parse keeps the last value set, or 0, which getStateCode maps
            // to code 2 through its default branch.
            state = Integer.parseInt(infoLine.getRaw());
          }
          catch (Exception e)
          {
            // do nothing
          }
        }
      }

      // Without a status or with a status other than 0 or 1 the code is 4.
      if (status == null)
      {
        code = 4;
      }
      else
      {
        // Only the first character of the raw status is checked, so "10" counts as status '1'. An
        // empty raw status string would throw here.
        switch (status.charAt(0))
        {
          case '0':
          case '1':
            // States 13, 14 and 15 are produced only by getFridgeFreezerState, and only for
            // "FR/FZ". A device reporting those numbers directly still reaches the fridge and
            // freezer cases.
            state = getFridgeFreezerState(state, device);
            code = getStateCode(state);
            break;

          default:
            code = 4;
            break;
        }
      }
    }

    // Code 0 with no device, and code 4 when there is no usable status.
    component.setButtonState(code);
  }

  // Check if there are actions cancelling super(fridge|freeze).
  // If no such action is present then the user can only change between normal and
  // super(fridge|freeze) mode but the current normal state is of no interest.
  private int getFridgeFreezerState(int state, HomebusDevice device)
  {
    String type = appliance.getApplianceType();

    if ("FR/FZ".equals(type)) //$NON-NLS-1$
    {
      Vector actions = device.getActions();
      boolean hasSuperFreeze = false;
      boolean hasSuperCool = false;

      for (int i = 0; i < actions.size(); i++)
      {
        // Reuses the appliance-type variable for the action type, since the appliance type is not
        // needed after the check above.
        type = ((ActionInfo) actions.elementAt(i)).getType();

        if ("stopsuperfreeze".equals(type)) //$NON-NLS-1$
        {
          hasSuperFreeze = true;
        }
        else if ("stopsupercool".equals(type)) //$NON-NLS-1$
        {
          hasSuperCool = true;
        }
      }

      // Precedence: both stop actions give 15, stop-supercool alone gives 14, and stop-superfreeze
      // alone gives 13. With neither, the parsed device state is returned unchanged.
      if (hasSuperCool)
      {
        if (hasSuperFreeze)
        {
          state = 15;
        }
        else
        {
          state = 14;
        }
      }
      else if (hasSuperFreeze)
      {
        state = 13;
      }
    }

    return state;
  }

  // Maps the device state to a control frame state code; fridge/freezer appliances get their own codes.
  private int getStateCode(int state)
  {
    // Regard additional information for special device types
    String applianceType = appliance.getApplianceType();
    boolean isFridge = "FR".equals(applianceType); //$NON-NLS-1$
    boolean isFreezer = "FZ".equals(applianceType); //$NON-NLS-1$
    boolean isFridgeFreezer = "FR/FZ".equals(applianceType); //$NON-NLS-1$

    // Results 1 to 9 are button states matching the icon slots set in init. Any unlisted state,
    // including 0, falls back to 2.
    switch (state)
    {
      case 1:
        state = isFridgeFreezer ? 8 : 1;
        break;

      case 2:
        state = 3;
        break;

      case 5:
        state = isFridgeFreezer ? 9 : 2;
        break;

      case 14: // Fridge is in super cooling mode.
        if (isFridge || isFridgeFreezer)
        {
          // Only show action icon for devices of type fridge or fridge/freezer.
          state = 5;
        }
        else
        {
          state = 4;
        }
        break;

      case 13: // Freezer is in super freeze mode.
        if (isFreezer || isFridgeFreezer)
        {
          // Only show action icon for devices of type freezer or fridge/freezer.
          state = 6;
        }
        else
        {
          state = 4;
        }
        break;

      case 15: // Both freezer parts are in super mode.
        if (isFridgeFreezer)
        {
          // Only show action icon for devices of type fridge/freezer.
          state = 7;
        }
        else
        {
          state = 4;
        }
        break;

      default:
        state = 2;
        break;
    }

    return state;
  }

  /**
   * Applies LayoutManager generic parameters to given control object.
   * @param control Control frame to be configured.
   */
  private void applyGeneralParams(KControlFrame control)
  {
    if (control != null)
    {
      control.setAccessLevel(((DefaultCPConfigurable) appService).getAccessLevel());
      QPixmap backgroundReleased = getUserImage("BACKGROUND_RELEASED"); //$NON-NLS-1$

      if (backgroundReleased != null)
      {
        ((KComponent) control).setBackgroundBrush(new KBrush(backgroundReleased));
      }

      debug("  backgroundReleased: " + backgroundReleased); //$NON-NLS-1$

      QColor backgroundPressed = getColor("BACKGROUND_PRESSED"); //$NON-NLS-1$

      // An invalid color is skipped, so the default pressed brush stays in place.
      if (backgroundPressed != null && backgroundPressed.isValid())
      {
        ((KComponent) control).setPressedBackgroundBrush(new QBrush(backgroundPressed));
      }

      debug("  backgroundPressed: " + backgroundPressed); //$NON-NLS-1$

      QColor functionLine = getColor("FUNCTIONLINE"); //$NON-NLS-1$

      if (functionLine != null)
      {
        ((KPanel) control).setFunctionLineColor(functionLine);
      }

      String headlineText = getLocalizedConfigProperty("HEADLINE_TEXT", true); //$NON-NLS-1$
      control.setHeadlineText(headlineText);

      int headlineFontsize = getInt("HEADLINE_FONTSIZE", control.getHeadlineTextFontSize()); //$NON-NLS-1$
      control.setHeadlineTextFontSize(headlineFontsize);

      byte headlineAlignment = getByte("HEADLINE_ALIGNMENT", (byte) 1); //$NON-NLS-1$
      control.setHeadlineTextAlignment(headlineAlignment);

      QColor headlineTextcolor = getColor("HEADLINE_TEXTCOLOR"); //$NON-NLS-1$

      if (headlineTextcolor != null)
      {
        control.setHeadlineTextColor(headlineTextcolor);
      }
    }
  }

  /**
   * Gets the UI component of this GUI.
   * @return KComponent
   */
  public final KComponent getUI()
  {
    return component;
  }

  /**
   * Gets the children (if any) of this AppService.
   *
   * @return ApplicationGUI[]
   */
  public ApplicationGUI[] getChildren()
  {
    return null;
  }

  /**
   * Destroy new UI-Objects.
   * This method should be called when the parent app service GUI will be
   * removed.
   */
  public void deactivate()
  {
    ((CFControlFrame) appliance).removeListener(this);
    // The listener is removed first, so no further device updates reach this object while the
    // dialog and component are torn down.
    MieleDeviceDialog.destroy(this);

    if (component != null)
    {
      component.destroy();
      // Cleared so that the null checks in the listener callbacks skip work after destruction.
      component = null;
    }
  }

  /**
   * Notification that the access level has changed.
   *
   * @param newLevel The new access level of configurable.
   */
  public void accessLevelChanged(int newLevel)
  {
    if (component != null)
    {
      component.repaint();
    }
  }

  /**
   * Show the application GUI.
   * @param props .
   */
  public void showApplicationGUI(Dictionary props)
  {
  }

  /**
   * Read user image string from property and resolve corresponding QPixmap.
   * @param xmlKey Property name of the image path.
   * @return user image or null (if the property is not set)
   */
  public QPixmap getUserImage(String xmlKey)
  {
    String imagePath = getString(xmlKey, null);

    if (imagePath == null)
    {
      return null;
    }

    return KSkinManager.loadUserImage(imagePath);
  }

  public KMultipartImage getButtonImage(String xmlKey)
  {
    return getButtonImage((ConfigNode) null, xmlKey);
  }

  public QPixmap getButtonImage(String xmlKey, int frame)
  {
    KMultipartImage multipart = getButtonImage(xmlKey);
    // Frames out of range fall back to frame 0, while the ConfigNode overload below returns null
    // in that case.
    if (multipart != null && (frame < multipart.frameCount()))
    {
      return multipart.getFrame(frame);
    }
    else if (multipart != null && (multipart.frameCount() > 0))
    {
      return multipart.getFrame(0);
    }

    return null;
  }

  public KMultipartImage getButtonImage(ConfigNode node, String xmlKey)
  {
    return getButtonImage(node, xmlKey, null);
  }

  public QPixmap getButtonImage(ConfigNode node, String xmlKey, int frame)
  {
    KMultipartImage multipart = getButtonImage(node, xmlKey);
    if (multipart != null && (frame < multipart.frameCount()))
    {
      return multipart.getFrame(frame);
    }

    return null;
  }

  public KMultipartImage getButtonImage(String xmlKey, String defValue)
  {
    return getButtonImage(null, xmlKey, defValue);
  }

  /**
   * Load generic button picture from default button pictures.
   */
  public KMultipartImage getButtonImage(ConfigNode node, String xmlKey, String defValue)
  {
    String imageName = getString(node, xmlKey, defValue);

    if (imageName == null || imageName.length() == 0)
    {
      return null;
    }

    // All button images are looked up in skin image group "03".
    String imageGroup = "03"; //$NON-NLS-1$
    KMultipartImage image = KSkinManager.getImage(imageGroup, imageName);

    // Try default icon if requested one is not there.
    if (image == null && defValue != null && !imageName.equals(defValue))
    {
      image = KSkinManager.getImage(imageGroup, defValue);
    }

    return image;
  }

  public QColor getColor(String property)
  {
    return getColor(null, property);
  }

  public QColor getColor(ConfigNode node, String property)
  {
    return getColor(node, property, null);
  }

  public QColor getColor(ConfigNode node, String property, QColor defValue)
  {
    String colorDef = getString(node, property, null);

    // Empty and missing definitions both give the default. A lookup that throws is printed and
    // also gives the default.
    if (colorDef == null || colorDef.length() == 0)
    {
      return defValue;
    }

    try
    {
      QColor result = KSkinManager.getColor(colorDef);
      return result.isValid() ? result : defValue;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return defValue;
    }
  }

  public String getString(ConfigNode node, String property, String defValue)
  {
    return (node == null) ? ((DefaultCPConfigurable) appService).getString(property, defValue)
      : ((DefaultCPConfigurable) appService).getString(node, property, defValue);
  }

  public String getString(String property, String defValue)
  {
    return ((DefaultCPConfigurable) appService).getString(property, defValue);
  }

  public int getInt(String property, int defValue)
  {
    return ((DefaultCPConfigurable) appService).getInt(property, defValue);
  }

  public byte getByte(String property, int min, int max, byte defValue)
  {
    return ((DefaultCPConfigurable) appService).getByte(property, min, max, defValue);
  }

  public byte getByte(ConfigNode node, String property, int min, int max, byte defValue)
  {
    return ((DefaultCPConfigurable) appService).getByte(node, property, min, max, defValue);
  }

  public byte getByte(String property, byte defValue)
  {
    return ((DefaultCPConfigurable) appService).getByte(property, defValue);
  }

  public String getLocalizedConfigProperty(String property)
  {
    return getLocalizedConfigProperty(property, false);
  }

  public String getLocalizedConfigProperty(String property, boolean isHeadline)
  {
    // Keys are prefixed with the resource instance id, so instances with negative cross reference
    // ids share texts by their converted id.
    property = getResourceInstanceID(appService) + "." + property; //$NON-NLS-1$
    String defValue = "<Text>"; //$NON-NLS-1$

    if (isHeadline)
    {
      defValue = "<Headline>"; //$NON-NLS-1$
    }

    return (isHeadline)
      ? appService.getLocalizer().getLocalizedConfigProperty(property, "Default.Headline", //$NON-NLS-1$
        defValue)
      : appService.getLocalizer().getLocalizedConfigProperty(property, defValue);
  }

  public static int getResourceInstanceID(DefaultCPConfigurable configurable)
  {
    int instanceid = configurable.getInstanceId();

    // Non-negative ids are used as they are. Only negative ones are converted.
    if (instanceid >= 0)
    {
      return instanceid;
    }

    // Translate cross reference id to localisation resource id.
    return convertCrossReferenceID(instanceid);
  }

  /**
   * Translate a (negative) cross reference id to a localisation resource id.
   * @param crossReferenceId Cross reference id.
   * @return Translated resource id.
   */
  private static int convertCrossReferenceID(int crossReferenceId)
  {
    // Maps a negative cross reference id to a resource id: -(-12345)/100 = 123 by integer
    // division, minus 100 gives 23. The last two digits of the id are dropped.
    return (-crossReferenceId / 100) - 100;
  }

  /**
   * Log the exception.
   *
   * @param e
   *          The exception.
   */
  public void error(Exception e)
  {
    error("", e); //$NON-NLS-1$
  }

  /**
   * Log the exception.
   *
   * @param message
   *          An additional message.
   * @param e
   *          The exception.
   */
  public void error(String message, Exception e)
  {
    Logger.error(this, message, e);
  }

  /**
   * Send a debug message to the logger if debug is enabled.
   * @param msg
   *          The message to print.
   */
  protected void debug(String msg)
  {
    if (Logger.isDebugOn())
    {
      Logger.debug(this, msg);
    }
  }

  /**
   * Returns true if debug is on.
   * @return True if debug is on false otherwise.
   */
  protected boolean isDebugOn()
  {
    return (Logger.isDebugOn());
  }

  /**
   * Gets the Type (Application Name) of this AppService.
   * @return String
   */
  public final String getType()
  {
    return ((DefaultCPConfigurable) appService).getType();
  }

  /**
   * Gets the instance Id of this AppService.
   * @return int
   */
  public final int getInstanceId()
  {
    return ((DefaultCPConfigurable) appService).getInstanceId();
  }

  /**
   * Returns the State of this AppService.
   * @return StateNode
   */
  public StateNode getState()
  {
    return null;
  }

  /**
   * Implemented intentionally empty.
   */
  public void risingEdge(KAction action)
  {
  }

  /**
   * Implemented intentionally empty.
   */
  public void longPress(KAction action)
  {
  }

  /**
   * Same behaviour on long click as on simple click.
   */
  public void releasedLong(KAction action)
  {
    // Long and short releases both open the device dialog.
    releasedShort(action);    
  }

  /**
   * Open device dialog for device access.
   */
  public void releasedShort(KAction action)
  {
   MieleDeviceDialog.show(this);
  }

  /**
   * Control frame was disabled by / enabled for notification listener.
   *
   * @param cf Enabled / Disabled control frame
   * @param enabled True if enabled. Otherwise false
   */
  public void setEnabled(CFControlFrame cf, boolean enabled)
  {
    // Enabled only if the device is present as well.
    if (component != null)
    {
      ((KControlFrame) component).setEnabled(enabled && appliance.getHomebusDevice() != null);
    }
  }

  /**
   * Update own state with new device state.
   * @param device New device state.
   */
  public void deviceUpdated(MieleControlFrame appliance, final HomebusDevice device)
  {
    // Device updates may come from any thread, and Qt widgets must only be touched on the main
    // thread. Off-thread calls are queued and may run after deactivate, where setHomebusDevice
    // guards against the null component.
    if (KUtils.isQTMainThread())
    {
      setHomebusDevice(device);
    }
    else
    {
      // Refresh on the Qt main thread.
     QCoreApplication.invokeLater(new QTRunnable()
      {
        @Override
        public void safeRun()
        {
          setHomebusDevice(device);
        }
      });
    }
  }

  /**
   * Execute a device action.
   *
   * @param actionType Device action type
   * @param actionName Device action name
   * @param component For showing wait dialog.
   */
  void executeAction(final String actionType, final String actionName,
    KComponent component)
  {
    // The action runs inside the wait dialog's job. A null result or any non-zero response code
    // posts a warning naming the action, if notifications are available.
    appContext.jobWaitDialog(new InterruptableJob()
    {
      public void run()
      {
        ActionExecutionInfo result = appliance.executeAction(actionType);

        if (result == null || result.getResponseCode() != 0)
        {
          SystemNotifications sysNotifications = factory.getSystemNotifications();

          if (sysNotifications != null)
          {
            sysNotifications.postWarning("CP-MIELE-GW", "Action.Error", //$NON-NLS-1$ //$NON-NLS-2$
              new String[] { actionName }, System.currentTimeMillis());
          }
        }
      }

      // The gateway call cannot be cancelled, so an interrupt request is ignored.
      public void interrupt()
      {
      }

    }, 0, "Contacting Gateway", //$NON-NLS-1$
      appService.getLocalizer().getLocalizedProperty(RESOURCE_EXECUTING_ACTION), component);
  }
}
