/*
 * Value display that draws a number either as a wind arrow rotated about its centre or as a
 * progress fill, scaled from a min/max range, above the text display's labels. Windrose mode
 * defaults to a range of 0 to 360 and gauge mode to 0 to 100. setRange only changes the scale used
 * by the next setValue.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KValueDisplay extends KTextDisplay {

	public static final int TYPE_WINDROSE = 0;
	public static final int TYPE_GAUGE = 1;
	
	@SuppressWarnings("boxing") private static KMultipartImage WIND_ARROW_IMAGE = null;
	
	private KLabel value;
	private int displayType;
	
	@SuppressWarnings("boxing") private double minValue;
	@SuppressWarnings("boxing") private double maxValue;
	
	public KValueDisplay (int numCols, int numLabs, int type) {
		super(1, numLabs);
		
		setSize(GUIConstants.getControlFrameSize(2, 1));
		
		displayType = type;

		if (displayType == TYPE_WINDROSE) {
			minValue = 0;
			maxValue = 360;

			value = new KLabel("");
			// The arrow label fills the graphics area just under the head and shows the unrotated
			// arrow until the first setValue.
			value.setBounds(0, HEAD_HEIGHT, getWidth(), GRAPHICS_OUTPUT_HEIGHT);
			value.setIcon(getWindArrowIcon());

			add(value);
		} else {
			setProgressFill(KSkinManager.getColor("ControlFrame", "Progress Color"));

			minValue = 0;
			maxValue = 100;
		}
		
		int fy = HEAD_HEIGHT + GRAPHICS_OUTPUT_HEIGHT;
		// The separator sits at the bottom of the graphics area and spans the full width.
		separator = new QLine(0, fy, (int) getWidth(), fy);
	}
	
	public int getType() {
		// Returns the display mode, TYPE_WINDROSE or TYPE_GAUGE, rather than a fixed control type.
		return displayType;
	}
	
	/**
	 * Shows the value either as a rotated wind arrow (windrose) or as a
	 * progress fill (gauge).
	 */
	public void setValue(double value) {
		if (displayType == TYPE_WINDROSE) {
			// Maps the value onto 0 to 360 degrees, then turns it by 180 so the arrow points the
			// opposite way. With a range of 0 to 360, 90 becomes 270, 270 becomes 90 and 0 becomes
			// 180.
			int degree = (int) Math.round((value - minValue) * 360.0 / (maxValue - minValue));
			
			if (degree > 180) {
			  degree -= 180;
			} else {
			  degree += 180;
			}
			
			QPixmap img = getWindArrowIcon();
			QPixmap rotatedImage = new QPixmap(img.size());
			// The transparent background keeps pixels outside the arrow see-through. The canvas
			// keeps the original size, so corners of the turned arrow can fall outside it.
			rotatedImage.fill(QColor.transparent);
			
			QPainter graphics = new QPainter(rotatedImage);
			
			// Moving the origin to the centre and drawing at minus half the size makes the
			// rotation turn about the image centre.
			graphics.translate(img.width() / 2, img.height() / 2);
			graphics.rotate(degree);
			graphics.drawPixmap(-img.width() / 2, -img.height() / 2, img);
			graphics.end();
			
			this.value.setIcon(rotatedImage);
		} else if (displayType == TYPE_GAUGE){
			// Scales the value to pixels across the width: a value of 25 in a range of 0 to 100 on
			// a frame 200 pixels wide gives 50.
			int progress = (int) Math.round((value - minValue) * getWidth() / (maxValue - minValue));
			
			setProgress(progress);
		}
	}
	
	public void setRange(double minValue, double maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	public String toString() {
		return new StringBuffer().append(super.toString())
			.append(", type: ")
			.append(displayType == TYPE_WINDROSE ? "windrose" : "filling")
			.toString();
	}
	
	
	private final static QPixmap getWindArrowIcon() {
		// Cached across all instances and reloaded only when missing or disposed.
		if (WIND_ARROW_IMAGE == null || WIND_ARROW_IMAGE.isDisposed()) {
			WIND_ARROW_IMAGE = KSkinManager.getImage("03", "112");
		}
		
		return WIND_ARROW_IMAGE.getFrame(0);
	}
}
