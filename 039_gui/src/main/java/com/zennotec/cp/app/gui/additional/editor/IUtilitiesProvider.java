package com.zennotec.cp.app.gui.additional.editor;

import com.zennotec.cp.app.gui.basic.KComponent;

/**
 * Texts and formatting the {@link ValueEditorPanel} takes from its host.
 */
public interface IUtilitiesProvider
{
    /**
     * @param key the property key
     * @return the localized text of the key
     */
    String getLocalizedProperty(String key);

    /**
     * @param key        the property key
     * @param defaultKey the key whose text is used when the key has none; null for no fallback
     * @return the localized text of the key
     */
    String getLocalizedProperty(String key, String defaultKey);

    /**
     * @param key           the property key
     * @param resourceTypes the resource types searched for the key
     * @return the localized text of the key
     */
    String getLocalizedProperty(String key, String[] resourceTypes);

    /**
     * @param info the DP info
     * @return the value of the data point as text
     */
    String asText(IDPInfo info);

    /**
     * @param language the language code
     * @return the name of the language
     */
    String getLanguageResource(String language);

    /**
     * @param country the country code
     * @return the name of the country
     */
    String getCountryResource(String country);

    /**
     * @param comp the component asking
     * @return true when the language/country resources are loaded
     */
    boolean isLanguageCountryLoaded(KComponent comp);
}
