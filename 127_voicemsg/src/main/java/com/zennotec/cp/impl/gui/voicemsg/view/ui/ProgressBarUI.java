/*
 * Paints a progress bar as a rectangle from the left edge, filled with the bar's brush across a
 * share of the width, then lets the panel UI paint on top.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KControlPanelUI;
import com.zennotec.cp.impl.gui.voicemsg.view.ProgressBar;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QPainter;

public class ProgressBarUI extends KControlPanelUI {

    public void paint(QPainter painter, KComponent comp) {
        final ProgressBar progressBar = (ProgressBar) comp;
        QBrush br = progressBar.fillBrush;

        // Example: a width of 200 at fill 0.25 gives 50 pixels, and the int cast drops any
        // fraction.
        final int ww = (int) (comp.getWidth() * progressBar.getFillPercentage());
        final int hh = (int) comp.getHeight();
        painter.fillRect(0, 0, ww, hh, br);

        super.paint(painter, comp);
        KUtils.refQObject(br);
    }
}
