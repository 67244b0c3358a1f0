/*
 * Selects the navigation bar link for one application, identified by its type string and instance
 * id; the pair is captured at construction and passed on unchanged when the task runs.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUINavigationLinkSelect extends QTRunnable {
    private final KShellGUI shell;
    private final String applicationType;
    private final int instanceId;

    KShellGUINavigationLinkSelect(KShellGUI gui, String s, int i) {
        this.shell = gui;
        this.applicationType = s;
        this.instanceId = i;
    }

    @Override
    public void safeRun() {
        shell.navigationBar.selectLink(applicationType, instanceId);
    }
}
