/*
 * Task that asks the shell's SPI to hide the comfort panel window and holds no state beyond the
 * shell.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplHideComfortPanel extends QTRunnable {
    private final KShellImpl shell;

    KShellImplHideComfortPanel( final KShellImpl shell ) {
        this.shell = shell;
    }

    public void safeRun(){
        shell.shellSPI.hideComfortPanelWindow();
    }
}
