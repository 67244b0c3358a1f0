/*
 * Builds and drives a full-screen editor for the command list of one scene: a selection list with
 * name, delay and value columns, up/down reordering, a delay spinner, and value widgets that
 * change with the highlighted command's data type. setScene loads the commands into the sceneInfo
 * array, and move, delete and insert keep that array in step with the list rows, index for index.
 * Each highlight change goes through highlightChanged, which picks the value widget to show and
 * fills it. Button releases reach releasedShort, which dispatches to handlers that write the new
 * value into sceneInfo and refresh the matching list cell. Save hands the array to the scene and
 * returns to the view only when no CycleException is thrown.
 */
package com.zennotec.cp.app.scenes.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.additional.KSpinButtonExt;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.dialogs.DialogInfoExt;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.app.gui.image.ImageGroups;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.scenes.impl.ApplicationFullScreenView;
import com.zennotec.cp.app.scenes.impl.CycleException;
import com.zennotec.cp.app.scenes.impl.Scene;
import com.zennotec.cp.app.scenes.impl.ScenesCommandInfo;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.ButtonGroup;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;

import java.util.Date;
import java.util.Vector;

/**
 * This class implements the GUI to edit a scene.
 */
public class EditSceneGUI
  implements KListActionListener, KActionListener, ImageGroups, KImages,
  KSections, KColors, KFonts {

  private static final int BUTTON_UP_DOWN_X = 0;
  private static final int BUTTON_UP_DOWN_WIDTH = 63;
  private static final int BUTTON_UP_Y = 108;
  private static final int BUTTON_DOWN_Y = 162;
  private static final int LIST_X = 71;
  private static final int LIST_Y = 0;
  private static final int SPIN_BUTTON_X = 398;
  private static final int SPIN_BUTTON_Y = 0;
  private static final int DIMMER_Y = 82;
  private static final int VALUE_TITLE_X = 398;
  private static final int VALUE_TITLE_Y = 83;
  private static final int VALUE_TITLE_HEIGHT = 25;
  private static final int VALUE_TITLE_WIDTH = 390;
  private static final int RADIO_BUTTON_WIDTH = 191;
  private static final int RADIO_BUTTON_HEIGHT = 49;
  private static final int RADIO_BUTTON_Y = 0;
  private static final int RADIO_BITTON_LEFT_X = 0;
  private static final int RADIO_BITTON_RIGHT_X = 199;
  private static final int VALUE_PANEL_X = 398;
  private static final int VALUE_PANEL_WIDTH = 390;
  private static final int VALUE_PANEL_HEIGHT = 49;
  private static final int VALUE_PANEL_LINE1_Y = 108;
  private static final int VALUE_PANEL_LINE2_Y = 162;

  /**
   * Column indices into each row array, which setScene builds as {display name, delay text, value
   * text}; index 0 is the name column.
   */
  private static final int COLUMN_DELAY = 1;
  private static final int COLUMN_VALUE = 2;

  /**
   * The owning view, cast to KApplication for localized strings and to DefaultCPConfigurable for
   * the dialog type; dispose sets it to null, so no other method may run afterwards.
   */
  private ApplicationFullScreenView view;

  // Panel buttons
  private KPanel mainPanel;
  private KPushButton upButton;
  private KPushButton downButton;
  private KSelectionList selectionList;
  private KSpinButton spinButton;
  private KLabel valueTitle;
  private KPanel radioButtonLine1Panel;
  private KPanel radioButtonLine2Panel;
  private KRadioButton leftLine1RadioButton;
  private KRadioButton leftLine2RadioButton;
  private KRadioButton rightLine1RadioButton;
  private KRadioButton rightLine2RadioButton;
  private KLabel textLabel;
  private KPushButton textButton;
  private KSpinButtonExt spinExtButton;
  private KPushButton insertButton;
  private KPushButton deleteButton;
  private KPushButton backButton;
  private KPushButton saveButton;

  /**
   * Reused scratch buffer for delay text while the list is filled; capacity 5 fits a two-digit,
   * separator, two-digit value such as "01:30".
   */
  private StringBuffer timeBuffer;

  private String textOn;
  private String textOff;
  private String textDP2BitNoControl;
  private String textDP2BitControl;
  /**
   * Eight localized dimming labels filled in init, indexed by the DPDimming value in toText3.
   */
  private String[] textDPDimmingValue;

  private Scene scene;
  /**
   * One entry per list row, in the same order; row i of selectionList always describes
   * sceneInfo[i], which the handlers rely on when they index it with the highlighted row.
   */
  private ScenesCommandInfo[] sceneInfo;
  /**
   * Both dialog infos are created lazily on first use and reused; dispose hides any that exist.
   */
  private WarningDialogInfo warningDialogInfo;
  private DialogInfoExt numpadDialogInfo;
  /**
   * Reused timestamp for the warning dialog, created along with warningDialogInfo and then only
   * reset with setTime.
   */
  private Date dateException;

  /**
   * Chooses the delay format for both parsing and display; setScene sets it to true when there is
   * no scene or when ApplicationFullScreenView.isHM accepts the scene.
   */
  private boolean isHMDelay;

  public EditSceneGUI(ApplicationFullScreenView view) {
    this.view = view;

    // All widgets must exist before setScene or any listener callback, since those methods
    // dereference the fields without null checks.
    init();
  }

  private void init() {
    upButton = new KPushButton(null, false, true);
    upButton.setIcons("10_applicationfunctions-CP_APP", "CP_CF_APP_scene-up");
    upButton.setBounds(
      BUTTON_UP_DOWN_X, BUTTON_UP_Y,
      BUTTON_UP_DOWN_WIDTH, 49);
    upButton.addKActionListener(this);

    downButton = new KPushButton(null, false, false);
    downButton.setIcons("10_applicationfunctions-CP_APP", "CP_CF_APP_scene-down");
    downButton.setBounds(
      BUTTON_UP_DOWN_X, BUTTON_DOWN_Y,
      BUTTON_UP_DOWN_WIDTH, 49);
    downButton.addKActionListener(this);

    // The delay and value headers are kept in locals because they are reused as the spinner and
    // value headlines with a trailing colon.
    String delay =
      ((KApplication)view).getLocalizedProperty("List.EditScene.Header.Delay");
    String value =
      ((KApplication)view).getLocalizedProperty("List.EditScene.Header.Value");

    selectionList = new KSelectionList(33);
    selectionList.setKListActionListener(this);
    selectionList.setHeaders(new String[]{
      ((KApplication)view).getLocalizedProperty(
        "List.EditScene.Header.Selection"),
      delay,
      value});
    selectionList.setLocation(LIST_X, LIST_Y);

    spinButton = new KSpinButton(4, 1, (byte)0);
    spinButton.setLocation(SPIN_BUTTON_X, SPIN_BUTTON_Y);
    spinButton.setHeadlineText(new StringBuffer().append(
      delay).append(':').toString());
    spinButton.addKActionListener(this);
    spinButton.setMaxHours(100);

    Color functionLineColor =
      LookAndFeel.getLFColor("PushButton", "Function Line Light");

    // The line-2 radio buttons get the same bounds as the line-1 pair; they are told apart by the
    // panel they are added to, and the two panels sit at different y values.
    leftLine1RadioButton = new KRadioButton();
    leftLine1RadioButton.setBounds(
      RADIO_BITTON_LEFT_X, RADIO_BUTTON_Y,
      RADIO_BUTTON_WIDTH, RADIO_BUTTON_HEIGHT);
    leftLine1RadioButton.addKActionListener(this);

    leftLine2RadioButton = new KRadioButton();
    leftLine2RadioButton.setBounds(
      RADIO_BITTON_LEFT_X, RADIO_BUTTON_Y,
      RADIO_BUTTON_WIDTH, RADIO_BUTTON_HEIGHT);
    leftLine2RadioButton.addKActionListener(this);

    rightLine1RadioButton = new KRadioButton();
    rightLine1RadioButton.setBounds(
      RADIO_BITTON_RIGHT_X, RADIO_BUTTON_Y,
      RADIO_BUTTON_WIDTH, RADIO_BUTTON_HEIGHT);
    rightLine1RadioButton.addKActionListener(this);

    rightLine2RadioButton = new KRadioButton();
    rightLine2RadioButton.setBounds(
      RADIO_BITTON_RIGHT_X, RADIO_BUTTON_Y,
      RADIO_BUTTON_WIDTH, RADIO_BUTTON_HEIGHT);
    rightLine2RadioButton.addKActionListener(this);

    // Two separate groups make each line an independent either-or choice, so a two-bit value can
    // have its control and value picked separately.
    ButtonGroup group = new ButtonGroup();
    group.add(leftLine1RadioButton);
    group.add(rightLine1RadioButton);

    ButtonGroup group2 = new ButtonGroup();
    group2.add(leftLine2RadioButton);
    group2.add(rightLine2RadioButton);

    Font font = LookAndFeel.getLFFont("PushButton", "Headline Font");
    // Center title for value if has one line only
    int top = 18 - font.getAscent();
    valueTitle = new KLabel(new StringBuffer().append(value).append(':').toString(),
      null, 2);
    // Left and right insets are swapped for right-to-left layouts so the 6-pixel gap stays on the
    // reading side.
    Insets insets =
      valueTitle.isRightToLeft() ? Insets.getInsets(top, 0, 0, 6) :
                                   Insets.getInsets(top, 6, 0, 0);
    valueTitle.setTextInsets(insets);
    valueTitle.setFont(font);
    valueTitle.setForeground(
      LookAndFeel.getLFColor("PushButton", "Title Color"));
    valueTitle.setBounds(VALUE_TITLE_X, VALUE_TITLE_Y, VALUE_TITLE_WIDTH,
      VALUE_TITLE_HEIGHT);

    Image bgImage = ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app");
    radioButtonLine1Panel = new KPanel(null,
      "Value RadioButton Line1 Panel");
    radioButtonLine1Panel.addFunctionLine(functionLineColor);
    radioButtonLine1Panel.setBackgroundImage(bgImage);
    radioButtonLine1Panel.setBackgroundImageDrawStyle(5);
    radioButtonLine1Panel.setBounds(VALUE_PANEL_X, VALUE_PANEL_LINE1_Y,
      VALUE_PANEL_WIDTH, VALUE_PANEL_HEIGHT);
    radioButtonLine1Panel.setFunctionLineHeight(1);
    radioButtonLine1Panel.add(leftLine1RadioButton);
    radioButtonLine1Panel.add(rightLine1RadioButton);

    radioButtonLine2Panel = new KPanel(null,
      "Value RadioButton Line2 Panel");
    radioButtonLine2Panel.addFunctionLine(functionLineColor);
    radioButtonLine2Panel.setBackgroundImage(bgImage);
    radioButtonLine2Panel.setBackgroundImageDrawStyle(5);
    radioButtonLine2Panel.setBounds(VALUE_PANEL_X, VALUE_PANEL_LINE2_Y,
      VALUE_PANEL_WIDTH, VALUE_PANEL_HEIGHT);
    radioButtonLine2Panel.setFunctionLineHeight(1);
    radioButtonLine2Panel.add(leftLine2RadioButton);
    radioButtonLine2Panel.add(rightLine2RadioButton);

    Font metaFont = LookAndFeel.getLFFont("Metainformation", "Font");
    Color metaColor =
      LookAndFeel.getLFColor("Metainformation", "Text Color");
    // Reuses the insets built for valueTitle; this must happen before the variable is reassigned
    // for textButton below.
    textLabel = new KLabel(null, insets, 2);
    textLabel.setFont(metaFont);
    textLabel.setForeground(metaColor);
    // textLabel, textButton and the line-1 radio panel share the same rectangle; setValueVisible
    // shows only the one that fits the highlighted command's type.
    textLabel.setBounds(VALUE_PANEL_X, VALUE_PANEL_LINE1_Y,
      VALUE_PANEL_WIDTH, VALUE_PANEL_HEIGHT);

    textButton = new KPushButton(null, true, false);
    insets = textButton.isRightToLeft() ? Insets.getInsets(0, 0, 0, 6) :
                                          Insets.getInsets(0, 6, 0, 0);
    textButton.setBounds(VALUE_PANEL_X, VALUE_PANEL_LINE1_Y,
      VALUE_PANEL_WIDTH, VALUE_PANEL_HEIGHT);
    textButton.setHorizontalAlignment(2);
    textButton.setTextInsets(insets);
    textButton.addKActionListener(this);

    spinExtButton = new KSpinButtonExt(4, 1);
    spinExtButton.setLocation(VALUE_PANEL_X, DIMMER_Y);
    spinExtButton.setHeadlineText(new StringBuffer().append(value).append(':').toString());
    spinExtButton.addKActionListener(this);
    spinExtButton.setMaxSeparatorWidth();

    insertButton = new KPushButton(
      ((KApplication)view).getLocalizedProperty("Button.Function.Insert"),
      false, true);
    insertButton.setLinkButton();
    insertButton.addKActionListener(this);
    insertButton.setBounds(398, 216, 191, 49);
    insertButton.setWordwrap(true);

    deleteButton = new KPushButton(
      ((KApplication)view).getLocalizedProperty("Button.Function.Delete"),
      false, true);
    deleteButton.addKActionListener(this);
    deleteButton.setBounds(398, 270, 191, 49);
    deleteButton.setWordwrap(true);

    backButton = new KPushButton(
      ((KApplication)view).getLocalizedProperty("Button.Back"),
      false, true);
    backButton.addKActionListener(this);
    backButton.setBounds(597, 216, 191, 49);
    backButton.setWordwrap(true);

    saveButton = new KPushButton(
      ((KApplication)view).getLocalizedProperty("Button.Save"),
      false, true);
    saveButton.addKActionListener(this);
    saveButton.setBounds(597, 270, 191, 49);
    saveButton.setWordwrap(true);

    mainPanel = new KPanel(null, "SceneEditor - Edit Scene");
    mainPanel.add(upButton);
    mainPanel.add(downButton);
    mainPanel.add(selectionList);
    mainPanel.add(spinButton);
    mainPanel.add(valueTitle);
    mainPanel.add(radioButtonLine1Panel);
    mainPanel.add(radioButtonLine2Panel);
    mainPanel.add(textLabel);
    mainPanel.add(textButton);
    mainPanel.add(spinExtButton);
    mainPanel.add(insertButton);
    mainPanel.add(deleteButton);
    mainPanel.add(backButton);
    mainPanel.add(saveButton);

    // Called with no source and row -1 so the value widgets start hidden and the up, down and
    // delete buttons start disabled before any scene is loaded; the null source is safe because it
    // is only read when a row is highlighted.
    highlightChanged(null, -1);

    timeBuffer = new StringBuffer(5);

    textOn =
      ((KApplication)view).getLocalizedProperty("Value.On");
    textOff =
      ((KApplication)view).getLocalizedProperty("Value.Off");
    textDP2BitNoControl =
      ((KApplication)view).getLocalizedProperty("Value.DP2Bit.NoControl");
    textDP2BitControl =
      ((KApplication)view).getLocalizedProperty("Value.DP2Bit.Control");
    textDPDimmingValue = new String[8];
    // Loads keys "Value.DPDimming.Value0" through "Value.DPDimming.Value7".
    for(int i = 0; i < textDPDimmingValue.length; i++) {
      textDPDimmingValue[i] = ((KApplication)view).getLocalizedProperty(
        new StringBuffer("Value.DPDimming.Value").append(i).toString());
    }

    warningDialogInfo = null;
    numpadDialogInfo = null;
  }

  public KPanel getUI() {
    return mainPanel;
  }

  /**
   * Releases listeners, closes any open dialog and drops widget references; the object cannot be
   * used after this call.
   */
  public void dispose() {
    selectionList.setKListActionListener(null);

    if (warningDialogInfo != null) {
      DialogManager.getInstance().hideDialog(warningDialogInfo);
      warningDialogInfo = null;
    }
    if (numpadDialogInfo != null) {
      DialogManager.getInstance().hideDialog(numpadDialogInfo);
      numpadDialogInfo = null;
    }

    view = null;
    mainPanel = null;
    upButton = null;
    downButton = null;
    selectionList = null;
    spinButton = null;
    valueTitle = null;
    radioButtonLine1Panel = null;
    radioButtonLine2Panel = null;
    leftLine1RadioButton = null;
    leftLine2RadioButton = null;
    rightLine1RadioButton = null;
    rightLine2RadioButton = null;
    textLabel = null;
    textButton = null;
    insertButton = null;
    deleteButton = null;
    backButton = null;
    saveButton = null;
  }

  // KListActionListener interface:
  public void highlightChanged(KSelectionList source, int row) {
    // Row -1 means nothing is highlighted; the && keeps sceneInfo from being read in that case.
    boolean isHighlighted = row != -1;
    boolean isReleased = isHighlighted && sceneInfo[row].isReleased();

    // Delete, the delay spinner and the value widgets are editable only when the highlighted
    // command reports isReleased; otherwise they are shown but disabled.
    deleteButton.setEnabled(isReleased);
    spinButton.setVisible(isHighlighted);
    spinButton.setEnabled(isReleased);

    if (isHighlighted) {
      // The first row cannot move up and the last cannot move down, which keeps move's target row
      // inside the list.
      upButton.setEnabled(row > 0);
      downButton.setEnabled(row < source.size() - 1);

      Object[] rowData = source.getRow(row);

      // The spinner is loaded from the list's delay text rather than from sceneInfo, so the text
      // written by setScene or spinPerformed must keep the two-digit format that setSpinTime
      // parses.
      setSpinTime((String)rowData[COLUMN_DELAY]);

      boolean isRadioLine1Visible = false;
      boolean isRadioLine2Visible = false;
      boolean isTextVisible = false;
      boolean isTextButtonVisible = false;
      boolean isSpinExtVisible = false;

      // Setting the value
      if (ApplicationFullScreenView.isAction(sceneInfo[row])) {
        Object value = sceneInfo[row].getValue();
        switch(sceneInfo[row].getDPFunction().getDataType()) {
          // Type 1 holds a Boolean: true selects the left radio button. The locals textOn and
          // textOff hide the fields, so this.textOn and this.textOff are the fallback labels.
          case 1:
            isRadioLine1Visible = true;
            KRadioButton selected1 =
              ((Boolean)value).booleanValue() ? leftLine1RadioButton :
                                                rightLine1RadioButton;
            String textOn = getBit1LocaleText(sceneInfo[row], "1", this.textOn);
            String textOff = getBit1LocaleText(sceneInfo[row], "0", this.textOff);
            setRadioButtonsText(true, textOn, textOff, selected1);
            break;
          case 2:
            isRadioLine1Visible = true;
            isRadioLine2Visible = true;
            DP2Bit bit2 = (DP2Bit)value;
            KRadioButton selected2 = bit2.getControl() ? leftLine1RadioButton :
                                                         rightLine1RadioButton;
            setRadioButtonsText(true, textDP2BitControl, textDP2BitNoControl,
              selected2);
            selected2 = bit2.getValue() ? leftLine2RadioButton :
                                          rightLine2RadioButton;
            String textDP2BitValue1 = 
              getBit1LocaleText(sceneInfo[row], "1", this.textOn);
            String textDP2BitValue0 = 
              getBit1LocaleText(sceneInfo[row], "0", this.textOff);
            setRadioButtonsText(false, textDP2BitValue1, textDP2BitValue0,
              selected2);
            break;
          // Type 3 is shown read-only, using the text already in the list cell, which toText3
          // built.
          case 3:
            isTextVisible = true;
            textLabel.setText((String)rowData[COLUMN_VALUE]);
            break;
          // These numeric types show their list text on a button; pressing it opens the numpad
          // through textButtonPerformed.
          case 4:
          case 5:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
            isTextButtonVisible = true;
            textButton.setText((String)rowData[COLUMN_VALUE]);
            break;
          // Type 13 holds a String that is shown read-only as is.
          case 13:
            isTextVisible = true;
            textLabel.setText((String)value);
            break;

          case 14:
            isSpinExtVisible = true;
            DPTime time = (DPTime)value;

            // Ranges are set before setLeft, setCenter and setRight so the hours, minutes and
            // seconds of the DPTime fit the spinner limits.
            spinExtButton.setCheck(false);
            spinExtButton.setDateFormat((byte)-1);
            spinExtButton.setMinHours(0);
            spinExtButton.setMaxHours(24);
            spinExtButton.setMinMinutes(0);
            spinExtButton.setMaxMinutes(60);
            spinExtButton.setMaxSeconds(60);

            spinExtButton.setLeft(time.getHours());
            spinExtButton.setCenter(time.getMinutes());
            spinExtButton.setRight(time.getSeconds());

            spinExtButton.setFirstSeparatorChar((byte)0);
            spinExtButton.setSecondSeparatorChar((byte)2);
            break;
          // Type 15 loads a DPDate as day, month and year and then applies the locale date format
          // from DateUtils.
          case 15:
            isSpinExtVisible = true;
            DPDate date = (DPDate)value;

            spinExtButton.setCheck(false);
            spinExtButton.setMinHours(1);
            spinExtButton.setMaxHours(32);
            spinExtButton.setMinMinutes(1);
            spinExtButton.setMaxMinutes(13);
            spinExtButton.setMaxSeconds(100);

            spinExtButton.setLeft(date.getDay());
            spinExtButton.setCenter(date.getMonth());
            spinExtButton.setCheck(true);
            spinExtButton.setRight(date.getYear());

            spinExtButton.setDateFormat(DateUtils.getDateFormat());
            break;
          // The stored string is split after two characters, so "enGB" gives language "en" and
          // country "GB"; updateLanguageCountry builds the string in the same order.
          case 16:
            String languageCountry = ((DPLanguage)value).getAsString();
            isTextButtonVisible = true;
            setLanguageCountryTextButton(
              languageCountry.substring(0, 2), languageCountry.substring(2));
            break;
          default:
            break;
        }
      }

      setValueVisible(isRadioLine1Visible, isRadioLine2Visible,
        isTextVisible, isTextButtonVisible, isSpinExtVisible, isReleased);
    } else {
      upButton.setEnabled(false);
      downButton.setEnabled(false);
      setValueVisible(false, false, false, false, false, false);
    }
  }

  /**
   * Parses text in the form two digits, separator, rest: "01:30" gives left 1 and right 30, and a
   * string shorter than three characters or with non-digits makes parseInt or substring throw.
   */
  private void setSpinTime(String time) {
    int index = 2;
    // Format was set by the ApplicationFullScreenView class.
    int left = Integer.parseInt(time.substring(0, index));
    int right = Integer.parseInt(time.substring(index+1));

    spinButton.setLeft(left);
    spinButton.setRight(right);
  }

  /**
   * Sets the labels on one line's pair and selects one button; the ButtonGroup for that line
   * clears the other.
   */
  private void setRadioButtonsText(boolean isLine1,
    String left, String right, KRadioButton selectedRadioButton) {

    if (isLine1) {
      leftLine1RadioButton.setText(left);
      rightLine1RadioButton.setText(right);
    } else {
      leftLine2RadioButton.setText(left);
      rightLine2RadioButton.setText(right);
    }

    selectedRadioButton.setSelected(true);
  }

  /**
   * Shows the value as "language (country)", with both names looked up by code through the view.
   */
  private void setLanguageCountryTextButton(
    String languageCode, String countryCode) {

    String language = view.getLanguageResource(languageCode);
    String country = view.getCountryResource(countryCode);

    textButton.setText(new StringBuffer().append(language).append(" (").
      append(country).append(')').toString());
  }

  private void setValueVisible(
    boolean visibleRadioLine1, boolean visibleRadioLine2,
    boolean isTextVisible, boolean isTextButtonVisible,
    boolean isSpinExtVisible, boolean isReleased) {

    // The value headline appears for radio, text and text-button values but not for the date/time
    // spinner, which has its own headline.
    valueTitle.setVisible(visibleRadioLine1 || visibleRadioLine2 ||
      isTextVisible || isTextButtonVisible);
    radioButtonLine1Panel.setVisible(visibleRadioLine1);
    radioButtonLine2Panel.setVisible(visibleRadioLine2);
    textLabel.setVisible(isTextVisible);
    textButton.setVisible(isTextButtonVisible);
    spinExtButton.setVisible(isSpinExtVisible);

    // Enable state is set only on widgets that are shown; hidden ones keep whatever state they
    // had.
    if (visibleRadioLine1) {
      leftLine1RadioButton.setEnabled(isReleased);
      rightLine1RadioButton.setEnabled(isReleased);
    }
    if (visibleRadioLine2) {
      leftLine2RadioButton.setEnabled(isReleased);
      rightLine2RadioButton.setEnabled(isReleased);
    }
    if (isTextButtonVisible) textButton.setEnabled(isReleased);
    if (isSpinExtVisible) spinExtButton.setEnabled(isReleased);
  }

  public void selectionChanged(
    KSelectionList source, int row, int column, boolean isChecked) {}

  // KActionListener interface:

  public void risingEdge(KAction action) {}
  public void longPress(KAction action) {}
  /**
   * A long release acts exactly like a short one.
   */
  public void releasedLong(KAction action) {
    releasedShort(action);
  }

  /**
   * Dispatches by comparing the event source with each widget; the four radio buttons share one
   * handler because it reads the state of both lines.
   */
  public void releasedShort(KAction action) {
    Object component = action.getSource();
    if (component == upButton) upPerformed();
    else
    if (component == downButton) downPerformed();
    else
    if (component == spinButton) spinPerformed();
    else
    if (component == leftLine1RadioButton) radioButtonPerformed();
    else
    if (component == rightLine1RadioButton) radioButtonPerformed();
    else
    if (component == leftLine2RadioButton) radioButtonPerformed();
    else
    if (component == rightLine2RadioButton) radioButtonPerformed();
    else
    if (component == textButton) textButtonPerformed();
    else
    if (component == spinExtButton) spinExtPerformed();
    else
    if (component == insertButton) view.showInsertFunction(scene);
    else
    if (component == deleteButton) deletePerformed();
    else
    if (component == backButton) view.backPerformed(this);
    else
    if (component == saveButton) savePerformed();
  }

  private void upPerformed() {
    int row = selectionList.getHighlightedRow();
    move(row, row - 1);
  }

  private void downPerformed() {
    int row = selectionList.getHighlightedRow();
    move(row, row + 1);
  }

  /**
   * Swaps both the sceneInfo entries and the list rows so the two stay aligned, then highlights
   * the target row so the moved command stays selected.
   */
  private void move(int fromRow, int toRow) {
    Object[] dataFrom = selectionList.getRow(fromRow);
    Object[] dataTo = selectionList.getRow(toRow);

    ScenesCommandInfo temp = sceneInfo[fromRow];
    sceneInfo[fromRow] = sceneInfo[toRow];
    sceneInfo[toRow] = temp;

    selectionList.updateRow(dataFrom, toRow);
    selectionList.updateRow(dataTo, fromRow);
    selectionList.setHighlightedRow(toRow);
  }

  /**
   * Converts the spinner text to a delay using the scene's format, stores it in the highlighted
   * command and writes the same text back to the delay column.
   */
  private void spinPerformed() {
    String time = spinButton.getTime();
    int row = selectionList.getHighlightedRow();

    long delay = ApplicationFullScreenView.getRelativeTimeHM(time, isHMDelay);

    // Setting the delay.
    sceneInfo[row].setDelay(delay);

    // Updating the selection list.
    selectionList.updateData(time, row, COLUMN_DELAY);
  }

  private void radioButtonPerformed() {
    int row = selectionList.getHighlightedRow();

    Object value;
    switch (sceneInfo[row].getDPFunction().getDataType()) {
      case 1:
        value = leftLine1RadioButton.isSelected() ? Boolean.TRUE : Boolean.FALSE;
        break;
      case 2:
        boolean control = leftLine1RadioButton.isSelected();
        boolean val = leftLine2RadioButton.isSelected();
        value = new DP2Bit(control, val);
        break;
      default:
        return;
    }

    sceneInfo[row].setValue(value);

    String text = toText(sceneInfo[row]);
    selectionList.updateData(text, row, COLUMN_VALUE);
  }

  /**
   * Type 16 opens the view's language/country chooser with the current code; its answer comes back
   * through updateLanguageCountry. Every other type that shows the text button uses the numpad.
   */
  private void textButtonPerformed() {
    int row = selectionList.getHighlightedRow();

    switch(sceneInfo[row].getDPFunction().getDataType()) {
      case 16:
        view.showLanguageCountry(sceneInfo[row].getDisplayName(),
          ((DPLanguage)sceneInfo[row].getValue()).getAsString());
        break;
      default:
        numpadPerformed();
        break;
    }
  }

  /**
   * The dialog is built once and reused; only the default value and the E setting, true only for
   * type 12, change per call.
   */
  private void numpadPerformed() {
    if (numpadDialogInfo == null) {
      numpadDialogInfo = new DialogInfoExt(11,
        ((DefaultCPConfigurable)view).getType());
      numpadDialogInfo.setTitle(
        ((KApplication)view).getLocalizedProperty("Input.Dialog.Title"));
      numpadDialogInfo.setLeftButtonText(
        ((KApplication)view).getLocalizedProperty("Input.Dialog.Button.Cancel"));
      numpadDialogInfo.setButtonText(
        ((KApplication)view).getLocalizedProperty("Input.Dialog.Button.Del"));
      numpadDialogInfo.setRightButtonText(
        ((KApplication)view).getLocalizedProperty("Input.Dialog.Button.OK"));
      numpadDialogInfo.setListener(new NumpadListener(this));
      numpadDialogInfo.setAppSubType("numpad");
    }

    int row = selectionList.getHighlightedRow();

    numpadDialogInfo.setDefaultValue(sceneInfo[row].getValue());
    DPFunction function = sceneInfo[row].getDPFunction();
    numpadDialogInfo.setUseE(function.getDataType() == 12);

    DialogManager.getInstance().showDialog(numpadDialogInfo);
  }

  /**
   * Reads the numpad result for the highlighted row, so it must run after numpadPerformed has
   * created numpadDialogInfo and while the same row is highlighted. The result is clamped to the
   * function's display range; types without a case return and the value is left unchanged.
   */
  public void numpadGetResult() {
    int row = selectionList.getHighlightedRow();
    Object value = numpadDialogInfo.getResultValue();

    DPFunction function = sceneInfo[row].getDPFunction();
    Number min = function.getDisplayMin();
    Number max = function.getDisplayMax();
    switch(function.getDataType()) {
      case 4:
        long value1b = ((Long)value).longValue();
        if (value1b < min.byteValue()) {
          value = new Long(min.byteValue());
        } else
        if (value1b > max.byteValue()) {
          value = new Long(max.byteValue());
        }
        break;
      case 5:
      case 8:
      case 10:
        // For example, with display min 0 and max 100 an entry of 150 is stored as Long 100 and an
        // entry of -5 as Long 0.
        long intValue = ((Long)value).longValue();
        if (intValue < min.intValue()) {
          value = new Long(min.intValue());
        } else
        if (intValue > max.intValue()) {
          value = new Long(max.intValue());
        }
        break;
      case 7:
        long value2b = ((Long)value).longValue();
        if (value2b < min.shortValue()) {
          value = new Long(min.shortValue());
        } else
        if (value2b > max.shortValue()) {
          value = new Long(max.shortValue());
        }
        break;
      case 9:
      case 12:
        double doubleValue = ((Double)value).doubleValue();
        if (doubleValue < min.doubleValue()) {
          value = new Double(min.doubleValue());
        } else
        if (doubleValue > max.doubleValue()) {
          value = new Double(max.doubleValue());
        }
        break;
      case 11:
        long value4b = ((Long)value).longValue();
        if (value4b < min.longValue()) {
          value = new Long(min.longValue());
        } else
        if (value4b > max.longValue()) {
          value = new Long(max.longValue());
        }
        break;
      default:
        return;
    }

    // The clamped value is stored first, so the button and list cell show the text of what was
    // saved, not what was typed.
    sceneInfo[row].setValue(value);

    String text = toText(sceneInfo[row]);
    textButton.setText(text);
    selectionList.updateData(text, row, COLUMN_VALUE);
  }

  /**
   * Type 14 keeps the day of the previous DPTime and replaces only hours, minutes and seconds;
   * type 15 builds a new DPDate from the three spinner parts.
   */
  private void spinExtPerformed() {
    int row = selectionList.getHighlightedRow();

    Object value;
    switch (sceneInfo[row].getDPFunction().getDataType()) {
      case 14:
        DPTime oldTime = (DPTime)sceneInfo[row].getValue();

        int hour = spinExtButton.getLeft();
        int min = spinExtButton.getCenter();
        int sec = spinExtButton.getRight();
        value = new DPTime(oldTime.getDay(), hour, min, sec);
        break;
      case 15:
        int day = spinExtButton.getLeft();
        int month = spinExtButton.getCenter();
        int year = spinExtButton.getRight();
        value = new DPDate(day, month, year);
        break;
      default:
        return;
    }

    sceneInfo[row].setValue(value);

    String text = toText(sceneInfo[row]);
    selectionList.updateData(text, row, COLUMN_VALUE);
  }

  /**
   * Removes the highlighted entry from both arrays: with 5 entries and row 2, result gets entries
   * 0 and 1 and then entries 3 and 4. If the last row was deleted the highlight jumps back to row
   * 0.
   */
  private void deletePerformed() {
    int row = selectionList.getHighlightedRow();

    ScenesCommandInfo[] result = new ScenesCommandInfo[sceneInfo.length - 1];
    System.arraycopy(sceneInfo, 0, result, 0, row);
    System.arraycopy(sceneInfo, row + 1, result, row, result.length - row);
    sceneInfo = result;

    selectionList.removeRow(row);
    row = (row == selectionList.size()) ? 0 : row;
    selectionList.setHighlightedRow(row);
  }

  /**
   * saveScene may reject the command list with a CycleException; the editor then stays open with
   * an error dialog, and it returns to the view only on success.
   */
  private void savePerformed() {
    try {
      scene.saveScene(sceneInfo);
    } catch(CycleException ex) {
      String message;
      if (ex.getType() == CycleException.CYCLE) {
        message = ((KApplication)view).
          getLocalizedProperty("Error.Message.Cycle");
        Vector path = ex.getPath();
        if (path != null) {
          // A cycle path [A, B] yields the localized message followed by " A; B".
          message += ' ';
          for (int i = 0; i < path.size(); i++) {
            if (i > 0) message += "; ";
            message += path.elementAt(i);
          }
        }
      } else {
        message = ((KApplication)view).
          getLocalizedProperty("Error.Message.ManyLevels");
      }

      // The dialog and its timestamp are created once; later failures only update the time and
      // message before showing the same dialog again.
      if (warningDialogInfo == null) {
        warningDialogInfo = new WarningDialogInfo(
          2, ((DefaultCPConfigurable)view).getType());
        warningDialogInfo.setButtonText(
          ((KApplication)view).getLocalizedProperty("Button.OK"));
        warningDialogInfo.setTitle(
          ((KApplication)view).getLocalizedProperty("Error.Dialog.Title"));
        warningDialogInfo.setAppSubType("error");
        dateException = new Date(System.currentTimeMillis());
      } else {
        dateException.setTime(System.currentTimeMillis());
      }
      warningDialogInfo.setDate(DateUtils.localizeDate(
        dateException, true, 3));
      warningDialogInfo.setMessage(message);
      DialogManager.getInstance().showDialog(warningDialogInfo);
      return;
    }

    view.backPerformed(this);
  }

  /**
   * Public entry point: a null scene gives an empty list and the hours/minutes delay format. The
   * separator byte must be set before the rows are built so the spinner matches the delay text.
   */
  public void setScene(Scene scene) {
    this.scene = scene;

    isHMDelay = (scene == null) ||
      ApplicationFullScreenView.isHM(scene);
    spinButton.setSeparatorChar(isHMDelay ? (byte)0 : (byte)2);

    setScene(scene != null ? scene.getCommands() : null, false);
  }

  /**
   * Rebuilds every list row from the given array and makes it the new sceneInfo. When
   * toHoldHighlighted is true the previous highlighted index is reused if it still fits, otherwise
   * row 0; an empty or null array leaves nothing highlighted.
   */
  private void setScene(
    ScenesCommandInfo[] sceneInfo, boolean toHoldHighlighted) {

    int row = toHoldHighlighted ? selectionList.getHighlightedRow() : 0;

    selectionList.removeAllData();

    this.sceneInfo = sceneInfo;
    if (sceneInfo != null && sceneInfo.length > 0) {
      String valueString;
      for (int i = 0; i < sceneInfo.length; i++) {
        Object value = sceneInfo[i].getValue();

        // A command without a value gets an empty value cell instead of calling toText, which
        // would fail when casting or formatting null.
        if (value == null) {
          valueString = null;
        } else {
          valueString = toText(sceneInfo[i]);
        }

        ApplicationFullScreenView.getRelativeTimeHM(sceneInfo[i].getDelay(),
          timeBuffer, isHMDelay, false);
        selectionList.addRow(
          new Object[]{
          sceneInfo[i].getDisplayName(),
          timeBuffer.toString(),
          valueString});
        // The buffer is read after the conversion call and emptied, so the next row's delay text
        // does not start with this row's.
        timeBuffer.setLength(0);
      }

      row = (row != -1 && row < selectionList.size()) ? row : 0;
      selectionList.setHighlightedRow(row);
    }
  }

  /**
   * Turns a command's value into its list text according to the function's data type; unknown
   * types give null, which leaves the cell empty.
   */
  private String toText(ScenesCommandInfo sceneInfo) {
    Object value = sceneInfo.getValue();

    switch (sceneInfo.getDPFunction().getDataType()) {
      case 1:
        return toText1(((Boolean)value).booleanValue());
      case 2:
        DP2Bit bit2 = (DP2Bit)value;
        return toText2(bit2.getControl(), bit2.getValue());
      case 3:
        DPDimming dimming = (DPDimming)value;
        return toText3(dimming.getControl(), dimming.getValue());
      case 4:
      case 7:
      case 9:
      case 10:
      case 12:
        return value.toString();
      case 5:
      case 8:
      case 11:
        String result = value.toString();
        byte format = sceneInfo.getDPFunction().getValueFormat();
        // Format 2 is shown as percent.
        if (format == 2) {
          result += '%';
        }

        return result;
      case 13:
        return (String)value;

      case 14:
        DPTime time = (DPTime)value;
        return DateUtils.getTimeValue(
          time.getHours(), time.getMinutes(), time.getSeconds());
      case 15:
        DPDate date = (DPDate)value;
        return DateUtils.localizeDate(
          date.getDay(), date.getMonth(), date.getYear(), false, 0);
      case 16:
        DPLanguage language = (DPLanguage)value;
        return language.getAsString();
      default:
        return null;
    }
  }

  private String toText1(boolean value) {
    return value ? "1" : "0";
  }

  /**
   * For example, control true and value false gives "1,0".
   */
  private String toText2(boolean control, boolean value) {
    return new StringBuffer().append(control ? '1' : '0').
      append(",").
      append(value ? '1' : '0').toString();
  }

  /**
   * Gives "[1]" or "[0]" followed by the dimming label; value must be within 0..7, the size of
   * textDPDimmingValue.
   */
  private String toText3(boolean control, byte value) {
    return new StringBuffer(control ? "[1]" : "[0]").
      append(textDPDimmingValue[value]).toString();
  }

  /**
   * Looks up a function-specific label under "Value.<function>.<key>". A leading "2" is replaced
   * by "1", so "2.005" reads key "Value.1.005.1" for key "1"; a null function uses "1.001". The
   * default is returned when no property exists.
   */
  private String getBit1LocaleText(ScenesCommandInfo info,
    String key, String defValue) {

    String function = info.getDPFunction().getFunction();
    function = (function == null) ? "1.001" :
      (function.startsWith("2") ? new StringBuffer("1").
        append(function.substring(1)).toString() : function);
    key = new StringBuffer("Value.").append(function).
      append(".").append(key).toString();

    String result =
      ((KApplication)view).getLocalizedProperty(key, (String)null);
    return (result != null) ? result : defValue;
  }

  /**
   * Inserts the new commands before the highlighted row, or at the end if none is highlighted:
   * with 3 commands, 2 new ones and row 1, the order becomes s0, n0, n1, s1, s2. The list is then
   * rebuilt and keeps the same highlighted index.
   */
  public void insertFunction(ScenesCommandInfo[] info) {
    int index = selectionList.getHighlightedRow();
    index = (index == -1) ? selectionList.size() : index;

    ScenesCommandInfo[] allInfo =
      new ScenesCommandInfo[sceneInfo.length + info.length];
    System.arraycopy(sceneInfo, 0, allInfo, 0, index);
    System.arraycopy(info, 0, allInfo, index, info.length);
    System.arraycopy(sceneInfo, index, allInfo,
      index + info.length, sceneInfo.length - index);

    setScene(allInfo, true);
  }

  /**
   * Stores the language and country codes joined in that order, the layout that highlightChanged
   * splits after two characters, then refreshes the list cell and the button text.
   */
  public void updateLanguageCountry(String codeLanguage, String codeCountry) {
    DPLanguage value = new DPLanguage(codeLanguage + codeCountry);

    int row = selectionList.getHighlightedRow();

    sceneInfo[row].setValue(value);

    String text = toText(sceneInfo[row]);
    selectionList.updateData(text, row, COLUMN_VALUE);

    setLanguageCountryTextButton(codeLanguage, codeCountry);
  }

}
