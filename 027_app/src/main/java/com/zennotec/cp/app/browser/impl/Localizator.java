/*
 * Looks up localized text through an application and falls back to the key itself when no
 * application was given.
 */
package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.appmodel.KApplication;

/**
 * This class localizates appropriate string 
 * 
 */
public class Localizator {
	
	private final KApplication application;

	public Localizator(KApplication application) {
		this.application = application;
	}
	
	/**
	 * Only a null application triggers the fallback; a null lookup result is returned as is.
	 */
	public String getLocalizationText(String key) {
		return (application != null) ?
				application.getLocalizedProperty(key) : key;
	}
}
