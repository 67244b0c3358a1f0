/*
 * Draws a round or pill-shaped light-switch bubble from skin images, showing either an icon,
 * optionally cross-faded by the component's icon animation, or elided state text. The constructor
 * fixes every size for the screen variant chosen by KUtils.is9Inch() and loads the images.
 * installDefaults then gives the component the narrowest width and stores its text rectangle.
 * paint uses the component's current width to choose between a single circle and a stretched
 * three-part shape, then draws the icon or the text.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KLigthSwitch;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KLigthSwitchUI extends KComponentUI {

	private final QFont             FONT            = KSkinManager.getFont( "ControlFrame", "State Display Font" );
	private final QColor            FOREGROUND_ACTIVE = KSkinManager.getColor( "ControlFrame", "Headline Activated" );
	private final QColor            FOREGROUND_INACTIVE = KSkinManager.getColor( "ControlFrame", "State Display Color" );
	
	private final int BORDER_SIZE;
	
	private final int X;
	private final int Y;
	
	private final int BUBBLE_HEIGHT;
	private final int BUBBLE_WIDTH;
	
	private final int BOUNDS_HEIGHT;
	private final int BOUNDS_WIDTH;

	/**
	 * Outer widths for the assumed bubble widths, each widened by both borders: {54, 124, 151} on
	 * 9-inch and {80, 186, 256} otherwise. Entry 0 equals BOUNDS_WIDTH, which paint treats as the
	 * single-circle case.
	 */
	public final int[] ARR_BOUNDS_WIDTH;
	
	public final int TEXT_INSET;
	
	private final int TEXT_BASELINE;
	
	private final KMultipartImage                   CIRCLE          ;
	private final KMultipartImage                 MIDDLE_RECT_BG   ;
	private final KMultipartImage                 LEFT_SEMI_CIRCLE ;
	private final KMultipartImage                RIGHT_SEMI_CIRCLE ;
	
	public final QPixmap IMAGE_GLOW ;
	public final QPixmap    IMAGE_LIGHT_OFF ;
	public final QPixmap    IMAGE_LIGHT_ON  ;
	
	private final int              IMAGE_X         ;
	private final int              IMAGE_Y         ;
	
	private final int W_LEFT_SEMI_CIRCLE    ;
	private final int W_RIGHT_SEMI_CIRCLE   ;
	
 	public KLigthSwitchUI() {
		int[] arr_assumed_bubble_width = null;
		if( KUtils.is9Inch() ) {
			BORDER_SIZE = 4;
			X           = BORDER_SIZE;
			Y           = BORDER_SIZE;
			BUBBLE_HEIGHT = 46;
			BUBBLE_WIDTH  = 46;
			
			TEXT_INSET  = 8 + BORDER_SIZE;
			TEXT_BASELINE = 18;
			
			arr_assumed_bubble_width = new int[]{46, 116, 143};
		} else {
			BORDER_SIZE = 5;
			X           = BORDER_SIZE;
			Y           = BORDER_SIZE;
			BUBBLE_HEIGHT = 70;
			BUBBLE_WIDTH  = 70;
			
			TEXT_INSET  = 10 + BORDER_SIZE;
			TEXT_BASELINE = 29;
			
			arr_assumed_bubble_width = new int[]{70,176,246};
		}
		BOUNDS_HEIGHT = BUBBLE_HEIGHT + BORDER_SIZE*2;
		BOUNDS_WIDTH  = BUBBLE_WIDTH  + BORDER_SIZE*2;
		
		ARR_BOUNDS_WIDTH = new int[arr_assumed_bubble_width.length];
		for( int i = 0; i < ARR_BOUNDS_WIDTH.length; i++ ) 
			ARR_BOUNDS_WIDTH[i] = arr_assumed_bubble_width[i] + BORDER_SIZE + BORDER_SIZE;
		
		CIRCLE           = KSkinManager.getImage( "51", "001" );
		MIDDLE_RECT_BG   = KSkinManager.getImage( "51", "007" );
		LEFT_SEMI_CIRCLE = KSkinManager.getImage( "51", "003" );
		RIGHT_SEMI_CIRCLE= KSkinManager.getImage( "51", "004" );
		
		IMAGE_GLOW        = KSkinManager.getImage( "05", "005" ).getFrame( 0 );
		KMultipartImage	IMAGE_LIGHT = KSkinManager.getImage( "05", "001" );
		// Frame 0 of this image is kept as the on state and the last frame as the off state.
		IMAGE_LIGHT_OFF = IMAGE_LIGHT.getFrame( IMAGE_LIGHT.frameCount() - 1);
		IMAGE_LIGHT_ON  = IMAGE_LIGHT.getFrame( 0 );
		// Centres the icon in the bubble using the on frame's size. With a 30-pixel-wide frame on
		// 9-inch, IMAGE_X = 4 + (46 - 30) / 2 = 12; integer division drops a half pixel when the
		// difference is odd.
		IMAGE_X         = X + ( BUBBLE_WIDTH -  IMAGE_LIGHT_ON.width() )/2;
		IMAGE_Y         = Y + ( BUBBLE_HEIGHT - IMAGE_LIGHT_ON.height() )/2;
		
		W_RIGHT_SEMI_CIRCLE = RIGHT_SEMI_CIRCLE.getWidth();
		W_LEFT_SEMI_CIRCLE = LEFT_SEMI_CIRCLE.getWidth();
		
	}
	
	@Override
	public void installDefaults( KComponent component ) {
		component.setFont( FONT );
		// Starting at the narrowest width means paint takes the single-circle branch until another
		// width is set on the component.
		int width = ARR_BOUNDS_WIDTH[0];
		component.setBounds( 0, 0, width, BOUNDS_HEIGHT );
		
		int descentCorrection = 1;
		
		
		// The text rectangle is one line high and spans the width minus TEXT_INSET on both sides
		// (54 - 24 = 30 on 9-inch). Its top is chosen so that bottom-aligned text has its baseline
		// at BOUNDS_HEIGHT - BORDER_SIZE - TEXT_BASELINE + descentCorrection, e.g. 54 - 4 - 18 + 1
		// = 33.
		QFontMetricsF fontMetrics = component.getFontMetrics();
		( (KLigthSwitch)component ).setTextBounds( new QRectF( TEXT_INSET, 
															   BOUNDS_HEIGHT - BORDER_SIZE - TEXT_BASELINE - fontMetrics.height() + fontMetrics.descent() + descentCorrection, 
															   width - TEXT_INSET - TEXT_INSET, 
															   fontMetrics.height() ) );
		
	}
	
	@Override
	public void paint( QPainter painter, KComponent component ) {
		final KLigthSwitch aSwitch =  (KLigthSwitch)component;
		boolean isEnabled = component.isEnabled();
		if( isEnabled ) painter.setOpacity( 0.9 );
		else            painter.setOpacity( 0.5 );
		int width = (int) component.getWidth();
			
		int frameIndex = 0;
		// Frame 1 of each background image gives the pressed look and frame 0 the normal one.
		if( aSwitch.isMousePressed() ) frameIndex = 1;
		
		if( width == BOUNDS_WIDTH ) { // keine Erweiterung
			painter.drawPixmap(0, 0, CIRCLE.getFrame( frameIndex ) );
		} else {
			// The left cap, the middle strip stretched to width - W_LEFT_SEMI_CIRCLE -
			// W_RIGHT_SEMI_CIRCLE, and the right cap are drawn edge to edge, so any width wider
			// than the caps fills exactly.
			painter.drawPixmap(0, 0, LEFT_SEMI_CIRCLE.getFrame( frameIndex ) );
			
			final int widthMiddleRect = width - W_LEFT_SEMI_CIRCLE - W_RIGHT_SEMI_CIRCLE;
			painter.drawPixmap(W_LEFT_SEMI_CIRCLE, 0, widthMiddleRect, BOUNDS_HEIGHT , MIDDLE_RECT_BG.getFrame( frameIndex ) );
			
			painter.drawPixmap(W_LEFT_SEMI_CIRCLE + widthMiddleRect, 0, RIGHT_SEMI_CIRCLE.getFrame( frameIndex ) );
			

		}

		if( aSwitch.isIcon() ) {
			QPixmap switchIcon = aSwitch.getIcon();
			KIconAnimation iconAnimation = aSwitch.getIconAnimation();
			// While an opacity animation runs, opacity icon 0 replaces the normal icon as long as
			// opacity is above zero. Opacity icon 1 is then painted over the bounding rectangle,
			// offset by BORDER_SIZE, at opacity/100, so a value of 50 draws it half transparent.
			if( iconAnimation.isAnimatedIconOpacity() ) {
				final double opacity = iconAnimation.getIconOpacity();
				if( opacity > 0 ) painter.drawPixmap( IMAGE_X, IMAGE_Y, iconAnimation.getOpacityIcons()[0] );
				else if( switchIcon != null ) painter.drawPixmap( IMAGE_X, IMAGE_Y, switchIcon );
				
				if( opacity > 0 ) {
					painter.setOpacity( opacity/100D );
					final QRectF rect = ( (KComponent) aSwitch ).boundingRect();
					final int xx = (int)rect.x() + BORDER_SIZE;
					final int yy = (int)rect.y() + BORDER_SIZE;
					final int ww = (int)rect.width() - BORDER_SIZE;
					final int hh = (int)rect.height() - BORDER_SIZE;
					final QPixmap pp = iconAnimation.getOpacityIcons()[1];
					painter.drawPixmap( xx, yy, ww, hh, pp );
					KUtils.refQObject( pp );
					// After the overlay, drawing continues at full opacity rather than the 0.9 or
					// 0.5 set at the top.
					painter.setOpacity( 1.0 );
				}				
			} else if( switchIcon != null ) painter.drawPixmap( IMAGE_X, IMAGE_Y, switchIcon );
			KUtils.refQObject( switchIcon );
		} else {
			painter.setFont( FONT );
			// The text colour follows the switch's on state.
			painter.setPen( aSwitch.isStateOn() ? FOREGROUND_ACTIVE : FOREGROUND_INACTIVE );			
			QRectF tb = aSwitch.getTextBounds();
			painter.drawText(tb, KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_HCENTER, aSwitch.getElidedText() );
			KUtils.refQObject( tb );
		}
		if( isEnabled ) painter.setOpacity( 1.0 );		
	}	
}
