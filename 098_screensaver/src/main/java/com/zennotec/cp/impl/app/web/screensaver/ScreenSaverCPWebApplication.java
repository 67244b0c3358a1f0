/*
 * Builds the screensaver settings form: each component gets an id offset from startIndex and is
 * bound to a named web property with a default and an allowed range. updateDependentComponents
 * applies the enable rules from stored values, while stateChanged applies the same rules to one
 * session from the submitted value after the base class has handled the event. Under the rules, a
 * start timeout of 1 disables every other control; otherwise a type of 1 enables the slide path
 * and a type of 3 enables the clock controls. Both methods then revalidate DIA_PATH, and
 * stateChanged and initComponents both finish by calling notifyChannel.
 */
package com.zennotec.cp.impl.app.web.screensaver;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * Web application providing the Screen Saver configuration.
 */
public class ScreenSaverCPWebApplication extends BaseWebApplication {

	private WComboBox timeoutStartComboBox;
	private WComboBox timeoutDisplayOffComboBox;
	private WCheckBox showStatusbarCheckbox;
	private WComboBox typeComboBox;
	private WTextField diaPathTextField;
	private WComboBox  diaTransEfectComboBox;
	private WTextField diaIntervalTextField;
	private WComboBox  diaRandomComboBox;
	private WComboBox  clockTypeComboBox;
	private WCheckBox  clockshowSecsCheckbox;

	/**
	 * Initializes screen saver related WComponents and links them to web properties.
	 * 
	 * @see #updateDependentComponents()
	 * @see #stateChanged(ChangeEvent)
	 *   
	 * @param appType the application type
	 * @param webInstanceId the id of the web instance
	 */
	public void initComponents(String appType, String webInstanceId) {
		try {

			// With the activator's startIndex of 12300, this box gets id 12301, and its item
			// resources begin at offset 13, or 12313.
			timeoutStartComboBox = new WComboBox(this.startIndex + 1, webInstanceId);
			// Creates seven items, values 1 to 7, whose resource keys use the "$option_timeout_"
			// prefix.
			createComboboxItems(timeoutStartComboBox,resourceType,this.startIndex + 13 , webInstanceId,"$option_timeout_", 1 , 7);

			// Default 3, allowed range 1..7 to match the items; value 1 is treated as screensaver
			// off by the enable rules.
			WebProperty webProp = initIntegerComponent("TIMEOUT_START", new Byte((byte) 3), 
					1, 7, timeoutStartComboBox);
			webProp.setRequiredIfDsable(true);
			
			timeoutDisplayOffComboBox = new WComboBox(this.startIndex + 2, webInstanceId);
			createComboboxItems(timeoutDisplayOffComboBox, resourceType, this.startIndex + 35, webInstanceId, "$option_timeout_dispaly_off_", 1, 7);
			webProp = initIntegerComponent("TIMEOUT_DISPLAY_OFF", new Byte((byte) 5), 1, 7, timeoutDisplayOffComboBox);			
			webProp.setRequiredIfDsable(true);

			showStatusbarCheckbox = new WCheckBox(this.startIndex + 3, webInstanceId);
			webProp = initComponent("SHOW_STATUSBAR", Boolean.FALSE, showStatusbarCheckbox);
			webProp.setRequiredIfDsable(true);

			typeComboBox = new WComboBox(this.startIndex + 4, webInstanceId);
			createComboboxItems(typeComboBox, resourceType, this.startIndex + 21 , webInstanceId,"$option_type_", 1 , 4);
			// Default type 3 is the value that enables the clock controls, so a fresh config
			// starts with the slide path disabled.
			webProp = initIntegerComponent("TYPE", new Byte((byte) 3), 1, 4, typeComboBox);
			((WInput)typeComboBox).setAutoUpdate(true);			
			webProp.setRequiredIfDsable(true);

			// Ids jump from offset 4 to 6, so offset 5 is unused here.
			diaPathTextField = new WTextField(this.startIndex + 6, webInstanceId);
			webProp = initComponent("DIA_PATH", "slides", diaPathTextField);
			webProp.setRequiredIfDsable(true);

			diaTransEfectComboBox = new WComboBox(this.startIndex + 7, webInstanceId);
			createComboboxItems(diaTransEfectComboBox, resourceType, this.startIndex + 25 , webInstanceId,"$option_dia_trans_efect_", 1 , 5);
			webProp = initIntegerComponent("DIA_TRANS_EFFECT", new Byte((byte) 2), 1, 5, diaTransEfectComboBox);
			webProp.setRequiredIfDsable(true);

			diaIntervalTextField = new WTextField(this.startIndex + 8, webInstanceId);
			diaIntervalTextField.setTooltip("[5..120]");			
			// The range 5..120 is the same one shown in the tooltip above; default 10 lies inside
			// it.
			webProp = initIntegerComponent("DIA_INTERVAL", new Byte((byte) 10), 5, 120, diaIntervalTextField);
			webProp.setRequiredIfDsable(true);

			diaRandomComboBox = new WComboBox(this.startIndex + 9, webInstanceId);
			createComboboxItems(diaRandomComboBox, resourceType, this.startIndex + 30, webInstanceId,"$option_dia_random_", 1, 2);
			webProp = initIntegerComponent("DIA_RANDOM", new Byte((byte) 2), 1, 2, diaRandomComboBox);
			webProp.setRequiredIfDsable(true);

			clockTypeComboBox = new WComboBox(this.startIndex + 10, webInstanceId);
			createComboboxItems(clockTypeComboBox, resourceType, this.startIndex + 32 , webInstanceId,"$option_clock_type_", 1 , 2);
			webProp = initIntegerComponent("CLOCK_TYPE", new Byte((byte) 2), 1, 2, clockTypeComboBox);
			webProp.setRequiredIfDsable(true);

			clockshowSecsCheckbox = new WCheckBox(this.startIndex + 11, webInstanceId);
			webProp = initComponent("CLOCK_SHOW_SECS", Boolean.TRUE, clockshowSecsCheckbox);		
			webProp.setRequiredIfDsable(true);
			
			// Takes component offset 12, and its items start at offset 50.
			userLevelComboBox = new WComboBox(this.startIndex + 12, webInstanceId);
			initUserLevelComboBox(userLevelComboBox, this.startIndex + 50);

			WebAppActivator.notifyChannel();
		} catch (ValidationException ex) {
			Logger.error("Error in initComponents!", ex);
		} 
	}

	/**
	 * Enables or disables the components based on their dependencies,
	 * using the stored configuration values.
	 */  
	public void updateDependentComponents() {
		// Reads stored configuration, not a session's form values.
		byte timeOutStart = getWebByteValue("TIMEOUT_START");
		byte type = getWebByteValue("TYPE");

		//Screen saver is OFF
		if(timeOutStart == 1){
			setEnabled(showStatusbarCheckbox, false);
			setEnabled(typeComboBox, false);
			setEnabled(diaPathTextField, false);
			setEnabled(diaTransEfectComboBox, false);
			setEnabled(diaIntervalTextField, false);
			setEnabled(diaRandomComboBox, false);
			setEnabled(clockTypeComboBox, false);
			setEnabled(clockshowSecsCheckbox, false);
			setEnabled(userLevelComboBox, false);
		}else{
			setEnabled(showStatusbarCheckbox, true);
			setEnabled(typeComboBox, true);
			setEnabled(diaPathTextField, (type == 1));
			setEnabled(diaTransEfectComboBox, true);
			setEnabled(diaIntervalTextField, true);
			setEnabled(diaRandomComboBox, true);
			setEnabled(clockTypeComboBox, (type == 3));
			setEnabled(clockshowSecsCheckbox, (type == 3));
			setEnabled(userLevelComboBox, true);
		}
		// Passes a null session, unlike the per-session call in stateChanged.
		validate("DIA_PATH", null);
	}

	/**
	 * Enables or disables the components based on their dependencies.
	 * 
	 * This logic is same as done in <code>updateDependentComponents()</code>
	 * except that here it is for a particular session only
	 * 
	 * @param event the state change event
	 * 
	 * @see #updateDependentComponents()
	 */
	public void stateChanged(ChangeEvent event){
		// Base handling runs first, before the dependent controls are updated.
		super.stateChanged(event);  

		// The cast requires every event delivered here to be a WebEvent.
		WComponent comp = ((WebEvent)event).getWComponent();
		String sessionId = ((WebEvent)event).getSessionId();
		String newValue = event.getValue();

		if (comp == timeoutStartComboBox) {
			// Byte.parseByte throws NumberFormatException if the value is not numeric.
			byte timeOutStart = Byte.parseByte(newValue);
			if(timeOutStart == 1){
				setEnabled(showStatusbarCheckbox, false, sessionId);
				setEnabled(typeComboBox, false, sessionId);

				setEnabled(diaPathTextField, false, sessionId);
				setEnabled(diaTransEfectComboBox, false, sessionId);
				setEnabled(diaIntervalTextField, false, sessionId);
				setEnabled(diaRandomComboBox, false, sessionId);

				setEnabled(clockTypeComboBox, false, sessionId);
				setEnabled(clockshowSecsCheckbox, false, sessionId);
				setEnabled(userLevelComboBox, false, sessionId);
			}else{
				setEnabled(showStatusbarCheckbox, true, sessionId);
				setEnabled(typeComboBox, true, sessionId);

				// Uses this session's pending type value, so an unsaved type choice counts; a null
				// value enables neither the path nor the clock controls.
				String type = getFormValue(typeComboBox, sessionId);			
				setEnabled(diaPathTextField, ("1".equals(type)), sessionId);
				setEnabled(diaTransEfectComboBox, true, sessionId);
				setEnabled(diaIntervalTextField, true, sessionId);
				setEnabled(diaRandomComboBox, true, sessionId);

				setEnabled(clockTypeComboBox, ("3".equals(type)), sessionId);
				setEnabled(clockshowSecsCheckbox, ("3".equals(type)), sessionId);
				setEnabled(userLevelComboBox, true, sessionId);
			}		
		}else if (comp == typeComboBox) {
			// Only the path and clock controls depend on type, so the other controls keep their
			// current state.
			byte type = Byte.parseByte(newValue);
			setEnabled(diaPathTextField, (type == 1), sessionId);
			setEnabled(clockTypeComboBox, (type == 3), sessionId);
			setEnabled(clockshowSecsCheckbox, (type == 3), sessionId);
		}
		// Runs for every change event, including events from components not handled above.
		validate("DIA_PATH", sessionId);		
		WebAppActivator.notifyChannel();
	}

	/**
	 * Supplies one additional config topic, CP_PIN_CONFIG.
	 */
	protected String[] getAdditionalConfigTopic(){
		return new String[]{CP_PIN_CONFIG};
	}	
}
