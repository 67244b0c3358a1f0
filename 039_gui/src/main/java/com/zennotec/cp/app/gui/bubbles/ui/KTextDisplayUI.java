/*
 * Draws a KTextDisplay as a rounded bubble with a single line of text. The constructor picks pixel
 * metrics from KUtils.is9Inch(), caches three skin pixmaps and measures the two end caps.
 * installDefaults sizes the component to the narrowest width and stores a text rectangle derived
 * from the font metrics. paint draws the left cap, a stretched middle and the right cap, then
 * draws the elided text bottom-centred in that rectangle, so installDefaults has to run before the
 * first paint.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KTextDisplay;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 * UI class for {@link KTextDisplay} bubbles.
 *
 */
public class KTextDisplayUI extends KComponentUI {

    private final QFont FONT = KSkinManager.getFont("ControlFrame",
                    "State Display Font");

    private final QColor FOREGROUND_ACTIVE = KSkinManager.getColor(
                    "ControlFrame", "State Display Color");

    private final int BORDER_SIZE;

    private final int BOUNDS_HEIGHT;

    public final int[] BOUNDS_WIDTH;

    public final int TEXT_INSET;

    private final int TEXT_BASELINE;

    private final QPixmap MIDDLE_RECT_BG;

    private final QPixmap LEFT_SEMI_CIRCLE;

    private final QPixmap RIGHT_SEMI_CIRCLE;

    private final int W_RIGHT_SEMI_CIRCLE;

    private final int W_LEFT_SEMI_CIRCLE;

    /**
     * Every metric is fixed once here and is final. In the non-9Inch branch, height 70 plus a 5 px
     * border on each side gives BOUNDS_HEIGHT 80, and the widths become 150, 186 and 256.
     */
    public KTextDisplayUI() {
        int height;
        int[] width;

        if (KUtils.is9Inch()) {
            BORDER_SIZE   = 4;
            height        = 46;
            width         = new int[] { 94, 116, 143 };
            TEXT_INSET    = 8 + BORDER_SIZE;
            TEXT_BASELINE = 18;
        } else {
            BORDER_SIZE   = 5;
            height        = 70;
            width         = new int[] { 140, 176, 246 };
            TEXT_INSET    = 10 + BORDER_SIZE;
            TEXT_BASELINE = 29;
        }

        BOUNDS_HEIGHT = height + BORDER_SIZE * 2;

        BOUNDS_WIDTH = new int[width.length];

        // Each candidate width gets the border added on both sides, in the same way as the height.
        for (int i = 0; i < BOUNDS_WIDTH.length; i++)
            BOUNDS_WIDTH[i] = width[i] + BORDER_SIZE * 2;

        MIDDLE_RECT_BG  = KSkinManager.getImage("51", "007").getFrame(0);
        LEFT_SEMI_CIRCLE  = KSkinManager.getImage("51", "003").getFrame(0);
        RIGHT_SEMI_CIRCLE = KSkinManager.getImage("51", "004").getFrame(0);

        // The cap widths are cached so paint can work out the middle strip without asking the
        // pixmaps each time.
        W_LEFT_SEMI_CIRCLE  = LEFT_SEMI_CIRCLE.width();
        W_RIGHT_SEMI_CIRCLE = RIGHT_SEMI_CIRCLE.width();
    }

    public void installDefaults(KComponent component) {
        component.setFont(FONT);

        // Only the first and narrowest width is used as the initial size.
        int width = BOUNDS_WIDTH[0];

        component.setBounds(0, 0, width, BOUNDS_HEIGHT);

        int magicNumber = 1; // small vertical correction of the text position

        // With bottom alignment the baseline ends up descent above the rectangle's bottom edge,
        // which lands it TEXT_BASELINE minus 1 above the inner bottom border. Non-9Inch example:
        // baseline 80 - 5 - 29 + 1 = 47, and width 150 - 2*15 = 120.
        QFontMetricsF fm = component.getFontMetrics();
        ((KTextDisplay)component).setTextBounds(new QRectF(TEXT_INSET,
                        BOUNDS_HEIGHT - BORDER_SIZE - TEXT_BASELINE
                                        - fm.height() + fm.descent()
                                        + magicNumber, width - TEXT_INSET
                                        - TEXT_INSET, fm.height()));
    }

    public void paint(QPainter painter, KComponent component) {
        KTextDisplay display = (KTextDisplay)component;

        // The enabled state only changes the background opacity. The text is always drawn fully
        // opaque.
        boolean enabled = ((QGraphicsItem)component).isEnabled();

        if (enabled)
            painter.setOpacity(0.9);
        else
            painter.setOpacity(0.5);

        painter.drawPixmap(0, 0, LEFT_SEMI_CIRCLE);

        int width = (int)component.getWidth();

        // The middle strip is taken from the component's current width rather than BOUNDS_WIDTH,
        // so the caps stay at both ends after any later resize.
        int widthMiddleRect = width - W_LEFT_SEMI_CIRCLE - W_RIGHT_SEMI_CIRCLE;
        painter.drawPixmap(W_LEFT_SEMI_CIRCLE, 0, widthMiddleRect,
                        BOUNDS_HEIGHT, MIDDLE_RECT_BG);

        painter.drawPixmap(W_LEFT_SEMI_CIRCLE + widthMiddleRect, 0, RIGHT_SEMI_CIRCLE);

        // Opacity is reset so that the 0.9 or 0.5 background value does not fade the text.
        painter.setOpacity(1);

        painter.setFont(FONT);
        painter.setPen(FOREGROUND_ACTIVE);
        painter.drawText(display.getTextBounds(),
                        KComponent.ALIGNMENT_BOTTOM
                                        | KComponent.ALIGNMENT_HCENTER,
                        display.getElidedText());
    }

}
