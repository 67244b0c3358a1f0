/*
 * Task that starts identification through the shell's SPI and then sets indification, which the
 * project-import start task checks before stopping identification.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplStartIdentification extends QTRunnable {
    private final KShellImpl shell;

    KShellImplStartIdentification( final KShellImpl shell ) {
        this.shell = shell;
    }

    public void safeRun() {
        shell.shellSPI.startIdentification();
        shell.indification = true;
    }
}
