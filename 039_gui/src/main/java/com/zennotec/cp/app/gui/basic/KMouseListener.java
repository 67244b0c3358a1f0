package com.zennotec.cp.app.gui.basic;

/**
 * KMouseListener
 */
public interface KMouseListener {
    
    /**
     * MousePressed
     * @param event mouse event
     */
    void mousePressed(final KMouseEvent event);
    
    /**
     * MouseRelease
     * @param event mouse event
     */
    void mouseReleased(final KMouseEvent event);
}
