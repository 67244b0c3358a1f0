package com.zennotec.cp.app.gui.basic;

/**
 * This interface is used to be implemented by classes that need to listen
 * for TICK events but these may not be general components.
 *
 */
public interface Clickable {
    
    /**
     * This method should be implemented to return TRUE if the TICK action
     * returns TRUE.
     * @param param1
     *        the x coordinate
     * @param param2
     *        the y coordinate
     * @return boolean
     */
    public boolean playTickAt(int param1, int param2);

}
