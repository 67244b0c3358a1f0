/*
 * Builds and drives the web configuration form for an e-mail plugin: POP3 receive settings, SMTP
 * send settings with optional authentication, and two editable string lists (include and exclude)
 * held in memory. initComponents creates each widget and binds it to a configuration property
 * through the base class. updateDependentComponents reloads both lists from configuration and
 * enables port and credential fields from the stored values. Per-session events then go through
 * stateChanged and actionPerformed, which edit the in-memory Vectors and the combo box options,
 * and handleSubmit writes the Vectors back as numbered properties. Each list entry is addressed by
 * a 1-based index that serves as both the combo box value and the key suffix.
 */
package com.zennotec.cp.impl.app.web.email;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.EMailValidator;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Vector;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * E-mail communication plugin web application
 */
public class EmailCPWebApplication extends BaseWebApplication implements ActionListener {
    /**
     * Prefix of the numbered configuration keys: entry n is stored under the prefix followed by n,
     * e.g. INCLUDE_LIST1, INCLUDE_LIST2. The loaders stop at the first missing number, so the
     * numbering must have no gaps.
     */
    private static final String INCLUDE_LIST_KEY = "INCLUDE_LIST";
    private static final String EXCLUDE_LIST_KEY = "EXCLUDE_LIST";

    private WComboBox pop3ConnTypeComboBox;
    private WTextField pop3ServerTextField;
    private WTextField pop3PortTextField;
    private WTextField pop3SecurePortTextField;
    private WTextField accountNameTextField;
    private WTextField userIdTextField;
    private WTextField userPasswordTextField;
    private WComboBox pollCycleComboBox;

    private WComboBox smtpConnTypeComboBox;
    private WTextField smtpServerTextField;
    private WTextField smtpPortTextField;
    private WTextField smtpSecurePortTextField;
    private WCheckBox smtpAuthCheckBox;
    private WCheckBox smtpSameAuthCheckBox;
    private WTextField smtpUserIdTextField;
    private WTextField smtpUserPasswordTextField;

    private WComboBox includeListComboBox;
    private WTextField includeListTextField;
    private LWButton includeListAddButton;
    private LWButton includeListRemoveButton;
    private WCheckBox showAllCheckBox;
    private WTextField maxAgeTextField;
    private WComboBox excludeListComboBox;
    private WTextField excludeListTextField;
    private LWButton excludeListAddButton;
    private LWButton excludeListRemoveButton;

    /**
     * In-memory copies of the two lists, where position i holds entry i+1 to match the combo box
     * option values and key suffixes. They are instance fields, not keyed by session id; they are
     * created at the end of initComponents, refilled by initIncludeList and initExcludeList, and
     * set to null by releaseComponents.
     */
    private Vector includeList;
    private Vector excludeList;

    /**
     * Initializes application components
     */
    public void initComponents(String appType, String webInstanceId) {
        // A single try covers all widget setup, so a ValidationException from any init call skips
        // every later step, including creation of the two Vectors.
        try {
            // Component ids are offsets from startIndex. The values array {"1","2","3"} supplies
            // both the option values and labels, and value 3 is treated elsewhere as the secure
            // connection type.
            pop3ConnTypeComboBox = new WComboBox(startIndex + 35, webInstanceId);
            String[] values = {"1", "2", "3"};
            createComboboxItems(
                    pop3ConnTypeComboBox,
                    resourceType,
                    startIndex + 36,
                    webInstanceId,
                    "$conn_type_option",
                    values,
                    values);
            // The connection type is an integer property stored as a Byte, default 1, range 1..3.
            // Auto-update is turned on for this combo box, and stateChanged reacts to its changes
            // by switching between the plain and secure port fields.
            initIntegerComponent("POP3_CONNECTION_TYPE", new Byte((byte)1), 1, 3, pop3ConnTypeComboBox);
            ((WInput)pop3ConnTypeComboBox).setAutoUpdate(true);

            pop3ServerTextField = new WTextField(startIndex + 1, webInstanceId);
            WebProperty pop3ServerWeb = initComponent("POP3_SERVER", "", pop3ServerTextField);
            // The server property may not be empty; updateDependentComponents re-validates it by
            // key.
            pop3ServerWeb.setAllowEmpty(false);

            pop3PortTextField = new WTextField(startIndex + 2, webInstanceId);
            ((WResource)pop3PortTextField).setTooltip("[1..65535]");
            // Plain port, default 110, range 1..65535. It is enabled only while the connection
            // type is not 3.
            initIntegerComponent("POP3_PORT", new Integer(110), 1, 65535, pop3PortTextField);

            pop3SecurePortTextField = new WTextField(startIndex + 39, webInstanceId);
            ((WResource)pop3SecurePortTextField).setTooltip("[1..65535]");
            // Secure port, default 995, enabled only when the connection type is 3.
            initIntegerComponent("POP3_SECURE_PORT", new Integer(995), 1, 65535, pop3SecurePortTextField);

            accountNameTextField = new WTextField(startIndex + 4, webInstanceId);
            // The account name is checked with an EMailValidator and must not be empty.
            WebProperty accountNameWeb = initComponent("ACCOUNT_NAME", "", accountNameTextField, new EMailValidator());
            accountNameWeb.setAllowEmpty(false);

            userIdTextField = new WTextField(startIndex + 5, webInstanceId);
            WebProperty userIdWeb = initComponent("USER_ID", "", userIdTextField);
            userIdWeb.setAllowEmpty(false);

            // Password fields are built with an extra true constructor flag, unlike the other text
            // fields. formSubmitted checks their values with validateChars.
            userPasswordTextField = new WTextField(startIndex + 6, webInstanceId, true);
            initComponent("USER_PASSWORD", "", userPasswordTextField);

            pollCycleComboBox = new WComboBox(startIndex + 7, webInstanceId);
            // Generates five poll cycle options, numbered 1 to 5, from the resource key; the bound
            // property below uses the same range with default 1.
            createComboboxItems0(pollCycleComboBox, resourceType, startIndex + 8, webInstanceId, "$poll_cycle_option", 1, 5);
            initIntegerComponent("POLL_CYCLE", new Byte((byte)1), 1, 5, pollCycleComboBox);

            // SMTP reuses the same values array and option resource key as POP3, so both combo
            // boxes offer identical choices.
            smtpConnTypeComboBox = new WComboBox(startIndex + 40, webInstanceId);
            createComboboxItems(
                    smtpConnTypeComboBox,
                    resourceType,
                    startIndex + 41,
                    webInstanceId,
                    "$conn_type_option",
                    values,
                    values);
            initIntegerComponent("SMTP_CONNECTION_TYPE", new Byte((byte)1), 1, 3, smtpConnTypeComboBox);
            ((WInput)smtpConnTypeComboBox).setAutoUpdate(true);

            smtpServerTextField = new WTextField(startIndex + 3, webInstanceId);
            WebProperty smtpServerWeb = initComponent("SMTP_SERVER", "", smtpServerTextField);
            smtpServerWeb.setAllowEmpty(false);

            smtpPortTextField = new WTextField(startIndex + 44, webInstanceId);
            ((WResource)smtpPortTextField).setTooltip("[1..65535]");
            // Plain SMTP port, default 25, enabled while the SMTP connection type is not 3.
            initIntegerComponent("SMTP_PORT", new Integer(25), 1, 65535, smtpPortTextField);

            smtpSecurePortTextField = new WTextField(startIndex + 45, webInstanceId);
            ((WResource)smtpSecurePortTextField).setTooltip("[1..65535]");
            // Secure SMTP port, default 465, enabled only for connection type 3.
            initIntegerComponent("SMTP_SECURE_PORT", new Integer(465), 1, 65535, smtpSecurePortTextField);

            smtpAuthCheckBox = new WCheckBox(startIndex + 46, webInstanceId);
            // Defaults SMTP_AUTH false and SMTP_AUTH_SAME true mean that, on a fresh
            // configuration, the separate SMTP credential fields start disabled.
            initComponent("SMTP_AUTH", Boolean.FALSE, smtpAuthCheckBox);

            smtpSameAuthCheckBox = new WCheckBox(startIndex + 47, webInstanceId);
            initComponent("SMTP_AUTH_SAME", Boolean.TRUE, smtpSameAuthCheckBox);

            smtpUserIdTextField = new WTextField(startIndex + 48, webInstanceId);
            WebProperty smtpUserIdWeb = initComponent("SMTP_USER_ID", "", smtpUserIdTextField);
            // The SMTP user id is flagged as non-empty, like the POP3 user id.
            smtpUserIdWeb.setAllowEmpty(false);

            smtpUserPasswordTextField = new WTextField(startIndex + 49, webInstanceId, true);
            initComponent("SMTP_USER_PASSWORD", "", smtpUserPasswordTextField);

            includeListComboBox = new WComboBox(startIndex + 13, webInstanceId);
            // The combo box only selects a list position and is flagged as not a real property;
            // the list contents are written by setIncludeList during handleSubmit.
            WebProperty includeListWeb = initComponent("INLUDE_LIST", new Byte((byte)0), includeListComboBox);
            includeListWeb.setRealProperty(false);

            includeListTextField = new WTextField(startIndex + 14, webInstanceId);
            // The text field edits the currently selected entry; stateChanged copies each change
            // into includeList at that position.
            WebProperty includeListEntryWeb = initComponent("INLUDE_LIST_BUDDY_ENTRY", "", includeListTextField);
            includeListEntryWeb.setRealProperty(false);

            showAllCheckBox = new WCheckBox(startIndex + 16, webInstanceId);
            WebProperty showAllWeb = initComponent("MAX_AGE_CHECK", Boolean.FALSE, showAllCheckBox);
            showAllWeb.setControlCheckBox(true);

            // The tooltip shows the same 1..30 range that the MAX_AGE property below enforces,
            // with default 7.
            maxAgeTextField = new WTextField(startIndex + 17, webInstanceId);
            ((WResource)maxAgeTextField).setTooltip("[1..30]");
            WebProperty maxAgeWeb = initIntegerComponent("MAX_AGE", new Byte((byte)7), 1, 30, maxAgeTextField);
            maxAgeWeb.setControlInput(true);

            excludeListComboBox = new WComboBox(startIndex + 18, webInstanceId);
            // The exclude combo box and its text field follow the same pattern as the include
            // pair, with list writes done by setExcludeList.
            WebProperty excludeListWeb = initComponent("EXLUDE_LIST", new Byte((byte)0), excludeListComboBox);
            excludeListWeb.setRealProperty(false);

            excludeListTextField = new WTextField(startIndex + 19, webInstanceId);
            WebProperty excludeListPhrasesWeb = initComponent("EXLUDE_LIST_PHRASE", "", excludeListTextField);
            excludeListPhrasesWeb.setRealProperty(false);

            // userLevelComboBox is an inherited field that this class creates and passes to the
            // base initializer.
            userLevelComboBox = new WComboBox(startIndex + 21, webInstanceId);
            initUserLevelComboBox(userLevelComboBox, startIndex + 23);

            // Button ids startIndex+301 to +304 lie above the option ids that addOption uses:
            // startIndex+100..199 for include entries and +200..299 for exclude entries, because
            // each list holds at most 100 entries.
            includeListAddButton = new LWButton(startIndex + 301, webInstanceId);
            ((WResource)includeListAddButton).setResourceType(resourceType);
            ((WLabel)includeListAddButton).setText("$add_button_label");
            ((WCommand)includeListAddButton).addActionListener(this);

            includeListRemoveButton = new LWButton(startIndex + 302, webInstanceId);
            ((WResource)includeListRemoveButton).setResourceType(resourceType);
            ((WLabel)includeListRemoveButton).setText("$remove_button_label");
            ((WCommand)includeListRemoveButton).addActionListener(this);

            excludeListAddButton = new LWButton(startIndex + 303, webInstanceId);
            ((WResource)excludeListAddButton).setResourceType(resourceType);
            ((WLabel)excludeListAddButton).setText("$add_button_label");
            ((WCommand)excludeListAddButton).addActionListener(this);

            excludeListRemoveButton = new LWButton(startIndex + 304, webInstanceId);
            ((WResource)excludeListRemoveButton).setResourceType(resourceType);
            ((WLabel)excludeListRemoveButton).setText("$remove_button_label");
            ((WCommand)excludeListRemoveButton).addActionListener(this);

            // The channel is notified after setup, and the same call ends both stateChanged and
            // actionPerformed.
            WebAppActivator.notifyChannel();

            // The Vectors are created last; later methods use them without null checks, so those
            // methods depend on this step having run.
            includeList = new Vector();
            excludeList = new Vector();
        }
        catch (ValidationException e) {
            // A failure is only printed, so the form may be left partly built.
            e.printStackTrace();
        }
    }

    /**
     * Releases components resources
     */
    protected void releaseComponents() {
        // After the base release, this class releases its own four buttons, then empties and drops
        // the Vectors. List methods cannot run again until initComponents recreates the Vectors.
        super.releaseComponents();
        if (includeListAddButton != null) {
            includeListAddButton.release();
        }
        if (includeListRemoveButton != null) {
            includeListRemoveButton.release();
        }
        if (excludeListAddButton != null) {
            excludeListAddButton.release();
        }
        if (excludeListRemoveButton != null) {
            excludeListRemoveButton.release();
        }
        if (includeList != null) {
            includeList.clear();
        }
        if (excludeList != null) {
            excludeList.clear();
        }
        includeList = null;
        excludeList = null;
    }

    /**
     * Updates dependent components based on the actual configuration
     */
    protected void updateDependentComponents() {
        // The lists are reloaded first, which replaces any unsubmitted edits in the Vectors with
        // the stored entries.
        initIncludeList();
        initExcludeList();
        // Re-runs validation for the four properties that were flagged as non-empty.
        validate("POP3_SERVER", null);
        validate("SMTP_SERVER", null);
        validate("ACCOUNT_NAME", null);
        validate("USER_ID", null);
        // Type 3 enables only the secure port and types 1 and 2 only the plain one; for example,
        // POP3_CONNECTION_TYPE 2 enables pop3PortTextField and disables pop3SecurePortTextField.
        // These calls use the setEnabled form without a session id, unlike stateChanged.
        byte pop3ConnType = getWebByteValue("POP3_CONNECTION_TYPE");
        setEnabled(pop3PortTextField, pop3ConnType != 3);
        setEnabled(pop3SecurePortTextField, pop3ConnType == 3);
        byte smtpConnType = getWebByteValue("SMTP_CONNECTION_TYPE");
        setEnabled(smtpPortTextField, smtpConnType != 3);
        setEnabled(smtpSecurePortTextField, smtpConnType == 3);
        // The defaults match initComponents. The SMTP credential fields are enabled only when auth
        // is on and "same" is off; with auth off, the "same" checkbox is disabled too.
        boolean smtpAuth = getConfigBooleanValue("SMTP_AUTH", false);
        boolean smtpAuthSame = getConfigBooleanValue("SMTP_AUTH_SAME", true);
        setEnabled(smtpSameAuthCheckBox, smtpAuth);
        setEnabled(smtpUserIdTextField, smtpAuth && !smtpAuthSame);
        setEnabled(smtpUserPasswordTextField, smtpAuth && !smtpAuthSame);
    }

    /**
     * Handles the external submits and update the configuration binding the special configuration
     * @param rootNode Root of the configuration tree
     */
    protected void handleSubmit(ConfigNode rootNode) {
        // The list entries are written directly into the given configuration tree, because their
        // widgets are not real properties.
        setIncludeList(rootNode);
        setExcludeList(rootNode);
    }

    /**
     * Handles form submit event
     * @param event Form subimt event
     */
    public void formSubmitted(ActionEvent event) {
        // Events from invalid sessions are dropped before any form value is read.
        if (!SessionHandler.isValidSession(event)) {
            //debug print
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        String sessionId = ((WebEvent)event).getSessionId();
        String userId = getFormValue(userIdTextField, sessionId);
        String password = getFormValue(userPasswordTextField, sessionId);
        String smtpUserId = getFormValue(smtpUserIdTextField, sessionId);
        String smtpPassword = getFormValue(smtpUserPasswordTextField, sessionId);

        // The checks run in order and only the first failure shows its message. The base submit
        // runs only when all four values pass, and the SMTP credentials reuse the same message
        // keys as the POP3 ones.
        if (!validateChars(userId)) {            
            showErrorMsg(resourceType, "username.error");
        }
        else if (!validateChars(password)) {
            showErrorMsg(resourceType, "password.error");
        }
        else if (!validateChars(smtpUserId)) {            
            showErrorMsg(resourceType, "username.error");
        }
        else if (!validateChars(smtpPassword)) {
            showErrorMsg(resourceType, "password.error");
        }
        else {
            super.formSubmitted(event);
        }
    }

    /**
     * Checks that the value contains only printable ASCII characters
     * @param value Value to check, null or empty is accepted
     * @return true if every character is within 0x20..0x7f
     */
    private boolean validateChars(String value) {
        // Null and empty values pass, so blank optional fields such as passwords are accepted.
        if (value == null || value.length() == 0)
            return true;
        // Each UTF-16 unit is compared as an int. For example, in "a\tb" the tab (0x09) is below
        // 0x20, and 'é' (0xE9) is above 0x7f, so both fail; 0x7f itself passes the upper bound.
        for (int i = 0, charCode = 0; i < value.length(); i++) {
            charCode = value.charAt(i);
            if (charCode < 0x20 || charCode > 0x7f)
                return false;
        }
        return true;
    }

    /**
     * Process component input's state changes
     * @param event WebEvent instance
     */
    public void stateChanged(ChangeEvent event) {
        if (!SessionHandler.isValidSession(event)) {
            //debug print
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        // The branch is chosen by comparing the event component's identity against this class's
        // fields.
        WInput cmp = (WInput)((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();

        // The base handling runs before the branches below, and for every component.
        super.stateChanged(event);

        String value = event.getValue();

        // The combo box value is a 1-based position: selecting "2" loads includeList element 1
        // into the text field for this session. Parse or index errors are printed and leave the
        // field unchanged.
        if (cmp == includeListComboBox) {
            try {
                //select and set the text field value
                int selected = Integer.parseInt(value);
                ((WInput)includeListTextField).setValue((String)includeList.elementAt(selected - 1), sessionId);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (cmp == includeListTextField) {
            // A text edit is stored in the Vector at the position this session's combo box shows.
            // A blank or non-numeric combo value, or an index outside the list, throws; the error
            // is printed and the list stays unchanged.
            try {
                int selected = Integer.parseInt(getFormValue(includeListComboBox, sessionId));
                includeList.setElementAt(value, selected - 1);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (cmp == excludeListComboBox) {
            // Same as the include branch, reading from excludeList.
            try {
                //select and set the text field value
                int selected = Integer.parseInt(value);
                ((WInput)excludeListTextField).setValue((String)excludeList.elementAt(selected - 1), sessionId);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (cmp == excludeListTextField) {
            // Same as the include branch, writing into excludeList.
            try {
                int selected = Integer.parseInt(getFormValue(excludeListComboBox, sessionId));
                excludeList.setElementAt(value, selected - 1);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (cmp == pop3ConnTypeComboBox) {
            // Only the exact string "3" counts as secure; any other value, including null, enables
            // the plain port.
            String setValue = event.getValue();
            boolean secure = "3".equals(setValue);
            setEnabled(pop3PortTextField, !secure, sessionId);
            setEnabled(pop3SecurePortTextField, secure, sessionId);
        }
        else if (cmp == smtpConnTypeComboBox) {
            String setValue = event.getValue();
            boolean secure = "3".equals(setValue);
            setEnabled(smtpPortTextField, !secure, sessionId);
            setEnabled(smtpSecurePortTextField, secure, sessionId);
        }
        else if (cmp == smtpAuthCheckBox) {
            // Reads this session's current state of the "same" checkbox, so the credential fields
            // open only when auth is on and "same" is off.
            boolean selected = "true".equals(event.getValue());
            setEnabled(smtpSameAuthCheckBox, selected, sessionId);
            boolean isSameSelected = ((WSelect)smtpSameAuthCheckBox).isSelected(sessionId);
            setEnabled(smtpUserIdTextField, selected && !isSameSelected, sessionId);
            setEnabled(smtpUserPasswordTextField, selected && !isSameSelected, sessionId);
        }
        else if (cmp == smtpSameAuthCheckBox) {
            // Here only the "same" state decides: unchecking it enables both SMTP credential
            // fields for this session.
            boolean selected = "true".equals(event.getValue());
            setEnabled(smtpUserIdTextField, !selected, sessionId);
            setEnabled(smtpUserPasswordTextField, !selected, sessionId);
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Process action events based on the buttons
     * @param event WebEvent instance
     */
    public void actionPerformed(ActionEvent event) {
        // Base handling runs first; the branches below only react to this class's four buttons.
        super.actionPerformed(event);

        WComponent cmp = ((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();

        //debug print
        if (Logger.isDebugOn()) {
            System.out.println("**** ACTION EVENT FROM " + cmp.getComponentId() + " id: " + ((WebEvent)event).getID() + " sId: " + sessionId);
        }

        // Adding appends an empty entry, up to 100. For example, with 3 entries, count is 3, so
        // the new option gets id startIndex+103, key INCLUDE_LIST4 and value "4", and then becomes
        // the selected entry. At 100 entries, error 4 is shown instead.
        if (cmp == includeListAddButton) {
            int count = includeList.size();
            if (count < 100) {
                includeList.addElement("");
                addOption(
                    includeListComboBox,
                    startIndex + 100 + count,
                    INCLUDE_LIST_KEY + (count + 1),
                    "" + (count + 1),
                    "$include_list_item");
                selectIncludeList(count + 1);
            }
            else {
                //show maximum number of entries reached error
                showErrorMsg((byte)4);
            }
        }
        else if (cmp == includeListRemoveButton) {
            // Removal uses the position from this session's combo box, and later entries shift
            // down by one. updateIncludeList then renumbers all options from 1, so removing entry
            // 2 from [a, b, c] leaves [a, c] with options 1 and 2, and entry 1 is then selected.
            int count = includeList.size();
            if (count > 0) {
                //remove selected index
                //get the selected combo box index
                int selected = Integer.parseInt(getFormValue(includeListComboBox, sessionId));
                includeList.removeElementAt(selected - 1);
                count--;

                //update include list options
                updateIncludeList();
                //select & get values for the selection (the first)
                selectIncludeList(1);
            }
        }
        else if (cmp == excludeListAddButton) {
            // Same limit and numbering as the include add, with option ids from startIndex+200.
            int count = excludeList.size();
            if (count < 100) {
                excludeList.addElement("");
                addOption(
                    excludeListComboBox,
                    startIndex + 200 + count,
                    EXCLUDE_LIST_KEY + (count + 1),
                    "" + (count + 1),
                    "$exclude_list_item");
                selectExcludeList(count + 1);
            }
            else {
                //show maximum number of entries reached error
                showErrorMsg((byte)4);
            }
        }
        else if (cmp == excludeListRemoveButton) {
            // Same shift-and-renumber as the include removal, followed by selecting the first
            // exclude entry.
            int count = excludeList.size();
            if (count > 0) {
                //remove selected index
                //get the selected combo box index
                int selected = Integer.parseInt(getFormValue(excludeListComboBox, sessionId));
                excludeList.removeElementAt(selected - 1);
                count--;

                //update exclude list options
                updateExcludeList();
                //select & get values for the selection (the first)
                selectExcludeList(1);
            }
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Initializes the include list from the server-based property
     *
     */
    private void initIncludeList() {
        // Reads INCLUDE_LIST1, INCLUDE_LIST2 and so on until the first key that is missing, so
        // entries after a gap are not loaded. The same loop rebuilds the options with ids
        // startIndex+100+count.
        includeList.clear();
        String entry;
        releaseComboBoxOptions(includeListComboBox);
        int count = 0;
        while ((entry = getConfigStringValue(INCLUDE_LIST_KEY + (count + 1), null)) != null) {
            int currentEntry = count + 1;
            includeList.addElement(entry);
            addOption(
                includeListComboBox,
                startIndex + 100 + count,
                INCLUDE_LIST_KEY + currentEntry,
                "" + currentEntry,
                "$include_list_item");
            count++;
        }

        //clear the items number and text field data
        releaseSessionValues(includeListComboBox);
        clearInput(includeListTextField);
        //display the first value (it may not exists!)
        if (count > 0) {
            setEnabled(includeListTextField, true);
            // These setValue calls take no session id, unlike the per-session calls in
            // stateChanged.
            try {
                ((WInput)includeListComboBox).setValue("1");
                ((WInput)includeListTextField).setValue((String)includeList.elementAt(0));
            }
            catch (ValidationException ve) {
                //there shall be no such an exception!
            }
        }
        else {
            setEnabled(includeListTextField, false);
        }
    }

    /**
     * Updates the combo box options with the include list values
     */
    private void updateIncludeList() {
        // Rebuilds all options after a removal so that option values again run 1..size with no
        // holes.
        releaseComboBoxOptions(includeListComboBox);
        for (int i = 0; i < includeList.size(); i++) {
            addOption(
                includeListComboBox,
                startIndex + 100 + i,
                INCLUDE_LIST_KEY + (i + 1),
                "" + (i + 1),
                "$include_list_item");
        }
    }

    /**
     * Sets the include list into the server property - before submitting of the page
     *
     */
    private void setIncludeList(ConfigNode rootNode) {
        // First removes the old keys from 1 up to the first one that is missing, then writes the
        // current Vector from 1. For example, if config held keys 1..5 and the list now has 3
        // entries, keys 1..5 are removed and 1..3 are written, so no stale 4 or 5 remains.
        int count = 1;
        while (rootNode.getProperty(INCLUDE_LIST_KEY + count) != null) {
            rootNode.removeProperty(INCLUDE_LIST_KEY + count);
            count++;
        }

        for (int i = 0; i < includeList.size(); i++) {
            // Writing starts at suffix 1 with no gaps, which keeps the keys readable by
            // initIncludeList.
            rootNode.setProperty(INCLUDE_LIST_KEY + (i + 1), (String)includeList.elementAt(i));
        }
    }

    /**
     * Activates selected include list index and binds the current
     * text field to it
     * @param index 1-based index of the entry to select
     */
    private void selectIncludeList(int index) {
        //clear the items number and text field data
        releaseSessionValues(includeListComboBox);
        // The index is 1-based: after an add it is the new last position, and after a remove it is
        // 1. If the list is empty, the text field is only disabled and no value is set.
        clearInput(includeListTextField);
        if (includeList.size() > 0) {
            //set the new data
            setEnabled(includeListTextField, true);
            try {
                ((WInput)includeListComboBox).setValue("" + index);
                ((WInput)includeListTextField).setValue((String)includeList.elementAt(index - 1));
            }
            catch (ValidationException ve) {
                //there is no such exception, still ignore
            }
        }
        else {
            setEnabled(includeListTextField, false);
        }
    }

    /**
     * Initializes the exclude list from the server-based property
     */
    private void initExcludeList() {
        // Mirrors initIncludeList for EXCLUDE_LIST keys, with option ids startIndex+200+count.
        excludeList.clear();
        String entry;
        releaseComboBoxOptions(excludeListComboBox);
        int count = 0;
        while ((entry = getConfigStringValue(EXCLUDE_LIST_KEY + (count + 1), null)) != null) {
            int currentEntry = count + 1;
            excludeList.addElement(entry);
            addOption(
                excludeListComboBox,
                startIndex + 200 + count,
                EXCLUDE_LIST_KEY + currentEntry,
                "" + currentEntry,
                "$exclude_list_item");
            count++;
        }

        //clear the items number and text field data
        releaseSessionValues(excludeListComboBox);
        // Clears session values and the text field, then shows the first entry if any exists;
        // otherwise the field is disabled.
        clearInput(excludeListTextField);
        //display the first value (it may not exists!)
        if (count > 0) {
            setEnabled(excludeListTextField, true);
            try {
                ((WInput)excludeListComboBox).setValue("1");
                ((WInput)excludeListTextField).setValue((String)excludeList.elementAt(0));
            }
            catch (ValidationException ve) {
                //there shall be no such an exception!
            }
        }
        else {
            setEnabled(excludeListTextField, false);
        }
    }

    /**
     * Updates the combo box options with the exclude list values
     */
    private void updateExcludeList() {
        // Rebuilds the exclude options as 1..size after a removal.
        releaseComboBoxOptions(excludeListComboBox);
        for (int i = 0; i < excludeList.size(); i++) {
            addOption(
                excludeListComboBox,
                startIndex + 200 + i,
                EXCLUDE_LIST_KEY + (i + 1),
                "" + (i + 1),
                "$exclude_list_item");
        }
    }

    /**
     * Sets the exclude list into the server property - before submitting of the page
     *
     */
    private void setExcludeList(ConfigNode rootNode) {
        // Same remove-then-rewrite as setIncludeList, so no stale higher-numbered EXCLUDE_LIST
        // keys survive.
        int count = 1;
        while (rootNode.getProperty(EXCLUDE_LIST_KEY + count) != null) {
            rootNode.removeProperty(EXCLUDE_LIST_KEY + count);
            count++;
        }

        for (int i = 0; i < excludeList.size(); i++) {
            rootNode.setProperty(EXCLUDE_LIST_KEY + (i + 1), (String)excludeList.elementAt(i));
        }
    }

    /**
     * Activates selected exclude list index and binds the current
     * text field to it
     * @param index 1-based index of the entry to select
     */
    private void selectExcludeList(int index) {
        //clear the items number and text field data
        releaseSessionValues(excludeListComboBox);
        // Same as selectIncludeList: the index is 1-based, and an empty list only disables the
        // text field.
        clearInput(excludeListTextField);
        if (excludeList.size() > 0) {
            //set the new data
            setEnabled(excludeListTextField, true);
            try {
                ((WInput)excludeListComboBox).setValue("" + index);
                ((WInput)excludeListTextField).setValue((String)excludeList.elementAt(index - 1));
            }
            catch (ValidationException ve) {
                //there is no such exception, still ignore
            }
        }
        else {
            setEnabled(excludeListTextField, false);
        }
    }

    /**
     * Returns additional configuation topic(s) if any
     */
    protected String[] getAdditionalConfigTopic() {
        // The application also handles the CP_PIN_CONFIG topic, named here as the one additional
        // topic.
        return new String[] {CP_PIN_CONFIG};
    }
}
