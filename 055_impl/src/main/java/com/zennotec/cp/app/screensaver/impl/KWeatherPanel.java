/*
 * Shows six weather readings as text in a one-column grid, plus a rain image drawn as the
 * background while it is raining. Each setter writes a ready-made string into its own label.
 * setRain switches the background between the stored image and none.
 */
package com.zennotec.cp.app.screensaver.impl;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.layout.GridLayout;

/**
 * This is the Weather Conditions Panel. It shows 6 labels, one for each data,
 * and the rain icon as background image when it is raining.
 * 
 */
public class KWeatherPanel extends KPanel {
	
	private KLabel tempLabel;
	private KLabel airPressureLabel;
	private KLabel airHumidityLabel;
	private KLabel windSpeedLabel;
	private KLabel windDirectionLabel;
	private KLabel brightnessLabel;
	private Image rainIcon;


	public KWeatherPanel() {
		// Six rows and one column. Labels fill the rows in the order init adds them: temperature,
		// pressure, humidity, wind speed, wind direction, brightness.
		super(new GridLayout(6, 1, 0, 0), "ScreenSaver - KWeatherPanel");
		init();
	}
	
	
	
	private void init() {
		// The font and color are read once here and shared by all six labels; later look-and-feel
		// changes are not applied.
		Font lf = LookAndFeel.getLFFont("Metainformation", "Font");
		Color fg = LookAndFeel.getLFColor("Metainformation", "Text Color");

		tempLabel=createLabel(lf, fg);
		airPressureLabel=createLabel(lf, fg);
		airHumidityLabel=createLabel(lf, fg);
		windSpeedLabel=createLabel(lf, fg);
		windDirectionLabel=createLabel(lf, fg);
		brightnessLabel=createLabel(lf, fg);
		
		// Loaded once and reused by every setRain(true).
		rainIcon=ImageManager.getImage("23_screensaver_CP", "CP_WM_meteorlogic");

		setBackgroundImageDrawStyle(3);
	}
	
	
	
	private KLabel createLabel(Font lf, Color fg) {
		KLabel label=new KLabel(null, null, 0);
		label.setFont(lf);
		label.setForeground(fg);
		// add appends to the grid, so the call order in init sets each label's row.
		add(label);
		return label;
	}
	
	
	
	public void setTemperature(String temp) {
		tempLabel.setText(temp);
	}
	
	
	public void setAirPressure(String airPressure) {
		airPressureLabel.setText(airPressure);		
	}
	
	public void setAirHumidity(String airHumidity) {
		airHumidityLabel.setText(airHumidity);		
	}
	
	public void setWindSpeed(String windSpeed) {
		windSpeedLabel.setText(windSpeed);		
	}
	
	public void setWindDirection(String windDirection) {
		windDirectionLabel.setText(windDirection);
	}
	
	public void setDaylightBrightness(String brightness) {
		brightnessLabel.setText(brightness);	
	}
	
	
	public void setRain(boolean isRaining) {
		// Passing null removes the background image when it is not raining.
		setBackgroundImage(isRaining?rainIcon:null);
	}
}
