/*
 * Lets a user keep a list of receivers, each bound to one panel name, using two combo boxes and
 * add/remove buttons, and writes that list to the configuration on submit.
 * updateDependentComponents rebuilds panelList from the comma-separated $RECIPIENT_LIST value plus
 * any configured receiver names, and receiverList from the $RECEIVER<i>_NAME entries, then
 * refreshes the widgets. The event handlers edit receiverList in memory: each receiverListComboBox
 * option value is an index into receiverList, and each panelListComboBox option value is an index
 * into panelList. formSubmitted rejects null or duplicate receivers before the base submit, and
 * handleSubmit rewrites the $RECEIVER keys, using oldReceiversCount to clear the old ones.
 */
package com.zennotec.cp.impl.app.web.babyminder;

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
 *
 * <p>Description: Implementation of the baby minder JSP interface.</p>
 *
 */
public class BabyMinderCPWebApplication extends BaseWebApplication implements ActionListener {    
    
	/**
	 * Receiver count read at the last load, so setReceiverList can remove every $RECEIVER<i>_NAME
	 * key written before, even after the list has shrunk.
	 */
	private byte oldReceiversCount = 0;
	/**
	 * Panel names a receiver may be bound to; a name's position here is the value of its
	 * panelListComboBox option.
	 */
	private Vector panelList = null;
	private WComboBox panelListComboBox;
	/**
	 * Receivers in order, each a panel name or null when the config had no name; a receiver's
	 * position is the value of its receiverListComboBox option.
	 */
	private Vector receiverList = null;
	private WComboBox receiverListComboBox;   
	private LWButton addReceiverButton;
	private LWButton removeReceiverButton;
	private WTextField defaultVolumeTextField;
	private String webInstanceId = null;
	private WTextField micLevelTextField;
	private WCheckBox activatePinOnTopCheckbox;
	private WCheckBox activateScreenSaverCheckbox;
	

	public void initComponents(String appType, String webInstanceId) {
		this.webInstanceId = webInstanceId;
		try {
			// Ids are offsets from startIndex; the options later use startIndex+21000+i and
			// startIndex+22000+i, so they stay clear of these small offsets.
			receiverListComboBox = new WComboBox(startIndex+1, webInstanceId);
			WebProperty receiverListWeb = initTextComponent("RECEIVER_LIST", "", receiverListComboBox);
			receiverListWeb.setRealProperty(false);
			
			// The buttons are keyed by instanceId, while the other widgets use the webInstanceId
			// passed in.
			addReceiverButton = new LWButton(startIndex+2, instanceId+"");
			addReceiverButton.setResourceType(resourceType);
			addReceiverButton.setText("$add_button_label");
			((WCommand)addReceiverButton).addActionListener(this);

			removeReceiverButton = new LWButton(startIndex+3, instanceId+"");
			removeReceiverButton.setResourceType(resourceType);
			removeReceiverButton.setText("$remove_button_label");
			((WCommand)removeReceiverButton).addActionListener(this);
			
			panelListComboBox = new WComboBox(startIndex+4, webInstanceId);
			WebProperty panelListWeb = initTextComponent("RECIEVER", "", panelListComboBox);
			panelListWeb.setRealProperty(false);
			
			defaultVolumeTextField = new WTextField(startIndex+5, webInstanceId);
			defaultVolumeTextField.setTooltip("[0..100]%");
			// When unconfigured, the volume defaults to 50, checked against the same 0..100 range
			// the tooltip shows.
			initIntegerComponent("DEFAULT_VOL_BAB", new Byte((byte)50), 0, 100, defaultVolumeTextField);   	
				    
			micLevelTextField =  new WTextField(startIndex+6, webInstanceId);
			micLevelTextField.setTooltip("[0..100]%");
			initIntegerComponent("MIC_LEVEL",new Byte((byte)50),0,100, micLevelTextField);
			
			activatePinOnTopCheckbox  = new WCheckBox(startIndex+18, webInstanceId); 
		    activatePinOnTopCheckbox.setAutoUpdate(true);  	
		    initTextComponent("ACTIVATE_PIN_ON_TOP",Boolean.TRUE,activatePinOnTopCheckbox);
		    
		    activateScreenSaverCheckbox  = new WCheckBox(startIndex+19, webInstanceId);
		    activateScreenSaverCheckbox.setAutoUpdate(true);
		    initTextComponent("ACTIVATE_SCREEN_SAVER",Boolean.FALSE,activateScreenSaverCheckbox);	    

		    // The inherited user level combo box takes offset 7, and offset 9 is passed to its
		    // initialiser.
		    userLevelComboBox = new WComboBox(startIndex+7, webInstanceId);
			initUserLevelComboBox(userLevelComboBox, startIndex+9);
			WebAppActivator.notifyChannel();
		} catch (ValidationException e) {
			// A ValidationException stops the remaining widgets from being built, so later fields
			// stay null.
			Logger.error("Error in initComponents!", e);
		}
	}    
	
	/**
	 * @see com.zennotec.cp.app.web.BaseWebApplication#releaseComponents()
	 */
	protected void releaseComponents() {
		super.releaseComponents();
		// Null checks cover an initComponents call that failed before the buttons were created.
		if(removeReceiverButton != null) removeReceiverButton.release();
		if(addReceiverButton != null) addReceiverButton.release();
		panelList = null;
		receiverList = null;
	}	    
	
	public void actionPerformed(ActionEvent event) {
		if(!SessionHandler.isValidSession(event)) {
			if(Logger.isDebugOn()) System.out.println("Event from invalid session. Skip.");
			return;
		}		
		// The base handler runs first; only the two receiver buttons are then handled here.
		super.actionPerformed(event);
		WComponent cmp = ((WebEvent)event).getWComponent();
		String sessionId =((WebEvent)event).getSessionId();
		try {
			if(cmp == addReceiverButton){
				addReceiver(sessionId);
			} else if(cmp == removeReceiverButton) {
				// The receiver to remove is the one currently selected in this session's receiver
				// combo box.
				int receiverIndex = Integer.parseInt(getFormValue(receiverListComboBox, sessionId));
				removeReceiver(receiverIndex, sessionId);
			}
		} catch(Exception e) {
			// Any failure, such as a non-numeric form value, is printed, and the channel is still
			// notified below.
			e.printStackTrace();
		};
		WebAppActivator.notifyChannel();
	}
	
	public void stateChanged(ChangeEvent event) {
		if(!SessionHandler.isValidSession(event)) {
			if(Logger.isDebugOn()) System.out.println("Event from invalid session. Skip.");
			return;
		}		
		WComponent cmp = ((WebEvent)event).getWComponent();
		String sessionId =((WebEvent)event).getSessionId();
		String value = event.getValue();	
		// Choosing a receiver moves the panel combo to that receiver's panel; choosing a panel
		// rebinds the selected receiver; any other widget goes to the base handler.
		if(cmp == receiverListComboBox) {
			int selectedIndex = Integer.parseInt(value);
			selectReceiver(selectedIndex, sessionId);
		} else if(cmp == panelListComboBox) {
			int panelIndex = Integer.parseInt(value);
			int receiverIndex = Integer.parseInt(getFormValue(receiverListComboBox, sessionId));
			updateReceiver(receiverIndex, panelIndex, sessionId);						
		} else {
			super.stateChanged(event);
		}		
		WebAppActivator.notifyChannel();
	}

	/**
	 * Implement the form submit. Invoked after the save button is pressed. The new configuration
	 * values must be saved 
	 * 
	 * @param event The widget event.
	 */
	public void formSubmitted(ActionEvent event) {		
		if(!SessionHandler.isValidSession(event)) {
			if(Logger.isDebugOn()) System.out.println("Event from invalid session. Skip.");
			return;
		}				
		// On a validation error the message is shown, isSubmit is cleared and the base
		// formSubmitted is not called.
		String errorMessage = validateReceiverList();
		if(errorMessage != null) {
			showErrorMsg(resourceType, errorMessage);
			isSubmit = false;
			return;
		}
		super.formSubmitted(event);
	}	    
	
	/**
	 * Update components which dependent from the cpm config.
	 * In this case, update the receiver list.
	 */	
    protected void updateDependentComponents() {    	
    	initPanelList();
    	initReceiverList();
    	initPanelListCombo();
    	updateReceiverListCombo();
    	// With equal sizes every panel is taken (when there are no duplicates), e.g. 3 panels and
    	// 3 receivers, so adding is blocked.
    	if(receiverList.size() == panelList.size()) {
    		addReceiverButton.setEnabled(false);
    	} else {
    		addReceiverButton.setEnabled(true);
    	}
    	if(receiverList.size() > 0) {
    		// The first receiver is selected with a null session id.
    		selectReceiver(0, null);
    	}
    }
    
	/**
	 * Store data from the receiver list to the configuration
	 * @param rootNode The root config node.
	 */	
	protected void handleSubmit(ConfigNode rootNode) {		
		setReceiverList(rootNode);
	}
    
    //----------------------------------------------------------
    //          Receiver List
    //----------------------------------------------------------
    
    
	private void initPanelList() {
		 panelList = new Vector();
		 // For example "A,B,C" yields three panels, and the default empty string yields none.
		 String list = getConfigStringValue("$RECIPIENT_LIST", "");
		 StringTokenizer st =  new StringTokenizer(list, ",");
		 while(st.hasMoreTokens()) {
		   	 	 panelList.addElement(st.nextToken());
		 }		
    }
    
    private void initReceiverList() {
		receiverList = new Vector();
		byte count = getConfigByteValue("$RECEIVER_COUNT", (byte)0);
		oldReceiversCount = count;
		String receiver = null;
		for(int i=0; i<count; i++) {
			// A missing name is kept as a null entry so positions still match the $RECEIVER<i>
			// keys; a configured name not in the recipient list is appended to panelList so it can
			// still be shown.
			receiver = getConfigStringValue("$RECEIVER"+i+"_NAME",null);
			receiverList.addElement(receiver);	
			if(receiver != null && !panelList.contains(receiver)) panelList.addElement(receiver);
		} 
    }
    
    private void initPanelListCombo() {
    	 // Old options are released first, so a repeated load does not duplicate them.
    	 releaseComboBoxOptions(panelListComboBox);
    	 if(panelList.size() > 0) {
    	 		// enablePanelList switches receiverListComboBox, so receivers can be picked only
    	 		// when panels exist.
    	 		enablePanelList();
    	 		String panelName = null;
    	 		for(int i=0; i<panelList.size(); i++) {
    	 			panelName =(String)panelList.elementAt(i);
    	 			addPanelOption(i, panelName);
    	 		}
    	 } else {
    	 		disablePanelList();   	 
    	 	}
    }	
    
    private void updateReceiverListCombo() {
    	 releaseComboBoxOptions(receiverListComboBox);
    	if(receiverList.size() > 0) {
    		enableReceiverList();
    	 	 	for(int i=0; i<receiverList.size(); i++) {
    	 	 		addReceiverOption(i);
    	 	 	}
    	} else {
    	 	 	disableReceiverList();	 	
    	 }
   }   
   
   
   
    /**
     * Option text is the panel name and the option value is its index in panelList.
     */
    private void addPanelOption(int index, String panelName) {
    	 WOption option = new WOption(startIndex+21000+index, webInstanceId);
    	 panelListComboBox.addOption(option); 
    	 WebAppActivator.notifyChannel();
    	 option.setCssClass("option");
    	 option.setResourceType(resourceType);
    	 option.setText(panelName); 
    	 try {
    	 		 option.setValue(index+"");
    	 } catch(Exception e) {
    	 	 	e.printStackTrace();
    	 }
    	WebAppActivator.notifyChannel();
    }
    
    private void addReceiverOption(int index) {
    	WOption option = new WOption(startIndex+22000+index, webInstanceId);
    	receiverListComboBox.addOption(option);
    	WebAppActivator.notifyChannel();
    	option.setCssClass("option");
    	option.setResourceType(resourceType);
    	// The label is a resource key with the receiver index as its argument, so receivers are
    	// listed by number, not by panel name.
    	option.setText("$receiver_list_item");
    	option.setArgs(new String[] { index+""});
    	try 
    	{
    		option.setValue(index+"");
    	} catch(Exception e) 
    	{
    		e.printStackTrace();
    	}
    	WebAppActivator.notifyChannel();
    }
    
    private void selectReceiver(int receiverIndex, String sessionId) {
		String receiver = (String)receiverList.elementAt(receiverIndex);
		// A null receiver gives -1 here, which is set as the panel combo value "-1".
		int panelIndex = panelList.indexOf(receiver);
		try {
			receiverListComboBox.setValue(receiverIndex+"", sessionId);
			panelListComboBox.setValue(panelIndex+"", sessionId);
		} catch(Exception e) {}
    }
    
    private void updateReceiver(int receiverIndex, int panelIndex, String sessionId) {
    	String panel = (String)panelList.elementAt(panelIndex);
    	// Rebinding can create a duplicate; that is only rejected at submit by
    	// validateReceiverList.
    	receiverList.setElementAt(panel, receiverIndex);
    	try {
			receiverListComboBox.setValue(receiverIndex+"", sessionId);
			panelListComboBox.setValue(panelIndex+"", sessionId);
		} catch(Exception e) {}
    }    
    
    private void addReceiver(String sessionId) {
    	int size = receiverList.size();
		// The first receiver enables the panel combo box and the remove button.
		if(size == 0) enableReceiverList();
		// getFreePanelIndex returns -1 when every panel is used, which makes elementAt throw;
		// actionPerformed catches that exception.
		String panel = (String)panelList.elementAt(getFreePanelIndex());
		receiverList.addElement(panel);
		// The new receiver goes at the old size, e.g. with 2 receivers it gets index 2 and option
		// value "2".
		int nextIndex = size;
		addReceiverOption(nextIndex);
		selectReceiver(nextIndex, sessionId);
		if(receiverList.size() == panelList.size()) {
			addReceiverButton.setEnabled(false);
		}			
    }
    
    private void removeReceiver(int receiverIndex, String sessionId) {
    	// Removing from a full list frees a panel, so adding is enabled again.
    	if(receiverList.size() == panelList.size()) {
    		addReceiverButton.setEnabled(true);
    	}
		receiverList.removeElementAt(receiverIndex);
		// The whole combo is rebuilt because option values are indexes that shift after removal;
		// the last receiver is then selected.
		updateReceiverListCombo();
		if(receiverList.size() > 0) selectReceiver(receiverList.size()-1, sessionId);
    }    
    
	private int getFreePanelIndex() {
		 String panel = null;
		 for(int i=0; i<panelList.size(); i++) {
		 	panel =(String)panelList.elementAt(i);
		 	// Returns the first panel no receiver uses, e.g. panels A,B,C with receivers A,C gives
		 	// 1.
		 	int index = receiverList.indexOf(panel);
		 	if(index == -1) return i;
		 }
		 return -1;	
    }
    
    private void enablePanelList() {
    	setEnabled(receiverListComboBox, true);
    	WebAppActivator.notifyChannel();
    }
    
    private void disablePanelList() {
    	setEnabled(receiverListComboBox, false);
    	WebAppActivator.notifyChannel();
    }    
    
    private void enableReceiverList() {
    	setEnabled(panelListComboBox, true);
    	removeReceiverButton.setEnabled(true);
    	WebAppActivator.notifyChannel();
    }
    
    private void disableReceiverList() {
    	setEnabled(panelListComboBox, false);
    	removeReceiverButton.setEnabled(false);
    	WebAppActivator.notifyChannel();
    }
    
    private void setReceiverList(ConfigNode rootNode) {	    	
    	int count = receiverList.size();
    	// Old keys are cleared first, so dropped trailing entries don't survive, e.g. old count 3
    	// and new count 2 removes $RECEIVER2_NAME.
    	for(int i=0; i<oldReceiversCount; i++) {
    		rootNode.remove("$RECEIVER"+i+"_NAME");
    	}
    	if(count == 0) {
    		rootNode.remove("$RECEIVER_COUNT");
    	} else {
    		// Stored as a byte, matching the byte read in initReceiverList.
    		rootNode.setProperty("$RECEIVER_COUNT", new Byte((byte)count));
     		String recipent;
    		for(int i=0; i<count; i++) {
    			recipent =(String)receiverList.elementAt(i);
    			// Null names are skipped, but validateReceiverList already rejects them before
    			// submit.
    			if(recipent != null) rootNode.setProperty("$RECEIVER"+i+"_NAME", recipent);
    		}
    	}
    }      
    
    private String validateReceiverList() {	
    	String receiver = null;
    	for(int i=0; i<receiverList.size(); i++) {
    		receiver = (String)receiverList.elementAt(i);
    		// The first problem found is returned as a resource key; a null entry is a receiver
    		// with no panel.
    		if(receiver == null) return "receiver_name.empty.error";
    		// Searching only after i reports each duplicate pair once, e.g. [A,B,A] fails at i=0.
    		if(receiverList.indexOf(receiver, i + 1) != -1) {
    			 return "duplicate.error";
    		}
    	}
    	return null;
    }        
    
    protected String[] getAdditionalConfigTopic(){
    	return new String[] {CP_PIN_CONFIG};
    }

}
