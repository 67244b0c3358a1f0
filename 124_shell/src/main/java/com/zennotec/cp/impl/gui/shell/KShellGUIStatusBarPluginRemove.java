/*
 * Removes one plugin component, at the given index, from the shell's status bar, and skips the
 * call once the bar is disposed.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUIStatusBarPluginRemove extends QTRunnable {
    private final KShellGUI shell;
    private final KComponent pluginComponent;
    private final int index;

    KShellGUIStatusBarPluginRemove(KShellGUI gui, KComponent component, int i) {
        this.shell = gui;
        this.pluginComponent = component;
        this.index = i;
    }

    @Override
    public void safeRun() {
        // statusBar must be non-null here; only its disposed state is checked.
        if (!shell.statusBar.isDisposed()) {
            shell.statusBar.removePlugin(pluginComponent, index);
        }
    }
}
