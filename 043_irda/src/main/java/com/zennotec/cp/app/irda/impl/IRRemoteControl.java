package com.zennotec.cp.app.irda.impl;

/**
 * Interface that describes the remote control to the UI. This decouples the
 * remote control implementation from the UI.
 *
 */
public interface IRRemoteControl {
    
    /*
     * Sets the UI object to the remote control.
     */
    public void setView(IRRemoteControlFullScreenApp view);
    
    
    /*
     * Sets the function for the given key to learn mode
     */
    public void learn(int key);  
    
    
    /*
     * Delete mapping event from the button of the given function.
     */
    public void reset(IRFunction function);
    
    /**
     * Turns a scene full ID into the name shown to the user.
     */
    public String localizeSceneName(String sceneName);
    
}
