/*
 * Extends the no-feedback step switch delegate so the control also shows a value text inside a
 * wider bubble, coloured by whether the value counts as set. The constructor lets the parent load
 * skins and derive its geometry, then replaces both bubble widths and recomputes the derived
 * bounds from them. installDefaults adds a collapsed area and a text rectangle to the parent's hit
 * areas. The parent's paint calls paintExpandedRightCircle and paintCollapsed here, and both slide
 * the text rectangle horizontally before drawing the text bottom-right aligned.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.bubbles.KStepSwitchControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KStepSwitchFeedbackUI extends KStepSwitchNoFeedbackUI {
    /**
     * Text pen colours: the paint methods pick FOREGROUND_ACTIVE when the shown value counts as
     * set, otherwise FOREGROUND_INACTIVE.
     */
    private final QColor FOREGROUND_INACTIVE = KSkinManager.getColor ("ControlFrame", "Foreground");
    private final QColor FOREGROUND_ACTIVE = KSkinManager.getColor ("ControlFrame", "Headline Activated");
    private final QPixmap RIGHT_SEMI_CIRCLES;
    private final QPixmap RIGHT_SEMI_CIRCLE_NOBORDER;
    private final QPixmap RIGHT_SEMI_CIRCLE_NOBORDER2;

    public KStepSwitchFeedbackUI(boolean plusMinusIcons) {
        super (plusMinusIcons);
        // Frame 1 of this image fills the collapsed bubble after the left cap, and frame 0 is
        // drawn at the expanded bubble's right end. Frame 1 of image 006 is the right cap whose
        // width replaces W_RIGHT_SEMI_CIRCLES.
        KMultipartImage rightNoBorder = KSkinManager.getImage ("51", "005");
        RIGHT_SEMI_CIRCLE_NOBORDER = rightNoBorder.getFrame (1);
        RIGHT_SEMI_CIRCLE_NOBORDER2 = rightNoBorder.getFrame (0);
        RIGHT_SEMI_CIRCLES = KSkinManager.getImage ("51", "006").getFrame (1);
        
        //============ADJUST SIZES IF 9 INCH MODE IS DETECTED==============//  
        if (KUtils.is9Inch()){
            // Adjust expanded background
            BUBBLE_CLOSED_WIDTH = 95;
            // The closed bubble is wider than the parent's, which leaves room right of the thumb
            // where the text rectangle is placed.
            BUBBLE_EXPANDED_WIDTH = 165;
        }
        else {
            // Adjust expanded background
            BUBBLE_CLOSED_WIDTH = 140;
            BUBBLE_EXPANDED_WIDTH = 246;
        }
        //=================================================================//
            
        BOUNDS_HEIGHT = BUBBLE_HEIGHT + BORDER_SIZE * 2;
        BOUNDS_EXPANDED_WIDTH = BUBBLE_EXPANDED_WIDTH + BORDER_SIZE * 2;
        BOUNDS_CLOSED_WIDTH = BUBBLE_CLOSED_WIDTH + BORDER_SIZE * 2;

        EXPANSION_WIDTH = BOUNDS_EXPANDED_WIDTH - BOUNDS_CLOSED_WIDTH;

        X_BOUNDS = EXPANSION_WIDTH / 2;
        X = BORDER_SIZE + X_BOUNDS;
        Y = BORDER_SIZE;
        THUMB_POSITION_X = X - SHADOW_SIZE;

        // From here on, the parent's paint and this class's move range use the wider right cap's
        // width.
        W_RIGHT_SEMI_CIRCLES = RIGHT_SEMI_CIRCLES.width();
    }

    public void installDefaults (KComponent component) {
        component.setFont (FONT);

        // The text rectangle's right edge sits BORDER_SIZE plus the control's text inset inside
        // the collapsed area's right end, for example 53+150-5-inset-70 = 128-inset. Its bottom
        // lands at 80-5-29+1 = 47 plus the font descent.
        KStepSwitchControl bubble = (KStepSwitchControl) component;

        // The control spans the full expanded width. The collapsed area (53..203 in the trace) is
        // centred in it, and the minus area ends where the thumb starts. The thumb may move from 0
        // to the width minus the right cap, the shadow and half the thumb.
        bubble.setBounds (
                0.0,
                0.0,
                BOUNDS_EXPANDED_WIDTH,
                BOUNDS_HEIGHT
                );
        
        // Minus invisible area
        bubble.setMinusBounds (
                new QRectF (
                        0,
                        0,
                        THUMB_POSITION_X,
                        BOUNDS_HEIGHT
                ));

        // Thumb visible 
        bubble.setThumbBounds (
                new QRectF (
                        THUMB_POSITION_X,
                        Y - SHADOW_SIZE,
                        THUMB_SIZE + BORDER_SIZE,
                        THUMB_SIZE
                    ));
        
        // Plus invisible area
        bubble.setPlusBounds (
                new QRectF (                    
                        THUMB_POSITION_X + THUMB_SIZE + BORDER_SIZE,
                        0,
                        THUMB_POSITION_X,
                        BOUNDS_HEIGHT
                ));
        
        // Collapsed invisible area
        bubble.setCollapsedBounds (
                new QRectF (
                        X_BOUNDS,
                        0,
                        BOUNDS_CLOSED_WIDTH,
                        BOUNDS_HEIGHT
                ));
        
        // Text 
        bubble.setTextBounds (
                new QRectF (
                    X_BOUNDS + BOUNDS_CLOSED_WIDTH - BORDER_SIZE - bubble.getTextRightInset() - TEXT_WIDTH,
                                    BOUNDS_HEIGHT - BORDER_SIZE - TEXT_INSET_BASELINE - bubble.getFontMetrics().height() + bubble.getFontMetrics().descent() + 1,
                    TEXT_WIDTH,
                    bubble.getFontMetrics().height()
                ));

        // Continue the valid move range of the thumb
        bubble.setMoveRange (new int [] { 
            BORDER_SIZE - SHADOW_SIZE, 
            (
                    BOUNDS_EXPANDED_WIDTH - W_RIGHT_SEMI_CIRCLES - SHADOW_SIZE - THUMB_SIZE / 2
                ) });

        // Install the icon for which the value can be decremented.

        bubble.setMinusIcon (LEFT_ICON);
        
        // Install the icon for which the value can be incremented.

        bubble.setPlusIcon (RIGHT_ICON);
    }

    /**
     * middleBgX + middleBgWidth equals rightCirclesX, so frame 0 of image 005 and the right cap
     * both start where the stretched middle strip ends.
     */
    protected void paintExpandedRightCircle (QPainter painter, KStepSwitchControl bubble, int rightCirclesX, int middleBgX, int middleBgWidth) {
        painter.drawPixmap (middleBgX + middleBgWidth, 0, RIGHT_SEMI_CIRCLE_NOBORDER2.width(), RIGHT_SEMI_CIRCLE_NOBORDER2.height(), RIGHT_SEMI_CIRCLE_NOBORDER2);
        painter.drawPixmap (rightCirclesX, 0, RIGHT_SEMI_CIRCLES);
        
        // Label text inside bubble.
        painter.setFont (FONT);
        // Any value above the minimum, for example 1 with a minimum of 0, uses the active colour.
        // The collapsed view tests activation and the toggle-off value instead.
        painter.setPen (bubble.getValue() > bubble.getMinimum() ? FOREGROUND_ACTIVE : FOREGROUND_INACTIVE);

        QRectF textBounds = bubble.getTextBounds();
        // Only x changes. The right edge follows the animated right cap, keeping the same inset
        // from the cap's end as in the collapsed layout.
        textBounds.moveLeft(rightCirclesX + W_RIGHT_SEMI_CIRCLES - BORDER_SIZE - bubble.getTextRightInset() - TEXT_WIDTH);
        
        
        int xx = (int) textBounds.x();
        int yy = (int) textBounds.y();
        int ww = (int) textBounds.width();
        int hh = (int) textBounds.height();
        painter.drawText (
                xx,yy,ww,hh,
                KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_RIGHT,
                bubble.getText());
    }

    /**
     * The switch will get positioned within the bounds set by this paint
     * method.
     */
    protected void paintCollapsed (QPainter painter, KStepSwitchControl bubble, QRectF thumbBounds) {
        // Collapsed face: the selected left cap at X_BOUNDS, frame 1 of image 005 right after it,
        // and the right cap ending exactly at X_BOUNDS + BOUNDS_CLOSED_WIDTH.
        painter.drawPixmap (X_BOUNDS, 0, LEFT_SEMI_CIRCLE_SELECTED);
        painter.drawPixmap (X_BOUNDS + W_LEFT_SEMI_CIRCLE, 0, RIGHT_SEMI_CIRCLE_NOBORDER);
        painter.drawPixmap (X_BOUNDS + BOUNDS_CLOSED_WIDTH - W_RIGHT_SEMI_CIRCLES, 0, RIGHT_SEMI_CIRCLES);
        
        // Drops any drag offset, so this thumb and the icon that paint draws over it sit at the
        // rest position.
        thumbBounds.moveLeft(THUMB_POSITION_X);
        
        // Thumb is only drawn while pressed.
        if (bubble.isMousePressed()) {
            int xx = (int) thumbBounds.x();
            int yy = (int) thumbBounds.y();
            painter.drawPixmap(xx, yy, THUMB_CIRCLE_SELECTED); 
        }

        painter.setFont (FONT);
        // Active colour only when the control reports its value as activated and above the
        // toggle-off value.
        painter.setPen (bubble.isValueActivated() && bubble.getValue() > bubble.getToggleOffValue()
            ? FOREGROUND_ACTIVE
            : FOREGROUND_INACTIVE
        );
        
        QRectF textBounds = bubble.getTextBounds();
        // Same x formula as in installDefaults, which is 128 minus the text inset in the
        // non-9-inch trace.
        textBounds.moveLeft(X_BOUNDS + BOUNDS_CLOSED_WIDTH - BORDER_SIZE - bubble.getTextRightInset() - TEXT_WIDTH);
        
        int tbX = (int) textBounds.x();
        int tbY = (int) textBounds.y();
        int tbW = (int) textBounds.width();
        int tbH = (int) textBounds.height();
        
        painter.drawText (
                tbX,tbY,tbW,tbH,
                KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_RIGHT,
                bubble.getText());
    }
}
