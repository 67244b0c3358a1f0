/*
 * Hides the wait cursor with type 1; LinAnimatedCursor ignores it while a higher type is shown.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUIWaitIconHide extends QTRunnable {
    private final KShellGUI shell;

    KShellGUIWaitIconHide(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        shell.animCursor.hideWaitIcon(1);
    }
}
