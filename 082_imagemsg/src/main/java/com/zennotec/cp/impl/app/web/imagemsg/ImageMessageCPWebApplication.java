/*
 * Manages an editable list of recipient names on a configuration page: a combo box picks an entry,
 * a text field edits it, and add and remove buttons change the list. updateDependentComponents
 * loads the names from the config keys $RECIPIENT_COUNT and $RECIPIENTn_NAME into recipientList
 * and rebuilds the combo. The event handlers then edit that in-memory list, and handleSubmit
 * writes it back. Each combo option carries its list index as its value, so the combo's form value
 * is parsed straight back into a recipientList index. Nearly every UI change ends with
 * WebAppActivator.notifyChannel().
 */
package com.zennotec.cp.impl.app.web.imagemsg;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Vector;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

public class ImageMessageCPWebApplication extends BaseWebApplication implements ActionListener {
	private WComboBox recipientListComboBox;
	private WTextField recipientTextField;
	private LWButton addRecipientButton;
	private LWButton removeRecipientButton;

	/**
	 * Holds one String per recipient, with null for a blank name. It stays null until
	 * initRecipientList runs, and the event handlers and handleSubmit rely on that having
	 * happened.
	 */
	private Vector recipientList = null;

	/**
	 * Count as loaded from config. setRecipientList uses it to delete every previously stored name
	 * key, including keys for recipients removed since the load.
	 */
	private byte oldRecipientCount = 0;

	private String webInstanceId = null;

	public void initComponents(String appType, String webInstanceId) {
		this.webInstanceId = webInstanceId;
		try {
			// Component ids are offsets from startIndex: +1 list combo, +2 add, +3 remove, +4 text
			// field, +5 user level. With the activator's base of 42000, these are the ids 42001 to
			// 42005 used by the page tags.
			recipientListComboBox = new WComboBox(startIndex + 1,  webInstanceId);
			WebProperty includeBuddyWeb = initTextComponent("RECIPIENT_LIST", "", recipientListComboBox);
			includeBuddyWeb.setRealProperty(false);

			addRecipientButton = new LWButton(startIndex + 2, instanceId + "");
			addRecipientButton.setResourceType(resourceType);
			addRecipientButton.setText("$add_button_label");
			addRecipientButton.addActionListener(this);

			removeRecipientButton = new LWButton(startIndex + 3, instanceId + "");
			removeRecipientButton.setResourceType(resourceType);
			removeRecipientButton.setText("$remove_button_label");
			removeRecipientButton.addActionListener(this);

			recipientTextField = new WTextField(startIndex + 4, webInstanceId);
			WebProperty includeBuddyWeb2 = initTextComponent("RECIPIENT", "", recipientTextField);
			includeBuddyWeb2.setRealProperty(false);

			userLevelComboBox = new WComboBox(startIndex + 5, webInstanceId);
			initUserLevelComboBox(userLevelComboBox, startIndex + 7);

			WebAppActivator.notifyChannel();
		} catch (ValidationException e) {
			Logger.error("Error in initComponents!", e);
		}
	}

	/**
	 * Reloads the list from config, rebuilds the options and shows the first recipient. With zero
	 * recipients, updateRecipentCombo leaves the list disabled and nothing is selected.
	 */
	protected void updateDependentComponents() {
		initRecipientList();
		updateRecipentCombo();
		if (recipientList.size() > 0) {
			selectRecipient(0, null);
		}
	}

	protected void handleSubmit(ConfigNode rootNode) {
		setRecipientList(rootNode);
	}

	/**
	 * Only the add and remove buttons are handled here, after the base class has seen the event.
	 * Events from invalid sessions are dropped before any handling.
	 */
	public void actionPerformed(ActionEvent event) {
     	if (!SessionHandler.isValidSession(event)) {
     	    if (Logger.isDebugOn()) {
     		System.out.println("Event from invalid session. Skip.");
     	    }
     	    return;
     	}
     	super.actionPerformed(event);
		WComponent cmp = ((WebEvent)event).getWComponent();
		String sessionId = ((WebEvent)event).getSessionId();
		try {
			if (cmp == addRecipientButton) {
				addRecipient(sessionId);
			} else if (cmp == removeRecipientButton) {
				// The combo value is the option value set in addRecipientOption, which is the list
				// index as a string. For example, with 3 recipients a selection of "2" is removed,
				// while "1" gives error 9.
				int selectedIndex = Integer.parseInt(getFormValue(recipientListComboBox, sessionId));
				int lastIndex = recipientList.size() - 1;
				// only the last recipient may be removed, and never the only one
				if (selectedIndex == lastIndex) {
					int size = recipientList.size();
					if (size > 1) {
						removeRecipient(selectedIndex, sessionId);
					} else {
						// Error code 2 means the sole recipient would be removed.
						showErrorMsg((byte) 2);
					}
				} else {
					showErrorMsg((byte) 9);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		WebAppActivator.notifyChannel();
	}

	public void stateChanged(ChangeEvent event) {
     	if (!SessionHandler.isValidSession(event)) {
     	    if (Logger.isDebugOn()) {
     		System.out.println("Event from invalid session. Skip.");
     	    }
     	    return;
     	}
		WComponent cmp = ((WebEvent)event).getWComponent();
		String sessionId = ((WebEvent)event).getSessionId();
		String value = event.getValue();
		try {
			if (cmp == recipientListComboBox) {
				int selectedIndex = Integer.parseInt(value);
				selectRecipient(selectedIndex, sessionId);
			} else if (cmp == recipientTextField) {
			    	// An edit applies to whichever entry the combo currently shows. An empty
			    	// string becomes null, so setRecipientList later skips writing that name.
			    	int currentIndex = Integer.parseInt(getFormValue(recipientListComboBox, sessionId));
			    	String newValue = event.getValue();
			    	if (newValue.equals("")) {
			    	    newValue = null;
			    	}
				recipientList.setElementAt(newValue, currentIndex);
				// Keeps the field's shown value under the same $RECIPIENTn_NAME key that the
				// config uses.
				updateComponentLocaleValue(recipientTextField, "$RECIPIENT" + currentIndex + "_NAME", newValue);
			} else {
				super.stateChanged(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		WebAppActivator.notifyChannel();
	}

	protected void releaseComponents() {
		super.releaseComponents();
		removeRecipientButton.release();
		addRecipientButton.release();
	}

	/**
	 * Names missing from config load as null. For example, a stored count of 3 with only
	 * $RECIPIENT0_NAME set yields [name, null, null].
	 */
	private void initRecipientList() {
		recipientList = new Vector();
		byte count = getConfigByteValue("$RECIPIENT_COUNT", (byte)0);
		oldRecipientCount = count;
		for (int i = 0; i < count; i++) {
			String recipient = getConfigStringValue("$RECIPIENT" + i + "_NAME", null);
			recipientList.addElement(recipient);
		}
	}

	/**
	 * Options are dropped and re-added from index 0, so after a removal the option values again
	 * match list positions.
	 */
	private void updateRecipentCombo() {
		releaseComboBoxOptions(recipientListComboBox);
		if (recipientList.size() > 0) {
			enableList();
			for (int i = 0 ; i < recipientList.size(); i++) {
				addRecipientOption(i);
			}
		} else {
			disableList();
		}
	}

	/**
	 * A new recipient starts as null at index size; for example, size 2 gives index 2 and option
	 * value "2". When the list was empty, it is enabled first, because disableList had turned off
	 * the field and the remove button.
	 */
	private void addRecipient(String sessionId) {
		int size = recipientList.size();
		if (size == 0) {
			enableList();
		}
		String newValue = null;
		recipientList.addElement(newValue);
		int nextIndex = size;
		addRecipientOption(nextIndex);
		updateComponentLocaleValue(recipientTextField, "$RECIPIENT" + nextIndex + "_NAME", newValue);
		selectRecipient(nextIndex, sessionId);
	}

	/**
	 * The combo is rebuilt because option values are indices, and the new last entry is then
	 * selected.
	 */
	private void removeRecipient(int index, String sessionId) {
		recipientList.removeElementAt(index);
		updateRecipentCombo();
		if (recipientList.size() > 0) {
			int selectedIndex = recipientList.size() - 1;
			selectRecipient(selectedIndex, sessionId);
		}
	}

	private void addRecipientOption(int index) {
		// Option ids are startIndex+100+index, so they sit above the fixed component ids. Each
		// option's label resource gets the index as its argument.
		WOption option = new WOption(startIndex + 100 + index, webInstanceId);
		recipientListComboBox.addOption(option);
		WebAppActivator.notifyChannel();
		option.setCssClass("option");
		option.setResourceType(resourceType);
		option.setText("$recipient_list_item");
		option.setArgs(new String[]{index + ""});
		try {
			option.setValue(index + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		WebAppActivator.notifyChannel();
	}

	/**
	 * Deletes name keys 0 to oldRecipientCount-1 before writing the current ones, so shrinking
	 * from 3 to 2 removes $RECIPIENT2_NAME. Null or empty names are not written but still count
	 * toward $RECIPIENT_COUNT, so they reload as null.
	 */
	private void setRecipientList(ConfigNode rootNode) {
		int count = recipientList.size();
		for (int i=0; i<oldRecipientCount; i++) {
			rootNode.remove("$RECIPIENT" + i + "_NAME");
		}
		if (count == 0) {
			rootNode.remove("$RECIPIENT_COUNT");
		} else {
			rootNode.setProperty("$RECIPIENT_COUNT", new Byte((byte)count));
			for (int i=0; i<count; i++) {
				String recipent = (String)recipientList.elementAt(i);
				if ((recipent != null) && !recipent.equals("")) {
					rootNode.setProperty("$RECIPIENT" + i + "_NAME", recipent);
				}
			}
		}
	}

	/**
	 * Shows the entry at index in the text field and moves the combo selection to it.
	 * updateDependentComponents passes a null sessionId.
	 */
	private void selectRecipient(int index, String sessionId) {
		String recipientValue = (String)recipientList.elementAt(index);
		updateComponentLocaleValue(recipientTextField, "$RECIPIENT" + index + "_NAME", recipientValue);
		try {
			recipientListComboBox.setValue(index + "", sessionId);
		} catch (ValidationException e) {
		}
		WebAppActivator.notifyChannel();
	}

	private void enableList() {
		setEnabled(recipientTextField, true);
		removeRecipientButton.setEnabled(true);
		WebAppActivator.notifyChannel();
	}

	private void disableList() {
		// Clears the field's session values and its value before disabling it, so no stale name is
		// shown while the list is empty.
		recipientTextField.removeValueSessionValues();
		try {
			recipientTextField.setValue("");
		} catch (ValidationException e) {
			//ignore
		}
		setEnabled(recipientTextField, false);
		removeRecipientButton.setEnabled(false);
		WebAppActivator.notifyChannel();
	}

	protected String[] getAdditionalConfigTopic() {
		return new String[] {CP_PIN_CONFIG};
	}

}
