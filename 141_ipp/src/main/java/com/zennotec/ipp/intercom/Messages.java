/*
 * Supplies localized text for the intercom plugin: when the class loads, a static block fills one
 * shared table from a properties resource picked by the IPP.language system property, falling back
 * to the English table. getString looks keys up in that table, and format passes the result to
 * MessageFormat.
 */
package com.zennotec.ipp.intercom;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.objects.Activator;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;

public class Messages {

    /**
     * Only the language part of this locale goes into the resource name, so a value like "de"
     * selects IntercomPlugin_de.properties.
     */
    private static Locale            locale          = new Locale(System.getProperty(
                    "IPP.language", "en")); //$NON-NLS-1$
    private static UTF8Properties    localizationMap = new UTF8Properties();

    static {
        // Load the localization table for the configured language, falling back to English
        try {
            Class thisClass = Messages.class;
            InputStream table = thisClass.getResourceAsStream("IntercomPlugin_" //$NON-NLS-1$
                    + locale.getLanguage() + ".properties"); //$NON-NLS-1$
            // A missing resource comes back as null, so an unsupported language falls back to
            // English here.
            if (table == null) {
                table = thisClass.getResourceAsStream("IntercomPlugin_en.properties"); //$NON-NLS-1$
            }
            Messages.load(table);
        } catch (Exception e) {
            Messages.load(Messages.class
                            .getResourceAsStream("IntercomPlugin_en.properties")); //$NON-NLS-1$
        }
    }

    public static void load(InputStream locTable) {
        try {
            // A null stream is skipped quietly; read or close failures are logged with severity 4
            // instead of thrown.
            if (locTable != null) {
                localizationMap.load(locTable);
            }
        } catch (Exception e) {
            Activator.getDefault().getLog().log(
                            new Status(4, "com.zennotec.ipp.objects", //$NON-NLS-1$
                                            "Cannot load properties for Intercom", null, e)); //$NON-NLS-1$
        } finally {
            try {
                if (locTable != null) {
                    locTable.close();
                }
            } catch (Exception e) {
                Activator.getDefault().getLog().log(
                                new Status(4,
                                                "com.zennotec.ipp.objects", "Cannot load close the stream", //$NON-NLS-1$ //$NON-NLS-2$
                                                null, e));
            }
        }
    }

    public static String getString(String key) {
        String value = localizationMap.getProperty(key);
        if (value == null) {
            // A missing key yields a visible marker, e.g. key "title" gives "!title!", never null.
            value = '!' + key + '!';
        }
        return value;
    }

    public static String format(String key, Object[] args) {
        // For example, a value "Call {0}" with args {"42"} becomes "Call 42".
        return MessageFormat.format(getString(key), args);
    }

}
