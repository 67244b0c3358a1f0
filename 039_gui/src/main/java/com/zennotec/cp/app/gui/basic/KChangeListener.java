/*
 * Single callback through which a KChangeEvent is passed to a listener.
 */
package com.zennotec.cp.app.gui.basic;

public interface KChangeListener {
    void stateChanged(KChangeEvent e);
}
