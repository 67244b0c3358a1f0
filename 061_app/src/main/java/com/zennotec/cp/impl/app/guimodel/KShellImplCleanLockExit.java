/*
 * Task that ends the clean-lock countdown display by setting the remaining time shown through the
 * shell's SPI to zero.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplCleanLockExit extends QTRunnable {
    private final KShellImpl shell;

    KShellImplCleanLockExit( final KShellImpl shell ) {
        this.shell = shell;
    }

    public void safeRun(){
        shell.shellSPI.setCleanLockRemainingTime( 0 );
    }
}
