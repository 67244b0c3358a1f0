/*
 * Counterpart of KShellGUIIdentifyPaneHide: if the pane is not in a scene yet, starts its timer,
 * adds it to the shared scene and repaints it.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;

class KShellGUIIdentifyPaneShow extends QTRunnable {
    private final KShellGUI.IdentifyPane pane;

    KShellGUIIdentifyPaneShow(KShellGUI.IdentifyPane pane) {
        this.pane = pane;
    }

    @Override
    public void safeRun() {
        // A pane already in a scene is showing, so a second show is ignored.
        if (pane.scene() != null) {
            return;
        }
        
        pane.timer.start();
        KUtils.getScene().addItem(pane);
        pane.repaint();
    }
}
