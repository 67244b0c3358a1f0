package com.zennotec.cp.app.guimodel;

/**
 * Defines an application GUI which uses the whole screen.
 * 
 */
public interface FullscreenApplicationGUI extends ApplicationGUI {

}
