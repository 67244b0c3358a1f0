/*
 * Task that tells the shell's SPI a project import has finished. The shell's indification flag is
 * not touched here.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplProjectImportFinished extends QTRunnable {
    private final KShellImpl shell;

    KShellImplProjectImportFinished( final KShellImpl shell ) {
        this.shell = shell;
    }
    public void safeRun() {
        // Identification is not resumed here
        shell.shellSPI.projectImportFinished();
    }
}
