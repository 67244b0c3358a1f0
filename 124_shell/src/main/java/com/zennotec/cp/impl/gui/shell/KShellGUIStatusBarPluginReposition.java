/*
 * Asks the shell's status bar to lay out its plugins again; statusBar must be non-null when the
 * task runs.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUIStatusBarPluginReposition extends QTRunnable {
    private final KShellGUI shell;

    KShellGUIStatusBarPluginReposition(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        shell.statusBar.repositionPlugins();

    }
}
