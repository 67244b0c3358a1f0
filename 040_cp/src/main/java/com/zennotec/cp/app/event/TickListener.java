package com.zennotec.cp.app.event;

import com.zalnoren.mgui.event.MouseEvent;

/**
 * Listener notified with a tick when an input event occurred.
 */
public interface TickListener {

    /**
     * Handle tick event. The implementation of this method should ensure that
     * the tick event will run in short period of time.
     */
    void handleTick();

    /**
     * Check if a specific mouse event should cause a tick event.
     */
    boolean acceptTick(MouseEvent e);

}
