/*
 * Shows current weather values as a word-wrapped, multi-line label that moves to a random position
 * on each timer tick. While shown, the panel is registered as the service's weather data listener.
 * Each setter stores its value and queues a rebuild of the label on the Qt thread. The rebuild
 * writes one localized line per defined value, widens labelWidth to the widest line measured, sets
 * the height to line count times line spacing, then centers the label or keeps it inside the
 * panel. Integer.MAX_VALUE and Double.MAX_VALUE mark a value as not defined.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.screensaver.WeatherDataListener;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QBrush;

import java.util.Random;

public class WeatherDataPanel extends AbstractScreenSaverPanel implements WeatherDataListener {

    private KLabel label;

    /**
     * Widest line measured so far; it only grows and is never reset, so the label never narrows.
     */
    private double labelWidth;

    /**
     * Set only around listener registration, so setters reached then store their value without
     * queueing a rebuild; one centered rebuild follows instead.
     */
    private boolean isLoading;

    private Random randomGen = new Random();

    /**
     * These fields hold Java defaults (0 and false) until the listener sets them, and 0 counts as
     * a defined value; only MAX_VALUE is treated as undefined.
     */
    private double temperature;
    private double airPressure;
    private int humidity;
    private double windSpeed;
    private int windDirection;
    private double daylightBrightness;
    private boolean isRaining;
    /**
     * Only ever set to true, so once the sensor reports, a rain line appears in every later
     * rebuild.
     */
    private boolean rainSensorActivated;

    public WeatherDataPanel() {
        super("screen-saver-weather-data-panel");
        randomGen = new Random();
    }

    @Override
    protected int getTimerInterval() {
        return 10000;
    }

    @Override
    protected void timeout() {
        if (label.isVisible()) {
            updatePosition();
        }        
    }

    private void updatePosition() {
        // The random position keeps the label fully inside the panel; nextInt needs a positive
        // bound, so the panel must be strictly larger than the label in both directions.
        double x = randomGen.nextInt((int) (getWidth() - label.getWidth()));
        double y = randomGen.nextInt((int) (getHeight() - label.getHeight()));
        label.setPosition(x, y);
    }

    private void center() {
        // Example: an 800-wide panel and a 200-wide label give x 300.
        double x = (getWidth() - label.getWidth())/2;
        double y = (getHeight() - label.getHeight())/2;
        label.setPosition(x, y);
    }

    @Override
    protected boolean showScreenSaverSpi() {
        setSize(getParent().getSize());

        label = new KLabel();
        label.setBackgroundBrush(QBrush.NoBrush);
        label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
        label.setWordwrap(true);

        add(label);
        isLoading = true;
        Activator.ssService.setWeatherDataListener(this);
        isLoading = false;
        updateWeatherDataLabel0(true);        

        return true;
    }

    @Override
    protected void hideScreenSaverSpi() {
        Activator.ssService.setWeatherDataListener(null);

        if (label != null) {
            label.destroy();
            label = null;
        }
    }

    private void updateWeatherDataLabel() {
        if (!isLoading) {
            QCoreApplication.invokeLater(new QTRunnable() {
                @Override
                public void safeRun() {
                    updateWeatherDataLabel0(false);
                }
            });
        }
    }

    final void updateWeatherDataLabel0(boolean center) {
        // The label stays hidden while its text and size are rebuilt.
        label.setVisible(false);

        // The number of appended lines drives both the word-wrap line count and the label height.
        int lines = 0;
        StringBuffer buffer = new StringBuffer();

        if (!isNotDefinedValue(temperature)) {
            updateTemperature(buffer);
            lines++;
        }
        if (!isNotDefinedValue(airPressure)) {
            appendWeatherTextDouble(buffer, airPressure, "Weather.AirPressure", " Pa");
            lines++;
        }
        if (!isNotDefinedValue(humidity)) {
            appendWeatherTextInt(buffer, humidity, "Weather.AirHumidity", " %");
            lines++;
        }
        if (!isNotDefinedValue(windSpeed)) {
            appendWeatherTextDouble(buffer, windSpeed, "Weather.WindSpeed", " m/s");
            lines++;
        }
        if (!isNotDefinedValue(windDirection)) {
            appendWeatherTextInt(buffer, windDirection, "Weather.WindDirection", " \u00B0");    
            lines++;
        }
        if (!isNotDefinedValue(daylightBrightness)) {
            appendWeatherTextDouble(buffer, daylightBrightness, "Weather.DaylightBrightness", " lux");
            lines++;
        }
        if (rainSensorActivated) {
            appendWeatherText(buffer, null, isRaining ? "Weather.Rain" : "Weather.NoRain", null);
            lines++;
        }

        // The label stays hidden only when no line was added and it has no background brush;
        // showScreenSaverSpi sets NoBrush, so an empty update hides the label.
        if (lines == 0 && label.getBackgroundBrush() == QBrush.NoBrush) {
            label.setVisible(false);
        } else {
            label.setVisible(true);

            label.setWordwrapLines(lines);
            /* generate text */
            double labelHeight = lines * label.getFontMetrics().lineSpacing();
            label.setSize(labelWidth, labelHeight);
            label.setText(buffer.toString());

            /* Try to center text immediately (layout) */
            if (center) {
                center();
            } else {
                // Without centering, the label keeps its place unless its new size would cross the
                // right or bottom edge, in which case it is moved to a new random position.
                if (label.x() + label.getWidth() > getWidth() || label.y() + label.getHeight() > getHeight()) {
                    updatePosition();
                }
            }
        }
    }

    private void updateTemperature(StringBuffer buffer) {
        SystemSettings settingsService = Activator.getSystemSettings();
        boolean isFahrenheit = false;
        if (settingsService != null) {
            isFahrenheit = !settingsService.isCelsius();
        }

        // Fahrenheit conversion: 20 °C becomes 1.8 * 20 + 32 = 68 °F; Celsius is used when the
        // settings service is unavailable.
        double temp = isFahrenheit ? 1.8 * temperature + 32 : temperature;
        appendWeatherTextDouble(buffer, temp, "Weather.Temperature", " \u00B0" + (isFahrenheit ? "F" : "C"));        
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
        updateWeatherDataLabel();
    }

    public void setAirPressure(double airPressure) {
        this.airPressure = airPressure;
        updateWeatherDataLabel();
    }

    public void setAirHumidity(int humidity) {
        this.humidity = humidity;
        updateWeatherDataLabel();
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
        updateWeatherDataLabel();
    }

    public void setWindDirection(int windDirection) {
        this.windDirection = windDirection;
        updateWeatherDataLabel();
    }

    public void setDaylightBrightness(double daylightBrightness) {
        this.daylightBrightness = daylightBrightness;
        updateWeatherDataLabel();
    }

    public void setRain(boolean isRaining) {
        this.isRaining = isRaining;
        updateWeatherDataLabel();
    }

    public void rainSensorActivated() {
        this.rainSensorActivated = true;
        updateWeatherDataLabel();
    }

    /**
     * Integer.MAX_VALUE is the marker for an integer value that was never set.
     */
    private static boolean isNotDefinedValue(int value) {
        return value == Integer.MAX_VALUE;
    }

    private static boolean isNotDefinedValue(double value) {
        return value == Double.MAX_VALUE;
    }

    private void appendWeatherTextDouble(StringBuffer buffer, double parameter, String textKey, String unit) {
        // The value is cut to one decimal toward zero, not rounded: 12.37 becomes 123 and then
        // 12.3, and -1.25 becomes -12 and then -1.2.
        int paramInt = (int)(parameter * 10);
        float paramFloat = paramInt / 10.0f;

        appendWeatherText(buffer, String.valueOf(paramFloat), textKey, unit);
    }

    private void appendWeatherTextInt(StringBuffer buffer, int parameter, String textKey, String unit) {
        appendWeatherText(buffer, String.valueOf(parameter), textKey, unit);
    }

    private void appendWeatherText(StringBuffer buffer, String textParam, String textKey, String unit) {
        // The value is the only argument to the localized text; rain lines pass null because they
        // carry no value.
        String text = Activator.localizer.getLocalizedProperty(textKey, textParam != null ? new String[] { textParam } : null);
        if (unit != null) {
            text += unit;
        }
        // Every line ends with a space and a newline, and the width below is measured with them
        // included.
        text += " \n";

        double textWidth = label.getFontMetrics().width(text);
        // labelWidth is raised to fit this line, so the label becomes as wide as the widest line
        // ever appended.
        if (textWidth > labelWidth) {
            labelWidth = textWidth;
        }            
        buffer.append(text);
    }    
}
