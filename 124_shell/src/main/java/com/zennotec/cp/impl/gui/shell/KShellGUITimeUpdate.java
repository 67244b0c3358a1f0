/*
 * Refreshes the time shown in the shell's status bar, which must exist when the task runs.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUITimeUpdate extends QTRunnable {
    private final KShellGUI shell;

    KShellGUITimeUpdate(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        shell.statusBar.updateTime();
    }
}
