/*
 * Task that stops identification through the shell's SPI and leaves the shell's indification flag
 * as it is.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplStopIdentification extends QTRunnable {
    private final KShellImpl shell;

    KShellImplStopIdentification( final KShellImpl shell ) {
        this.shell = shell;
    }

    public void safeRun() {
        shell.shellSPI.stopIdentification();
    }
}
