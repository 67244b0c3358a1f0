/*
 * Clears the selections of all menus through the static KMenu.clearAllSelections, packaged as one
 * QTRunnable task.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUIMenuSelectionsClear extends QTRunnable {
    private final KShellGUI shell;

    KShellGUIMenuSelectionsClear(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        KMenu.clearAllSelections();
    }
}
