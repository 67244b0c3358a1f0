/*
 * Task that shows the application GUI for a type and instance id, with the given properties, by
 * calling the shell's showApplicationGUI0.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;

import java.util.Dictionary;

class KShellImplShowApplicationGUI extends QTRunnable {
    private final KShellImpl shell;
    private final String appType;
    private final int instanceId;
    private final Dictionary props;

    KShellImplShowApplicationGUI( final KShellImpl shell, final String appType,
            final int instanceId, final Dictionary props ) {
        this.shell = shell;
        this.appType = appType;
        this.instanceId = instanceId;
        this.props = props;
    }

    public void safeRun() {
        // The final false argument is the same for every task of this kind.
        shell.showApplicationGUI0( appType, instanceId, props, false );
    }
}
