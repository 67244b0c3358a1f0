package com.zennotec.cp.impl.gui.cf;

/**
 * Property keys and values used by the control frame GUIs.
 */
public interface Constants
{
  // Common
  /**
   * This property specifies the size of the Control Frame GUI itself.
   */
  String FRAME_SIZE = "FRAME_SIZE";

  /**
   * This property specifies the size of the control frame in the Control System GUI.
   */
  String CTRL_FRAME_SIZE = "CTRL_FRAME_SIZE";

  /**
   * Default value for the frame size properties; the allowed range depends on the reading code.
   */
  byte DEF_FRAME_SIZE=1;

  /**
   * This property specifies the type of the control frame.
   */
  String CTRL_FRAME_TYPE = "CTRL_FRAME_TYPE";

  /**
   * This property specifies the type of KStepSwitch GUI control frame.
   */
  String PB_STEP_TYPE = "PB_STEP_TYPE";

  /**
   * This property specifies whether the control frame is activated when it is selected.
   */
  String ACTIVATE_ON_SELECT = "ACTIVATE_ON_SELECT";
  
  /**
   * This property specifies the type of scene widget.
   */
  String PB_SCENE_TYPE = "PB_SCENE_TYPE";

  /**
   * Values of PB_SCENE_TYPE.
   */
  byte SCENE_TYPE_1=1;

  byte SCENE_TYPE_2=2;

  // blind control frame types
  byte BLINDS_TYPE_2_BUTTONS=1;

  byte BLINDS_TYPE_2_BUTTONS_EDGE=2;

  byte BLINDS_TYPE_3_BUTTONS=3;

  /**
   * This property specifies the type of weblink widget.
   * Possible values are:
   * <ul>
   * <li> 	1 -- pushbutton with text on it.
   * <li> 	2 -- pushbutton with graphic on it.
   * </ul>
   * 
   */
  String WEBLINK_TYPE = "WEBLINK_TYPE";

  /**
   * Values of WEBLINK_TYPE, matching the list above.
   */
  byte WEBLINK_TYPE_TEXT = 1;

  byte WEBLINK_TYPE_IMAGE = 2;

  /**
   * This property specifies the type of dimmer control frame widget.
   */
  String PB_DIM_TYPE = "PB_DIM_TYPE";

  /**
   * Values of PB_DIM_TYPE. These are ints, while the other type values here are bytes.
   */
  int DIMMER_TYPE_1=1;

  int DIMMER_TYPE_2=2;

  int DIMMER_TYPE_3=3;

  /**
   * This property specifies if the widget supports neutral switch.
   */
  String SWITCH_IS_NEUTRAL = "SWITCH_IS_NEUTRAL";
  
  /**
   * This property specifies if the neutral switch is a rocker.
   */
  String IS_ROCKER = "IS_ROCKER";
  
  /**
   * This property specifies if the GUI switch is neutral.
   */
  String IS_NEUTRAL = "IS_NEUTRAL";
  
  /**
   * This property specifies the type of button icons including text icon.
   * Possible values are:
   * <ul>
   * <li> 	1 -- standard icon
   * <li> 	2 -- custom icon
   * <li>   3 -- custom text
   * </ul>
   */
  String BUTTON_ICON_TYPE = "BUTTON_ICON_TYPE";

  /**
   * Values of BUTTON_ICON_TYPE, matching the list above. Any value other than BUTTON_ICON_DEFAULT
   * makes the blind bubble take its icons from the state properties.
   */
  byte BUTTON_ICON_DEFAULT=1;

  byte BUTTON_ICON_CUSTOM=2;

  byte BUTTON_TEXT_CUSTOM=3;

  /**
   * Rocker variants number their values from 1, so these overlap BUTTON_ICON_DEFAULT and
   * BUTTON_ICON_CUSTOM. Compare them only against a rocker property.
   */
  byte BUTTON_ICON_CUSTOM_ROCKER=1;

  byte BUTTON_TEXT_CUSTOM_ROCKER=2;
  
  /**
   * These properties specify the icon for a given state (STATE1, STATE2 or STATE3) of the button.
   * STATE3 is the intermediate state.
   */
  String BUTTON_ICON_STATE_OFF = "BUTTON_ICON_STATE1";

  String BUTTON_ICON_STATE_ON = "BUTTON_ICON_STATE2";

  String BUTTON_ICON_STATE_INTERMEDIATE = "BUTTON_ICON_STATE3";
  
  String BUTTON_ICON_ANIMATION = "BUTTON_ICON_ANIMATION";
  
  String BUTTON_TEXT_STATE_OFF = "BUTTON_TEXT_STATE1";

  String BUTTON_TEXT_STATE_ON = "BUTTON_TEXT_STATE2";
  
  String BUTTON_ICON_OFF = "BUTTON_ICON_OFF";
  String BUTTON_ICON_ON = "BUTTON_ICON_ON";

  String BUTTON_ICON_DOWN = "BUTTON_ICON_DOWN";
  String BUTTON_ICON_UP = "BUTTON_ICON_UP";

  String BUTTON_ICON_INACTIVE = "BUTTON_ICON_INACTIVE";
  String BUTTON_ICON_ACTIVE = "BUTTON_ICON_ACTIVE";

  String BUTTON_ICON_SAVE = "BUTTON_ICON_SAVE";
  String BUTTON_ICON_START = "BUTTON_ICON_START";
  String BUTTON_ICON_RESUME = "BUTTON_ICON_RESUME";
  String BUTTON_ICON_PAUSE = "BUTTON_ICON_PAUSE";
  String BUTTON_ICON_STOP = "BUTTON_ICON_STOP";

  String ICON_UP = "ICON_UP";

  String ICON_DOWN = "ICON_DOWN";

  String ICON_DECREMENT = "ICON_DECREMENT";

  String ICON_INCREMENT = "ICON_INCREMENT";

  //layout position of the raise/lower icons
  String RAISE_POSITION = "RAISE_POSITION";
  
  /**
   * Value of RAISE_POSITION. Any other value makes the blind bubble lay out its raise/lower icons
   * right to left.
   */
  int RAISE_POSITION_NORMAL = 2;
  
  //Text
  /**
   * This property specifies the static text string to be shown on the button.
   */
  String BUTTON_TEXT_STATIC = "BUTTON_TEXT_STATIC";

  //Font type
  
  /**
   * This property specifies the size of the font for the text displayed on the button.
   */
  String BUTTON_TEXT_FONTSIZE = "BUTTONTEXT_FONTSIZE";
  
  //Font allignment
  /**
   * This property specifies the alignment of the text displayed on the button.
   */
  String BUTTON_TEXT_ALIGNMENT = "BUTTONTEXT_ALIGNMENT";

  //Font Color
  /**
   * This property specifies the color of the text displayed on the button.
   */
  String BUTTON_TEXT_COLOR = "BUTTONTEXT_TEXTCOLOR";

  //state 
  /**
   * This property defines whether a state is shown for the GUI component.
   */
  String STATE_TYPE = "STATE_TYPE";
  /**
   * Values of STATE_TYPE. The blind bubble shows the state text and unit only for STATE_TYPE_SHOW.
   */
  byte STATE_TYPE_HIDE = 1;
  byte STATE_TYPE_SHOW = 2;
  
  /**
   * These share numbers with STATE_TYPE_HIDE and STATE_TYPE_SHOW. Compare each set only against
   * the property it belongs to.
   */
  byte STATE_TYPE_CUSTOM = 1;

  byte STATE_TYPE_DEFAULT = 2;
  
  byte STATE_TYPE_NO = 3;
  
  /**
   * This property specifies the unit shown as suffix of the displayed state value.
   */
  String STATE_DISPLAY_UNIT = "STATE_DISPLAY_UNIT";

  /**
   * This property specifies whether the shown state follows the received feedback.
   */
  String STATE_FEEDBACK_TRIGGERED = "STATE_FEEDBACK_TRIGGERED";

  //Edge
  String EDGE = "EDGE";
  /**
   * EDGE_PRESS and EDGE_RELEASE share values with EDGE_1 and EDGE_2.
   */
  byte EDGE_PRESS = 1;
  byte EDGE_RELEASE = 2;
  byte EDGE_1 = 1;
  byte EDGE_2 = 2;
  byte EDGE_3 = 3;
  byte EDGE_4 = 4;

  String RAISE_REACTION = "RAISE_REACTION";
  int RAISE_REACTION_START_STOP = 1;
  int RAISE_REACTION_STEP_WISE = 2;
  int RAISE_REACTION_STEP_VALUE = 3;

  String STEPWIDTH = "STEPWIDTH";
  String STEPTIME = "STEPTIME";

  String VALUE1 = "VALUE1";
  String VALUE2 = "VALUE2";
  /**
   * Value formats for VALUE1 and VALUE2: a 0..255 scale or percent.
   */
  byte VALUE_FORMAT_255 = 1;
  byte VALUE_FORMAT_PERCENTS = 2;

  String SCENE_IS_STOREABLE = "SCENE_IS_STOREABLE";
  String SEQUENCE_IS_STOREABLE = "SEQUENCE_IS_STOREABLE";
  String SEQUENCE_IS_RESUMEABLE = "SEQUENCE_IS_RESUMEABLE";

  /**
   * This property specifies a time delay in seconds.
   */
  String SAVE_DELAY_TIME = "SAVE_DELAY_TIME";
  /**
   * Default for SAVE_DELAY_TIME, in seconds.
   */
  int DEF_SAVE_DELAY=3;//sec
  
  String CONF_DELAY_TIME = "CONF_DELAY_TIME";
  
  /**
   * Default for CONF_DELAY_TIME, in seconds.
   */
  int DEF_CONF_DELAY=1;//sec
  
  String BUTTON_POSITION = "BUTTON_POSITION";
  
  String FORMAT_REMAININGTIME="FORMAT_REMAININGTIME";
  
  byte FORMAT_HH_MM=1;
  byte FORMAT_AUTO=3;
  
  char SEPARATOR_HM=':';
  /**
   * The minutes/seconds separator is a single quote. With the hours/minutes colon this gives, for
   * example, 1:05'30.
   */
  char SEPARATOR_MS='\'';
  
  /**
   * Interval in milliseconds, so 1000 means once per second.
   */
  int REMAINING_DELAY=1000;
  
  /**
   * This is address property template
   */
  String GA_PROP_PREFIX = "$ADDR";
  /**
   * The first indexed address property, "$ADDR0". Further ones are built by appending other
   * indexes to the prefix.
   */
  String GA_PROP = GA_PROP_PREFIX + "0";
  
  //Headline
  String HEADLINE_FONTSIZE = "HEADLINE_FONTSIZE";

  String HEADLINE_ALIGNMENT = "HEADLINE_ALIGNMENT";

  String HEADLINE_TEXTCOLOR = "HEADLINE_TEXTCOLOR";

  String HEADLINE_TEXT= "HEADLINE_TEXT";

  String FUNCTIONLINE="FUNCTIONLINE";
  
  String BACKGROUND_RELEASED="BACKGROUND_RELEASED";

  String BACKGROUND_PRESSED="BACKGROUND_PRESSED";  
}
