/*
 * Builds and runs a web form for the alarm settings and for a list of INPUT child nodes.
 * initComponents creates the widgets, giving each one an id of startIndex plus an offset.
 * updateDependentComponents loads a working copy of the INPUT children into a list box.
 * stateChanged sends list selections and editor changes to that copy, and handleSubmit writes the
 * copy back. Because tmpNode is shared by all of these, updateDependentComponents has to run
 * before stateChanged or handleSubmit use it. PINs are shown padded to four digits, and an emptied
 * PIN is turned into null.
 */
package com.zennotec.cp.impl.app.web.alarmcu;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class AlarmCUCPWebApplication extends BaseWebApplication {

    public static final String INPUT = "INPUT";



    // W* - Web component
    private WTextField pinTextField;
    private WTextField pin_silentTextField;
    private WComboBox ringtoneComboBox;
    private WTextField ring_durationTextField;
    private WTextField mon_timeTextField;
    private WTextField delay_armTextField;
    private WTextField delay_alarmTextField;
    private WTextField time_ext_signalTextField;
    private WComboBox input_listComboBox;
    private WTextField in_dscTextField;
    private WTextField in_txt_onTextField;
    private WTextField in_txt_failTextField;
    private WTextField in_txt_releaseTextField;
    private WTextField in_txt_failureTextField;





    /**
     * These are the editors for the INPUT child currently picked in the list, so they are enabled,
     * filled and written as one group.
     */
    private WInput[] subNodeComponents;

    /**
     * Holds the working copy of the INPUT children; edits stay here until handleSubmit stores
     * them, and releaseComponents drops it.
     */
    private ConfigNode tmpNode;
    /**
     * Used both to build the list and to choose its first selection; this class never changes it,
     * so the item "0" is selected first.
     */
    private int min = 0;

    /**
     * The widgets take offsets 1 to 16 from startIndex, except 5, and offsets 18, 201 and 401 are
     * passed to helpers as starting ids, so a new widget needs an offset clear of all of these.
     */
    public void initComponents(String appType, String webInstanceId) {

        try {

            pinTextField = new WTextField(super.startIndex + 1, webInstanceId);
            ((WResource) pinTextField).setTooltip("[0000..9999]");
            // The PIN defaults to Integer 0, and convertToWebValue relies on it being an Integer
            // when it casts the value; empty input is refused.
            WebProperty pinWeb = initComponent("PIN", new Integer(0), pinTextField, (byte) 1);
            pinWeb.setFormatable(true);
            pinWeb.setAllowEmpty(false);

            pin_silentTextField = new WTextField(super.startIndex + 2, webInstanceId);
            ((WResource) pin_silentTextField).setTooltip("[0000..9999]");
            WebProperty pin_silentWeb = initComponent("PIN_SILENT", new Integer(0), pin_silentTextField, (byte) 1);
            pin_silentWeb.setFormatable(true);
            pin_silentWeb.setAllowEmpty(false);

            ringtoneComboBox = new WComboBox(super.startIndex + 3, webInstanceId);
            // The ringtone property is created directly, and its choices come from the sound list,
            // which is loaded again when SHELL_INITED arrives.
            WebProperty ringToneWeb = new WebProperty("RINGTONE", "");
            initSoundListComboBox(ringtoneComboBox, super.startIndex + 401);
            addComponent(ringtoneComboBox, ringToneWeb);


            ring_durationTextField = new WTextField(super.startIndex + 4, webInstanceId);
            ((WResource) ring_durationTextField).setTooltip("[1..120]");
            // The min and max passed here set the allowed range, and the tooltip only repeats
            // them, so keep the two in step.
            initIntegerComponent("RING_DURATION", new Byte("5"), 1, 120, ring_durationTextField);

            mon_timeTextField = new WTextField(super.startIndex + 6, webInstanceId);
            ((WResource) mon_timeTextField).setTooltip("[1..30]");
            initIntegerComponent("MON_TIME", new Byte((byte)10), 1, 30, mon_timeTextField);


            delay_armTextField = new WTextField(super.startIndex + 7, webInstanceId);
            ((WResource) delay_armTextField).setTooltip("[0..30]");
            initIntegerComponent("DELAY_ARM", new Byte((byte)1), 0, 30, delay_armTextField);

            delay_alarmTextField = new WTextField(super.startIndex + 8, webInstanceId);
            ((WResource) delay_alarmTextField).setTooltip("[0..30]");
            initIntegerComponent("DELAY_ALARM", new Byte((byte)1), 0, 30, delay_alarmTextField);

            time_ext_signalTextField = new WTextField(super.startIndex + 9, webInstanceId);
            ((WResource) time_ext_signalTextField).setTooltip("[1..3]");

            initIntegerComponent("TIME_EXT_SIGNAL", new Byte((byte)1), 1, 3, time_ext_signalTextField);

            input_listComboBox = new WComboBox(super.startIndex + 10, webInstanceId);
            ((WInput) input_listComboBox).setAutoUpdate(true);
            WebProperty inputListWeb = initTextComponent("INPUT_LIST", "", input_listComboBox);
            // INPUT_LIST only picks which INPUT child the editors below show, so it is marked as
            // not real.
            inputListWeb.setRealProperty(false);


            in_dscTextField = new WTextField(super.startIndex + 11, webInstanceId);
            WebProperty in_dscWeb = initTextComponent("IN_DSC", "", in_dscTextField);
            in_dscWeb.setRealProperty(false);
            // The description and the texts are set per locale and held in the selected INPUT
            // child in tmpNode, not on the root node.
            in_dscWeb.setLocaleProperty(true);

            in_txt_onTextField = new WTextField(super.startIndex + 12, webInstanceId);
            WebProperty in_txt_onWeb = initTextComponent("IN_TXT_ON", "", in_txt_onTextField);
            in_txt_onWeb.setRealProperty(false);
            in_txt_onWeb.setLocaleProperty(true);

            in_txt_failTextField = new WTextField(super.startIndex + 13, webInstanceId);
            WebProperty in_txt_failWeb = initTextComponent("IN_TXT_FAIL", "", in_txt_failTextField);
            in_txt_failWeb.setRealProperty(false);
            in_txt_failWeb.setLocaleProperty(true);

            in_txt_releaseTextField = new WTextField(super.startIndex + 14, webInstanceId);
            WebProperty in_txt_releaseWeb = initTextComponent("IN_TXT_RELEASE", "", in_txt_releaseTextField);
            in_txt_releaseWeb.setRealProperty(false);
            in_txt_releaseWeb.setLocaleProperty(true);

            in_txt_failureTextField = new WTextField(super.startIndex + 15, webInstanceId);
            WebProperty in_txt_failureWeb = initTextComponent("IN_TXT_FAILURE", "", in_txt_failureTextField);
            in_txt_failureWeb.setRealProperty(false);
            in_txt_failureWeb.setLocaleProperty(true);

            super.userLevelComboBox = new WComboBox(super.startIndex + 16, webInstanceId);
            initUserLevelComboBox(super.userLevelComboBox, super.startIndex + 18);

            subNodeComponents = new WInput[] {
                    in_dscTextField,  in_txt_onTextField,
                    in_txt_failTextField, in_txt_releaseTextField,
                    in_txt_failureTextField
            };


            WebAppActivator.notifyChannel();


        } catch (ValidationException e) {
            Logger.error("Error in initComponents!", e);
        }
    }

    public void updateDependentComponents() {
        // The working copy is rebuilt from ROOT_PATH on each call, which throws away edits made to
        // the previous copy that were not submitted.
        tmpNode = createTempConfig(BaseWebApplication.ROOT_PATH, INPUT, min);
        initList(super.startIndex + 201, input_listComboBox, min, INPUT, tmpNode);

        // With no INPUT children the editors are disabled and nothing is selected; otherwise item
        // "0" is selected and its values are loaded into the editors.
        if (tmpNode.getChildrenCount() > 0) {
            setEnabledSubComponents(subNodeComponents, true, null);
            selectListItem(input_listComboBox, INPUT, "" + min, tmpNode, subNodeComponents, null);
        }
        else {
           setEnabledSubComponents(subNodeComponents, false, null);

        }


        WebAppActivator.notifyChannel();

    }

    /**
     * Base handling runs first. A list change then loads the chosen child (for example, value 3
     * reads INPUT3), while an editor change writes into the child named by the list's current form
     * value.
     */
    public void stateChanged(ChangeEvent event) {
        WInput cmp = (WInput) ((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();

        super.stateChanged(event);
        String selectedIndex;

        try {
            if (cmp == input_listComboBox) {
                selectedIndex = event.getValue();
                updateSubComponents(input_listComboBox,
                        tmpNode.getChild(INPUT + selectedIndex),
                        subNodeComponents,
                        sessionId);
            } else if (BaseWebApplication.isArrayContains(cmp, subNodeComponents)) {
                selectedIndex = getFormValue(input_listComboBox, sessionId);
                updateSubComponentValue(INPUT, selectedIndex, tmpNode, cmp, event.getValue(), sessionId);
            }
        } catch (Exception e) {
            WebAppActivator.notifyChannel();
            Logger.error("", e);
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Writes the INPUT children from the working copy under ROOT_PATH, then stores their count as
     * a Byte; for example, four children give INPUT_COUNT 4.
     */
    protected void handleSubmit(ConfigNode rootNode) {
        handleSubmitListSubNodes(tmpNode, BaseWebApplication.ROOT_PATH,  INPUT);
        rootNode.setProperty("INPUT_COUNT", new Byte(tmpNode.getChildrenCount() + ""));
    }

    protected void releaseComponents() {
        super.releaseComponents();
        if (tmpNode != null) {
            tmpNode = null;
        }
    }

    /**
     * An emptied PIN field gives null rather than an empty string; every other property uses the
     * base conversion.
     */
    protected String convertToPropertyValue(String property, String componentValue) {
        if (property.equals("PIN") || property.equals("PIN_SILENT")) {
            if ("".equals(componentValue)) {
                return null;
            }
            else {
                return componentValue;
            }
        } else {
            return super.convertToPropertyValue(property, componentValue);
        }
    }

    /**
     * For example, "7" becomes "0007" and "42" becomes "0042", while values of four or more
     * characters are returned unchanged.
     */
    protected String formatPropertyValue(String property, String propertyValue) {
        String pin;
        int pChars;
        
        if (property.equals("PIN") || property.equals("PIN_SILENT")) {
            // left-pad PINs with zeros to four digits
            pin = propertyValue;
            pChars = propertyValue.length();
            if (pChars == 1) pin = "000" + pin;
            if (pChars == 2) pin = "00" + pin;
            if (pChars == 3) pin = "0" + pin;
            return pin;

        } else {
            return super.formatPropertyValue(property, propertyValue);
        }

    }

    /**
     * The value is cast to Integer, so PINs have to be stored as Integers; 5 gives "0005", 123
     * gives "0123", and 12345 stays "12345".
     */
    protected String convertToWebValue(String property, Object propertyValue) {
        int pin;

        if (property.equals("PIN") || property.equals("PIN_SILENT")) {
            pin = ((Integer) propertyValue).intValue();
            if (pin < 10) return "000" + pin;
            if (pin < 100) return "00" + pin;
            if (pin < 1000) return "0" + pin;
            return "" + pin;
        } else {
            return super.convertToWebValue(property, propertyValue);
        }
    }



    /**
     * These topics are followed in addition to the application's own configuration.
     */
    protected String[] getAdditionalConfigTopic() {
        return new String[] {
          BaseWebApplication.SHELL_INITED,  BaseWebApplication.CP_PIN_CONFIG
        };
    }

    /**
     * SHELL_INITED reloads the ringtone choices with the same starting id used in initComponents;
     * the PIN config topic and any others go to the base class.
     */
    protected void additionalConfigurationUpadated(String topic) {
        if (topic.equals(BaseWebApplication.SHELL_INITED)) {
            updateSoundListComboBox(ringtoneComboBox, super.startIndex + 401);
        } else {
            super.additionalConfigurationUpadated(topic);
        }
    }
}
