/*
 * Builds and drives the alarm settings form: an alarm timeout, a ringtone list, a user level, one
 * shared lead-in time and one shared snooze time, plus an enabled flag and a start time for each
 * weekday. Each weekday's fields are bound to a config path of the form
 * appType/CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS/day. Lead-in and snooze have no path
 * of their own. updateDependentComponents reads them from the Monday node and shows them as HH:MM,
 * stateChanged keeps what the user types, and handleSubmit writes the parsed values to all seven
 * day nodes. The timerTree array is state shared by these methods, and its last slot must be set
 * to a day before each config lookup.
 */
package com.zennotec.cp.impl.app.web.alarm;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.Utils;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class AlarmCPWebApplication extends BaseWebApplication {

	private WTextField alarmTimeoutTextField;
	private WComboBox ringToneComboBox;		
	
	private WTextField leadinTimeTextField;
	private WTextField snoozeTimeTextField;	
	
	private WCheckBox  enabled_0_TimerCheckBox;
	private WTextField startTime_0_TextField;
	
	private WCheckBox  enabled_1_TimerCheckBox;
	private WTextField startTime_1_TextField;
	
	private WCheckBox  enabled_2_TimerCheckBox;
	private WTextField startTime_2_TextField;
	
	private WCheckBox  enabled_3_TimerCheckBox;
	private WTextField startTime_3_TextField;
	
	private WCheckBox  enabled_4_TimerCheckBox;
	private WTextField startTime_4_TextField;
	
	private WCheckBox  enabled_5_TimerCheckBox;
	private WTextField startTime_5_TextField;
	
	private WCheckBox  enabled_6_TimerCheckBox;
	private WTextField startTime_6_TextField;
	
	
	/**
	 * Path segments of one day's timer node; slot 5 is overwritten with a day name before every
	 * lookup.
	 */
	private String[] timerTree = null;
	/**
	 * The order gives the index of each day, 0 for Monday through 6 for Sunday, and this matches
	 * the _0 to _6 fields.
	 */
	private static String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
	
	//TEMP VALUES TO HOLD ON THE UNFORMATTED VALUE
	private String leadinTimeStr;
	private String snoozeTimeStr;
		
	@Override
	public void initComponents(String appType, String webInstanceId) {

		// The empty last segment is filled with a day name later, in updateDependentComponents and
		// in handleSubmit.
		timerTree = new String[] {appType, "CP-AUTOMATION", "CONDITIONS", "PERIODICAL_TIMERS", "TIMERS", ""};
		try {
			// Component ids are startIndex plus a fixed offset; with the activator's startIndex of
			// 100 * 360 = 36000, this field gets id 36001.
			alarmTimeoutTextField = new WTextField(startIndex + 1, webInstanceId);
			((WResource) alarmTimeoutTextField).setTooltip("[1..300]");
			// Default 60, accepted range 1 to 300, the same range as the tooltip above.
			initIntegerComponent("ALARM_TIMEOUT", new Integer(60), 1, 300, alarmTimeoutTextField);
			
			ringToneComboBox = new WComboBox(startIndex + 2, webInstanceId);
			WebProperty ringToneWeb = new WebProperty("RINGTONE", "");			
			// The sound list items use startIndex + 101 as their id base;
			// additionalConfigurationUpadated refreshes the list with the same base.
			initSoundListComboBox(ringToneComboBox, startIndex + 101);
			addComponent(ringToneComboBox, ringToneWeb);
						
			// userLevelComboBox is an inherited field; its items use the id base startIndex + 51.
			userLevelComboBox = new WComboBox(startIndex + 12, webInstanceId);			
			initUserLevelComboBox(userLevelComboBox, startIndex + 51);
			
			Boolean enabledDefault = Boolean.TRUE;
			String startTimeDefault = "--:--";
						
			
			//LEADIN_TIME
			leadinTimeTextField = new WTextField(startIndex + 22, webInstanceId);
			WebProperty leadinTimeWeb = initComponent("$LEADIN_TIME", new Integer(-1), leadinTimeTextField, (byte)3);
			// Marked as not a real property; instead its value is read from the Monday node in
			// updateDependentComponents and written to every day node in handleSubmit.
			leadinTimeWeb.setRealProperty(false);
			leadinTimeWeb.setAllowEmpty(false);			
			leadinTimeWeb.setFormatable(true);
			
			//SNOOZE_TIME
			snoozeTimeTextField = new WTextField(startIndex + 23, webInstanceId);
			WebProperty snoozeTimeWeb = initComponent("$SNOOZE_TIME", new Integer(-1), snoozeTimeTextField, (byte)3);
			snoozeTimeWeb.setRealProperty(false);
			snoozeTimeWeb.setAllowEmpty(false);
			snoozeTimeWeb.setFormatable(true);
			
			//MONDAY TIMER
			String timer_0_Path = new StringBuffer().append(appType).append('/').
			   append("CP-AUTOMATION").append('/').append("CONDITIONS").append('/').
			   append("PERIODICAL_TIMERS").append('/').append("TIMERS").append('/').append(daysOfWeek[0]).toString();
			enabled_0_TimerCheckBox = new WCheckBox(startIndex + 20, webInstanceId);			
			// Each day binds a name with a day suffix to the unsuffixed property of that day's
			// node; for example, $ENABLED_0 maps to $ENABLED under .../TIMERS/Monday.
			initComponent("$ENABLED_0", enabledDefault, enabled_0_TimerCheckBox, "$ENABLED", timer_0_Path);
			
			startTime_0_TextField = new WTextField(startIndex + 21, webInstanceId);			
			// startTimeWeb is reused for each day, because every start time gets the same flags
			// after its own init call.
			WebProperty startTimeWeb = initComponent("$START_TIME_0", startTimeDefault, startTime_0_TextField, "$START_TIME", timer_0_Path, (byte)3);
			startTimeWeb.setFormatable(true);			
			startTimeWeb.setAllowEmpty(false);			
			
			
			
			//TUESDAY TIMER
			String timer_1_Path = new StringBuffer().append(appType).append('/').
			   append("CP-AUTOMATION").append('/').append("CONDITIONS").append('/').
			   append("PERIODICAL_TIMERS").append('/').append("TIMERS").append('/').append(daysOfWeek[1]).toString();
			// Ids advance by 4 per day: Monday uses 20 and 21, Tuesday 24 and 25, and so on up to
			// Sunday at 44 and 45. Offsets 22 and 23 are taken by lead-in and snooze.
			enabled_1_TimerCheckBox = new WCheckBox(startIndex + 24, webInstanceId);			
			initTextComponent("$ENABLED_1", enabledDefault, enabled_1_TimerCheckBox, "$ENABLED", timer_1_Path);
			
			startTime_1_TextField = new WTextField(startIndex + 25, webInstanceId);			
			startTimeWeb = initComponent("$START_TIME_1", startTimeDefault, startTime_1_TextField, "$START_TIME", timer_1_Path, (byte)3);
			startTimeWeb.setFormatable(true);			
			startTimeWeb.setAllowEmpty(false);		
			
				
			
			//WEDNESDAY TIMER
			String timer_2_Path = new StringBuffer().append(appType).append('/').
			   append("CP-AUTOMATION").append('/').append("CONDITIONS").append('/').
			   append("PERIODICAL_TIMERS").append('/').append("TIMERS").append('/').append(daysOfWeek[2]).toString();
			enabled_2_TimerCheckBox = new WCheckBox(startIndex + 28, webInstanceId);			
			initTextComponent("$ENABLED_2", enabledDefault, enabled_2_TimerCheckBox, "$ENABLED", timer_2_Path);
			
			startTime_2_TextField = new WTextField(startIndex + 29, webInstanceId);			
			startTimeWeb = initComponent("$START_TIME_2", startTimeDefault, startTime_2_TextField, "$START_TIME", timer_2_Path, (byte)3);
			startTimeWeb.setFormatable(true);			
			startTimeWeb.setAllowEmpty(false);			
			
			
			//THURSDAY TIMER
			String timer_3_Path = new StringBuffer().append(appType).append('/').
			   append("CP-AUTOMATION").append('/').append("CONDITIONS").append('/').
			   append("PERIODICAL_TIMERS").append('/').append("TIMERS").append('/').append(daysOfWeek[3]).toString();
			enabled_3_TimerCheckBox = new WCheckBox(startIndex + 32, webInstanceId);			
			initTextComponent("$ENABLED_3", enabledDefault, enabled_3_TimerCheckBox, "$ENABLED", timer_3_Path);
			
			startTime_3_TextField = new WTextField(startIndex + 33, webInstanceId);			
			startTimeWeb = initComponent("$START_TIME_3", startTimeDefault, startTime_3_TextField, "$START_TIME", timer_3_Path, (byte)3);
			startTimeWeb.setFormatable(true);			
			startTimeWeb.setAllowEmpty(false);			
			
			
			//FRIDAY TIMER
			String timer_4_Path = new StringBuffer().append(appType).append('/').
			   append("CP-AUTOMATION").append('/').append("CONDITIONS").append('/').
			   append("PERIODICAL_TIMERS").append('/').append("TIMERS").append('/').append(daysOfWeek[4]).toString();
			enabled_4_TimerCheckBox = new WCheckBox(startIndex + 36, webInstanceId);			
			initTextComponent("$ENABLED_4", enabledDefault, enabled_4_TimerCheckBox, "$ENABLED", timer_4_Path);
			
			startTime_4_TextField = new WTextField(startIndex + 37, webInstanceId);			
			startTimeWeb = initComponent("$START_TIME_4", startTimeDefault, startTime_4_TextField, "$START_TIME", timer_4_Path, (byte)3);
			startTimeWeb.setFormatable(true);			
			startTimeWeb.setAllowEmpty(false);
			
			
			//SATURDAY TIMER
			String timer_5_Path = new StringBuffer().append(appType).append('/').
			   append("CP-AUTOMATION").append('/').append("CONDITIONS").append('/').
			   append("PERIODICAL_TIMERS").append('/').append("TIMERS").append('/').append(daysOfWeek[5]).toString();
			enabled_5_TimerCheckBox = new WCheckBox(startIndex + 40, webInstanceId);			
			initTextComponent("$ENABLED_5", enabledDefault, enabled_5_TimerCheckBox, "$ENABLED", timer_5_Path);
			
			startTime_5_TextField = new WTextField(startIndex + 41, webInstanceId);			
			startTimeWeb = initComponent("$START_TIME_5", startTimeDefault, startTime_5_TextField, "$START_TIME", timer_5_Path, (byte)3);
			startTimeWeb.setFormatable(true);			
			startTimeWeb.setAllowEmpty(false);
			
			
			//SUNDAY TIMER
			String timer_6_Path = new StringBuffer().append(appType).append('/').
			   append("CP-AUTOMATION").append('/').append("CONDITIONS").append('/').
			   append("PERIODICAL_TIMERS").append('/').append("TIMERS").append('/').append(daysOfWeek[6]).toString();
			enabled_6_TimerCheckBox = new WCheckBox(startIndex + 44, webInstanceId);			
			initTextComponent("$ENABLED_6", enabledDefault, enabled_6_TimerCheckBox, "$ENABLED", timer_6_Path);
			
			startTime_6_TextField = new WTextField(startIndex + 45, webInstanceId);			
			startTimeWeb = initComponent("$START_TIME_6", startTimeDefault, startTime_6_TextField, "$START_TIME", timer_6_Path, (byte)3);
			startTimeWeb.setFormatable(true);			
			startTimeWeb.setAllowEmpty(false);			
			
			// A ValidationException from any step above jumps to the catch, so the components not
			// yet created and this notify are skipped.
			WebAppActivator.notifyChannel();
		} catch (ValidationException e) {
			Logger.error("Error in initComponents!", e);
		}
	}
	
	@Override
	public void stateChanged(ChangeEvent event) {
		// The base handling runs first, and then the raw text of the two properties that are not
		// real is captured below.
		super.stateChanged(event);
		WComponent cmp = ((WebEvent) event).getWComponent();
		((WebEvent) event).getSessionId();
		// The unformatted text as typed; handleSubmit parses it later.
		String value = event.getValue();
		
		// Only inputs are inspected; other components still go through super and still reach the
		// notify below.
		if (cmp instanceof WInput) {
			WInput input   = (WInput)cmp;
			String property     = input.getName();
			
			if (property.equals("$LEADIN_TIME")) {			
				leadinTimeStr = value;
			} else if (property.equals("$SNOOZE_TIME")) {
				snoozeTimeStr = value;
			} 
		}
		
		// Called on every change, whether or not the component was one of the two time fields.
		WebAppActivator.notifyChannel();
	}
	
	@Override
	protected void updateDependentComponents() {
		
		// Lead-in and snooze are read only from Monday's node; handleSubmit writes the same pair
		// to every day, so one node speaks for all.
		timerTree[5] = daysOfWeek[0];
		
		// 0 is the fallback passed in for a value that is not present.
		int leadinTime = getConfigIntegerValue(timerTree, "$LEADIN_TIME", 0);
		int snoozeTime = getConfigIntegerValue(timerTree, "$SNOOZE_TIME", 0);
		
		// Session values are removed before the new value is set, so the field shows the value
		// just loaded from config.
		leadinTimeTextField.removeValueSessionValues();
		// The captured string is reset as well, so a submit with no edits writes back the loaded
		// value.
		leadinTimeStr =  Utils.formatTimeToHHMM(leadinTime);
		try {
			leadinTimeTextField.setValue(leadinTimeStr);
		} catch (ValidationException ve) {}
		
		snoozeTimeTextField.removeValueSessionValues();
		snoozeTimeStr =  Utils.formatTimeToHHMM(snoozeTime);
		try {
			snoozeTimeTextField.setValue(snoozeTimeStr);
		} catch (ValidationException ve) {}
	}	
	
	@Override
	protected void handleSubmit(ConfigNode rootNode) {
		// Parses the HH:MM text last captured by stateChanged or by updateDependentComponents.
		int leadinTime = Utils.formatTimeFromHHMM(leadinTimeStr);
		int snoozeTime = Utils.formatTimeFromHHMM(snoozeTimeStr);
		
		for (int i = 0; i < daysOfWeek.length; i++) {
			
			// Retargets the shared path so that each pass addresses the next day's node, Monday
			// through Sunday.
			timerTree[5] = daysOfWeek[i];
			
			ConfigNode timerNode = getConfigNode(timerTree, false);
			// The same two integers are written to all seven day nodes, and this keeps them
			// identical for the Monday-only read.
			timerNode.setProperty("$LEADIN_TIME", new Integer(leadinTime));
			timerNode.setProperty("$SNOOZE_TIME", new Integer(snoozeTime));
		}
	}
	
	@Override
	protected String convertToWebValue(String property, Object propertyValue) {
		// Start times are stored as strings and shown formatted as HH:MM; every other property
		// goes through the base conversion.
		if (property.startsWith("$START_TIME")) {
		    String value = (String) propertyValue;
			return Utils.formatTimeHHMM(value);
		} else {
			return super.convertToWebValue(property, propertyValue);
		}
	}
	
	@Override
	protected String convertToPropertyValue(String property, String componentValue) {
		
		if (property.startsWith("$START_TIME")) {
			// A cleared start time field is stored as null, not as an empty string; any other text
			// is stored exactly as typed.
			if ("".equals(componentValue)) {
				return null;
			}
			
			return componentValue;
		}
		
		return super.convertToPropertyValue(property, componentValue);
	}
	
	@Override
	protected String formatPropertyValue(String property, String propertyValue) {
		// Lead-in, snooze and all seven $START_TIME_n properties share the same HH:MM formatting.
		if (property.equals("$LEADIN_TIME") ||
		    property.equals("$SNOOZE_TIME") ||
		    property.startsWith("$START_TIME")) {			
			return Utils.formatTimeHHMM(propertyValue);			
		} else {
			return super.formatPropertyValue(property, propertyValue);
		}		
	}
	
	@Override
	protected String[] getAdditionalConfigTopic() {
		// Adds two topics to listen for; SHELL_INITED is handled here, and CP_PIN_CONFIG falls
		// through to the base class.
		return new String[]{SHELL_INITED, CP_PIN_CONFIG};
	}
	
	@Override
	protected void additionalConfigurationUpadated(String topic) {
		if (topic.equals(SHELL_INITED)) {
			// Rebuilds the ringtone items with the id base that initComponents used.
			updateSoundListComboBox(ringToneComboBox, startIndex + 101);			
		} else {
			super.additionalConfigurationUpadated(topic);
		}
    }		
}
