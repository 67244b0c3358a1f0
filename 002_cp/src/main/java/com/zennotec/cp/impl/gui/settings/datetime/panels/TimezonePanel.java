/*
 * Shows a list of every zone TimeZones knows, with localized names, next to latitude and longitude
 * number inputs, all loaded from the configuration. Row i of the list is TimeZones entry i,
 * because labels are added in index order, and the save handler turns the selected row straight
 * back into a zone ID. On save, each coordinate is written as a Double or removed when NaN, the
 * zone is stored unless it equals the default, in which case the key is removed, and the
 * configuration is then asked to apply itself. Absence of the timezone key therefore means the
 * default zone, both when loading and when saving.
 */
package com.zennotec.cp.impl.gui.settings.datetime.panels;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.gui.settings.utils.NumberInput;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.TimeZones;

import org.osgi.framework.BundleContext;

/**
 * The panel providing the settings for timezone
 */
public class TimezonePanel extends BaseSettingsPanel implements SaveButtonPressHandler {
    
    /**
     * Used in two places: selected when no zone is configured, and removed rather than stored on
     * save, so the configuration never holds this ID explicitly.
     */
    private static final String DEFAULT_TIMEZONE       = TimeZones.getTimeZoneId(32);
    public static final String TIMEZONE_DISPLAY_NAME   = "TIMEZONE.DISPLAY_NAME";
    private static final String TIMEZONE_CONFIG_PROPERTY    = "TIMEZONE";
    private static final String ASTRO_LONGITUDE_CONFIG_PROPERTY = "ASTRO_LONGITUDE";
    private static final String ASTRO_LATITUDE_CONFIG_PROPERTY  = "ASTRO_LATITUDE";
    
    /**
     * Left inset of list labels: 8 on 9-inch screens, 10 otherwise; it is an instance field
     * despite its constant-style name.
     */
    private final KInsets LIST_INSETS = new KInsets(0, KUtils.is9Inch() ? 8 : 10, 0, 0);
    
    /**
     * Returns the element itself as the cell, which works only because addTimezonesList adds
     * nothing but KLabels; any other element type would fail the cast.
     */
    private static final KListRenderer LIST_RENDERER = new KListRenderer() {

        @Override
        public KScrollableComponent getCellComponent(KList list, Object element,
                int column) {
            return (KLabel)element;
        }
    };
    
    private NumberInput longitudeInput;
    private NumberInput latitudeInput;
    private KList timezonesList;

    public TimezonePanel(BundleContext bc, CPConfigurable configuration,
            ApplicationLocalizer localizer) {
        super(bc, configuration, localizer);
        addTimezonesList();
        
        final String okButtonText = this.localizer.getLocalizedProperty("Button.OK");
        
        final String latitudeName = this.localizer.getLocalizedProperty("ASTRO_LATITUDE.DISPLAY_NAME");
        // Latitude is limited to -90 to 90 and starts from the stored value, or 0 when none is
        // stored.
        this.latitudeInput = new NumberInput(latitudeName,
                okButtonText, getNumberConfigValue(ASTRO_LATITUDE_CONFIG_PROPERTY),
                -90.0, 90.0);
        addCell(latitudeName, this.latitudeInput, 1, 0);
        
        final String longitudeName = this.localizer.getLocalizedProperty("ASTRO_LONGITUDE.DISPLAY_NAME");
        // Longitude is limited to -180 to 180, starting from the stored value or 0.
        this.longitudeInput = new NumberInput(longitudeName,
                okButtonText, getNumberConfigValue(ASTRO_LONGITUDE_CONFIG_PROPERTY),
                -180.0, 180.0);
        addCell(longitudeName, this.longitudeInput, 1, 1);
    }
    
    @Override
    protected void release() {
        this.longitudeInput = null;
        this.latitudeInput = null;
        this.timezonesList = null;
        super.release();
    }

    public void onSaveButtonPressed() {
        final ConfigNode root = this.configurable.getConfig();
        
        // Coordinates are saved before the zone, and all three land on the same node before it is
        // applied.
        saveDoubleConfigValue(root, ASTRO_LATITUDE_CONFIG_PROPERTY, this.latitudeInput.getValue());
        saveDoubleConfigValue(root, ASTRO_LONGITUDE_CONFIG_PROPERTY, this.longitudeInput.getValue());
        
        // The selected row doubles as the TimeZones index, relying on the list being filled in
        // index order.
        final String timezone = TimeZones.getTimeZoneId(this.timezonesList.getSelectedIndex());
        // Saving the default removes the key, so loading falls back to DEFAULT_TIMEZONE and
        // selects the same row.
        if (DEFAULT_TIMEZONE.equals(timezone)) {
            root.removeProperty(TIMEZONE_CONFIG_PROPERTY);
        }
        else {
            root.setProperty(TIMEZONE_CONFIG_PROPERTY, timezone);
        }
        
        final SystemPreferences preferences = (SystemPreferences)this.configurable;
        preferences.applySystemPreferences(root);
    }
    
    /**
     * A NaN value deletes the key, so a later getNumberConfigValue reads it back as 0 rather than
     * NaN.
     */
    private void saveDoubleConfigValue(ConfigNode node, String key, double value) {
        if (Double.isNaN(value)) {
            node.removeProperty(key);
        }
        else {
            node.setProperty(key, new Double(value));
        }
    }

    /**
     * A missing key gives 0; a stored value that is not a Double makes the cast throw a
     * ClassCastException.
     */
    private double getNumberConfigValue(String key) {
        final Double value = (Double)getConfigProperty(key);
        return (value != null) ? value.doubleValue() : 0;
    }
    
    private void addTimezonesList() {
        this.timezonesList = new KList(new KListColumn[] {
            new KListColumn(this.localizer.getLocalizedProperty(TIMEZONE_DISPLAY_NAME)),
        }, LIST_RENDERER, true);
        
        // The list fills column 0 from the top down to the panel height minus the vertical
        // padding.
        this.timezonesList.setBounds(getColumnX(0), 0, CELL_WITH, HEIGHT - V_PADDING);
        add(this.timezonesList);
        
        // No stored zone means the default is shown as selected.
        String selectedValue = (String)getConfigProperty(TIMEZONE_CONFIG_PROPERTY); 
        if (selectedValue == null) {
            selectedValue = DEFAULT_TIMEZONE;
        }
        
        // Stays -1 when the stored ID matches no entry, and that -1 is then passed to
        // setSelectedRow and scrollToChild.
        int selectedIndex = -1;
        final KLabel[] labels = new KLabel[TimeZones.getCount()];
        for (int i = 0; i < TimeZones.getCount(); i++) {
            final String zoneId = TimeZones.getTimeZoneId(i);
            final String name = this.localizer.getLocalizedProperty(TimeZones.getResourceKey(i), zoneId);
            // If two entries shared an ID, the later index would win, since the loop does not stop
            // on a match.
            if (zoneId.equals(selectedValue)) {
                selectedIndex = i;
            }
            labels[i] = new KLabel(name, this.LIST_INSETS, KComponent.ALIGNMENT_LEFT);
        }
        
        // Labels go in index order so that row i stays TimeZones entry i for the save handler.
        this.timezonesList.addElements(labels);
        this.timezonesList.setSelectedRow(selectedIndex);
        this.timezonesList.scrollToChild(selectedIndex);
    }

}
