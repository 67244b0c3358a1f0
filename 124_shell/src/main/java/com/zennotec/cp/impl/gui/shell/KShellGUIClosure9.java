package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Tears down the shell's GUI: scene first, then the skin, then the shared KUtils properties.
 */
class KShellGUIClosure9 extends QTRunnable {

    private final KShellGUI shell;

    KShellGUIClosure9(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        if (shell.scene != null) {
            shell.scene.destroy();
        }
        shell.unloadSkin();
        KUtils.removeAllProperties();
    }
}
