/*
 * Adapts the PB2 control frame to the generic control-frame wrapper, passing only its type, id and
 * factory upward.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;

/**
 *  Wrapper for the PB2 Control Frame.
 *
 */
public class WrapperPB2 extends ApplicationWrapperCF {

    public WrapperPB2(String appType, int appId, ApplicationFactory factory) {
        super(appType, appId, factory);     
    }
}
