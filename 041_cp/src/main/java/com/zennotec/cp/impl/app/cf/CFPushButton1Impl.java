/*
 * Push-button control frame that acts as a switch, a value button or a scene button, chosen by the
 * name of the first child of its configuration root. extractConfigProperties reads that child and
 * fills the fields the other methods rely on: type, edge, values, scene count, feedback flag and
 * object count. It must therefore run before anything else. Outgoing values pass through
 * sendRequest and incoming ones through handleRequest0, and both end in processFeedback. That
 * method turns a data point value into a state for fireStateUpdated or a scene-saved event. Scene
 * states pack the zero-based scene index above bit 8 and the on/off flag in bit 0.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFPushButton1;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPColor;
import com.zennotec.cp.sys.dpe.DPScene;

import java.util.StringTokenizer;

/*
Push Button control frame (switch, value and scene button types)
*/
public class CFPushButton1Impl extends CFPushButtonImpl
  implements CFPushButton1
{
    /**
     * Per-scene flag, read from the SCENE<n> child and honoured only for scenes whose datatype is
     * 6.
     */
    private static final String STOREABLE      = "SCENE_IS_STOREABLE";
    private static final String OBJECTS_AMOUNT         = "OBJECTS_AMOUNT";

    /**
     * EDGE_4 makes one button carry two values, value1 and value2; any other edge uses value1
     * alone.
     */
    private final static byte EDGE_2 = 2;
    private final static byte EDGE_4 = 4;

    /**
     * Stays 0 for SCENE buttons, because EDGE is read only for SWITCH and VALUE, so it then
     * matches neither constant.
     */
    private byte edge;
    /**
     * Scenes are numbered 1..sceneCount, and scene n uses data point n.
     */
    private int sceneCount=1;
    private Object value1;
    private Object value2;
    private boolean feedback;
    private String buttType;
    /**
     * Only read from config when edge is EDGE_4. With 1, both values share DP 0; with any other
     * amount, value2 goes to DP 1.
     */
    private byte dpObjectsAmmount=1;
    /**
     * Kept so scene lookups made after configuration (datatype, SCENE<n> children) can reach the
     * same node.
     */
    private ConfigNode config;

    public CFPushButton1Impl(String type, int id, ApplicationFactory factory) {
        super(type, id, factory);
    }

    /**
        For class hyerarchy re-implementation
     */
    protected void extractConfigProperties() {
        debug("Initializing parameters");
        super.extractConfigProperties();

        // define button type
        ConfigNode firstChild = root.getChildAt(0);
        config = firstChild;
        buttType = firstChild.getName();
        debug("buttType: "+buttType);

        if ("SWITCH".equals(buttType) || "VALUE".equals(buttType)) {
            // EDGE_2 is the default when the property is absent.
            this.edge = getByte(firstChild, "EDGE", EDGE_2);
        }
        
        // define DP values for Switch and Value button types
        if ("SWITCH".equals(buttType)) {
            value1 = getObject(firstChild, "VALUE1", Boolean.TRUE);
            if (edge == EDGE_4) {  // two Switch buttons as one
                // Outside EDGE_4, value2 stays null, and Switch buttons then use only value1.
                value2 = getObject(firstChild, "VALUE2", Boolean.FALSE);
            }
        }
        else if ("SCENE".equals(buttType)) {
            // Counts every child except DATA_POINTS as a scene, e.g. three SCENE children plus
            // DATA_POINTS gives 4 - 1 = 3.
            sceneCount = firstChild.getChildrenCount();
            if (firstChild.getChild("DATA_POINTS") != null) {
                sceneCount--;
            }
        }
        else if ("VALUE".equals(buttType)) {
            value1 = getObject(firstChild, "VALUE1", null);
            if (value1==null) {
                // With no configured VALUE1, the default comes from getDefaultValue1 for data
                // point 0.
                value1 = getDefaultValue1(firstChild, 0);
            }

            if (edge == EDGE_4) {  // two Switch buttons as one
                value2 = getObject(firstChild, "VALUE2", null);
                if (value2==null) {
                    value2 = getDefaultValue2(firstChild, 0);
                }
            }
        }
        debug("  PB1 value1: "+value1);
        debug("  PB1 value2: "+value2);

        if ("SCENE".equals(buttType)) {
            // Scene buttons always count as feedback-driven, but the SCENE checks in sendRequest
            // and getValuesFromDataPoints come before any use of this flag.
            feedback = true;
        } else {
            feedback = getBoolean(firstChild, "STATE_FEEDBACK_TRIGGERED", false);
        }
        debug("  feedback: "+feedback);

        if (edge == EDGE_4) {
            // The amount is requested with bounds 1 and 2 and a default of 1.
            dpObjectsAmmount = getByte(firstChild, OBJECTS_AMOUNT, 1, 2, (byte)1);
        }
    }

    /**
     * Tries, in order, a numeric zero for the datatypes handled in getCustomNumericDefaultValues,
     * then the datatype minimum from ApplicationService, then a colour from RGB_VALUE1 or the
     * localized "Default" text. It returns null when none applies.
     */
    private Object getDefaultValue1(ConfigNode firstChild, int dp) {
        Object obj = getCustomNumericDefaultValues(firstChild, dp);
        if (obj != null) {
            return obj;
        }

        obj = ApplicationService.getDataTypeMin(firstChild, dp, 5);
        if (obj != null) {
            return obj;
        }

        return getCustomDataTypeValue(firstChild, dp, true);
    }
    
    /**
     * Same chain as getDefaultValue1, except it uses the datatype maximum and RGB_VALUE2.
     */
    private Object getDefaultValue2(ConfigNode firstChild, int dp) {
        Object obj = getCustomNumericDefaultValues(firstChild, dp);
        if (obj != null) {
            return obj;
        }

        obj = ApplicationService.getDataTypeMax(firstChild, dp, 5);
        if (obj != null) {
            return obj;
        }

        return getCustomDataTypeValue(firstChild, dp, false);
    }

    private Object getCustomNumericDefaultValues(ConfigNode config, int dp) {
        // Key is built from the data point index, e.g. "$DP0_DATATYPE" for dp 0; the property must
        // hold a Byte or be absent.
        Byte  objVal = (Byte)config.getProperty("$DP"+dp+"_DATATYPE");
        if (objVal != null) {
            byte arg = objVal.byteValue();
            if (arg==9 || arg==12) {
                // The zero is typed to match the datatype so that later equalsDPValues comparisons
                // use the right number class.
                return new Double(0);
            }
            if (arg==10) {
                return new Integer(0);
            }
            if (arg==11 || arg==17) {
                return new Long(0);
            }
        }
        return null;
    }

    private Object getCustomDataTypeValue(ConfigNode config, int dp, boolean min) {
        Byte  objVal = (Byte)config.getProperty("$DP"+dp+"_DATATYPE");
        if (objVal != null) {
            byte arg = objVal.byteValue();
            if (arg==18) {
                String argName = min? "RGB_VALUE1" : "RGB_VALUE2";
                return getDPColor(config, argName);
            } else if (arg==13) {
                return getLocalizer().getLocalizedProperty("Default");
            }
        }
        return null;
    }

    /**
     * Splits a comma list into red, green and blue, e.g. "128,200,34" gives DPColor(128, 200, 34).
     * Without the property it returns black (0, 0, 0); too few tokens or non-numeric text throws
     * from the tokenizer or parseInt.
     */
    private static DPColor getDPColor(ConfigNode node, String argName) {
        Object obj = node.getProperty(argName);
        if (obj != null) {
            // property value like "128,200,34"
            StringTokenizer stok = new StringTokenizer((String)obj, ",");
            int[] argb = new int[3];   // red, green, blue
            for (int i=0; i<argb.length; i++) {
                argb[i] = Integer.parseInt(stok.nextToken().trim());
            }
            return new DPColor(argb[0], argb[1], argb[2]);
        }
        return new DPColor(0, 0, 0);
    }

    private byte getSceneDatatype(int scene) {
        // Missing datatype defaults to 6, so an unconfigured scene is treated as a scene-number
        // data point.
        return getByte(config, "$DP" + scene +"_DATATYPE", (byte)6);
    }
    
    private Object getSceneValue(int scene, byte datatype) {
        ConfigNode sceneInfo = config.getChild("SCENE"+scene);
        try {
            switch (datatype) {
                case 1:
                    return getObject(sceneInfo, "VALUE", Boolean.TRUE);
                case 6: {
                    // Configured VALUE is one-based but the returned number is zero-based: VALUE 5
                    // yields Byte 4, and the default 1 yields 0.
                    int sceneId = getByte(sceneInfo, "VALUE", (byte)1) - 1;
                    return new Byte((byte)sceneId);
                }
                default: {
                    // Any datatype other than 1 or 6 is logged and the method falls through to
                    // return null.
                    Logger.error(this, "Unknown datatype "+datatype+" for PB1 scene id="+getInstanceId(), new IllegalArgumentException());
                }
            }
        }
        catch(Exception e) {
            // Lookup or conversion errors are logged and null is returned in their place.
            Logger.error(this, "Exception while getting value for scene "+scene+"(datatype="+datatype+") for PB1 scene id "+getInstanceId(), e);
        }
        return null;
    }

    /**
     * Only datatype 6 scenes can be storable; every other case, and any lookup error, yields
     * false.
     */
    private boolean isSceneStorable(int scene, byte datatype) {
        if (datatype == 6) {
            try {
                ConfigNode sceneInfo = config.getChild("SCENE"+scene);
                return getBoolean(sceneInfo, STOREABLE, false);
            }
            catch(Exception e) {
                Logger.error(this, "Exception while getting storable flag for scene "+scene+"(datatype="+datatype+") for PB1 scene id "+getInstanceId(), e);
                return false;
            }
        }
        return false;
    }

    /**
     * Replays current data point values through handleRequest to rebuild the state. Checks run in
     * a fixed order: scene type, feedback, single value, then two values.
     */
    protected void getValuesFromDataPoints() {
        // handle all Scene IDs
        if ("SCENE".equals(buttType)) {
            for (int i=1; i<=sceneCount; i++) {
                byte sceneDatatype = getSceneDatatype(i);
                Object value;
                if (sceneDatatype == 6) {
                    // DPScene(0, 0) stands in when the data point has no value yet.
                    value = this.getDataPointValue(i, new DPScene((byte)0, (byte)0));
                }
                else {
                	value = this.getDataPointValue(i, Boolean.FALSE);
                }
                handleRequest(i, value);
            }
        }
        // Handle DPT1 feedback request
        else if (feedback) {
            // Feedback state is read as a Boolean from DP 2, matching the dp == 2 branch in
            // processFeedback.
            Object value = this.getDataPointValue(2, Boolean.FALSE);
            handleRequest(2, value);
        }
        // single value state (DP 0)
        else if (edge != EDGE_4) {
            Object value = getDataPointValue(0, value1);
            handleRequest(0, value);
        }
        // two values, on one or two DPs
        else if (edge == EDGE_4) {
            if (this.dpObjectsAmmount == 1) {
                Object value = getDataPointValue(0, value1);
                handleRequest(0, value);
            } else {
                // Value comparison: matches when DP 1 holds a value equal to value2.
                if (equalsDPValues(getDataPointValue(1, value1), value2)) {
                    handleRequest(1, value2);
                } else {
                    Object value = getDataPointValue(0, value1);
                    handleRequest(0, value);
                }
            }
        }
    }

    public void startScene(int sceneId) {
        // handle all Scene IDs
        if ("SCENE".equals(buttType)) {
            // sceneId is zero-based and mapped to scene and data point sceneId + 1, e.g. 0 becomes
            // DP 1.
            if (sceneId >= sceneCount) {
                throw new IllegalArgumentException("Invalid scene index: "+sceneId);
            }
            int scene = 1 + sceneId;
            byte sceneDatatype = getSceneDatatype(scene);
            Object value = getSceneValue(scene, sceneDatatype);
            if (sceneDatatype == 6) {
                // Action 0 is what processFeedback reads as activation.
                sendRequest(scene, new DPScene(((Byte)value).byteValue(), (byte)0));
            }
            else {
                sendRequest(scene, value);
            }
        }
    }

    public void saveScene(int sceneId) {
        // handle all Scene IDs
        if ("SCENE".equals(buttType)) {
            if (sceneId >= sceneCount) {
                throw new IllegalArgumentException("Invalid scene index: "+sceneId);
            }
            int scene = 1 + sceneId;
            byte sceneDatatype = getSceneDatatype(scene);
            
            if (isSceneStorable(scene, sceneDatatype)) {
                Object value = getSceneValue(scene, sceneDatatype);
                // Action 0x80 is -128 as a byte, which processFeedback treats as a save request.
                sendRequest(scene, new DPScene(((Byte)value).byteValue(), (byte)0x80));
            }
            else {
                debug("Scene "+sceneId+" is not storable");
            }
        }
    }

    public void sendValue(boolean send) {
        if (!"SCENE".equals(buttType)) {
            if (send) {
                // true sends value1 on DP 0; false sends value2 on DP 0 for one object, or DP 1
                // for two.
                sendRequest(0, value1);
            } else {
                sendRequest(dpObjectsAmmount == 1? 0 : 1, value2);
            }
        }
    }

    /**
        Sends data to the DP and, for scenes or when no state feedback
        is expected, reflects the sent value in the local state
     */
    public void sendRequest(int dp, Object value) {
        super.sendRequest(dp, value);
        // Echoes the sent value locally when no separate feedback will confirm it; scene buttons
        // always echo.
        if ("SCENE".equals(buttType) || !feedback) {
            processFeedback(dp, value, true, false);
        }
    }

    protected void handleRequest0(int dp, Object value) {
        processFeedback(dp, value, false, true);
    }
    
    /**
     * Handles logic related to scenes and switches
     * @param dp - number of DP
     * @param value - received data
     * @param send - true if the local button send the data to physical DP
     * @param recieve - true if the local button recieves the data from DP Listener
     */
    private void processFeedback(int dp, Object value, boolean send, boolean recieve) {
        debug("---");
        debug("PB1 "+this.id+" feedbackEnabled: "+feedback+" handle: "+dp+" = "+value);
        if ("SWITCH".equals(buttType) || "VALUE".equals(buttType)) {
            if (dp==0 && !feedback) {
                debug("value1: " +value1 + ", value2: " +value2+ ", objAmmount: " + dpObjectsAmmount + ", edge: " + edge);
                if (edge != EDGE_4) {
                    // Single-value mode: a value equal to value1 gives state 0, and anything else
                    // gives 1.
                    fireStateUpdated(!equalsDPValues(value, value1) ? 1 : 0);
                } else {
                    if (equalsDPValues(value, value1)) {  // both swithes
                        debug("received value1");
                        fireStateUpdated(0);
                    } else {
                        if (this.dpObjectsAmmount == 1 && equalsDPValues(value, value2)) { // one switch
                            debug("received value2");
                            fireStateUpdated(1);
                        } else {
                            debug("hide state");
                            // -1 signals that the state should not change.
                            fireStateUpdated(-1);//no state change
                        }
                    }
                }
            } else if (dp==1 && this.dpObjectsAmmount == 2 && !feedback) {
                if (equalsDPValues(value, value2)) {  // reseved value2
                    fireStateUpdated(1);
                } else { // should have been first recieved value1 and then value2
                    fireStateUpdated(-1);//no state changes
                }
            } else if (dp == 2 && feedback) {
                // Value must be a Boolean here, or the cast throws.
                boolean state = ((Boolean)value).booleanValue();
                debug("  feedback value: "+state);
                fireStateUpdated(state? 1 : 0);
            }
        }
        else if ("SCENE".equals(buttType)) {
            // Data point n belongs to zero-based scene n - 1.
            int sceneId = dp - 1;
            byte sceneDatatype = getSceneDatatype(dp);
            Object sceneValue = getSceneValue(dp, sceneDatatype);
            if (sceneDatatype == 6) {
                DPScene scene = (DPScene) value;
                byte action = scene.getActionType();
                // Action bytes 64 and -64 (0x40 and 0xC0) both have bit 6 set and are dropped
                // before any state change.
                if (action == 64 || action == -64) {
                    // ignore Extended Mode frames (bit6=1)
                    debug(" ignore Extended Mode frames (bit6=1)");
                    return;
                }
                int scNumber = scene.getSceneNumber();
                if (scNumber == ((Byte)sceneValue).byteValue()) {
                    // reflect scene activation/deactivation only if scene id is equal
                    boolean saveScene = action == -128;
                    if (saveScene && isSceneStorable(dp, sceneDatatype)) {
                        // report scene saving
                        debug(" Scene saved "+this);
                        this.fireSceneSaved(sceneId);
                    }
                    else {
                        boolean activate = scene.getActionType() == 0;
                        // E.g. sceneId 2 activated gives (2 << 8) | 1 = 513, and deactivated gives
                        // 512.
                        this.fireStateUpdated((sceneId<<8) | (activate?1:0));
                    }
                }
                else {
                    // otherwise deactivate scene
                    this.fireStateUpdated((sceneId<<8) | (0));
                }
            }
            else if (sceneDatatype == 1) {
                // Datatype 1 scenes are active exactly when the received value equals the
                // configured VALUE; a null configured value never matches.
                boolean activate = sceneValue!=null && sceneValue.equals(value);
                this.fireStateUpdated((sceneId<<8) | (activate?1:0));
            }
        }
        debug("---");
    }

    /**
         Gets current state of PushButton
     */
    public int getPushButtonState() {
        return super.state;
    }
    
    public String getButtonType() {
        return buttType;
    }
    
    protected int getEnabledFlag() {
        if ("SWITCH".equals(buttType) || "VALUE".equals(buttType)) {
            return 3;
        }
        return 0;
    }

    protected int getMaxDataPointsForState() {
        // Scene buttons use data points up to sceneCount, which gives sceneCount + 1 slots
        // counting DP 0; other types use 4.
        return "SCENE".equals(buttType)? sceneCount + 1 : 4;
    }
    
    protected boolean needsDataPointForState(int state) {
        return true;
    }

    /**
     * Decides from the data point's current value rather than the stored state, using the same
     * rules as processFeedback: an ignored frame or a save frame returns false.
     */
    public boolean isSceneActivated(int sceneId) {
        // handle all Scene IDs
        if ("SCENE".equals(buttType)) {
            int scene = 1 + sceneId;
            byte sceneDatatype = getSceneDatatype(scene);
            Object sceneValue = getSceneValue(scene, sceneDatatype);
            if (sceneDatatype == 6) {
                DPScene currScene = (DPScene)this.getDataPointValue(scene, new DPScene((byte)0, (byte)0));
                byte action = currScene.getActionType();
                if (action == 64 || action == -64) {
                    // ignore Extended Mode frames (bit6=1)
                    return false;
                }
                int scNumber = currScene.getSceneNumber();
                if (scNumber == ((Byte)sceneValue).byteValue()) {
                    // reflect scene activation/deactivation only if scene id is equal
                    boolean saveScene = action == -128;
                    if (saveScene && isSceneStorable(scene, sceneDatatype)) {
                        return false;
                    }
                    else {
                        return currScene.getActionType() == 0;
                    }
                }
                else {
                    // otherwise deactivate scene
                    if (sceneCount == 1) {  // only when there is a single scene
                        // Side effect: with a single scene, a foreign scene number also publishes
                        // the deactivated state before false is returned.
                        this.fireStateUpdated((sceneId<<8) | (0));
                    }
                }
            }
            else if (sceneDatatype == 1) {
                // Unset data point defaults to Boolean.FALSE, compared against the configured
                // scene VALUE.
                Object value = this.getDataPointValue(scene, Boolean.FALSE);
                return sceneValue!=null && sceneValue.equals(value);
            }
        }
        return false;
    }
}
