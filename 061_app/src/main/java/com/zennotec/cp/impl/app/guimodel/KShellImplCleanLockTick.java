/*
 * Task that refreshes the clean-lock remaining time through the shell's SPI, reading
 * cleanLockCounter when it runs rather than when it was created.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplCleanLockTick extends QTRunnable {
    private final KShellImpl shell;

    KShellImplCleanLockTick( final KShellImpl shell ) {
        this.shell = shell;
    }

    public void safeRun(){
        shell.shellSPI.setCleanLockRemainingTime( shell.cleanLockCounter );
    }
}
