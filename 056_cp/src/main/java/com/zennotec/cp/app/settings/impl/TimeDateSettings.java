/*
 * Builds the date and time settings page, where the user edits the clock time, the date, the time
 * and date formats, the astronomical latitude and longitude, and the time zone. When the user
 * confirms, only the changed values are written back to the configuration. getUI must run first:
 * it creates every frame, seeds each one from the wrapper's configured properties with fallbacks,
 * and registers this object as listener on the date format selector and on both buttons. Releasing
 * either button notifies the close listener and disposes the panel; only the OK button saves
 * first, through saveModifiedProperties. Selected indexes are turned back into stored values
 * through parallel arrays: Byte codes for the formats and zone ids for the time zones.
 */
package com.zennotec.cp.app.settings.impl;

import com.zennotec.cp.app.appmodel.CustomSettingsProvider;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.settings.KDateFrame;
import com.zennotec.cp.app.gui.settings.KListFrame;
import com.zennotec.cp.app.gui.settings.KNumberFrame;
import com.zennotec.cp.app.gui.settings.KSelectFrame;
import com.zennotec.cp.app.gui.settings.KTimeFrame;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.TimeZones;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.util.event.EventListener;

/**
 * Serves as the settings provider and as the listener for its own buttons and date format
 * selector. The wrapper is cast to both KApplication and DefaultCPConfigurable throughout, so it
 * must implement both.
 */
public class TimeDateSettings implements CustomSettingsProvider,
        KActionListener, ChangeListener {
    /**
     * Absolute pixel layout. The panel is 788 by 346, and the buttons sit at x 597 with size 191
     * by 49. That makes the button column end at 788, the panel's right edge, and the OK button at
     * y 297 end at 346, the bottom edge.
     */
    private final static int PANEL_X = 0;
    private final static int PANEL_Y = 0;
    private final static int PANEL_WIDTH = 788;
    private final static int PANEL_HEIGHT = 346;

    private final static int BUTTON_X = 597;
    private final static int BUTTON_OK_Y = 297;
    private final static int BUTTON_BACK_Y = 243;

    /**
     * A grid of three columns and three rows. Every frame position below is one cell of this grid,
     * and the time zone list is the only frame in column 3.
     */
    private final static int COLUMN_1_X = 0;
    private final static int COLUMN_2_X = 199;
    private final static int COLUMN_3_X = 399;
    private final static int ROW_1_Y = 27;
    private final static int ROW_2_Y = 163;
    private final static int ROW_3_y = 244;

    // time value
    private final static int TIME_VALUE_X = COLUMN_1_X;
    private final static int TIME_VALUE_Y = ROW_1_Y;
    // date value
    private final static int DATE_VALUE_X = COLUMN_2_X;
    private final static int DATE_VALUE_Y = ROW_1_Y;
    // time format
    private final static int TIME_FORMAT_X = COLUMN_1_X;
    private final static int TIME_FORMAT_Y = ROW_2_Y;
    // date format
    private final static int DATE_FORMAT_X = COLUMN_2_X;
    private final static int DATE_FORMAT_Y = ROW_2_Y;
    // latitude
    private final static int ASTRO_LATITUDE_X = COLUMN_1_X;
    private final static int ASTRO_LATITUDE_Y = ROW_3_y;
    // longitude
    private final static int ASTRO_LONGITUDE_X = COLUMN_2_X;
    private final static int ASTRO_LONGITUDE_Y = ROW_3_y;
    // Timezone
    private final static int TIME_ZONE_X = COLUMN_3_X;
    private final static int TIME_ZONE_Y = ROW_1_Y;

    // app and wrapper
    private Activator activator;
    /**
     * Supplies the localized texts and configured properties, and receives the saved configuration
     * through setConfig.
     */
    private SettingsWrapper wrapper;

    // callback
    private EventListener listener;

    /**
     * Created in getUI and cleared in dispose. dispose checks it for null, so dispose may run
     * before getUI or run twice.
     */
    private KPanel panel;
    private KPageTitle pageTitle;

    // frames
    private KTimeFrame timeValueFrame;
    /**
     * Like every frame field, this is null until getUI builds it and null again after dispose.
     * saveModifiedProperties and stateChanged dereference the frames, so they may only run in
     * between.
     */
    private KDateFrame dateValueFrame;
    private KSelectFrame timeSelectFrame;
    private KSelectFrame dateSelectFrame;
    private KNumberFrame latitudeFrame;
    private KNumberFrame longitudeFrame;
    private KListFrame timeZoneFrame;

    private KPushButton backButton;
    private KPushButton okButton;

    /**
     * Parallel to the select frames' entries: selected index i maps to the stored code at index i,
     * and getUI fills these as 1, 2, 3.
     */
    private Byte timeFormatValues[];
    private Byte dateFormatValues[];
    /**
     * Zone ids parallel to the list frame's display names, so a selected entry index converts back
     * to the id that gets stored.
     */
    private String timeZoneValues[];

    /**
     * Constructor for TimeDateSettings
     * 
     * @param activator
     * @param wrapper
     *            the settings wrapper
     */
    public TimeDateSettings(Activator activator, SettingsWrapper wrapper) {
        // Only stores the references; nothing is built until getUI.
        this.activator = activator;
        this.wrapper = wrapper;
    }

    /**
     * @see com.zennotec.cp.app.appmodel.CustomSettingsProvider#getCategoryName()
     */
    public String getCategoryName() {
        String category = ((KApplication) wrapper)
                .getLocalizedProperty("DATE_AND_TIME.TITLE");
        return category;
    }

    /**
     * returns UI panel for rendering
     * 
     * @return KPanel
     */
    public KPanel getUI() {

        // The page title is the localized general title with this category's name appended.
        pageTitle = new KPageTitle(((KApplication) wrapper)
                .getLocalizedProperty("TITLE"));
        pageTitle.appendTitle(getCategoryName());

        // time frame and date frame
        timeValueFrame = new KTimeFrame();
        timeValueFrame
                .setSpinHeadline(((KApplication) wrapper)
                        .getLocalizedProperty("TIME_VALUE.DISPLAY_NAME"));
        timeValueFrame.setLocation(TIME_VALUE_X, TIME_VALUE_Y);

        dateValueFrame = new KDateFrame();
        dateValueFrame.setSpinHeadline(((KApplication) wrapper)
                .getLocalizedProperty("DATE_VALUE.DISPLAY_NAME"));
        dateValueFrame.setLocation(DATE_VALUE_X, DATE_VALUE_Y);

        // time and date format
        Byte mod0 = new Byte((byte) 1);
        Byte mod1 = new Byte((byte) 2);
        Byte mod2 = new Byte((byte) 3);
        timeFormatValues = new Byte[] { mod0, mod1, mod2 };
        timeSelectFrame = createSelectFrame(
                ((KApplication) wrapper)
                        .getLocalizedProperty("TIME_FORMAT.DISPLAY_NAME"),
                "TIME_FORMAT",
                mod0,
                new String[] { "24h", "12h", "12h am/pm" },
                timeFormatValues, TIME_FORMAT_X, TIME_FORMAT_Y);

        dateFormatValues = new Byte[] { mod0, mod1, mod2 };
        // Must exist before the change listener is added and before stateChanged runs, because
        // stateChanged reads this frame's selected index.
        dateSelectFrame = createSelectFrame(
                ((KApplication) wrapper)
                        .getLocalizedProperty("DATE_FORMAT.DISPLAY_NAME"),
                "DATE_FORMAT",
                mod0,
                new String[] { "DD-MM-YY",
                        "MM/DD/YY", "DD.MM.YY" },
                dateFormatValues, DATE_FORMAT_X, DATE_FORMAT_Y);

        // update the date value frame when the date format changes
        dateSelectFrame.addSelectChangeListener(this);

        // call handler even with null values to initialize dateValueFrame
        // format
        this.stateChanged(null);

        // astronomical times latitude, longitude
        latitudeFrame = createDoubleFrame(
                ((KApplication) wrapper)
                        .getLocalizedProperty("ASTRO_LATITUDE.DISPLAY_NAME"),
                "ASTRO_LATITUDE", null,
                -90.0,
                90.0,
                ASTRO_LATITUDE_X, ASTRO_LATITUDE_Y);

        // Latitude and longitude pass no default, so an unset property shows an empty NaN field.
        // The bounds handed to setMin and setMax are ±90 for latitude and ±180 for longitude.
        longitudeFrame = createDoubleFrame(
                ((KApplication) wrapper)
                        .getLocalizedProperty("ASTRO_LONGITUDE.DISPLAY_NAME"),
                "ASTRO_LONGITUDE", null,
                -180.0,
                180.0, ASTRO_LONGITUDE_X,
                ASTRO_LONGITUDE_Y);

        // build lists of timezones:
        // 1. TZs from Properties in their localized contextual text as
        // names,
        // 2. Timezones as Ids in a parallel array
        int zoneCount = TimeZones.getCount();
        // Both arrays have the same length and order: displayValues is what the list shows and
        // timeZoneValues is what gets stored.
        String[] displayValues = new String[zoneCount];
        timeZoneValues = new String[zoneCount];

        // localized display name per zone, falling back to the zone id
        for (int i = 0; i < zoneCount; i++) {
            // The same index i gives both the id and the resource key, which keeps the two arrays
            // aligned with TimeZones' order.
            String zoneId = TimeZones.getTimeZoneId(i);
            timeZoneValues[i] = zoneId;
            displayValues[i] = wrapper.getLocalizedProperty(
                    TimeZones.getResourceKey(i), zoneId);
        }

        timeZoneFrame = new KListFrame();
        timeZoneFrame.setLocation(TIME_ZONE_X, TIME_ZONE_Y);
        timeZoneFrame
                .setHeadline(((KApplication) wrapper)
                        .getLocalizedProperty("TIMEZONE.DISPLAY_NAME"));

        // add TZ display names to panel
        timeZoneFrame.setListEntries(displayValues);

        // initialize frame with configured timezone
        String zoneId = (String) ((DefaultCPConfigurable) wrapper).getProperty(
                new String[1], "TIMEZONE");
        if (zoneId == null) {
            // fall back to the default zone
            zoneId = TimeZones.getTimeZoneId(32);
        }

        // The search compares zone ids, not display names. If no id matches, setSelectedEntry is
        // never called and the list keeps its initial selection.
        if (zoneId != null) {
            for (int i = 0; i < timeZoneValues.length; i++) {
                if (timeZoneValues[i].equals(zoneId)) {
                    timeZoneFrame.setSelectedEntry(i);
                    break;
                }
            }
        }

        // Both buttons share this object as listener, and releasedShort tells them apart by
        // comparing the event source with okButton.
        backButton = new KPushButton(((KApplication) wrapper)
                .getLocalizedProperty("SETTINGS.BUTTON.BACK"), false, true);
        backButton.setBounds(BUTTON_X, BUTTON_BACK_Y, 191,
                49);
        backButton.addKActionListener(this);

        okButton = new KPushButton(((KApplication) wrapper)
                .getLocalizedProperty("SETTINGS.BUTTON.OK"), false, true);
        okButton.setBounds(BUTTON_X, BUTTON_OK_Y, 191,
                49);
        okButton.addKActionListener(this);

        panel = new KPanel(null,
                "TimeDateSettings Panel");
        panel.setBounds(PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT);
        panel.add(pageTitle);
        panel.add(timeValueFrame);
        panel.add(dateValueFrame);
        panel.add(timeSelectFrame);
        panel.add(dateSelectFrame);
        panel.add(latitudeFrame);
        panel.add(longitudeFrame);
        panel.add(timeZoneFrame);
        panel.add(backButton);
        panel.add(okButton);

        return panel;
    }

    /**
     * @see com.zennotec.cp.app.appmodel.CustomSettingsProvider#dispose()
     */
    public void dispose() {
        // Drops the panel and the frame references. A later getUI call recreates every frame, so
        // the page can be shown again.
        if (panel != null)
            panel.dispose();

        panel = null;

        pageTitle = null;

        // frames
        timeValueFrame = null;
        dateValueFrame = null;
        timeSelectFrame = null;
        dateSelectFrame = null;
        latitudeFrame = null;
        longitudeFrame = null;
        timeZoneFrame = null;
    }

    /**
     * Util method to create a decimal field
     * 
     * @param text
     *            label text for the object
     * @param property
     *            sub property
     * @param defValue
     *            value used when the property is not configured
     * @param min
     *            minimum value
     * @param max
     *            maximum value
     * @param x
     *            x position relative on panel
     * @param y
     *            y position relative on panel
     * @return the created component frame
     */
    private KNumberFrame createDoubleFrame(final String text,
            final String property, final Number defValue, final double min,
            final double max, final int x, final int y) {
        // The frame shows the configured value if there is one, otherwise defValue, otherwise NaN,
        // which leaves the field empty.
        KNumberFrame frame = new KNumberFrame(1,
                ((DefaultCPConfigurable) wrapper).getType());
        frame.setLocation(x, y);

        // Whatever is stored, or defValue, must be a Double or null, because it is cast to Double
        // below; any other Number subtype would throw ClassCastException.
        Number number = (Number) ((DefaultCPConfigurable) wrapper)
                .getProperty(new String[1], property);
        number = number != null ? number : defValue;

        if (number == null) {
            // set number field to 'empty'
            number = new Double(Double.NaN);
        }

        // number value and range
        frame.setField(((Double) number).doubleValue());
        frame.setMin(min);
        frame.setMax(max);

        frame.setHeadline(text);
        String deleteText = ((KApplication) wrapper)
                .getLocalizedProperty("SETTINGS.BUTTON.DELETE");
        String cancelText = ((KApplication) wrapper)
                .getLocalizedProperty("SETTINGS.BUTTON.CANCEL");
        String okText = ((KApplication) wrapper)
                .getLocalizedProperty("SETTINGS.BUTTON.OK");
        frame.setTexts(cancelText, okText, deleteText);

        return frame;
    }

    /**
     * Selects the entry whose code in properties equals the configured value, or defValue if
     * unset, compared by intValue. For example, a stored DATE_FORMAT of 2 selects index 1,
     * MM/DD/YY. With no match or no value, setSelectedIndex is never called and the frame keeps
     * its own initial selection.
     */
    private KSelectFrame createSelectFrame(String text, String property,
            Number defValue, String[] menu, Byte[] properties, int x, int y) {
        KSelectFrame frame = new KSelectFrame();
        frame.setHeadline(text);
        frame.setSelectionEntries(menu);
        frame.setLocation(x, y);

        Number value = (Number) ((DefaultCPConfigurable) wrapper).getProperty(
                new String[1], property);
        value = (value == null) ? defValue : value;

        if (value != null) {
            for (int i = 0; i < properties.length; i++) {
                if (properties[i].intValue() == value.intValue()) {
                    frame.setSelectedIndex(i);
                    break;
                }
            }
        }

        return frame;
    }

    /**
     * @see com.zennotec.cp.app.appmodel.CustomSettingsProvider#addCloseListener(com.zalnoren.util.event.EventListener)
     */
    public void addCloseListener(EventListener listener) {
        // Only one listener is kept, and a second call replaces the first. It must be set before
        // any button release, since releasedShort calls it without a null check.
        this.listener = listener;
    }

    /**
     * Writes each changed frame into the node under the wrapper's config root. It hands the whole
     * root back through setConfig only if at least one frame reported a change, so an unchanged
     * page writes nothing back.
     */
    private void saveModifiedProperties() {

        ConfigNode configRoot = ((DefaultCPConfigurable) wrapper)
                .getConfig();

        ConfigNode configNode = SettingsFullScreenView.getNode(configRoot,
                new String[1]);

        boolean modified = false;

        if (Logger.isTimeDebugOn()) {
            Logger.debugTime("Closing Date-Time settings page");
        }

        // store time, on change set Modified=true
        if (timeValueFrame.isModified()) {
            modified = true;

            // Sets a JVM-wide system property marking that the user changed the time; nothing here
            // ever clears it.
            System.setProperty("bje.cp.changed.time", "true");

            // reset configured time on change
            wrapper.resetConfigTime();

            String hours[] = timeValueFrame.getSpinTexts();
            String value = SettingsFullScreenView.getTime(hours[0], hours[1], hours[2]);
            configNode.setProperty("TIME_VALUE", value);
        }

        // The date is rewritten even when only the format changed, because getDate takes the
        // format code and the stored DATE_VALUE depends on it. For example, switching to index 2
        // passes code 3 with the same spinner texts.
        if (dateValueFrame.isModified() || dateSelectFrame.isModified()) {
            modified = true;

            System.setProperty("bje.cp.changed.date", "true");

            // reset configured date on change
            wrapper.resetConfigDate();

            String hours[] = dateValueFrame.getSpinTexts();
            byte datemodus = dateFormatValues[dateSelectFrame.getSelectedIndex()];
            String value = SettingsFullScreenView.getDate(activator, hours[0], hours[1],
                    hours[2], datemodus);
            configNode.setProperty("DATE_VALUE", value);
        }

        // store time format, on change set Modified=true
        if (timeSelectFrame.isModified()) {
            modified = true;

            // Turns the index back into a code: choosing 12h am/pm at index 2 stores Byte 3.
            Byte value = timeFormatValues[timeSelectFrame.getSelectedIndex()];

            configNode.setProperty("TIME_FORMAT", value);
        }

        // store date format, on change set Modified=true
        if (dateSelectFrame.isModified()) {
            modified = true;
            // Runs together with the date branch above, so a single format change writes both
            // DATE_VALUE and DATE_FORMAT.
            Byte value = dateFormatValues[dateSelectFrame.getSelectedIndex()];
            configNode.setProperty("DATE_FORMAT", value);
        }

        // latitude
        if (latitudeFrame.isModified()) {
            modified = true;

            // An emptied field yields NaN, which setConfigDouble turns into a removal rather than
            // a stored value.
            Double value = new Double(latitudeFrame.getField());
            setConfigDouble(configNode, "ASTRO_LATITUDE",
                    value);
        }

        // longitude
        if (longitudeFrame.isModified()) {
            modified = true;

            Double value = new Double(longitudeFrame.getField());
            setConfigDouble(configNode, "ASTRO_LONGITUDE", value);
        }

        // TimeZone
        if (timeZoneFrame.isModified()) {
            modified = true;

            // Stores the zone id, never the localized name shown in the list.
            String value = timeZoneValues[timeZoneFrame.getSelectedEntry()];

            configNode.setProperty("TIMEZONE", value);
        }

        if (modified) {
            if (Logger.isTimeDebugOn()) {
                Logger.debugTime("Date-Time settings modified: " + configRoot);
            }
            // set app properties
            wrapper.setConfig(configRoot);
        } else {
            if (Logger.isTimeDebugOn()) {
                Logger.debugTime("Date-Time settings not modified");
            }
        }
    }

    /**
     * Removing the property instead of storing NaN means the next getUI finds nothing, falls back
     * to the null default and shows an empty field again.
     */
    private static void setConfigDouble(ConfigNode node, String name,
            Double value) {
        if (value.isNaN()) {
            node.removeProperty(name);
        } else {
            node.setProperty(name, value);
        }
    }

    /**
     * Press and long-press events are ignored; all handling happens on release.
     */
    public void risingEdge(KAction knob) {
    }

    public void longPress(KAction knob) {
    }

    /**
     * A long release behaves exactly like a short one.
     */
    public void releasedLong(KAction knob) {
        releasedShort(knob);
    }

    public void releasedShort(KAction knob) {
        // Only OK saves, so Back goes straight to notifying and disposing and the edits are
        // dropped. An IllegalArgumentException while saving returns early, so the listener is not
        // notified and the panel is not disposed.
        if (knob.getSource() == okButton) {
            try {
                saveModifiedProperties();
            } catch (IllegalArgumentException e) {
                return;
            }
        }
        
		// notify parent
		listener.event(null, null);
        // Runs after the listener call, so the panel and frames still exist while the listener
        // handles the close.
        dispose();
    }

    /**
     * getUI also calls this directly with a null event, so it must not read e. It needs both date
     * frames to exist and gives the date frame the selected format code; for example, index 0
     * gives 1.
     */
    public void stateChanged(ChangeEvent e) {
        // set date format in KDateFrame
        dateValueFrame
                .setDateFormat(dateFormatValues[dateSelectFrame.getSelectedIndex()]);
    }
}
