/*
 * Disposes of the shell's current transition animation, if any, and clears the field, so a second
 * run finds null and does nothing.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUITransitionAnimationEnd extends QTRunnable {
    private final KShellGUI shell;

    KShellGUITransitionAnimationEnd(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        if (shell.animation != null) {
            shell.animation.destroy();
            shell.animation = null;
        }
    }
}
