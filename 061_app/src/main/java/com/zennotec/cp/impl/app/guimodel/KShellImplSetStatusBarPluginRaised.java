/*
 * Task that tells the shell's SPI whether the status bar plugin at the given position is raised.
 * Both values are captured at construction and passed on unchanged.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellImplSetStatusBarPluginRaised extends QTRunnable {
    private final KShellImpl shell;
    private final int position;
    private final boolean raised;

    KShellImplSetStatusBarPluginRaised( final KShellImpl shell,
            final int position, final boolean raised ) {
        this.shell = shell;
        this.position = position;
        this.raised = raised;
    }

    public void safeRun(){
         shell.shellSPI.setStatusBarPluginRaised( position, raised );
    }
}
