package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFPushButton;

/*
Implementation of PushButton interface.
Version 2
*/
public class CFPushButton2Impl extends CFPushButtonImpl
  implements CFPushButton
{
    private Object value1;
    private Object value2;

    /**
     * When true, state follows DP 2 only, and sending never updates state locally.
     */
    private boolean feedback;    // state taken from the feedback DP

    public CFPushButton2Impl(String type, int id, ApplicationFactory factory) {
        super(type, id, factory);
    }

    /**
        For class hyerarchy re-implementation
     */
    protected void extractConfigProperties() {
        debug("Initializing parameters");
        super.extractConfigProperties();

        // define DP values
        value1 = getObject("VALUE1", null);
        if (value1==null) {
            // Without configured values the DP 0 datatype range supplies them: minimum for value1,
            // maximum for value2.
            value1 = ApplicationService.getDataTypeMin(root, 0, 1);
        }

        value2 = getObject("VALUE2", null);
        if (value2==null) {
            value2 = ApplicationService.getDataTypeMax(root, 0, 1);
        }
        debug("  value1: "+value1);
        debug("  value2: "+value2);
        feedback = getBoolean("STATE_FEEDBACK_TRIGGERED", false);
        debug("  feedback: "+feedback);
    }

    protected void getValuesFromDataPoints() {
        if (feedback) {
            processFeedback(2, this.getDataPointValue(2, Boolean.FALSE), false, true);
        }
        else {
            processFeedback(0, this.getDataPointValue(0, value1), false, true);
        }
    }

    /**
        Sends data to the DP and, when no state feedback is expected,
        reflects the sent value in the local state
     */
    public void sendRequest(int dp, Object value) {
        super.sendRequest(dp, value);
        if (!feedback) {
            processFeedback(dp, value, true, false);
        }
    }
    
    /**
     * @param dp - number of DP
     * @param value - received data
     * @param send - true if the local button send the data to physical DP
     * @param recieve - true if the local button recieves the data from DP Listener
     */
    private void processFeedback(int dp, Object value, boolean send, boolean recieve) {
        debug("feedbackEnabled: "+feedback+" handle: "+dp+" = "+value);

        if (dp == 2 && feedback) {
            // The feedback DP must carry a Boolean; anything else throws instead of updating
            // state.
            if (!(value instanceof Boolean)) {
                throw new IllegalArgumentException("Not a boolean value: '"+value+"'");
            }
            fireStateUpdated(((Boolean)value).booleanValue() ? 1 : 0);
        }
        else if (dp==0 && !feedback) {
            debug("  data: "+value+", value1: " +value1 + ", value2: " +value2);
            // value1 is checked first, so if both values are equal the state is always 0.
            if (equalsDPValues(value, value1)) {
                debug("received value1");
                fireStateUpdated(0);
            }
            else if (equalsDPValues(value, value2)) {
                debug("received value2");
                fireStateUpdated(1);
            }
            else {
                debug("hide state");
                fireStateUpdated(-1);//no state change
            }
        }
    }

    protected void handleRequest0(int dp, Object value) {
        processFeedback(dp, value, false, true);
    }

    public void sendValue(boolean send) {
        // true sends value1, false sends value2; both go to DP 0.
        sendRequest(0, send? value1 : value2);
    }

    protected int getEnabledFlag() {
        return 3;
    }

    protected int getMaxDataPointsForState() {
        return 4;
    }

    protected boolean needsDataPointForState(int state) {
        // State 1 is shown without needing a data point.
        return (state != 1);
    }
}
