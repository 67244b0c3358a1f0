package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KSliderModel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KRGBSliderUI;
import com.trolltech.qt.gui.QColor;

/**
 * A slider for lightness, hue, saturation or cool/warm values of an RGB light.
 * This extends KSlider and the value is controlled by an RGBSliderModel.
 */
public class KRGBSlider extends KSlider {
	
	public static final int TYPE_LIGHTNESS = 1;
	public static final int TYPE_HUE = 2;
	public static final int TYPE_SATURATION = 3;
	public static final int TYPE_COOL_WARM = 4;
	
	private final int sliderType;
	private int hue;
	private QColor color;

	/**
	 * Constructs an RGB slider of the given type and range
	 */
	public KRGBSlider(int type, int min, int max) {
		// init() is overridden to do nothing, so the explicit super.init() below is the only
		// initialization. It must run after the model is replaced.
		super(0.0, 1.0, min, max);
		this.sliderType = type;

		if (type == TYPE_SATURATION)
			setSaturation(min);

		this.color = new QColor(); 

		// replace the original slider model
		model = new RGBSliderModel(0, 1, min, max);
	
		// get model update events also
		model.setChangeListener(this);

		super.init(); // initialize once the model is in place
	}

	public static double getSliderWidth() {
		return KUtils.is9Inch()? 540: 741;
	}

	public static double getSliderHeight() {
		return KUtils.is9Inch()? 19: 26;
	}

	@Override
	public void init() {
		// empty - initialization is done by the constructor
	}
	
	@Override
	protected void release() {
		super.release();
		color = null;
	}
	
	public int getSliderType() {
		return sliderType;
	}

    @Override
	public KComponentUI getComponentUI() {
    	if (kSliderUI == null) 
    		kSliderUI = new KRGBSliderUI();
        return kSliderUI;
    }

    public void setHSL(int hue, int saturation, int lightness) {
		setHue(hue);
		setSaturation(saturation);
		setLightness(lightness);
	}

    public int getHue() {
		// Each getter returns -1 when the slider is not of the matching type.
		return sliderType == TYPE_HUE? (int) Math.round(getValue()): -1;
	}

	public void setHue(int hue) {
		if (sliderType == TYPE_HUE)
			setValue(hue, false);
		else {
			// Sliders that are not hue sliders only keep the hue for tinting through getHueColor.
			this.hue = hue;
			 repaint();
		}
	}

	public int getSaturation() {
		// Saturation is stored inverted, value = 100 - saturation. For example, a saturation of 30
		// is stored as 70.
		return sliderType == TYPE_SATURATION? (int) Math.round(100-getValue()): -1;
	}

	public void setSaturation(int saturation) {
		if(sliderType == TYPE_SATURATION)
			setValue(100 - saturation, false);
	}

	public int getLightness() {
		return sliderType == TYPE_LIGHTNESS? (int) Math.round(getValue()): -1;
	}

	public void setLightness(int lightness) {
		if (sliderType == TYPE_LIGHTNESS) {
			setValue(lightness, false);
		}
	}

	public int getCoolWarm() {
		return sliderType == TYPE_COOL_WARM? (int) Math.round(getValue()): -1;
	}

	public void setCoolWarm(int coolWarm) {
		if(sliderType == TYPE_COOL_WARM)
			setValue(coolWarm, false);
	}

	public QColor getHueColor() {
		// Full saturation and mid lightness on Qt's 0..255 HSL scale. The same QColor instance is
		// changed and returned on every call.
		color.setHsl(hue, 255, 128);
		return color;
	}

	private class RGBSliderModel extends KSliderModel {
		public RGBSliderModel(double value, double extent, double min, double max) {
			super(value, extent, min, max);
		}

		@Override
		public void setRangeProperties(double newValue, double newExtent, double newMin, double newMax, boolean adjusting, boolean doFireEvent) {
			// value + extent is not clamped to max here, only the value itself
			if (newMin > newMax) newMin = newMax;
			// min is first pulled down to max, then the value is clamped into [min, max]. With a
			// range of 0..100, 120 becomes 100 and -5 becomes 0.
			if (newValue > newMax) newValue = newMax;
			if (newValue < newMin) newValue = newMin;
			if (newExtent < 0) newExtent = 0;
			// State is written, and listeners are notified, only when some field differs from its
			// stored value.
			if (dif(newValue, this.value) 
					|| dif(newExtent, this.extent) 
					|| dif(newMin, this.min) 
					|| dif(newMax, this.max) 
					|| adjusting != this.isAdjusting) {
				this.value = newValue;
				this.extent = newExtent;
				this.min = newMin;
				this.max = newMax;
				this.isAdjusting = adjusting;
				
				if (doFireEvent) fireStateChanged();
			}
	    }
	}
}
