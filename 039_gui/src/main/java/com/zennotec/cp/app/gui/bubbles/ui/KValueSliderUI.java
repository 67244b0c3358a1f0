/*
 * Lays out and paints a KValueSlider, a bubble that shows a state button when collapsed and
 * animates open to reveal a slider and a close button. Every metric is fixed at construction from
 * KUtils.is9Inch(). installDefaults defers the initial layout to a later event-loop pass: it
 * centres the control at COLLAPSED_SIZE and places the slider, the state button and the close
 * button. Each paint picks a collapsed width from the state text and passes the sizes to the
 * control again. It then draws either the collapsed bubble or one frame of the expansion. During
 * the expansion it interpolates widths and insets by the expand frame, moves or hides the close
 * button, and paints a copy of the slider while the real one stays hidden.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KSliderUI;
import com.zennotec.cp.app.gui.bubbles.KValueSlider;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 * UI class for {@link KValueSlider} bubbles.
 *
 */
public class KValueSliderUI extends KComponentUI {

    // ////////////
    // PAINTING //
    // ////////////

    private QColor SEPARATOR_BG1 = KSkinManager.getColor("Flyout",
                    "Separator 1");

    private QColor SEPARATOR_BG2 = KSkinManager.getColor("Flyout",
                    "Separator 2");

    private KMultipartImage MIDDLE_BACKGROUND_IMAGE = KSkinManager.getImage("51", "007");

    private KMultipartImage LEFT_BACKGROUND_IMAGE = KSkinManager.getImage("51", "003");

    private KMultipartImage RIGHT_BACKGROUND_IMAGE = KSkinManager.getImage("51", "004");

    private KMultipartImage RIGHT_BACKGROUND_NOBORDER_IMAGE = KSkinManager.getImage("51", "005");

    /**
     * The slider thumb width is read from frame 1 of the skin image and feeds the slider's width
     * and the thumb-centre offsets.
     */
    final int SLIDER_THUMB_WIDTH = KSkinManager.getImage("03", "006").getFrame(1).width();

    private final boolean is9Inch = KUtils.is9Inch();

    private final int SEPARATOR_WIDTH = 2;

    final int BORDER_WIDTH = is9Inch ? 4 : 5;

    /**
     * The slider's full width includes one thumb width and the separator on top of its track
     * length.
     */
    final int SLIDER_MAX_WIDTH =
                    is9Inch ? 193 + SLIDER_THUMB_WIDTH + SEPARATOR_WIDTH
                                    : 206 + SLIDER_THUMB_WIDTH + SEPARATOR_WIDTH;

    final int SLIDER_X_OFFSET  = is9Inch ? 1 : 0;

    private final int EXPANDING_CLIP_X_OFFSET = is9Inch ? 2 : 3;

    /**
     * COLLAPSED_SIZE, together with the smaller and bigger sizes below, forms the three widths
     * that getCollapsedSize chooses from. All three share the same height.
     */
    final QSize COLLAPSED_SIZE =
                    is9Inch ? new QSize(124, 54) : new QSize(186, 80);

    private final QSize COLLAPSED_SMALLER_SIZE =
                    is9Inch ? new QSize(102, 54) : new QSize(150, 80);

    private final QSize COLLAPSED_BIGGER_SIZE =
                    is9Inch ? new QSize(151, 54) : new QSize(256, 80);

    /**
     * The insets are ordered top, left, bottom, right, which matches how getInsets reads them.
     */
    final KInsets COLLAPSED_SIZE_STATE_TEXT_INSETS =
                    is9Inch ? new KInsets(0, 8, 18, 8)
                                    : new KInsets(0, 10, 28, 10);

    final QSize EXPANDED_SIZE =
                    is9Inch ? new QSize(409, 54) : new QSize(506, 80);

    final int EXPANDED_SIZE_ACTIVE_PART_HEIGHT =
                    is9Inch ? 46 : 70;

    final int EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH =
                    is9Inch ? 127 : 170;

    final int EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH =
                    is9Inch ? 81 : 116;

    private final KInsets EXPANDED_SIZE_STATE_TEXT_INSETS =
                    is9Inch ? new KInsets(0, 8, 18, 19)
                                    : new KInsets(0, 31, 28, 29);

    /**
     * This difference is measured against COLLAPSED_SIZE, not the per-text collapsed width: 506 -
     * 186 = 320 in the non-9Inch case, and 409 - 124 = 285 otherwise.
     */
    private final int SIZES_WIDTH_DIFFERENCE =
                    EXPANDED_SIZE.width() - COLLAPSED_SIZE.width();

    // //////////////////
    // INITIALIZATION //
    // //////////////////

    public void installDefaults(KComponent component) {
        // The layout runs on a later event-loop pass, so it sees whatever bounds the caller set
        // after installDefaults returned.
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                KValueSlider control = ((KValueSlider)component);

                // Centres the collapsed bubble in the old bounds. Non-9Inch example: old bounds
                // 0,0,300,100 become 57,10,186,80.
                QRectF bounds = ((KComponent)control).getBounds();
                ((KControlPanel)control).setBounds(bounds.x() + (bounds.width() -
                                                                 COLLAPSED_SIZE.width())
                                                               / 2,
                                                   bounds.y() + (bounds.height() -
                                                                 COLLAPSED_SIZE.height())
                                                                / 2,
                                                   COLLAPSED_SIZE.width(),
                                                   COLLAPSED_SIZE.height());

                control.setSizes(COLLAPSED_SIZE, EXPANDED_SIZE);

                KSlider slider = control.getSlider();
                // The thumb centre sits on the right edge of the left active part: x = 5 + 170 -
                // thumb/2 in the non-9Inch case.
                slider.setBounds(BORDER_WIDTH +
                                 EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH -
                                 SLIDER_THUMB_WIDTH / 2 +
                                 SLIDER_X_OFFSET,
                                 BORDER_WIDTH,
                                 SLIDER_MAX_WIDTH,
                                 EXPANDED_SIZE_ACTIVE_PART_HEIGHT);

                KPushButton stateButton = control.getStateButton();
                // The state button fills the collapsed bubble inside the border, which is 176 x 70
                // in the non-9Inch case.
                stateButton.setBounds(BORDER_WIDTH, BORDER_WIDTH,
                                      COLLAPSED_SIZE.width() - 2 *
                                                               BORDER_WIDTH,
                                      COLLAPSED_SIZE.height() - 2 *
                                                                BORDER_WIDTH);
                stateButton.setInsets(COLLAPSED_SIZE_STATE_TEXT_INSETS);
                stateButton.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
                stateButton.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);

                KPushButton closeButton = control.getCloseButton();
                // The close button sits at the right end of the expanded bubble: x = 506 - 5 - 116
                // = 385 in the non-9Inch case.
                closeButton.setBounds(EXPANDED_SIZE.width() - BORDER_WIDTH -
                                      EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH,
                                      BORDER_WIDTH,
                                      EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH,
                                      EXPANDED_SIZE_ACTIVE_PART_HEIGHT);
            }
        });
    }

    // ////////////
    // PAINTING //
    // ////////////

    public void paint(QPainter painter, KComponent component) {
        KValueSlider control = ((KValueSlider)component);

        painter.setOpacity(0.9);

        // The collapsed size is recomputed on every paint, so a change of state text resizes the
        // bubble on the next repaint.
        QSize collapsedSize = getCollapsedSize(control);

        control.setSizes(collapsedSize, EXPANDED_SIZE);

        if (control.isExpanded())
            drawExpanded(painter, control, collapsedSize.width());
        else
            drawCollapsed(painter, control, collapsedSize.width());
    }

    private void drawExpanded(QPainter painter, KValueSlider control,
                              int collapsedWidth) {
        // The expand frame is treated as a percentage, and 100 marks a finished expansion.
        int expandFrame = control.getExpandFrame();

        double factorExpansion = expandFrame / 100d;
        boolean isExpandFinished = expandFrame == 100;

        // overlayWidth is the left overlay that moves from the collapsed width to the left active
        // part plus border. Non-9Inch, collapsed 186, frame 50: getWidth(186, 175, 0.5) = 181.
        int overlayWidth = isExpandFinished ? EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH +
                                              BORDER_WIDTH
                                           : getWidth(collapsedWidth,
                                                      EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH +
                                                      BORDER_WIDTH,
                                                      factorExpansion);

        // Continuing the example: round(0.5 * 320 + 181) = 341. When the expansion is finished it
        // jumps straight to 506.
        int width = isExpandFinished ? EXPANDED_SIZE.width()
                                    : (int)Math.round(factorExpansion *
                                                      SIZES_WIDTH_DIFFERENCE +
                                                      overlayWidth);

        // The horizontal shift applied to all painting and to the buttons comes from getXOffset.
        int xOffset = getXOffset(control, width);

        painter.translate(xOffset, 0);

        QPixmap rightBGImage = RIGHT_BACKGROUND_IMAGE.getFrame(0);

        KSlider slider = control.getSlider();
        // This is the x at which the slider's right end meets the separator in front of the
        // close-button area.
        int sliderXOffset =
            (int)(width -
                  EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH -
                  BORDER_WIDTH -
                  SEPARATOR_WIDTH -
                  slider.getWidth());

        // The width is clamped at zero so that an early, narrow frame draws no slider background.
        int paintedSliderWidth =
            Math.max(0, width -
                     EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH -
                     BORDER_WIDTH -
                     SEPARATOR_WIDTH -
                     (overlayWidth - rightBGImage.width()) +
                     SEPARATOR_WIDTH);

        // The save and restore pair keeps the clip rectangle below from affecting the button and
        // overlay drawing that follows.
        painter.save();

        int clipXOffset = isExpandFinished ? 0 : EXPANDING_CLIP_X_OFFSET;

        // While animating, the clip starts under the overlay's right cap, so the background drawn
        // behind it cannot show to the left of the overlay.
        int clipRectX = isExpandFinished ? overlayWidth + clipXOffset
                                        : overlayWidth - rightBGImage.width() +
                                          clipXOffset;

        painter.setClipRect(clipRectX, 0,
                                                     EXPANDED_SIZE.width(),
                                                     EXPANDED_SIZE.height());
        painter.drawPixmap(Math.max(sliderXOffset, overlayWidth - rightBGImage.width()),
                           0, paintedSliderWidth, EXPANDED_SIZE.height(),
                            MIDDLE_BACKGROUND_IMAGE.getFrame(0));
        // Fills the strip behind the close button up to where the right cap begins.
        painter.drawPixmap(width -
                                                      EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH -
                                                      BORDER_WIDTH, 0,
                                                      EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH -
                                                      rightBGImage.width() + BORDER_WIDTH,
                                                      EXPANDED_SIZE.height(),
                                                      MIDDLE_BACKGROUND_IMAGE.getFrame(0));

        painter.drawPixmap(width - rightBGImage.width(), 0,
                           rightBGImage);

        drawSeparator(painter,
                      width -
                      EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH -
                      BORDER_WIDTH -
                      SEPARATOR_WIDTH);

        painter.restore();

        // The close button appears once the bubble is wider than the overlay plus half the right
        // part. In the example, 341 > 181 + 58.
        if (width > overlayWidth + EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH / 2) {
            KPushButton closeButton = control.getCloseButton();
            ((QGraphicsItem)closeButton).setX(xOffset + width -
                                                          EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH -
                                                          BORDER_WIDTH);
            closeButton.setVisible(true);
        } else
            control.getCloseButton().setVisible(false);

        // The real slider item stays hidden until the expansion finishes, and a clipped copy is
        // painted in its place.
        if (!isExpandFinished) {
            control.getSlider().setVisible(false);
            drawSlider(painter, slider, width, overlayWidth, sliderXOffset);
        } else {
            control.getSlider().setVisible(true);
        }

        KPushButton stateButton = control.getStateButton();
        // The state button width goes from the overlay's inner width toward the left active part
        // width as the factor grows.
        stateButton.setBounds(BORDER_WIDTH + xOffset, stateButton.getY(),
                              getWidth(overlayWidth - 2 * BORDER_WIDTH,
                                       EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH,
                                       factorExpansion),
                              stateButton.getHeight());

        stateButton.setInsets(getInsets(COLLAPSED_SIZE_STATE_TEXT_INSETS,
                                        EXPANDED_SIZE_STATE_TEXT_INSETS,
                                        factorExpansion));

        // At the end of the expansion the left part gets its final background and a separator at
        // its right edge.
        if (isExpandFinished) {
            QPixmap leftBGImage = LEFT_BACKGROUND_IMAGE.getFrame(0);

            painter.drawPixmap(0, 0, leftBGImage);

            painter.drawPixmap(leftBGImage.width(), 0,
                               EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH -
                               leftBGImage.width() + BORDER_WIDTH,
                               COLLAPSED_SIZE.height(),
                               MIDDLE_BACKGROUND_IMAGE.getFrame(0));

            drawSeparator(painter,
                          BORDER_WIDTH + EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH);
        }

        // While animating, the overlay is painted last and fully opaque, covering the sliding
        // content. It uses the borderless right cap and leaves a SEPARATOR_WIDTH gap.
        if (!isExpandFinished) {
            painter.setOpacity(1);

            QPixmap leftBGImage = LEFT_BACKGROUND_IMAGE.getFrame(0);
            rightBGImage = RIGHT_BACKGROUND_NOBORDER_IMAGE.getFrame(0);

            int middleWidth = overlayWidth - leftBGImage.width() -
                              rightBGImage.width() - SEPARATOR_WIDTH;

            painter.drawPixmap(0, 0, leftBGImage);

            painter.drawPixmap(leftBGImage.width(), 0, middleWidth,
                               COLLAPSED_SIZE.height(),
                               MIDDLE_BACKGROUND_IMAGE.getFrame(0));

            painter.drawPixmap(leftBGImage.width() + middleWidth, 0,
                               rightBGImage);
        }
    }

    /**
     * Besides drawing, this method sets the control's width and resets the state button's width
     * and insets to the collapsed layout.
     */
    private void drawCollapsed(QPainter painter, KValueSlider control,
                              int collapsedWidth) {
        ((KComponent)control).setWidth(collapsedWidth);

        final KPushButton stateButton = control.getStateButton();
        stateButton.setBounds(BORDER_WIDTH, stateButton.getY(),
                              collapsedWidth - 2 * BORDER_WIDTH,
                              stateButton.getHeight());

        stateButton.setInsets(COLLAPSED_SIZE_STATE_TEXT_INSETS);

        painter.setOpacity(1);

        QPixmap leftBGImage = LEFT_BACKGROUND_IMAGE.getFrame(0);
        QPixmap rightBGImage = RIGHT_BACKGROUND_IMAGE.getFrame(0);

        int middleWidth = collapsedWidth - leftBGImage.width() -
                          rightBGImage.width();

        painter.drawPixmap(0, 0, leftBGImage);

        painter.drawPixmap(leftBGImage.width(), 0, middleWidth,
                           COLLAPSED_SIZE.height(), MIDDLE_BACKGROUND_IMAGE.getFrame(0));

        painter.drawPixmap(leftBGImage.width() + middleWidth, 0,
                           rightBGImage);
    }

    /**
     * Example for the non-9Inch case: a text 100 px wide measures 100 + 10 + 20 = 130, which is at
     * most 150, so the smaller size is used. At 150 px the measure is 180, which picks 186.
     * Anything wider gets 256, however long the text is.
     */
    private QSize getCollapsedSize(KValueSlider control) {
        String text = control.getStateButtonText();
        QFontMetricsF fm =
            ((KComponent)control.getStateButton()).getFontMetrics();

        double width = fm.width(text);

        width += 2 * BORDER_WIDTH;
        width +=
                        COLLAPSED_SIZE_STATE_TEXT_INSETS.left +
                        COLLAPSED_SIZE_STATE_TEXT_INSETS.right;

        if (width <= COLLAPSED_SMALLER_SIZE.width())
            return COLLAPSED_SMALLER_SIZE;
        else if (width <= COLLAPSED_SIZE.width())
            return COLLAPSED_SIZE;
        else {
            return COLLAPSED_BIGGER_SIZE;
        }
    }

    /**
     * The result is a horizontal translation. A negative initial x gives 0. A bubble that would
     * run past the parent's right edge is shifted by the width not yet used. Otherwise the bubble
     * is pinned back to its initial x.
     */
    private int getXOffset(KValueSlider control, int currentWidth) {
        double initialX = control.getInitialX();
        double parentWidth = ((KComponent)control).getParent().getWidth();

        if (initialX < 0)
            return 0;
        else if ((initialX + currentWidth) > parentWidth)
            return (int)(((KComponent)control).getWidth() - currentWidth);
        else
            return (int)(initialX - ((KComponent)control).getX());
    }

    /**
     * The fourth argument is the overlay width at the call site. A fresh KSliderUI has
     * installDefaults run on the slider for every painted frame.
     */
    private void drawSlider(QPainter painter, KSlider slider, int width,
                              int collapsedWidth, int sliderXOffset) {
        painter.save();

        KSliderUI sliderUI = new KSliderUI();
        sliderUI.installDefaults(slider);

        painter.setOpacity(1);

        painter.translate(sliderXOffset + SLIDER_THUMB_WIDTH / 2, BORDER_WIDTH);
        // After the translation, the clip starts where the overlay's right cap begins, clamped to
        // 0, so the slider copy appears only to the right of the overlay.
        painter.setClipRect(Math.max(0,
                        collapsedWidth -
                        RIGHT_BACKGROUND_IMAGE.getFrame(0).width() - sliderXOffset -
                        SLIDER_THUMB_WIDTH / 2), 0, width,
                        EXPANDED_SIZE_ACTIVE_PART_HEIGHT);
        sliderUI.paint(painter, slider);

        painter.restore();
    }

    private void drawSeparator(QPainter painter, int xOffset) {
        // Antialiasing is switched off for these 1 px lines and switched back on only if it was on
        // before.
        boolean isAntialiasing =
            (painter.renderHints().value() &
             QPainter.RenderHint.Antialiasing.value()) !=
             0;
        if (isAntialiasing)
            painter.setRenderHint(QPainter.RenderHint.Antialiasing, false);

        painter.setPen(SEPARATOR_BG1);
        // Two adjacent 1 px lines in two colours form the separator, running from the top border
        // to the bottom border of the collapsed height.
        painter.drawLine(xOffset, BORDER_WIDTH, xOffset,
                         COLLAPSED_SIZE.height() - BORDER_WIDTH - 1);
        painter.setPen(SEPARATOR_BG2);
        painter.drawLine(xOffset + 1, BORDER_WIDTH, xOffset + 1,
                         COLLAPSED_SIZE.height() - BORDER_WIDTH - 1);

        if (isAntialiasing)
            painter.setRenderHint(QPainter.RenderHint.Antialiasing, true);
    }

    /**
     * Linear interpolation, rounded: a factor of 0 gives normal and 1 gives expanded. For example,
     * getWidth(186, 175, 0.5) = round(180.5) = 181.
     */
    private static int getWidth(int normal, int expanded, double factor) {
        return (int)(Math.round((expanded - normal) * factor + normal));
    }

    /**
     * Only left and right are interpolated, while top and bottom come from normal. Non-9Inch
     * example at 0.5: left = round(21 * 0.5) + 10 = 21.
     */
    private static KInsets getInsets(KInsets normal, KInsets expanded,
                                     double factor) {
        return new KInsets(normal.top,
                           (int)Math.round((expanded.left - normal.left) *
                                           factor) +
                           normal.left, normal.bottom,
                           (int)Math.round((expanded.right - normal.right) *
                                           factor) +
                           normal.right);
    }

}
