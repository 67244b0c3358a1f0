/*
 * Shows the indoor temperature with a Celsius or Fahrenheit icon taken from the skin. It keeps
 * both the last reading and the unit, so either setter re-renders the text through the shared
 * formatting in TemperaturePanel.
 */
package com.zennotec.cp.impl.gui.settings.temperature;

import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QPixmap;

import org.osgi.framework.BundleContext;

public class IndoorTemperature extends TemperaturePanel {
    public static final int DP_INDOOR = 2;
    
    private QPixmap iconF;
    private QPixmap iconC;
    
    private boolean isFahrenheit;
    /**
     * NaN means no reading yet, and the panel then shows the placeholder with the current unit,
     * e.g. "---°C".
     */
    private double currentTemperature = Double.NaN;
    
    public IndoorTemperature(BundleContext bc) {
        iconC = KSkinManager.getImage("01", "023").getFrame(0);
        iconF = KSkinManager.getImage("01", "024").getFrame(0);
    }
    
    protected void release() {
        iconC = null;
        iconF = null;
        super.release();
    }
    
    public void setTemperature(double temperature, boolean isFahrenheit) {
        this.currentTemperature = temperature;
        this.isFahrenheit = isFahrenheit;
        setIcon(isFahrenheit ? iconF : iconC);
        showCurrentTemp();
    }

    /**
     * Keeps the stored reading and only re-renders it in the new unit; after release() the base
     * labels are null, so this call then throws NullPointerException.
     */
    public void setUnit(boolean isFahrenheit) {
        this.isFahrenheit = isFahrenheit;
        setIcon(isFahrenheit ? iconF : iconC);
        showCurrentTemp();
    }
    
    private void showCurrentTemp() {
        String tempText;
        if (Double.isNaN(currentTemperature)) {
            tempText = TemperaturePanel.getTemperature(TemperaturePanel.DEFAULT_TEMP, isFahrenheit);
        } else {
            tempText = TemperaturePanel.getTemperature(currentTemperature, isFahrenheit);
        }
        setText(tempText);
    }
}
