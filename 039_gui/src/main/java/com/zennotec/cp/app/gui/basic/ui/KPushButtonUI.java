/*
 * Sizes and paints a push-button component using fonts, colors, gradients and icons taken from
 * KSkinManager. installDefaults copies the skin values onto the button, and resizeRect can widen
 * the button so that its icon, gap and text fit. paint draws in a fixed order: background,
 * function line, then icon and/or text, eliding text that is too wide. paint stores the resolved
 * alignment and font metrics in fields that paintText and paintIconText read later, so those
 * helpers depend on paint having run first in the same pass. For RTL buttons, getAlignment swaps
 * the left and right flags and the icon is placed to the right of the text.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.basic.test.KBenchmarkTest;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;

/**
 * Each instance loads its own icons and colors from KSkinManager at construction, because those
 * fields are final instance fields rather than statics.
 */
public class KPushButtonUI extends KComponentUI {

    /**
     * Added after the text of link buttons, or before it in RTL mode; see getCurrentText.
     */
    public static final String LINK_BUTTON_TEXT = "...";

    /**
     * Pixel height of the strip that paintFunctionLine draws along the top edge.
     */
    public static final int FUNCTION_LINE_HEIGHT = 1;

    /**
     * installDefaults sets this as the icon-to-text gap, and resizeRect counts it whenever both an
     * icon and text take up width.
     */
    public static final int DEFAULT_ICON_GAP = 10;

    /**
     * Frame 0 of each skin image is picked by getLockedIcon; resizeRect also uses LOCK_ICON's
     * width when the lock is shown but no current icon exists.
     */
    public final QPixmap LOCK_ICON = KSkinManager.getImage("02", "100").getFrame(0);
    public final QPixmap UNLOCK_ICON = KSkinManager.getImage("02", "101").getFrame(0);

    final QFont FONT = KSkinManager.getFont("PushButton", "Font");
    final QColor FOREGROUND = KSkinManager.getColor("PushButton", "Foreground");
    final QColor FOREGROUND_DISABLED = KSkinManager.getColor("PushButton", "Disabled foreground");
    final QColor FOREGROUND_SELECTED = KSkinManager.getColor("PushButton", "Selection foreground");

    public final QColor FUNCTION_LINE = KSkinManager.getColor("ControlFrame", "Function Line Default");
    public final QColor FUNCTION_LINE_DISABLED = KSkinManager.getColor("ControlFrame", "Function Line Disabled");

    /**
     * Upper limit for widths set by resizeRect. The screen width is divided as an int before it is
     * widened, so a width of 1025 gives 512.0.
     */
    private final double MAX_FIT_WIDTH = KUtils.getScreenSize().width() / 2;

    /**
     * Default button height, depending on the screen size.
     */
    private final int HEIGHT;

    /**
     * Horizontal and vertical flags from getAlignment, refreshed on each paint call and read by
     * paintText and paintIconText.
     */
    protected int alignment;
    /**
     * Refreshed from the button on each paint call; paintIconText measures text with it.
     */
    protected QFontMetricsF fontMetrics;

    /**
     * These colors are shared by all instances and created only when KTest.paintButtonRects is on;
     * they fill debug rectangles in paintRect, paintText and paintIcon.
     */
    private static QColor TEST_TEXT_COLOR = null;
    private static QColor TEST_RECT_COLOR = null;
    private static QColor TEST_ICON_COLOR = null;

    public KPushButtonUI() {
    	// Sets HEIGHT to 49 when KUtils.is9Inch() reports true and to 65 otherwise;
    	// installBackgrounds uses it as the gradient height for a button that is not yet sized.
    	if(KUtils.is9Inch()) {
    		HEIGHT = 49;	
    	}
    	else {
    		HEIGHT = 65;
    	}
    	if (KTest.paintButtonRects) {
            // The null checks make the first instance create the static colors and let later
            // instances reuse them.
            if (TEST_TEXT_COLOR == null) {
                TEST_TEXT_COLOR = new QColor(2, 2, 222);
            }
            if (TEST_RECT_COLOR == null) {
                TEST_RECT_COLOR = new QColor(2, 2, 222);
            }
            if (TEST_ICON_COLOR == null) {
                TEST_ICON_COLOR = new QColor(2, 222, 2);
            }
        }
    }

    @Override
    public void installDefaults(KComponent component) {
        // The component must be a KPushButton, otherwise the cast throws ClassCastException.
        final KPushButton b = (KPushButton) component;
        b.setFont(FONT);
        b.setForeground(FOREGROUND);
        b.setPressedForeground(FOREGROUND_SELECTED);
        b.setDisabledForeground(FOREGROUND_DISABLED);

        b.setIconGap(DEFAULT_ICON_GAP);

        b.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        b.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);

        // Runs after the fields above are set, reading the button's transparency and current
        // height.
        installBackgrounds(b);
    }

    public void installBackgrounds(final KPushButton b) {
        // Backgrounds of transparent buttons are left as they are.
        if (!b.isTransparent()) {
            int h = (int) b.getHeight();
            // A height of 0 or 1 means the button has no real size yet, so the gradient spans the
            // default HEIGHT instead.
            if (h <= 1) {
                h = HEIGHT;
            }
            // The gradients run vertically from 0 to h, so they stretch over exactly the button's
            // height.
            b.setBackground(KSkinManager.getLinearGradient("PushButton", "Background", 0, 0, 0, h));
            // The pressed background is a flat color, not a gradient.
            b.setPressedBackground(KSkinManager.getColor("ControlFrame", "Highlight Background"));
            b.setDisabledBackground(KSkinManager.getLinearGradient("PushButton", "Disabled Background", 0, 0, 0, h));
        }
    }

    protected String getCurrentText(KPushButton b) {
        String text = b.getText();
        if (b.isLinkButton()) {
            // For example, "Open" becomes "Open..." in LTR and "...Open" in RTL; a link button
            // with empty text still returns "...".
            text = b.isRTL() ? LINK_BUTTON_TEXT + text : text + LINK_BUTTON_TEXT;
        }
        // Returning null for "" lets every caller check only for null.
        return "".equals(text) ? null : text; // ie. null is allowed, blank isn't
    }

    protected QPixmap getCurrentIcon(KPushButton b) {
        // In horizontal layout the lock icon overrides every other icon, and when getLockedIcon
        // returns null, null is returned without falling back to the normal icon.
        if (b.isShowLockIcon() && !b.isVerticalArrangement()) {
            return getLockedIcon(b);
        }
        // The highlighted icon is used only when the button is enabled and the disabled icon only
        // when it is disabled; otherwise the normal icon is used.
        if (b.isEnabled()) {
            if (b.isHighlighted() && (b.getHighlightedIcon() != null)) {
                return b.getHighlightedIcon();
            }
        } else {
            if (b.getDisabledIcon() != null) {
                return b.getDisabledIcon();
            }
        }
        return b.getIcon(); // can be null
    }

    protected QColor getCurrentForeground(KPushButton b) {
        // The result can still be null when no foreground is set; paintText then falls back to
        // FOREGROUND.
        if (b.isEnabled()) {
            return b.isHighlighted() && (b.getPressedForeground() != null) ?
                    b.getPressedForeground() : b.getForeground();
        }
        return b.getDisabledForeground() == null ?
                b.getForeground() : b.getDisabledForeground();
    }

    /**
     * Resizes the button. Returns true if resized, otherwise false.
     */
    public boolean resizeRect(KPushButton b) {
        // Only ever grows the width. For example, icon 32, text 100, insets 5+5 and gap 10 give
        // 152, which replaces a current width of 120 unless it is above MAX_FIT_WIDTH; it returns
        // false when the width already fits or fit-to-text is off.
        if (b.isFitToTextSize()) {
            QPixmap icon = getCurrentIcon(b);
            // The lock icon's width is still counted when the button shows the lock but has no
            // current icon.
            if (icon == null && b.isShowLockIcon()) {
                icon = LOCK_ICON;
            }
            final String text = getCurrentText(b);

            final KInsets insets = b.getInsets();
            int leftInset = insets == null ? 0 : insets.left;
            int rightInset = insets == null ? 0 : insets.right;
            // In vertical arrangement the icon sits above the text, so it adds no width.
            int leftAdj = icon == null || b.isVerticalArrangement() ? 0 : icon.width();
            int rightAdj = text == null ? 0 : (int) b.getActualFontMetrics().width(text);
            // The gap is counted only when both an icon and text take up width.
            int addition = leftAdj == 0 || text == null ?
                    leftInset + rightInset : // no gap,
                    leftInset + rightInset + b.getIconGap(); // gap

            double width = leftAdj + rightAdj + addition;

            if (width > b.boundingRect().width()) {
                if (width > MAX_FIT_WIDTH) {
                    width = MAX_FIT_WIDTH;
                }
                b.boundingRect().setWidth(width);
                // Only visible buttons repaint; the new width is set either way.
                if (b.isVisible()) {
                    b.repaintGeometry();
                }
                return true;
            }
        }
        return false;
    }

    protected void paintRect(QPainter painter, KPushButton b, QRectF boundingRect, boolean drawAsSelected) {
        // The debug fill happens before the transparency check, so even transparent buttons show
        // it.
        if (KTest.paintButtonRects) {
            final QRectF br = boundingRect;
            painter.fillRect(((int) br.x()), ((int) br.y()), ((int) br.width()), ((int) br.height()), TEST_RECT_COLOR);
        }

        if (b.isTransparent()) {
            return;
        }

        final QRectF br = boundingRect;
        final int brX = (int) br.x();
        final int brY = (int) br.y();
        final int brW = (int) br.width();
        final int brH = (int) br.height();

        if (b.isEnabled()) {

            // Standalone buttons draw the normal background and then lay the pressed brush over
            // it, shifted down by one pixel.
            if (b.isStandalone()) {
                if (b.getBackgroundBrush() != null) {
                    painter.fillRect(brX, brY, brW, brH, b.getBackgroundBrush());
                }
                if ((b.isHighlightedPressed() || drawAsSelected)
                        && b.getPressedBackgroundBrush() != null) {
                    painter.fillRect(brX, brY + 1, brW, brH, b.getPressedBackgroundBrush());
                }
            } else {
                // Non-standalone buttons use the pressed brush in place of the background, and
                // while the mouse is held the feedback brush is laid on top.
                if ((b.isHighlightedPressed() || drawAsSelected)
                        && b.getPressedBackgroundBrush() != null) {
                    painter.fillRect(brX, brY, brW, brH, b.getPressedBackgroundBrush());
                } else if (b.getBackgroundBrush() != null) {
                    painter.fillRect(brX, brY, brW, brH, b.getBackgroundBrush());
                }
                if (b.isMousePressed() && b.getFeedbackBackgroundBrush() != null) {
                    painter.fillRect(brX, brY, brW, brH, b.getFeedbackBackgroundBrush());
                }
            }
        } else {
            // Disabled buttons fall back to the normal background when no disabled brush is set.
            if (b.getDisabledBackgroundBrush() != null) {
                painter.fillRect(brX, brY, brW, brH, b.getDisabledBackgroundBrush());
            } else {
                if (b.getBackgroundBrush() != null) {
                    painter.fillRect(brX, brY, brW, brH, b.getBackgroundBrush());
                }
            }
        }
    }

    protected void paintText(QPainter painter, KPushButton b, QRect boundingText, String text, boolean hasIcon) {
        final int xx = boundingText.x();
        final int yy = boundingText.y();
        final int ww = boundingText.width();
        final int hh = boundingText.height();

        // Unpacks the rectangle so the integer overload does the drawing.
        paintText(painter, b, xx, yy, ww, hh, text, hasIcon);
    }

    protected void paintText(QPainter painter, KPushButton b, final int boundingTextX, final int boundingTextY, final int boundingTextW, final int boundingTextH, String text, boolean hasIcon) {
        // Font and pen are set on the painter here, so later drawText calls on the same painter
        // inherit them.
        painter.setFont(b.getActualFont());
        QColor foreground = getCurrentForeground(b);
        if (foreground == null) {
            foreground = FOREGROUND;
        }

        painter.setPen(foreground);

        if (KTest.paintButtonRects) {
            painter.fillRect(boundingTextX, boundingTextY, boundingTextW, boundingTextH, TEST_TEXT_COLOR);
        }

        // Alignment comes from the field set in paint, so this must not be called before paint has
        // run for this button.
        painter.drawText(boundingTextX, boundingTextY, boundingTextW, boundingTextH, alignment, text);

        KUtils.refQObject(foreground);
    }

    protected void paintIcon(QPainter painter, KPushButton b, int x, int y, QPixmap icon) {

        // With no animation the plain icon is drawn; otherwise exactly one of the animation modes
        // below paints it.
        KIconAnimation a = b.getIconAnimation();

        if (a != null) {

            // The animation is told where the icon is drawn before any mode paints.
            a.setIconBounds(x, y);

            if (a.isAnimatedIconMultiparts()) {
                a.paintMultipartIcon(painter, x, y);

            } else if (a.isAnimatedIconRotation()) {
                // Rotation is about the icon's center: translate to the center, rotate, then draw
                // at minus half the size. A 40x20 icon at (10,10) is drawn at (-20,-10) around
                // (30,20); save and restore keep the transform from affecting later drawing.
                painter.save();
                painter.translate(x + icon.width() / 2, y + icon.height() / 2);
                painter.rotate(a.getIconRotation());
                painter.drawPixmap(-icon.width() / 2, -icon.height() / 2, icon);
                painter.restore();

            } else if (a.isAnimatedIconOpacity()) {
                final double opacity = a.getIconOpacity();
                // Above 1.0 the blank frame, index 0, replaces the static icon while the glow
                // frame, index 1, is laid over it.
                if (opacity > 1.0) {
                    painter.drawPixmap(x, y, a.getOpacityIcons()[0]); // blank
                } else {
                    painter.drawPixmap(x, y, icon); // static
                }

                QPointF opPos = a.getOpacityIconPosition();
                if (opPos != null) {
                    if (opacity > 1.0) {
                        // Glow opacity is the value divided by the frame range's upper bound, so 5
                        // with an upper bound of 10 gives 0.5; opacity is reset to 1.0 afterwards
                        // so later drawing is not faded.
                        painter.setOpacity(opacity / a.getFrameRange()[1]); // animation
                        painter.drawPixmap(((int) opPos.x()), ((int) opPos.y()), a.getOpacityIcons()[1]); // glow
                        painter.setOpacity(1.0);
                    }
                } else {
                    // Without an explicit glow position, the glow is drawn at the icon origin, and
                    // only for values above 10.
                    if (opacity > 10) {
                        painter.setOpacity(opacity / a.getFrameRange()[1]); // animation
                        painter.drawPixmap(x, y, a.getOpacityIcons()[1]); // glow
                        painter.setOpacity(1.0);
                    }
                }

                QColor lightColor = a.getLightColor();
                QPainterPath lightPath = a.getLightPath();
                // The brush is built only when a light color is set.
                QBrush lightBrush = lightColor == null ? null : new QBrush(lightColor);

                // The light path is filled first and the blank frame is drawn over it, but only
                // when both a color and a path are set.
                if (lightColor != null && lightPath != null) {
                    painter.fillPath(lightPath, lightBrush);
                    painter.drawPixmap(x, y, a.getOpacityIcons()[0]); // blank
                }

                KUtils.refQObject(lightBrush);
                KUtils.refQObject(lightColor);
                KUtils.refQObject(lightPath);
            }

        } else { // no animation
            // The debug rectangle is drawn before the icon so the icon stays visible on top of it.
            if (KTest.paintButtonRects) {
                painter.fillRect(x, y, icon.width(), icon.height(), TEST_ICON_COLOR);
            }
            painter.drawPixmap(x, y, icon);

            KUtils.refQObject(icon);
        }
    }

    /**
     * Paints the icon and the text side by side; the icon goes right of the text in RTL mode.
     *
     * @param iconTextBounds area to paint in, or null to use the whole button
     */
    protected void paintIconText(QPainter painter, KPushButton b, QPixmap icon, String text, QRect iconTextBounds) {

        // Without explicit bounds, the whole button is the layout area.
        final int boundWidth = iconTextBounds == null ? ((int) b.getWidth()) : iconTextBounds.width();
        final int boundHeight = iconTextBounds == null ? ((int) b.getHeight()) : iconTextBounds.height();

        // KMenu supplies its own gap for the lock icon instead of the regular icon gap.
        final int iconGap = b instanceof KMenu ?
                ((KMenu) b).getLockIconGap() :
                b.getIconGap();

        KInsets insets = b.getInsets();

        final int iconW = icon.width();
        final int iconH = icon.height();
        int textW = (int) fontMetrics.width(text);
        final int textH = (int) fontMetrics.height();

        int hOffset;
        // Alignment is already mirrored for RTL here, so the right-aligned case takes the inset on
        // the side the group actually ends on.
        if ((alignment & KComponent.ALIGNMENT_LEFT) != 0) {
            // align to left corner
            hOffset = insets == null ? 0 : insets.left;
        } else if ((alignment & KComponent.ALIGNMENT_RIGHT) != 0) {
            // align to right corner
            final int insetW = insets == null ? 0 : b.isRTL() ? insets.left : insets.right;
            // The group is pushed so that it ends insetW from the right edge.
            hOffset = boundWidth - (iconW + iconGap + textW + insetW);
        } else {
            // centered
            hOffset = (boundWidth - (iconW + iconGap + textW)) / 2;
        }
        // shrink the text when icon, gap and text overflow the bounds
        final int overlapW = iconW + iconGap + textW - boundWidth;
        // For example, bound 120, icon 32, gap 10 and text 100 overflow by 22, so the text area
        // narrows to 78 while the icon keeps its size.
        if (overlapW > 0) {
            textW -= overlapW;
        }


        final int xTxt;
        final int xImg;
        // RTL order is text, gap, icon; LTR order is icon, gap, text. Centered in a 200-wide bound
        // with icon 32, gap 10 and text 100, LTR gives xImg 29 and xTxt 71.
        if (b.isRTL()) {
            xTxt = iconTextBounds == null ? hOffset : iconTextBounds.x() + hOffset;
            xImg = xTxt + textW + iconGap;
        } else {
            xImg = iconTextBounds == null ? hOffset : iconTextBounds.x() + hOffset;
            xTxt = xImg + iconW + iconGap;
        }


        int yTxt;
        int yImg;
        // With explicit bounds the text starts at the top of the bounds and the icon is centered
        // vertically within them.
        if (iconTextBounds != null) {
            yTxt = iconTextBounds.y();
            yImg = yTxt + (iconTextBounds.height() - iconH) / 2;
        } else {
            if (insets != null) {
               if ((alignment & KComponent.ALIGNMENT_TOP) != 0) { // top
                    yImg = insets.top;
                } else if ((alignment & KComponent.ALIGNMENT_BOTTOM) != 0) { // bottom
                   yImg = boundHeight - iconH - insets.bottom;

                } else {
                    yImg = (boundHeight - iconH) / 2;
                }
             } else {
                yImg = (boundHeight - iconH) / 2;
             }

            final int baseline = b.getTextBaseline();

            // A nonzero baseline is measured up from the bottom: height 65, baseline 10, text
            // height 20 and descent 4 give 65-10-20+5 = 40; otherwise the text is centered.
            if (baseline != 0) {
                yTxt = boundHeight - baseline - textH + ((int) fontMetrics.descent() + 1);
            } else {
                yTxt = (boundHeight - textH) / 2;
            }
        }

        // Whatever is drawn later lies on top, so the draw order follows the visual order for each
        // direction.
        if (b.isRTL()) {
            paintText(painter, b, xTxt, yTxt, textW, textH, text, true);
            paintIcon(painter, b, xImg, yImg, icon);
        } else {
            paintIcon(painter, b, xImg, yImg, icon);
            paintText(painter, b, xTxt, yTxt, textW, textH, text, true);
        }
    }

    protected void paintFunctionLine(QPainter painter, KPushButton b, double width) {
        final QColor color = b.getFunctionLineColor();
        if (color != null) {
            // The line runs along y = 0 across the given width and is skipped when the button has
            // no function line color.
            painter.fillRect(0, 0, (int) width, FUNCTION_LINE_HEIGHT, color);
        }
    }

    protected void paintAdditionalIcon(QPainter painter, KPushButton b) {
        QPixmap addIcon = b.getAdditionalIcon();
        if (addIcon == null) {
            return;
        }

        KPoint p = b.getAdditionalIconPos();
        // An explicit position wins; otherwise the icon is centered vertically and placed at the
        // trailing edge.
        if (p != null) {
            painter.drawPixmap(p.x, p.y, addIcon);
        } else {
            final double top = (b.getHeight() - addIcon.height()) / 2d; // center
            double left;
            KInsets i = b.getInsets();
            if (i != null) {
                if (b.isRTL()) {
                    left = i.right;
                } else {
                    // For example, width 200, right inset 8 and an icon 24 wide give left = 168;
                    // in RTL the right inset is measured from the left edge instead.
                    left = b.getWidth() - i.right - addIcon.width();
                }
            } else {
                if (b.isRTL()) {
                    left = 0;
                } else {
                    left = b.getWidth() - addIcon.width();
                }
            }
            painter.drawPixmap((int) left, (int) top, addIcon);
        }
    }

    protected void paintAdditionalText(QPainter painter, KPushButton b) {
        final String addText = b.getAdditionalText();
        final KPoint addTextPos = b.getAdditionalTextPos();

        // Drawn only when both text and a position are set, using whatever pen and font the
        // painter holds at that point.
        if ((addTextPos != null) && (addText != null)) {
            painter.drawText(addTextPos.x, addTextPos.y, addText);
        }
    }

    /**
     * Fills the layout fields, paints the background and function line, optionally elides the
     * text, then takes one of three branches: icon with text, icon alone, or text alone. With
     * neither, only the background and line appear.
     */
    public void paint(QPainter painter, KComponent component) {
        KPushButton b = (KPushButton) component;

        if (KTest.DUMP_FRS) {
            KBenchmarkTest.countFrames(b);
        }

        // Must run before any helper that reads alignment or fontMetrics.
        alignment = getAlignment(b);
        fontMetrics = b.getActualFontMetrics();

        final QRectF boundingRect = b.boundingRect();
        final int boundWidth = (int) boundingRect.width();
        final int boundHeight = (int) boundingRect.height();

        QPixmap icon = getCurrentIcon(b);
        String text = getCurrentText(b);
        final int iconGap = b.getIconGap();
        final KInsets insets = b.getInsets();

        // The background is painted before the function line so the line is drawn on top.
        paintRect(painter, b, boundingRect, false);
        paintFunctionLine(painter, b, boundWidth);

        // if the text is too long, elide it, accounting for icon
        if (text != null && !text.equals("")) {
            final int leftInset = insets == null ? 0 : insets.left;
            final int rightInset = insets == null ? 0 : insets.right;
            final int minAdj = icon == null || b.isVerticalArrangement() ? 0 : icon.width();
            final int maxAdj = (int) fontMetrics.width(text);
            final int addition = minAdj == 0 || text == null ?
                    leftInset + rightInset : // no gap,
                    leftInset + rightInset + iconGap; // gap
            // Same width sum as resizeRect. Icon 32, text 150, insets 5+5 and gap 10 give 202;
            // with a bound of 180, the text is elided to 150-22 = 128 pixels, at its start in RTL
            // and at its end otherwise.
            final int width = minAdj + maxAdj + addition;

            if (width > boundWidth) {
                if (b.isRTL()) {
                    text = fontMetrics.elidedText(text, Qt.TextElideMode.ElideLeft, maxAdj - (width - boundWidth));
                } else {
                    text = fontMetrics.elidedText(text, Qt.TextElideMode.ElideRight, maxAdj - (width - boundWidth));
                }
            }
        }

        if ((text != null) && (icon != null)) {
            // Vertical arrangement stacks a horizontally centered icon above the text.
            if (b.isVerticalArrangement()) {

                int innerBoundsW;
                int innerBoundsH;
                int innerBoundsX;
                int innerBoundsY;
                if (insets == null) {
                    innerBoundsW = boundWidth;
                    // With no insets the block is icon, text and gap tall, centered vertically;
                    // bound 65, icon 32, text 16 and gap 10 give a block of 58 starting at y = 3,
                    // and Math.abs keeps the offset non-negative when the block is taller than the
                    // button.
                    innerBoundsH = icon.height() + (int) fontMetrics.height() + b.getIconGap();

                    innerBoundsX = 0;
                    innerBoundsY = Math.abs(boundHeight - innerBoundsH) / 2; // center vertically
                } else {
                    innerBoundsW = boundWidth - (insets.left + insets.right);
                    innerBoundsH = boundHeight - (insets.top + insets.bottom);

                    innerBoundsX = insets.left;
                    innerBoundsY = insets.top;
                }

                int xImg = (boundWidth - icon.width()) / 2;
                int yImg = innerBoundsY;
                // The text area starts below the icon and gap and shrinks by the same amount.
                int hOffset = icon.height() + b.getIconGap();
                paintIcon(painter, b, xImg, yImg, icon);

                QRect textBounds = new QRect(innerBoundsX, innerBoundsY + hOffset, innerBoundsW, innerBoundsH - hOffset);

                // With a positive access level and the lock shown, the lock icon is placed beside
                // the text inside the text area.
                if (b.isShowLockIcon() && b.getAccessLevel() > 0) {
                    paintIconText(painter, b, getLockedIcon(b), text, textBounds);
                } else {
                    paintText(painter, b, textBounds, text, true);
                }
            } else {
                // Null bounds let paintIconText lay out across the whole button.
                paintIconText(painter, b, icon, text, null);
                paintAdditionalIcon(painter, b);
                paintAdditionalText(painter, b);
            }


        } else if (icon != null) {

            // Without insets the icon is centered in both directions.
            if (insets == null) {
                paintIcon(painter, b, (boundWidth - icon.width()) / 2, (boundHeight - icon.height()) / 2, icon);
            } else {

                int yImg;
                if ((alignment & KComponent.ALIGNMENT_TOP) != 0) {
                    yImg = insets.top; // top
                } else if ((alignment & KComponent.ALIGNMENT_BOTTOM) != 0) {
                    yImg = boundHeight - icon.height() - insets.bottom;
                } else {
                    yImg = (boundHeight - icon.height()) / 2;
                }

                int xImg;
                if ((alignment & KComponent.ALIGNMENT_LEFT) != 0) {
                    // The left and right flags are already mirrored for RTL, so the RTL branches
                    // swap which inset they use.
                    if (b.isRTL()) {
                        xImg = insets.right;
                    } else {
                        xImg = insets.left;
                    }
                } else if ((alignment & KComponent.ALIGNMENT_RIGHT) != 0) {
                    if (b.isRTL()) {
                        xImg = boundWidth - icon.width() - insets.left;
                    } else {
                        xImg = boundWidth - icon.width() - insets.right;
                    }
                } else {
                    // centered, horizontal orientation
                    xImg = (boundWidth - icon.width()) / 2;
                }

                paintIcon(painter, b, xImg, yImg, icon);
            }

            // In this icon-only branch the additional icon and text are painted over the main
            // icon.
            paintAdditionalIcon(painter, b);
            paintAdditionalText(painter, b);
        } else if (text != null) {
            if (insets == null) {
                // Without insets the text fills the whole bounding rectangle.
                QRectF br = boundingRect;
                paintText(painter, b, ((int) br.x()), ((int) br.y()), ((int) br.width()), ((int) br.height()), text, false);
            } else {
                // The inner rectangle is extended below by the font descent plus one pixel.
                paintText(painter, b, new QRect(insets.left, insets.top,
                        boundWidth - (insets.left + insets.right),
                        (boundHeight - (insets.top + insets.bottom)) + ((int) fontMetrics.descent())+1), text, false);
            }
            paintAdditionalIcon(painter, b);
            paintAdditionalText(painter, b);
        }
    }

    protected QPixmap getLockedIcon(KPushButton b) {
        // Returns null unless the lock is shown and the access level is positive; the unlock icon
        // is used when the button reports hasAccessLevel.
        if (b.isShowLockIcon() && b.getAccessLevel() > 0) {
            if (b.hasAccessLevel()) {
                return UNLOCK_ICON;
            } else {
                return LOCK_ICON;
            }
        } else {
            return null;
        }
    }

    private int getAlignment(KPushButton b) {
        // In RTL the left and right flags are swapped, centering is used when neither is set, and
        // other horizontal bits are dropped; vertical flags are kept as they are.
        if (b.isRTL()) {
            int align = KComponent.ALIGNMENT_HCENTER;
            if ((b.getHorizontalAlignment() & KComponent.ALIGNMENT_LEFT) != 0) { // left
                align = KComponent.ALIGNMENT_RIGHT;
            } else if ((b.getHorizontalAlignment() & KComponent.ALIGNMENT_RIGHT) != 0) { // right
                align = KComponent.ALIGNMENT_LEFT;
            }

            return align | b.getVerticalAlignment();
        } else {
            // LTR combines both alignments unchanged.
            return b.getHorizontalAlignment() | b.getVerticalAlignment();
        }
    }


}
