package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Hides the wait icon shown with type 1.
 */
class KShellGUIClosure18 extends QTRunnable {
    private final KShellGUI shell;

    KShellGUIClosure18(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        shell.animCursor.hideWaitIcon(1);
    }
}
