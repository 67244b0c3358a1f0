package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;

/*
Push button based on the dimmer control frame.
Version 3
*/
public class CFPushButton3Impl extends CFDimmerControlImpl
{
    public CFPushButton3Impl(String type, int id, ApplicationFactory factory) {
        super(type, id, factory);
    }

    /**
     * Same rule as the version 2 push button: state 1 needs no data point.
     */
    protected boolean needsDataPointForState(int state) {
        return (state != 1);
    }
}
