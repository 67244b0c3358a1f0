package com.zennotec.cp.sys.settings;

import java.util.Locale;
import java.util.TimeZone;

/**
 * SystemSettings This interface describes information and granted rights can 
 * be obtained by this iLAM Service.
 */

public interface SystemSettings 
{
    /**
     * Every *_MODIFIED key is this prefix plus a suffix, so TIMEZONE_MODIFIED is
     * "com/zennotec/settings/TIMEZONE". The suffix does not always match the constant name:
     * THOUSANDS_SEPARATOR_MODIFIED ends in "1000_SEPARATOR" and FIRST_DAY_OF_WEEK_MODIFIED ends in
     * "STARTING_DAY_OF_WEEK". Listeners must match on the string values, not the names.
     * SYSTEM_PROP_SCREENSAVER_STARTED does not use this prefix. Fields of an interface are
     * implicitly public static final, so this prefix is part of the public API even without the
     * modifiers, and changing it changes every derived key.
     */
    static final String TOPIC_PREFIX = "com/zennotec/settings/";
    
    /**
     * Defines property for getting information, or event 
     * property identifier, that the TimeZone system parameter has been modified.
     */
    public static final String TIMEZONE_MODIFIED =  TOPIC_PREFIX + "TIMEZONE";
        
    /**
     * Defines property for getting information, or event 
     * property identifier, that the Latitude system parameter has been modified.
     */
    public static final String LATITUDE_MODIFIED =  TOPIC_PREFIX + "ASTRO_LATITUDE";
    
    /**
     * Defines property for getting information, or event 
     * property identifier, that the Longitude system parameter has been modified.
     */
    public static final String LONGITUDE_MODIFIED =  TOPIC_PREFIX + "ASTRO_LONGITUDE";
    
    /**
     * Defines property for getting information, or event 
     * property identifier, that the Temperature measurement unit system
     * parameter has been modified.
     */
    public static final String TEMP_UNIT_MODIFIED =  TOPIC_PREFIX + "TEMP_UNIT";
    
    
    /**
     * Defines property for getting information, or event 
     * property identifier, that the calculated internal temperature
     * has been modified.
     */
    public static final String CALCULATED_INTENRAL_TEMP_MODIFIED =  TOPIC_PREFIX + "CALCULATED_INTENRAL_TEMP";
    
    /**
     * Defines property for getting information, or event 
     * property identifier, that the Time format system parameter has been modified.
     */
    public static final String TIME_FORMAT_MODIFIED =  TOPIC_PREFIX + "TIME_FORMAT";

    /**
     * Defines property for getting information, or event 
     * property identifier, that the Date format system parameter has been modified.
     */
    public static final String DATE_FORMAT_MODIFIED =  TOPIC_PREFIX + "DATE_FORMAT";
                
    /**
     * Defines property for getting information, or event 
     * property identifier, that the system time has been modified.
     */
    public static final String SYSTEM_TIME_MODIFIED = TOPIC_PREFIX + "TIME_VALUE";
    
    /**
     * Defines property for getting information, or event 
     * property identifier, that the system date has been modified.
     */
    public static final String SYSTEM_DATE_MODIFIED = TOPIC_PREFIX + "DATE_VALUE";
    
    
    /**
     * Defines property for getting information about user setup language values
     * like current user setup selected language,
     * the value must be a String or it will be provided as an event
     * property while posting this event.
     */
    public static final String USER_LANGUAGE_MODIFIED =  TOPIC_PREFIX + "USER_LANGUAGE";

    /**
     * Defines property for getting information about system setup language values
     * like current system selected language,
     * the value must be a String or it will be provided as an event
     * property while posting this event.
     */
    public static final String SYSTEM_LANGUAGE_MODIFIED =  TOPIC_PREFIX + "SYSTEM_LANGUAGE";


      /**
       * Defines property for getting information about
       * the button click system parameter.
       */
    public static final String BUTTON_CLICK_MODIFIED =  TOPIC_PREFIX + "BUTTON_CLICK";

      /**
       * Defines property for getting information about first day of week system parameter.
       */
    public static final String FIRST_DAY_OF_WEEK_MODIFIED =  TOPIC_PREFIX + "STARTING_DAY_OF_WEEK";

      /**
       * Defines property for getting information about return to Home page timeout parameter.
       * In case of value  zero, no timeout will be used.
       */
    public static final String RETURN_TO_START_PAGE_TIMEOUT_MODIFIED =  TOPIC_PREFIX + "RETURN_START_TIMEOUT";


      /**
       * Defines property for getting information if time  lapse mode is enabled.
       */
    public static final String TIME_LAPSE_MODE_MODIFIED =  TOPIC_PREFIX + "TIME_LAPSE_MODE";

      /**
       * Event topic sent when the PIN on top timeout has been modified.
       */
    public static final String PIN_ON_TOP_TIMEOUT_MODIFIED =  TOPIC_PREFIX + "pin_on_top_timeout_modified";

      /**
       * Event topic sent when the master volume has been modified.
       */
    public static final String MASTER_VOLUME_MODIFIED =  TOPIC_PREFIX + "master_volume_modified";


    /**
     * Defines property for getting information about
     * type of fraction separator in the numbers
     * it will be a Character
     */
    public static final String FRAC_SEPARATOR_MODIFIED =  TOPIC_PREFIX + "FRAC_SEPARATOR";
    
    
    /**
     * Defines property for getting information about
     * type of thousands separator in the numbers
     * it will be a Character
     */
    public static final String THOUSANDS_SEPARATOR_MODIFIED =  TOPIC_PREFIX + "1000_SEPARATOR";
    
    
    /**
     * Defines property for getting information if warning dialog sound is enabled.
     */
    public static final String WARNING_DIALOG_SOUND_MODIFIED =  TOPIC_PREFIX + "WARNING_DIALOG_SOUND";

    /**
     * Defines property for getting information if error dialog sound is enabled.
     */
    public static final String ERROR_DIALOG_SOUND_MODIFIED =  TOPIC_PREFIX + "ERROR_DIALOG_SOUND";


    /**
     * Defines a system property that is set when the HMI screensaver is displayed.
     */
    public static final String SYSTEM_PROP_SCREENSAVER_STARTED =  "bje.cp.screensaver.started";

    /**
     * This method gets a TimeZone system property value
     * @return TimeZone object.
     */
    public TimeZone getTimeZone();
    
    
    /**
     * This method gets a Latitude system property value
     * @return double.
     */
    public double getLatitude();
    
    
    /**
     * This method gets a Longitude system property value
     * @return double.
     */
    public double getLongitude();
    
    /**
     * This method gets whether the temperature unit is Celsius.
     * @return boolean.
     */
    public boolean isCelsius();
    
    /**
     * This method gets current User Setup selected 
     * Language system property value
     * @return Locale.
     */
    public Locale getUserLanguage();
    
    /**
     * This method gets current System Setup selected 
     * Language system property value
     * @return Locale.
     */
    public Locale getSystemLanguage();
    
    
      /**
       * This method gets information about current value for the button click parameter.
       * @return String value describing the adjusted value, or null.
       */
    public String getButtonClick();
    
      /**
       * This method gets information about current value for the hello sound parameter.
       * @return String value describing the adjusted value, or null.
       */
    public String getHelloSound();
    
    
    
    /**
     * This method gets information about current value for
     * the fraction separator type parameter.
     * @return char value describing the adjusted value.
     */
    public char getFracSeparator();
    
    
    
    /**
     * This method gets information about current value for
     * the thousands separator type parameter.
     * @return char value describing the adjusted value.
     */
    public char getThousandsSeparator();
    
      /**
       * This method gets information about current value of the first day of the week parameter.
       * @return first day of week parameter value.
       */
    public int getFirstDayOfWeek();
    
      /**
       * This method gets information about current value of the return to Home page timeout parameter.
       * In case of zero, the return to Home screen functionality is disabled.
       * @return return to Home page timeout parameter value.
       */
    public int getReturnToStartPageTimeout();

      /**
       * This method gets the master volume.
       * @return master volume value.
       */
    public int getMasterVolume();

      /**
       * This method sets the master volume; a change is announced on MASTER_VOLUME_MODIFIED.
       * @param volume the new master volume.
       */
    public void setMasterVolume(int volume);

      /**
       * This method gets information if the file preview is enabled.
       * @return <code>true</code> if file preview is enabled, <code>false</code> otherwise.
       */
    public boolean isFilePreview();
  
      /**
       * This method gets the type of page which is used for redirection when timer expires
       * @return application or global navigator page
       */
    public String getReturnPageType();

      /**
       * This method gets the id of page which is used for redirection when timer expires
       * @return id of the page
       */
    public int getReturnPageId();

      /**
       * This method gets information if time lapse mode is enabled.
       * @return <code>true</code> if time lapse mode is enabled,
       * <code>false</code> otherwise.
       */  
    public boolean isEnabledTimeLapseMode();
    
    
      /**
       * This method gets information about current value for the longest push time.
       * @return return the value of the longest push time.
       */
    public int getLongPushTime();
    
    /**
     * Returns the title font size in pixels.
     * @return int value describing the font size in pixels.
     */
    public int getTitleFontSize();
    
    /**
     * Returns the title text alignment.
     * @return int value describing the text alignment.
     */
    public int getTitleAlignment();

    /**
     * Returns the text color for the title.
     * @return String value representing the color.
     */
    public String getTitleTextColor();
    
    /**
     * Returns the color or background image used as screen background.
     * @return String value representing the color or the background image.
     */
    public String getScreenBackground();

    /**
     * Get CurrentValue for the warning dialog sound parameter.
     * @return <code>true</code> if warning dialog sound is enabled,
     * <code>false</code> otherwise.
     */
    public boolean isWarningDialogSoundEnabled();
    
    
    /**
     * Get CurrentValue for the error dialog sound parameter.
     * @return <code>true</code> if error dialog sound is enabled,
     * <code>false</code> otherwise.
     */
    
    public boolean isErrorDialogSoundEnabled();
       
         
    /**
     * This method gets calculated internal temperature.
     * @return double value.
     */
    public double getCalculatedInternalTemperature();
}
