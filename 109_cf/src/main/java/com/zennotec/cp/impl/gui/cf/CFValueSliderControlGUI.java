/*
 * Slider variant of the dimmer control GUI: it builds a KValueSliderControl, ignores on/off state,
 * derives the frame size and slider decrement from config, and applies step time and decimal
 * places to the control.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.cf.CFDimmerControl;
import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zennotec.cp.app.gui.control.KPlusMinusControl;
import com.zennotec.cp.app.gui.control.KValueSliderControl;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

public class CFValueSliderControlGUI extends CFDimmerControlGUI {

    private static final byte DEFAULT_FRAME_SIZE = 1;

    public CFValueSliderControlGUI(ApplicationContext ctx, CFApplicationGUIFactory wrapper) {
        super(ctx, wrapper);
    }

    protected KDimmerControl1 createControl() {
        return new KValueSliderControl(frameSize);
    }

    public void stateUpdated(CFDimmerControl source, boolean newOn) {
        // does not use on state
    }

    public void initConfigProperties() {
        super.initConfigProperties();
        // slider frame size is one larger than the configured size
        frameSize = (byte) (1 + getByte("CTRL_FRAME_SIZE", 1, 2, DEFAULT_FRAME_SIZE));
        Object stepSize = ((DefaultCPConfigurable)appService).getConfig().getProperty("STEPWIDTH");
        // A Number STEPWIDTH wins. Otherwise the step is a tenth of the range, so 0 to 100 gives
        // 10, and a non-positive result becomes 1.0.
        double decr = stepSize instanceof Number ? ((Number) stepSize).doubleValue() :
                (dimmer.getMaxValue() - dimmer.getMinValue()) / 10.0;
        decr = (decr > 0 ? decr : 1.0);
        debug("slider decrement: " + decr);
        setSliderDecrement(decr);
    }

    protected void applySpecificParams() {
        super.applySpecificParams();
        // apply step time and decimal places as specific params to be set on dimmer-control
        // step time is configured in units of 250
        int steptime = getByte("STEPTIME", (byte) 2) * 250;
        ((KDimmerControl2) dimmerControl).setStepTime(steptime);
        // $DP0 is tried first, then $DP1, then 0. The & 0x0FF reads the byte as unsigned.
        int dec = getByte("$DP0_DEC_PLACES", getByte("$DP1_DEC_PLACES", (byte) 0)) & 0x0FF;
        ((KPlusMinusControl) dimmerControl).setDecimalPlaces(dec);
    }
}
