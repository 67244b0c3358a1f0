/*
 * Lays out a temperature readout as a unit icon slot followed by a text label, with a push button
 * covering the panel that forwards short and long releases to an optional click handler. All sizes
 * come from one of two sets chosen by KUtils.is9Inch(). Subclasses keep the readings and call
 * getTemperature, which converts, rounds and formats them using static formatter state shared by
 * every instance.
 */
package com.zennotec.cp.impl.gui.settings.temperature;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.TemperaturePlugin;
import com.trolltech.qt.gui.QPixmap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class TemperaturePanel extends KPanel implements TemperaturePlugin {
	/**
	 * Shared by all instances; its symbols are refreshed on every format call so that the current
	 * fractSeparator applies.
	 */
	private static final DecimalFormat FORMATTER = new DecimalFormat("0.0");
	private static final DecimalFormatSymbols DSF = new DecimalFormatSymbols();
	public static char fractSeparator = ',';
	private static final String DEGREE_C = "\u00B0C";
	private static final String DEGREE_F = "\u00B0F";
	
	public static final String DEFAULT_TEMP = "---";
	
	/**
	 * TEXT_WIDTH is derived so that a text label placed at getIconX(n) ends exactly at
	 * calculatetWidth(n), the panel width.
	 */
	private final int BASE_WIDTH;
	private final int HEIGHT;
	private final int ICONS_BOTTOM_PADDING;
	private final int LEFT_PADDING;
	private final int TEXT_WIDTH;
	private final int ICON_PADDING;
	private final int ICON_SIZE;
	private final int ICON_Y;
	
    private KLabel unitIcon;
    private KLabel textLabel;
	private TemperaturePlugin clickHandler;
	
	protected TemperaturePanel() {
		BASE_WIDTH = KUtils.is9Inch() ? 73 : 98;
		HEIGHT = KUtils.is9Inch() ? 41 : 58;
		ICONS_BOTTOM_PADDING = KUtils.is9Inch() ? 10 : 13;
		LEFT_PADDING = KUtils.is9Inch() ? 10 : 15;
		TEXT_WIDTH = BASE_WIDTH - LEFT_PADDING;
		ICON_PADDING = KUtils.is9Inch() ? 5 : 8;
		ICON_SIZE = KUtils.is9Inch() ? 20 : 26;
		// Bottom-aligns the icon: 58 - 13 - 26 = 19 on the larger layout, and 41 - 10 - 20 = 11 on
		// the 9-inch one.
		ICON_Y = HEIGHT - ICONS_BOTTOM_PADDING - ICON_SIZE;
		
	    FORMATTER.setDecimalFormatSymbols(DSF);
	    
	    // Reserves one icon slot, giving 98 + 1*(26 + 8) = 132 on the larger layout.
	    setSize(calculatetWidth(1), HEIGHT);
	    
	    unitIcon = new KLabel();
	    unitIcon.setBounds(getIconX(0), ICON_Y, ICON_SIZE, ICON_SIZE);
	    add(unitIcon);
	    
	    textLabel = new KLabel();
	    // The label's left edge sits at slot 1, so the text fills the space right of the unit
	    // icon.
	    textLabel.setBounds(getIconX(1), 0, TEXT_WIDTH, HEIGHT);
	    textLabel.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
	    textLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
	    textLabel.setFont(KSkinManager.getFont("StatusBar", "Font"));
        textLabel.setForeground(KSkinManager.getColor("StatusBar", "Foreground"));
	    add(textLabel);

        KPushButton button = new KPushButton(null);
        button.setBounds(0, 0, getWidth(), getHeight());
        add(button);
        
        button.addKActionListener(new KActionAdapter() {
			public void releasedShort(KAction aAction) {
            	handleClick();
            }

            // A long press is handled the same as a short one.
            public void releasedLong(KAction aAction) {
            	releasedShort(aAction);
            }
        });
	}

	/**
	 * For n slots the unit icon moves to slot n-1 and the text to slot n; e.g. n=2 on the larger
	 * layout gives width 166, icon x 49 and text x 83.
	 */
	public void updateWidth(int iconsCount) {
		setSize(calculatetWidth(iconsCount), HEIGHT);
		int position = iconsCount - 1;
		unitIcon.setX(getIconX(position++));
		textLabel.setX(getIconX(position++));
	}
	
	protected void release() {
        unitIcon = null;
        textLabel = null;
        clickHandler = null;
        super.release();
    }
	
	public void setClickHandler(TemperaturePlugin handler) {
		clickHandler = handler;
	}
	
	protected void setText(String text) {
		textLabel.setText(text);
	}
	
	protected void setIcon(QPixmap icon) {
		unitIcon.setIcon(icon);
	}
	
	protected static String getTemperature(double temp, boolean isF) {
		// Float.MIN_VALUE, not NaN, is the sentinel here, and it yields the placeholder "---" with
		// the unit.
		boolean isNaN = temp == Float.MIN_VALUE;
		if(isNaN) {
			return getTemperature(DEFAULT_TEMP, isF);
		}
		
		if(isF) {
			temp = toFahrenheit(temp);
		}
		// For example, 20 °C shown as Fahrenheit is 1.8*20+32 = 68.0, which formats as "68,0°F"
		// with the default comma separator.
		temp = round(temp);
		
		// DecimalFormat keeps its own copy of the symbols, so the formatter must be given DSF
		// again after the separator changes.
		DSF.setDecimalSeparator(fractSeparator);
	    FORMATTER.setDecimalFormatSymbols(DSF);
	    return getTemperature(FORMATTER.format(temp), isF);
	}
	
	protected static String getTemperature(String temp, boolean isF) {
		return isF ? new StringBuffer().append(temp).append(DEGREE_F).toString() :
			new StringBuffer().append(temp).append(DEGREE_C).toString();
	}
	
	protected static double toFahrenheit(double cels) {
		return 1.8 * cels + 32;
	}
	
	/**
	 * Rounds to one decimal with Math.round, halves going upward: 22.46 -> 224.6 -> 225 -> 22.5,
	 * and -0.25 -> -2.5 -> -2 -> -0.2.
	 */
	protected static double round(double temp) {
	    temp *= 10;
	    long intTemp = Math.round(temp);
	    temp = intTemp / 10.0;
	    return temp;
	}

	@Override
	public KComponent getStatusComponent() {
		return this;
	}
	
	@Override
	public void setSizeChangeListener(KChangeListener listener) {}

	@Override
	public void handleClick() {
		if(clickHandler != null) {
			clickHandler.handleClick();
		}
	}
	
	/**
	 * Slots step by ICON_SIZE + ICON_PADDING from LEFT_PADDING, so slot 0 is at 15 and slot 1 at
	 * 49 on the larger layout.
	 */
	private int getIconX(int position) {
		return LEFT_PADDING + (position) * (ICON_SIZE + ICON_PADDING);
	}
	
	private int calculatetWidth(int iconsCount) {
		return BASE_WIDTH + (iconsCount * (ICON_SIZE + ICON_PADDING));
	}
}
