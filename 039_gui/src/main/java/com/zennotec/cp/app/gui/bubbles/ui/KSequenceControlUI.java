/*
 * Draws a sequence control in two forms: a closed round bubble showing only a state icon, and an
 * expanded pill with the state icon on the left, a play/pause button on the right and optional
 * text in a strip behind them. The constructor picks pixel metrics by screen size, then
 * precomputes the text rectangle and the clip shapes for the saving-progress fill. installDefaults
 * pushes bounds, button rectangles, font and most icons onto the KSequenceControl, and paint reads
 * them back along with the control's live state on every call. paint also changes textBounds, the
 * saving rectangles and currentIcon in place, so their values carry over from one paint to the
 * next.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KSequenceControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetrics;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;

public class KSequenceControlUI extends KComponentUI {

	/**
	 * Used both for drawing the text and for measuring it in the constructor, so text placement
	 * follows this font's height and descent.
	 */
	protected final QFont FONT =
		KSkinManager.getFont("ControlFrame", "State Display Font");
	private final QColor FOREGROUND_ACTIVE =
		KSkinManager.getColor("ControlFrame", "State Display Color");
	private final QColor SAVING_BACKGOUND =
		KSkinManager.getColor("RoomView", "Saving Background");
	/**
	 * Frame 0 of each two-frame image is drawn in the normal state and frame 1 in the pressed or
	 * selected state.
	 */
	private final QPixmap CIRCLE =
		KSkinManager.getImage("51", "001").getFrame(0);
	private final QPixmap CIRCLE_SELECTED =
		KSkinManager.getImage("51", "001").getFrame(1);
 
 	private final QPixmap MIDDLE_RECT_BG = 
		KSkinManager.getImage("51", "007").getFrame(0);
 	private final QPixmap MIDDLE_RECT_BG_SELECTED = 
		KSkinManager.getImage("51", "007").getFrame(1);
 	private final QPixmap LEFT_SEMI_CIRCLE =
		KSkinManager.getImage("51", "003").getFrame(0);	
	private QPixmap LEFT_SEMI_CIRCLE_SELECTED =
		KSkinManager.getImage("51", "003").getFrame(1);	
	private final QPixmap RIGHT_SEMI_CIRCLE = 
		KSkinManager.getImage("51", "005").getFrame(0);
	private final QPixmap RIGHT_SEMI_CIRCLE_BORDER = 
		KSkinManager.getImage("51", "004").getFrame(0);
	private QPixmap RIGHT_SEMI_CIRCLE_SELECTED =
		KSkinManager.getImage("51", "005").getFrame(1);
	private QPixmap RIGHT_SEMI_CIRCLE_SELECTED_BORDER = 
		KSkinManager.getImage("51", "004").getFrame(1);
	/**
	 * Frame 1 is the strip drawn behind the text, and its width decides how far the strip slides
	 * out while expanding.
	 */
	private final QPixmap RIGHT_SEMI_CIRCLES =
		KSkinManager.getImage("51", "006").getFrame(1);
	    
	/**
	 * Frames are split by installDefaults: frame 1 is the play icon, frame 0 pause, and frame 2
	 * disabled pause.
	 */
	private final KMultipartImage SEQUENCE_PLAY_ICON =
		KSkinManager.getImage("05", "032");
	private final KMultipartImage SEQUENCE_STATE_ICON =
		KSkinManager.getImage("05", "030");
	/**
	 * Indexed by the control's current animation frame in getActivePausedIcon.
	 */
	private final KMultipartImage SEQUENCE_PAUSE_ICONS =
		KSkinManager.getImage("05", "031");
	public final KMultipartImage SEQUENCE_ANIM_ICON =
		KSkinManager.getImage("05", "033");
	private final QPixmap CONFIRMATION_ICON =
		KSkinManager.getImage("05", "101").getFrame(1);

	private final QColor SEPARATOR_BG1 =
		KSkinManager.getColor("Flyout", "Separator 1");
	private final QColor SEPARATOR_BG2 =
		KSkinManager.getColor("Flyout", "Separator 2");
	
	private final int BORDER_SIZE;
	private final int X, Y;
	private final int BUBBLE_HEIGHT;
	private final int BUBBLE_WIDTH_CLOSED;
	private final int BUBBLE_WIDTH_EXPANDED;
	/**
	 * Width of the expanded pill when no text strip is shown, which is two closed bubbles wide.
	 */
	private final int BUBBLE_WIDTH_EXPANDED2;
	private final int BOUNDS_HEIGHT;
	private final int BOUNDS_WIDTH_CLOSED;
	private final int BOUNDS_WIDTH_EXPANDED;
	private final int SEPARATOR_X;
	private final int ICONS_X_INSET;
	private final int ICONS_X;
	private final int ICONS_Y;
	private final int TEXT_RIGHT_INSET;
	private final int TEXT_BOTTOM_INSET;
	private final int TEXT_HEIGHT;
	private final int W_MIDDLE_RECT;
	private final int W_LEFT_SEMI_CIRCLE;
	private final int W_RIGHT_SEMI_CIRCLES;
	private final int SAVING_RECT_CLOSED;
	private final int SAVING_RECT_EXPANDED;
	private final int SAVING_RECT_EXPANDED2;
	
	private final QRectF textBounds;
	private final int textBoundsX;
	
	/**
	 * Kept between paints; paint leaves it unchanged while collapsing, so the last play/pause icon
	 * stays visible until the collapse ends.
	 */
	private QPixmap currentIcon;

	private QRectF savingRectClosed;  // clipped to circle
	private QPainterPath savingClipClosed;

	private QRectF savingRectExpanded;  // clipped to rounded rect
	private QPainterPath savingClipExpanded;
    
	private QRectF savingRectExpanded2;  // clipped to rounded rect
	private QPainterPath savingClipExpanded2;

    public KSequenceControlUI() {
        // The two branches differ only in sizes. On a 9-inch screen, BOUNDS_HEIGHT works out to 46
        // + 2*4 = 54, BOUNDS_WIDTH_CLOSED to 54 and BOUNDS_WIDTH_EXPANDED to 143 + 8 = 151.
        if (KUtils.is9Inch()) {
        	BORDER_SIZE = 4;
            X = BORDER_SIZE;
            Y = BORDER_SIZE;
        	BUBBLE_HEIGHT = 46;
        	BUBBLE_WIDTH_CLOSED = 46;
        	BUBBLE_WIDTH_EXPANDED = 143;
            SEPARATOR_X = X + 46;
        	ICONS_X_INSET = 8;
        	ICONS_X = X + ICONS_X_INSET;
        	ICONS_Y = Y + 8;
        	TEXT_RIGHT_INSET = 6;
        	TEXT_BOTTOM_INSET = 18;
        } else {
        	BORDER_SIZE = 5;
            X = BORDER_SIZE;
            Y = BORDER_SIZE;
        	BUBBLE_HEIGHT = 70;
        	BUBBLE_WIDTH_CLOSED = 70;
        	BUBBLE_WIDTH_EXPANDED = 212;
            SEPARATOR_X = X + 70;
        	ICONS_X_INSET = 11;
        	ICONS_X = X + ICONS_X_INSET;
        	ICONS_Y = Y + 11;
        	TEXT_RIGHT_INSET = 11;
        	TEXT_BOTTOM_INSET = 29;
        }
    	BOUNDS_HEIGHT = BUBBLE_HEIGHT + BORDER_SIZE * 2;
    	BOUNDS_WIDTH_CLOSED = BUBBLE_WIDTH_CLOSED + BORDER_SIZE * 2;
    	BOUNDS_WIDTH_EXPANDED = BUBBLE_WIDTH_EXPANDED + BORDER_SIZE * 2;
    	BUBBLE_WIDTH_EXPANDED2 = BUBBLE_WIDTH_CLOSED * 2;

    	W_LEFT_SEMI_CIRCLE = LEFT_SEMI_CIRCLE.width(); 
    	W_RIGHT_SEMI_CIRCLES = RIGHT_SEMI_CIRCLES.width();
    	// The middle rectangle is two pixels wider than a closed bubble, for example 48 on a
    	// 9-inch screen.
    	W_MIDDLE_RECT = BUBBLE_WIDTH_CLOSED + 2;
    	
    	QFontMetrics fMetrics = new QFontMetrics(FONT);
		TEXT_HEIGHT = fMetrics.height();
    	int descentCorrection = 1;
    	// This places the text rectangle's right edge TEXT_RIGHT_INSET inside the right border. On
    	// a 9-inch screen the left is 151 - 4 - 6 - 54 = 87, so the right edge is 87 + 54 = 141.
    	textBoundsX =
    		BOUNDS_WIDTH_EXPANDED - BORDER_SIZE - TEXT_RIGHT_INSET - BOUNDS_WIDTH_CLOSED;
    	// Bottom-aligned text sits with its baseline at the rectangle bottom minus the font
    	// descent. Adding descent + 1 here therefore puts the baseline at BOUNDS_HEIGHT -
    	// BORDER_SIZE - TEXT_BOTTOM_INSET + 1, which is 33 on a 9-inch screen.
    	textBounds = new QRectF(textBoundsX, 
        			BOUNDS_HEIGHT - BORDER_SIZE - TEXT_BOTTOM_INSET - TEXT_HEIGHT + fMetrics.descent() + descentCorrection,
        			BOUNDS_WIDTH_CLOSED, TEXT_HEIGHT);

		SAVING_RECT_CLOSED = BUBBLE_WIDTH_CLOSED + 1;
		// The fill rectangle starts one pixel up and left of the bubble and is one pixel larger,
		// so the progress fill covers the bubble's edge. paint only changes its width.
		savingRectClosed = new QRectF(X - 1, Y - 1,
    			SAVING_RECT_CLOSED, BUBBLE_HEIGHT + 1);
		savingClipClosed = new QPainterPath();
		savingClipClosed.addEllipse(savingRectClosed);

		SAVING_RECT_EXPANDED = BUBBLE_WIDTH_EXPANDED + 1;
		savingRectExpanded = new QRectF(X - 1, Y - 1,
    			SAVING_RECT_EXPANDED, BUBBLE_HEIGHT + 1);
		savingClipExpanded = new QPainterPath();
		// The radii are 40% of the width and 90% of the height, which rounds the ends of the
		// expanded pill.
		savingClipExpanded.addRoundedRect(savingRectExpanded, 
    			40, 90, Qt.SizeMode.RelativeSize);

		// Adding 2 covers the gap between the two button rectangles, so the fill spans both
		// buttons when no text strip is shown.
		SAVING_RECT_EXPANDED2 = BUBBLE_WIDTH_EXPANDED2 + 2;
		savingRectExpanded2 = new QRectF(X - 1, Y - 1,
    			SAVING_RECT_EXPANDED2, BUBBLE_HEIGHT + 1);
		savingClipExpanded2 = new QPainterPath();
		savingClipExpanded2.addRoundedRect(savingRectExpanded2, 
    			40, 90, Qt.SizeMode.RelativeSize);
    }

    public void installDefaults(KComponent c) {
        KSequenceControl scene = (KSequenceControl) c;
        scene.setFont(FONT);

        // The bounds are always the expanded size, even while the control paints as a closed
        // circle.
        scene.setBounds(0, 0, BOUNDS_WIDTH_EXPANDED, BOUNDS_HEIGHT);
        // The play/pause button rectangle starts two pixels after the state button, the same gap
        // W_MIDDLE_RECT adds.
        scene.setButtonsBounds(
			   new QRectF(X, Y, BUBBLE_WIDTH_CLOSED, BUBBLE_HEIGHT),
			   new QRectF(X + BUBBLE_WIDTH_CLOSED + 2, Y, 
					   BUBBLE_WIDTH_CLOSED, BUBBLE_HEIGHT));

        scene.setInactiveIcon(SEQUENCE_STATE_ICON.getFrame(2));
        scene.setPlayIcon(SEQUENCE_PLAY_ICON.getFrame(1));
        scene.setPauseIcon(SEQUENCE_PLAY_ICON.getFrame(0));
        scene.setPauseDisabledIcon(SEQUENCE_PLAY_ICON.getFrame(2));
        scene.setConfirmIcon(CONFIRMATION_ICON);
    }

    public void paint(QPainter painter, KComponent c) {
        KSequenceControl scene = (KSequenceControl) c;
        // State 2 counts as activated; paint then shows the pause icon on the button, and the play
        // icon otherwise.
        boolean isActivated = scene.getState() == 2;
        KIconAnimation anim = scene.getIconAnimation();
    	
        int expandWidth;
        
        if (scene.isExpanded()) {
    		// painting is done if transitioning from small bubble to large  (animating life bubble,
    		// inactive life bubble icon, and scene text) or 
    		// in large state (button, separator, animating life bubble, inactive/paused life
    		// bubble icon, scene text.
            double factorExpansion = scene.getExpandValue() / 100.;
            // The expand value runs to 100. Any factor below 1 means the strip is still sliding
            // out, and the text moves with it.
            boolean isExpanding = factorExpansion != 1.;
            boolean isCollapsing = scene.isCollapsing();
            boolean isShowTextFeedback = scene.isShowTextFeedback();
    		// button
           	if (isShowTextFeedback) {
                painter.setOpacity(0.90);
        		if (isExpanding) {
        			// This slice of the strip grows from W_LEFT_SEMI_CIRCLE pixels at factor 0 to
        			// the full strip at factor 1. The source x offset takes the strip's right end,
        			// so the strip appears to slide out from behind the button.
        			expandWidth = W_LEFT_SEMI_CIRCLE + 
        				(int) (factorExpansion * (W_RIGHT_SEMI_CIRCLES - W_LEFT_SEMI_CIRCLE));
                	painter.drawPixmap(W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, 0, RIGHT_SEMI_CIRCLES, 
                			W_RIGHT_SEMI_CIRCLES - expandWidth, 0, 
                			expandWidth, BOUNDS_HEIGHT);
        			expandWidth += W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT;
        		} else {
        			expandWidth = BOUNDS_WIDTH_EXPANDED;
        	    	painter.drawPixmap(W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, 0, RIGHT_SEMI_CIRCLES);
        		}
        		painter.setOpacity(1.0);
        		painter.setFont(FONT);
            	painter.setPen(FOREGROUND_ACTIVE);
            	// Keeps the text's right edge TEXT_RIGHT_INSET inside the visible strip end. When
            	// fully expanded this gives textBoundsX again, for example 151 - 4 - 6 - 54 = 87.
            	textBounds.moveLeft(expandWidth - BORDER_SIZE - TEXT_RIGHT_INSET - BOUNDS_WIDTH_CLOSED);
            	painter.drawText(textBounds, 
                		 KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_RIGHT,
            	         scene.getText());
            } 
        	// While expanding, the button keeps whatever opacity the painter already has; once
        	// fully expanded it is drawn at 90%.
        	if (!isExpanding) {
            	painter.setOpacity(0.90);
        	}
            // While pressed, the middle rectangle is drawn in two halves, and the half on the
            // pressed side uses the selected image. A state click highlights the left half, and
            // otherwise the right half and right cap are highlighted.
            if (scene.isMousePressed()) {
            	if (scene.isStateClick()) {
					painter.drawPixmap(0, 0, LEFT_SEMI_CIRCLE_SELECTED);
					painter.drawPixmap(W_LEFT_SEMI_CIRCLE, 0, W_MIDDLE_RECT/2, BOUNDS_HEIGHT, MIDDLE_RECT_BG_SELECTED);
					painter.drawPixmap(W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT / 2, 0, W_MIDDLE_RECT/2, BOUNDS_HEIGHT, MIDDLE_RECT_BG);
					// The bordered cap is used when no text strip lies behind the button.
					painter.drawPixmap(W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, 0, 
							isShowTextFeedback ? RIGHT_SEMI_CIRCLE : RIGHT_SEMI_CIRCLE_BORDER);
				} else {
					painter.drawPixmap(0, 0, LEFT_SEMI_CIRCLE);
					painter.drawPixmap(W_LEFT_SEMI_CIRCLE, 0, W_MIDDLE_RECT/2, BOUNDS_HEIGHT, MIDDLE_RECT_BG);
					painter.drawPixmap(W_LEFT_SEMI_CIRCLE+W_MIDDLE_RECT/2, 0, W_MIDDLE_RECT/2, BOUNDS_HEIGHT, MIDDLE_RECT_BG_SELECTED);
            		painter.drawPixmap(W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, 0, 
							isShowTextFeedback ? RIGHT_SEMI_CIRCLE_SELECTED : RIGHT_SEMI_CIRCLE_SELECTED_BORDER);
				}
            } else {
        		painter.drawPixmap(0, 0, LEFT_SEMI_CIRCLE);
        		painter.drawPixmap(W_LEFT_SEMI_CIRCLE, 0, W_MIDDLE_RECT, BOUNDS_HEIGHT, MIDDLE_RECT_BG);
        	    painter.drawPixmap(W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, 0,
        	    		isShowTextFeedback ? RIGHT_SEMI_CIRCLE : RIGHT_SEMI_CIRCLE_BORDER);
            }

        	// vertical separator
            painter.setPen(SEPARATOR_BG1);
            // Two lines in different colours side by side form the separator between the state
            // icon and the play/pause icon.
            painter.drawLine(SEPARATOR_X, Y,
            	    SEPARATOR_X, Y + BUBBLE_HEIGHT - 1);
            painter.setPen(SEPARATOR_BG2);
            painter.drawLine(SEPARATOR_X + 1, Y, 
            		SEPARATOR_X + 1, Y + BUBBLE_HEIGHT - 1);

            // life bubble
            painter.setOpacity(1.0);
            // The icon is chosen in this priority: saving, then confirmation, then a running
            // animation, then a disabled animation, then activated or collapsing, and last the
            // paused icon. A running animation paints itself and leaves stateIcon null.
            QPixmap stateIcon = null;
            if (scene.isSavingState()) {
				if (isShowTextFeedback) {
					if (KTest.DEBUG_PATH) {
						System.out.println("paint: " + this + " setClipPath(savingClipExpanded): QPainterPath@"
							+ savingClipExpanded.nativeId());
					}
	            	painter.setClipPath(savingClipExpanded);
	        		// Progress runs 0 to 100 and scales the fill width. On a 9-inch screen,
	        		// progress 50 gives 144 * 0.5 = 72 pixels, clipped to the pill shape.
	        		savingRectExpanded.setWidth(SAVING_RECT_EXPANDED * 
				    		(scene.getSavingProgress() / 100.0));
	        		painter.fillRect((int) savingRectExpanded.x(), (int) savingRectExpanded.y(), 
	        				(int) savingRectExpanded.width(), (int) savingRectExpanded.height(), 
	        				SAVING_BACKGOUND);
				} else {
					if (KTest.DEBUG_PATH) {
						System.out.println("paint: " + this + " setClipPath(savingClipExpanded2): QPainterPath@"
							+ savingClipExpanded2.nativeId());
					}
	            	painter.setClipPath(savingClipExpanded2);
	        		savingRectExpanded2.setWidth(SAVING_RECT_EXPANDED2 * 
					    		(scene.getSavingProgress() / 100.0));
					painter.fillRect((int) savingRectExpanded2.x(), (int) savingRectExpanded2.y(), 
								(int) savingRectExpanded2.width(), (int) savingRectExpanded2.height(), 
								SAVING_BACKGOUND);
				}
        		// Turning clipping off stops the state icon and button icon from being clipped to
        		// the fill shape.
        		painter.setClipping(false);
            	stateIcon = isActivated ? scene.getInactiveIcon() : getActivePausedIcon(scene);
            } else if (scene.isActiveConfirmation()) {
            	stateIcon = scene.getConfirmIcon();
            } else if (scene.getIconAnimation().isActive()) {
            	anim.paintMultipartIcon(painter, ICONS_X, ICONS_Y);
            } else if (scene.isDisabledIconAnimation()) {
            	if (isCollapsing) {
            		stateIcon = scene.getInactiveIcon(); 
            	} else {
            		stateIcon = isActivated ? scene.getActiveIcon() : getActivePausedIcon(scene);
            	}
            } else if (!(!isActivated && !isCollapsing)) {
            	stateIcon = scene.getInactiveIcon(); 
            } else {
            	stateIcon = getActivePausedIcon(scene);
            }
            if (stateIcon != null) {
        		painter.drawPixmap(ICONS_X, ICONS_Y, stateIcon);
            }

            // The pause icon falls back to its disabled form when pause is not enabled, while
            // saving, or while a confirmation is showing.
            if (!isCollapsing) {
                // Play / Pause button icon
                QPixmap pauseIcon = (scene.isPauseEnabled() && !scene.isSavingState() 
						&& !scene.isActiveConfirmation()) ? 
            		scene.getPauseIcon() : scene.getPauseDisabledIcon();
                currentIcon = isActivated ? pauseIcon : scene.getPlayIcon();
            }
            if (currentIcon != null) {
        		// The offset mirrors the left icon: the same inset, measured from two pixels past
        		// the separator.
        		painter.drawPixmap(SEPARATOR_X + 2 + ICONS_X_INSET, ICONS_Y, currentIcon);
        	}
        } else {
        	// When disabled, both the circle and its icon are drawn at 50% opacity; when enabled,
        	// the circle is at 90% and the icon at full opacity.
        	boolean isEnabled = ((QGraphicsItem) c).isEnabled();
        	if (isEnabled) {
            	painter.setOpacity(0.90);
        	} else {
        		painter.setOpacity(0.50);        		
        	}
        	painter.drawPixmap(0, 0, scene.isMousePressed() ? 
        			CIRCLE_SELECTED : CIRCLE);
        	if (isEnabled) {
            	painter.setOpacity(1.0);
        	} else {
        		painter.setOpacity(0.50);        		
        	}
        	QPixmap icon = null;
            if (scene.isSavingState()) {
				if (KTest.DEBUG_PATH) {
					System.out.println("paint: " + this + " setClipPath(savingClipClosed): QPainterPath@"
						+ savingClipClosed.nativeId());
				}
            	painter.setClipPath(savingClipClosed);
        		// The same progress scaling applies here. On a 9-inch screen, SAVING_RECT_CLOSED
        		// is 47, so progress 50 gives 23.5, which the int cast makes 23.
        		savingRectClosed.setWidth(SAVING_RECT_CLOSED * 
			    		(scene.getSavingProgress() / 100.0));
        		painter.fillRect((int) savingRectClosed.x(), (int) savingRectClosed.y(), 
        				(int) savingRectClosed.width(), (int) savingRectClosed.height(), 
        				SAVING_BACKGOUND);
        		painter.setClipping(false);
            	icon = scene.getInactiveIcon();
            } else if (scene.isActiveConfirmation()) {
            	icon = scene.getConfirmIcon();
            } else {
            	icon = scene.getInactiveIcon();
            }
        	if (icon != null) {
        		painter.drawPixmap(ICONS_X , ICONS_Y, icon);
        	}
        	// Only the disabled path leaves the opacity below 1.0, so only that path needs
        	// resetting.
        	if (!isEnabled) {
        		painter.setOpacity(1.0);
        	}
        }
    }

    /**
     * Prefers the paused icon the control already holds. Otherwise it takes the frame of the
     * skin's pause image that matches the current animation frame, but only when an inactive icon
     * is set. The result may be null, in which case paint draws nothing.
     */
    private QPixmap getActivePausedIcon(KSequenceControl sequenceControl) {
		QPixmap activePausedIcon = sequenceControl.getActivePausedIcon();
		if ((activePausedIcon == null) && (sequenceControl.getInactiveIcon() != null)) {
 	 		activePausedIcon = SEQUENCE_PAUSE_ICONS.getFrame(
 	 				sequenceControl.getCurrentIconAnimationFrame());
		}
		return activePausedIcon;
    }
}
