/*
 * Prepares the shell's PIN dialog for a given level, creating it on first use and reusing the same
 * dialog afterwards.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUIPinDialogSetup extends QTRunnable {
    private final KShellGUI shell;
    private final int level;

    KShellGUIPinDialogSetup(KShellGUI gui, int i) {
        this.shell = gui;
        this.level = i;
    }

    @Override
    public void safeRun() {
        // dialog does not exist so initialize it
        if (shell.pinDialog == null) {
            shell.pinDialog = shell.initPinDialog(level);
        } else {
            // An existing dialog is updated in place: its level changes and its title and user
            // groups are read again from the shell on every run.
            shell.pinDialog.setLevel(level);
            shell.pinDialog.setUsergroups(shell.getPinDialogTitle(),
                    shell.getPinDialogUsergroups());
        }
    }
}
