/*
 * Draws a horizontal slider and turns mouse input into value changes. Each paint rebuilds the
 * track rectangle from the component size and places the thumb so its centre sits at the value's
 * pixel offset. It then draws the optional function line, the fill, the tick separators and the
 * thumb. The mouse handlers and the repeating scroll timer share filledLength, the pixel offset of
 * the thumb centre from the track's left edge. Dragging snaps that offset to whole extents, and
 * each timer tick or the release turns it back into a value; a press beside the thumb steps the
 * value by one extent and keeps stepping until the thumb centre reaches the pressed x.
 * Right-to-left sliders mirror values so that the minimum sits at the right end.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KMouseMotionListener;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KBounds;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 * Slider Qt specific UI implementation class
 */
public class KSliderUI extends KComponentUI implements KMouseListener, KMouseMotionListener {

    /**
     * Interval in milliseconds for the scroll timer while dragging, or once block scrolling has
     * caught up with the pointer; otherwise block scrolling uses the slider's step time.
     */
    protected static int DRAG_TIMER_DELAY = 50;
    protected final QColor SEPARATOR_LEFT = KSkinManager.getColor("ControlFrame", "Separator 1");
    protected final QColor SEPARATOR_RIGHT = KSkinManager.getColor("ControlFrame", "Separator 2");
    protected final QColor FUNCTION_LINE_ON_TOP = KSkinManager.getColor("Slider", "Function Line Enabled Top");
    protected final QColor FUNCTION_LINE_ON_BOTTOM = KSkinManager.getColor("Slider", "Function Line Enabled Bottom");
    protected final QColor FUNCTION_LINE_OFF_TOP = KSkinManager.getColor("Slider", "Function Line Disabled Top");
    protected final QColor FUNCTION_LINE_OFF_BOTTOM = KSkinManager.getColor("Slider", "Function Line Disabled Bottom");
    protected final QColor FILLED_SLIDER_AREA = KSkinManager.getColor("Slider", "Filled Slider Area");

    /**
     * Frame 1 is drawn for an activated slider and frame 0 otherwise, and the thumb size used for
     * all thumb layout comes from frame 1.
     */
    protected final QPixmap SLIDER_HANDLE_ACT = KSkinManager.getImage("03", "006").getFrame(1);
    protected final QPixmap SLIDER_HANDLE_DEACT = KSkinManager.getImage("03", "006").getFrame(0);
    protected final int SLIDER_HANDLE_WIDTH = SLIDER_HANDLE_ACT.width();
    protected final int SLIDER_HANDLE_HEIGHT = SLIDER_HANDLE_ACT.height();
    /**
     * Insets in which actual slider is rendered (it is reduced by thumb width from left and right)
     */
    protected final KInsets SLIDER_AREA_INSETS = new KInsets(0, 0, 0, 0);
    /**
     * Slider's insets
     */
    protected final KInsets SLIDER_INSETS = new KInsets(1, SLIDER_HANDLE_WIDTH / 2, 1, SLIDER_HANDLE_WIDTH / 2);

    protected final static boolean debug = false; // enable debug
    protected KSlider slider;
    protected KBounds trackRect;
    protected KBounds thumbRect;
    private boolean isDragging;
    /**
     * Pixel offset of the thumb centre from the track's left edge in screen direction; press, drag
     * and block scrolling write it, and calculateValue reads it back.
     */
    private double filledLength;
    /**
     * Usable track width in pixels, refreshed on every paint; every pixel-to-value conversion
     * divides by it.
     */
    private int length;
    private int currentMouseX, currentMouseY;
    /**
     * +1 when the press was right of the thumb centre and -1 otherwise; each later timer tick
     * reuses it.
     */
    private int direction;
    /**
     * Cleared on release so that the next timer tick stops the timer.
     */
    private boolean isMousePressed;
    private QTimer scrollTimer;

    @Override
    public void installDefaults(KComponent component) {
    	this.slider = (KSlider)component;
            
	// Starting thumb position at the track start, centred vertically; paint recomputes it from the
	// value.
	thumbRect = new KBounds(SLIDER_AREA_INSETS.left + SLIDER_INSETS.left, (int)Math.round((component.getHeight() - SLIDER_HANDLE_HEIGHT) / 2.0), SLIDER_HANDLE_WIDTH, SLIDER_HANDLE_HEIGHT);
            
        scrollTimer = new QTimer();
        scrollTimer.setInterval(DRAG_TIMER_DELAY);
        // The timer is created once here and started by presses, and its interval switches between
        // the step time and DRAG_TIMER_DELAY.
        scrollTimer.timeout.connect(this, "timeout()");
    }

    @Override
    public void paint(QPainter painter, KComponent component) {
        // The track is rebuilt first because the length and the thumb position are both derived
        // from it, and the component may have been resized.
        calculateTrackRect();
        length = trackRect.width - (SLIDER_AREA_INSETS.left + SLIDER_AREA_INSETS.right);
        updateThumbBounds();
        paintTrack(painter);
        paintThumb(painter);
    }

    /**
     * Calculate values of trackRect
     */
    protected void calculateTrackRect() {
        // Half a thumb width on each side keeps the centred thumb inside the component at the
        // minimum and maximum; for example, a 200 by 30 component with a 20-pixel thumb gives a
        // track at x 10, y 1, 180 wide and 28 high.
        trackRect = new KBounds(SLIDER_INSETS.left, SLIDER_INSETS.top,
                                (int)Math.round(slider.getWidth() - SLIDER_INSETS.left - SLIDER_INSETS.right),
                                (int)Math.round(slider.getHeight() - SLIDER_INSETS.top - SLIDER_INSETS.bottom));
    }

    /**
     * Paint slider`s track panel without thumb
     * @param painter QPainter
     */
    protected void paintTrack(QPainter painter) {
        // The thumb centre splits the track into its filled and unfilled parts.
        int separator = thumbRect.x + SLIDER_HANDLE_WIDTH / 2;
        if (!slider.isHiddenFunctionLine()) {
            paintFunctionLine(painter);
        }
        paintSliderArea(painter, separator);
        paintSeparators(painter);
    }

    protected void paintFunctionLine(QPainter painter) {
        painter.setPen(slider.isEnabled() ? FUNCTION_LINE_ON_TOP : FUNCTION_LINE_OFF_TOP);
        // A zero-height rectangle draws as a one-pixel line, so the top and bottom colours take
        // the track's first two rows.
        painter.drawRect(trackRect.x, trackRect.y, trackRect.width - 1, 0);//QLINE
        painter.setPen(slider.isEnabled() ? FUNCTION_LINE_ON_BOTTOM : FUNCTION_LINE_OFF_BOTTOM);
        painter.drawRect(trackRect.x, trackRect.y + 1, trackRect.width - 1, 0);//QLINE
    }

    /**
     * Paint slider` thumb panel
     * @param painter QPainter
     */
    protected void paintThumb(QPainter painter) {
        // A disabled slider shows no thumb at all.
        if (slider.isEnabled()) {
            QPixmap handle = slider.isActivated() ? SLIDER_HANDLE_ACT : SLIDER_HANDLE_DEACT;
            painter.drawPixmap(thumbRect.x, (int)Math.round((slider.getHeight() - SLIDER_HANDLE_HEIGHT) / 2.0), handle);
            KUtils.refQObject(handle);
        }
    }

    /**
     * Paint slider` separators
     * @param painter QPainter
     */
    protected void paintSeparators(QPainter painter) {
        int separatedParts = slider.getSeparatedParts();
        // A value of -1 means no separators are drawn.
        if (separatedParts != -1) {
            // With 4 parts on a 180-wide track starting at x 10 the step is 45, so left-to-right
            // ticks fall at 55, 100, 145 and 190 (the right end gets a tick and the left end does
            // not); right-to-left runs i from 0 to 3 and draws at 10, 55, 100 and 145.
            double betweenXStep = (double)trackRect.width / (double)separatedParts;
            int begin = 1, end = separatedParts + 1;
            if (slider.isRTL()) {
                begin = 0;
                end = separatedParts;
            }
            for (int i = begin; i < end; i++) {
                int x = (int) Math.round(
                        SLIDER_AREA_INSETS.left + trackRect.x
                                + i * betweenXStep);
                int yStart = SLIDER_AREA_INSETS.top + trackRect.y + 2;
                
                painter.setPen(SEPARATOR_LEFT);
                // Each tick is a 10-pixel pair of lines in two colours, starting two pixels below
                // the track top.
                painter.drawLine(x, yStart, x, yStart + 10);//QLINE
                painter.setPen(SEPARATOR_RIGHT);
                painter.drawLine(x+1, yStart, x+1, yStart + 10);//QLINE
            }
        }
    }

    /**
     * Paint slider`s colored area
     * @param painter QPainter
     * @param separator separator value
     */
    protected void paintSliderArea(QPainter painter, int separator) {
        if (!slider.isEnabled()) {
            return;
        }
        boolean leftSide = false;
        // When the thumb centre lies beyond the track's right end, the right-hand fill width is
        // forced to 0.
        if (separator > trackRect.x + trackRect.width - SLIDER_AREA_INSETS.right) {
            leftSide = true;
        }
        
        int width = separator - trackRect.x - SLIDER_AREA_INSETS.left;
        // Leaves the two function-line rows unpainted when that line is shown.
        int yOffset = slider.isHiddenFunctionLine() ? 0 : 2;
        QBrush filledAreaBrush = slider.getFilledAreaBrush();
        if(filledAreaBrush == null){
        	filledAreaBrush = new QBrush(FILLED_SLIDER_AREA);
        }
        // Left-to-right fills from the track start to the thumb centre, and right-to-left fills
        // from the thumb centre to the track end, matching the mirrored value.
        if (width > 0 && !slider.isRTL()) {
            painter.fillRect(SLIDER_AREA_INSETS.left + trackRect.x, trackRect.y + yOffset, width, trackRect.height - yOffset, filledAreaBrush);
        }
        width = leftSide ? 0 : trackRect.x + trackRect.width - SLIDER_AREA_INSETS.right - separator; 
        if (width > 0 && slider.isRTL()) {
        	painter.fillRect(separator, trackRect.y + yOffset, width, trackRect.height - yOffset,filledAreaBrush);
        }
    }

    private synchronized void updateThumbBounds() {
        double max = slider.getMaximum();
        double min = slider.getMinimum();
        double range = max - min;
        double value = slider.getValue();
        // Right-to-left mirrors the value inside the range so that the minimum maps to the right
        // end.
        value = slider.isRTL() ? max + min - value : value;

        double width = trackRect.width - (SLIDER_AREA_INSETS.left + SLIDER_AREA_INSETS.right);
        // Example: range 0 to 100, value 25 and width 180 give 45 pixels, so thumbX is 10 + 45 -
        // 10 = 45 and the thumb centre sits at 55. A result past the width is capped to the width.
        double filledLegth = ((value - min) / range) * width;
        filledLegth = filledLegth > width ? width : filledLegth;
        int thumbX = trackRect.x + SLIDER_AREA_INSETS.left;

        if (SLIDER_HANDLE_ACT != null) {
            thumbX = trackRect.x + SLIDER_AREA_INSETS.left
                    + (int) Math.round(filledLegth) - SLIDER_HANDLE_WIDTH / 2;
        }

        thumbRect.x = thumbX;
        thumbRect.y = (int)Math.round((slider.getHeight() - SLIDER_HANDLE_HEIGHT) / 2.0);
    }

    protected void debug(String debug) {
        System.out.println(debug);
    }
   
    /**
     * Snaps filledLength to the nearest whole multiple of the extent in pixels, so a drag lands on
     * extent steps. A position within half a pixel of the track end is returned unchanged, which
     * keeps the maximum reachable, and a zero extent counts as one pixel.
     */
    private double calculateFilledLength() {
        if (Math.abs(filledLength - length) < 0.5) {
            return filledLength;
        }
        double extent = slider.getExtent();
        extent = (extent * length
                / (slider.getMaximum() - slider.getMinimum()));
        int count = -1;
        double filled = filledLength;

        if (extent == 0.0) {
            extent = 1;
        }

        // count ends as the number of whole extents below filledLength: 100 pixels with a 30-pixel
        // extent gives count 3, remainder 10 and result 90, while 110 leaves a remainder of 20,
        // which is more than half an extent, and gives 120.
        while (filled > 0.0) {
            filled -= extent;
            count++;
        }

        filled = filledLength - (count * extent);

        if (2.0 * filled > extent) {
            return (count + 1) * extent;
        }

        return count * extent;
    }
   
    /**
     * A drag commits its final snapped position as the value before the flag is cleared; the
     * short-release event fires either way, and the timer always stops.
     */
    public void mouseReleased(KMouseEvent e) {
    	isMousePressed = false;
        if (isDragging) {
            double value = calculateValue();
            slider.setValue(value);
            isDragging = false;
        }
        slider.fireReleasedShortEvent();
        scrollTimer.stop();
    }

    public void mousePressed(KMouseEvent e) {
    	isMousePressed = true;
    	// The interval is set before the enabled check, so block scrolling repeats at the slider's
    	// step time unless the press lands on the thumb.
    	scrollTimer.setInterval(slider.getStepTime());
    	if (!slider.isEnabled()) {
            return;
        }
        currentMouseX = e.x;
        currentMouseY = e.y;
        double value = slider.getValue();
        value = slider.isRTL() ? slider.getMaximum() + slider.getMinimum() - value : value;
        
        // Converts the current value to a pixel offset, so block scrolling starts from the real
        // position and a press on the thumb released without moving commits the same value.
        filledLength = ((value - slider.getMinimum()) * length / (slider.getMaximum() - slider.getMinimum()));

        if (thumbRect.contains(currentMouseX, currentMouseY)) {
	    	isDragging = true;
	        scrollTimer.setInterval(DRAG_TIMER_DELAY);
	        scrollTimer.start();
	    } else {
	    	isDragging = false;
	        // A press right of the thumb centre steps up in screen direction, and a press left of
	        // it steps down.
	        direction = currentMouseX > thumbRect.x + thumbRect.width / 2 ? 1 : -1;
	        scrollByBlock(direction);
	        if (!thumbRect.contains(currentMouseX, currentMouseY)) {
	        	scrollTimer.start();
	        }
	    }
    }

    public void mouseDragged(KMouseEvent e) {
    	if (!slider.isEnabled()) {
    		return;
    	}
        if (isDragging) {
            int maxX = trackRect.x + trackRect.width - SLIDER_AREA_INSETS.right;
            int minX = trackRect.x + SLIDER_AREA_INSETS.left;
            int eventX = e.x;
            // Clamping keeps filledLength within 0..length before it is snapped; the value itself
            // is applied on the next timer tick or on release.
            eventX = eventX > maxX ? maxX : (eventX < minX ? minX : eventX);
            filledLength = eventX - trackRect.x - SLIDER_AREA_INSETS.left;
            filledLength = calculateFilledLength();
        }
    }

    public void timeout() {
    	try {
	        if (isDragging) {
	            // While dragging, each tick pushes the latest snapped drag position into the
	            // slider.
	            double newValue = calculateValue();
	            slider.getValue();
	            slider.setValue(newValue);
	        } else {
	            // Otherwise the value steps one extent per tick until the thumb centre reaches the
	            // pressed x, and from then on the timer behaves as a drag.
	            if (shouldScroll(true, direction)) {
	                scrollByBlock(direction);
	            } else {
	            	// thumb has reached the pressed point, continue as dragging
	            	isDragging = true;
	            	scrollTimer.setInterval(DRAG_TIMER_DELAY);
	    	        scrollTimer.start();
	            }
	        }
	        // After release the timer runs only until this tick; mouseReleased also stops it.
	        if (!isMousePressed) {
	        	scrollTimer.stop();
	        }
    	} catch (Exception e) {
			Logger.error("Exception in timer timeout!", e);
			if(KUtils.isDebugOn()){
				e.printStackTrace();
			}
		}
    }

    /**
     * Inverse of the pixel conversion: with length 180, range 0 to 100 and filledLength 90 the
     * value is 50, and right-to-left measures from the right end instead; the result is clamped to
     * the range.
     */
    private double calculateValue() {
        double scrollValue = (slider.isRTL() ? length - filledLength : filledLength)
                / length
                * (slider.getMaximum() - slider.getMinimum());
        return fixValueForBounds(slider.getMinimum() + scrollValue);
    }

    private double fixValueForBounds(double value) {
        if (value < slider.getMinimum()) {
            value = slider.getMinimum();
        }
        if (value > slider.getMaximum()) {
            value = slider.getMaximum();
        }
        return value;
    }

    protected void scrollByBlock(int direction) {
    	synchronized (slider) {
	        double blockIncrement = slider.getExtent();
	        double delta = blockIncrement * ((direction > 0) ? 1 : -1);
	        // Right-to-left negates the step, because moving right on screen lowers the value
	        // there.
	        delta = slider.isRTL() ? -delta : delta;
	        double value = slider.getValue();
	        value += delta;
	        value = fixValueForBounds(value);
	        // filledLength is kept in screen terms, so for right-to-left it is mirrored back.
	        filledLength = (value - slider.getMinimum() ) * length / (slider.getMaximum() - slider.getMinimum());
	        if (slider.isRTL()) {
	            filledLength = length - filledLength;
	        }
	        slider.setValue(value);
    	}
    }

    /**
     * Returns false once the thumb centre has reached or passed the last pressed x in the scroll
     * direction; thumbRect moves only on paint, so this reads the position from the last repaint.
     */
    private boolean shouldScroll(boolean useBlockIncrement, int direction) {
        if (direction > 0) {
            if (thumbRect.x + thumbRect.width / 2 >= currentMouseX) {
                return false;
            }
        } else {
            if (thumbRect.x + thumbRect.width / 2 <= currentMouseX) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Returns current bounds of thumb
	 * @return thumb bounds
	 */
	public QRectF getThumbBounds() {
		// Returns a new rectangle, so callers cannot move the thumb through it.
		return new QRectF(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
	}

	public boolean isDragging() {
		return isDragging;
	}
}
