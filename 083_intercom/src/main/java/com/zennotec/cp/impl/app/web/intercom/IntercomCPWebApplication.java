package com.zennotec.cp.impl.app.web.intercom;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.StringTokenizer;
import java.util.Vector;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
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
 * IntercomCP Web Application. This class handles the user interaction for the IntercomCP config panel, including the recipient list
 * and the group list. Changes of the UI are propagated through the WebAppActivator.
 */
public class IntercomCPWebApplication extends BaseWebApplication implements ActionListener {


    // Components
    private WCheckBox standbyCheckBox;
    private WCheckBox noTimeoutCheckBox;
    private WTextField timeoutTextField;
    private WTextField silentLevelTextField;
    private WComboBox ringToneComboBox;
    private WTextField ringVolTimeoutTextField;
    private WTextField defaultVolTimeoutTextField;
    private WCheckBox activatePinOnTopCheckbox;
    private WCheckBox activateScreenSaverCheckbox;

    private byte oldReceiversCount = 0;
    
    private Vector panelList = null;
    private WComboBox panelListComboBox;

    private Vector receiverList = null;
    private WComboBox receiverListComboBox;

    private LWButton addReceiverButton;
    private LWButton removeReceiverButton;
    
    private String webInstanceId = null; 
    
    private Vector groupList = null;
    
    private WComboBox groupListComboBox;
    private LWButton addGroupButton;
    private LWButton removeGroupButton;
    private WTextField groupNameTextField;
    private WComboBox groupReceiverListComboBox;
    private WComboBox groupPanelListCombBox;
    private LWButton addGroupReceiverButton;
    private LWButton removeGroupReceiverButton;
    
    /**
     * Initialize the UI components.
     */    
    public void initComponents(String appType, String webInstanceId) {
        this.webInstanceId = webInstanceId;
        try {
            // Config
            standbyCheckBox = new WCheckBox(startIndex + 1, webInstanceId);
            initComponent("STANDBY", Boolean.FALSE, standbyCheckBox);
            
            noTimeoutCheckBox = new WCheckBox(startIndex + 2, webInstanceId);
            WebProperty noTimeoutCheckWeb = initComponent("TIMEOUT_CHECK", Boolean.FALSE, noTimeoutCheckBox);
            // Marks this checkbox as controlling another input, paired with the timeout field set
            // as a controlled input below.
            noTimeoutCheckWeb.setControlCheckBox(true);
            
            timeoutTextField = new WTextField(startIndex + 3, webInstanceId);
            ((WResource)timeoutTextField).setTooltip("[1..300]");
            // Timeout default 30, accepted range 1 to 300, matching the tooltip.
            WebProperty timeoutWeb = initIntegerComponent("TIMEOUT", new Integer(30), 1, 300, timeoutTextField);
            timeoutWeb.setControlInput(true);
            
            silentLevelTextField = new WTextField(startIndex + 24, webInstanceId);
            ((WResource)silentLevelTextField).setTooltip("[0..100]");
            initIntegerComponent("SILENT_LEVEL", new Byte((byte)50), 0, 100, silentLevelTextField);
            
            ringToneComboBox = new WComboBox(startIndex + 4, webInstanceId);
            WebProperty ringToneWeb = new WebProperty("RINGTONE", "");
            initSoundListComboBox(ringToneComboBox, startIndex + 101);
            addComponent(ringToneComboBox, ringToneWeb);                        
            
            ringVolTimeoutTextField = new WTextField(startIndex + 5, webInstanceId);
            ((WResource)ringVolTimeoutTextField).setTooltip("[0..100]");
            initIntegerComponent("RING_VOL", new Byte((byte)50), 0, 100, ringVolTimeoutTextField);
            
            defaultVolTimeoutTextField = new WTextField(startIndex + 6, webInstanceId);
            ((WResource)defaultVolTimeoutTextField).setTooltip("[0..100]");
            initIntegerComponent("DEFAULT_VOL", new Byte((byte)50), 0, 100, defaultVolTimeoutTextField);
            
            // Pin on top checkbox need to be selected on initial load
            activatePinOnTopCheckbox = new WCheckBox(startIndex + 8, webInstanceId);            
            // Auto update is set on this checkbox; its default is true so it is selected on first
            // load.
            activatePinOnTopCheckbox.setAutoUpdate(true);
            initTextComponent("ACTIVATE_PIN_ON_TOP", Boolean.TRUE, activatePinOnTopCheckbox);                                  
           
            // Screen saver checkbox 
            activateScreenSaverCheckbox = new WCheckBox(startIndex + 9, webInstanceId);
            activateScreenSaverCheckbox.setAutoUpdate(true);
            initTextComponent("ACTIVATE_SCREEN_SAVER", Boolean.FALSE, activateScreenSaverCheckbox);
            
            // User level
            userLevelComboBox = new WComboBox(startIndex + 7, webInstanceId);            
            initUserLevelComboBox(userLevelComboBox, startIndex + 10);
                 
            // Recipient
            receiverListComboBox = new WComboBox(startIndex + 20, webInstanceId);
            WebProperty receiverListWeb = initTextComponent("RECEIVER_LIST", "", receiverListComboBox);
            // List and selection components are marked as not being real properties; their
            // contents are written to the config by handleSubmit instead.
            receiverListWeb.setRealProperty(false);
                        
            addReceiverButton = new LWButton(startIndex + 21, webInstanceId);
            ((WResource)addReceiverButton).setResourceType(resourceType);
            ((WLabel)addReceiverButton).setText("$add_button_label");            
            ((WCommand)addReceiverButton).addActionListener(this);
                        
            removeReceiverButton = new LWButton(startIndex + 22, webInstanceId);
            ((WResource)removeReceiverButton).setResourceType(resourceType);
            ((WLabel)removeReceiverButton).setText("$remove_button_label");            
            ((WCommand)removeReceiverButton).addActionListener(this);
            
            panelListComboBox = new WComboBox(startIndex + 23, webInstanceId);
            WebProperty panelListWeb = initTextComponent("RECIEVER", "", panelListComboBox);
            panelListWeb.setRealProperty(false);
            
            // Group list
            groupListComboBox = new WComboBox(startIndex + 25, webInstanceId);
            WebProperty groupListWeb = initTextComponent("GROUP", "", groupListComboBox);
            groupListWeb.setRealProperty(false);
            
            addGroupButton = new LWButton(startIndex + 26, webInstanceId);
            ((WResource)addGroupButton).setResourceType(resourceType);
            ((WLabel)addGroupButton).setText("$add_button_label");            
            ((WCommand)addGroupButton).addActionListener(this);
                        
            removeGroupButton = new LWButton(startIndex + 27, webInstanceId);
            ((WResource)removeGroupButton).setResourceType(resourceType);
            ((WLabel)removeGroupButton).setText("$remove_button_label");            
            ((WCommand)removeGroupButton).addActionListener(this);
            
            groupNameTextField = new WTextField(startIndex + 28, webInstanceId);
            WebProperty groupNameWeb = initTextComponent("GROUP_NAME", "", groupNameTextField);
            groupNameWeb.setRealProperty(false);
            
            // Group receiver
            groupReceiverListComboBox = new WComboBox(startIndex + 40, webInstanceId);
            receiverListWeb = initTextComponent("GROUP_RECEIVER_LIST", "", groupReceiverListComboBox);
            receiverListWeb.setRealProperty(false);
            
            addGroupReceiverButton = new LWButton(startIndex + 41, webInstanceId);
            ((WResource)addGroupReceiverButton).setResourceType(resourceType);
            ((WLabel)addGroupReceiverButton).setText("$add_button_label");            
            ((WCommand)addGroupReceiverButton).addActionListener(this);
                        
            removeGroupReceiverButton = new LWButton(startIndex + 42, webInstanceId);
            ((WResource)removeGroupReceiverButton).setResourceType(resourceType);
            ((WLabel)removeGroupReceiverButton).setText("$remove_button_label");            
            ((WCommand)removeGroupReceiverButton).addActionListener(this);
            
            groupPanelListCombBox = new WComboBox(startIndex + 43, webInstanceId);
            WebProperty groupPanelListWeb = initTextComponent("GROUP_RECEIVER", "", groupPanelListCombBox);
            groupPanelListWeb.setRealProperty(false);                                                            
                    
        } catch (ValidationException v) {
            // A validation failure stops initialising the remaining components; later fields stay
            // null, which releaseComponents allows for.
            v.printStackTrace();
        }
    }

    /**
     * Release the components of this application in addition to those of the super class.
     */    
    protected void releaseComponents() {
        super.releaseComponents();        

        if (removeReceiverButton != null) {
            removeReceiverButton.release();
        }
        
        if (addReceiverButton != null) {
            addReceiverButton.release();
        }                
                
        if (addGroupButton != null) {
            addGroupButton.release();
        }
        
        if (removeGroupButton != null) {
            removeGroupButton.release();
        }
        
        if (removeGroupReceiverButton != null) {
            removeGroupReceiverButton.release();
        }
        
        if (addGroupReceiverButton != null) {
            addGroupReceiverButton.release();
        }
        
        // The lists are dropped on release and rebuilt in updateDependentComponents.
        panelList = null;
        receiverList = null;
        
        groupList = null;
    }    
    
    /**
     * Action performed on components of this application. The super class handles the common actions first; actions on add, remove,
     * etc. of recipients and groups are handled by this method.
     * 
     * @param event Event which contains the actions user performed on the UI.
     */
    public void actionPerformed(ActionEvent event) {
        // Check session id in event
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            
            return;
        }
        
        // Call super class method for common actions
        super.actionPerformed(event);
        
        WComponent cmp = ((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();        
        
        try {            
            // Recipient
            if (cmp == addReceiverButton) {
                addReceiver(sessionId);
            } 
            else if (cmp == removeReceiverButton) {
                // Form values are option indexes as strings; a missing or non-numeric value throws
                // here and is caught below, leaving the lists unchanged.
                int receiverIndex = Integer.parseInt(getFormValue(receiverListComboBox, sessionId));
                removeReceiver(receiverIndex, sessionId);
            }
            
            // Group list
            else if (cmp == addGroupButton) {
                // At most 10 groups are allowed; error code 4 reports the limit.
                int groupCount = groupList.size();
                if (groupCount < 10) {
                    addGroup(sessionId);
                }
                else {                    
                    // Already reached the max allowed list item
                    showErrorMsg((byte) 4);
                }
            }
            else if (cmp == removeGroupButton) {
                int groupIndex = Integer.parseInt(getFormValue(groupListComboBox, sessionId));
                removeGroup(groupIndex, sessionId);
            }
            
            // Group receiver
            else if (cmp == addGroupReceiverButton) {
                // The group receiver buttons act on the group currently selected in the group
                // combo, read back from the form value.
                int groupIndex = Integer.parseInt(getFormValue(groupListComboBox, sessionId));
                Group group = (Group) groupList.elementAt(groupIndex);
                int receiverCount = group.getReceiverCount();
                // Each group holds at most 10 receivers.
                if (receiverCount < 10) {
                    addGroupReceiver(groupIndex, sessionId);
                }
                else {
                    // Already reached the max allowed list item
                    showErrorMsg((byte) 4);
                }
            }
            else if (cmp == removeGroupReceiverButton) {
                int groupIndex = Integer.parseInt(getFormValue(groupListComboBox, sessionId));
                int receiverIndex = Integer.parseInt(getFormValue(groupReceiverListComboBox, sessionId));
                Group group = (Group) groupList.elementAt(groupIndex);            
                removeGroupReceiver(groupIndex, receiverIndex, sessionId);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Notify the UI activator about the change    
        WebAppActivator.notifyChannel();
    }

    /** 
     * Called when a component state changed. Handles the recipient list, the recipient panel, the group list, the group receiver list,
     * the group panel and the group name components; other components are redirected to the super class.
     */
    public void stateChanged(ChangeEvent event) {
        // Check session id in event
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            
            return;
        }                
        
        WComponent cmp = ((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();
        String value = event.getValue();
        
        // Recipient
        if (cmp == receiverListComboBox) {
            // User select item from the recipient list
            int selectedIndex = Integer.parseInt(value);            
            selectReceiver(selectedIndex, sessionId);
        }
        else if (cmp == panelListComboBox) {
            // User selected different panel for the recipient
            int panelIndex = Integer.parseInt(value);            
            // Changing the panel updates whichever recipient is currently selected in the
            // recipient combo.
            int receiverIndex = Integer.parseInt(getFormValue(receiverListComboBox, sessionId));
            updateReceiver(receiverIndex, panelIndex, sessionId);
        }
        
        // Group list
        else if (cmp == groupListComboBox) {      
            // User select item from the group list
            int groupIndex = Integer.parseInt(value);
            selectGroup(groupIndex, sessionId);                                      
        }
        
        else if (cmp == groupReceiverListComboBox) {
            // User select item from the group receiver list
            int groupIndex = Integer.parseInt(getFormValue(groupListComboBox, sessionId));
            int receiverIndex = Integer.parseInt(value);
            selectGroupReceiver(groupIndex, receiverIndex, sessionId);
        }
        
        else if (cmp == groupPanelListCombBox) {
            // User select different panel for the group receiver list
            int groupIndex = Integer.parseInt(getFormValue(groupListComboBox, sessionId));
            int receiverIndex = Integer.parseInt(getFormValue(groupReceiverListComboBox, sessionId));
            int panelIndex = Integer.parseInt(value);            
            updateGroupReceiver(groupIndex, receiverIndex, panelIndex, sessionId);
        }
        
        else if (cmp == groupNameTextField) {
            // User enter a group name            
            int groupIndex = Integer.parseInt(getFormValue(groupListComboBox, sessionId));
            Group group = (Group) groupList.elementAt(groupIndex);
            String groupName = event.getValue();
            // An empty name is stored as null so setGourpList writes no $NAME property for the
            // group.
            if (groupName.equals("")) {
                groupName = null;
            }
            group.setName(groupName);
            updateComponentLocaleValue(groupNameTextField, "NAME", groupName);                                 
        }
        else {
          super.stateChanged(event);
        }
        
        // Notify the UI activator about the change    
        WebAppActivator.notifyChannel();
    }    

    /**
     * Called when a the form is submitted (saved by the user).
     * 
     * @param event Event which contains the submitted form action.
     */      
    public void formSubmitted(ActionEvent event) {
        // Check session id in event
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }

            return;
        }
                
        // Check for empty or duplicate receiver list entries
        String errorMessage = validateReceiverList();
        // Both lists are validated before the superclass submit; clearing isSubmit on failure
        // stops the save.
        if (errorMessage != null) {
            showErrorMsg(resourceType, errorMessage);
            
            isSubmit = false;
            return;
        }
        
        if (!validateGroupList()) {
            isSubmit = false;
            return;
        }
                        
        super.formSubmitted(event);        
    }
    
    /**
     * Update components which are dependents on the panel and panel list. It includes the panel list, recipient list, group list and group receiver
     * list.
     */
    protected void updateDependentComponents() {
        initPanelList();

        initReceiverList();
        initGroupList();

        initPanelListCombo();
        updateReceiverListCombo();

        // The add button is disabled once every known panel has a recipient, since
        // getFreePanelIndex would then return -1 and addReceiver would fail on elementAt(-1).
        if (receiverList.size() == panelList.size()) {
            addReceiverButton.setEnabled(false);
        }
        else {
            addReceiverButton.setEnabled(true);
        }

        // Index 0 is selected with a null session id, so the selection applies beyond a single
        // session.
        if (receiverList.size() > 0) {
            selectReceiver(0, null);
        }

        initGroupPanelListCombo();
        updateGroupListListCombo();

        if (groupList.size() > 0) {
            selectGroup(0, null);
        }
    }

    /**
     * Handle extra handling of config before submit.
     * 
     * @param rootNode Root node of the configuration of this application.
     */      
    protected void handleSubmit(ConfigNode rootNode) {
        // Called before saving so the recipient and group entries in the config tree reflect the
        // in-memory lists.
        setReceiverList(rootNode);
        setGourpList(rootNode);
    }
    
    /** 
     * Retrieve the panel list from the configuration.
     */
    private void initPanelList() {
        panelList = new Vector();

        String list = getConfigStringValue("$RECIPIENT_LIST", "");
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            panelList.addElement(st.nextToken());
        }
    }

    /**
     * Retrieve the recipient list from the configuration.
     */    
    private void initReceiverList() {
        receiverList = new Vector();
        byte count = getConfigByteValue("$RECEIVER_COUNT", (byte)0);
        // The loaded count is kept so that setReceiverList can delete every old $RECEIVERi_NAME
        // key, including those beyond a shorter new list.
        oldReceiversCount = count;

        String receiver = null;
        // Entries missing from the config are kept as null so positions still match the
        // $RECEIVERi_NAME indexes; validateReceiverList rejects them on submit.
        for (int i = 0; i < count; i++) {
            receiver = getConfigStringValue("$RECEIVER" + i + "_NAME", null);
            receiverList.addElement(receiver);

            // A configured recipient that is not among the known panels is appended to panelList,
            // so selectReceiver can always find a panel index for it.
            if ((receiver != null) && (!panelList.contains(receiver))) {
                panelList.addElement(receiver);
            }
        }
    }
        
    /**
     * Initialize the panel combo box of the recipient list.
     */
    private void initPanelListCombo() {
        releaseComboBoxOptions(panelListComboBox);

        if (panelList.size() > 0) {
            enablePanelList();

            String panelName = null;
            for (int i = 0; i < panelList.size(); i++) {
                panelName = (String) panelList.elementAt(i);                
                addPanelOption(i, panelName);
            }
        }
        else {
            disablePanelList();
        }
    }

    /**
     * Initialize the recipient combo box of the recipient list.
     */    
    private void updateReceiverListCombo() {
        releaseComboBoxOptions(receiverListComboBox);

        if (receiverList.size() > 0) {
            enableReceiverList();

            for (int i = 0; i < receiverList.size(); i++) {                
                addReceiverOption(i);
            }
        }
        else {
            disableReceiverList();
        }
    }
            
    /**
     * Add option to the panel list box based on the given index.
     * 
     * @param index Index of the option to be added.
     * @param panelName Panel name
     */
    private void addPanelOption(int index, String panelName) {
        // Option ids use separate offsets (30000 panel, 31000 recipient, 34000 group panel, 35000
        // group, 36000 group receiver) so ids from different combos do not collide while each list
        // stays below 1000 entries.
        WOption option = new WOption(startIndex + 30000 + index, webInstanceId);
        panelListComboBox.addOption(option);        
        WebAppActivator.notifyChannel();

        ((WComponent)option).setCssClass("option");
        ((WResource)option).setResourceType(resourceType);
        ((WSelect)option).setText(panelName);        
                
        try {
            ((WInput)option).setValue("" + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebAppActivator.notifyChannel();
    }
    
    /**
     * Add option to the recipient list given the index.
     * @param index Index of the recipient list to be added
     */
    private void addReceiverOption(int index) {
        WOption option = new WOption(startIndex + 31000 + index, webInstanceId);
        receiverListComboBox.addOption(option);        
        WebAppActivator.notifyChannel();

        ((WComponent)option).setCssClass("option");
        ((WResource)option).setResourceType(resourceType);
        ((WSelect)option).setText("$receiver_list_item");        
        ((WResource)option).setArgs(new String[]{"" + index});
        
        try {
            ((WInput)option).setValue("" + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Select an entry in the recipient list. Also selects the panel address in the panel list.
     * 
     * @param receiverIndex Index of the recipient list to be selected
     * @param sessionId ID of the session to apply the selection.
     */
    private void selectReceiver(int receiverIndex, String sessionId) {
        // A recipient missing from panelList gives indexOf -1, and the panel combo is set to "-1".
        String receiver = (String) receiverList.elementAt(receiverIndex);
        int panelIndex = panelList.indexOf(receiver);

        try {
            receiverListComboBox.setValue("" + receiverIndex, sessionId);
            panelListComboBox.setValue("" + panelIndex, sessionId);
        } catch (Exception e) {
        }
    }

    /**
     * Updates the panel for a certain recipient. Both has to be specified.
     * 
     * @param receiverIndex Index of the recipient to change
     * @param panelIndex Index of the selected panel
     * @param sessionId ID of the session to apply.
     */
    private void updateReceiver(int receiverIndex, int panelIndex, String sessionId) {
        String panel = (String) panelList.elementAt(panelIndex);
        receiverList.setElementAt(panel, receiverIndex);

        try {
            receiverListComboBox.setValue("" + receiverIndex, sessionId);
            panelListComboBox.setValue("" + panelIndex, sessionId);
        } catch (Exception e) {
        }
    }
    
    /**
     * Add a recipient to the recipient list. It will add a recipient to the last entry in the list and will select the new entry.
     * 
     * @param sessionId ID of the session which the recipient list will be added.
     */
    private void addReceiver(String sessionId) {
        int size = receiverList.size();
        if (size == 0) {
            enableReceiverList();
        }

        // Relies on the add button being disabled when all panels are used; with no free panel,
        // getFreePanelIndex returns -1 and elementAt throws ArrayIndexOutOfBoundsException.
        String panel = (String) panelList.elementAt(getFreePanelIndex());
        receiverList.addElement(panel);

        // The new entry sits at the old size, so with 3 recipients the new one gets index 3 and
        // option id startIndex + 31003.
        int nextIndex = size;
        addReceiverOption(nextIndex);
        selectReceiver(nextIndex, sessionId);

        // Disable adding once recipients cover every panel, keeping getFreePanelIndex from
        // returning -1 on the next click.
        if (receiverList.size() == panelList.size()) {
            addReceiverButton.setEnabled(false);
        }
    }
    
    /**
     * Remove a recipient entry specified by an index.
     * 
     * @param receiverIndex Index of the recipient entry to be removed
     * @param sessionId ID of the session which the recipient list will be removed.
     */
    private void removeReceiver(int receiverIndex, String sessionId) {
        // Removing from a full list frees a panel, so adding becomes possible again; this must be
        // checked before the element is removed.
        if (receiverList.size() == panelList.size()) {
            addReceiverButton.setEnabled(true);
        }

        // The recipient combo is rebuilt from scratch afterwards because option values are
        // positional indexes and shift after a removal.
        receiverList.removeElementAt(receiverIndex);

        updateReceiverListCombo();

        if (receiverList.size() > 0) {
            // After removal the last entry is selected, not the neighbour of the removed one.
            selectReceiver(receiverList.size() - 1, sessionId);
        }
    }
    
    /**
     * Get the first panel address which not being used.
     * @return Index of panel which is not being used. Return -1 if all panel being used.
     */
    private int getFreePanelIndex() {
        String panel = null;
        for (int i = 0; i < panelList.size(); i++) {
            panel = (String) panelList.elementAt(i);
            int index = receiverList.indexOf(panel);
            if (index == -1) {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * Enable the recipient list combo box when panels are available.
     */
    private void enablePanelList() {        
        // This toggles the recipient combo according to whether any panels exist, while
        // enableReceiverList toggles the panel combo; the method names do not match the components
        // they affect.
        setEnabled(receiverListComboBox, true);
        WebAppActivator.notifyChannel();
    }
    
    /**
     * Disable the recipient list combo box when no panels are available.
     */    
    private void disablePanelList() {
        setEnabled(receiverListComboBox, false);        
        WebAppActivator.notifyChannel();
    }
    
    /**
     * Enable the panel combo box and the remove button of the recipient list.
     */
    private void enableReceiverList() {
        setEnabled(panelListComboBox, true);
        removeReceiverButton.setEnabled(true);
       
        WebAppActivator.notifyChannel();
    }
    
    /**
     * Disable the panel combo box and the remove button of the recipient list.
     */    
    private void disableReceiverList() {        
        setEnabled(panelListComboBox, false);        
        removeReceiverButton.setEnabled(false);
       
        WebAppActivator.notifyChannel();
    }
    
    /**
     * Update the recipient list to the configuration.
     * 
     * @param rootNode Root node of the configuration of this application.
     */
    private void setReceiverList(ConfigNode rootNode) {
        int count = receiverList.size();
        // All old keys are removed first; with 5 stored recipients and 3 remaining, keys 3 and 4
        // would otherwise stay behind in the config.
        for (int i = 0; i < oldReceiversCount; i++) {
            rootNode.remove("$RECEIVER" + i + "_NAME");
        }

        // An empty list removes the count key instead of storing zero.
        if (count == 0) {
            rootNode.remove("$RECEIVER_COUNT");
        }
        else {
            // The count is stored as a byte, so more than 127 entries would wrap to a negative
            // value; the list size is bounded by the panel list only.
            rootNode.setProperty("$RECEIVER_COUNT", new Byte((byte)count));

            for (int i = 0; i < count; i++) {
                String recipent = (String) receiverList.elementAt(i);
                // Null recipients are skipped, but the count still includes them;
                // validateReceiverList normally blocks submission before this point.
                if (recipent != null) {
                    rootNode.setProperty("$RECEIVER" + i + "_NAME", recipent);                    
                }
            }
        }        
    }

    
    /**
     * Validate the recipient list. Method will check for duplicate or empty entries
     * @return Error message for the duplicate entry. Return null if correct.
     */
    private String validateReceiverList() {
        String receiver = null;
        for (int i = 0; i < receiverList.size(); i++) {
            receiver = (String) receiverList.elementAt(i);
            if (receiver == null) {
                return "receiver_name.empty.error";
            }
            
            // Searching from i + 1 compares each entry only with later ones, so every duplicate
            // pair is found exactly once, at its first occurrence.
            if (receiverList.indexOf(receiver, i + 1) != -1) {
                return "duplicate.error";
            }            
        }

        return null;
    }

    /**
     * Validate the group list. Method will check for duplicate entries in a group receiver.
     * @return true if group list is correct.
     */
    private boolean validateGroupList() {
        Group group = null;
        for (int i = 0; i < groupList.size(); i++) {
            group = (Group) groupList.elementAt(i);
            if (group.hasDuplicateReceivers()) {
                String msg1 = WebAppActivator.getLocaleString(resourceType, "list_items", new String[]{"" + (i + 1)});
                if (msg1 == null) {
                    msg1 = "$GROUP" + (i + 1);
                }
                String msg2 = WebAppActivator.getLocaleString(resourceType, "duplicate.error");
                if (msg2 == null) {
                    msg2 = "duplicate.error";
                }
                showErrorMsg(msg1 + ": " + msg2);
                return false;
            }
        }

        return true;
    }

    /**
     * Indicates the additional config topic will be updated when submitting the form.
     * @return Array of the root folder of the config tree for additional topics.
     */    
    protected String[] getAdditionalConfigTopic() {
        // CP_PIN_CONFIG is also saved on submit, in addition to this application's own config.
        return new String[]{CP_PIN_CONFIG};
    }    

    /**
     * Retrieve the group list from the configuration.
     */
    private void initGroupList() {
        groupList = new Vector();

        // The path is {"/", child name}; groupTree[1] is replaced for each GROUP child so the
        // config lookups below read that group's properties.
        String[] groupTree = new String[]{"/", ""};
        ConfigNode root = getConfigNode(null, false);
        ConfigNode child = null;
        for (int i = 0; i < root.getChildrenCount(); i++) {
            child = root.getChildAt(i);
            String childName = child.getName();
            // Any child whose name begins with GROUP is treated as a group, in the order the
            // config tree returns them.
            if (childName.startsWith("GROUP")) {
                groupTree[1] = childName;

                Group group = new Group();

                // Get group name
                String groupName = getConfigStringValue(groupTree, "$NAME", null);
                group.setName(groupName);

                // Get the recipient list
                byte count = getConfigByteValue(groupTree, "$RECEIVER_COUNT", (byte)0);

                String receiver = null;
                for (int j = 0; j < count; j++) {
                    receiver = getConfigStringValue(groupTree, "$RECEIVER" + j + "_NAME", null);
                    group.addReceiver(receiver);

                    // Group receivers unknown to the panel list are added to it, as for the main
                    // recipient list.
                    if ((receiver != null) && (!panelList.contains(receiver))) {
                        panelList.addElement(receiver);
                    }
                }

                groupList.addElement(group);
            }
        }
    }
    
    /**
     * Selects a group entry in the group list. Method will update the group name and the group receiver list.
     * 
     * @param groupIndex Index of the group list entry to be selected
     * @param sessionId ID of the session to be updated.
     */
    private void selectGroup(int groupIndex, String sessionId) {
        Group group = (Group) groupList.elementAt(groupIndex);

        String groupName = group.getName();
        try {
            updateComponentLocaleValue(groupNameTextField, "NAME", groupName);            

            // The receiver combo is rebuilt before the group combo value is set, and the first
            // receiver, if any, is selected afterwards.
            updateGroupReceiverListCombo(groupIndex, sessionId);
            groupListComboBox.setValue("" + groupIndex, sessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Empty groups select no receiver, so the panel combo keeps its previous value.
        if (group.getReceiverCount() > 0) {
            selectGroupReceiver(groupIndex, 0, sessionId);
        }

        WebAppActivator.notifyChannel();
    }

    /**
     * Updates a group receiver entry in a group list.
     * 
     * @param groupIndex Index of the group list to be updated
     * @param receiverIndex Index of the receiver entry to be updated
     * @param panelIndex Index of the selected panel address
     * @param sessionId ID of the session to be updated.
     */
    private void updateGroupReceiver(int groupIndex, int receiverIndex, int panelIndex, String sessionId) {
        String panel = (String) panelList.elementAt(panelIndex);
        Group group = (Group) groupList.elementAt(groupIndex);
        group.setReceiverAt(receiverIndex, panel);

        try {
            groupReceiverListComboBox.setValue("" + receiverIndex, sessionId);
            groupPanelListCombBox.setValue("" + panelIndex, sessionId);
        } catch (Exception e) {
        }
    }

    /**
     * Selects an receiver entry in a group list.
     * 
     * @param groupIndex Index of the group list to be selected.
     * @param receiverIndex Index of the receiver entry to be selected.
     * @param sessionId ID of the session to be updated.
     */
    private void selectGroupReceiver(int groupIndex, int receiverIndex, String sessionId) {
        Group group = (Group) groupList.elementAt(groupIndex);
        String receiver = group.getReceiverAt(receiverIndex);
        // indexOf uses equals, so the first matching panel name is selected.
        int panelIndex = panelList.indexOf(receiver);
        try {
            groupReceiverListComboBox.setValue("" + receiverIndex, sessionId);
            groupPanelListCombBox.setValue("" + panelIndex, sessionId);
        } catch (Exception e) {
        }

        WebAppActivator.notifyChannel();
    }
    
    /**
     * Update the group receiver list to the configuration.
     * 
     * @param root Root node of the configuration of this application.
     */
    private void setGourpList(ConfigNode root) {
        int count = root.getChildrenCount();
        ConfigNode child = null;
        // Children are removed from the end backwards so that removal does not shift the indexes
        // still to be visited.
        for (int i = count - 1; i >= 0; i--) {
            child = root.getChildAt(i);

            String childName = child.getName();
            if (childName.startsWith("GROUP")) {
                root.remove(child);
            }
        }

        Group group = null;
        for (int i = 0; i < groupList.size(); i++) {
            group = (Group) groupList.elementAt(i);
            // Groups are renumbered from 1 on every save, so after removing GROUP2 of three the
            // old GROUP3 is written as GROUP2.
            int groupIndex = i + 1;
            ConfigNode groupNode = new ConfigNode();
            groupNode.setName("GROUP" + groupIndex);

            String groupName = group.getName();
            if (groupName != null) {
                groupNode.setProperty("$NAME", groupName);
            }

            int receiverCount = group.getReceiverCount();
            // Groups with no receivers get no count key; reading back with the default 0 gives the
            // same empty group.
            if (receiverCount > 0) {
                groupNode.setProperty("$RECEIVER_COUNT", new Byte((byte)receiverCount));

                for (int j = 0; j < receiverCount; j++) {
                    String receiver = group.getReceiverAt(j);
                    groupNode.setProperty("$RECEIVER" + j + "_NAME", receiver);
                }
            }
            root.addChild(groupNode);
        }
    }
        
    /**
     * Initalizes the panel combo box for group list.
     */
    private void initGroupPanelListCombo() {
        releaseComboBoxOptions(groupPanelListCombBox);

        String panelName = null;
        for (int i = 0; i < panelList.size(); i++) {
            panelName = (String) panelList.elementAt(i);            
            addGroupPanelOption(i, panelName);            
        }
    }
   
    /**
     * Initializes the group list combo box
     */    
    private void updateGroupListListCombo() {
        releaseComboBoxOptions(groupListComboBox);

        if (groupList.size() > 0) {
            enableGroupList();

            for (int i = 0; i < groupList.size(); i++) {                
                addGroupOption(i);
            }
        }
        else {
            disableGroupList();
        }
    }

    /**
     * Initializes the receiver combo box for group list.     
     */      
    private void updateGroupReceiverListCombo(int groupIndex, String sessionId) {
        Group group = (Group) groupList.elementAt(groupIndex);
        int groupReceiverCount = group.getReceiverCount();

        releaseComboBoxOptions(groupReceiverListComboBox);
        
        if (groupReceiverCount > 0) {
            enableGroupReceiverList();

            for (int i = 0; i < groupReceiverCount; i++) {                
                addGroupReceiverOption(i);
            }
        }
        else {
            disableGroupReceiverList();
        }
    
        // With as many receivers as panels, no free panel is left, so adding is disabled.
        if (groupReceiverCount == panelList.size()) {
            addGroupReceiverButton.setEnabled(false);
        }
        else {
            addGroupReceiverButton.setEnabled(true);
        }
        
        WebAppActivator.notifyChannel();
    }

    /**
     * Adds option in the group panel list based on the index
     * 
     * @param index Index of the panel list to be add
     * @param panelName Name of the panel to be added.
     */    
    private void addGroupPanelOption(int index, String panelName) {
        WOption option = new WOption(startIndex + 34000 + index, webInstanceId);
        groupPanelListCombBox.addOption(option);        
        WebAppActivator.notifyChannel();

        ((WComponent)option).setCssClass("option");
        ((WResource)option).setResourceType(resourceType);
        
        ((WSelect)option).setText(panelName);        
                
        try {
            ((WInput)option).setValue("" + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Adds option in the group list based on the index.
     * 
     * @param index Index of the group list to be added.
     */
    private void addGroupOption(int index) {
        WOption option = new WOption(startIndex + 35000 + index, webInstanceId);
        groupListComboBox.addOption(option);        
        WebAppActivator.notifyChannel();

        ((WComponent)option).setCssClass("option");
        ((WResource)option).setResourceType(resourceType);
        
        ((WSelect)option).setText("$list_items");        
        ((WResource)option).setArgs(new String[]{"" + (index + 1)});        
                
        try {
            ((WInput)option).setValue("" + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Adds a option in the receiver combo box of a group list based on the index.
     * 
     * @param index Index of the group list.
     */    
    private void addGroupReceiverOption(int index) {
        WOption option = new WOption(startIndex + 36000 + index, webInstanceId);
        groupReceiverListComboBox.addOption(option);        
        WebAppActivator.notifyChannel();

        ((WComponent)option).setCssClass("option");
        ((WResource)option).setResourceType(resourceType);
        
        ((WSelect)option).setText("$receiver_list_item");        
        ((WResource)option).setArgs(new String[]{"" + index});        

        try {
            ((WInput)option).setValue("" + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebAppActivator.notifyChannel();
                
        WebAppActivator.notifyChannel();
    }

    /**
     * Enables the group list combo.
     */
    private void enableGroupList() {
        removeGroupButton.setEnabled(true);
        setEnabled(groupNameTextField, true);
        setEnabled(groupReceiverListComboBox, true);
        addGroupReceiverButton.setEnabled(true);
        
        WebAppActivator.notifyChannel();
                
        // Enabling the group list also enables the group receiver controls, even for a group that
        // has no receivers yet; updateGroupReceiverListCombo corrects this when the group is
        // selected.
        enableGroupReceiverList();
    }

    /**
     * Disables the group list combo.
     */        
    private void disableGroupList() {
        removeGroupButton.setEnabled(false);
        try {
            // Session values are cleared before the empty text is set, so no session keeps showing
            // a removed group's name.
            groupNameTextField.removeValueSessionValues();
            groupNameTextField.setValue("");
        } catch (Exception e) {
        }
        
        setEnabled(groupNameTextField, false);
        
        // With no groups, the receiver options of the last shown group are dropped as well.
        releaseComboBoxOptions(groupReceiverListComboBox);
        setEnabled(groupReceiverListComboBox, false);
        
        addGroupReceiverButton.setEnabled(false);
        
        WebAppActivator.notifyChannel();
                
        disableGroupReceiverList();
    }

    /**
     * Enables the receiver combo box of a group list.
     */    
    private void enableGroupReceiverList() {
        removeGroupReceiverButton.setEnabled(true);
        setEnabled(groupPanelListCombBox, true);
        
        WebAppActivator.notifyChannel();
    }

    /**
     * Disable the receiver combo box of a group list.
     */    
    private void disableGroupReceiverList() {
        removeGroupReceiverButton.setEnabled(false);
        setEnabled(groupPanelListCombBox, false);
        
        WebAppActivator.notifyChannel();
    }

    /**
     * Adds a group in the group list.
     * 
     * @param sessionId ID of the session to apply the change.
     */    
    private void addGroup(String sessionId) {
        int groupCount = groupList.size();
        // The first group enables the group controls before its option is added.
        if (groupCount == 0) {
            enableGroupList();
        }

        Group group = new Group();
        groupList.addElement(group);

        // The new group takes the old size as its index, and its label shows index + 1, so the
        // fifth group appears as item 5.
        addGroupOption(groupCount);
        selectGroup(groupCount, sessionId);
    }

    /**
     * Remove a group from the group list
     * 
     * @param groupIndex Index of the group list to be removed.
     * @param sessionId ID of the session to apply the change.
     */    
    private void removeGroup(int groupIndex, String sessionId) {
        groupList.removeElementAt(groupIndex);

        // Rebuilding the group combo also disables the group controls once the list becomes empty.
        updateGroupListListCombo();

        if (groupList.size() > 0) {
            selectGroup(groupList.size() - 1, sessionId);
        }    
    }

    /**
     * Add receiver in a group list.
     * 
     * @param groupIndex Index of the group list.
     * @param sessionId ID of the session to apply the change.
     */
    private void addGroupReceiver(int groupIndex, String sessionId) {
        Group group = (Group) groupList.elementAt(groupIndex);
        int receiverCount = group.getReceiverCount();

        if (receiverCount == 0) {
            enableGroupReceiverList();
        }

        int nextIndex = receiverCount;
        // Relies on the add button state set in updateGroupReceiverListCombo and below; with no
        // free panel the returned index may not be valid for elementAt.
        int freePanelIndex = group.getNextFreeReceiver(panelList);
        String panel = (String) panelList.elementAt(freePanelIndex);
        group.addReceiver(panel);

        addGroupReceiverOption(nextIndex);
        selectGroupReceiver(groupIndex, nextIndex, sessionId);

        // Disable adding once the group uses every panel.
        if (group.getReceiverCount() == panelList.size()) {
            addGroupReceiverButton.setEnabled(false);
        }       
    }

    /**
     * Removes a receiver in a group list.
     * 
     * @param groupIndex Index of the group list.
     * @param receiverIndex Index of the receiver which will be removed.
     * @param sessionId ID of the session to apply the change.
     */    
    private void removeGroupReceiver(int groupIndex, int receiverIndex, String sessionId) {
        Group group = (Group) groupList.elementAt(groupIndex);

        // Like removeReceiver, re-enable adding before the count drops below the panel count.
        if (group.getReceiverCount() == panelList.size()) {
            addGroupReceiverButton.setEnabled(true);
        }

        group.removeReceiverAt(receiverIndex);        

        // The receiver combo is rebuilt because option values are positional indexes.
        updateGroupReceiverListCombo(groupIndex, sessionId);
       
        if (group.getReceiverCount() > 0) {
            selectGroupReceiver(groupIndex, group.getReceiverCount() - 1, sessionId);
        }        
    }
}
