/*
 * Shows a room temperature controller as a compact control frame whose edit button opens a
 * full-screen dialog with six mode radio buttons, heating and cooling setpoint sliders, a
 * fan-level step slider, status icon lines, a party toggle and an OK button. init builds the
 * widgets, hands this view to the RTCControl wrapper and then applies the configured button text
 * or icon. The public setters update the dialog and every frame in uiCrossRefs. The
 * KActionListener callbacks update the display and pass user changes to the registered
 * RTCActionListener. Presets are held unconverted and shown in Celsius, Fahrenheit or Kelvin
 * according to the unit flags. getState exports either the dialog's or the frame's visible values,
 * depending on whether the dialog is showing.
 */
package com.zennotec.cp.app.rtc.impl;

import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.app.gui.ImageLoader;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.ThickColorBorder;
import com.zennotec.cp.app.gui.additional.KDialog;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zennotec.cp.app.gui.control.KRoomTemperatureControl;
import com.zennotec.cp.app.gui.control.KStepSwitch2;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonGroup;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.Focusable;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.layout.TabLayout;

/**
 * Acts as listener for all of its own widgets, so each callback tells events apart by comparing
 * the event source with the stored widget fields.
 */
public class RTCFullScreenView
    extends KControlFrame
    implements RTCConstants, KImages, KSections, KColors, KActionListener {
  /**
   * Configuration key read in init with getByte; its value decides whether the frame button gets
   * localized text (TEXT) or images (ICON).
   */
  protected static final String TEXT_ICON = "BUTTON_TEXT_ICON";

  protected static final byte TEXT = 1;
  protected static final byte ICON = 2;
  protected static final byte DEF_TEXT_ICON = TEXT;
  /**
   * Set only in init; any value other than TEXT or ICON leaves the button text set in initUI.
   */
  protected byte textIcon;

  private static final String TEXT_STATIC = "BUTTON_TEXT_STATIC";
  private static final String ICON_STATIC = "BUTTON_ICON_STATIC";

  private static Integer INT_ZERO = new Integer(0);
  private static Integer INT_ONE = new Integer(1);

  private static final int MAX_STATUS3LABELS = 3;
  private static final int STATUS3_ICON_WIDTH = 20;
  private static final int STATUS3_ICON_GAP = 3;

  // RTC state
  private double currentTemp;
  /**
   * Index of the selected mode radio button (0 to 5); setOperationMode accepts larger values to
   * mean that no button is selected.
   */
  private int operationMode;
  /**
   * Presets and slider bounds are kept as received and converted to Fahrenheit only when shown, so
   * switchFahrenheit can reapply them.
   */
  private double heatingPreset, heatMin, heatMax;
  private double coolingPreset, coolMin, coolMax;
  /**
   * fanMax is the upper clamp in setFanLevel; fanLevel starts at 0, so the first setFanLevel call
   * with a nonzero value always goes through.
   */
  private int fanLevel, fanMax = 5;
  private boolean partyModeEnabled;

  private KLabel status2Label;
  private KLabel status2TextLabel;
  private KPanel status2Panel;
  private KLabel status3Label[];
  private KPanel status3Panel;

  private KLabel temperatureTextLabel;
  private KLabel temperatureValueLabel;

  private KToggleButton partyButton;
  private KPushButton okButton;

  private KDimmerControl2 heatControl, coolingControl;
  private KStepSwitch2 fanControl;

  /**
   * Order matches the radio index and the operation mode number: index 5 is the off mode that
   * initUI selects by default.
   */
  private String radioIcons[] = {
      "CP_LIST_RTC_comfort", "CP_LIST_RTC_standby", "CP_LIST_RTC_night",
      "CP_LIST_RTC_man-heat", "CP_LIST_RTC_man-cool", "CP_LIST_RTC_off"};

  /**
   * Indexed by the result of stateToMode, which yields 0 to 7 for known states.
   */
  private String cfIcons[] = {
      "CP_CF_HCF_RTC_comfort", "CP_CF_HCF_RTC_standby",
      "CP_CF_HCF_RTC_night", "CP_CF_HCF_RTC_man_heat",
      "CP_CF_HCF_RTC_man_cool", "CP_CF_HCF_RTC_off",
      "CP_CF_HCF_RTC_condens", "CP_CF_HCF_RTC_dewpoint"};

  /**
   * Indexed directly by status code in getStatusIcon; null entries yield no icon. Codes 13 to 17
   * fall on the null entries and are shown by setControlFrameState1 as fan level text instead.
   */
  public static String statusIcons[] = {
      "CP_SB_RTC_comfort", "CP_SB_RTC_standby", "CP_SB_RTC_night",
      "CP_SB_RTC_antifreeze", "CP_SB_RTC_antiheat", "CP_SB_RTC_off",
      "CP_SB_RTC_heat", "CP_SB_RTC_cool", "CP_SB_RTC_dewpoint",
      "CP_SB_RTC_condens",
      // fan
      "CP_SB_RTC_fan", "CP_SB_RTC-fan-forced", "CP_SB_RTC-fan-error",
      null, null, null, null, null,
      "CP_SB_RTC_exten", "CP_SB_RTC_manual", "CP_SB_RTC_manual",
      };

  private ButtonGroup radioGroup;
  private KRadioButton radioControls[];

  private KPanel mainPanel;
  private KDialog rtcDialog;

  /**
   * First frame built by initUI; createUIInstance clones it, and getState reads from it while the
   * dialog is hidden.
   */
  private KRoomTemperatureControl initialRTCFrame;

  private KPageTitle pageTitle;
  /**
   * Holds a single listener; each addActionListener call replaces the previous one.
   */
  private RTCActionListener rtcListener; // update RTC DPs
  private RTCControl wrapper;

  /**
   * Stays false while the fahrenheit system property forbids it, whatever switchFahrenheit is
   * passed.
   */
  private boolean showFahrenheit;
  /**
   * When true, the slider labels use Kelvin and no Fahrenheit conversion is applied to presets.
   */
  private boolean relativeUnits;
  /**
   * When true, the current temperature is shown in Kelvin, taking precedence over Fahrenheit.
   */
  private boolean relativeSensor;
  /**
   * Smallest allowed distance between cooling and heating setpoint, checked by isInDeadZone.
   */
  private float minTempDifference;
  /**
   * Last heating and cooling values shown on the sliders, converted back to Celsius when
   * Fahrenheit is shown; each slider's label update reads the other one's value to check the dead
   * zone.
   */
  private double displayedCoolingValue;
  private double displayedHeatingValue;
  private Image background;

  static final String DEGREE_C = "\u00B0C";
  static final String DEGREE_F = "\u00B0F";
  static final String DEGREE_K = "\u00B0K";

  /**
   * Boolean.getBoolean is true only when the system property is set to "true", ignoring case.
   */
  private final boolean DEBUG_GUI = Boolean.getBoolean("bje.rtc.gui.debug");
  /**
   * One bit per mode radio button, combined by getModesState through RADIO_MASKS.
   */
  static final int MASK_MODE_COMFORT = 0x01;
  static final int MASK_MODE_STANDBY = 0x02;
  static final int MASK_MODE_NIGHT = 0x04;
  static final int MASK_MODE_MAN_HEAT = 0x08;
  static final int MASK_MODE_MAN_COOL = 0x10;
  static final int MASK_MODE_OFF = 0x20;

  /**
   * Only stores the wrapper; no widget exists until init calls initUI.
   */
  public RTCFullScreenView(String appType, int deviceType,
      RTCControl wrapper) {
    super(appType, deviceType);
    this.wrapper = wrapper;
  }

  /**
   * Lays out the 788 x 352 dialog with absolute positions: a 191 wide radio column at x 0, the 390
   * wide slider panel at x 199 (0+191+8) and the 191 wide right panel at x 597 (199+390+8), all
   * starting at y 27 below the title.
   */
  private KRoomTemperatureControl initUI() {
    KRoomTemperatureControl rtcFrame = new KRoomTemperatureControl(1);
    initialRTCFrame = rtcFrame;
    // Registered in uiCrossRefs so the broadcasting setters also reach this first frame.
    uiCrossRefs.addElement(rtcFrame);
    ((KControlFrameGUI) rtcFrame).setEnabled(wrapper.isCFEnabled());

    ((KControlFrameGUI) rtcFrame).setHeadlineText("Temperature");

    rtcFrame.setButtonText("Edit temperature...");
    ((KControlFrameGUI) rtcFrame).addActionListener(this);

    rtcFrame.setState1Type(4);
    rtcFrame.setState2Type(1);

    // rtcFrame container
    mainPanel = new KPanel(null, "MainPanel");
    // Created once here; showDialog and hideDialog only toggle its visibility.
    rtcDialog = new RTCDialog(this, "RTC Dialog");
    rtcDialog.setBounds(6, 0, 788, 352);

    rtcDialog.getContentPane().setLayout(new BorderLayout());
    rtcDialog.getContentPane().add(mainPanel, "Center");

    Color functionLine = LookAndFeel.getLFColor("ControlFrame", "Function Line Temperature");
    AbstractBorder functionBorder = new ThickColorBorder(functionLine, null, null, null, 2);

    // Header
    String title = "RTC"; // todo: localize title
    pageTitle = new KPageTitle(title);
    pageTitle.setTextInsets(Insets.getInsets(2, 0, 9, 4));
    mainPanel.add(pageTitle);

    background = ImageManager.getImage("CP_CF", "def", "CP_CF6.4.6-app");

    // Shared height of the three columns; the six 49 high radio rows fill it exactly (see the loop
    // below).
    int panelsHeight = 319;

    // Radio buttons
    KPanel radioPanel = new KPanel(null, "RadioPanel");
    radioPanel.setSize(191, panelsHeight);
    radioPanel.setLocation(0, 27);
    radioPanel.setBorder(functionBorder);
    radioPanel.setBackgroundImage(background);
    radioPanel.setBackgroundImageDrawStyle(5);

    radioGroup = new ButtonGroup();
    radioControls = new KRadioButton[6];

    for (int i = 0; i < 6; i++) {
      KRadioButton radio = new KRadioButton();
      radio.addKActionListener(this);
      // The y value reduces to i * 54, giving rows at 0, 54, ..., 270; the last row ends at 270 +
      // 49 = 319, the panel height.
      radio.setBounds(0, 9 + i * 54 - 9, 191, 49);
      radioControls[i] = radio;
      // Grouped so that selecting one mode deselects the others; releasedShort reads the choice
      // back from the group.
      radioGroup.add(radio);
      radio.setIcons("11_listicons-CP_LIST", radioIcons[i]);
      radioPanel.add(radio);
    }
    mainPanel.add(radioPanel);

    // Sliders
    KPanel slidersPanel = new KPanel(new TabLayout(0, 0, 1), "RTC Sliders");
    int slidersWidth = 390;
    slidersPanel.setSize(slidersWidth, panelsHeight);
    slidersPanel.setLocation(199, 27);
    slidersPanel.setBorder(functionBorder);
    slidersPanel.setBackgroundImage(background);
    slidersPanel.setBackgroundImageDrawStyle(5);
    mainPanel.add(slidersPanel);

    heatControl = new RTCSlider(this);
    ((KControlFrameGUI) heatControl).addActionListener(this);
    ((KControlFrameGUI) heatControl).setFunctionColor(null);
    heatControl.setOpaque(false);
    ((KControlFrameGUI) heatControl).setPreferBackgroundColor(true);
    ((KControlFrameGUI) heatControl).setHeadlineText("Sollwert Heizen:");
    ((KDimmerControl1) heatControl).setState2Type(1);
    ((KDimmerControl1) heatControl).setState2Unit(DEGREE_C);
    // Gives the heating slider a label and displayedHeatingValue before any preset arrives;
    // showFahrenheit is still false here, so the label reads "19.0".
    updateHeatPresetLabel(19, false, false);

    int sliderPanelHeight = 103;
    int sliderHeight = 75;
    // 103 - 75 = 28 pixels of top padding, applied to each slider row as an EmptyBorder.
    int heightDiff = sliderPanelHeight - sliderHeight;
    KPanel heatControlPanel = new KPanel(new BorderLayout(), "HeatControl");
    heatControlPanel.setBorder(new EmptyBorder(heightDiff, 0, 0, 0));
    heatControlPanel.add(heatControl);
    heatControlPanel.setPreferredSize(new Dimension(390, 103));
    slidersPanel.add(heatControlPanel);

    coolingControl = new RTCSlider(this);
    ((KControlFrameGUI) coolingControl).addActionListener(this);
    ((KControlFrameGUI) coolingControl).setFunctionColor(null);
    coolingControl.setOpaque(false);
    ((KControlFrameGUI) coolingControl).setPreferBackgroundColor(true);
    ((KControlFrameGUI) coolingControl).setHeadlineText("Sollwert K\u00FChlen:");
    ((KDimmerControl1) coolingControl).setState2Type(1);
    ((KDimmerControl1) coolingControl).setState2Unit(DEGREE_C);
    // Initial cooling label and displayedCoolingValue of 23.5, before any preset arrives.
    updateCoolPresetLabel(23.5d, false, false);
    KPanel coolingPanel = new KPanel(new BorderLayout(), "CoolingControl");
    coolingPanel.setBorder(new EmptyBorder(heightDiff, 0, 0, 0));
    coolingPanel.add(coolingControl);
    coolingPanel.setPreferredSize(new Dimension(390, 103));
    slidersPanel.add(coolingPanel);

    fanControl = new RTCStepSlider(this);
    ((KControlFrameGUI) fanControl).addActionListener(this);
    ((KControlFrameGUI) fanControl).setFunctionColor(null);
    fanControl.setOpaque(false);
    ((KControlFrameGUI) fanControl).setPreferBackgroundColor(true);
    ((KControlFrameGUI) fanControl).setHeadlineText("L\u00FCfterstufe:");
    ((KDimmerControl1) fanControl).setState2Type(1);
    ((KDimmerControl1) fanControl).setState1Type(4);
    // fanLevel is 0 and fanMax 5 here, so the value 5 is stored and shown as "5"; no event is
    // fired because fireEvent is false.
    setFanLevel(5);
    KPanel fanPanel = new KPanel(new BorderLayout(), "FanControl");
    fanPanel.setBorder(new EmptyBorder(heightDiff, 0, 0, 0));
    fanPanel.add(fanControl);
    fanPanel.setPreferredSize(new Dimension(390, 103));
    slidersPanel.add(fanPanel);

    // right panel
    KPanel rightPanel = new KPanel(null, "RightPanel");
    rightPanel.setSize(191, panelsHeight);
    rightPanel.setLocation(597, 27);
    mainPanel.add(rightPanel);

    // status panel
    KPanel statusPanel = new KPanel(null, "StatusPanel");
    statusPanel.setSize(191, 104);
    rightPanel.add(statusPanel);

    // Status 1
    temperatureTextLabel = new KLabel("Isttemperatur:"); // text
    temperatureValueLabel = new KLabel("21.0\u00B0C"); // text
    KPanel temperaturePanel = new KPanel(new BorderLayout(),"TemperaturePanel");
    temperaturePanel.setSize(183, 26);
    temperaturePanel.add(temperatureTextLabel, "West");
    temperaturePanel.add(temperatureValueLabel, "East");
    statusPanel.add(temperaturePanel);

    // Status 2
    status2TextLabel = new KLabel("Reglerstatus:");
    status2Label = new KLabel();
    setCurrentL2Status(-1);

    status2Panel = new KPanel(new BorderLayout(), "Line2");
    status2Panel.setSize(183, 26); //todo:magic number
    status2Panel.setLocation(0, 26); //todo:magic number
    status2Panel.add(status2TextLabel, "West");
    status2Panel.add(status2Label, "East");
    statusPanel.add(status2Panel);

    // Status 3

    int status2PanelWidth = 183; //todo:magic number
    status3Label = new KLabel[MAX_STATUS3LABELS];
    status3Panel = new KPanel(null, "Line3");
    status3Panel.setSize(status2PanelWidth, 26); //todo:magic number
    status3Panel.setLocation(0, 52);

    for (int i = 0; i < status3Label.length; i++) {
      status3Label[i] = new KLabel();
      // Places each icon slot further left than the one before, as computed for the constants
      // above.
      status3Label[i].setBounds(
          (status2PanelWidth - (i + 1) * STATUS3_ICON_WIDTH - i * STATUS3_ICON_GAP),
          0, // y
          STATUS3_ICON_WIDTH, 26); //todo:magic number
      status3Panel.add(status3Label[i]);
    }
    statusPanel.add(status3Panel);
    setCurrentL3Status(-1);


    // party button
    partyButton = new KToggleButton(false);
    partyButton.setFunctionLine(true);
    partyButton.setNormalText("Party mode on");
    partyButton.setToggledText("Party mode off");
    partyButton.addKActionListener(this);
    partyButton.setSize(191, 49);
    partyButton.setLocation(0, 108);
    rightPanel.add(partyButton);

    // OK buttons
    okButton = new KPushButton("OK", false, true);
    okButton.addKActionListener(this);
    okButton.setSize(191, 49);
    okButton.setLocation(0, 270);
    rightPanel.add(okButton);

    // Runs after every widget exists, because it replaces the texts set above with localized ones.
    readResourceProperties();

    // default mode: off
    setOperationMode(5);

    return rtcFrame;
  }

  /**
   * Detaches from the wrapper first, then removes the radio buttons from their group, disposes the
   * panels and the dialog, calls the superclass and drops the widget references.
   */
  public void dispose() {
    if (wrapper != null) {
      wrapper.initGUI(null);
    }

    if (radioGroup != null) {
      for (int i = 0; i < 6; i++) {
        radioGroup.remove(radioControls[i]);
      }
    }

    if (mainPanel != null) {
      mainPanel.dispose();
      mainPanel = null;
    }

    if (rtcDialog != null) {
      rtcDialog.setVisible(false);
      rtcDialog.dispose();
      rtcDialog = null;
    }

    super.dispose();
    status2TextLabel = null;
    status2Label = null;
    status2Panel = null;
    status3Label = null;
    status3Panel = null;
    temperatureTextLabel = null;
    temperatureValueLabel = null;
    partyButton = null;
    okButton = null;
    heatControl = null;
    coolingControl = null;
    fanControl = null;
    radioGroup = null;
    radioControls = null;
    pageTitle = null;

    rtcListener = null;
    mainPanel = null;
  }

  public void addActionListener(RTCActionListener listener) {
    rtcListener = listener;
  }

  /**
   * Applies to every frame in uiCrossRefs, including the ones added by createUIInstance.
   */
  public void setEnabledGUI(boolean enabled) {
    for (int i = uiCrossRefs.size() - 1; i >= 0; i--) {
      KRoomTemperatureControl rtcFrame = (KRoomTemperatureControl) uiCrossRefs.elementAt(i);
      ((KControlFrameGUI) rtcFrame).setEnabled(enabled);
    }
  }

  /**
   * The property defaults to "true", so Fahrenheit is allowed unless the property is set to
   * another value.
   */
  private static boolean enabledFahrenheit() {
    return System.getProperty("bje.cp.rtc.fahrenheit", "true").equalsIgnoreCase("true");
  }

  /**
   * After changing the flag, updateUnits relabels the sliders and the current temperature, and
   * both presets are then reapplied from their stored values, which rebuilds each slider's range
   * and value in the new unit.
   */
  public void switchFahrenheit(boolean showFahrenheit) {
    Logger.debug("Switch Fahrenheit: " + showFahrenheit);
    this.showFahrenheit = enabledFahrenheit() ? showFahrenheit : false; // if disabled set always Celsius
    updateUnits();
    setCurrentTemperature(currentTemp);
    // reapply the last stored presets
    setHeatingPreset(heatingPreset);
    setCoolingPreset(coolingPreset);
  }

  /**
   * Returns null for -1, for status codes whose table entry is null and for images that cannot be
   * loaded. A code outside the table throws ArrayIndexOutOfBoundsException, which the calling
   * setters catch and log.
   */
  private Image getStatusIcon(int status) {
    Image image = null;
    if (status != -1) {
      String imgKey = statusIcons[status];
      debug("trying to load image " + imgKey);
      // null entries have no image
      if (imgKey != null) {
        image = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_20", imgKey);
      }
      if (image == null) {
        debug("CANNOT LOAD IMAGE: " + imgKey);
      }
    }
    return image;
  }

  public void setCurrentL2Status(int status) {
    try {
      Image image = getStatusIcon(status);
      status2Label.setIcon(image);
    }
    catch (Exception e) {
      Logger.error("",e);
    }
  }

  /**
   * Puts a single status into the first slot and clears the rest.
   */
  public void setCurrentL3Status(int status) {
    try {
      // first icon shows the status
      Image image = getStatusIcon(status);
      status3Label[0].setIcon(image);
      // remaining icons are reset
      for (int i = 1; i < MAX_STATUS3LABELS; i++) {
        status3Label[i].setIcon(null);
      }
    }
    catch (Exception e) {
      Logger.error("",e);
    }
  }

  /**
   * Fills slot i with status[i]; an empty array clears all three slots. An array longer than
   * MAX_STATUS3LABELS stops with an exception at the fourth entry, which is logged after the first
   * three slots are set.
   */
  public void setCurrentL3Status(int[] status) {
    try {
      for (int i = 0; i < status.length; i++) {
        int istatus = status[i];
        Image image = getStatusIcon(istatus);
        status3Label[i].setIcon(image);
      }
    }
    catch (Exception e) {
      Logger.error("", e);
    }
    // remaining icons (if any) must be reset
    if (status.length < MAX_STATUS3LABELS) {
      for (int i = status.length; i < MAX_STATUS3LABELS; i++) {
        status3Label[i].setIcon(null);
      }
    }
  }

  /**
   * The icon goes to the fan slider's State1 icon.
   */
  public void setFanStatus(int status) {
    debug("FULL VIEW FAN STATUS: " + status);
    try {
    Image image = getStatusIcon(status);
    ((KDimmerControl1)fanControl).setState1Icon(image);
    } catch (Exception e) {
      Logger.error("", e);
    }
  }

  /**
   * The icon is written to each frame's State1 icon.
   */
  public void setControlFrameState2(int state) {
    try {
      debug("RTC CF State2: " + state);
      Image image = getStatusIcon(state);
      for (int i = uiCrossRefs.size() - 1; i >= 0; i--) {
        KRoomTemperatureControl rtcFrame = (KRoomTemperatureControl) uiCrossRefs.elementAt(i);
        rtcFrame.setState1Icon(image);
      }
    }
    catch (Exception e) {
      Logger.error("",e);
    }
  }

  /**
   * -1 clears the frame's State2 text, codes 13 to 17 show fan levels 1 to 5 (for example 15 - 13
   * + 1 = 3) and any other code sets the frame's state icon.
   */
  public void setControlFrameState1(int state) {
    debug("RTC CF State1: " + state);
    for (int i = uiCrossRefs.size() - 1; i >= 0; i--) {
       KRoomTemperatureControl rtcFrame = (KRoomTemperatureControl) uiCrossRefs.elementAt(i);
       if (state == -1) {
         rtcFrame.setState2Text("");
       } else if (state >= 13 && state <= 17) {
	     // fanlevel present
	     int fanLevel = state - 13 + 1;
             rtcFrame.setState2Text(fanLevel + "");
       } else {
	     try {
                   debug("RTC CF State icon: " + state);
                   Image image = getStatusIcon(state);
                   rtcFrame.setState(image);
                 }
                 catch (Exception e) {
                   Logger.error("",e);
                 }
       }
    }
  }

  /**
   * For example, state 8 maps to mode 7 and selects cfIcons[7]. Unknown states map to 100 and fail
   * the mode <= 7 test, so the frames keep their current image.
   */
  public void setControlFrameMode(int state) {
    int mode = stateToMode(state);
    if(mode <= 7) {
      for (int i = uiCrossRefs.size() - 1; i >= 0; i--) {
        KRoomTemperatureControl rtcFrame = (KRoomTemperatureControl) uiCrossRefs.elementAt(i);
        rtcFrame.setImage(cfIcons[mode]);
      }
    }
  }

  public void showCurrentTemperature(boolean visible) {
    temperatureTextLabel.setVisible(visible);
    temperatureValueLabel.setVisible(visible);

    for (int i = uiCrossRefs.size() - 1; i >= 0; i--) {
      KRoomTemperatureControl rtcFrame = (KRoomTemperatureControl) uiCrossRefs.elementAt(i);
      rtcFrame.setTemperatureVisible(visible);
    }
  }

  /**
   * The value is stored even when missing, so later redraws after unit changes show "--.-" again.
   * Example with showFahrenheit: 21.0 becomes round(69.8) and is shown as "69.8°F" in the dialog
   * and on every frame.
   */
  public void setCurrentTemperature(double temp) {
    currentTemp = temp;
    String nanString = "";
    // Float.MIN_VALUE marks a missing temperature
    boolean isNan = (temp == Float.MIN_VALUE);
    if (isNan) {
      nanString = "--.-";
    }
    // determine appropriate values for the current temperature label
    String tempString;
    if (relativeSensor) {
      // special treatment for relative temperature (set it to DEGREE_K)
      tempString =
          (isNan ? nanString : "" + round(currentTemp)) + DEGREE_K;
    } else if (showFahrenheit) {
      tempString =
          (isNan ? nanString : "" + round(toFahrenheit(temp))) + DEGREE_F;
    } else {
      tempString =
          (isNan ? nanString : "" + round(currentTemp)) + DEGREE_C;
    }

    temperatureValueLabel.setText(tempString);

    for (int i = uiCrossRefs.size() - 1; i >= 0; i--) {
      KRoomTemperatureControl rtcFrame = (KRoomTemperatureControl) uiCrossRefs.elementAt(i);
      rtcFrame.setText(tempString);
    }
  }

  public void setCurrentTemperatureLabel(String label) {
    temperatureTextLabel.setText(label);
  }

  public void showFanControl(boolean visible) {
    fanControl.setVisible(visible);
  }

  public void showHeatingControl(boolean visible) {
    heatControl.setVisible(visible);
  }

  public void showCoolingControl(boolean visible) {
    coolingControl.setVisible(visible);
  }

  /**
   * Enabling restores the two state types set in initUI; disabling sets both to 0.
   */
  public void enableFanControl(boolean enabled) {
    ((KControlFrameGUI) fanControl).setEnabled(enabled);
    try {
      if (enabled) {
        debug("show fan slider status");
        ((KDimmerControl1)fanControl).setState2Type(1);
        ((KDimmerControl1)fanControl).setState1Type(4);
      } else {
        debug("hide fan slider status");
        ((KDimmerControl1)fanControl).setState2Type(0);
        ((KDimmerControl1)fanControl).setState1Type(0);
      }
     } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Enabling sets only the State2 type back to 1; the State1 type stays 0 once it has been
   * disabled.
   */
  public void enableHeatingControl(boolean enabled) {
    ((KControlFrameGUI) heatControl).setEnabled(enabled);
    try {
      if (enabled) {
        debug("show heating slider status");
        ((KDimmerControl1)heatControl).setState2Type(1);
      } else {
        debug("hide heating slider status");
        ((KDimmerControl1)heatControl).setState2Type(0);
        ((KDimmerControl1)heatControl).setState1Type(0);
      }
     } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same pattern as enableHeatingControl: enabling restores only the State2 type.
   */
  public void enableCoolingControl(boolean enabled) {
    ((KControlFrameGUI) coolingControl).setEnabled(enabled);
    try {
     if (enabled) {
       debug("show cooling slider status");
       ((KDimmerControl1)coolingControl).setState2Type(1);
     } else {
       debug("hide cooling slider status");
       ((KDimmerControl1)coolingControl).setState2Type(0);
       ((KDimmerControl1)coolingControl).setState1Type(0);
     }
    } catch (Exception e) {
     e.printStackTrace();
    }
  }

  public void setFanLevel(int fanLevel) {
    setFanLevel(fanLevel, false);
  }

  /**
   * Clamps to the range 0 to fanMax: with fanMax 3, a value of 7 becomes 3. An unchanged level
   * returns early without touching the slider or notifying anyone. With fireEvent true,
   * rtcListener is called, so a listener must be registered.
   */
  private void setFanLevel(int value, boolean fireEvent) {
    debug("updated fanControl: " + fanLevel);
    if (value > fanMax) {
      value = fanMax;
    }
    if (value < 0) {
      value = 0;
    }
    if ( fanLevel == value) {
      return;
    }

    fanLevel = value;
    fanControl.setValue(fanLevel);
    ((KDimmerControl1)fanControl).setState2Text("" + fanLevel);

    debug("Show fan level: " + fanLevel);
    if (fireEvent) {
      rtcListener.updatedFanLevel(fanLevel);
    }
  }

  /**
   * Changes only the step count and the clamp limit; the current fanLevel is not adjusted until
   * the next setFanLevel call.
   */
  public void setFanControlRange(int max) {
   debug("!!! set fan max : " + max);
   fanMax = max;
   fanControl.setMaximumSteps(max);
   ((PComponent) fanControl).revalidate();
  }

  /**
   * Example with showFahrenheit and absolute units: 20 becomes 68.0 on a slider ranging from
   * toFahrenheit(heatMin) to toFahrenheit(heatMax). The label update converts 68.0 back, so
   * displayedHeatingValue becomes 20. With relative units the label text is left as it is.
   */
  public void setHeatingPreset(double temp) {
    heatingPreset = temp;
    debug("heating degrees: " + temp);
    if (showFahrenheit && !relativeUnits) {
      temp = toFahrenheit(heatingPreset);
      debug("fahrenheit: " + temp);
    }
    // set step here BEFORE any control setter is called
    heatControl.setStep(0.5); // use 0.5 as step as default
    if (showFahrenheit && !relativeUnits) {
      heatControl.setDoubleRange(toFahrenheit(heatMin), toFahrenheit(heatMax));
    }
    else {
      heatControl.setDoubleRange(heatMin, heatMax);
    }
    double displayedTemp = temp;
    debug("scaled to display: " + displayedTemp);
    heatControl.setValue(displayedTemp);
    updateHeatPresetLabel(temp, false, true);
  }

  public void setCoolingPreset(double temp) {
    coolingPreset = temp;
    debug("cooling degrees: " + temp);
    if (showFahrenheit && !relativeUnits) {
      temp = toFahrenheit(coolingPreset);
      debug("fahrenheit: " + temp);
    }
    // set step here BEFORE any control setter is called
    coolingControl.setStep(0.5); // use 0.5 as step as default
    if (showFahrenheit && !relativeUnits) {
      coolingControl.setDoubleRange(toFahrenheit(coolMin), toFahrenheit(coolMax));
    }
    else {
      coolingControl.setDoubleRange(coolMin, coolMax);
    }
    double displayedTemp = temp;
    debug("scaled to display: " + displayedTemp);
    coolingControl.setValue(displayedTemp);
    updateCoolPresetLabel(temp, false, true);
  }

  /**
   * Updates only the label and displayedHeatingValue; the slider position and heatingPreset are
   * not changed.
   */
  public void setRelativeHeatingPreset(double temp) {
    updateHeatPresetLabel(temp, false, false);
  }

  public void setRelativeCoolingPreset(double temp) {
    updateCoolPresetLabel(temp, false, false);
  }

  /**
   * The step argument is only logged. A stored preset below the new minimum is raised to it, but
   * the slider shows this only after the next setHeatingPreset call.
   */
  public void setHeatingRange(float min, float max, float step) {
    debug("SET RTC GUI heating range: [" + min + "," + max + "] step=" + step);
    heatMin = min;
    heatMax = max;
    if (heatingPreset < heatMin) heatingPreset = heatMin;
  }

  /**
   * Unlike setHeatingRange, the stored cooling preset is not clamped to the new range.
   */
  public void setCoolingRange(float min, float max, float step) {
    coolMin = min;
    coolMax = max;
    debug("SET RTC GUI cooling range: [" + min + "," + max + "] step=" + step);
  }

  public void setMinimumInsensitiveRange(float tempDifference) {
    debug("Set temp difference: " + tempDifference);
    minTempDifference = tempDifference;
  }

  /**
   * Maps a device state to an index into cfIcons, for example 9 to 6 and 19 to 3; any other state
   * gives 100, which setControlFrameMode ignores.
   */
  public static int stateToMode(int state) {
    switch (state) {
      case 0:
        return 0;
      case 1:
        return 1;
      case 2:
        return 2;
      case 5:
        return 5;
      case 8:
        return 7;
      case 9:
        return 6;
      case 19:
        return 3;
      case 20:
        return 4;
    }
    return 100;
  }

  /**
   * Values 0 to 5 select the matching radio button; larger values clear the selection; negative
   * values are not accepted.
   */
  public void setOperationMode(int newMode) {
    debug("RTC set OperationMode " + newMode);
    operationMode = newMode;
    if (newMode <= 5) {
      radioControls[newMode].setSelected(true);
    } else {
      // radiogroup: there is always an active button, deselect it
      AbstractButton lastSelected = radioGroup.getSelected();
      if (lastSelected != null) lastSelected.setSelected(false);
    }
  }

  /**
   * Indexes 3 and 4 are the manual heating and manual cooling buttons.
   */
  public void showManualModes(boolean visible) {
    radioControls[3].setVisible(visible);
    radioControls[4].setVisible(visible);
  }

  public void enableParty(boolean newState) {
    partyModeEnabled = newState;
    partyButton.setEnabled(partyModeEnabled);
  }

  public void toggleParty(boolean newState) {
    partyButton.setToggled(newState);
  }

  /**
   * Rounds to one decimal with Math.round: 21.25 becomes 213 tenths, so 21.3, and -0.05 becomes
   * 0.0 because half values round up.
   */
  public static double round(double temp) {
    long intTemp = Math.round(temp * 10);
    temp = (double) intTemp / 10;
    return temp;
  }

  /**
   * Example: cooling 22.0, heating 21.5 and a minimum gap of 1.0 give 0.5 < 1.0, so the value is
   * true.
   */
  private boolean isInDeadZone(double coolingTemp, double heatingTemp) {
    boolean deadZone = (coolingTemp - heatingTemp) < minTempDifference;
    return deadZone;
  }

  /**
   * newValue is in display units and is rounded, then converted to Celsius so that the dead zone
   * check compares like units. When the check fails, the cooling slider is stepped once; its own
   * label update then adjusts displayedCoolingValue. The text is skipped only when label is true
   * and relative units are shown.
   */
  private void updateHeatPresetLabel(double newValue, boolean readjustCooling, boolean label) {
    newValue = round(newValue);
    double heatingC = showFahrenheit && !relativeUnits ? toCelsius(newValue) : newValue;
    debug("moved HeatSlider: " + newValue + ", heatingPreset: " + heatingPreset + ", coolingPreset: " +
        coolingPreset + ", displayedCooling" + displayedCoolingValue);
    // readjustCooling is set on user movement over the slider, then check for dead zone
    if (readjustCooling && isInDeadZone(displayedCoolingValue, heatingC)) {
      coolingControl.scrollByStep(true, true);
    }

    displayedHeatingValue = heatingC;
    debug("display heatLabel: " + newValue);
    if (!label || !relativeUnits){
      ((KDimmerControl1)heatControl).setState2Text("" + newValue);
      debug("heating text: "+newValue);
    }
  }

  /**
   * Mirror of updateHeatPresetLabel: on a dead zone hit the heating slider is stepped once, and
   * displayedCoolingValue is stored in Celsius.
   */
  private void updateCoolPresetLabel(double newValue, boolean readjustHeating, boolean label) {
    newValue = round(newValue);
    double coolingC = showFahrenheit && !relativeUnits ? toCelsius(newValue) : newValue;
    debug("moved COOLSlider: " + newValue + ", coolingPreset: " + coolingPreset + ", displayedHeating " +
        displayedHeatingValue +", heatPreset: " + heatingPreset);
    // readjustHeating is set on user movement over the slider, then check for dead zone
    if (readjustHeating && isInDeadZone(coolingC, displayedHeatingValue)) {
      heatControl.scrollByStep(false, true);
    }

    displayedCoolingValue = coolingC;
    debug("display coolLabel: " + newValue);
    if (!label || !relativeUnits){
      ((KDimmerControl1)coolingControl).setState2Text("" + newValue);
      debug("cooling text: "+newValue);
    }
  }

  /**
   * Reacts only to action type 4. Fan slider moves are stored and reported. Heating and cooling
   * slider moves update the label with the dead zone check and report the displayed value in
   * Celsius as a float.
   */
  public void risingEdge(KAction ka) {
    PComponent source = ka.getSource();
    if(ka.getActionType() != 4) return;

    debug("Rising edge from: " + ka);
    if (source == fanControl) { // fan slider
      int fanValue = fanControl.getValue();
      setFanLevel(fanValue, true);
      return;
    }

    if (source == heatControl) { // heat slider
      double heatValue = heatControl.getValue();
      debug("updated heatControl: " + heatValue);
      debug("actual degrees: " + heatValue);
      updateHeatPresetLabel(heatValue, true, true);
      rtcListener.updatedHeatingPreset((float) displayedHeatingValue);
      return;
    }

    if (source == coolingControl) { // cool slider
     double coolValue = coolingControl.getValue();
     debug("updated coolingControl: " + coolValue);
     debug("actual degrees: " + coolValue);
     updateCoolPresetLabel(coolValue, true, true);
     rtcListener.updatedCoolingPreset((float) displayedCoolingValue);
     return;
    }
  }

  /**
   * Long presses need no action.
   */
  public void longPress(KAction ka) {
  }

  public void releasedLong(KAction ka) {
  	// release long = release short; so call method
  	releasedShort(ka);
  }

  /**
   * Opening the dialog from a frame and closing it with OK happen before the listener check, so
   * both work without a registered listener. Every later branch reports to rtcListener.
   */
  public void releasedShort(KAction ka) {
    debug("short release from: " + ka);
    int eventID = ka.getActionType();
    PComponent source = ka.getSource();
    if (source instanceof KRoomTemperatureControl) {
      showDialog();
    } else if (source == okButton) {
      debug("okButton");
      hideDialog();
    }

    if(rtcListener == null) return;

    if (source == partyButton) {
      debug("updated partyButton: " + partyButton.isToggled());
      rtcListener.updatedPartyMode(partyButton.isToggled());
      return;
    }

    if (source == fanControl) { // fan slider
      int fanValue = fanControl.getValue();
      // Event 0 lowers and event 1 raises the level by one; left to right with fanMax 5 and value
      // 2, event 0 gives 1, while right to left the value is mirrored as 5 - 2 - 1 = 2.
      if (eventID == 0) {
        fanValue = fanControl.isRightToLeft() ? fanMax - fanValue - 1
                   : fanValue - 1;
        setFanLevel(fanValue, true);
     } else if (eventID == 1) {
       fanValue = fanControl.isRightToLeft() ? fanMax - fanValue + 1
                  : fanValue + 1;
     setFanLevel(fanValue, true);
      }
      return;
    }

    if (source == heatControl) { // heat slider
      heatControl.getValue();
      if (eventID == 0){
        // Event 0 scrolls in the direction given by isRightToLeft and event 1 in the opposite one,
        // so the touch buttons follow the slider's orientation.
        heatControl.scrollByStep(heatControl.isRightToLeft(), true);
      } else if (eventID == 1) {
        heatControl.scrollByStep(!heatControl.isRightToLeft(), true);
      }
      return;
    }

    if (source == coolingControl) { // cool slider
      coolingControl.getValue();
      if (eventID == 0){
        coolingControl.scrollByStep(coolingControl.isRightToLeft(), true);
      } else if (eventID == 1) {
        coolingControl.scrollByStep(!coolingControl.isRightToLeft(), true);
      }
      return;
    }

    // The event only shows that a radio button was pressed; the mode is read from the group's
    // selected button.
    if (getRadioIndex(source) != -1) {
      int newMode = getRadioIndex(radioGroup.getSelected());
      debug("updated mode: " + newMode);
      setOperationMode(newMode);
      rtcListener.updatedOperationMode(newMode);
      return;
    }

  }

  private void hideDialog() {
    rtcDialog.setVisible(false);
  }

  void showDialog() {
      rtcDialog.setVisible(true);
  }

  /**
   * Returns the position of c among the six radio buttons, or -1 when c is not one of them,
   * including when c is null.
   */
  private int getRadioIndex(PComponent c) {
    for (int i = 0; i <= 5; i++) {
      if (radioControls[i] == c) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Sets the page title of the full-screen view; the other texts are ignored.
   */
  public void setTitle(String title, String headlineText,
      String frameButtonText) {
    pageTitle.setText(title);
  }

  /**
   * Example: 20 °C gives 9/5 * 20 + 32 = 68 °F; toCelsius(68) gives back 20.
   */
  public static double toFahrenheit(double cels) {
    return 9d / 5d * cels + 32;
  }

  public static double toCelsius(double fahr) {
    return 5d / 9d * (fahr - 32);
  }

  /**
   * Writes to standard output when DEBUG_GUI is set, and also to the Logger when its debug level
   * is on.
   */
  private void debug(String s) {
    if (DEBUG_GUI) {
      System.out.println("RTC GUI: " + s);
    }
    if (Logger.isDebugOn()) {
      Logger.debug(s);
    }
  }

  /**
   * Slider with minus and plus touch buttons around the slider; the current value is read before
   * the raise position is set from the right-to-left property and written back afterwards.
   */
  static class RTCSlider extends KDimmerControl2 {
    private final RTCFullScreenView owner;
    RTCSlider(RTCFullScreenView owner) {
      super(2, false);
      this.owner = owner;
      createTouchButtons();
      // add +/- touch areas (on thumb, continuous change, rising edge)
      addTouchAreaComps(new PComponent[] {minus, slider, slider, slider,
        slider, plus});
      this.setFunctionLinePaint(false);
      double value = getValue();
      // right-to-left direction from system property
      setRaisePosition(! Boolean.getBoolean("bje.cp.rtl.user"));
      setValue(value);
    }
  }

  /**
   * Fan step slider built with 5 steps; the touch areas and the value restore follow RTCSlider.
   */
  static class RTCStepSlider extends KStepSwitch2 {
    private final RTCFullScreenView owner;

    RTCStepSlider(RTCFullScreenView owner) {
      super(2, 5, false);
      this.owner = owner;
      createTouchButtons();
      // add +/- touch areas (on thumb, continuous change, rising edge)
      addTouchAreaComps(new PComponent[] {minus, stepSwitch, stepSwitch,
        stepSwitch, stepSwitch, plus});
      this.setFunctionLinePaint(false);
      int value = getValue();
      // right-to-left direction from system property
      setRaisePosition(! Boolean.getBoolean("bje.cp.rtl.user"));
      setValue(value);
    }
  }

  /**
   * Each of these six methods enables one radio button by index; the enabled states also feed
   * getModesState.
   */
  public void enableComfort(boolean newState) {
    radioControls[0].setEnabled(newState);
  }

  public void enableStandby(boolean newState) {
    radioControls[1].setEnabled(newState);
  }

  public void enableNight(boolean newState) {
    radioControls[2].setEnabled(newState);
  }

  public void enableManualHeating(boolean newState) {
    radioControls[3].setEnabled(newState);
  }

  public void enableManualCooling(boolean newState) {
    radioControls[4].setEnabled(newState);
  }

  public void enableOffMode(boolean newState) {
    radioControls[5].setEnabled(newState);
  }

  /**
   * While the dialog is visible, exports the slider texts with their units, thumb anchors in
   * desktop coordinates, enabled flags, fan values, status icon paths and enabled modes; otherwise
   * it exports the first frame's headline, icons, texts and button text.
   */
  public void getState(StateNode rtcNode) {
    if(rtcDialog.isVisible()) {
      Point heatAnchor = getCenterAnchor(heatControl);
      Point coolingAnchor = getCenterAnchor(coolingControl);
      getCenterAnchor(fanControl);
      // comma separated paths of the line 3 icons
      String status3lines = "";
      for (int i = 0; i < status3Label.length; i++) {
        Image lineIcon = status3Label[i].getIcon();
        if (lineIcon == null) {
          // no need checking next ones
          break;
        }
        if (i > 0) {
          status3lines += ',';
        }
        status3lines += ImageLoader.getImagePath(lineIcon);
      }
      String status2line = ImageLoader.getImagePath(status2Label.getIcon());
      status2line = status2line == null ? "" : status2line;

      rtcNode.setProperty("@DS_VISUAL_STATE", INT_ONE);
      rtcNode.setProperty("@DS_MODE_SELECTION", new Integer(operationMode));
      rtcNode.setProperty("@DS_SPH_TEMP", heatControl.getState2Text()
          + heatControl.getState2Unit());
      rtcNode.setProperty("@DS_SPH_ANCHOR_X", new Integer(heatAnchor.x));
      rtcNode.setProperty("@DS_SPH_ANCHOR_Y", new Integer(heatAnchor.y));
      rtcNode.setProperty("@DS_SPH_ENABLED", heatControl.isEnabled() ? Boolean.TRUE : Boolean.FALSE);
      rtcNode.setProperty("@DS_SPC_TEMP", coolingControl.getState2Text()
          + coolingControl.getState2Unit());
      rtcNode.setProperty("@DS_SPC_ANCHOR_X", new Integer(coolingAnchor.x));
      rtcNode.setProperty("@DS_SPC_ANCHOR_Y", new Integer(coolingAnchor.y));
      rtcNode.setProperty("@DS_SPC_ENABLED", coolingControl.isEnabled() ? Boolean.TRUE : Boolean.FALSE);
      rtcNode.setProperty("@DS_FAN_LEVEL", fanControl.getState2Text());
      rtcNode.setProperty("@DS_FAN_ACTUAL_STAGE ", new Integer(fanControl.getValue()));
      rtcNode.setProperty("@DS_FAN_STAGES", new Integer(fanControl.getSteps()));
      rtcNode.setProperty("@DS_FAN_ENABLED", fanControl.isEnabled() ? Boolean.TRUE : Boolean.FALSE);
      rtcNode.setProperty("@DS_TEMPERATURE_TEXT", temperatureValueLabel.getText());
      rtcNode.setProperty("@DS_STATUS_ICON", status2line);
      rtcNode.setProperty("@DS_STATUS2_ICON", status3lines);
      rtcNode.setProperty("@DS_PARTYB_ENABLED", partyButton.isEnabled() ? Boolean.TRUE : Boolean.FALSE);
      rtcNode.setProperty("@DS_MODES_STATE", new Integer(getModesState()));
    }
    else { // Dialog not visible
      KRoomTemperatureControl rtcFrame = this.initialRTCFrame;

      rtcNode.setProperty("@DS_VISUAL_STATE", INT_ZERO);
      rtcNode.setProperty("@DS_HEADLINE_TEXT", rtcFrame.getHeadlineText());
      rtcNode.setProperty("@DS_FAN_LEVEL", "");
      Image image = rtcFrame.getStateIcon();
      rtcNode.setProperty("@DS_STATUS_ICON", image == null ? "" : ImageLoader.getImagePath(image));
      image = rtcFrame.getImage();
      rtcNode.setProperty("@DS_OPERATING_MODE_ICON", image == null ? "" : ImageLoader.getImagePath(image));
      rtcNode.setProperty("@DS_TEMPERATURE_TEXT", rtcFrame.getText());
      rtcNode.setProperty("@DS_EDITBUTTON_TEXT", rtcFrame.getButtonText());
    }
  }

  /**
   * Same order as radioControls, so index i of one array belongs to index i of the other.
   */
  static final int RADIO_MASKS[] = {
    MASK_MODE_COMFORT, MASK_MODE_STANDBY, MASK_MODE_NIGHT,
    MASK_MODE_MAN_HEAT, MASK_MODE_MAN_COOL, MASK_MODE_OFF
  };

  /**
   * Example: only comfort and off enabled gives 0x01 | 0x20 = 0x21, which is 33.
   */
  private int getModesState() {
    int flags = 0;
    for (int i = 0; i < radioControls.length; i++) {
      if(radioControls[i].isEnabled()) flags |= RADIO_MASKS[i];
    }
    return flags;
  }

  /**
   * Converts the slider thumb center from the control's own coordinates to those of the current
   * desktop.
   */
  private Point getCenterAnchor(KDimmerControl2 control) {
    PComponent desktop = Env.getShared().getCurrentDesktop();
    Point anchorCenter = control.getThumbCenter();
    Point anchorCenterAbs = PGUIUtilities.convertPoint(control, anchorCenter,
        (Focusable) desktop);
    return anchorCenterAbs;
  }

  /**
   * The center uses integer division, so a thumb 25 wide at x 10 gives x 10 + 12 = 22 before
   * conversion.
   */
  private Point getCenterAnchor(KStepSwitch2 control) {
    PComponent desktop = Env.getShared().getCurrentDesktop();
    Rectangle thumbBounds = control.getThumbBounds();
    return PGUIUtilities.convertPoint(control,
        thumbBounds.x + thumbBounds.width / 2,
        thumbBounds.y + thumbBounds.height / 2, desktop);
  }

  /** set display units: if true relativ scale, otherwise absolute scale */
  public void setRelativeUnits(boolean relativeUnits) {
    this.relativeUnits = relativeUnits;
    updateUnits();
  }

  /** set sensor type: if true relativ scale sensor, otherwise absolute scale sensor */
  public void setRelativeSensor(boolean relativeSensor) {
    this.relativeSensor = relativeSensor;
    setCurrentTemperature(currentTemp);
  }

  /**
   * Kelvin takes precedence over Fahrenheit, and Fahrenheit over Celsius; the current temperature
   * is redrawn afterwards because its text carries the unit.
   */
  private void updateUnits() {
    if (relativeUnits) {
      ((KDimmerControl1)heatControl).setState2Unit(DEGREE_K);
      ((KDimmerControl1)coolingControl).setState2Unit(DEGREE_K);
    } else if (showFahrenheit) {
      ((KDimmerControl1)heatControl).setState2Unit(DEGREE_F);
      ((KDimmerControl1)coolingControl).setState2Unit(DEGREE_F);
    } else {
      ((KDimmerControl1)heatControl).setState2Unit(DEGREE_C);
      ((KDimmerControl1)coolingControl).setState2Unit(DEGREE_C);
    }
    setCurrentTemperature(currentTemp);
  }

  private void readResourceProperties() {
    ((KControlFrameGUI) heatControl).setHeadlineText(getLocalizedProperty("HeatControl"));
    ((KControlFrameGUI) coolingControl).setHeadlineText(getLocalizedProperty("CoolingControl"));
    ((KControlFrameGUI) fanControl).setHeadlineText(getLocalizedProperty("FanControl"));
    status2TextLabel.setText(getLocalizedProperty("Line2"));
    partyButton.setNormalText(getLocalizedProperty("Party.mode.on"));
    partyButton.setToggledText(getLocalizedProperty("Party.mode.off"));
    okButton.setText(getLocalizedProperty("Button.OK"));
  }

  /**
   * initUI must run first, because the wrapper and the superclass initialisation work on the
   * widgets it creates; the configured text or icon is applied last and replaces the default
   * button text.
   */
  public void init() {
    KRoomTemperatureControl rtcFrame = initUI();
    wrapper.initGUI(this); // crossrefs

    // SpecificDS cf generic params
    super.init();
    applyGeneralParams(rtcFrame);

    textIcon = getByte(TEXT_ICON, DEF_TEXT_ICON);
    debug("  textIcon: " + textIcon);
    if (textIcon == TEXT) {
      String text = getLocalizedConfigProperty(TEXT_STATIC);
      rtcFrame.setButtonText(text);
    } else if (textIcon == ICON) {
      Image icon = getButtonImage(ICON_STATIC);
      Image iconDisabled = getButtonImageDisabled(ICON_STATIC);
      rtcFrame.setButtonIcon(icon, iconDisabled);
    }
  }

  /**
   * Clones the initial frame and registers the clone in uiCrossRefs, so it receives the same
   * updates; init must already have run.
   */
  public PComponent createUIInstance() {
    KRoomTemperatureControl crossRef;
    crossRef = (KRoomTemperatureControl) initialRTCFrame.createCrossRef();
    uiCrossRefs.addElement(crossRef);
    return (PComponent) crossRef;
  }

  public String getName() {
    return wrapper.title;
  }

  public void handleRequest(int stateDP, Object value) {
    wrapper.handleRequest(stateDP, value);
  }

  public StateNode getState() {
    return wrapper.getState();
  }
}
