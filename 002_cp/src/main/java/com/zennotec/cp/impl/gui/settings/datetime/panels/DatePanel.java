/*
 * Shows a date format selector and a three-part spin field holding day, month and two-digit year,
 * seeded from the current clock. On save it stores the format code and, only when the spin field
 * differs from its last known value, a date string laid out in the chosen format, then asks the
 * configuration to apply itself. A change listener on the selector keeps the spin field's format
 * in step with the selection. The left, center and right fields hold that last known day, month
 * and year; they are set in the constructor and refreshed after each saved date, so a repeated
 * save without edits writes no new date.
 */
package com.zennotec.cp.impl.gui.settings.datetime.panels;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.additional.KSpinButtonExt;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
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
 * The panel providing the settings for date
 */
public class DatePanel extends BaseSettingsPanel implements SaveButtonPressHandler, KChangeListener {
    
    /**
     * Each entry's index plus one is the format code stored under DATE_FORMAT and read by getDate:
     * 1 is DD-MM-YY, 2 is MM/DD/YY, 3 is DD.MM.YY, so reordering these strings changes the stored
     * codes.
     */
    private static final String[] DATE_FORMAT_VALUES          = { "DD-MM-YY", "MM/DD/YY", "DD.MM.YY" };
    private static final String   DATE_FORMAT_CONFIG_PROPERTY = "DATE_FORMAT";
    private static final String   DATE_VALUE_CONFIG_PROPERTY  = "DATE_VALUE";
    
    private KSelectbox dateFormatSelect;
    private KSpinButtonExt dateValueInput;
    /**
     * Baseline day, month and year that isDateModified compares against the spin field.
     */
    private int left, center, right;

    public DatePanel(BundleContext bc, CPConfigurable configuration,
            ApplicationLocalizer localizer) {
        super(bc, configuration, localizer);
        
        final String dateFormatLabel = this.localizer.getLocalizedProperty("DATE_FORMAT.DISPLAY_NAME");
        this.dateFormatSelect = getSelectBox(DATE_FORMAT_VALUES, DATE_FORMAT_CONFIG_PROPERTY);
        this.dateFormatSelect.addKChangeListener(this);
        addCell(dateFormatLabel, this.dateFormatSelect, 0, 0);
        
        final String dateValueLabel = this.localizer.getLocalizedProperty("DATE_VALUE.DISPLAY_NAME");
        // The widget's hours, minutes and seconds slots carry day, month and year; each maximum is
        // written as one above the largest wanted value (31+1 days, 12+1 months, 100 for years 00
        // to 99), and day and month start at 1.
        this.dateValueInput = new KSpinButtonExt(); 
        this.dateValueInput.setMinHours(1);
        this.dateValueInput.setMinMinutes(1);
        this.dateValueInput.setMaxHours(31+1);      // days
        this.dateValueInput.setMaxMinutes(12+1);    // months
        this.dateValueInput.setMaxSeconds(100);     // 2 digit year
        this.dateValueInput.setFirstSeparatorChar((byte) 1);
        this.dateValueInput.setSecondSeparatorChar((byte) 1);
        this.dateValueInput.setCheck(true);        
        // Must come after both widgets exist, since stateChanged reads the selector and writes to
        // the spin field; the null event is fine because stateChanged never reads it.
        stateChanged(null); // Show format corresponding to current selection
        
        // Calendar.MONTH is zero-based, hence the +1, and YEAR % 100 keeps the last two digits, so
        // a year ending in 07 gives 7.
        final Calendar cal = Calendar.getInstance();
        // Arguments are always day, month, year in that order, whatever format is selected.
        setDateValues(
                cal.get(Calendar.DATE),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.YEAR) % 100
        );

        addCell(dateValueLabel, this.dateValueInput, 1, 0);
    }

    @Override
    protected void release() {
        this.dateFormatSelect = null;
        this.dateValueInput = null;
        super.release();
    }

    @Override
    public void onSaveButtonPressed() throws SaveError {
        final ConfigNode node = this.configurable.getConfig();

        // Turns the zero-based selection into the stored code: choosing DD.MM.YY (index 2) stores
        // 3.
        final Byte dateFormat = new Byte((byte)(this.dateFormatSelect.getSelection() + 1));
        node.setProperty(DATE_FORMAT_CONFIG_PROPERTY, dateFormat);

        // The date is written only when it changed, and the JVM-wide system property marks that
        // change for whatever reads it.
        if (isDateModified()) {
            System.setProperty("bje.cp.changed.date", "true");
            // The three texts are read in day, month, year order and rearranged by getDate
            // according to the code just stored.
            final String value = getDate(
                    dateValueInput.getLeftText(), dateValueInput.getCenterText(), dateValueInput.getRightText(),
                    dateFormat.byteValue());
            node.setProperty(DATE_VALUE_CONFIG_PROPERTY, value);
            // Moves the baseline to the saved values so the next save sees no change unless the
            // user edits again.
            updateDateValues();
        }
        
        // The cast requires the configurable to also be a SystemPreferences, or a
        // ClassCastException follows; preferences are applied on every save, even when only the
        // format was stored.
        final SystemPreferences preferences = (SystemPreferences)this.configurable;
        preferences.applySystemPreferences(node);
    }

    /**
     * Texts are joined unchanged: with day 05, month 12, year 07, code 2 gives 12/05/07, code 3
     * gives 05.12.07, and any other code, including 1, gives 05-12-07.
     */
    private static String getDate(String day, String month, String year2Digits, byte dateFormat) {
        switch (dateFormat) {
        case 2:
            return new StringBuffer().append(month).append("/").append(day).append("/").append(year2Digits).toString();
        case 3:
            return new StringBuffer().append(day).append(".").append(month).append(".").append(year2Digits).toString();
        default:
            break;
        }
        return new StringBuffer().append(day).append("-").append(month).append("-").append(year2Digits).toString();
    }

    private void setDateValues(int left, int center, int right) {
        this.left = left;
        this.center = center;
        this.right = right;
        
        dateValueInput.setCenter(center);
        dateValueInput.setRight(right);
        dateValueInput.setLeft(left);
    }

    private void updateDateValues() {
        this.left = this.dateValueInput.getLeft();
        this.center = this.dateValueInput.getCenter();
        this.right = this.dateValueInput.getRight();
    }
    
    /**
     * True as soon as any of the three values differs from the baseline.
     */
    private boolean isDateModified() {
        return this.left != this.dateValueInput.getLeft()
            || this.center != this.dateValueInput.getCenter()
            || this.right != this.dateValueInput.getRight();
    }

    /**
     * Called by the selector on every change and once from the constructor with null; it uses only
     * the current selection, turned into the same one-based code that is saved.
     */
    public void stateChanged(KChangeEvent event) {
        this.dateValueInput.setDateFormat((byte)(this.dateFormatSelect.getSelection() + 1));
    }

}
