/*
 * Paints a PIN indicator of four dots centred in the field, after starting the cursor blink and
 * running the inherited paint. The dot of the active entry is filled with the skin's active
 * colour, and the other dots are filled together as one path in the inactive colour. Antialiasing
 * is enabled for the dots, and the painter's earlier render hints are restored at the end.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KEditField;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;

public class KEditFieldUI extends KComponentUI {
    /**
     * Gap and dot size are fixed at construction from the screen size.
     */
    private final int HGAP;
    private final int DOT_SIZE;

    public KEditFieldUI() {
        HGAP = KUtils.is9Inch() ? 8 : 10;
        DOT_SIZE = KUtils.is9Inch() ? 6 : 9;
    }

    @Override
    public void paint(final QPainter painter, final KComponent component) {
        final KEditField field = (KEditField) component;
        field.startBlinkCursor();
        super.paint(painter, component);
        final int active = field.getPINActiveEntry();
        // x is the left edge of the first dot, chosen so that four dots and three gaps are
        // centred: on a 9-inch screen a width of 100 gives (100 - 24 - 24) / 2 = 26.
        int x = (int) ((component.getWidth() - DOT_SIZE * 4
                - HGAP * 3) / 2);
        final int y = (int) ((component.getHeight() - DOT_SIZE) / 2);

        // The hints are saved so that the antialiasing turned on next can be undone once the dots
        // are drawn.
        QPainter.RenderHints hints = painter.renderHints();
        painter.setRenderHint(QPainter.RenderHint.Antialiasing);
        // -1 means no active entry; otherwise the active dot sits at x plus active times one
        // dot-and-gap step.
        if (active != -1) {
            QPainterPath path = new QPainterPath();
            path.addEllipse(x + active * (DOT_SIZE + HGAP), y, DOT_SIZE, DOT_SIZE);
            QColor col = KSkinManager.getColor("DialogPIN", "Active Entry Color");
            QBrush brush = new QBrush(col);
            painter.fillPath(path, brush);
            KUtils.refQObject(col);
            KUtils.refQObject(brush);
            KUtils.refQObject(path);
        }

        QPainterPath path = new QPainterPath();
        for (int i = 0; i < 4; i++) {
            // The active dot is left out of the inactive path so the inactive colour does not
            // cover it.
            if (active != i) {
                path.addEllipse(x, y, DOT_SIZE, DOT_SIZE);
            }
            x += DOT_SIZE + HGAP;
        }
        QColor col = KSkinManager.getColor("DialogPIN", "Inactive Entry Color");
        QBrush brush = new QBrush(col);
        painter.fillPath(path, brush);

        painter.setRenderHints(hints);

        KUtils.refQObject(col);
        KUtils.refQObject(brush);
        KUtils.refQObject(path);
        KUtils.refQObject(painter);
    }
}
