/*
 * Callback told when a plugin component has been disposed.
 */
package com.zennotec.cp.impl.gui.rtc3;

import com.zennotec.cp.app.gui.basic.KComponent;

public interface DisposeListener {
    void pluginDisposed(KComponent plugin);
}
