/*
 * Task that reports a rejected PIN for the given access level through the shell's SPI, then plays
 * a ringtone through the shell's internal access control.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplInvalidPIN extends QTRunnable {
    private final KShellImpl shell;
    private final int level;

    KShellImplInvalidPIN( final KShellImpl shell, final int level ) {
        this.shell = shell;
        this.level = level;
    }

    public void safeRun(){
        shell.shellSPI.invalidPINCode( level );
        shell.internalAccessControl.playRingtone();
    }
}
