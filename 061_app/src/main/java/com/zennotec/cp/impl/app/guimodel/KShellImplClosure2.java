package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Runnable that tells the shell screens a project import has finished.
 */
class KShellImplClosure2 extends QTRunnable {
    private final KShellImpl shell;

    KShellImplClosure2( final KShellImpl shell ) {
        this.shell = shell;
    }
    /**
     * The identification flag stays false, so a new start must come from elsewhere.
     */
    public void safeRun() {
        // Identification is not resumed here
        shell.shellSPI.projectImportFinished();
    }
}
