/*
 * Pairs a sensor name and type string with a FAMChannel for one settings row. The text getters
 * return the constructor values, while every blip, email and scene accessor reads or writes the
 * channel directly, so edits reach the channel with no separate save step.
 */
package com.zennotec.cp.impl.gui.faultalarm;

import com.zennotec.cp.app.faultalarm.FAMChannel;

public class SettingsEntry {
	private String sensor;
    private String type;
    private FAMChannel channel;

    public SettingsEntry(String sensor, String type, FAMChannel channel) {
        this.sensor = sensor;
        this.type = type;
        this.channel = channel;
    }

    public String getSensor() {
        return sensor;
    }

    public String getType() {
        return type;
    }

    public boolean isBlipEnabled() {
       return channel.isBlipEnabled();
    }
    
    public boolean isEmailEnabled() {
        return channel.isEmailEnabled();
     }
    
    public boolean isSceneEnabled() {
        return channel.isSceneEnabled();
     }
    
    public void setBlipEnabled(boolean isBlipEnabled) {
    	channel.setBlipEnable(isBlipEnabled);
    }
    
    public void setEmailEnabled(boolean isEmailEnabled) {
    	channel.setEmailEnabled(isEmailEnabled);
    }
    
    public void setSceneEnabled(boolean isSceneEnabled) {
    	channel.setSceneEnabled(isSceneEnabled);
    }
}
