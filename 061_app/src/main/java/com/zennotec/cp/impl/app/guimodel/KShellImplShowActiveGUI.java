/*
 * Task that shows the GUI held in the shell's activeGUI field with the given properties. The field
 * is read when the task runs, not when it is built.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

import java.util.Dictionary;

class KShellImplShowActiveGUI extends QTRunnable {
    private final KShellImpl shell;
    private final Dictionary props;

    KShellImplShowActiveGUI( final KShellImpl shell, final Dictionary props ) {
        this.shell = shell;
        this.props = props;
    }

    public void safeRun() {
        shell.activeGUI.showApplicationGUI( props );
    }
}
