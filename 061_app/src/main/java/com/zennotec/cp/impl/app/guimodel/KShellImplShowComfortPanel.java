/*
 * Task that asks the shell's SPI to show the comfort panel window, as the counterpart of the
 * hide-comfort-panel task.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplShowComfortPanel extends QTRunnable {
    private final KShellImpl shell;

    KShellImplShowComfortPanel( final KShellImpl shell ) {
        this.shell = shell;
    }

    public void safeRun(){
        shell.shellSPI.showComfortPanelWindow();
    }
}
