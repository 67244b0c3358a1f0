/*
 * Shows the wait cursor with type 1, centred on the given component; with a null component,
 * LinAnimatedCursor centres it on the screen instead.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUIWaitIconShow extends QTRunnable {
    private final KShellGUI shell;
    private final KComponent center;

    KShellGUIWaitIconShow(KShellGUI gui, KComponent component) {
        this.shell = gui;
        this.center = component;
    }

    @Override
    public void safeRun() {
        shell.animCursor.showWaitIcon(center, 1);
    }
}
