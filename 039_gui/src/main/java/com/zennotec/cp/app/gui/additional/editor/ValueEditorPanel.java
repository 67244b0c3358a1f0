package com.zennotec.cp.app.gui.additional.editor;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.additional.KSpinButtonExt;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KColorSelectButton;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KRadioGroup;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPColor;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.gui.QBrush;

/**
 * Editor panel which is used to show and manipulate the value
 * of the selected data point.
 *
 */
public class ValueEditorPanel extends KPanel implements KActionListener, KChangeListener
{
    private static final KInsets TEXT_INSETS_9 = new KInsets(0, 12, 18, 12);
    private static final KInsets TEXT_INSETS_12 = new KInsets(0, 15, 27, 15);

    /** The value label: */
    private KLabel valueLabel;

    /** The radio buttons on/off: */
    private KActionPanel radioButtonPanel;
    private KRadioButton radioButtonOn;
    private KRadioButton radioButtonOff;

    /** The selectbox with 2 bit control and bit value: */
    private KSelectbox selectbox;

    /** The text button: normal text */
    private KPushButton textButton;

    /** The date and time spin button: */
    private KSpinButtonExt spinExtButton;

    /** The color select button: */
    private KColorSelectButton colorSelectButton;

    /** The edit field dialog handler: */
    private EditFieldDialogHandler editFieldDialogHandler;

    /** The current active DP info: */
    private IDPInfo dpInfo;

    /** The utilities: */
    private IUtilitiesProvider utilProvider;

    /** The GUI manager: */
    private IGUIManager guiManager;

    /** The text: */
    private String textOn;
    private String textOff;
    private String textDP2BitNoControl;
    private String textDP2BitControl;

    /**
     * Construct the value editor panel
     * @param g the gui manager
     * @param u the utilities provider
     */
    @SuppressWarnings("serial")
    public ValueEditorPanel(final IGUIManager g, final IUtilitiesProvider u)
    {
        super("value editor panel", true);
        guiManager = g;
        utilProvider = u;

        /* The texts: */
        textOn = utilProvider.getLocalizedProperty("Value.On");
        textOff = utilProvider.getLocalizedProperty("Value.Off");
        textDP2BitNoControl = utilProvider.getLocalizedProperty("Value.DP2Bit.NoControl");
        textDP2BitControl = utilProvider.getLocalizedProperty("Value.DP2Bit.Control");

        /* The date/time spin button: */
        spinExtButton = new KSpinButtonExt(false);
        spinExtButton.setShadow(null);
        spinExtButton.setRounded(0.0);
        spinExtButton.addKActionListener(this);
        spinExtButton.setVisible(false);
        spinExtButton.setHighlighted(true);

        /* The value label of the selected item: */
        valueLabel = (KLabel)KLabeledComponent.createLabel("Value", 11);
        // The label takes the part of the two-cell height not used by the spin button, which is
        // why the spin button is created first.
        valueLabel.setSize(GUIConstants.getApplicationButtonSize().width(), GUIConstants.getCellHeight(2) - spinExtButton.getHeight());
        valueLabel.setPos(0.0, 0.0);
        add(valueLabel);
        setSize(GUIConstants.getCellWidth(1), GUIConstants.getCellHeight(2) + valueLabel.getHeight());

        /* Add the spin button below the label: */
        double newYPos = valueLabel.y() + valueLabel.getHeight();
        spinExtButton.setY(newYPos);
        add(spinExtButton);

        /* The radio button panel: */
        radioButtonPanel = new KActionPanel("Radio Buttons", false)
        {
            // Returning null means the panel adds no action mapping of its own; the radio buttons
            // report directly to this listener.
            protected KAction mapActionEvent(int n, KAction ka)
            {
                return null;
            }
        };
        radioButtonPanel.setBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("PushButton", "Background", 0, 0, 0, 1)));
        radioButtonPanel.setDisabledBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("PushButton", "Disabled Background", 0, 0, 0, 1)));
        radioButtonPanel.setFunctionLineHeight(spinExtButton.getFunctionLineHeight());
        radioButtonPanel.setSizeInCells(1, 2);
        radioButtonPanel.setY(newYPos);
        add(radioButtonPanel);
        radioButtonPanel.setVisible(false);

        /* The radio group: */
        KRadioGroup radioGroup = new KRadioGroup();
        radioButtonOn = new KRadioButton(null);
        radioButtonOn.setHighlightInList(true);
        radioButtonOn.setSizeInCells(1, 1);
        radioButtonOn.addKActionListener(this);
        radioButtonOn.setGroup(radioGroup);
        radioButtonPanel.add(radioButtonOn);
        radioButtonOn.setHighlighted(true);
        radioButtonOff = new KRadioButton(null);
        radioButtonOff.setHighlightInList(true);
        radioButtonOff.setSizeInCells(1, 1);
        radioButtonOff.addKActionListener(this);
        radioButtonOff.setPos(GUIConstants.getCellLocation(1, 0));
        radioButtonOff.setGroup(radioGroup);
        radioButtonPanel.add(radioButtonOff);
        radioButtonOff.setHighlighted(true);

        /* The selectbox 2 bit: */
        selectbox = new KSelectbox();
        selectbox.setShadow(null);
        selectbox.setRounded(0.0);
        selectbox.setSizeInCells(1, 1);
        selectbox.addKChangeListener(this);
        selectbox.setY(newYPos);
        add(selectbox);
        selectbox.setVisible(false);
        selectbox.setHighlighted(true);

        /* The text button: */
        textButton = new KPushButton("", false, true);
        textButton.setShadow(null);
        textButton.setRounded(0.0);
        textButton.setSizeInCells(1, 1);
        textButton.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        textButton.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
        textButton.addKActionListener(this);
        textButton.setY(newYPos);
        textButton.setInsets(KUtils.is9Inch()?TEXT_INSETS_9:TEXT_INSETS_12);
        add(textButton);
        textButton.setVisible(false);
        textButton.setHighlighted(true);

        /* The color select button: */
        colorSelectButton = new KColorSelectButton(utilProvider.getLocalizedProperty("Button.OK"));
        colorSelectButton.setY(newYPos);
        colorSelectButton.setVisible(false);
        colorSelectButton.setKActionListener(this);
        add(colorSelectButton);
    }

    /**
     * Update the editor with the value of given DP info
     * @param r the DP info
     */
    public void setDPInfo(final IDPInfo r)
    {
        dpInfo = r;
        boolean radioGroupVisible = false;
        boolean selectboxVisible = false;
        boolean textButtonVisible = false;
        boolean spinExtVisible = false;
        boolean colorButtonVisible = false;
        // With a null DP info every editor is hidden but the enabled states keep their previous
        // values.
        if (dpInfo != null)
        {
            /* Set the state: */
            boolean enabled = dpInfo.isReleased();
            valueLabel.setEnabled(enabled);
            radioButtonOn.setEnabled(enabled);
            radioButtonOff.setEnabled(enabled);
            textButton.setEnabled(enabled);
            selectbox.setEnabled(enabled);
            spinExtButton.setEnabled(enabled);
            colorSelectButton.setEnabled(enabled);

            /* Set the value: */
            if (dpInfo.getKNXAddress() != null)
            {
                Object value = dpInfo.getValue();
                DPFunction function = dpInfo.getDPFunction();
                if (function != null)
                {
                    switch (function.getDataType())
                    {

                    case 1:
                        radioGroupVisible = true;
                        KPushButton text1 = radioButtonOn;
                        KPushButton text0 = radioButtonOff;
                        text1.setText(getBit1LocaleText(dpInfo, "1", textOn));
                        text0.setText(getBit1LocaleText(dpInfo, "0", textOff));
                        // The value must be a Boolean for type 1; a null value throws here.
                        boolean newValue = ((Boolean)value).booleanValue();
                        KRadioButton selected = newValue ? radioButtonOn : radioButtonOff;
                        selected.setChecked(true);
                        break;

                    case 2:
                        selectboxVisible = true;
                        DP2Bit dp2bit = (DP2Bit)value;
                        String text11 = getBit1LocaleText(dpInfo, "1", textOn);
                        String text01 = getBit1LocaleText(dpInfo, "0", textOff);
                        selectbox.removeAllElements();

                        // "No Control, off/0"
                        selectbox.addElement(textDP2BitNoControl + ", " + text01);

                        // "No Control, on/1"
                        selectbox.addElement(textDP2BitNoControl + ", " + text11);

                        // "Control, off/0"
                        selectbox.addElement(textDP2BitControl + ", " + text01);

                        // "Control, on/1"
                        selectbox.addElement(textDP2BitControl + ", " + text11);
                        // The index packs the two flags as control*2 + value, matching the order
                        // the four entries were added: 0 = no control/off, 1 = no control/on, 2 =
                        // control/off, 3 = control/on. Reordering the addElement calls breaks this
                        // mapping and the decoding in updateDPBit2Value.
                        int selectedIndex = 0;
                        selectedIndex += dp2bit.getValue() ? 1 : 0;
                        selectedIndex += dp2bit.getControl() ? 2 : 0;

                        // set disabled while selecting, so no change is reported
                        selectbox.setEnabled(false);
                        selectbox.setSelection(selectedIndex);
                        selectbox.setEnabled(enabled);
                        break;

                    case 3:
                        textButtonVisible = true;
                        textButton.setText(utilProvider.asText(dpInfo));
                        break;

                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 17:
                        textButtonVisible = true;
                        textButton.setText(utilProvider.asText(dpInfo));
                        break;

                    case 13:
                        textButtonVisible = true;
                        textButton.setText((String)value);
                        break;

                    case 14:
                        spinExtVisible = true;
                        DPTime time = (DPTime)value;
                        spinExtButton.setCheck(false);
                        // The date format is reset to -1 for the time layout, while setDPInfo for
                        // type 15 sets it from DateUtils, so the spin button always reflects the
                        // last type shown.
                        spinExtButton.setDateFormat((byte)-1);
                        spinExtButton.setMinHours(0);
                        // Upper limits of 24 and 60 are passed to the spin button; whether they
                        // are inclusive is decided there.
                        spinExtButton.setMaxHours(24);
                        spinExtButton.setMinMinutes(0);
                        spinExtButton.setMaxMinutes(60);
                        spinExtButton.setMaxSeconds(60);
                        spinExtButton.setLeft(time.getHours());
                        spinExtButton.setCenter(time.getMinutes());
                        spinExtButton.setRight(time.getSeconds());
                        spinExtButton.setFirstSeparatorChar((byte)0);
                        spinExtButton.setSecondSeparatorChar((byte)2);
                        break;

                    case 15:
                        spinExtVisible = true;
                        DPDate date = (DPDate)value;
                        spinExtButton.setCheck(false);
                        // For dates the hour and minute fields hold the day (1 to 32) and month (1
                        // to 13), and the seconds field the year (limit 100).
                        spinExtButton.setMinHours(1);
                        spinExtButton.setMaxHours(32);
                        spinExtButton.setMinMinutes(1);
                        spinExtButton.setMaxMinutes(13);
                        spinExtButton.setMaxSeconds(100);
                        spinExtButton.setLeft(date.getDay());
                        spinExtButton.setCenter(date.getMonth());
                        // The check is set true only after day and month are set and before the
                        // year, unlike the time case, where it stays false.
                        spinExtButton.setCheck(true);
                        spinExtButton.setRight(date.getYear());
                        spinExtButton.setDateFormat(DateUtils.getDateFormat());
                        break;

                    case 16:
                        // The language text is shown only once the language/country resources are
                        // loaded; otherwise resourceLanguageCountryLoaded shows it later.
                        if (utilProvider.isLanguageCountryLoaded(getParent()))
                        {
                            textButtonVisible = true;
                            setLanguageCountryText((DPLanguage)value);
                        }
                        break;

                    case 18:
                        colorButtonVisible = true;
                        DPColor color = (DPColor)value;
                        colorSelectButton.setColor(color.getRed(), color.getGreen(), color.getBlue());
                        break;
                    }
                }
            }
        }
        // The label is shown only when one of the editors is shown, so an item with no address, no
        // function, an unhandled type or a language not yet loaded leaves the whole panel empty.
        valueLabel.setVisible(radioGroupVisible || selectboxVisible || textButtonVisible || spinExtVisible || colorButtonVisible);
        radioButtonPanel.setVisible(radioGroupVisible);
        textButton.setVisible(textButtonVisible);
        selectbox.setVisible(selectboxVisible);
        spinExtButton.setVisible(spinExtVisible);
        colorSelectButton.setVisible(colorButtonVisible);
    }

    /**
     * Get the bit1 value text.
     * @param r DP Info
     * @param value the bit value key
     * @param defValue default value
     * @return the filled string
     */
    private String getBit1LocaleText(final IDPInfo r, final String value, final String defValue)
    {
        /* Get the function id (x.xxx) from the current selected function: */
        String function = r.getDPFunction().getFunction();
        // With no function id the "1.001" keys are used; an id starting with "2" is mapped to the
        // same id with a leading "1", so a 2 bit type shares the on/off texts of the matching 1
        // bit type, e.g. "2.001" looks up "Value.1.001.1".
        function = function == null ? "1.001" : function.startsWith("2") ? "1" + function.substring(1) : function;
        function = "Value." + function + "." + value;
        // A missing key yields null rather than an exception, so the caller's default on/off text
        // is used instead.
        String r1 = utilProvider.getLocalizedProperty(function, (String)null);
        return r1 != null ? r1 : defValue;
    }

    /**
     * Resource country/language loaded: shows the language/country text
     * of the given DP info.
     * @param r DP Info.
     */
    public void resourceLanguageCountryLoaded(final IDPInfo r)
    {
        if (r != null)
        {
            // This call only fills the editor for type 16 data points; any other type is ignored.
            if (r.getDPFunction().getDataType() == 16)
            {
                setLanguageCountryText((DPLanguage)r.getValue());
                valueLabel.setVisible(true);
                textButton.setVisible(true);
            }
        }
    }

    /**
     * Update the language/country info in the data type
     * @param r           DP Info
     * @param language    the language code
     * @param country     the country code
     */
    public void updateLanguageCountry(final IDPInfo r, final String language, final String country)
    {
        // Language and country are joined without a separator, the form setLanguageCountryText
        // splits again at index 2.
        updateValue(r, new DPLanguage(language + country));
    }

    /**
     * An action event (press) disseminates here.
     * @param a the KAction
     */
    public void risingEdge(final KAction a)
    {
        // nothing
    }

    /**
     * An action event (longPress) disseminates here.
     * @param a the KAction
     */
    public void longPress(final KAction a)
    {
        // nothing
    }

    /**
     * An action event (releasedLong) disseminates here.
     * @param a the KAction
     */
    public void releasedLong(final KAction a)
    {
        // A long release is handled exactly like a short one.
        releasedShort(a);
    }

    /**
     * An action event (releasedShort) disseminates here.
     * @param a the KAction
     */
    public void releasedShort(final KAction a)
    {
        Object component = a.getSource();
        if (component == spinExtButton)
        {
            updateDateTimeValue();
        }
        else if (component == radioButtonOn || component == radioButtonOff)
        {
            updateBooleanValue();
        }
        else if (component == selectbox)
        {
            updateDPBit2Value();
        }
        else if (component == textButton)
        {
            updateTextValue();
        }
        else if (component == colorSelectButton)
        {
            updateColorValue();
        }
    }

    /**
     * Boolean value updated
     */
    private void updateBooleanValue()
    {
        DPFunction function = dpInfo.getDPFunction();
        if (function.getDataType() == 1)
        {
            /* The 1 bit value was updated: */
            Object value = radioButtonOn.isChecked() ? Boolean.TRUE : Boolean.FALSE;
            updateValue(dpInfo, value);
        }
    }

    /**
     * Date or time value updated
     */
    private void updateDateTimeValue()
    {
        /* The Date/Time was updated: */
        DPFunction function = dpInfo.getDPFunction();
        Object value = null;
        switch (function.getDataType())
        {
        case 14:
            DPTime oldTime = (DPTime)dpInfo.getValue();
            int hour = spinExtButton.getLeft();
            int min = spinExtButton.getCenter();
            int sec = spinExtButton.getRight();
            // The day of the old time value is kept, since the spin button edits only hours,
            // minutes and seconds.
            value = new DPTime(oldTime.getDay(), hour, min, sec);
            break;
        case 15:
            int day = spinExtButton.getLeft();
            int month = spinExtButton.getCenter();
            int year = spinExtButton.getRight();
            value = new DPDate(day, month, year);
            break;
        default:
            return;
        }
        updateValue(dpInfo, value);
    }

    /**
     * The DP2Bit was updated: text selected
     */
    private void updateDPBit2Value()
    {
        // get value:
        DPFunction function = dpInfo.getDPFunction();
        if (function.getDataType() == 2)
        {
            int selected = selectbox.getSelection();
            // Bit 1 of the selection is the control flag and bit 0 the value, the reverse of how
            // setDPInfo builds the index; e.g. selection 2 gives control=true, value=false.
            boolean control = (selected & (1 << 1)) != 0;
            boolean value = (selected & (1 << 0)) != 0;
            updateValue(dpInfo, new DP2Bit(control, value));
        }
    }

    /**
     * This method is called when a text value is updated
     */
    private void updateTextValue()
    {
        DPFunction function = dpInfo.getDPFunction();

        switch (function.getDataType())
        {
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 17:
            // The dialog handler is created on the first text edit and reused afterwards.
            if (editFieldDialogHandler == null)
            {
                editFieldDialogHandler = new EditFieldDialogHandler(this, utilProvider);
            }
            editFieldDialogHandler.showEditFieldDialog(dpInfo);
            break;
        case 16:
            // Language/country values are edited in a separate panel, which later returns through
            // updateLanguageCountry.
            guiManager.showLanguageCountryPanel(dpInfo);
            break;
        default:
            return;
        }
    }

    /**
     * Update color value from color dialog.
     */
    private void updateColorValue()
    {
        int[] colors = colorSelectButton.getColor();
        // The color array holds red, green and blue in that order.
        updateValue(dpInfo, new DPColor(colors[0], colors[1], colors[2]));
    }

    /**
     * Update the value in the DP info and in the current view
     * @param r      the item that was updated
     * @param value  the new value
     */
    void updateValue(final IDPInfo r, final Object value)
    {
        // set the value
        r.setValue(value);

        // update the element in drawing
        guiManager.elementUpdated(r);

        // update the value in editor if it's text
        if (textButton.isVisible())
        {
            // is it a country/language?
            if (r.getDPFunction().getDataType() == 16)
            {
                setLanguageCountryText((DPLanguage)value);
            }
            else
            {
                textButton.setText(utilProvider.asText(r));
            }
        }

        // the data was modified
        guiManager.setDataModified(true);
    }

    /**
     * Set the language and country text
     * @param value  the Dp language
     */
    private void setLanguageCountryText(final DPLanguage value)
    {
        // set the text button
        String lc = value.getAsString();
        // The string is expected to hold a two-character language code followed by the country
        // code; a shorter string makes substring throw.
        String language = utilProvider.getLanguageResource(lc.substring(0, 2));
        String country = utilProvider.getCountryResource(lc.substring(2));
        textButton.setText(language + " (" + country + ")");
    }

    /**
     * Handle a state change from the drop-down selection list.
     * @param event the KChangeEvent
     */
    public void stateChanged(final KChangeEvent event)
    {
        if (selectbox == event.getSource())
        {
            // Selections made while the box is disabled, including the one set in setDPInfo, are
            // not written back.
            if (selectbox.isEnabled())
            {
                updateDPBit2Value();
            }
        }
    }
}
