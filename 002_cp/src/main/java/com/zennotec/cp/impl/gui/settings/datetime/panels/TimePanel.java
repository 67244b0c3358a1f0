/*
 * Shows a time format selector and an hours, minutes, seconds spin field seeded from the current
 * clock. On save it stores the format code and, only when the spin field differs from its last
 * known value, a colon-separated time string, then asks the configuration to apply itself. The
 * left, center and right fields keep that last known value; they are set in the constructor and
 * refreshed after each saved time. Unlike the date panel, nothing listens to the format selector,
 * so changing it does not alter the spin field.
 */
package com.zennotec.cp.impl.gui.settings.datetime.panels;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.additional.KSpinButtonExt;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Calendar;

import org.osgi.framework.BundleContext;

/**
 * The panel providing the settings for time
 */
public class TimePanel extends BaseSettingsPanel implements SaveButtonPressHandler {
    
    /**
     * Index plus one is the stored code: 1 is 24h, 2 is 12h, 3 is 12h am/pm.
     */
    private static final String[] TIME_FORMAT_VALUES          = { "24h", "12h", "12h am/pm" };
    private static final String   TIME_FORMAT_CONFIG_PROPERTY = "TIME_FORMAT";
    /**
     * Public, unlike the other keys, so other classes can read the same time property.
     */
    public  static final String   TIME_VALUE_CONFIG_PROPERTY  = "TIME_VALUE";
    
    private KSelectbox timeFormatSelect;
    private KSpinButtonExt timeValueInput;
    /**
     * Baseline hour, minute and second that isTimeModified compares against the spin field.
     */
    private int left, center, right;

    public TimePanel(BundleContext bc, CPConfigurable configuration,
            ApplicationLocalizer localizer) {
        super(bc, configuration, localizer);
        
        final String timeFormatLabel = this.localizer.getLocalizedProperty("TIME_FORMAT.DISPLAY_NAME");
        this.timeFormatSelect = getSelectBox(TIME_FORMAT_VALUES, TIME_FORMAT_CONFIG_PROPERTY);
        addCell(timeFormatLabel, this.timeFormatSelect, 0, 0);
        
        final String timeValueLabel = this.localizer.getLocalizedProperty("TIME_VALUE.DISPLAY_NAME");
        this.timeValueInput = new KSpinButtonExt(); 
        // Maxima are one above the largest value (23, 59, 59); no minima are set here, unlike the
        // date panel.
        this.timeValueInput.setMaxHours(23+1);      // hours
        this.timeValueInput.setMaxMinutes(59+1);    // minutes
        this.timeValueInput.setMaxSeconds(59+1);    // seconds
        this.timeValueInput.setFirstSeparatorChar((byte) 0);
        this.timeValueInput.setSecondSeparatorChar((byte) 2);
        
        final Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY yields 0 to 23 whichever format is selected, matching the 23+1 hour limit.
        setTimeValues(
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)
        );
        
        addCell(timeValueLabel, this.timeValueInput, 1, 0);
    }

    @Override
    protected void release() {
        this.timeFormatSelect = null;
        this.timeValueInput = null;
        super.release();
    }

    @Override
    public void onSaveButtonPressed() throws SaveError {
        final ConfigNode node = this.configurable.getConfig();
        
        // Zero-based selection becomes the stored code, so 12h am/pm (index 2) is saved as 3.
        final Byte timeFormat = new Byte((byte)(this.timeFormatSelect.getSelection() + 1));
        node.setProperty(TIME_FORMAT_CONFIG_PROPERTY, timeFormat);
        
        // Only a changed time is written, with a JVM-wide system property marking the change.
        if (isTimeModified()) {
            System.setProperty("bje.cp.changed.time", "true");
            // Texts 09, 05 and 30 become 09:05:30; the colons are fixed whatever format code was
            // chosen.
            final String time = new StringBuffer()
                .append(this.timeValueInput.getLeftText()).append(":")
                .append(this.timeValueInput.getCenterText()).append(":")
                .append(this.timeValueInput.getRightText())
                .toString();
            node.setProperty(TIME_VALUE_CONFIG_PROPERTY, time);
            // Resets the baseline so an unchanged field is not written again on the next save.
            updateTimeValues();
        }
        
        // Requires the configurable to be a SystemPreferences as well; preferences are applied on
        // every save.
        final SystemPreferences preferences = (SystemPreferences)this.configurable;
        preferences.applySystemPreferences(node);
    }

    /**
     * Sets both the baseline and the widget, so a freshly built panel counts as unmodified.
     */
    private void setTimeValues(int left, int center, int right) {
        this.left = left;
        this.center = center;
        this.right = right;
        this.timeValueInput.setLeft(left);
        this.timeValueInput.setCenter(center);
        this.timeValueInput.setRight(right);
    }

    private void updateTimeValues() {
        this.left = this.timeValueInput.getLeft();
        this.center = this.timeValueInput.getCenter();
        this.right = this.timeValueInput.getRight();
    }
    
    /**
     * True if any of hour, minute or second differs from the baseline.
     */
    private boolean isTimeModified() {
        return this.left != this.timeValueInput.getLeft()
            || this.center != this.timeValueInput.getCenter()
            || this.right != this.timeValueInput.getRight();
    }

}
