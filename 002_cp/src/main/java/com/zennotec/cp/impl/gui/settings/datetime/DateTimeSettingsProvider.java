/*
 * Registers itself as an OSGi MultipleEntries service when constructed, offering a settings tree
 * with one root and three children (timezone, time, date), and builds the matching panel for a
 * child on request. The ID and path methods return new arrays built from the same string
 * constants, so any ID handed back to createPanel must equal one of those constants. The
 * configuration and localizer taken from the ApplicationService are passed to every panel it
 * creates. close must run once to unregister the service, because it clears the registration it
 * uses.
 */
package com.zennotec.cp.impl.gui.settings.datetime;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.gui.settings.MultipleEntries;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.impl.gui.settings.datetime.panels.DatePanel;
import com.zennotec.cp.impl.gui.settings.datetime.panels.TimePanel;
import com.zennotec.cp.impl.gui.settings.datetime.panels.TimezonePanel;
import com.zennotec.cp.sys.config.CPConfigurable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * An implementation of a MultipleEntries service providing the node structure 
 * & access to the  date/time settings: timezone, date and time
 */
public class DateTimeSettingsProvider implements MultipleEntries {
    
    /**
     * These IDs are both the tree path elements and the keys createPanel dispatches on, and the
     * public path getters return them too, so renaming one changes every path built from it.
     */
    private static final String TIMEZONE_SETTINGS_NODE = "TimezoneSettingsNode";
    private static final String DATE_SETTINGS_NODE     = "DateSettingsNode";
    private static final String TIME_SETTINGS_NODE     = "TimeSettingsNode";
    private static final String ROOT_ID                = "DateAndTimeSettings";
    
    private ServiceRegistration serviceRegistration;
    private final ApplicationLocalizer localizer;
    private final CPConfigurable config;
    private final BundleContext bc;

    /**
     * The ApplicationService serves as the CPConfigurable handed to the panels as well as the
     * source of the localizer. Registration comes last, so all fields are set before the framework
     * can call back into this object; the null argument registers it with no service properties.
     */
    public DateTimeSettingsProvider(BundleContext bc, ApplicationService applicationService) {
        this.bc = bc;
        this.config = applicationService;
        this.localizer = applicationService.getLocalizer();
        serviceRegistration = bc.registerService(MultipleEntries.class.getName(), 
            this, null);
    }

    /**
     * Clears the registration after unregistering, so a second call would hit a null reference.
     */
    public void close() {
        serviceRegistration.unregister();
        serviceRegistration = null;
    }
    
    public String[] getTimeSettingsPath() {
        return new String[] { ROOT_ID, TIME_SETTINGS_NODE };
    }
    
    public String[] getDateSettingsPath() {
        return new String[] { ROOT_ID, DATE_SETTINGS_NODE };
    }
    
    @Override
    public String[] getRootPath() {
        return new String[] { ROOT_ID };
    }

    @Override
    public String[] getRootDisplayNames() {
        return new String[] { localizer.getLocalizedProperty("DATE_AND_TIME.TITLE") };
    }
    
    @Override
    public String[] getChildrenIDs() {
        // The order here (timezone, time, date) must match getChildrenDisplayNames entry by entry,
        // since the two arrays are paired by index.
        return new String[] { TIMEZONE_SETTINGS_NODE, TIME_SETTINGS_NODE , DATE_SETTINGS_NODE };
    }

    @Override
    public String[] getChildrenDisplayNames() {
        // Same order as getChildrenIDs: index 0 timezone, 1 time, 2 date.
        return new String[] {
                localizer.getLocalizedProperty("TIMEZONE.DISPLAY_NAME"),
                localizer.getLocalizedProperty("TIME.TITLE"), 
                localizer.getLocalizedProperty("DATE.TITLE")
        };
    }
    
    @Override
    public void onTreeEnter() {
    }
    
    @Override
    public void onTreeExit() {
    }

    @Override
    public KComponent createPanel(String childID) {
        // Each call builds a fresh panel; an ID that matches none of the three constants,
        // including null, ends in the IllegalArgumentException below.
        if (TIMEZONE_SETTINGS_NODE.equals(childID)) {
            return new TimezonePanel(bc, config, localizer);
        }
        else if (DATE_SETTINGS_NODE.equals(childID)) {
            return new DatePanel(bc, config, localizer);
        }
        else if (TIME_SETTINGS_NODE.equals(childID)) {
            return new TimePanel(bc, config, localizer);
        }
        throw new IllegalArgumentException("Unknown child node ID: '"
                + childID + "'!");
    }

    @Override
    public void setTreeRow(String childID, TreeRow row) {
    }
    
    @Override
    public void destroyPanel(String childID, KComponent panel) {
        // The child ID is ignored; whichever panel is passed in is destroyed, so it must not be
        // null.
        panel.destroy();
    }
}
