/*
 * Presents an editable list of RSS channels, each with a name, URL, refresh setting and top flag,
 * and keeps the edits in a temporary configuration node until the form is submitted.
 * initComponents builds the widgets, and updateDependentComponents must run next to create tmpNode
 * from the configuration under ROOT_PATH and fill the channel combo box. stateChanged moves values
 * between tmpNode and the field widgets, and actionPerformed adds or removes channel children.
 * formSubmitted checks that every channel has a URL before calling the base class. handleSubmit
 * then writes tmpNode's CHANNEL children back.
 */
package com.zennotec.cp.impl.app.web.rss;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WCheckBox;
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
 * RSS web application.
 *
 */
public class RssCPWebApplication extends BaseWebApplication
								 implements ActionListener {
	// Web components
	private LWButton addButton;
	private LWButton removeButton;
	private WComboBox channelsList;
	private WTextField channelNameTextField;
	private WTextField channelURLTextField;
	private WCheckBox manualRefreshCheckBox;
	private WTextField refreshIntervalTextField;
	private WCheckBox isTopCheckBox;
	
	// Attribute names
	private static final String NAME = "NAME";
	private static final String URL = "URL";
	private static final String REFRESH_INTVL = "REFRESH_INTVL";
	private static final String IS_TOP = "IS_TOP";
	private static final String SHOW_FULLSCREEN = "SHOW_FULLSCREEN";
	private static final String CHANNEL = "CHANNEL";
	
	// Other components
	private WInput[] subNodeComponents;
	/**
	 * Working copy of the channel list whose children are named CHANNEL plus an index; every event
	 * handler dereferences it, so it must exist before events arrive.
	 */
	private ConfigNode tmpNode;
	
	/**
	 * Channels are numbered from min; with max 10, at most ten channels fit when numbering is
	 * contiguous.
	 */
	private int min = 1;
	private int max = 10;
	
	/**
	 * Initialize the components for the web application.
	 */
	public void initComponents(String appType, String webInstanceId) {
		try {
			// Each widget id is an offset from startIndex (+1 to +8, and +10); list items use
			// offsets from startIndex + 40 and user levels from startIndex + 30, so the ranges
			// must not overlap.
			channelsList = new WComboBox(startIndex + 1, webInstanceId);
			((WInput) channelsList).setAutoUpdate(true);
			WebProperty channelListWeb = this.initComponent("CHANNELS_LIST",
			   new Integer(0), channelsList);
			channelListWeb.setRealProperty(false);
			
			addButton = new LWButton(startIndex + 2, webInstanceId);
			((WResource) addButton).setResourceType(resourceType);
			((WLabel) addButton).setText("$add_button_label");
			((WCommand) addButton).addActionListener(this);
			
			removeButton = new LWButton(startIndex + 3, webInstanceId);
			((WResource) removeButton).setResourceType(resourceType);
			((WLabel) removeButton).setText("$remove_button_label");
			((WCommand) removeButton).addActionListener(this);
			
			channelNameTextField = new WTextField(startIndex + 4, webInstanceId);
			WebProperty channelNameWeb = this.initTextComponent(NAME,
			   "", channelNameTextField);
			channelNameWeb.setRealProperty(false);
			channelNameWeb.setLocaleProperty(true);
			
			channelURLTextField = new WTextField(startIndex + 5, webInstanceId);
			WebProperty channelURLWeb = this.initComponent(URL,
				"", channelURLTextField);
			channelURLWeb.setRealProperty(false);
			channelURLWeb.setAllowEmpty(false);

			manualRefreshCheckBox = new WCheckBox(startIndex + 6, webInstanceId);
			WebProperty manualRefreshCheckWeb = this.initComponent(
				"REFRESH_INTVL_CHECK", Boolean.FALSE, manualRefreshCheckBox);
			manualRefreshCheckWeb.setControlCheckBox(true);
						
			refreshIntervalTextField = new WTextField(startIndex + 7, webInstanceId);
			((WResource) refreshIntervalTextField).setTooltip("[1..120]");
			WebProperty refreshIntervalWeb = this.initIntegerComponent(
				REFRESH_INTVL, new Byte((byte)0), 1, 120, refreshIntervalTextField);
			refreshIntervalWeb.setRealProperty(false);
			refreshIntervalWeb.setControlInput(true);

			isTopCheckBox = new WCheckBox(startIndex + 8, webInstanceId);
			WebProperty isTopWeb = this.initComponent(IS_TOP,
				new Boolean(false), isTopCheckBox);
			isTopWeb.setRealProperty(false);
			
			userLevelComboBox = new WComboBox(startIndex + 10, webInstanceId);
			this.initUserLevelComboBox(userLevelComboBox, startIndex + 30);
			// These widgets are listed in this order.
			subNodeComponents = new WInput[] { channelNameTextField,
				channelURLTextField, manualRefreshCheckBox,
				refreshIntervalTextField, isTopCheckBox		
			};
		} catch (ValidationException e) {
			// A validation failure stops construction, leaving later fields, including
			// subNodeComponents, null.
			Logger.error("Error in initComponents!", e);
		}
	}

	/**
	 * Update the dependent components.
	 */
	public void updateDependentComponents() {
		// tmpNode is rebuilt from the stored configuration each time, discarding unsubmitted
		// edits.
		tmpNode = this.createTempConfig(ROOT_PATH, CHANNEL, min);
		this.initList(startIndex + 40, channelsList, min, CHANNEL, tmpNode);	
		// With no channels the fields are disabled; otherwise the channel numbered min is selected
		// and its values are shown.
		if (tmpNode.getChildrenCount() > 0) {
			this.setEnabledSubComponents(subNodeComponents, true, null);
			
			this.selectListItem(channelsList, CHANNEL, ""+min, tmpNode,
				subNodeComponents, null);
		} else {
			this.setEnabledSubComponents(subNodeComponents, false, null);
		}
		WebAppActivator.notifyChannel();	
	}
	
	/**
	 * Process state changed event
	 * 
	 * @param event - the state changed event
	 */
	public void stateChanged(ChangeEvent event) {
		if (!SessionHandler.isValidSession(event)) {
			if (Logger.isDebugOn()) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		
		// The double cast goes through Object because the component type does not cast directly to
		// WInput.
		WInput cmp = (WInput)(Object)((WebEvent)event).getWComponent();
		String sessionId = ((WebEvent)event).getSessionId();
		super.stateChanged(event);
		
		try {
			if (cmp == channelsList) {
				// The event value is the channel index, so selecting 3 loads child "CHANNEL3" into
				// the fields.
				String selectedIndex = event.getValue();
				this.updateSubComponents(channelsList, tmpNode.getChild(
					CHANNEL+selectedIndex), subNodeComponents, sessionId);
			} else if (isArrayContains(cmp, subNodeComponents)) {
				// A field edit applies to whichever channel this session currently has selected in
				// the list.
				String selectedIndex =
					this.getFormValue(channelsList, sessionId);
				this.updateSubComponentValue(CHANNEL, selectedIndex,
					tmpNode, cmp, event.getValue(), sessionId);
			} 
			} catch (Exception e) {
				WebAppActivator.notifyChannel();		
				Logger.error("", e);
			}
			
			// Runs whether or not the update threw.
			WebAppActivator.notifyChannel();		
	}
	
	/**
	 * Process the action performed event.
	 * 
	 * @param event - the action event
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

		if (Logger.isDebugOn()) {
			System.out.println("**** ACTION EVENT FROM "+
				cmp.getComponentId() + " id: " + ((WebEvent)event).getID()
				+ " sId: " + sessionId);
		}
		if (cmp == addButton) {	
			// New channels take the next number: with min 1 and three channels the new one is 4;
			// with ten channels 11 exceeds max and an error is shown.
			int nextIndex = min + tmpNode.getChildrenCount();
		 	if (nextIndex <= max) {
				this.addListItem(startIndex + 40, channelsList, CHANNEL,
					nextIndex, tmpNode, subNodeComponents, sessionId);
				// Re-running URL validation flags the new channel's empty URL, since URL does not
				// allow empty values.
				this.validate(URL, sessionId);
		 	} else {
		 		this.showErrorMsg((byte) 4);
		 	}
		} else if (cmp == removeButton) {
			int currentSize = tmpNode.getChildrenCount();
			if (currentSize > 0) {
				// The list value is the selected channel number; a non-numeric value throws here,
				// uncaught.
				int selected =
					Integer.parseInt(this.getFormValue(channelsList, sessionId));
				// Only the last item of the list may be removed
				if (currentSize == selected) {
					// With three channels, selecting 3 removes it and selecting 2 shows an error;
					// a single remaining channel cannot be removed.
					if (currentSize == 1) {
						this.showErrorMsg((byte) 2);
					} else {
						this.removeListItem(channelsList, CHANNEL, selected,
							tmpNode, subNodeComponents, sessionId);	
						this.validate(URL, sessionId);
					}
				} else {
					this.showErrorMsg((byte) 9);
				}
			}
		}
		WebAppActivator.notifyChannel();		
	}
	
	/**
	 * Handle the submit of the form.
	 */
	protected void handleSubmit(ConfigNode rootNode) {
		// rootNode is not used; the channel children of tmpNode are written under ROOT_PATH.
		this.handleSubmitListSubNodes(tmpNode,
				ROOT_PATH, CHANNEL);
	}
	
	/**
	 * A web form is submitted for processing.
	 * 
	 * @param event - the action event
	 */
	public void formSubmitted(ActionEvent event) {
		if (!SessionHandler.isValidSession(event)) {
			if (Logger.isDebugOn()) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		
		boolean validated = true;

		// The loop fails validation as soon as any CHANNEL child lacks a URL property, and stops
		// there.
		for (int i=0; i<tmpNode.getChildrenCount(); i++) {
			ConfigNode node = tmpNode.getChildAt(i);
			String nodeName = node.getName();
			if (node != null && nodeName.startsWith(CHANNEL)) {
				String url = (String)node.getProperty(URL);
				if (url == null) {
					validated = false;
					break;
				}
			}
		}		
		if (validated) {
			super.formSubmitted(event);
		} else {
			this.showErrorMsg(resourceType, "channel_url_label",
				(byte) 1);
			// Clearing isSubmit marks the submission as rejected after the error is shown.
			isSubmit = false;
		}
	}

	/**
	 * Release components.
	 */
	protected void releaseComponents() {
		// The base class releases first, then the buttons; dropping tmpNode means
		// updateDependentComponents must run again before any event is handled.
		super.releaseComponents();
				
		if (addButton != null) { addButton.release(); }		
		if (removeButton != null) { removeButton.release(); }

		if (tmpNode != null) {
			tmpNode = null;
		}
	}
		
	/**
	 * Return the configuration topic to listen
	 */
	protected String[] getAdditionalConfigTopic() {
		// Adds the PIN configuration topic to the topics this application listens to.
		return new String[] { BaseWebApplication.CP_PIN_CONFIG };
	}
}
