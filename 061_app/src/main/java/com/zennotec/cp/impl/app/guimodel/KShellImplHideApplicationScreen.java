/*
 * Task that hides the application screen through the shell's SPI, and does nothing when shellSPI
 * is null at the time it runs.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplHideApplicationScreen extends QTRunnable {
    private final KShellImpl shell;

    KShellImplHideApplicationScreen( final KShellImpl shell ) {
        this.shell = shell;
    }

    public void safeRun(){
        if( shell.shellSPI != null )
            shell.shellSPI.hideApplicationScreen();
    }
}
