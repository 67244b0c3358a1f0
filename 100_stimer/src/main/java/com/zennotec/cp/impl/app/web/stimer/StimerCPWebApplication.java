/*
 * Builds and drives the stimer settings form: a ring tone choice, ring duration, user level, and
 * an editable list of timers, each with a name and a default time. initComponents creates the
 * widgets, and updateDependentComponents loads the timers into tmpNode and selects the first one.
 * stateChanged and actionPerformed then edit, add or remove entries in tmpNode, and handleSubmit
 * writes them back. Every handler shares tmpNode, which is null after releaseComponents until
 * updateDependentComponents runs again.
 */
package com.zennotec.cp.impl.app.web.stimer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.TimeValidator;
import com.zennotec.cp.app.web.Utils;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * Receives its own add and remove button clicks through actionPerformed; the list and text fields
 * report through stateChanged.
 */
public class StimerCPWebApplication extends BaseWebApplication implements ActionListener {
    /**
     * The timer node prefix
     */
    public static final String TIMER = "TIMER";

    /**
     * The timer name
     */
    public static final String TIMER_NAME = "NAME";

    /**
     * The ring tone combo box.
     */
    private WComboBox      ringToneComboBox;
	private WTextField     ringDurationTextField;
	private WTextField     nameTextField;
    private WTextField     defaultTimeTextField;
	/**
	 * Drop-down of timer indexes; its form value is the selected index as text, which
	 * actionPerformed parses with Integer.parseInt.
	 */
	private WComboBox      stimerList;
	private LWButton       addButton;
	private LWButton       removeButton;

    /**
     * The components editing the selected timer.
     */
    private WInput[] subNodeComponents;

    /**
     * The timers node as temp config.
     */
    private ConfigNode tmpNode;

    /**
     * The MIN index allowed.
     */
    private int min=1;

    /**
     * The MAX index allowed.
     */
    private int max;

    public void initComponents(String appType, String webInstanceId){
        try {
            // Reads the system property cp.display.size, defaulting to 9. A size of 9 allows four
            // timers and any other value allows five, so with min 1 the indexes run 1 to 4 or 1 to
            // 5.
            int size = Integer.getInteger("cp.display.size", 9).intValue();
            max = (size==9) ? 4 : 5;

            // RING TONE
            ringToneComboBox = new WComboBox(startIndex+1, webInstanceId);
            WebProperty prop = new WebProperty("RINGTONE", "");
            // The id base startIndex+101 is passed again when the list is refreshed in
            // additionalConfigurationUpadated.
            initSoundListComboBox(ringToneComboBox, startIndex+101);
            addComponent(ringToneComboBox, prop);

            ringDurationTextField = new WTextField(startIndex+5, webInstanceId);
            ringDurationTextField.setTooltip("[1..120]");
            initIntegerComponent("RING_DURATION", new Integer(5),  1, 120, ringDurationTextField);

            // USER LEVEL
			userLevelComboBox = new WComboBox(startIndex+7, webInstanceId);
			initUserLevelComboBox(userLevelComboBox, startIndex+9);

            // stimer list, name
            stimerList = new WComboBox(startIndex+94, webInstanceId);
            // STIMER_LIST, NAME and DEFAULT_TIME are flagged with setRealProperty(false);
            // stateChanged writes their edits into tmpNode, and handleSubmit saves them.
            prop = initTextComponent("STIMER_LIST", "", stimerList);
            stimerList.setAutoUpdate(true);
            prop.setRealProperty(false);

            nameTextField = new WTextField(startIndex+18, webInstanceId);
            prop = initTextComponent(TIMER_NAME, "", nameTextField);
            prop.setRealProperty(false);
            prop.setLocaleProperty(true);

            // DEFAULT TIME
            TimeValidator validator = new TimeValidator(TimeValidator.HHMMSS_TIME_FORMAT, new Integer(0), new Integer(5999));
            defaultTimeTextField = new WTextField(startIndex+19, webInstanceId);
            prop = initComponent("DEFAULT_TIME", new Integer(0), defaultTimeTextField, validator);
            prop.setRealProperty(false);
            prop.setFormatable(true);

            // buttons
            addButton = new LWButton(startIndex+95, webInstanceId);
            addButton.setResourceType(this.resourceType);
            addButton.setText("$add_button_label");
            addButton.addActionListener(this);

            removeButton = new LWButton(startIndex+96, webInstanceId);
            removeButton.setResourceType(this.resourceType);
            removeButton.setText("$remove_button_label");
            removeButton.addActionListener(this);

            subNodeComponents = new WInput[]{nameTextField, defaultTimeTextField};
        }
        catch (ValidationException ex) {
            // A ValidationException stops the setup here, so every component created after the
            // failing call stays null.
            ex.printStackTrace();
        }
    }

    public void updateDependentComponents() {
        // init and create the timers node as temp.
        tmpNode = createTempConfig(ROOT_PATH, TIMER, min);
        // Fills the stimer list from the TIMER children of tmpNode, starting at index min, with
        // startIndex+30 as the id base.
        initList(startIndex+30, stimerList, min, TIMER, tmpNode);
        if (tmpNode.getChildrenCount()>0) {
            // With at least one timer, the fields are enabled and index min ("1") is selected so
            // its name and time are shown; with none, the fields are disabled.
            setEnabledSubComponents(subNodeComponents, true, null);

            // set the text fields
            selectListItem(stimerList, TIMER, min+"", tmpNode, subNodeComponents, null);
        }
        else {
            setEnabledSubComponents(subNodeComponents, false, null);
        }

        WebAppActivator.notifyChannel();
    }

    // ---------------------------------------------------------- ---------------------------------------------------------- //
    /**
     * Process the state changed event
     */
    public void stateChanged(ChangeEvent event) {
        // Events from an invalid session are dropped before the base class or tmpNode sees them.
        if (!SessionHandler.isValidSession(event)){
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }

        WInput cmp = (WInput) event.getWComponent();
        String sId = event.getSessionId();

        super.stateChanged(event);

        try {
            if (cmp==stimerList) {
                String name = event.getValue();
                // The list value is the timer index, so selecting 2 loads child TIMER2 into the
                // name and time fields.
                updateSubComponents(stimerList, tmpNode.getChild(TIMER + name), subNodeComponents, sId);
            }
            else if (isArrayContains(cmp, subNodeComponents)) {
                // An edit to the name or time field goes to the tmpNode child for the index this
                // session's list currently shows.
                String currentValue = getFormValue(stimerList, sId);
                updateSubComponentValue(TIMER, currentValue, tmpNode, cmp, event.getValue(), sId);
            }
        }
        catch (Exception ex) {
            // notifyChannel runs here and again below, so a failed update still pushes the current
            // state.
            WebAppActivator.notifyChannel();

            Logger.error("", ex);
        }

        WebAppActivator.notifyChannel();
    }

    /**
     * Process the action event
     */
    public void actionPerformed(ActionEvent event) {
        // check if this from a valid session
        if (!SessionHandler.isValidSession(event)){
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        super.actionPerformed(event);

        WComponent cmp = event.getWComponent();
        String sId = event.getSessionId();

        if (Logger.isDebugOn()) {
            System.out.println("**** ACTION EVENT FROM " + cmp.getComponentId() + " id: " + event.getID() + " sId: " + sId);
        }

        // Add button
        if (cmp==addButton) {
            // Indexes stay contiguous from min, so the next index is min plus the count. With
            // three timers it is 4, which is accepted whether max is 4 or 5; a fifth timer is
            // refused when max is 4.
            int nextIndex = min + tmpNode.getChildrenCount();
            if (nextIndex<=max) {
                addListItem(startIndex+30, stimerList, TIMER, nextIndex, tmpNode, subNodeComponents, sId);
            }
            else {
                showErrorMsg((byte) 4);
            }
        }
        // Remove button
        else if (cmp==removeButton) {
            int currentSize = tmpNode.getChildrenCount();
            if (currentSize>0) {
                // The list value is the selected index, and since indexes start at 1 the last
                // timer's index equals the count. With three timers, selecting 3 removes it and
                // selecting 2 shows error 9; a lone timer is kept and shows error 2.
                int count = Integer.parseInt(getFormValue(stimerList, sId));
                // only last one can be deleted
                if (currentSize==count) {
                    if (currentSize==1) {
                        showErrorMsg((byte) 2);
                    }
                    else {
                        removeListItem(stimerList, TIMER, count, tmpNode, subNodeComponents, sId);
                    }
                }
                else {
                    showErrorMsg((byte) 9);
                }
            }
        }

        WebAppActivator.notifyChannel();
    }

    protected void handleSubmit(ConfigNode copy) {
        // Writes the tmpNode children back under ROOT_PATH with the TIMER prefix. TIMER_COUNT is
        // then stored in copy as a Byte parsed from the decimal child count, for example "3".
        handleSubmitListSubNodes(tmpNode, ROOT_PATH, TIMER);
        // also update the count property
        copy.setProperty("TIMER_COUNT", new Byte(tmpNode.getChildrenCount()+""));
    }

    protected void releaseComponents() {
        super.releaseComponents();

        if (addButton!=null) {
            addButton.release();
        }
        if (removeButton!=null) {
            removeButton.release();
        }
        // Once tmpNode is dropped, the event handlers need updateDependentComponents to rebuild it
        // before they are used again.
        if (tmpNode!=null) {
            tmpNode = null;
        }
    }

    /**
     * Convert the property value to the web ui value
     * to be displayed.
     * @param prop String
     * @param propValue Object The value come from 'property'
     */
    protected String convertToWebValue(String prop, Object propValue) {
        if ("DEFAULT_TIME".equals(prop)) {
            // DEFAULT_TIME arrives as an Integer and is shown through Utils.formatTimeToHHMMSS;
            // every other property uses the base conversion.
            int duration = ((Integer) propValue).intValue();
            return Utils.formatTimeToHHMMSS(duration);
        }

        return super.convertToWebValue(prop, propValue);
    }

    protected String convertToPropertyValue(String prop, String value) {
        if (prop.equals("DEFAULT_TIME")) {
            // The inverse of convertToWebValue: the HHMMSS text is turned back into an integer and
            // returned as its decimal string.
            return Utils.formatTimeFromHHMMSS(value)+"";
        }

        return super.convertToPropertyValue(prop, value);
    }

    protected String formatPropertyValue(String prop, String value) {
        if (prop.equals("DEFAULT_TIME")) {
            return Utils.formatTimeHHMMSS(value);
        }

        return super.formatPropertyValue(prop, value);
    }

    protected String[] getAdditionalConfigTopic() {
        // Subscribes to two extra topics. SHELL_INITED refreshes the ring tone choices, while
        // CP_PIN_CONFIG is passed to the base handler.
        return new String[] {SHELL_INITED, CP_PIN_CONFIG};
    }

    protected void additionalConfigurationUpadated(String topic) {
        if(topic.equals(SHELL_INITED)){
            updateSoundListComboBox(ringToneComboBox, startIndex+101);
        }
        else {
            super.additionalConfigurationUpadated(topic);
        }
    }
}
