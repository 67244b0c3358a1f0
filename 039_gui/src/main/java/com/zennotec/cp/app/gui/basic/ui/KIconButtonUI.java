/*
 * Paints icon buttons, either as an icon with a caption or as text only. paint picks the mode from
 * isIcon and falls back to the inherited push-button painting when icon mode has no icon or text
 * mode has only blank text. Otherwise it draws the pressed background, then the icon and caption,
 * or the elided text. The icon is dimmed only when both the button and its parent are disabled.
 * The eliding side follows the RTL flag of the nearest KActionPanel ancestor, or the button's own
 * flag when there is none.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconButton;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KIconButtonUI extends KPushButtonUI {
    @Override
    protected QPixmap getCurrentIcon(KPushButton b) {
        // When the inherited choice gives no icon, the highlighted icon is used, so a button with
        // only a highlighted icon still takes the icon path in paint.
        QPixmap icon = super.getCurrentIcon(b);
        if (icon == null && b.getHighlightedIcon() != null) {
            return b.getHighlightedIcon();
        }
        return icon;
    }

    protected void paintRect(QPainter painter, KIconButton b) {
        // The pressed background is drawn only for an opaque, enabled button in the
        // highlighted-pressed state, and only when a pressed brush is set.
        if (!b.isTransparent() && b.isEnabled() && b.isHighlightedPressed()) {
            QRectF rect = b.boundingRect();
            if (b.getPressedBackgroundBrush() != null) {
                QBrush bg = b.getPressedBackgroundBrush();
                painter.fillRect((int) rect.x(), (int) rect.y(), (int) rect.width(),
                        (int) rect.height(), bg);
                KUtils.refQObject(bg);
            }
        }
    }

    protected void paintIcon(QPainter painter, KIconButton b) {
        paintIcon(painter, b, getCurrentIcon(b));
    }

    protected void paintIcon(QPainter painter, KIconButton b, QPixmap icon) {
        if (icon == null) {
            return;
        }

        QPointF iconXY = b.getIconBoundingRect().topLeft();

        // if this button is disabled and its parent component is disabled, too, then we should
        // set the opacity to 0.2 while drawing the pixmap.
        KComponent parent = b.getParent();
        // A disabled button inside an enabled parent, or one with no parent, is drawn at full
        // opacity.
        boolean disabled = !((QGraphicsItem) b).isEnabled() && parent != null && !((QGraphicsItem) parent).isEnabled();
        if (disabled) {
            painter.setOpacity(0.2);
        }

        painter.drawPixmap((int) iconXY.x(), (int) iconXY.y(), icon);

        if (disabled) {
            // Opacity is reset to 1.0, not to whatever value the painter had before.
            painter.setOpacity(1.0);
        }
        KUtils.refQObject(iconXY);
        KUtils.refQObject(icon);
    }

    protected void paintIconText(QPainter painter, KIconButton b) {
        String text = b.getText();
        if (text != null && text.trim().length() > 0) {
            painter.setFont(b.getActualFont());
            QColor foreground = getCurrentForeground(b);
            painter.setPen(foreground);

            KInsets insets = b.getInsets();

            // make it touch the bottom
            double descent = b.getHeight() + b.getFontMetrics().descent() + 1;
            if (insets != null) {
                descent -= (insets.top + insets.bottom);
            }

            // The box starts at insets.top, or at 0 when there are no insets, and spans the full
            // button width.
            painter.drawText(0, insets == null ? 0 : insets.top, (int) b.getWidth(), (int) Math.round(descent),
                    KComponent.ALIGNMENT_HCENTER | KComponent.ALIGNMENT_BOTTOM, text, null);
        }
    }

    protected void paintTextOnly(QPainter painter, KIconButton b) {
        String text = b.getText();
        if (text != null && text.trim().length() > 0) {
            painter.setFont(b.getActualFont());
            QColor foreground = getCurrentForeground(b);
            painter.setPen(foreground);

            QRectF rect = b.getTextBoundingRect();

            QFontMetricsF fm = b.getFontMetrics();
            // Text wider than the text rect is elided on the left for right-to-left layouts and on
            // the right otherwise.
            String txt = fm.elidedText(text, isRTL(b) ? Qt.TextElideMode.ElideLeft
                    : Qt.TextElideMode.ElideRight, rect.width());

            painter.drawText(rect, KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_HCENTER, txt);
            KUtils.refQObject(rect);
        }
    }

    @Override
    public void paint(QPainter painter, KComponent c) {
        final KIconButton b = (KIconButton) c;
        if (b.isIcon()) {
            QPixmap icon = getCurrentIcon(b);
            // Icon mode with no icon at all falls back to plain push-button painting.
            if (icon == null) {
                // hasn't set icon yet, use its super draw method.
                super.paint(painter, c);
            } else {
                paintRect(painter, b);
                paintIcon(painter, b);
                paintIconText(painter, b);
            }
        } else {
            String text = b.getText();
            // Text mode with null or blank text also falls back to the inherited painting.
            if (text == null || text.trim().length() == 0) {
                super.paint(painter, c);
            } else {
                paintRect(painter, b);
                paintTextOnly(painter, b);
            }
        }
    }

    private static boolean isRTL(KIconButton b) {
        KComponent parent = b.getParent();
        // Walks up the parent chain to the first KActionPanel; when none is found, the button's
        // own RTL flag decides.
        while (parent != null && !(parent instanceof KActionPanel)) {
            parent = parent.getParent();
        }

        return parent == null ? b.isRTL() : parent.isRTL();
    }

}
