package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KPushButton2;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 *  Push button that switches between two data point values.
 */
public class CFPushButton2 extends CFPushButton {
    private static final String TEXT1 = "BUTTON_TEXT_STATE1";   
    private static final String TEXT2 = "BUTTON_TEXT_STATE2";
    private static final String ICON1 = "BUTTON_ICON_STATE1";   
    private static final String ICON2 = "BUTTON_ICON_STATE2";
    private static final String FEEDBACK = "STATE1_FEEDBACK_TRIGGERED"; 
    
    private static final String STATE_TEXT1 = "STATE1_TEXT1";   
    private static final String STATE_TEXT2 = "STATE1_TEXT2";
    private static final String STATE_ICON1 = "STATE1_ICON1";   
    private static final String STATE_ICON2 = "STATE1_ICON2";
    
    private static final byte DEF_DATATYPE = 1;   // 1 bit
    
    private static final String ON = "On";
    private static final String OFF = "Off";
    
    private static final int DP0 = 0;
    private static final int DP2 = 2;
    private static final int DP3 = 3;
    
    private byte edge;
    
    private byte datatype;
    private Object value1;
    private Object value2;
    
    private String  text1;
    private String  text2;    
    private Image icon1;
    private Image icon2;    
    private Image icon1Disabled;
    private Image icon2Disabled;
    
    private boolean feedback;
    
    private String  state1;
    private String  state2;    
    private Image stateIcon1;
    private Image stateIcon2;
    
    public CFPushButton2(String applicationTypeName,
            int applicationTypeID) {
        super(applicationTypeName, applicationTypeID);
    }

    
    public void init() {
        this.debug("Initializing parameters");
        
        super.init();
    }
    
    public PComponent createUIInstance() {
        KPushButton2 control = new KPushButton2( frameSize );
        uiCrossRefs.addElement(control);

        control.addActionListener( this );
        
        // control specific settings:
        boolean isNeutral = getBoolean("IS_NEUTRAL", false);
        
        control.setFunctionColor(LookAndFeel.getLFColor("ControlFrame",
                isNeutral ? "Function Line Neutral" : "Function Line Light"));
        
        // common params:
        applyGeneralParams( control );
        
        // specific params:
        // edge: 1=rising edge, 2=released short or released long
        edge = getByte("EDGE", (byte) 2);
        
        this.debug("  edge: " + edge);
        
        // datatypeParam is clamped by getByte to 1..15 and only logged; the datatype field is
        // never assigned and stays 0, while the defaults for value1 and value2 are always taken
        // for a 1-bit type.
        byte datatypeParam = getByte("$DP0_DATATYPE", 1, 15, DEF_DATATYPE);
        this.debug("  datatypeParam: " + datatypeParam);
        
        // When not configured, value1 and value2 fall back to the minimum and maximum of a 1-bit
        // data point on DP0, so OFF sends the minimum and ON the maximum.
        value1 = getObject("VALUE1", null);
        if (value1==null)
            value1 = getDataTypeMin(currentNode, DP0, 1); // data type is a bit
        
        value2 = getObject("VALUE2", null);
        if (value2==null)
            value2 = KApplication.getDataTypeMax(currentNode, DP0, 1);       
        
        this.debug("  datatype: " + datatype);
        this.debug("  value1: " + value1);
        this.debug("  value2: " + value2);
        
        if (textIcon==1) {
            // Button text icon:
            text1 = getLocalizedConfigProperty(TEXT1);
            this.debug("  text1: " + text1);
            text2 = getLocalizedConfigProperty(TEXT2);
            this.debug("  text2: " + text2);            
        }
        else {
            // Button image icon:
            icon1 = getButtonImage(ICON1, "CP_CF_HCF_switch-off");
            icon1Disabled = getButtonImageDisabled(ICON1, "CP_CF_HCF_switch-off");
            this.debug("  icon1: " + icon1);

            icon2 = getButtonImage(ICON2, "CP_CF_HCF_switch-on");
            icon2Disabled = getButtonImageDisabled(ICON2, "CP_CF_HCF_switch-on");
            this.debug("  icon2: " + icon2);

        }
        
        feedback = getBoolean(FEEDBACK, false);
        this.debug("  feedback: " + feedback);
        
        if (stateType==2) {
            // State text icon:
            state1 = getLocalizedConfigProperty(STATE_TEXT1);
            this.debug("  state1: " + state1);
            state2 = getLocalizedConfigProperty(STATE_TEXT2);
            this.debug("  state2: " + state2);
        }
        else if (stateType==3) {
            // State image icon:
            stateIcon1 = getStateImage(STATE_ICON1, "CP_SD2_light-off");   
            this.debug("  stateIcon1: " + stateIcon1);
            
            stateIcon2 = getStateImage(STATE_ICON2, "CP_SD2_light-on");
            this.debug("  stateIcon2: " + stateIcon2);
        }
        
        // Normal text/icon shows value2 (ON) and the toggled one shows value1 (OFF), so when
        // updateState passes true for value2, the toggled look is the one labelled with state 1
        // text or icon.
        if (textIcon==1) {
            control.setNormalText( text2 );
            control.setToggledText( text1   );
        }
        else {
            control.setNormalIcon( icon2, icon2Disabled );
            control.setToggledIcon( icon1,  icon1Disabled  );
        }
        
        // The initial state is read from the same data point that processFeedback accepts for the
        // current feedback mode; otherwise it would be ignored and the button would start blank.
        if (feedback) {
            // only process the value in the state DP 2 if feedback is enabled:
            Object data = getDataPointValue(DP2, Boolean.FALSE);
            processFeedback(DP2, data, false, true, control);
        }
        else {
            // pre-process state for the (non-feedback) DP0:
            Object data = getDataPointValue(DP0, value1);
            processFeedback(DP0, data, false, true, control);
        }
                
        // process the enable state of the DP3:
        boolean enabled = ((Boolean) getDataPointValue(DP3, Boolean.TRUE)).booleanValue();
        
        control.setEnabled( enabled );

        return control;
    }
    
    public void dispose() {
        super.dispose();
    }
    
    /**
     * Handles the rising edge action; the action is processed only if edge is 1.
     * @param action the action object, contains info about the HCF component and type of action
     */
    public void risingEdge(KAction action) {
        this.debug("Rising Edge");
        // With edge 1 the action fires on press; with edge 2 it fires on release, whether the
        // press was short or long. Any other edge value makes the button send nothing.
        if (edge == 1)
            processAction(action);
    }


    public void releasedShort(KAction action) {
        this.debug("Released Short ");
        if (edge == 2)
            processAction(action);
    }

    public void releasedLong(KAction action) {
        this.debug("Released Long");
        if (edge == 2)
            processAction(action);
    }

    /**
     * Sends value2 on an ON action and value1 on an OFF action to DP0.
     * @param action
     */
    private void processAction(KAction action) {
        int actionType = action.getActionType();

        // Requests always go to DP0; DP2 is only ever read as the feedback state.
        int dp = DP0;
        
        this.debug("Send Request: DP=" + dp + ", feedback: " + feedback);
        
        // Only action types 2 and 3 send anything; all other action types are ignored.
        switch (actionType) {
            case 2: {
                debug("  Action ON Send value: " + value2);
                sendRequest(dp, value2);

            }
                break;
            case 3: {
                debug("  Action OFF Send value: " + value1);
                sendRequest(dp, value1);
            }
                break;
            default:
                break;
        }
    }
    
    public void longPress(KAction action) {
    }

    

    
    /**
     * Send values from the control to the application.
     * @param key
     * @param data
     */
    public void sendRequest(int key, Object data) {
        super.sendRequest(key, data);
        
        // Without feedback nothing comes back on DP2, so the sent value is mirrored into every
        // control at once; the fromToBus and image flags are not read by processFeedback.
        if (!feedback) {
            // if no feedback is enabled, then the requested value have to update the icon/text
            for (int ui = uiCrossRefs.size() - 1; ui >= 0; ui--) {
                KPushButton2 control = (KPushButton2) uiCrossRefs.elementAt(ui);
            
                processFeedback(key, data, true, false, control);
            }
        }
    }

    /**
     * Update the states by provided data values. If feedback is enabled only
     * DP2 is processed, otherwise only DP0.
     * @param key
     * @param data
     * @param fromToBus
     * @param image
     * @param control
     */
    private void processFeedback(int key, Object data, boolean fromToBus, boolean image, KPushButton2 control) {
        debug("feedbackEnabled: "
                + feedback + " handle: " + key + " = " + data);

        // With feedback on, only DP2 drives the button and a DP0 value is ignored; with feedback
        // off, only DP0 drives it. Any other key, DP3 included, changes nothing here.
        if ((key == DP2) && feedback) {
            // only process the value in the state DP if feedback is enabled:
            if (!(data instanceof Boolean)) {
                throw new IllegalArgumentException("Not a boolean value: '" + data +"'");
            }
            boolean toggled = ((Boolean) data).booleanValue();
            updateState(toggled, control);
        }
        else if ((key == DP0) && !feedback) {

            // get the set value
            debug("  data: " + data + ", value1: " + value1 + ", value2: "
                    + value2);
            
            // value1 is checked first, so when value1 equals value2 the button always shows the
            // untoggled state.
            if (equalsDPValues(data, value1)) {
                debug("received value1");
                updateState(false, control);
            }
            else if (equalsDPValues(data, value2)) {
                debug("received value2");
                updateState(true, control);
            }
            else {
                debug("hide state");
                hideState(control);
            }
        }
    }
    
    /**
     * Write values from the application to the control.
     * 
     * @param key
     * @param data
     */
    public void handleRequest(int key, Object data) {

        if (isDebugOn()) {
            debug("Handle request DP: " + key + "=" + data);
        }

        // One bad value is caught per control, so the rest of the controls still get updated; a
        // non-Boolean on DP3 ends up in error as well.
        for (int i = uiCrossRefs.size() - 1; i >= 0; i--) {

            KPushButton2 control = (KPushButton2) uiCrossRefs.elementAt(i);

            try {
                if (key == DP3) {
                    // activate or deactivate the control:
                    Boolean enabled = (Boolean) data;
                    debug("enabled: " + enabled);

                    control.setEnabled(enabled.booleanValue());
                }
                else {
                    processFeedback(key, data, false, true, control);
                }
            } catch (Exception e) {
                error(e);
            }
        }
    }

    /**
     * Update the toggled state of the button and the state text or icon.
     * @param on boolean
     * @param control
     */
    private void updateState(boolean on, KPushButton2 control) {
        debug("update state: " + (on?"ON":"OFF"));
        
        control.setToggled(on);

        if (stateType == 2) {
            control.setStateIcon(on ? state2 : state1);
        }
        else if (stateType == 3) {
            control.setStateIcon(on ? stateIcon2 : stateIcon1);
        }
    }
    
    public StateNode getState() {
        // The saved state describes only the first control and throws when no UI instance has been
        // created yet.
        KPushButton2 control = (KPushButton2) uiCrossRefs.elementAt(0);

        // save general parameters:
        StateNode pbNode = new StateNode();
        pbNode.setName("CP-PB2");
        pbNode.setProperty("@DS_HEADLINE_TEXT", control.getHeadlineText());
        // The saved text or icon is whatever the control shows right now, so it follows the
        // toggled state.
        if(textIcon == 1)
            pbNode.setProperty("@DS_BUTTON_TEXT", control.getText());
        else
            pbNode.setProperty("@DS_BUTTON_ICON", getImagePath(control.getIcon()));
        
        Rectangle bounds = control.getButtonBounds();
        Point rtPos = getButtonCenter(control, bounds);
        pbNode.setProperty("@DS_X", new Integer(rtPos.x));
        pbNode.setProperty("@DS_Y", new Integer(rtPos.y));
        
        // Every stateType other than 2, including one that has no state display, saves a state
        // icon path.
        if (2 == stateType) {
            pbNode.setProperty("@DS_STATE1_TEXT", control.getState1());
        }
        else {
            pbNode.setProperty("@DS_STATE1_ICON", getImagePath(control.getStateIcon()));
        }
        
        // save data points:
        StateNode dp = new StateNode();
        pbNode.addChild(dp);
        dp.setName("DATA_POINTS");
        // Raw values are stored for DP0, DP2 and DP3. DP1 is skipped, and a data point with no raw
        // value is left out rather than written as empty.
        for (int i = 0; i < 4; ++i) {
            if(i == 1) // not used DP
                continue;
            byte[] rawValue = getDataPointRawValue(i);
            if (rawValue != null) {
                dp.setProperty("@DS_VALUE" + i, rawValue);
            }
        }

        return pbNode;
    }
    
    private void hideState(KPushButton2 control) {
        // Both the state text and the state icon are cleared, because either one may be on display
        // depending on stateType.
        control.setState("");
        control.setStateIcon((Image) null);
    }
}
