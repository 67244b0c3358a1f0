/*
 * Paints a dialog footer: a two-tone rule along the top edge, then a two-tone vertical separator
 * between each pair of adjacent buttons. The width is split equally by the owning dialog's button
 * count. Colours and the separator start height come from the BaseDialog it holds. Any error while
 * painting is logged rather than thrown, and the stack trace is printed only in debug mode.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

class FooterPanel
    extends KPanel {
    BaseDialog bDialog;

    public FooterPanel(
        String    name,
        boolean   filling,
        BaseDialog bDialog) {
        super(name, filling);
        this.bDialog = bDialog;
    }

    @Override
    protected void release() {
        // The reference to the owning dialog is dropped before the base release. After that, paint
        // would fail and only log the error.
        this.bDialog = null;
        super.release();
    }

    // paints the footer panel with its separator lines
    @Override
    public void paint(
        QPainter              painter,
        QStyleOptionGraphicsItem string,
        QWidget    qw) {
        try {
            final int width;
            final int height;

            super.paint(painter, string, qw);
            width = (int) getWidth();
            height = (int) getHeight();

            // draw separators
            painter.setPen(this.bDialog.getSkinColor("Separator 1", 3));
            painter.drawLine(0, 0, width, 0);
            painter.setPen(this.bDialog.getSkinColor("Separator 2", 3));
            painter.drawLine(0, 1, width, 1);

            final int buttonsCount = this.bDialog.getButtonsCount();
            if(buttonsCount > 0) {
                int sepX;
                // With width 480 and 3 buttons, sepW is 160, and separators are drawn at x 159/160
                // and 319/320. A count of 1 draws no separators, and 0 or less skips the loop,
                // which avoids dividing by zero.
                int sepW = width / buttonsCount;
                for(int i = 1; i < buttonsCount; ++i) {
                    sepX = sepW * i;
                    painter.setPen(this.bDialog.getSkinColor("Separator 1", 3));
                    // The separators start at the dialog's FOOTER_FUNCTION_LINE_HEIGHT rather than
                    // at 0, and run to the bottom of the panel.
                    painter.drawLine(
                        sepX - 1, this.bDialog.FOOTER_FUNCTION_LINE_HEIGHT,
                        sepX - 1, height);
                    painter.setPen(this.bDialog.getSkinColor("Separator 2", 3));
                    painter.drawLine(
                        sepX, this.bDialog.FOOTER_FUNCTION_LINE_HEIGHT,
                        sepX, height);
                }
            }
        } catch(Throwable e) {
            Logger.error("Exception in paint method: " + this, e);
            if(KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }
}
