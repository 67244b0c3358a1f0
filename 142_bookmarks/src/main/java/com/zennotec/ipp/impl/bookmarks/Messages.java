package com.zennotec.ipp.impl.bookmarks;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.Status;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Localized messages of the bookmarks plug-in.
 */
public class Messages {
    /**
     * The language comes from the IPP.language system property and defaults to "en".
     */
    private static Locale locale = new Locale(System.getProperty("IPP.language", "en"));  //$NON-NLS-1$ //$NON-NLS-2$
    private static UTF8Properties localizationMap = new UTF8Properties();
    // populate locMap with key/value pairs

    static {
        // The fallback load runs when the language file is missing or an exception occurs.
        try {
            InputStream in = Messages.class.getResourceAsStream(
                    "BookmarksPlugin_" + locale.getLanguage() + ".properties");//$NON-NLS-1$ //$NON-NLS-2$
            if (in == null)
                in = Messages.class.getResourceAsStream(
                        "BookmarksPlugin_en.properties");//$NON-NLS-1$
            load(in);
        } catch (Exception e) {
            load(Messages.class.getResourceAsStream(
                    "BookmarksPlugin_en.properties"));//$NON-NLS-1$ 
        }
    }

	public static void load(InputStream locTable) {
		try {
			if (locTable != null)
				localizationMap.load(locTable);
		} catch (Exception e) {
		    com.zennotec.ipp.impl.objects.Activator.getDefault().getLog().log(new Status(
                    4, "com.zennotec.ipp.objects", "Cannot load properties for bookmarks" , null, e)); //$NON-NLS-1$
		} finally {
		    try {
		        // Runs even when locTable is null; the resulting exception is caught and logged as
		        // a close failure.
		        locTable.close();
		    } catch (Exception e) {
		        com.zennotec.ipp.impl.objects.Activator.getDefault().getLog().log(new Status(
		                4, "com.zennotec.ipp.objects", "Cannot load close the stream" , null, e)); //$NON-NLS-1$
		    }
		}
	}
    /**
     * Returns the localized value of the key
     *
     * @param key
     *            the input value
     */
    public static String getString(String key) {
        String value = localizationMap.getProperty(key);
        // Missing keys come back as "!key!" so they stay visible instead of returning null.
        if (value == null)
            value = '!' + key + '!';
        return value;
    }

    /**
     * Formats the returned string
     *
     * @param key
     *            the string to format
     * @param args
     *            arguments
     */
    public static String format(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }

}
