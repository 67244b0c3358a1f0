/*
 * Task that prepares the shell for a project import. It first stops any running identification and
 * clears indification, then announces the start of the import through the shell's SPI.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplProjectImportStarted extends QTRunnable {
    private final KShellImpl shell;

    KShellImplProjectImportStarted( final KShellImpl shell ) {
        this.shell = shell;
    }

    public void safeRun() {
        // If identification is active, stop it.
        if( shell.indification ){
            shell.shellSPI.stopIdentification();
            shell.indification = false;
        }
        // Inform shell screens
        shell.shellSPI.projectImportStarted();
    }
}
