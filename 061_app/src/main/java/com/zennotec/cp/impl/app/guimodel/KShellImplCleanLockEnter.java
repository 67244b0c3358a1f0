/*
 * Task that shows the clean lock through the shell's SPI, passing the shell's cleanLockCounter as
 * read when the task runs, not when it was built.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplCleanLockEnter extends QTRunnable {
    private final KShellImpl shell;

    KShellImplCleanLockEnter( final KShellImpl shell ) {
        this.shell = shell;
    }

    public void safeRun(){
        shell.shellSPI.showCleanLock( shell.cleanLockCounter );
    }
}
