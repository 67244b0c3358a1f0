/*
 * Loads the "help" bundle once at class load for the language in the IPP.language system property,
 * defaulting to "en", and serves its strings by key.
 */
package com.zennotec.ipp.help;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message cache.
 * 
 */

public class Messages {

	private static final String BUNDLE_NAME = "help"; //$NON-NLS-1$

	private static Locale locale = new Locale(System.getProperty("IPP.language", "en"));
	private static ResourceBundle RESOURCE_BUNDLE;
	static {
		try {
			RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, locale);
		} catch (MissingResourceException e) {
			// If the English bundle is also missing, the exception escapes the static block and
			// the class fails to load.
			RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new Locale("en"));
		}
	}

	/**
	 * Get the locale currently used for the help messages.
	 * 
	 * @return currently used locale
	 */
	public static final Locale getLocale() {
		return locale;
	}
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key "title" yields "!title!" rather than an exception.
			return '!' + key + '!';
		}
	}
}
