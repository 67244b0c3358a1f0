/*
 * Task that shows an ApplicationGUI handed in at construction, using the given properties. It
 * calls that GUI directly instead of going through the shell or its SPI.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationGUI;

import java.util.Dictionary;

class KShellImplShowCachedGUI extends QTRunnable {
    private final KShellImpl shell;
    private final ApplicationGUI tmpGUI;
    private final Dictionary props;

    KShellImplShowCachedGUI( final KShellImpl shell,
            final ApplicationGUI tmpGUI, final Dictionary props )
    {
        this.shell = shell;
        this.tmpGUI = tmpGUI;
        this.props = props;
    }

    public void safeRun() {
        tmpGUI.showApplicationGUI( props );
    }
}
