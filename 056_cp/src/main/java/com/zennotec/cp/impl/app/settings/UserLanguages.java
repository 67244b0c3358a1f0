package com.zennotec.cp.impl.app.settings;

import com.zennotec.cp.sys.dpe.DPLanguage;

/**
 * Converts the user language (lang[_country[_variant]], e.g. "de" or "en_GB") to and from the
 * 4-character language data point (language and country code, e.g. "deDE").
 */
public class UserLanguages {

    /**
     * Countries of the languages whose country code is not their language code in upper case.
     */
    private static final String[][] COUNTRIES = {
        { "ar", "SA" }, { "cs", "CZ" }, { "da", "DK" }, { "el", "GR" }, { "en", "US" },
        { "et", "EE" }, { "iw", "IL" }, { "sl", "SI" }, { "sv", "SE" }, { "zh", "CN" }
    };

    /**
     * A language without a country gets its own, e.g. "en" gives "enUS" and "de" gives "deDE".
     */
    public static DPLanguage getDPLanguage(String userLanguage) {
        // For "en_GB" the parts are {"en", "GB"}; a variant after the country is not used.
        String[] parts = userLanguage.split("_");
        String country = parts.length > 1 ? parts[1] : null;
        // The table is searched only when no country was given; a match makes country non-null,
        // which ends the loop.
        for (int i = 0; country == null && i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][0].equals(parts[0])) {
                country = COUNTRIES[i][1];
            }
        }
        // "sv" gives "svSE" from the table, while "fr" has no entry and gives "frFR".
        return new DPLanguage(parts[0] + (country != null ? country : parts[0].toUpperCase()));
    }

    /**
     * Returns the available locale for the data point: lang_country if listed, else lang, else
     * null.
     */
    public static String getUserLanguage(DPLanguage language, String[] locales) {
        String value = language.getAsString().trim();
        if (value.length() < 2) {
            return null;
        }
        String lang = value.substring(0, 2).toLowerCase();
        // "enGB" gives lang "en" and full "en_GB".
        String full = lang + "_" + value.substring(2).trim().toUpperCase();
        String result = null;
        // An exact lang_country entry returns at once; a bare lang entry is kept in case no full
        // match follows.
        for (int i = 0; i < locales.length; i++) {
            if (locales[i].equals(full)) {
                return full;
            }
            if (locales[i].equals(lang)) {
                result = lang;
            }
        }
        return result;
    }
}
