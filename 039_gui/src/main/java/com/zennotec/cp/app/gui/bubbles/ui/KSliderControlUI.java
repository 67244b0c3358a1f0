/*
 * Lays out and paints a control with a state icon button on the left, a state text button on the
 * right and, when expanded, a slider in a strip between them. installDefaults defers the first
 * layout to the Qt event loop. After that, paint recomputes every child's bounds on each repaint:
 * collapsed it uses the fixed normal metrics, and expanded it scales widths by the control's
 * expand frame. The action-listener callbacks store the pressed child in activeComponent and
 * repaint, and paint then draws the matching half of the background with image frame 1 instead of
 * frame 0.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KSliderControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KSliderControlUI extends KComponentUI implements KActionListener {
    public final QFont FONT = KSkinManager.getFont("ControlFrame", "State Display Font");
    
    private QColor SEPARATOR_BG1 = KSkinManager.getColor("Flyout", "Separator 1");
    private QColor SEPARATOR_BG2 = KSkinManager.getColor("Flyout", "Separator 2");
    
    private KMultipartImage MIDDLE_BACKGROUND_IMAGE = KSkinManager.getImage("51", "007");
    private KMultipartImage LEFT_BACKGROUND_IMAGE = KSkinManager.getImage("51", "003");
    private KMultipartImage RIGHT_BACKGROUND_IMAGE = KSkinManager.getImage("51", "004");
    
    /**
     * Thumb width comes from frame 1 of a skin image and is reused for the slider's x, its width
     * and the minimum width at which it is shown.
     */
    final int SLIDER_THUMB_WIDTH = KSkinManager.getImage("03", "006").getFrame(1).width();
    private final boolean is9Inch = KUtils.is9Inch();
    private final int SEPARATOR_WIDTH = 2;
    final int BORDER_WIDTH = is9Inch ? 4 : 5;
    /**
     * Equals the slider width at full expansion: 472 - 2*(5+2) - 104 - 102 = 252, plus one thumb
     * and one separator (189 on the smaller metrics).
     */
    final int SLIDER_MAX_WIDTH = is9Inch ? (189 + SLIDER_THUMB_WIDTH + SEPARATOR_WIDTH) :
        (252 + SLIDER_THUMB_WIDTH + SEPARATOR_WIDTH);
    final int SLIDER_X_OFFSET = is9Inch ? 1 : 0;
    
    /**
     * The parts add up to the size: 5 + 87 + 2 + 87 + 5 = 186 wide and 5 + 70 + 5 = 80 high (4 +
     * 57 + 2 + 57 + 4 = 124 and 54 on the smaller metrics).
     */
    final QSize NORMAL_SIZE = is9Inch ? new QSize(124, 54) : new QSize(186, 80);
    final QSize NORMAL_SIZE_ACTIVE_PART_SIZE = is9Inch ? new QSize(57, 46) : new QSize(87, 70);
    final KInsets NORMAL_SIZE_STATE_ICON_INSETS = is9Inch ? new KInsets(8, 15, 8, 8) :
        new KInsets(11, 20, 11, 19);
    final KInsets NORMAL_SIZE_STATE_TEXT_INSETS = is9Inch ? new KInsets(0, 0, 18, 8) :
                new KInsets(0, 0, 28, 12);
    
    /**
     * Expanded width adds two separators and the slider strip: 5 + 104 + 2 + 252 + 2 + 102 + 5 =
     * 472 (363 on the smaller metrics).
     */
    final QSize EXPANDED_SIZE = is9Inch ? new QSize(363, 54) : new QSize(472, 80);
    
    final int EXPANDED_SIZE_ACTIVE_PART_HEIGHT = is9Inch ? 46 : 70;
    final int EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH = is9Inch ? 81 : 104;
    
    private final int EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH = is9Inch ? 81 : 102;
    
    private final KInsets EXPANDED_SIZE_STATE_ICON_INSETS =
            is9Inch ? new KInsets(8, 25, 8, 26) : new KInsets(11, 26, 11, 30);
    private final KInsets EXPANDED_SIZE_STATE_TEXT_INSETS =
            is9Inch ? new KInsets(0, 0, 18, 8) : new KInsets(0, 0, 28, 12);
    
    private final int SIZES_WIDTH_DIFFERENCE = EXPANDED_SIZE.width() - NORMAL_SIZE.width();
    /**
     * Half the growth of both buttons together, (104 + 102 - 2*87) / 2 = 16, or 24 on the smaller
     * metrics; paint divides by twice this value to get an inset factor from 0 to 1.
     */
    private final int ACTIVE_PART_SIZES_WIDTH_DIFF = (EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH +
            EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH - (2 * NORMAL_SIZE_ACTIVE_PART_SIZE.width())) / 2;
    
    /**
     * Evaluates to 220 + thumb width (174 + thumb width on the smaller metrics); below this total
     * width updateSlider hides the slider.
     */
    private final int MIN_WIDTH_TO_SHOW_SLIDER =
            (2 * (BORDER_WIDTH + SEPARATOR_WIDTH)) + SLIDER_THUMB_WIDTH +
                EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH + EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH;

    /**
     * Assigned only inside the deferred runnable, before the listeners are registered, so
     * callbacks from these three children always find it set.
     */
    KSliderControl control;
    private KComponent activeComponent;
    
    @Override
    public void installDefaults(final KComponent component) {
        // Runs later on the Qt event thread, so control stays null and the children keep their old
        // bounds until the runnable has run.
        QCoreApplication.invokeLater(new QTRunnable() {
			@Override
			public void safeRun() {
                control = (KSliderControl) component;
                QRectF bounds  = control.getBounds();
                // Shrinks to the normal size around the old centre, e.g. a 200x100 box moves by
                // (7, 10) and becomes 186x80.
                control.setBounds(bounds.x() + (bounds.width() - NORMAL_SIZE.width()) / 2.0,
                    bounds.y() + (bounds.height() - NORMAL_SIZE.height()) / 2.0,
                    NORMAL_SIZE.width(), NORMAL_SIZE.height());
                control.setSizes(NORMAL_SIZE, EXPANDED_SIZE);
                KPushButton stateIconButton = control.getStateIconButton();
                stateIconButton.setBounds(BORDER_WIDTH,
                    BORDER_WIDTH,
                    NORMAL_SIZE_ACTIVE_PART_SIZE.width(),
                    NORMAL_SIZE_ACTIVE_PART_SIZE.height());
                stateIconButton.setInsets(NORMAL_SIZE_STATE_ICON_INSETS);
                stateIconButton.addKActionListener(KSliderControlUI.this);
                
                KSlider slider = control.getSlider();
                // Starts half a thumb before the end of the expanded left part (5 + 104 -
                // thumb/2), so the slider overlaps the separator by half a thumb.
                slider.setBounds(BORDER_WIDTH + EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH - 
                    SLIDER_THUMB_WIDTH / 2 + SLIDER_X_OFFSET,
                    BORDER_WIDTH,
                    SLIDER_MAX_WIDTH,
                    EXPANDED_SIZE_ACTIVE_PART_HEIGHT);
                slider.addKActionListener(KSliderControlUI.this);
                
                KPushButton stateTextButton = control.getStateTextButton();
                stateTextButton.setBounds(BORDER_WIDTH + NORMAL_SIZE_ACTIVE_PART_SIZE.width() +
                    SEPARATOR_WIDTH,
                    BORDER_WIDTH,
                    NORMAL_SIZE_ACTIVE_PART_SIZE.width(),
                    NORMAL_SIZE_ACTIVE_PART_SIZE.height());
                stateTextButton.setInsets(NORMAL_SIZE_STATE_TEXT_INSETS);
                stateTextButton.addKActionListener(KSliderControlUI.this);
            }
        });
    }
    
    @Override
    public void paint(QPainter painter, KComponent component) {
        KSliderControl control = (KSliderControl) component;
        // Only the two buttons count as active parts; a pressed slider highlights neither half.
        boolean isLeftPartActive = activeComponent == control.getStateIconButton();
        boolean isRightPartActive = activeComponent == control.getStateTextButton();
 
        // The whole control is drawn at 90% opacity.
        painter.setOpacity(0.9);
        
        if (control.isExpanded()) {
            // The expand frame runs 0..100; frame 50 gives width round(186 + 286*0.5) = 329.
            double factorExpansion = control.getExpandFrame() / 100.0;
            int width = (int) Math.round(NORMAL_SIZE.width() +
                (SIZES_WIDTH_DIFFERENCE * factorExpansion));
            int xOffset = getXOffset(control, width);
            // Both separators fit only once width reaches 220; below that just one separator is
            // taken away, e.g. width 186 gives 186 - 10 - 2 = 174.
            int activeWidth = (width >=
                    (2 * (BORDER_WIDTH + SEPARATOR_WIDTH)) +
                    EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH +
                    EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH) ?
                width - 2 * (BORDER_WIDTH + SEPARATOR_WIDTH) :
                width - 2 * BORDER_WIDTH - SEPARATOR_WIDTH;
            activeWidth = Math.min(activeWidth, EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH +
                    EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH);
            // The right part takes at most half, and the left part gets the remainder: 174 splits
            // 87/87, while 206 (the cap) splits 104/102.
            final int RIGHT_ACTIVE_PART_WIDTH = Math.min(activeWidth / 2,
                EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH);
            final int LEFT_ACTIVE_PART_WIDTH = activeWidth - RIGHT_ACTIVE_PART_WIDTH;
            // At width 329 this leaves 109 pixels for the slider strip; at frame 0 it is negative
            // and clamps to 0.
            int sliderWidth = width - 2 * (BORDER_WIDTH + SEPARATOR_WIDTH) -
                EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH - EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH;
            
            if (sliderWidth < 0) {
                sliderWidth = 0;
            }
            
            QPixmap leftBGImage = isLeftPartActive ? LEFT_BACKGROUND_IMAGE.getFrame(1) : LEFT_BACKGROUND_IMAGE.getFrame(0);
            painter.drawPixmap(xOffset, 0, leftBGImage);
            // Stretches the middle image from the end of the left cap to just past the first
            // separator.
            painter.drawPixmap(xOffset + leftBGImage.width(), 0, LEFT_ACTIVE_PART_WIDTH +
                SEPARATOR_WIDTH - leftBGImage.width() + BORDER_WIDTH,
                EXPANDED_SIZE.height(),
                (isLeftPartActive) ? MIDDLE_BACKGROUND_IMAGE.getFrame(1) : MIDDLE_BACKGROUND_IMAGE.getFrame(0));
            
            drawSeparator(painter, xOffset + BORDER_WIDTH + LEFT_ACTIVE_PART_WIDTH);
            
            int rightPartOffset = 0;
            // The slider strip and its second separator are drawn only while there is a gap
            // between the two buttons.
            if (sliderWidth > 0) {
                painter.drawPixmap(xOffset + BORDER_WIDTH + EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH +
                    SEPARATOR_WIDTH,
                    0,
                    sliderWidth + SEPARATOR_WIDTH,
                    EXPANDED_SIZE.height(),
                    MIDDLE_BACKGROUND_IMAGE.getFrame(0));
                
                updateSlider(control.getSlider(), factorExpansion, xOffset);
                
                drawSeparator(painter, xOffset + BORDER_WIDTH + EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH +
                    SEPARATOR_WIDTH + sliderWidth);
                
                // Shifts everything in the right half past the slider strip and its separator.
                rightPartOffset = sliderWidth + SEPARATOR_WIDTH;
            }
            
            QPixmap rightBGImage = isRightPartActive ? RIGHT_BACKGROUND_IMAGE.getFrame(1) : RIGHT_BACKGROUND_IMAGE.getFrame(0);
            // Starting width of the right middle strip; the loop below may widen it, and it never
            // shrinks.
            int rightBGImageWidth = RIGHT_ACTIVE_PART_WIDTH - rightBGImage.width() + BORDER_WIDTH;
            // stretch the right middle strip until it meets the right edge image
            while (BORDER_WIDTH + LEFT_ACTIVE_PART_WIDTH +
                    SEPARATOR_WIDTH +
                    rightPartOffset + rightBGImageWidth < width -
                        rightBGImage.width()) {
                rightBGImageWidth++;
            }
            painter.drawPixmap(xOffset + BORDER_WIDTH + LEFT_ACTIVE_PART_WIDTH +
                    SEPARATOR_WIDTH +
                    rightPartOffset,
                0,
                rightBGImageWidth,
                EXPANDED_SIZE.height(),
                (isRightPartActive) ? MIDDLE_BACKGROUND_IMAGE.getFrame(1) : MIDDLE_BACKGROUND_IMAGE.getFrame(0));
            // The right cap is pinned to the current right edge, so the strip before it must reach
            // that edge.
            painter.drawPixmap(xOffset + width - rightBGImage.width(),
                0,
                rightBGImage);
            
            // Grows from 0 when both parts are 87 to 1 when they are 104 and 102: (104 + 102 -
            // 174) / 32 = 1.
            double activePartExpansionFactor = (double) (LEFT_ACTIVE_PART_WIDTH +
                    RIGHT_ACTIVE_PART_WIDTH -
                    (2 * NORMAL_SIZE_ACTIVE_PART_SIZE.width())) /
                (double) (2 * ACTIVE_PART_SIZES_WIDTH_DIFF);
            // Buttons follow xOffset and rightPartOffset so they stay over their painted halves
            // while the width animates.
            final KPushButton stateIconButton = control.getStateIconButton();
            stateIconButton.setBounds(xOffset + BORDER_WIDTH,
                BORDER_WIDTH,
                LEFT_ACTIVE_PART_WIDTH,
                EXPANDED_SIZE_ACTIVE_PART_HEIGHT);
            stateIconButton.setInsets(getInsets(NORMAL_SIZE_STATE_ICON_INSETS,
                EXPANDED_SIZE_STATE_ICON_INSETS, activePartExpansionFactor));
            
            final KPushButton stateTextButton = control.getStateTextButton();
            stateTextButton.setBounds(xOffset + BORDER_WIDTH + LEFT_ACTIVE_PART_WIDTH +
                SEPARATOR_WIDTH + rightPartOffset,
                BORDER_WIDTH,
                RIGHT_ACTIVE_PART_WIDTH,
                EXPANDED_SIZE_ACTIVE_PART_HEIGHT);
            stateTextButton.setInsets(getInsets(NORMAL_SIZE_STATE_TEXT_INSETS, 
                EXPANDED_SIZE_STATE_TEXT_INSETS, activePartExpansionFactor));
        } else {
            // Collapsed layout uses fixed coordinates: left cap at 0, separator at 92, right half
            // from 94 and right cap at 186 minus its width.
            QPixmap leftBGImage = isLeftPartActive ? LEFT_BACKGROUND_IMAGE.getFrame(1) : LEFT_BACKGROUND_IMAGE.getFrame(0);
            painter.drawPixmap(0, 0, leftBGImage);
            painter.drawPixmap(leftBGImage.width(),
                0,
                BORDER_WIDTH + NORMAL_SIZE_ACTIVE_PART_SIZE.width() - leftBGImage.width() + SEPARATOR_WIDTH,
                NORMAL_SIZE.height(),
                (isLeftPartActive) ? MIDDLE_BACKGROUND_IMAGE.getFrame(1) : MIDDLE_BACKGROUND_IMAGE.getFrame(0));
            
            drawSeparator(painter, BORDER_WIDTH + NORMAL_SIZE_ACTIVE_PART_SIZE.width());
            
            QPixmap rightBGImage = isRightPartActive ? RIGHT_BACKGROUND_IMAGE.getFrame(1) : RIGHT_BACKGROUND_IMAGE.getFrame(0);
            painter.drawPixmap(BORDER_WIDTH + NORMAL_SIZE_ACTIVE_PART_SIZE.width() + SEPARATOR_WIDTH,
                0,
                BORDER_WIDTH + NORMAL_SIZE_ACTIVE_PART_SIZE.width() - rightBGImage.width(),
                NORMAL_SIZE.height(),
                (isRightPartActive) ? MIDDLE_BACKGROUND_IMAGE.getFrame(1) : MIDDLE_BACKGROUND_IMAGE.getFrame(0));
            painter.drawPixmap(NORMAL_SIZE.width() - rightBGImage.width(),
                0,
                rightBGImage);
            
            // Resets the buttons to the normal layout, undoing bounds and insets left by an
            // expanded paint.
            final KPushButton stateIconButton = control.getStateIconButton();
            stateIconButton.setBounds(BORDER_WIDTH,
                BORDER_WIDTH,
                NORMAL_SIZE_ACTIVE_PART_SIZE.width(),
                NORMAL_SIZE_ACTIVE_PART_SIZE.height());
            stateIconButton.setInsets(NORMAL_SIZE_STATE_ICON_INSETS);
            
            final KPushButton stateTextButton = control.getStateTextButton();
            stateTextButton.setBounds(BORDER_WIDTH + NORMAL_SIZE_ACTIVE_PART_SIZE.width() +
                SEPARATOR_WIDTH,
                BORDER_WIDTH,
                NORMAL_SIZE_ACTIVE_PART_SIZE.width(),
                NORMAL_SIZE_ACTIVE_PART_SIZE.height());
            stateTextButton.setInsets(NORMAL_SIZE_STATE_TEXT_INSETS); 
        }
    }
    
    /**
     * Gives the x shift of the painted content within the control for the current animated width.
     */
    private int getXOffset(KSliderControl control, int currentWidth) {
        final double initialX = control.getInitialX();
        final double parentWidth = control.getParent().getWidth();
        
        // A negative initial x draws from the control's left edge.
        if (initialX < 0) {
            return 0;
        }
        
        // If growing from the initial x would pass the parent's right edge, the content is
        // right-aligned in the control, e.g. control width 472 and current width 329 give 143.
        if (initialX + currentWidth > parentWidth) {
            return (int) (control.getWidth() - currentWidth);
        }
        
        // Otherwise the content keeps its left edge at the initial x, measured from the control's
        // current x.
        return (int) (initialX - control.getX());
    }
    
    /**
     * Draws the two-pixel separator as two one-pixel vertical lines in the two skin colours.
     */
    private void drawSeparator(QPainter painter, int xOffset) {
        // Antialiasing is turned off around the lines so each one stays on a single pixel column,
        // and it is turned back on only if it was on before.
        boolean isAntialiasing = 0 != (painter.renderHints().value() &
                QPainter.RenderHint.Antialiasing.value());
        if (isAntialiasing) {
            painter.setRenderHint(QPainter.RenderHint.Antialiasing, false);
        }
        
        painter.setPen(SEPARATOR_BG1);
        // Spans the normal active-part height, rows 5 to 74 inclusive (70 pixels), even in the
        // expanded layout.
        painter.drawLine(xOffset, BORDER_WIDTH,
            xOffset, BORDER_WIDTH + NORMAL_SIZE_ACTIVE_PART_SIZE.height() - 1);
        painter.setPen(SEPARATOR_BG2);
        // SEPARATOR_WIDTH / 2 is 1, so the second colour fills the column right after the first.
        painter.drawLine(xOffset + SEPARATOR_WIDTH / 2, BORDER_WIDTH,
            xOffset + SEPARATOR_WIDTH / 2, BORDER_WIDTH + NORMAL_SIZE_ACTIVE_PART_SIZE.height() - 1);
        
        if (isAntialiasing) {
            painter.setRenderHint(QPainter.RenderHint.Antialiasing, true);
        }
    }
    
    /**
     * Keeps top and bottom from normal and adds the scaled, rounded gap to left and right, e.g.
     * left 20 and 26 at factor 0.5 give 23, right 19 and 30 give 19 + round(5.5) = 25.
     */
    private static KInsets getInsets(KInsets normal, KInsets expanded, double factor) {
        return new KInsets(normal.top,
            (int) (normal.left + (Math.round(Math.abs(expanded.left - normal.left) * factor))),
            normal.bottom,
            (int) (normal.right + (Math.round(Math.abs(expanded.right - normal.right) * factor))));
    }
    
    /**
     * Called from paint only while the slider strip has a positive width.
     */
    private void updateSlider(KSlider slider, double factor, int xOffset) {
        // Recomputes the same unrounded width as paint, so the threshold check matches the painted
        // width.
        double width = SIZES_WIDTH_DIFFERENCE * factor + NORMAL_SIZE.width();
        if (width < MIN_WIDTH_TO_SHOW_SLIDER) {
            slider.setVisible(false);
        } else {
            // Width equals the strip width plus one thumb and one separator, reaching
            // SLIDER_MAX_WIDTH at factor 1.
            slider.setBounds(xOffset + BORDER_WIDTH + EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH - 
                SLIDER_THUMB_WIDTH / 2 + SLIDER_X_OFFSET,
                BORDER_WIDTH,
                width - 2 * (BORDER_WIDTH + SEPARATOR_WIDTH) -
                    EXPANDED_SIZE_LEFT_ACTIVE_PART_WIDTH - EXPANDED_SIZE_RIGHT_ACTIVE_PART_WIDTH +
                    SLIDER_THUMB_WIDTH + SEPARATOR_WIDTH,
                EXPANDED_SIZE_ACTIVE_PART_HEIGHT);
            slider.setVisible(true);
        }
    }
    
    /**
     * Press on any listened child: remembers it and repaints to show the highlight.
     */
    @Override
    public void risingEdge(KAction action) {
        activeComponent = action.getSource();
        control.repaint();
    }

    /**
     * A long press changes nothing; the highlight stays until the release.
     */
    @Override
    public void longPress(KAction action) {
    }

    /**
     * A long release clears the highlight the same way as a short one.
     */
    @Override
    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    @Override
    public void releasedShort(KAction action) {
        // Clearing the active component makes the next paint use frame 0 for both halves.
        activeComponent = null;
        control.repaint();
    }
}
