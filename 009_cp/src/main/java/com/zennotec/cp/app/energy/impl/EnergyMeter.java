/*
 * Immutable holder of one meter's ID, numeric type and display name, all fixed at construction and
 * read only through the getters.
 */
package com.zennotec.cp.app.energy.impl;

public class EnergyMeter {
    private final int meterType;
    
    private final String displayName, meterID;
    
    public EnergyMeter(String id, int type_, String name){
        meterType=type_;
        displayName=name;
        meterID=id;
    }

    public int getMeterType() {
        return meterType;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public String getMeterID() {
        return meterID;
    }
}
