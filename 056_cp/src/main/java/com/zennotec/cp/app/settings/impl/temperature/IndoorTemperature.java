/*
 * Computes the indoor temperature from the controller's room sensor, from a data point, or from a
 * weighted blend of the two, and shows it with a °C or °F icon. setTemperature stores the inputs
 * and calculates the value, and each timer callback recalculates it with the inputs stored last.
 * Its widgets come from the OutdoorTemperature helpers, so both plugins share one layout.
 */
package com.zennotec.cp.app.settings.impl.temperature;

import com.zennotec.cp.app.appmodel.TemperaturePlugin;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.control.KRoomTemperatureStatus;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.settings.impl.SettingsWrapper;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

public class IndoorTemperature implements TemperaturePlugin, TimerListener {
    
    private TemperatureButton button;
    private KLabel label;
    private KLabel imageLabel;
    private Image imageC;
    private Image imageF;
    
    private boolean isFahrenheit;
    private byte indoorTempType;
    private int msmOffset;
    private byte msmEMPH;
    
    private SettingsWrapper wrapper;
    private AtmelHandler atmelHandler;
    
    private boolean disposed;
    
    public IndoorTemperature() {
        this.label = OutdoorTemperature.createLabel();
        this.imageLabel = OutdoorTemperature.createImageLabel();
        this.button = OutdoorTemperature.createButton(label, imageLabel);
        
        imageC = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_20", "CP_SB_RTC_roomtemp_c");
        imageF = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_20", "CP_SB_RTC_roomtemp_f");
    }

    public void setRedirectToComponent(KRoomTemperatureStatus rtc) {
        OutdoorTemperature.setRedirectToComponent(rtc, label, imageLabel, button);
    }
    
    /**
     * Type 2 keeps this plugin apart from the type 1 redirect target that ExtendedTemperature
     * looks for.
     */
    public int getType() {
        return 2;
    }

    public PComponent getComponent() {
        return button;
    }
    
    public void dispose() {
        // The flag is set first, so a timer callback that still arrives returns without touching
        // the fields cleared below.
        this.disposed = true;
        
        Timer timer = wrapper.getTimerService();
        if (timer != null) {
            timer.removeListener(this, 0);
        }
        
        OutdoorTemperature.setRedirectToComponent(null, label, imageLabel, button);
        button.dispose();
        
        label = null;
        imageLabel = null;
        button = null;
    }

    public void setTemperature(SettingsWrapper wrapper, AtmelHandler atmelHandler, boolean isFahrenheit, byte indoorTempType, int msmOffset, byte msmEMPH) {
        this.wrapper = wrapper;
        this.atmelHandler = atmelHandler;
        this.isFahrenheit = isFahrenheit;
        this.indoorTempType = indoorTempType;
        this.msmOffset = msmOffset;
        this.msmEMPH = msmEMPH;
        
        calculateCurrentTemp();
    }

    private void calculateCurrentTemp() {
        Object dpValue = wrapper.getDataPointValue(ExtendedTemperature.DP_INDOOR);

        double temp;
        switch(indoorTempType) {

            case 1:
                temp = getInternal(atmelHandler, msmOffset);
                break;

            case 2:
                temp = getExternal(dpValue);
                break;

            // The weight goes to the data-point value, for example 25 with internal 20.0 and
            // external 24.0 gives (75*20 + 25*24)/100 = 21.0.
            default:
                // weighted mix: msmEMPH percent external, the rest internal
                double internal = getInternal(atmelHandler, msmOffset);
                double external = getExternal(dpValue);
                // If either source is unknown, the mix is unknown and the placeholder is shown.
                if (Double.isNaN(internal) || Double.isNaN(external)) {
                    temp = Double.NaN;
                } else {
                    temp = ((100 - msmEMPH) * internal + msmEMPH * external) / 100.0;
                }
                break;
        }
        
        String tempText = Double.isNaN(temp) ? ExtendedTemperature.getTemperature(ExtendedTemperature.DEFAULT_TEMP, isFahrenheit) : ExtendedTemperature.getTemperature(temp, isFahrenheit);
        imageLabel.setIcon(isFahrenheit ? imageF : imageC);
        label.setText(tempText);
        
        Timer timer = wrapper.getTimerService();
        if (timer != null) {
            // Registers with the timer service for a later callback, which calls this method again
            // to refresh the reading.
            timer.addNotifyListener(this, 5, 0, 28000L, 0);
        }
    }
    
    public void timer(int event) {
        if (disposed) {
            return;
        }

        calculateCurrentTemp();
    }
    
    private double getInternal(AtmelHandler atmelHandler, int msmOffset) {
        // The offset is in tenths: a sensor reading of 21.0 with offset -5 gives 20.5. With no
        // handler, NaN marks the value as unknown.
        return (atmelHandler == null) ? Double.NaN : (atmelHandler.getRoomTemperature() + msmOffset * 0.1);
    }
    
    private double getExternal(Object dpValue) {
        // A null data point means unknown; any other value must be a Double.
        return (dpValue == null) ? Double.NaN : ((Double)dpValue).doubleValue();
    }
    
}
