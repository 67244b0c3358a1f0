/*
 * Paints the track of an RGB-style slider whose fill depends on the slider's type. installDefaults
 * reads getSliderType() once and builds only the brush or pixmap that type needs. paintSliderArea
 * later branches on the same type to use it. The fill is drawn inside a rounded clip path;
 * clipping is then turned off and the left, middle and right frame images are laid on top.
 * installDefaults must run before the first paint, because the type-specific fields stay null
 * until then.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.basic.ui.KSliderUI;
import com.zennotec.cp.app.gui.bubbles.KRGBSlider;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGradient;
import com.trolltech.qt.gui.QLinearGradient;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;

public class KRGBSliderUI extends KSliderUI {
	/**
	 * Frame pieces drawn over the fill after clipping ends. MIDDLE_BG's height also sets the
	 * height of the whole slider area and of the hue pixmap.
	 */
	private final QPixmap MIDDLE_BG = KSkinManager.getImage("54", "002").getFrame(1);
	private final QPixmap LEFT_BG = KSkinManager.getImage("54", "001").getFrame(1);
	private final QPixmap RIGHT_BG = KSkinManager.getImage("54", "003").getFrame(1);

	/**
	 * Cap drawn at the end of the filled bar in type 1, just left of the handle position.
	 */
	private final QPixmap RIGHT_END = KSkinManager.getImage("54", "006").getFrame(1);

	/**
	 * Set only for the matching slider type in installDefaults; the fields for the other types
	 * stay null.
	 */
	private QColor SLIDER_BAR_BG;

	private QPixmap SLIDER_BAR;
	private QPixmap SLIDER_HUE_BG;

	private QLinearGradient SLIDER_SATURATION_GRADIENT;
	private QLinearGradient SLIDER_COOLWARM_GRADIENT;

	private QPainterPath sliderClipPath;
	
	public KRGBSliderUI() {
	}

	/**
	 * {@inheritDoc}
	 */
	public void installDefaults(KComponent c) {
		super.installDefaults(c);

		KRGBSlider slider = (KRGBSlider)c;
		
		// Each branch prepares the resources for one type. A type other than 1 to 4 prepares
		// nothing, and paintSliderArea then draws only the frame.
		if (slider.getSliderType() == 1) {
			SLIDER_BAR_BG = KSkinManager.getColor("StatusBar", "Background");
			SLIDER_BAR = KSkinManager.getGradientImage("RGBSlider", "Progress Slider Area", 1, 24);
		} else if (slider.getSliderType() == 2) {
			SLIDER_HUE_BG = generateHueBg(MIDDLE_BG.height());
		} else if (slider.getSliderType() == 3) {
			SLIDER_SATURATION_GRADIENT = new QLinearGradient(0.0, 0.0, KRGBSlider.getSliderWidth(), 0.0);
			// Only the white end is fixed here; the colour at 0.0 is set on every paint from the
			// slider's current hue colour.
			SLIDER_SATURATION_GRADIENT.setColorAt(1.0, new QColor(255, 255, 255));
		} else if (slider.getSliderType() == 4) {
			SLIDER_COOLWARM_GRADIENT = new QLinearGradient(0.0, 0.0, KRGBSlider.getSliderWidth(), 0.0);
			SLIDER_COOLWARM_GRADIENT.setColorAt(0.0, KSkinManager.getColor("RGBSlider", "Warm Slider Color"));
			SLIDER_COOLWARM_GRADIENT.setColorAt(0.5, new QColor(255, 255, 255));
			SLIDER_COOLWARM_GRADIENT.setColorAt(1.0, KSkinManager.getColor("RGBSlider", "Cool Slider Color"));
		}
	}
	
	/**
	 * Builds a 360-pixel-wide strip where column x holds hue x at fixed saturation and lightness,
	 * so column 120 is drawn with hue 120; paintSliderArea stretches it to the track width. It
	 * also stores the strip in SLIDER_HUE_BG and returns it; on any failure the stack trace is
	 * printed and the field's current value is returned.
	 */
	private QPixmap generateHueBg(int sliderHeight) {
		try {
			QColor color;
			QPainter painter;

			int sliderWidth = 360;
			int HUE_MIN = 0;
			int HUE_MAX = 360;

			SLIDER_HUE_BG = new QPixmap(sliderWidth, sliderHeight);
			// Starts transparent so any column not reached by the loop stays clear.
			SLIDER_HUE_BG.fill(QColor.transparent);

			color = new QColor();
			painter = new QPainter(SLIDER_HUE_BG);

			for(int hue = HUE_MIN; hue < HUE_MAX;  hue++) {
				color.setHsl(hue, 255, 128);//Saturation and Lightness are fixed
				painter.setPen(color);
				painter.drawLine(hue, 0, hue, sliderHeight);
			}

			// Ends painting on the pixmap before it is drawn elsewhere.
			painter.end();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return SLIDER_HUE_BG;
	}

	protected void paintSliderArea(QPainter painter, int sliderHandleDrawingLocation) {
		KRGBSlider slider = (KRGBSlider)this.slider;

		int x = trackRect.x;
		int y = trackRect.y;
		int width = trackRect.width;
		// Height comes from the middle frame image, not from trackRect, and the area is centred
		// vertically on the handle height.
		int height = MIDDLE_BG.height();

		int sliderAreaLeft = x + SLIDER_AREA_INSETS.left;
		int sliderAreaTop = y + SLIDER_AREA_INSETS.top + (SLIDER_HANDLE_HEIGHT - height) / 2;

		if (sliderClipPath == null) {
			//The clip path is created once and reused
			sliderClipPath = new QPainterPath();
			sliderClipPath.addRoundedRect(sliderAreaLeft + 1, sliderAreaTop, width - 2, height, 13.0, 26.0);
		}

		// Clipping keeps the square-edged fills inside the rounded track outline.
		painter.setClipping(true);
		if (KTest.DEBUG_PATH) {
			System.out.println("paintSliderArea: " + this + " setClipPath(sliderClipPath): QPainterPath@" + ((QtJambiObject)sliderClipPath).nativeId());
		}
		painter.setClipPath(sliderClipPath);

		if (slider.getSliderType() == 1) {
			// Worked example: with sliderAreaLeft 5, a handle at 100 and a RIGHT_END 10 wide, the
			// background fills from 90 to the right end, the cap is drawn at 90 and the bar pixmap
			// is stretched over 5 to 90.
			painter.fillRect(sliderHandleDrawingLocation - RIGHT_END.width(), sliderAreaTop, width - (sliderHandleDrawingLocation - sliderAreaLeft) + RIGHT_END.width(), height, SLIDER_BAR_BG);
			painter.drawPixmap(sliderHandleDrawingLocation - RIGHT_END.width(), sliderAreaTop, RIGHT_END);
			painter.drawPixmap(sliderAreaLeft, sliderAreaTop, sliderHandleDrawingLocation - RIGHT_END.width() - sliderAreaLeft, height, SLIDER_BAR);
		} else if (slider.getSliderType() == 2) {
			// The 360-pixel hue strip is scaled to the track width.
			painter.drawPixmap(sliderAreaLeft, sliderAreaTop, width, height, SLIDER_HUE_BG);
		} else if (slider.getSliderType() == 3) {
			SLIDER_SATURATION_GRADIENT.setColorAt(0.0, slider.getHueColor());
			painter.fillRect(sliderAreaLeft, sliderAreaTop, width, height, new QBrush(SLIDER_SATURATION_GRADIENT));
		} else if (slider.getSliderType() == 4) {
			painter.fillRect(sliderAreaLeft, sliderAreaTop, width, height, new QBrush(SLIDER_COOLWARM_GRADIENT));
		}

		// Clipping is turned off so the frame images can draw their own rounded edges outside the
		// clip path.
		painter.setClipping(false);

		int leftBgWidth = LEFT_BG.width();

		painter.drawPixmap(sliderAreaLeft, sliderAreaTop, LEFT_BG);
		// The middle piece is stretched between the two ends, leaving room on each side equal to
		// LEFT_BG's width.
		painter.drawPixmap(sliderAreaLeft + leftBgWidth, sliderAreaTop, width - leftBgWidth * 2, height, MIDDLE_BG);
		painter.drawPixmap(width + SLIDER_HANDLE_WIDTH / 2 - leftBgWidth, sliderAreaTop, RIGHT_BG);
	}

	protected void paintThumb(QPainter painter) {
		// Adds no drawing of its own; the thumb is painted entirely by KSliderUI.
		super.paintThumb(painter);
	}
}
