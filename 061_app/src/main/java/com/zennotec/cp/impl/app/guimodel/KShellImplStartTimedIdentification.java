package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Runnable that starts identification and sets the flag, like KShellImplStartIdentification.
 */
class KShellImplStartTimedIdentification extends QTRunnable {
    private final KShellImpl shell;

    KShellImplStartTimedIdentification( final KShellImpl shell ) {
        this.shell = shell;
    }

    public void safeRun() {
        // No time value is passed, so this call is the same as in KShellImplStartIdentification.
        shell.shellSPI.startIdentification();
        shell.indification = true;
    }
}
