/*
 * Adapts the blinds control frame to the generic control-frame wrapper, passing only its type, id
 * and factory upward.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;

/**
 *  Wrapper for the Blinds Control Frame.
 *
 */
public class WrapperBlinds extends ApplicationWrapperCF {

    public WrapperBlinds(String appType, int appId, ApplicationFactory factory) {
        super(appType, appId, factory);    
    }
}
