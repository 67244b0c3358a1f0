/*
 * Drives a stepped switch control that moves through a configured number of stages (1 to 8) and
 * mirrors the current stage to and from data points. createUIInstance reads the configuration,
 * builds the per-stage value table sv and text table stext for the counting mode, and syncs the
 * initial stage from the data points. Button events from the control go to processAction, which
 * moves index, updates every registered control and sends either one number on data point 1 or one
 * boolean per bit on data points 1 to 8. Incoming values go through handleRequest and
 * getStepValueFromDP, which map a value back to a stage. A DTimer repeats a held up or down step
 * until release or until the end stage disables the button.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.control.KStepSwitch1;
import com.zennotec.cp.app.gui.control.KStepSwitch2;
import com.zennotec.cp.app.gui.control.KStepSwitch3;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

public class CFStepSwitch extends CFControlFrame implements KActionListener, CPState {
    private final static byte DEFAULT_FRAME_SIZE = 1;
    private final static byte DEFAULT_DATATYPE = 2;
    private static final String STEPTIME = "STEPTIME";
    private static final String RAISE_POSITION = "RAISE_POSITION";
    /**
     * Read from RAISE_POSITION; only RAISE_POSITION_NORMAL (the default) passes true to the
     * control's setRaisePosition.
     */
    protected final static int RAISE_POSITION_INVERTED = 1;
    protected final static int RAISE_POSITION_NORMAL = 2;
    private final static byte DEFAULT_SWITCH_TYPE = 1;
    private final static String PB_STEP_TYPE = "PB_STEP_TYPE";

    /**
     * Type 1 builds a KStepSwitch1, type 2 a KStepSwitch2 and type 3 a KStepSwitch3; code that
     * casts to KStepSwitch2 is guarded by switchtype >= 2 so the cast matches.
     */
    private byte switchtype = DEFAULT_SWITCH_TYPE;
    
    /**
     * True when DATATYPE is 2: the stage value travels as one number on data point 1; otherwise
     * each bit of the value goes on its own boolean data point.
     */
    private boolean isNumber = true;
    
    public final static byte FILLING = 2;
    public final static byte ROLLING = 1;
    public final static byte GREY_CODE = 3;
    public final static byte VALUE_MODE = 4;
    
    private byte mode = ROLLING;    
    
    private int stages = 3;
    /**
     * Last stage value sent or received; in bit mode incoming booleans set or clear single bits of
     * it, so it must hold the previous combined value.
     */
    private int value = 0;
    /**
     * Current stage, used as the position in sv and stext; 0 is the off stage and stages is the
     * top one.
     */
    private int index = 0;
    protected int stepTime;
    protected DTimer dtimer = null;
    protected Timer timer = null;           
    
    /**
     * Stage value table of length stages + 1, filled in createUIInstance; sv[0] is the off value.
     */
    private int[] sv = null;
    private String[] stext = null;
    
    private boolean showText = false;
    private boolean showIcon = false;
    private Object dpt;

    private String textInvalidStage;
    
    private byte upDownType;
    private byte offButtonType;

    protected int raisePosition;
    
    private boolean sendZeroBits = true;
    
    public CFStepSwitch(String appType, int appId, Timer timer) {
        super(appType, appId);
        this.timer = timer;
    }
    
    public void init() {
        super.init();
    }
    
    public PComponent createUIInstance() {

        textInvalidStage = getLocalizedConfigProperty("STATE2_TEXT_INVALID"); // read only one time

        stages = getByte("NUMBEROFSTAGES", 1, 8, (byte) 3);
        switchtype = getByte(PB_STEP_TYPE, 1, 3, DEFAULT_SWITCH_TYPE);
        
        if (switchtype != DEFAULT_SWITCH_TYPE)  {                        
            // Switch types other than 1 get a frame size one larger than configured, so a
            // configured 1 gives 2 for the slider variants.
            frameSize = getByte("CTRL_FRAME_SIZE", 1, 2, DEFAULT_FRAME_SIZE) + 1;
        }
        else  {
            frameSize = getByte("CTRL_FRAME_SIZE", 1, 2, DEFAULT_FRAME_SIZE);
        }        
        KStepSwitch1 control;
                 
        switch (switchtype)  {        
        case 1: 
            control = new KStepSwitch1(frameSize);
            break;
            
        case 2: 
            control = new KStepSwitch2(frameSize, stages);
            break;

        case 3: 
            control = new KStepSwitch3(frameSize, stages);
            break;

            
        default: 
            control = new KStepSwitch1(DEFAULT_FRAME_SIZE);
            break;
        }
        
        uiCrossRefs.addElement(control);       
        applyGeneralParams(control);                        
              
        offButtonType = getByte("BUTTON_OFF_TEXT_ICON", 1, 2, (byte) 1);

        if (offButtonType == 2) {
            String offS = getString("BUTTON_ICON_OFF", "CP_CF_APP_off");            
            control.setToggleDataType(4);
            ((KStepSwitch1) control).setOffButtonIcon("10_applicationfunctions-CP_APP", offS);
        } else {
            control.setToggleDataType(2);            
            ((KStepSwitch1)control).setOffButtonText(getLocalizedConfigProperty("BUTTON_TEXT_OFF"));            
        }        
                    
        upDownType = getByte("BUTTON_TEXT_ICON", 1, 2, (byte) 1);
        if (upDownType == 2) {
            control.setLeftButtonIcon(getButtonImage("BUTTON_ICON_DOWN", "CP_CF_HCF_minus"), getButtonImageDisabled("BUTTON_ICON_DOWN", "CP_CF_HCF_minus"));
            control.setRightButtonIcon(getButtonImage("BUTTON_ICON_UP", "CP_CF_HCF_plus"), getButtonImageDisabled("BUTTON_ICON_UP", "CP_CF_HCF_plus"));
        } else {
            control.setLeftButtonText(getLocalizedConfigProperty("BUTTON_TEXT_DOWN"));
            control.setRightButtonText(getLocalizedConfigProperty("BUTTON_TEXT_UP"));
        }                       
        
        int datatype = getByte("DATATYPE", 1, 2, DEFAULT_DATATYPE);
        
        isNumber = (DEFAULT_DATATYPE == datatype);
        if (isNumber) {  
            // single dpID; Byte Mode  
            mode = getByte("COUNTING_MODE_BYTE", ROLLING);
        } else {
            // one dpID per stage; Bit Mode 
            mode = getByte("COUNTING_MODE_BIT", ROLLING);
            sendZeroBits = getBoolean("SEND_ZERO_BITS", true /*default*/);
            
        }

        // Both tables have one slot per stage plus the off slot at position 0, which is why index
        // can run from 0 to stages.
        stext = new String[stages+1];
        
        if (ROLLING == mode) {
            // Each stage sets exactly one bit: with 3 stages sv becomes {0, 1, 2, 4}.
            sv = new int[stages+1];
            int k = 1;
            sv[0] = 0;
            stext[0] = getLocalizedConfigProperty("STATE2_TEXT_OFF");
            
            for (byte i = 1; i <= stages; i++)  {
                sv[i] = k;
                stext[i] = getLocalizedConfigProperty("STATE2_TEXT" + i);
                k = 2 * k ;
            }
        }
        
        if (FILLING == mode) {
            // Each stage adds the next bit to the previous value: with 3 stages sv becomes {0, 1,
            // 3, 7}.
            sv = new int[stages+1];
            int k = 1;
            sv[0] = 0;
            stext[0] = getLocalizedConfigProperty("STATE2_TEXT_OFF");
            
            for (byte i = 1; i <= stages; i++)  {                                
                sv[i] = sv[i-1] + k;
                stext[i] = getLocalizedConfigProperty("STATE2_TEXT" + i);
                k *= 2;
            }
        }
        
        if (VALUE_MODE == mode) {
            sv = new int[stages+1];
            // Values come from configuration, each limited to 0 to 255; a stage left unset
            // defaults to its own number, so with 3 stages and nothing configured sv is {0, 1, 2,
            // 3}.
            sv[0] = getInt("STAGE_VALUE_OFF", 0, 255, 0);
            stext[0] = getLocalizedConfigProperty("STATE2_TEXT_OFF");

            for (int i = 1; i <= stages; i++)  {
                sv[i] = getInt("STAGE_VALUE" + i, 0, 255, i);
                stext[i] = getLocalizedConfigProperty("STATE2_TEXT" + i);
            }            
        }                                   
        
        if (GREY_CODE == mode) {
            sv = new int[stages+1];
            sv[0] = 0;                        
            
            for (int i = 0; i < sv.length; i++)  {
                if (i == 0) {
                    sv[0] = 0;
                    stext[0] = getLocalizedConfigProperty("STATE2_TEXT_OFF");
                }
                else if (i <= stages) {
                    // i XOR (i shifted right by 1): i = 2 gives 2 ^ 1 = 3 and i = 3 gives 3 ^ 1 =
                    // 2, so 3 stages give {0, 1, 3, 2} and neighbouring stages differ in one bit.
                    sv[i] = i^(i>>1); //value as gray code
                    stext[i] = getLocalizedConfigProperty("STATE2_TEXT" + i);
                }
                else {
                    stext[i] = textInvalidStage;
                }
            }
        }                                   

        // Reset before reading the data points, because bit mode builds the value up bit by bit
        // from 0.
        value = 0;
        index = 0;

        boolean found = false;
                
        if (isNumber)  {
            int dpId = 1;
            found = getStepValueFromDP(dpId, getDataPointValue(dpId,  new Long(0)));
        } else {
            // Each boolean data point sets or clears its bit of value in turn; found keeps the
            // result of the last call only, after all bits have been applied.
            for (int dpId = 1; dpId <= stages; dpId++) {
                found = getStepValueFromDP(dpId, getDataPointValue(dpId, Boolean.FALSE));
            }
        }

        showCurrentStep(found, (KStepSwitch1) control);                
                        
         
        showText = getBoolean("STATE2_TYPE", false);                
        setText(index, (KStepSwitch1) control);
        
        showIcon = getBoolean("STATE1_TYPE", false);
        setStateIcon(index, (KStepSwitch1) control);
                
        if (switchtype >= 3)  {
            ((KStepSwitch3)control).setLeftText("0");
            ((KStepSwitch3)control).setRightText("" + stages);
        }
                
        stepTime = getByte(STEPTIME, (byte)2 /* default */);        

        control.addActionListener(this);

        raisePosition = getByte(RAISE_POSITION, (byte)RAISE_POSITION_NORMAL /* default */);
        ((KStepSwitch1)control).setRaisePosition(raisePosition == RAISE_POSITION_NORMAL);

        
        // Data point 0 carries the enable flag; the control is only touched when it reads false.
        boolean enabled = (Boolean) getDataPointValue(0, Boolean.TRUE);
        if (!enabled) {
            control.setEnabled(enabled);
        }
                        
        return (PComponent) control;
    }


    public void dispose() {
        killTimer();        
        super.dispose();
    }

    /* interface KActionListener */
    public void risingEdge(KAction e) {
    }
    
    
    /**
     * A long press steps once straight away and starts the repeat timer, but only for the down (0)
     * and up (1) actions.
     */
    public void longPress(KAction e) {
        int actionType = e.getActionType();        
        if (actionType == 0 || actionType == 1)  {
            processAction(e, true);
        }
    }
    
    /**
     * The repeat timer is stopped first; only the off actions (2 and 3) act on long release, since
     * up and down already stepped on the long press.
     */
    public void releasedLong(KAction e) {
        killTimer();

        int actionType = e.getActionType();
        if (actionType == 2 || actionType == 3)  {
            processAction(e, false);
        }
    }
    
        
        
    /* interface KActionListener */
    public void releasedShort(KAction e) {
        // Any running repeat is stopped before the single step so the timer cannot fire again
        // after release.
        killTimer();        
        processAction(e, false);
    }

    /**
     * Synchronized because DTimer calls this from the timer thread while button events call it
     * too; both change index and value.
     */
    private synchronized void processAction(KAction e, boolean startTimer) {

        int direction = 1;

        int actionType = e.getActionType();                

        debug("ACTION " + actionType + " ON STEPSWITCH " + this);

        switch(actionType) {
            case 0: // one stage down
                index--;
                direction = -1; 
                // Clamps at the off stage, so pressing down at stage 0 leaves index 0 and resends
                // sv[0].
                if (index < 0)  {
                    index = 0;
                }            
                if (startTimer) {
                    updateTimer(e);
                }
                break;
                
            case 1: // one stage up
                index++;
                direction = 1;
                // Clamps at the top stage; sv.length - 1 equals stages.
                if (index > sv.length - 1)  {
                    index = sv.length - 1;
                }            
                if (startTimer) {
                    updateTimer(e);
                }
                break;
            
            case 2:
            case 3: // back to the off stage
                // Direction 0 tells the slider loop below to set the slider to 0 instead of
                // scrolling it.
                index = 0;
                direction = 0;
                break;
                
            default:
                new Exception("Unknown action received.").printStackTrace();
        }

        int newValue = sv[index];
        
        debug("NEW VALUE TO SEND TO EIB IS " + newValue);

        // Every registered control gets the same icon, text and slider update for the new stage.
        for (int i = uiCrossRefs.size() - 1; i >= 0; i--) {
            KStepSwitch1 control = (KStepSwitch1) uiCrossRefs.elementAt(i);
            setStateIcon(index, control);       
            setText(index, control);

            debug("SETTING TO SLIDER --> " + index);        

            if (switchtype >= 2) {
                if (direction != 0 ) {                
                    ((KStepSwitch2) control).scrollSlider(direction);                
                } else {
                    ((KStepSwitch2) control).setValue(0);
                }
            }
        }

        debug("Step Value: " + newValue + " for " + this);

        // Number mode sends the stage value as an Integer on data point 1.
        if (isNumber) { 
             // handle all DP-types as one
            dpt = new Integer(newValue);
            debug("SENDING ON DP1 -> " + dpt);
            sendRequest(1, dpt);
            
        } else {
            // handle each different DP-ID
            
            int ov = this.value;    // old value
            int nv = newValue;      // new value
            
            int ob = 0;
            int nb = 0;
        
            // Sends the low bit of the new value on data points 1 to 8 in order, shifting right
            // each time: with FILLING stage 2 (value 3) data points 1 and 2 get true and 3 to 8
            // get false. When sendZeroBits is false the false ones are not sent.
            for (int i = 1; i < 9; i++) {
                ob = ov%2;
                nb = nv%2;
            
                boolean b = (nb == 1);
                dpt = new Boolean(b);
                if (!sendZeroBits && !b)  {
                    debug("SKIP SEND OF ZERO BIT ON DP" + i);
                }
                else {
                    debug("SENDING ON DP" + i + " -> " + dpt);
                    sendRequest(i, dpt);
                }
                ov /= 2;
                nv /= 2;
            }
        }
        // Stored after sending so bit mode incoming updates start from what was last sent.
        this.value = newValue;        
    }

    /**
     * Turns a received data point value into a new stage value, stores it in value and looks for a
     * matching stage in sv. It returns true and moves index when a match exists; otherwise index
     * stays as it was.
     */
    private boolean getStepValueFromDP(int dpId, Object f) {

        int newValue = 0;
        
        try {
            if (dpId == 1 && isNumber)  {
                dpt = (Number) f;                
                newValue = ((Number)dpt).intValue();                                         

                debug(">>>> received on dp " + dpId + " -> " + newValue);
            }
            else {                
                dpt = (Boolean) f;
                boolean bool = ((Boolean)dpt).booleanValue();
                debug(">>>> received on dp " + dpId + " -> " + bool);                

                // Bit mask for this data point: data point 3 gives 1 << 2 = 4.
                int offset = 1 << (dpId - 1);
                debug(">>>> offset is " + offset);
                
                if (bool) {
                    newValue = value | offset;
                }
                else {
                    // Clears the bit only when it is set: value 3 with data point 2 false gives 3
                    // - 2 = 1, while value 1 with data point 2 false stays 1.
                    newValue = value - ((value & offset) == 0 ? 0 : offset); 
                }
            }
            debug(">>>> the new Value from KNX is : " + newValue);

        }
        catch (Exception ex) {
            // On a failed cast newValue stays 0, so value is set to 0 below.
            ex.printStackTrace();
        }
        
        value = newValue;
        boolean found = false;

        // The stages next to the current one are checked first, down and then up, each clamped to
        // the table ends; in VALUE_MODE, where stage values can repeat, a neighbouring stage wins
        // over an earlier equal one.
        int newIndex = index - 1;
        if (newIndex < 0) {
            newIndex = 0;
        }
        if (sv[newIndex] == newValue) {
            found = true;
        }

        if (!found) {
            newIndex = index + 1;
            if (newIndex >= sv.length) {
                newIndex = sv.length - 1;
            }

            if (sv[newIndex] == newValue) {
                found = true;
            }
        }

        // check all step values:
        if (!found) {
            // Full scan from the off stage; the first equal entry wins.
            for (int i = 0; i < sv.length && !found; i++) {
                if (sv[i] == newValue) {
                    newIndex = i;
                    found = true;
                }
            }
        }

        if (found) {
            index = newIndex;
        }

        return found;
    }
    
    
    /**
     * Applies an incoming data point to each registered control: data point 0 switches enabling, 1
     * to stages feed getStepValueFromDP, and any other id is logged and skipped.
     */
    public void handleRequest(int dpId, Object f) {
                
        if  (Logger.isDebugOn()) {
            debug("Handle request DP: " + dpId + "=" + f);       
        }
        
        for (int i = uiCrossRefs.size() - 1; i >= 0; i--) {

            KStepSwitch1 control = (KStepSwitch1) uiCrossRefs.elementAt(i);
            
            if (dpId == 0) {
                
                try {
                    boolean enabled  = ((Boolean) f).booleanValue();
                    control.setEnabled(enabled);
                    if (enabled) {
                        // Reapplied on enable because setStateIcon also sets which buttons are
                        // enabled for the current stage, which setEnabled alone would not restore.
                        setStateIcon(index, control);                        
                    }                    
                } catch (Exception ex)  {
                    ex.printStackTrace();
                }
            }       
            
            else if (dpId < 1 || dpId > stages) {
                String message = "Wrong data point ID " + dpId;
                Logger.error(this, message, new Exception(message));
                continue;
            }
                                                
            else {            
                // Runs once per control; setting or clearing the same bit again leaves value
                // unchanged, so several controls reach the same stage.
                boolean found = getStepValueFromDP(dpId, f);                        
                showCurrentStep(found, control);
            }
        }
    }

    /**
     * Shows the stage at index when found; when no stage matches the value, it only shows the
     * invalid-stage text, and only if text display is on.
     */
    private void showCurrentStep(boolean found, KStepSwitch1 control) {

        if (found) {
            setStateIcon(index, control);
            setText(index, control);

            if (switchtype >= 2) {
                ((KStepSwitch2) control).setValue(index);
            }
        } else if (showText) {
            control.setState(textInvalidStage);
        }
    }

    /**
     * Disabling the up button also stops the repeat timer, so a held up press ends at the top
     * stage.
     */
    protected void enableMaxButton(boolean b, KStepSwitch1 control) {
        control.enableMaxButton(b);
        if (!b) {
            killTimer();
        }
    }

    /**
     * Disabling the down button stops the repeat timer in the same way at the off stage.
     */
    protected void enableMinButton(boolean b, KStepSwitch1 control) {
        control.enableMinButton(b);
        if (!b) {
            killTimer();
        }
    }

    /**
     * Sets button enabling for the stage: toggle and down only above stage 0, up only below the
     * top stage. With icons on, stage 0 uses the off icon, the top stage defaults to the on icon
     * and the stages between default to the dim icon, each overridable per stage.
     */
    private void setStateIcon(int index, KStepSwitch1 control) {        
        control.enableToggleButton(index > 0);
        enableMinButton(index > 0, control);
        enableMaxButton(index < stages, control);
        if (showIcon)  {
            String iconName;
            if (index == 0) {
                Image imOff = getStateImage("STATE1_ICON_OFF", "CP_SD2_step-off");            
                control.setStateIcon(imOff);                    
            }
            else if (index <= stages) {                                                                 
                iconName = getString("STATE1_ICON" + index , 
                        (index == stages ? "CP_SD2_step-on" : "CP_SD2_step-dim"));
                if (iconName != null) {            
                    Image icon = ImageManager.getImage("13_state-display-CP_SD2", iconName);
                    if (icon == null) {
                        // A missing image is reported and the previous icon stays on the control.
                        new Exception("Can't find icon " + iconName).printStackTrace();
                    }                                                        
                    else {
                        control.setStateIcon(icon);
                    }
                }                
            }                        
        }
    }
    
    /**
     * Does nothing unless text display is on; an index beyond stext falls back to the
     * invalid-stage text.
     */
    private void setText(int index, KStepSwitch1 control) {        
        if (showText) {
            if (index < stext.length) {
                control.setState(stext[index]);                                                
            } else {
                control.setState(textInvalidStage);                
            }
        }
    }

    
    /* interface CPState */
    public StateNode getState() {
        KStepSwitch1 control = (KStepSwitch1)uiCrossRefs.elementAt(0);

        StateNode stepNode = new StateNode();
        stepNode.setName("CP-STEPSWITCH");
        stepNode.setProperty("@DS_HEADLINE_TEXT", control.getHeadlineText());

        Rectangle leftButtonBounds = control.getLeftButtonBounds();
        Point leftButtonCenter = getButtonCenter(control, leftButtonBounds);
        stepNode.setProperty("@DS_LEFTBX", new Integer(leftButtonCenter.x));
        stepNode.setProperty("@DS_LEFTBY", new Integer(leftButtonCenter.y));

        Rectangle rightButtonBounds = control.getRightButtonBounds();
        Point rightButtonCenter = getButtonCenter(control, rightButtonBounds);
        stepNode.setProperty("@DS_RIGHTBX", new Integer(rightButtonCenter.x));
        stepNode.setProperty("@DS_RIGHTBY", new Integer(rightButtonCenter.y));

        Rectangle buttonBounds = control.getButtonBounds();
        Point buttonCenter = getButtonCenter(control, buttonBounds);
        stepNode.setProperty("@DS_TOGGLEBX", new Integer(buttonCenter.x));
        stepNode.setProperty("@DS_TOGGLEBY", new Integer(buttonCenter.y));

        if (upDownType == 2) {
            stepNode.setProperty("@DS_LEFTB_ICON", getImagePath(control.getLeftButtonIcon()));
            stepNode.setProperty("@DS_RIGHTB_ICON", getImagePath(control.getRightButtonIcon()));                                
        } else {
            stepNode.setProperty("@DS_LEFTB_TEXT", control.getLeftButtonText());
            stepNode.setProperty("@DS_RIGHTB_TEXT", control.getRightButtonText());        
        }
        
        if (offButtonType == 2) {
            stepNode.setProperty("@DS_TOGGLEB_ICON", getImagePath(control.getToggleButtonIcon()));                        
        } else {
            stepNode.setProperty("@DS_TOGGLEB_TEXT", control.getOffButtonText());
        }
        
        String s2Text = control.getState();
        if (s2Text != null)  {
            stepNode.setProperty("@DS_STATE2_TEXT", s2Text);
        }
        
        String iconPath = getImagePath(control.getStateIcon()); 
        if (iconPath != null)  {
            stepNode.setProperty("@DS_STATE1_ICON", iconPath);            
        }        

        if (switchtype >= 2)  {
            stepNode.setProperty("@DS_SLIDER_POSITION", "" + ((KStepSwitch2) control).getValue());
        }
        
        if (switchtype == 3)  {
            KStepSwitch3 step3 = (KStepSwitch3)control;
            stepNode.setProperty("@DS_DISP_MIN_TEXT", step3.getLeftText());
            stepNode.setProperty("@DS_DISP_MAX_TEXT", step3.getRightText());
        }
       
        StateNode dp = new StateNode();
        stepNode.addChild(dp);
        dp.setName("DATA_POINTS");
        // Number mode records data points 0 and 1 only; bit mode records 0 to 8. Data points with
        // no raw value are left out.
        for (int i = 0; i < 9; i++) {
            if (isNumber && i > 1) {
                break;
            }
            byte[] dpValue = getDataPointRawValue(i);
            if (dpValue != null) {
                dp.setProperty("@DS_VALUE" + i, dpValue);
            }
        }
        
        return stepNode;
    }

    /**
     * Registers the repeat timer for a held button. A timer left from another action is removed
     * first, a stepTime of 0 turns repeat off, and an existing timer for the same action is kept,
     * so the call from DTimer does not register a second one.
     */
    protected void updateTimer(final KAction action) {        
        // drop a running timer that belongs to another action
        if (dtimer != null && action != dtimer.action) {
            if (timer != null) {
                timer.removeListener(dtimer, 0);
            }
            else {
                new Exception("Timer service not available").printStackTrace();
            }
            dtimer = null;
        }
        
        debug("!! START WITH TIMER: " + stepTime);
        
        if (stepTime == 0) {
            return;
        }
        
        if (dtimer == null) {            
            dtimer = new DTimer(action);
            if (timer != null) {
                // The period argument is stepTime times 250; the default stepTime of 2 gives 500.
                timer.addNotifyListener(dtimer, 5, 1, stepTime*250, 0);
            } else {
                new Exception("Timer service not available").printStackTrace();                
            }                
        }                
    }

    /**
     * Timer callback bound to one button action; each tick repeats that step with startTimer true.
     */
    class DTimer implements TimerListener {
        KAction action;
        public DTimer(KAction action) {
            this.action = action;
        }
        
        public void timer(int event) {        
            Thread th = Thread.currentThread();        
            String oldName = th.getName();        
            // The thread name is extended for the duration of the step and restored afterwards.
            th.setName(oldName + " fastKNX LongPressAction" + " StepSwitch id:" + id);            
            processAction(action, true);
            th.setName(oldName);
        }        
    }

    /**
     * Removes and drops the repeat timer; called on release, on disabling an end button and on
     * dispose.
     */
    private void killTimer()  {
        if (dtimer != null)  {            
            if (timer != null) {
                timer.removeListener(dtimer, 0);
            }
            else {
                new Exception("Timer service not available").printStackTrace();
            }            
            
            dtimer = null;
        }            
    }
    
     /**
      * Adds the data mode, counting mode, zero-bit setting and stage value table to the parent
      * text, used in the debug output of processAction.
      */
     public String toString() {
        return super.toString()
        + " isNumber:" + isNumber
        + ", countingMode: " + mode
        + ", SEND_ZERO_BITS:" + sendZeroBits
        + ", values: " + KApplication.toString(sv);
    }
}
