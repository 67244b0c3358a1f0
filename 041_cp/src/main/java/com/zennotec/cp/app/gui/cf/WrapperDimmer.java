/*
 * Stands in for the dimmer control frame while its real GUI instance is absent. It keeps the on
 * and off values, the display range and the last dimming level, taken from configuration and DP2,
 * and answers DP0 switch requests itself. When the real app exists, handleRequest forwards every
 * request to it unchanged.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.dpe.DPListener;

/**
 *  Wrapper for the Dimmer Control Frame.
 *
 */
public class WrapperDimmer extends ApplicationWrapperCF {
    
    /**
     * Additional slider's representation DPs. It's needed to 
     * store current slider's value, regardless of the fact, 
     * wherther real instance is up or current state is deafivated.
     */
    private static final int DP2 = 2;
    public Number minDisplay;
    public Number maxDisplay;
    public Boolean value1;
    public Boolean value2;
    public double currentValue;
    
    public WrapperDimmer(String appType, int appId, ApplicationFactory factory) {
        super(appType, appId, factory);
    }
    protected void debug(String context) {
        if (Logger.isDebugOn())  {
            Logger.debug(this, context);
        }
    }
    
    public void handleRequest(int dpId, Object data) {
        if (Logger.isDebugOn())  {
            debug("received dp: " + dpId + " = " + data);  
        }
        if (realApp != null) {
            // gui is active, just pass the request
            ((DPListener)realApp).handleRequest(dpId, data);
        }
        else {
            // DP0 and DP2 are the only data points handled locally; any other id is ignored while
            // the GUI is down.
            if (dpId == 0) {
                handleDP0(data);
            }
            else if (dpId == DP2) {
                currentValue = ((Number)data).doubleValue();
            }
        }
    }

    protected void configurationInitted() {
        // Reads the dimmer settings only after the base class has finished its own configuration
        // step.
        super.configurationInitted();
        initDimmerConfiguration();        
    }
    
    void initDimmerConfiguration() {
        // find on/off values
        value1 = (Boolean)super.getObject("VALUE1", Boolean.FALSE);
        value2 = (Boolean)super.getObject("VALUE2", Boolean.TRUE);
        
        // The display range comes from the explicit $DP2_DISPLAY_MIN and $DP2_DISPLAY_MAX entries
        // when present, otherwise from the data type limits of DP2.
        minDisplay = (Number)super.getObject("$DP2_DISPLAY_MIN", null);
        if (minDisplay == null) {
            minDisplay = (Number)super.getDataTypeMin(currentNode, DP2, 5);           
        }
        
        maxDisplay = (Number)super.getObject("$DP2_DISPLAY_MAX", null);
        if (maxDisplay == null) {
            maxDisplay = (Number)KApplication.getDataTypeMax(currentNode, DP2, 5);
        }
        // read the current dimming value
        Number number = (Number)super.getDataPointValue(DP2);
        if (number != null) {
            currentValue = number.doubleValue();
        }        
    }
    
    void handleDP0(Object value) {
        boolean bit = ((Boolean)value).booleanValue();
        debug("  switching : " + bit);
        final CFDimmerControl gui = (CFDimmerControl)realApp;
        // The off value drives DP2 to the minimum. The on value raises it to the maximum only when
        // the level is at or below the minimum, so switching on keeps a previous level above it.
        // For example, with min 0 and max 100, a currentValue of 0 sends 100 and a currentValue of
        // 40 sends nothing. If value1 equals value2, only the off branch runs.
        if (bit == value1.booleanValue()) {
            super.setRequest(DP2, minDisplay);
            if (gui != null) {
                gui.handleDP2(minDisplay);
            }
        } 
        else if (bit == value2.booleanValue()) {
            if (currentValue <= minDisplay.doubleValue()) {
                super.setRequest(DP2, maxDisplay);
                if (gui != null) {
                    gui.handleDP2(maxDisplay);
                }                
            }
        }
    }
}
