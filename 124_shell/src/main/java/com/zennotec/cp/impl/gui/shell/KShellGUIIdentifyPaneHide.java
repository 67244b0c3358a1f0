/*
 * Takes the identify pane off its scene: stops its timer, removes it, and asks the viewport to
 * repaint the area it covered.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QRectF;

class KShellGUIIdentifyPaneHide extends QTRunnable {
    private final KShellGUI.IdentifyPane pane;

    KShellGUIIdentifyPaneHide(KShellGUI.IdentifyPane pane) {
        this.pane = pane;
    }

    @Override
    public void safeRun() {
        // A pane with no scene is already hidden, so a second hide does nothing.
        if (pane.scene() == null) {
            return;
        }

        pane.timer.stop();
        QRectF bounds = pane.getBounds();

        // Bounds are read before removal and truncated to ints for the viewport update call.
        int xx = (int) bounds.x();
        int yy = (int) bounds.y();
        int ww = (int) bounds.width();
        int hh = (int) bounds.height();

        KScene scene = (KScene) pane.scene();
        scene.removeItem(pane);
        KUtils.getViewport().update(xx, yy, ww, hh);
        KUtils.refQObject(bounds);
    }
}
