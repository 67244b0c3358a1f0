/*
 * Draws a step switch control: a round thumb which, while the control is expanded, sits in a
 * pill-shaped bubble with a decrement icon on one side and an increment icon on the other, plus an
 * optional, possibly animated, icon on the thumb. The constructor loads skin pixmaps, picks one of
 * two size sets from KUtils.is9Inch and derives the layout offsets from them. A subclass
 * constructor may then overwrite the non-final fields. installDefaults hands the resulting hit
 * areas, move range and icons to the control. On each paint the control's state is read, and the
 * right end and the collapsed look are delegated to two overridable methods.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KStepSwitchControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;

public class KStepSwitchNoFeedbackUI extends KComponentUI {
    protected final QFont FONT = KSkinManager.getFont ("ControlFrame", "State Display Font");
    /**
     * Painter opacities: 0.9 for an enabled bubble and 0.5 for a disabled one, with 1.0 restored
     * at the end of paint.
     */
    protected static final double BACKGROUND_OPACITY = 0.9;
    protected static final double DISABLED_OPACITY = 0.5;
    protected static final double DISABLED_ICON_OPACITY = 0.5;
    protected static final double FULL_OPACITY = 1.0;

    /**
     * Ring added on each side of the bubble to get its outer bounds; BOUNDS = BUBBLE + 2 *
     * BORDER_SIZE.
     */
    public final int BORDER_SIZE;
    protected final int SHADOW_SIZE;
    protected final int BUBBLE_HEIGHT;
    public final int THUMB_SIZE;

    /**
     * Not final, so a subclass constructor can recompute them after changing the bubble widths.
     */
    protected int X; 
    protected int Y;
    protected int X_BOUNDS;
    protected int BUBBLE_CLOSED_WIDTH;
    protected int BUBBLE_EXPANDED_WIDTH;
    
    /**
     * Rest x of the thumb's left edge. paint compares the thumb's current left against it to tell
     * a drag towards the left side from one towards the right.
     */
    public int THUMB_POSITION_X;
    protected int THUMB_POSITION_Y;

    protected int BOUNDS_HEIGHT;
    protected int BOUNDS_EXPANDED_WIDTH;
    protected int BOUNDS_CLOSED_WIDTH;
    protected int EXPANSION_WIDTH;


    /**
     * Skin pixmaps from group 51, where frame 0 and frame 1 of the same image form each normal and
     * selected pair.
     */
    protected final QPixmap MIDDLE_RECT_BG = KSkinManager.getImage ("51", "007").getFrame (0);
    protected final QPixmap CIRCLE = KSkinManager.getImage ("51", "001").getFrame (0);
    protected final QPixmap CIRCLE_SELECTED = KSkinManager.getImage ("51", "001").getFrame (1);
    protected final QPixmap THUMB_CIRCLE = KSkinManager.getImage ("51", "002").getFrame (0);
    protected final QPixmap THUMB_CIRCLE_SELECTED = KSkinManager.getImage ("51", "002").getFrame (1);
    protected final QPixmap LEFT_SEMI_CIRCLE = KSkinManager.getImage ("51", "003").getFrame (0);
    protected final QPixmap LEFT_SEMI_CIRCLE_SELECTED = KSkinManager.getImage ("51", "003").getFrame (1);
    protected final QPixmap RIGHT_SEMI_CIRCLE = KSkinManager.getImage ("51", "004").getFrame (0);
    protected final QPixmap RIGHT_SEMI_CIRCLE_SELECTED = KSkinManager.getImage ("51", "004").getFrame (1);
    /**
     * Chosen by the constructor's plusMinusIcons flag between two pairs of skin icons.
     */
    protected final KMultipartImage LEFT_ICON;
    protected final KMultipartImage RIGHT_ICON;
    public final QPixmap IMAGE_GLOW;
    public final QPixmap IMAGE_LIGHT_OFF;
    public final QPixmap IMAGE_LIGHT_ON;
    protected final int LEFT_ICON_XOFFSET;
    protected final int LEFT_ICON_YOFFSET;
    protected final int RIGHT_ICON_XOFFSET;
    

    /**
     * Widths cached from the pixmaps in the constructor so the layout math does not query them
     * again.
     */
    protected final int W_THUMB_CIRCLE;
    protected final int W_LEFT_SEMI_CIRCLE;
    protected final int W_RIGHT_SEMI_CIRCLE;
    protected int W_RIGHT_SEMI_CIRCLES; //Subclasses may use a different width


    public final int TEXT_INSET_RIGHT_TIME;
    public final int TEXT_INSET_RIGHT_PERCENTS;
    public final int TEXT_INSET_RIGHT_STEP;
    public final int TEXT_INSET_BASELINE ;
    public final int TEXT_WIDTH;

    public final KMultipartImage IMAGE_FAN; 
    public final KMultipartImage IMAGE_BLIND;
    
    /**
     * Offset applied to both x and y of the thumb icon, relative to the thumb's top-left.
     */
    protected final int IMAGE_INSET;

    public KStepSwitchNoFeedbackUI(boolean plusMinusIcons) {
        // The two sets of widths, heights and offsets are exclusive: 46 px bubbles and thumbs on
        // 9-inch screens, 70 px otherwise.
        if (plusMinusIcons == true) {
            LEFT_ICON = KSkinManager.getImage ("05", "051");
            RIGHT_ICON = KSkinManager.getImage ("05", "050");
        }
        else {
            LEFT_ICON = KSkinManager.getImage ("05", "053");
            RIGHT_ICON = KSkinManager.getImage ("05", "052");
        }

        IMAGE_FAN = KSkinManager.getImage("05", "080");
        IMAGE_BLIND = KSkinManager.getImage("05", "021");
        IMAGE_GLOW = KSkinManager.getImage("05", "005").getFrame(0);
        KMultipartImage IMAGE_LIGHT = KSkinManager.getImage ("05", "001");
        // The last frame serves as the off image and frame 0 as the on image, so the image must
        // have at least one frame.
        IMAGE_LIGHT_OFF = IMAGE_LIGHT.getFrame(IMAGE_LIGHT.frameCount() - 1);
        IMAGE_LIGHT_ON = IMAGE_LIGHT.getFrame(0);
            
        //============ADJUST SIZES IF 9 INCH MODE IS DETECTED==============//  
        if (KUtils.is9Inch()){
            // Adjust shadow
            BORDER_SIZE = 4;
            SHADOW_SIZE = 4;
            // Adjust expanded background
            BUBBLE_HEIGHT = 46;
            BUBBLE_CLOSED_WIDTH = 46;
            BUBBLE_EXPANDED_WIDTH = 116;
            // Adjust minus icon
            LEFT_ICON_XOFFSET = BORDER_SIZE + 5;
            LEFT_ICON_YOFFSET = BORDER_SIZE + 8;
            // Adjust thumb circle
            THUMB_SIZE = 46;
            // Adjust plus icon (depends on thumb circle size)
            RIGHT_ICON_XOFFSET = BORDER_SIZE + 5 + LEFT_ICON.getWidth() + THUMB_SIZE;
            // Adjust text
            TEXT_INSET_RIGHT_TIME = 6;
            TEXT_INSET_RIGHT_PERCENTS = 8;
            TEXT_INSET_RIGHT_STEP = 8;
            TEXT_INSET_BASELINE = 18;
            TEXT_WIDTH = 40;
        }
        else {
            // Adjust shadow
            BORDER_SIZE = 5;
            SHADOW_SIZE = 5;
            // Adjust expanded background
            BUBBLE_HEIGHT = 70;
            BUBBLE_CLOSED_WIDTH = 70;
            BUBBLE_EXPANDED_WIDTH = 176;
            // Adjust minus icon
            LEFT_ICON_XOFFSET = BORDER_SIZE + 5;
            LEFT_ICON_YOFFSET = BORDER_SIZE + 11;
            // Adjust thumb circle
            THUMB_SIZE = 70;
            // Adjust plus icon (depends on thumb circle size)
            RIGHT_ICON_XOFFSET = BORDER_SIZE + 5 + LEFT_ICON.getWidth() + THUMB_SIZE;
            // Adjust text
            TEXT_INSET_RIGHT_TIME = 9;
            TEXT_INSET_RIGHT_PERCENTS = 11;
            TEXT_INSET_RIGHT_STEP = 9;
            TEXT_INSET_BASELINE = 29;
            TEXT_WIDTH = 70;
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
        THUMB_POSITION_Y = Y - SHADOW_SIZE;
        
        // Field initialisers have already loaded these pixmaps by the time the constructor body
        // runs.
        W_THUMB_CIRCLE = THUMB_CIRCLE.width();
        W_LEFT_SEMI_CIRCLE = LEFT_SEMI_CIRCLE.width();
        W_RIGHT_SEMI_CIRCLE = RIGHT_SEMI_CIRCLE.width();
        W_RIGHT_SEMI_CIRCLES = W_RIGHT_SEMI_CIRCLE;

        // Centres an icon as wide as the fan image inside the thumb circle. For example, a 70 px
        // circle and a 50 px icon give 10.
        IMAGE_INSET = (W_THUMB_CIRCLE - IMAGE_FAN.getWidth()) / 2;
    }

    public void installDefaults (KComponent component) {
        component.setFont (FONT);

        KStepSwitchControl bubble = (KStepSwitchControl) component;

        // Non-9-inch hit areas: minus 0..53, thumb from 53 with width 75 (THUMB_SIZE +
        // BORDER_SIZE) and height 70, and plus from 128 with width 53, ending at 181 inside 186.
        // The thumb range starts at 0 (BORDER_SIZE - SHADOW_SIZE) and ends at 186 minus the right
        // cap, 5 and 35.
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
                        THUMB_POSITION_Y,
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

        // Continue the valid move range of the thumb
        bubble.setMoveRange (new int [] { 
            BORDER_SIZE - SHADOW_SIZE, 
            (
                    BOUNDS_EXPANDED_WIDTH - W_RIGHT_SEMI_CIRCLE - SHADOW_SIZE - THUMB_SIZE / 2
                ) });


        // Install the icon for which the value can be decremented.

        bubble.setMinusIcon (LEFT_ICON);
        
        // Install the icon for which the value can be incremented.

        bubble.setPlusIcon (RIGHT_ICON);
    }

    /**
     * The switch will just get positioned within the bounds set by this paint
     * method.
     */
    public void paint (QPainter painter, KComponent component) 
    {
        KStepSwitchControl bubble = (KStepSwitchControl) component;

        // Moved in place below to snap or reset the thumb, and the thumb icon drawn at the end
        // follows its final position.
        QRectF thumbBounds = bubble.getThumbBounds(); // the actual visible bounds for the thumb

        boolean isEnabled = bubble.isEnabled();
        
        if (isEnabled)
            painter.setOpacity (BACKGROUND_OPACITY);
        else
            painter.setOpacity (DISABLED_OPACITY);

        if (bubble.isExpanded())
        {
            //Expansion factor between 1 (fully contracted) and 0 (fully expanded)
            double factorExpansion = 1.0 - (bubble.getExpandWidth() / 100.0);
            // EXPANSION_WIDTH/2 is integer-divided first. With getExpandWidth 50 in the non-9-inch
            // trace, the factor is 0.5 and xBounds = (int)(53*0.5) = 26, so the bubble starts 26
            // px from the left and ends 26 px before the right edge.
            int xBounds = (int)((EXPANSION_WIDTH / 2) * factorExpansion);
            
            int rightCirclesX = BOUNDS_EXPANDED_WIDTH - W_RIGHT_SEMI_CIRCLES - xBounds; //rightmost circle(s)
            int middleBgX = xBounds + W_LEFT_SEMI_CIRCLE; //Rect in the middle of the two partial circles
            // Exactly the gap between the left cap's end and the right cap's start, so the
            // stretched strip joins both caps at every expansion step.
            int middleBgWidth = rightCirclesX - middleBgX;
            
            boolean isRTL = bubble.isRTL();
            boolean activeLeft = false;
            boolean activeRight = false;
    
            activeLeft = bubble.isLeftClick();
            activeRight = bubble.isRightClick();
            
            //A thumb pulled left or right activates the icon on that side while pressed;
            //after release it snaps back to the end position once moved far enough.
            double thumbPos = thumbBounds.left();           
            // Thumb left of rest: while it is pressed the left icon shows active. After release it
            // jumps to xBounds if the last drag reached that far, otherwise it stays.
            if (thumbPos < THUMB_POSITION_X){
                if (((KAbstractSwitch)bubble).isMousePressed() == true)
                    activeLeft = true;
                else if (bubble.getLastMovedPosition() <= xBounds) //Snap back to start position
                    thumbBounds.moveLeft(xBounds);
            }
            else if (thumbPos > THUMB_POSITION_X){
                // Mirror case: after release the thumb snaps so its left is rightCirclesX -
                // THUMB_SIZE/2 - BORDER_SIZE, but only once the last drag reached rightCirclesX -
                // THUMB_SIZE/2.
                if (((KAbstractSwitch)bubble).isMousePressed() == true)
                    activeRight = true;
                else if (bubble.getLastMovedPosition() >= (rightCirclesX - THUMB_SIZE / 2)){ //Snap back to end position
                    thumbBounds.moveLeft(rightCirclesX - THUMB_SIZE / 2 - BORDER_SIZE);
                }
            }
            else {
                thumbBounds.moveLeft(THUMB_POSITION_X);
            }
            
            // Left side of switch
            painter.drawPixmap (xBounds, 0, LEFT_SEMI_CIRCLE);
            // Stretched to middleBgWidth by BOUNDS_HEIGHT whatever the pixmap's own size.
            painter.drawPixmap (middleBgX, 0, middleBgWidth, BOUNDS_HEIGHT, MIDDLE_RECT_BG);
            
            // Right side of switch, may be overridden by subclasses
            paintExpandedRightCircle (painter, bubble, rightCirclesX, middleBgX, middleBgWidth);

            // Draw in minus icon, the left icon when RTL==false
            KMultipartImage leftImage;
            
            // In RTL the sides swap, so the left side shows the plus icon and asks
            // canUpdateValue(+1). Frame 2 is drawn when the value cannot move that way, frame 1
            // while that side is active, and frame 0 otherwise.
            leftImage = isRTL == true ? bubble.getPlusIcon() : bubble.getMinusIcon();
            if (leftImage != null) {
                QPixmap leftIcon;
                leftIcon =
                    !bubble.canUpdateValue (isRTL ? 1 : -1)
                    ? (leftImage.getFrame (2))
                    : (activeLeft == false
                        ? leftImage.getFrame (0)
                        : leftImage.getFrame (1)
                    );
    
                // Shifts right with xBounds, keeping a fixed offset from the left cap as the
                // bubble animates.
                painter.drawPixmap (xBounds + LEFT_ICON_XOFFSET, LEFT_ICON_YOFFSET, leftIcon);
            }
            
            // Draw in plus icon, the right icon when RTL==false
            KMultipartImage rightImage;
            
            rightImage = isRTL == true ? bubble.getMinusIcon() : bubble.getPlusIcon();
            if (rightImage != null) {
                QPixmap rightIcon;
                rightIcon =
                    !bubble.canUpdateValue (isRTL ? -1 : 1)
                    ? (rightImage.getFrame (2))
                    : (activeRight == false
                            ? rightImage.getFrame (0)
                            : rightImage.getFrame (1)
                    );
    
                // Mirror of the left icon: it shifts left by xBounds, and both icons share
                // LEFT_ICON_YOFFSET.
                painter.drawPixmap (-xBounds + RIGHT_ICON_XOFFSET, LEFT_ICON_YOFFSET, rightIcon);
            }

            // Draw thumb circle.

            int tbX = (int) thumbBounds.x();
            int tbY = (int) thumbBounds.y();
            // Selected only while pressed with neither side active. A drag onto an icon shows the
            // plain thumb.
            painter.drawPixmap (
                tbX,
                tbY,
                ((KAbstractSwitch) bubble).isMousePressed() == false || activeLeft == true || activeRight == true
                    ? THUMB_CIRCLE
                    : THUMB_CIRCLE_SELECTED);
        }
        else
        {
            // Collapsed button display

            paintCollapsed (painter, bubble, thumbBounds);
        }

        // Icon on top of the thumb, possibly animated.

        QRectF tb = thumbBounds;
        // Uses the thumb position after any snapping above or the reset in paintCollapsed.
        int iconPosX = (int)tb.x() + IMAGE_INSET;
        int iconPosY = (int)tb.y() + IMAGE_INSET;
        QPixmap icon = bubble.getIcon();

        KIconAnimation iconAnimation = bubble.getIconAnimation();
        
        // Three cases: a multipart animation, whose static icon is shown while inactive; an
        // opacity cross-fade; or only the static icon.
        if (iconAnimation.isAnimatedIconMultiparts())
        {
            if (iconAnimation.isActive() == true)
                iconAnimation.paintMultipartIcon (painter, iconPosX, iconPosY);
            else if (icon != null)
                painter.drawPixmap (iconPosX, iconPosY, icon);
        }
        else if (iconAnimation.isAnimatedIconOpacity())
        {
            double opacity = iconAnimation.getIconOpacity();
            // With a positive fade value the first opacity icon replaces the static icon as the
            // base layer.
            if (opacity > 0)
            {
                painter.drawPixmap (iconPosX, iconPosY, iconAnimation.getOpacityIcons() [0]);
            }
            else
            {
                if (icon != null)
                    painter.drawPixmap (iconPosX, iconPosY, icon);
            }

            if (opacity > 0)
            {
                // The value is a percentage, so 40 gives painter opacity 0.4. The overlay is
                // clipped to the ellipse inscribed in the icon bounds and stretched to fill them.
                painter.setOpacity (opacity / 100.0);
                QPainterPath circleClip = new QPainterPath();
                QRectF iconBounds = iconAnimation.getIconBounds();
                circleClip.addEllipse (iconBounds);
                painter.setClipPath (circleClip);

                QRectF iconRect = iconAnimation.getIconBounds();
                int irX = (int) iconRect.x();
                int irY = (int) iconRect.y();
                int irW = (int) iconRect.width();
                int irH = (int) iconRect.height();
                
                painter.drawPixmap (
                        irX, irY, irW, irH,
                    iconAnimation.getOpacityIcons() [1]
                );
                // Restores full opacity after the overlay, not the 0.9 or 0.5 set at the start.
                painter.setOpacity (FULL_OPACITY);
                
                if (KTest.DEBUG_PATH)
                {
                    long handle;
                    handle = circleClip.nativeId();
                    long handle2 = iconRect.nativeId();
                    long handle3 = iconBounds.nativeId();
                    if (KTest.DEBUG_PATH)
                        System.out.println ("paint: +" + this + " refs: circleClip=QPainterPath@" + handle + ", iconRect=QRect@" + handle2 + ", iconBounds=QRectF@" + handle3);
                }    
                // Hands the temporary Qt objects created for the overlay to KUtils.refQObject.
                KUtils.refQObject(circleClip);                    
                KUtils.refQObject(iconRect);
                KUtils.refQObject(iconBounds);
            }
        }
        else
        {
            if (icon != null)
                painter.drawPixmap (iconPosX, iconPosY, icon);
        }

        KUtils.refQObject(thumbBounds);
        // Resets opacity so the painter is not left at 0.9 or 0.5 for later painting.
        painter.setOpacity (1.0);
    }

    protected void paintExpandedRightCircle (QPainter painter, KStepSwitchControl bubble, int rightCirclesX, int middleBgX, int middleBgWidth)
    {
        // The base class ignores bubble and the middle-strip arguments, which the feedback
        // subclass uses.
        painter.drawPixmap (rightCirclesX, 0, RIGHT_SEMI_CIRCLE);
    }
    
    
    /**
     * The switch will get positioned within the bounds set by this paint
     * method.
     */
    protected void paintCollapsed (QPainter painter, KStepSwitchControl bubble, QRectF thumbBounds) {
        // The collapsed view ignores any drag: the thumb rectangle goes back to its rest x, and
        // paint then draws the thumb icon there.
        thumbBounds.moveLeft(THUMB_POSITION_X);
        
        // Collapsed circle, selected while pressed.
        int xx = (int) thumbBounds.x();
        int yy = (int) thumbBounds.y();
        // A single full circle, selected while pressed.
        painter.drawPixmap (xx,yy,((KAbstractSwitch)bubble).isMousePressed() == true ? CIRCLE_SELECTED : CIRCLE);
    }
}
