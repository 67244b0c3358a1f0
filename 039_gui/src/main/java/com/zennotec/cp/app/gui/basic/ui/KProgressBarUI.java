/*
 * Paints a KProgressBar as a slider without a thumb, either as a bar filled up to the current
 * value or as one highlighted segment for the current step. installDefaults stores the component,
 * calculateTrackRect sizes the track by style, and paintTrack picks the drawing path by type. Type
 * 0 computes an x split point for paintSliderArea; any other type passes the step value, mirrored
 * for right-to-left, to paintTrackPart. The mouse handlers have empty bodies, so this UI only
 * displays the value.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KProgressBar;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KBounds;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KProgressBarUI extends KSliderUI {

	/**
	 * Set in installDefaults; every painting method reads it, so installDefaults must run before
	 * painting.
	 */
	protected KProgressBar progressbar;

	/**
	 * Skin colours used only by the non-zero style in paintSliderArea, for the filled and empty
	 * parts.
	 */
	protected QColor filledColor = KSkinManager.getColor("ProgressBar", "Filled Slider Area");
	protected QColor emptyColor = KSkinManager.getColor("ProgressBar", "Empty Slider Area");

    @Override
	public void installDefaults(KComponent comp) {
		super.installDefaults(comp);
		progressbar = (KProgressBar) comp;
	}
	

	/**
	 * Thickness of the thin track used by the non-zero style: 3 when KUtils.is9Inch() is true,
	 * otherwise 4.
	 */
	private final int TRACK_HEIGHT = KUtils.is9Inch() ? 3 : 4;


    protected QPixmap fillImage;

	/**
	 * Protected method to calculate the bounds of the track
	 */
	@Override
    protected void calculateTrackRect() {

		// Style 0 fills the inset area; other styles centre a TRACK_HEIGHT strip vertically across
		// the full width from x 0.
		if(progressbar.getStyle() == 0) {
			trackRect = new KBounds(SLIDER_INSETS.left, SLIDER_INSETS.top,(int) Math.round(slider.getWidth() - SLIDER_INSETS.left - SLIDER_INSETS.right), (int) Math.round(slider.getHeight() - SLIDER_INSETS.top - SLIDER_INSETS.bottom));
		} else {
			// Example: height 20 with top and bottom insets of 4 gives h 12, so a 4-high track
			// sits at y 4 + (12 - 4) / 2 = 8.
			int h = (int)(slider.getHeight() - SLIDER_INSETS.top - SLIDER_INSETS.bottom);
			trackRect = new KBounds(0, SLIDER_INSETS.top + (h - TRACK_HEIGHT)/2 , (int) Math.round(slider.getWidth()), TRACK_HEIGHT);
		}
	}
	
	/**
	 * Left empty, so no thumb is drawn over the bar.
	 */
	@Override
	protected void paintThumb(QPainter painter) {		

	}
	
	
	/**
	 * Protected method to paint the area of the slider.
	 * 
	 * @param painter
	 *            QPainter
	 */
	@Override
	protected void paintTrack(QPainter painter) {

		int sliderXPos = 0;
		double sliderYPos = 0.0;
		
		// Type 0 maps the value onto the usable width. Example: min 0, max 200, value 50 and
		// usable width 100 give a filled length of 25.
		if(progressbar.getType() == 0) {
			double range = (((KSlider) progressbar).getMaximum() - ((KSlider) progressbar).getMinimum());
			double value = ((KSlider) progressbar).getValue();
			double filledLegth =((( ((value) - ((KSlider) progressbar).getMinimum())) / range) *  (trackRect.width - (SLIDER_AREA_INSETS.left + SLIDER_AREA_INSETS.right)));
			// Caps the length at the full usable width, so values above the maximum never draw
			// past the right inset.
			filledLegth = filledLegth > (trackRect.width - (SLIDER_AREA_INSETS.left + SLIDER_AREA_INSETS.right)) ? (trackRect.width - (SLIDER_AREA_INSETS.left + SLIDER_AREA_INSETS.right)) : filledLegth;
			sliderXPos = trackRect.x + SLIDER_AREA_INSETS.left + (int)Math.round(filledLegth);
		} else {
			sliderYPos = ((KSlider) progressbar).getValue();
			// In right-to-left layout the step is mirrored, so min maps to max and max to min.
			sliderYPos = ((KComponent)progressbar).isRTL()? ((KSlider) progressbar).getMaximum() + ((KSlider) progressbar).getMinimum() - sliderYPos  : sliderYPos;
		}

		// A disabled bar paints nothing on its track.
		if (progressbar.isEnabled()) {
			if(progressbar.getType() == 0){
				paintSliderArea(painter, sliderXPos);
			} else {
				paintTrackPart(painter, sliderYPos);
			}
		}
	}
	

	/**
	 * Paints the single track segment belonging to the given step.
	 */
	protected void paintTrackPart(QPainter painter, double value) {
		
		// Counts steps inclusively, so min 0 and max 4 give 5 equal segments.
		double range = ((KSlider) progressbar).getMaximum() - ((KSlider) progressbar).getMinimum() + 1;
		// Step position counted from 1 at the minimum.
		value = value - ((KSlider) progressbar).getMinimum() + 1;
		double filledWidth = ((trackRect.width -SLIDER_AREA_INSETS.left - SLIDER_AREA_INSETS.right) / range);
		
		if(progressbar.getStyle() == 0){
			// Steps in the left half are placed from the left inset and the others from the right
			// inset. Example: 5 steps over 100 px give segments 20 wide; step 3 falls in the right
			// half at right - 3 * 20, i.e. 40 px from the left.
			if(2 * value <= range) {
				painter.fillRect((int)(trackRect.x + SLIDER_AREA_INSETS.left + ((value - 1) * filledWidth)), trackRect.y + SLIDER_AREA_INSETS.top, (int)filledWidth, (trackRect.height - (SLIDER_AREA_INSETS.top + SLIDER_AREA_INSETS.bottom)), FILLED_SLIDER_AREA);
			} else {
				painter.fillRect((int)((trackRect.x + trackRect.width - SLIDER_AREA_INSETS.right) -
						((range - (value) + 1) * filledWidth)), trackRect.y + SLIDER_AREA_INSETS.top, (int)filledWidth, (trackRect.height - (SLIDER_AREA_INSETS.top + SLIDER_AREA_INSETS.bottom)), FILLED_SLIDER_AREA);
			}
		} else {
			if(2 * value <= range) {
				painter.drawPixmap((int)(trackRect.x + SLIDER_AREA_INSETS.left + ((value - 1) * filledWidth)), trackRect.y + SLIDER_AREA_INSETS.top, (int)filledWidth, (trackRect.height - (SLIDER_AREA_INSETS.top + SLIDER_AREA_INSETS.bottom)), fillImage);
			} else {
				painter.drawPixmap((int)((trackRect.x + trackRect.width - SLIDER_AREA_INSETS.right) -
						((range - (value) + 1) * filledWidth)), trackRect.y + SLIDER_AREA_INSETS.top, (int)filledWidth, (trackRect.height - (SLIDER_AREA_INSETS.top + SLIDER_AREA_INSETS.bottom)), fillImage);
			}
			KUtils.refQObject(fillImage);
		}	
	}
	
	/**
	 * Paints the filled and empty parts of the track, split at the given position.
	 * 
	 * @param painter
	 * @param xPos
	 */
	@Override
	protected void paintSliderArea(QPainter painter, int xPos) {

		// Style 0 keeps the inherited drawing; the other styles paint two rectangles split at
		// xPos.
		if(progressbar.getStyle() == 0)
			super.paintSliderArea(painter, xPos);
		else {
			int x = trackRect.x;
			int y = trackRect.y;
			int w = trackRect.width;
			int h = trackRect.height;
			// Right-to-left mirrors the split. Example: x 0, zero insets, width 100, xPos 30 gives
			// empty 0 to 70 and filled 70 to 100.
			if(((KComponent)progressbar).isRTL()) {

				painter.fillRect(x + SLIDER_AREA_INSETS.left + w - xPos - x - SLIDER_AREA_INSETS.left,
						y + SLIDER_AREA_INSETS.top,
						w - SLIDER_AREA_INSETS.left - SLIDER_AREA_INSETS.right - (w - xPos - x - SLIDER_AREA_INSETS.left),
						h - (SLIDER_AREA_INSETS.top + SLIDER_AREA_INSETS.bottom),
						filledColor);						

				painter.fillRect(x + SLIDER_AREA_INSETS.left,
						y + SLIDER_AREA_INSETS.top,
						w - xPos - x - SLIDER_AREA_INSETS.left,
						h - (SLIDER_AREA_INSETS.top + SLIDER_AREA_INSETS.bottom),
						emptyColor);					

			} else {
				// Left-to-right fills from the left inset up to xPos, then paints the rest as
				// empty.
				painter.fillRect(x + SLIDER_AREA_INSETS.left,
						y + SLIDER_AREA_INSETS.top,
						xPos - x - SLIDER_AREA_INSETS.left,
						h - (SLIDER_AREA_INSETS.top + SLIDER_AREA_INSETS.bottom),
						filledColor);
						
				painter.fillRect(x + SLIDER_AREA_INSETS.left + xPos - x - SLIDER_AREA_INSETS.left,
						y + SLIDER_AREA_INSETS.top,
						w - SLIDER_AREA_INSETS.left - SLIDER_AREA_INSETS.right - (xPos - x - SLIDER_AREA_INSETS.left),
						h - (SLIDER_AREA_INSETS.top + SLIDER_AREA_INSETS.bottom),
						emptyColor);					
			}
		}
	} 

    /**
     * Empty mouse handlers mean dragging, pressing or releasing causes no action here.
     */
    @Override
    public void mouseDragged( KMouseEvent e ) {}

    @Override
    public void mousePressed( KMouseEvent e ) {}
    
    @Override
    public void mouseReleased( KMouseEvent e ) {}
	
}
