/*
 * Declares read access to device settings such as time zone, coordinates, temperature unit,
 * languages, number separators, sounds, week start, start-page return, volume and two flags, plus
 * string names for modification topics. Each topic constant is the shared prefix followed by its
 * own suffix.
 */
package com.zennotec.cp.sys.settings;

import java.util.Locale;
import java.util.TimeZone;

public interface SystemSettings {
    /**
     * Every topic below is built on this prefix, so TIMEZONE_MODIFIED evaluates to
     * "com/zennotec/settings/timezone_modified".
     */
    String TOPIC_PREFIX = "com/zennotec/settings/";

    String TIMEZONE_MODIFIED = TOPIC_PREFIX + "timezone_modified";

    String LATITUDE_MODIFIED = TOPIC_PREFIX + "latitude_modified";

    String LONGITUDE_MODIFIED = TOPIC_PREFIX + "longitude_modified";

    String TEMP_UNIT_MODIFIED = TOPIC_PREFIX + "temp_unit_modified";

    String TIME_FORMAT_MODIFIED = TOPIC_PREFIX + "time_format_modified";

    String DATE_FORMAT_MODIFIED = TOPIC_PREFIX + "date_format_modified";

    /**
     * The suffix here is "current_time_modified", not the constant's name; the date topic below
     * follows the same pattern.
     */
    String SYSTEM_TIME_MODIFIED = TOPIC_PREFIX + "current_time_modified";

    String SYSTEM_DATE_MODIFIED = TOPIC_PREFIX + "current_date_modified";

    String USER_LANGUAGE_MODIFIED = TOPIC_PREFIX + "user_language_modified";

    String SYSTEM_LANGUAGE_MODIFIED = TOPIC_PREFIX + "system_language_modified";

    String FRAC_SEPARATOR_MODIFIED = TOPIC_PREFIX + "frac_separator_modified";

    String THOUSANDS_SEPARATOR_MODIFIED = TOPIC_PREFIX + "thousands_separator_modified";

    String BUTTON_CLICK_MODIFIED = TOPIC_PREFIX + "button_click_modified";

    String FIRST_DAY_OF_WEEK_MODIFIED = TOPIC_PREFIX + "first_day_of_week_modified";

    String PIN_ON_TOP_TIMEOUT_MODIFIED = TOPIC_PREFIX + "pin_on_top_timeout_modified";

    String MASTER_VOLUME_MODIFIED = TOPIC_PREFIX + "master_volume_modified";

    String TIME_LAPSE_MODE_MODIFIED = TOPIC_PREFIX + "time_lapse_mode_modified";

    /**
     * Unlike the topics, this key does not use the prefix and has a dotted form.
     */
    String SYSTEM_PROP_SCREENSAVER_STARTED = "bje.cp.screensaver.started";

    public TimeZone getTimeZone();

    public double getLatitude();

    public double getLongitude();

    public boolean isCelsius();

    public Locale getUserLanguage();

    public Locale getSystemLanguage();

    public char getFracSeparator();

    public char getThousandsSeparator();

    public String getButtonClick();

    public String getHelloSound();

    public int getFirstDayOfWeek();

    public int getReturnToStartPageTimeout();

    public int getMasterVolume();

    /**
     * This is the only setter here; every other setting is exposed read-only.
     */
    public void setMasterVolume(int volume);

    public String getReturnPageType();

    public int getReturnPageId();

    public boolean isFilePreview();

    public boolean isEnabledTimeLapseMode();

}
