/*
 * Draws a media player control as a pill-shaped bubble split into a left sub-area, a main area and
 * a right sub-area, and gives the component the rectangle of each touch area. The constructor
 * loads the cap and strip images, whose frame 0 is normal and frame 1 selected, and the icons, and
 * it fixes all sizes for the 9-inch or the larger layout. installDefaults sets the bounds, area
 * and button rectangles. paint redraws the background and separators, then one of three content
 * sets, chosen by whether the volume view or the timeline view is open.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KMediaPlayerControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KMediaPlayerControlUI extends KComponentUI {
	
	public final QFont             FONT            = KSkinManager.getFont( "ControlFrame", "State Display Font" );
	public final QColor           FOREGROUND_INACTIVE = KSkinManager.getColor( "ControlFrame", "Foreground" );
	public final QColor           FOREGROUND_ACTIVE = KSkinManager.getColor( "ControlFrame", "State Display Color" );
	
	private final QPixmap             MIDDLE_RECT_BG   ;
	private final QPixmap             MIDDLE_RECT_BG_SELECTED   ;
	private final QPixmap             LEFT_SEMI_CIRCLE ;
	private final QPixmap             RIGHT_SEMI_CIRCLE ;
	
	private final QPixmap         LEFT_SEMI_CIRCLE_SELECTED ;
	private final QPixmap         RIGHT_SEMI_CIRCLE_SELECTED ;
	
	private final QColor SEPARATOR_BG1;
	private final QColor SEPARATOR_BG2;
	
	private final int BORDER_SIZE;
	
	private final int X;
	private final int Y;
	
	private final int BUBBLE_HEIGHT;
	private final int BUBBLE_WIDTH;
	
	private final int BOUNDS_HEIGHT;
	private final int BOUNDS_WIDTH;
	
	private final int              SUB_AREA_WIDTH  ;
	private final int 				 MAIN_AREA_WIDTH ;
	
	private final int TEXT_RIGHT_INSET;
	private final int TEXT_BOTTOM_INSET;

	private final int ICON_Y;
	private final int ICON_SUBAREA_HORIZONT_INSET;
	private final int ICON_PLAY_LEFT_INSET;
	private final int ICON_STOP_LEFT_INSET;
	private final int SLIDER_THUMB_WIDTH;
	
	private final int W_MIDDLE_RECT;

	private final int W_RIGHT_SEMI_CIRCLE;
	private final int W_LEFT_SEMI_CIRCLE;
	
	private final int ICON_SIZE;
	private final int RIGHT_ICON_X;
	private final int LEFT_ICON_X;
	
	private final KMultipartImage PLAY_ICON;
	private final KMultipartImage PAUSE_ICON;
	private final KMultipartImage STOP_ICON;
	private final KMultipartImage VOLUME_ICON;
	private final KMultipartImage VOLUME_MUTE_ICON;
	private final KMultipartImage CHECK_ICON;
	
	private final QRectF textBounds;
	
	public KMediaPlayerControlUI() {
		KMultipartImage left_512  = KSkinManager.getImage( "51", "007" );
		KMultipartImage middle_513 = KSkinManager.getImage( "51", "003" );
		KMultipartImage right_514 = KSkinManager.getImage( "51", "004" );
		
		MIDDLE_RECT_BG   = left_512.getFrame(0);
		MIDDLE_RECT_BG_SELECTED = left_512.getFrame(1);
		LEFT_SEMI_CIRCLE = middle_513.getFrame(0);
		LEFT_SEMI_CIRCLE_SELECTED = middle_513.getFrame(1);
		RIGHT_SEMI_CIRCLE = right_514.getFrame(0);
		RIGHT_SEMI_CIRCLE_SELECTED = right_514.getFrame(1);
		
		SEPARATOR_BG1   = KSkinManager.getColor( "Flyout", "Separator 1" );
		SEPARATOR_BG2   = KSkinManager.getColor( "Flyout", "Separator 2" );
		
		PLAY_ICON = KSkinManager.getImage( "06", "107" );
		PAUSE_ICON = KSkinManager.getImage( "06", "103" );
		STOP_ICON = KSkinManager.getImage( "06", "108" );
		VOLUME_ICON = KSkinManager.getImage( "06", "109" );
		CHECK_ICON = KSkinManager.getImage( "06", "110" );
		VOLUME_MUTE_ICON = KSkinManager.getImage( "06", "132" );
		
		ICON_SIZE = PLAY_ICON.getWidth();
		
		if( KUtils.is9Inch() ) {
			BORDER_SIZE = 4;
			
			X           = BORDER_SIZE;
			Y           = BORDER_SIZE;
			
			BUBBLE_WIDTH  = 355;
			BUBBLE_HEIGHT = 46;
			
			// The two sub-areas and the main area fill the bubble exactly: 82 + 191 + 82 = 355
			// here, and 116 + 244 + 116 = 476 in the other branch.
			SUB_AREA_WIDTH   = 82;
			MAIN_AREA_WIDTH  = 191;	
			
			TEXT_RIGHT_INSET = 22;
			TEXT_BOTTOM_INSET 	= 18;
			
			ICON_Y 				   = Y + 8;
			ICON_SUBAREA_HORIZONT_INSET = 26;
			ICON_PLAY_LEFT_INSET    = 40;
			ICON_STOP_LEFT_INSET    = 50;
			
			SLIDER_THUMB_WIDTH = 40;
			
			
		}
		else {
			BORDER_SIZE = 5;
			
			X           = BORDER_SIZE;
			Y           = BORDER_SIZE;
			
			BUBBLE_WIDTH  = 476;
			BUBBLE_HEIGHT = 70;
			
			SUB_AREA_WIDTH   = 116;
			MAIN_AREA_WIDTH  = 244;	
			
			TEXT_RIGHT_INSET = 30;
			TEXT_BOTTOM_INSET 	= 29;
			
			ICON_Y 				   = Y + 11;
			ICON_SUBAREA_HORIZONT_INSET = 34;
			ICON_PLAY_LEFT_INSET    = 37;
			ICON_STOP_LEFT_INSET    = 74;
			
			SLIDER_THUMB_WIDTH = 56;
		}
		
		BOUNDS_HEIGHT = BUBBLE_HEIGHT + BORDER_SIZE*2;
		BOUNDS_WIDTH  = BUBBLE_WIDTH  + BORDER_SIZE*2;
		
		W_LEFT_SEMI_CIRCLE = LEFT_SEMI_CIRCLE.width();
		W_RIGHT_SEMI_CIRCLE = RIGHT_SEMI_CIRCLE.width();
		
		// paint places the right cap at W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, which puts it flush
		// with the right edge of the bounds.
		W_MIDDLE_RECT = BOUNDS_WIDTH - W_LEFT_SEMI_CIRCLE - W_RIGHT_SEMI_CIRCLE;
		
		// The right icon ends ICON_SUBAREA_HORIZONT_INSET before the inner right border, mirroring
		// LEFT_ICON_X. On 9-inch, LEFT_ICON_X = 4 + 26 = 30 and RIGHT_ICON_X = 363 - 26 - 4 -
		// ICON_SIZE.
		RIGHT_ICON_X = BOUNDS_WIDTH - ICON_SUBAREA_HORIZONT_INSET - BORDER_SIZE - ICON_SIZE;
		LEFT_ICON_X   = X + ICON_SUBAREA_HORIZONT_INSET;
		
		QFontMetricsF fontMetrix = new QFontMetricsF( FONT );
		
		// On 9-inch the text box starts at x 4 and is 82 - 22 = 60 wide and 46 - 18 = 28 high, so
		// right-aligned time text ends 22 pixels before the left separator at x 86.
		textBounds = new QRectF( X, 
				 			 BORDER_SIZE + fontMetrix.descent() + 1, 
				 			 SUB_AREA_WIDTH - TEXT_RIGHT_INSET, 
				 			 BUBBLE_HEIGHT - TEXT_BOTTOM_INSET );
				
	}
		
	@Override
	public void installDefaults( KComponent component ) {
		final KMediaPlayerControl control =  (KMediaPlayerControl)component;
		
		((KScrollableComponent)control ).setBounds( 0, 0, BOUNDS_WIDTH, BOUNDS_HEIGHT );
		
		control.setLeftAreaBounds( new QRectF( X, Y, SUB_AREA_WIDTH, BUBBLE_HEIGHT ) );
		// The main area reaches half a slider thumb into each sub-area. On 9-inch, x = 4 + 82 - 20
		// = 66 and width = 191 + 40 = 231, so it overlaps the right area, which starts at 277, by
		// 20 pixels.
		control.setMainAreaBounds( new QRectF( X + SUB_AREA_WIDTH - SLIDER_THUMB_WIDTH/2, Y, MAIN_AREA_WIDTH + SLIDER_THUMB_WIDTH, BUBBLE_HEIGHT ) );
		control.setRightAreaBounds( new QRectF( X + SUB_AREA_WIDTH + MAIN_AREA_WIDTH, Y, SUB_AREA_WIDTH, BUBBLE_HEIGHT ) );
		
		// The local X shadows the field and marks the left separator. The halves use integer
		// division, so with 191 each half is 95 wide and one pixel at the right is left out.
		int X = this.X + SUB_AREA_WIDTH;
		control.setMainButton1Bounds( new QRectF( X, Y, MAIN_AREA_WIDTH/2, BUBBLE_HEIGHT ) );
		control.setMainButton2Bounds( new QRectF( X + MAIN_AREA_WIDTH/2, Y, MAIN_AREA_WIDTH/2, BUBBLE_HEIGHT ) );
	}
	
	@Override
	public void paint( QPainter painter, KComponent component ) {
		KMediaPlayerControl control =  (KMediaPlayerControl)component;

		// A left press is not highlighted while the timeline is open, but a right press is
		// highlighted in every mode.
		final boolean isLeftClick  = control.isMousePressed() && control.isLeftAreaClick() && !control.isTimelineOpened();
		final boolean isRightClick = control.isMousePressed() && control.isRightAreaClick();
		
		// On 9-inch, leftSeparatorX = 86 and rightButtonX = 4 + 355 - 82 = 277. Both button strips
		// are buttonsBgWidth = 86 - W_LEFT_SEMI_CIRCLE wide.
		final int leftSeparatorX = X + SUB_AREA_WIDTH;
		final int buttonsBgWidth = leftSeparatorX - W_LEFT_SEMI_CIRCLE;
		final int rightButtonX = X + BUBBLE_WIDTH - SUB_AREA_WIDTH;
		
		painter.setOpacity( 0.9 );
		painter.drawPixmap( 0, 0, isLeftClick ? LEFT_SEMI_CIRCLE_SELECTED : LEFT_SEMI_CIRCLE );
		painter.drawPixmap( W_LEFT_SEMI_CIRCLE, 0, buttonsBgWidth, BOUNDS_HEIGHT , isLeftClick ? MIDDLE_RECT_BG_SELECTED : MIDDLE_RECT_BG );
		// The main strip always uses the selected frame, whatever is pressed.
		painter.drawPixmap( leftSeparatorX, 0, rightButtonX - leftSeparatorX, BOUNDS_HEIGHT , MIDDLE_RECT_BG_SELECTED );
		// The right strip ends at rightButtonX + buttonsBgWidth, which meets the right cap exactly
		// when both caps have the same width.
		painter.drawPixmap( rightButtonX, 0, buttonsBgWidth, BOUNDS_HEIGHT , isRightClick? MIDDLE_RECT_BG_SELECTED : MIDDLE_RECT_BG );
		painter.drawPixmap( W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, 0, isRightClick ? RIGHT_SEMI_CIRCLE_SELECTED : RIGHT_SEMI_CIRCLE );
		
		// Each separator is two one-pixel lines spanning the bubble height: colour 1 just left of
		// the boundary and colour 2 on it.
		painter.setPen( SEPARATOR_BG1 );
		painter.drawLine( leftSeparatorX-1  , Y, leftSeparatorX-1, Y + BUBBLE_HEIGHT - 1 );
		painter.setPen( SEPARATOR_BG2 );
		painter.drawLine( leftSeparatorX  , Y, leftSeparatorX, Y + BUBBLE_HEIGHT -1 );
		
		painter.setPen( SEPARATOR_BG1 );
		painter.drawLine( rightButtonX-1, Y, rightButtonX-1, Y + BUBBLE_HEIGHT -1 );
		painter.setPen( SEPARATOR_BG2 );
		painter.drawLine( rightButtonX  , Y, rightButtonX, Y + BUBBLE_HEIGHT -1 );

		painter.setOpacity( 1.0 );
		
		// In the volume view, the left shows the volume or mute icon in frame 1, and the right
		// shows a check icon that switches to frame 1 once the slider has changed.
		if( control.isVolumeOpened() ) {
			if( control.isMute() ) painter.drawPixmap( LEFT_ICON_X, ICON_Y, VOLUME_MUTE_ICON.getFrame(1) );
			else painter.drawPixmap( LEFT_ICON_X, ICON_Y, VOLUME_ICON.getFrame(1) );
			
			painter.drawPixmap( RIGHT_ICON_X, ICON_Y, CHECK_ICON.getFrame( control.isSliderChanged() ? 1 : 0 ) );
		} else if( control.isTimelineOpened() ) {
			String timelineStr = control.getCurrentTimeText();
			
			painter.setFont( FONT );
			painter.setPen( isLeftClick ? FOREGROUND_ACTIVE : FOREGROUND_INACTIVE );	

			painter.drawText( textBounds, KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_RIGHT, timelineStr );
			
			painter.drawPixmap( RIGHT_ICON_X, ICON_Y, CHECK_ICON.getFrame( control.isSliderChanged() ? 1 : 0 ) );
		} else {
			String timelineStr = control.getCurrentTimeText();
			
			painter.setFont( FONT );
			painter.setPen( isLeftClick ? FOREGROUND_ACTIVE : FOREGROUND_INACTIVE );	

			painter.drawText( textBounds, KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_RIGHT, timelineStr );
			
			// Player state 4 swaps play for pause, and state 2 selects stop frame 0. The stop icon
			// sits ICON_SIZE + ICON_STOP_LEFT_INSET right of the play icon, which on 9-inch starts
			// at 86 + 40 = 126.
			final int state = control.getPlayerState();
			int playIconX = leftSeparatorX + ICON_PLAY_LEFT_INSET;
			if( state == 4 ) painter.drawPixmap( playIconX, ICON_Y, PAUSE_ICON.getFrame(1) );
			else painter.drawPixmap( playIconX, ICON_Y, PLAY_ICON.getFrame(1) );
			
			playIconX += ICON_SIZE + ICON_STOP_LEFT_INSET;
			painter.drawPixmap( playIconX, ICON_Y, STOP_ICON.getFrame( state == 2 ? 0 : 1 ) );
			
			// The right volume or mute icon switches to frame 1 while the right area is pressed.
			if( control.isMute() ) painter.drawPixmap( RIGHT_ICON_X, ICON_Y, VOLUME_MUTE_ICON.getFrame( isRightClick ? 1 : 0  ) );
			else painter.drawPixmap( RIGHT_ICON_X, ICON_Y, VOLUME_ICON.getFrame( isRightClick ? 1 : 0  ) );
		}
	}	
}
