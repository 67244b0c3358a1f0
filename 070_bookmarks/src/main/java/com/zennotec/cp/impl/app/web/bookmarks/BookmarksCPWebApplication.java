/*
 * Edits a numbered list of bookmarks, each with name, short name, URL, full-screen and autofit
 * values, together with mobile-version and custom browser-id options. initComponents binds the
 * widgets to config properties. updateDependentComponents builds tmpNode, a working copy of the
 * BOOKMARK children, and fills the list combo box from it. stateChanged and actionPerformed edit
 * tmpNode for the calling session. formSubmitted blocks submission while any bookmark lacks a URL,
 * and handleSubmit writes tmpNode back under ROOT_PATH. tmpNode is dereferenced by every handler,
 * so updateDependentComponents must run before any event arrives.
 */
package com.zennotec.cp.impl.app.web.bookmarks;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

public class BookmarksCPWebApplication extends BaseWebApplication{
	
	private static final String BOOKMARK = "BOOKMARK";
	private WCheckBox mobileVerCheckBox;
	private WCheckBox useCustomIdCheckBox;
	private WTextField customIdTextField;
	
	private WComboBox bookmarkListComboBox;
	private LWButton addButton;
	private LWButton removeButton;
	
	private WTextField nameTextField;
	private WTextField shortNameTextField; 
	private WTextField urlTextField;
	private WCheckBox fullScreenCheckBox;
	private WCheckBox autofitCheckBox;
	private WInput[] subNodeComponents;
	
	private ConfigNode tmpNode;
	
	/**
	 * Bookmarks are numbered from min up to max. ipp_min is replaced from config, and bookmarks
	 * numbered at or below it cannot be removed.
	 */
	private int min = 1, max = 20, ipp_min = 1;//max bookmarks
	
	public BookmarksCPWebApplication(){
		
	}
	public void initComponents(String appType, String webInstanceId){
		
		try{
			ipp_min = getConfigByteValue(BOOKMARK, (byte)1);
			userLevelComboBox = new WComboBox(startIndex + 1, webInstanceId);
			initUserLevelComboBox(userLevelComboBox, startIndex + 3);
			
			mobileVerCheckBox = new WCheckBox(startIndex + 18, webInstanceId);
			initComponent("PREFER_WEBSITE_MOBILE_VERSION", Boolean.FALSE, mobileVerCheckBox);
			
			useCustomIdCheckBox = new WCheckBox(startIndex + 19, webInstanceId);
			initComponent("USE_CUSTOM_BROWSER_ID", Boolean.FALSE, useCustomIdCheckBox);
			
			customIdTextField = new WTextField(startIndex + 20, webInstanceId);
			initComponent("BROWSER_ID", "Mozilla/5.0 (Mobile; U; Profile/MIDP-2.0 Configuration/CLDC-1.1) AppleWebKit/413 (KHTML, like Gecko) Safari/413", customIdTextField);
				
			bookmarkListComboBox = new WComboBox(startIndex + 30, webInstanceId);
			bookmarkListComboBox.setAutoUpdate(true);
			// The list combo box is not saved itself; its value only chooses which bookmark the
			// sub-fields show.
			WebProperty cameraListWeb = initComponent("BOOKMARK_LIST", new Byte("1"), bookmarkListComboBox);
			cameraListWeb.setRealProperty(false);
			
			// The five sub-fields below are not real properties. Their values live in the selected
			// BOOKMARK child of tmpNode.
			nameTextField = new WTextField(startIndex + 21, webInstanceId); //SubProperty
			WebProperty nameWeb = initTextComponent("NAME", "", nameTextField);
			nameWeb.setRealProperty(false);//subproperty
			nameWeb.setLocaleProperty(true);
			
			shortNameTextField = new WTextField(startIndex + 22, webInstanceId); //SubProperty
			WebProperty shortNameWeb = initTextComponent("SHORTNAME", "", shortNameTextField);
			shortNameWeb.setRealProperty(false);//subproperty
			shortNameWeb.setLocaleProperty(true);
			
			urlTextField = new WTextField(startIndex + 23, webInstanceId); //SubProperty
			WebProperty urlWeb = initTextComponent("URL", "", urlTextField);
			urlWeb.setRealProperty(false);//subproperty
			// An empty URL is rejected by validation, while an empty name or short name is
			// allowed.
			urlWeb.setAllowEmpty(false);
			
			//OPTIONAL
			fullScreenCheckBox = new WCheckBox(startIndex + 24, webInstanceId); //SubProperty
			WebProperty fullScreenWeb = initComponent("FULLSCREEN", new Boolean(false), fullScreenCheckBox);
			fullScreenWeb.setRealProperty(false);
			
			autofitCheckBox = new WCheckBox(startIndex + 25, webInstanceId); //SubProperty
			WebProperty autofitWeb = initComponent("AUTOFIT", new Boolean(true), autofitCheckBox);
			autofitWeb.setRealProperty(false);
			
			
			// The list helpers get this array so they can enable, fill and update all five
			// sub-fields as one group.
			subNodeComponents = new WInput[] {
					nameTextField,
					shortNameTextField,
					urlTextField,
					fullScreenCheckBox,
					autofitCheckBox
			};
			
			addButton = new LWButton(startIndex + 95, webInstanceId);
			addButton.setResourceType(resourceType);
			addButton.setText("$add_button_label");
			addButton.addActionListener(this);
			
			removeButton = new LWButton(startIndex + 96, webInstanceId);
			removeButton.setResourceType(resourceType);
			removeButton.setText("$remove_button_label");
			removeButton.addActionListener(this);
			
		}catch(ValidationException e){
			Logger.error("Error in initComponents!", e);
		}
		
	}
	public void updateDependentComponents(){
		// The working copy is rebuilt on every update, so list edits that were never submitted are
		// dropped here.
		tmpNode = createTempConfig(ROOT_PATH, BOOKMARK, min);
		
		initList(startIndex + 40, bookmarkListComboBox, min, BOOKMARK, tmpNode);
		
		// With no bookmarks, the sub-fields are disabled. Otherwise the first bookmark, number min
		// ("1"), is selected and its values are loaded.
		if(tmpNode.getChildrenCount() > 0){
			setEnabledSubComponents(subNodeComponents, true, null);
			selectListItem(bookmarkListComboBox, BOOKMARK, min + "", tmpNode, subNodeComponents, null);
		}else{
			setEnabledSubComponents(subNodeComponents, false, null);
		}
		
		boolean val = getConfigBooleanValue("PREFER_WEBSITE_MOBILE_VERSION", false);
		boolean customId = getConfigBooleanValue("USE_CUSTOM_BROWSER_ID", false);
		// The custom-id checkbox is editable only when the mobile version is preferred. The id
		// text field needs both options on.
		setEnabled(useCustomIdCheckBox, val);
		setEnabled(customIdTextField, val && customId);
		WebAppActivator.notifyChannel();
	}
	
	public void stateChanged(ChangeEvent event) {
		if(!SessionHandler.isValidSession(event)){
			if(Logger.isDebugOn())System.out.println("Event from invalid session. Skip.");
			return;
		}
		// The cast assumes each event source handled here is a WInput.
		WInput cmp = (WInput)((WebEvent)event).getWComponent();
		String sessionId = ((WebEvent)event).getSessionId();
		super.stateChanged(event);
		try{
			if(cmp == bookmarkListComboBox){
				String selectedIndex = event.getValue();
				// The combo box value is the bookmark number, so choosing 3 loads child
				// "BOOKMARK3" into the sub-fields.
				updateSubComponents(bookmarkListComboBox, tmpNode.getChild(BOOKMARK + selectedIndex), subNodeComponents, sessionId);
			}else if(isArrayContains(cmp, subNodeComponents)){
				String selectedIndex = getFormValue(bookmarkListComboBox, sessionId);
				// A sub-field change is stored in the currently selected bookmark child of
				// tmpNode, not in the live config.
				updateSubComponentValue(BOOKMARK, selectedIndex, tmpNode, cmp, event.getValue(), sessionId);
			} else if(cmp == mobileVerCheckBox){
				// Checkbox values arrive as strings; only "true" counts as checked.
				boolean selected = "true".equals(event.getValue());
				setEnabled(useCustomIdCheckBox, selected, sessionId);
				// Re-enabling the mobile option restores the id field only if the custom-id box is
				// still checked in this session.
				boolean customId = useCustomIdCheckBox.isSelected(sessionId);
				setEnabled(customIdTextField, selected && customId, sessionId);
			} else if(cmp == useCustomIdCheckBox){
				boolean selected = "true".equals(event.getValue());
				setEnabled(customIdTextField, selected, sessionId);
			}
		}catch(Exception e){
			WebAppActivator.notifyChannel();
			Logger.error("", e);
		}
		WebAppActivator.notifyChannel();
	}

	/**
	 * Button Listeners
	 */
	public void actionPerformed(ActionEvent event) {
		if(!SessionHandler.isValidSession(event)){
			if(Logger.isDebugOn())System.out.println("Event from invalid session. Skip.");
			return;
		}
		super.actionPerformed(event);

		WComponent cmp = ((WebEvent)event).getWComponent();
		String sessionId = ((WebEvent)event).getSessionId();
		if(Logger.isDebugOn())System.out.println("**** ACTION EVENT FROM "+cmp.getComponentId()+" id: "+((WebEvent)event).getID()+" sId: "+sessionId);
		if(cmp == addButton){
			// Numbers are contiguous from min. With min 1 and three bookmarks, the next is 4;
			// adding is allowed up to max 20, so a 21st add shows error 4.
			int nextIndex = min + tmpNode.getChildrenCount();
			if(nextIndex <= max){
				addListItem(startIndex + 40, bookmarkListComboBox, BOOKMARK, nextIndex, tmpNode, subNodeComponents, sessionId);
				// A newly added bookmark has no URL yet, so the URL check runs at once.
				validate("URL", sessionId); //check URL miss
			}else{
				showErrorMsg((byte)4);
			}
		}else if(cmp == removeButton){
			int currentSize = tmpNode.getChildrenCount();
			if(currentSize > 0){
				int selected = Integer.parseInt(getFormValue(bookmarkListComboBox, sessionId));
				// Only the last bookmark can be removed. With five bookmarks, selecting 5 passes,
				// while selecting 3 shows error 9. The last one is still kept when it is the only
				// bookmark (error 2) or when its number is at or below ipp_min.
				if(currentSize == selected){
					if(currentSize == 1){
						showErrorMsg((byte)2);
					}else if(selected <= ipp_min){
						// The locale key itself is used as the message when no localized text is
						// found.
						String errMsg = WebAppActivator.getLocaleString("bookmarks", "cannot_remove_ipp");
						if(errMsg == null)errMsg = "cannot_remove_ipp";
						showErrorMsg(errMsg);
					}else{
						removeListItem(bookmarkListComboBox, BOOKMARK, selected, tmpNode, subNodeComponents, sessionId);
						validate("URL", sessionId); //check URL miss
					}
				}else{
					showErrorMsg((byte)9);
				}
			}//else nothing to remove
		}
		WebAppActivator.notifyChannel();
	}
	
	/**
	 * rootNode is not used; the submitted list comes entirely from tmpNode.
	 */
	protected void handleSubmit(ConfigNode rootNode){
		handleSubmitListSubNodes(tmpNode, BaseWebApplication.ROOT_PATH, BOOKMARK);
	}
	public void formSubmitted(ActionEvent event) {
		if(!SessionHandler.isValidSession(event)){
			if(Logger.isDebugOn())System.out.println("Event from invalid session. Skip.");
			return;
		}
		//bookmark not created (by hand) and submit is clicked without add button (no validation) (sub does not exists)
		boolean validated = true;
		// A bookmark child with no URL property stops submission. This covers a bookmark that was
		// never added through the add button and so never passed the URL check.
		for(int i=0;i<tmpNode.getChildrenCount();i++){
			 ConfigNode node = tmpNode.getChildAt(i);
			 String nodeName = node.getName();
			 if(node != null && nodeName.startsWith(BOOKMARK)){
				String url = (String)node.getProperty("URL");
				if(url == null){
					validated = false;
					break;
				}
			 }
		}
		if(validated){
			super.formSubmitted(event);
		}else{
			showErrorMsg(resourceType, "url_label", (byte)1);
			// Clearing isSubmit marks the submit as not carried out after the URL error.
			isSubmit = false;
		}
	}	
	protected void releaseComponents() {
		super.releaseComponents();
		if(addButton != null)addButton.release();
		if(removeButton != null)removeButton.release();

		// Dropping the working copy leaves the next updateDependentComponents to rebuild it from
		// config.
		if(tmpNode != null) tmpNode = null;
	}
	protected String[] getAdditionalConfigTopic(){
		// CP_PIN_CONFIG is the one extra config topic reported to the base class.
		return new String[]{CP_PIN_CONFIG};
	}
	
}
