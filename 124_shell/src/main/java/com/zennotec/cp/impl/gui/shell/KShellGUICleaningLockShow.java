/*
 * Shows the cleaning-lock dialog after turning off the shell's mouse events and setting
 * isShowingCleaningLock, so the flag is already true while the dialog is up.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUICleaningLockShow extends QTRunnable {
    private final KShellGUI shell;

    KShellGUICleaningLockShow(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        shell.disableMouseEvents();
        shell.isShowingCleaningLock = true;
        ((KDialog) shell.cleaningLock).showDialog(true, false);
    }
}
