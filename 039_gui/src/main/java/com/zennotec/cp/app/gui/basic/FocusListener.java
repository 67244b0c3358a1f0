package com.zennotec.cp.app.gui.basic;

/**
 * FocusListener
 * <p>
 * Implemented by components that need to know when it gains and loses focus
 *
 */
public interface FocusListener {

    /**
     * Called when the component gains focus
     */
    public void focusGained();

    /**
     * Called when the component loses focus
     */
    public void focusLost();
}
