package com.zennotec.cp.app.gui.additional.editor;

/**
 * The GUI that hosts the {@link ValueEditorPanel}: it is told about edited values and shows the
 * language/country panel on request.
 */
public interface IGUIManager
{
    /**
     * Shows the panel to select the language and country of the given data point.
     * @param info the DP info
     */
    void showLanguageCountryPanel(IDPInfo info);

    /**
     * Hides the language/country panel again.
     */
    void hideLanguageCountryPanel();

    /**
     * A language and country were selected in the language/country panel.
     * @param language the language code
     * @param country  the country code
     */
    void setLanguageCountry(String language, String country);

    /**
     * The language/country resources are loaded, so language values can be shown.
     */
    void resourceLanguageCountryLoaded();

    /**
     * The value of the given data point was changed in the editor.
     * @param info the DP info
     */
    void elementUpdated(IDPInfo info);

    /**
     * Marks the edited data as modified or not.
     * @param modified true when modified
     */
    void setDataModified(boolean modified);
}
