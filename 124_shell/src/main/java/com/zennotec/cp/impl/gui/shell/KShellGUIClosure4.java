package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Refreshes the time shown in the status bar.
 */
class KShellGUIClosure4 extends QTRunnable {
    private final KShellGUI shell;

    KShellGUIClosure4(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        shell.statusBar.updateTime();
    }
}
