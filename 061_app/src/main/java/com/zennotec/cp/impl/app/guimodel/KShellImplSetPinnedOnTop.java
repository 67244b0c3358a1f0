/*
 * Task that passes a fixed pinned-on-top state to the shell's SPI. The boolean is captured when
 * the task is created and forwarded unchanged.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplSetPinnedOnTop extends QTRunnable {
    private final KShellImpl shell;
    private final boolean state;

    KShellImplSetPinnedOnTop( final KShellImpl shell, final boolean state ) {
        this.shell = shell;
        this.state = state;
    }

    public void safeRun(){
        shell.shellSPI.setPinnedOnTop( state );
    }
}
