/*
 * Dismantles the shell's graphics in order: destroys the scene if one exists, unloads the skin,
 * then clears all KUtils properties.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUITeardown extends QTRunnable {

    private final KShellGUI shell;

    KShellGUITeardown(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        // With no scene built, destruction is skipped but the skin and properties are still
        // cleared.
        if (shell.scene != null) {
            shell.scene.destroy();
        }
        shell.unloadSkin();
        KUtils.removeAllProperties();
    }
}
