/*
 * Shows the outdoor temperature and returns itself as its own status component, with unit icons
 * taken from the skin. Unlike the indoor panel it stores only the reading; the unit is passed in
 * on each call and is not remembered.
 */
package com.zennotec.cp.impl.gui.settings.temperature;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.TemperaturePlugin;
import com.trolltech.qt.gui.QPixmap;

public class OutdoorTemperature extends TemperaturePanel implements TemperaturePlugin {
    private QPixmap iconF;
    private QPixmap iconC;
    
    private double temperature = Double.NaN;
    
    public OutdoorTemperature() {
    	super();
    	
        iconC = KSkinManager.getImage("01", "025").getFrame(0);
        iconF = KSkinManager.getImage("01", "026").getFrame(0);
    }
    
    protected void release() {
        iconC = null;
        iconF = null;
        super.release();
    }
    
    /**
     * Returns this panel itself, so the panel is the component shown for this plugin.
     */
    public KComponent getStatusComponent() {
    	return this;
    }
    
    
    /**
     * The argument order is unit first, then value, which is the reverse of
     * IndoorTemperature.setTemperature.
     */
    public void setTemperature(boolean isFahrenheit, double temperature) {
        this.temperature = temperature;
        setUnit(isFahrenheit);
    }

    public void setUnit(boolean isFahrenheit) {
        setIcon(isFahrenheit ? iconF : iconC);
        updateText(isFahrenheit);
    }
    
    private void updateText(boolean isFahrenheit) {
        String tempText;
        // NaN, the initial value, renders the placeholder, e.g. "---°F".
        if (Double.isNaN(temperature)) {
            tempText = TemperaturePanel.getTemperature(TemperaturePanel.DEFAULT_TEMP, isFahrenheit);
        } else {
            tempText = TemperaturePanel.getTemperature(temperature, isFahrenheit);
        }
        setText(tempText);
    }
}
