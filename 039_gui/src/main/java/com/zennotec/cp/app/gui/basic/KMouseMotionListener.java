package com.zennotec.cp.app.gui.basic;

/**
 * KMouseMotionListener
 */
public interface KMouseMotionListener {
    
    /**
     * Drag
     * @param event event 
     */
    void mouseDragged(final KMouseEvent event);
    
}
