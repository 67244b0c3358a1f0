package com.zennotec.cp.app.gui.additional.editor;

import java.util.Locale;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.trolltech.qt.core.QSizeF;

/**
 * Panel to select the language and country of a language data point; it stands in the place of
 * the panel that shows the {@link ValueEditorPanel} and gives the codes to the GUI manager.
 */
public class LanguageCountryPanel extends KPanel implements KActionListener
{
    /** The language and country resources are loaded: */
    public boolean isInitialized;

    /** The ISO codes of the select boxes' elements: */
    private String[] languages;
    private String[] countries;

    private KSelectbox languageSelect;
    private KSelectbox countrySelect;
    private KPushButton okButton;
    private KPushButton cancelButton;

    /** The GUI manager: */
    private IGUIManager guiManager;

    /**
     * Construct the language/country panel
     * @param owner the panel it stands in place of
     * @param g the gui manager
     * @param size the size of the panel
     * @param u the utilities provider
     */
    public LanguageCountryPanel(final KComponent owner, final IGUIManager g, final QSizeF size, final IUtilitiesProvider u)
    {
        super("language country panel", true);
        guiManager = g;
        setSize(size.width(), size.height());

        // The select boxes are filled in the same order as these arrays, so a selection index is
        // also the index of its ISO code.
        languages = Locale.getISOLanguages();
        countries = Locale.getISOCountries();
        languageSelect = new KSelectbox();
        for (int i = 0; i < languages.length; i++)
        {
            // Names come from the JVM's default display locale, not from the utilities provider.
            languageSelect.addElement(getLanguageResource(languages[i]));
        }
        languageSelect.setSizeInCells(1, 1);
        languageSelect.setPosition(GUIConstants.getCellLocation(0, 0));
        add(languageSelect);
        countrySelect = new KSelectbox();
        for (int i = 0; i < countries.length; i++)
        {
            countrySelect.addElement(getCountryResource(countries[i]));
        }
        countrySelect.setSizeInCells(1, 1);
        countrySelect.setPosition(GUIConstants.getCellLocation(0, 1));
        add(countrySelect);

        okButton = new KPushButton(u.getLocalizedProperty("Button.OK"), false, true);
        okButton.addKActionListener(this);
        // OK takes the second to last cell of the last row and Cancel the last one.
        okButton.setPosition(GUIConstants.getCellLocation(GUIConstants.getLastCellRow(), GUIConstants.getLastCellColumn() - 1));
        add(okButton);
        cancelButton = new KPushButton(u.getLocalizedProperty("Button.Cancel"), false, true);
        cancelButton.addKActionListener(this);
        cancelButton.setPosition(GUIConstants.getCellLocation(GUIConstants.getLastCellRow(), GUIConstants.getLastCellColumn()));
        add(cancelButton);
        // Set only after both select boxes and both buttons are added.
        isInitialized = true;
    }

    /**
     * @param language the ISO language code
     * @return the name of the language
     */
    public String getLanguageResource(final String language)
    {
        // A code that Locale cannot name is shown as the code itself.
        return new Locale(language).getDisplayLanguage();
    }

    /**
     * @param country the ISO country code
     * @return the name of the country
     */
    public String getCountryResource(final String country)
    {
        // An empty language gives a locale that has only the country.
        return new Locale("", country).getDisplayCountry();
    }

    /**
     * Only a release acts; rising edges and long presses are ignored.
     */
    public void risingEdge(final KAction a)
    {
        // nothing
    }

    public void longPress(final KAction a)
    {
        // nothing
    }

    public void releasedLong(final KAction a)
    {
        releasedShort(a);
    }

    /**
     * OK gives the selected codes to the GUI manager, Cancel hides the panel.
     * @param a the KAction
     */
    public void releasedShort(final KAction a)
    {
        if (a.getSource() == okButton)
        {
            // Each selection index is used directly as an array index, so it must lie within
            // 0..length-1.
            guiManager.setLanguageCountry(languages[languageSelect.getSelection()], countries[countrySelect.getSelection()]);
        }
        else if (a.getSource() == cancelButton)
        {
            guiManager.hideLanguageCountryPanel();
        }
    }
}
