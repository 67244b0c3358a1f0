/*
 * Skins and paints control panels. installDefaults copies gradients and colours from the skin
 * manager's "ControlFrame" section into the panel. paint draws the inherited panel first, then an
 * optional progress fill, then one or several two-tone separator lines. The progress fill is
 * anchored to the left or right edge according to the panel's RTL flag, and covers either the
 * panel's progress rect or the area below the function line. The public static helpers set
 * rounding and shadow by screen size and paint separators, switching antialiasing off while they
 * draw and restoring it afterwards.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QPainter;

public class KControlPanelUI extends KPanelUI implements KSections, KColors {
    /**
     * Corner radii used by setRoundedAndShadow: the _9 value when KUtils.is9Inch() is true, the
     * _12 value otherwise.
     */
    public static final int ARC_RADE_9 = 3;
    public static final int ARC_RADE_12 = 6;
    
    /**
     * Shadow offset and blur passed to KUtils.getShadowEffect, chosen by the same screen-size test
     * as the radii.
     */
    public static final int SHADOW_OFFSET_9 = 2;
    public static final int SHADOW_OFFSET_12 = 3;
    
    public static final int SHADOW_BLUR_9 = 2;
    public static final int SHADOW_BLUR_12 = 3;

    @Override
    public void installDefaults(KComponent c) {
        KControlPanel panel = (KControlPanel) c;
        
        panel.setBackgroundImageDrawStyle(1);
        // Both gradients run vertically from y 0 to the height the component has at the moment
        // installDefaults runs.
        panel.setBackground(KSkinManager.getLinearGradient("ControlFrame", "Background", 0, 0, 0, (int) c.getHeight()));
        panel.setDisabledBackground(KSkinManager.getLinearGradient("ControlFrame", "Disabled Background", 0, 0, 0, (int) c.getHeight()));
        panel.setPressedBackground(KSkinManager.getColor("ControlFrame", "Highlight Background"));
        panel.setFunctionLineColor(KSkinManager.getColor("ControlFrame", "Function Line Default"));
        
        panel.setSeparator1(KSkinManager.getColor("ControlFrame", "Separator 1"));
        panel.setSeparator2(KSkinManager.getColor("ControlFrame", "Separator 2"));
    }
    
    /**
     * The panel is cast to KScrollableComponent, so any other KPanel makes this throw
     * ClassCastException.
     */
    public static void setRoundedAndShadow(KPanel panel) {
        boolean is9Inch = KUtils.is9Inch();
        ((KScrollableComponent) panel).setRounded(is9Inch ? ARC_RADE_9 : ARC_RADE_12);
        ((KScrollableComponent) panel).setShadow(KUtils.getShadowEffect(KSkinManager.getColor("ControlFrame", "Shadow"), 
                is9Inch ? SHADOW_OFFSET_9 : SHADOW_OFFSET_12, is9Inch ? SHADOW_BLUR_9 : SHADOW_BLUR_12));
    }

    @Override
    public void paint(QPainter painter, KComponent comp) {
        // The inherited paint runs first so the progress fill and separators are drawn over the
        // background.
        super.paint(painter, comp);
        
        KControlPanel panel = (KControlPanel) comp;
        //draw progress
        int progress = panel.getProgress();
        QColor fill = panel.getProgressFill();
        // Progress is used directly as a width in pixels; zero or negative progress, or no fill
        // colour, draws nothing.
        if (progress > 0 && fill != null) {
            QRectF rect = panel.getProgressRect();
            
            if (panel.isProgressRTL()) {
                if (rect == null) {
                    // Without a rect the fill starts below the function line, whose height is
                    // skipped only when a function line colour is set.
                    int lineH = panel.getFunctionLineColor() == null ? 0 : panel.getFunctionLineHeight();
                    // With no rect, right-to-left is anchored at the panel's right edge: width 200
                    // and progress 50 gives x 150.
                    painter.fillRect((int) panel.getWidth() - progress, lineH, progress, (int) panel.getHeight() - lineH, fill);
                } else {
                    // Right-to-left fill is anchored to the rect's right edge, rect.x() + width:
                    // x 0, width 200 and progress 50 gives x 150.
                    painter.fillRect((int) (rect.x() + rect.width()) - progress, (int) rect.y(), 
                            progress, (int) rect.height(), fill);
                }
            } else {
                if (rect == null) {
                    int lineH = panel.getFunctionLineColor() == null ? 0 : panel.getFunctionLineHeight();
                    painter.fillRect(0, lineH, progress, (int) panel.getHeight() - lineH, fill);
                } else {
                    // Left-to-right fill starts at the rect's left edge and takes the rect's top
                    // and height, with progress as its width.
                    painter.fillRect((int) rect.x(), (int) rect.y(), progress, (int) rect.height(), fill);
                }
            }
            KUtils.refQObject(rect);
        }
        //draw separator
        QLine l = panel.getSeparator();
        QColor c1 = panel.getSeparator1();
        QColor c2 = panel.getSeparator2();
        // A single separator takes precedence; the separators array is only read when getSeparator
        // returns null.
        if (l != null) {
            paintSeparator(painter, l, c1, c2);
        } else {
            QLine[] lines = panel.getSeparators();
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    // Null entries in the array are skipped rather than ending the loop.
                    if (lines[i] != null) {
                        paintSeparator(painter, lines[i], c1, c2);
                    }
                }
            }
        }
    }
    
    public static void paintSeparator(QPainter painter, QLine l, QColor c1, QColor c2) {
        // Only vertical (dx 0) or horizontal (dy 0) lines are painted and diagonal ones are
        // ignored; a zero-length line has dx 0, so it takes the vertical branch.
        if (l.dx() == 0) {
            //v
            paintVSeparator(painter, l.x1(), l.y1(), l.y2(), c1, c2);
        } else if (l.dy() == 0) {
            //h
            paintHSeparator(painter, l.y1(), l.x1(), l.x2(), c1, c2);
        }
        KUtils.refQObject(l);
    }
    
    public static void paintVSeparator(QPainter painter, int x, int y1, int y2, QColor c1, QColor c2) {
        // Antialiasing is turned off for the one-pixel lines and turned back on afterwards only if
        // it was on when the method began.
        boolean antialiasing = (painter.renderHints().value() & QPainter.RenderHint.Antialiasing.value()) != 0;
        if (antialiasing) {
            painter.setRenderHint(QPainter.RenderHint.Antialiasing, false);
        }
        // Colour 1 goes on column x and colour 2 on the column to its right, so x 10 gives colour
        // 1 at 10 and colour 2 at 11.
        painter.setPen(c1);
        painter.drawLine(x, y1, x, y2);
        painter.setPen(c2);
        painter.drawLine(x + 1, y1, x + 1, y2);
        if (antialiasing) {
            painter.setRenderHint(QPainter.RenderHint.Antialiasing, true);
        }
    }
    
    public static void paintHSeparator(QPainter painter, int y, int x1, int x2, QColor c1, QColor c2) {
        boolean antialiasing = (painter.renderHints().value() & QPainter.RenderHint.Antialiasing.value()) != 0;
        if (antialiasing) {
            painter.setRenderHint(QPainter.RenderHint.Antialiasing, false);
        }
        // Colour 1 goes on row y and colour 2 on the row below it.
        painter.setPen(c1);
        painter.drawLine(x1, y, x2, y);
        painter.setPen(c2);
        painter.drawLine(x1, y + 1, x2, y + 1);
        if (antialiasing) {
            painter.setRenderHint(QPainter.RenderHint.Antialiasing, true);
        }
    }
}
