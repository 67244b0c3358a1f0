/*
 * Serves a web page for editing timer programs. Each timer is a node named WP<program>_T<timer>
 * under CP-TPRG/CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS, and a program is the group of
 * timers that share the number after WP. initComponents builds the widgets once;
 * updateDependentComponents then deep-copies the configuration into copyRootNode, and every read
 * and write in this class goes to that copy through the overridden getConfigNode. Change events
 * reach stateChanged, which writes the edited property and refreshes the dependent widgets through
 * the matching update methods, while the special-day dialog is filled in actionPerformed and saved
 * in formSubmitted. handleSubmit finally replaces the real configuration with the working copy.
 */
package com.zennotec.cp.impl.app.web.wtimer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.welnetra.services.wgui.WButton;
import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WDialog;
import org.welnetra.services.wgui.WForm;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WRadio;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.lw.LWForm;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * Registers itself as action listener on the edit buttons and the dialog form and as change
 * listener on every timer input, so all UI events of the page come back to the handlers below.
 */
public class WTimerCPWebApplication extends BaseWebApplication implements ActionListener {

	/**
	 * Name of the configuration root; every path array below starts with it.
	 */
	public static final String CP_TPRG = "CP-TPRG";

	private WComboBox programListComboBox;
	private WTextField programNameTextField;
	private WCheckBox programEnabledCheckBox;
	
	private WComboBox timerListComboBox;
	private WTextField timerNameTextField;
	private WCheckBox timerEnabledCheckBox;
	private WTextField startTimeTextField;
	private WCheckBox mondayCheckBox;
	private WCheckBox tuesdayCheckBox;
	private WCheckBox wednesdayCheckBox;
	private WCheckBox thursdayCheckBox;
	private WCheckBox fridayCheckBox;
	private WCheckBox saturdayCheckBox;
	private WCheckBox sundayCheckBox;
	private WCheckBox astroCheckBox;
	private WCheckBox lockCheckBox;
	private WTextField notBeforeTextField;
	private WTextField notAfterTextField;
	
	private WDialog    vi_EditDialog;
	private LWButton   vi_CancelButton;
	private LWButton   vi_SaveButton;
	private LWForm     vi_Form;
	private WTextField vi_Name;
	private WTextField vi_Interval;// hidden text field
	private WTextField vi_Value;// hidden text field
	private Hashtable  viComponents;// Integer:WComponent[]

	/**
	 * Every component created by this class, released together in releaseComponents.
	 */
	private Vector componentsToRelease;

	/**
	 * Working copy of the configuration, rebuilt by updateDependentComponents and copied back into
	 * the real root by handleSubmit.
	 */
	private ConfigNode copyRootNode;

	private static String[] namesTree = { CP_TPRG, "NAMES" }; 
	/**
	 * The last slot of programNamesTree and timerTree is overwritten before each use with
	 * PROGRAM<n> or WP<n>_T<m>; the arrays are static, so the slot holds whatever the latest
	 * lookup put there.
	 */
	private static String[] programNamesTree = { CP_TPRG, "NAMES", "" }; 
	private static String[] timersTree = { CP_TPRG, "CP-AUTOMATION", "CONDITIONS", "PERIODICAL_TIMERS", "TIMERS" }; 
	private static String[] timerTree = { CP_TPRG, "CP-AUTOMATION", "CONDITIONS", "PERIODICAL_TIMERS", "TIMERS", "" }; 
	/**
	 * Lowercase day names as stored in $SKIP_DAYS, in the same Monday-to-Sunday order as
	 * daysOfWeekComponents.
	 */
	private static String[] daysOfWeek = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };
	private static String[] specialDaysTree = { CP_TPRG, "CP-AUTOMATION", "CONDITIONS", "PERIODICAL_TIMERS", "SPECIAL_DAYS" }; 
	
	private WCheckBox[] daysOfWeekComponents;
	
	/**
	 * Kept for components created after initialization, such as the timer list options.
	 */
	private String webInstanceId;
	
	/**
	 * Must run before any update method. It creates every widget with an ID offset from startIndex
	 * (1 to 18 for the program and timer inputs, 20 to 59 for the eight special-day rows, 100 to
	 * 103 and 197 to 199 for the dialog) and registers each one in componentsToRelease; the
	 * program and timer inputs join the inherited form, the dialog inputs join vi_Form.
	 */
	public void initComponents(String appType, String webInstanceId) {
		this.webInstanceId = webInstanceId;
		
		componentsToRelease = new Vector();
		
		programListComboBox = new WComboBox(startIndex + 1, webInstanceId);
		initTimerComponent("PRG_LIST", programListComboBox);
		
		programNameTextField = new WTextField(startIndex + 2, webInstanceId);
		initTimerComponent("PRG_NAME", programNameTextField);
		
		programEnabledCheckBox = new WCheckBox(startIndex + 3, webInstanceId);
		initTimerComponent("PRG_ENABLED", programEnabledCheckBox);
		
		timerListComboBox = new WComboBox(startIndex + 4, webInstanceId);
		initTimerComponent("TIMER_LIST", timerListComboBox);
		
		timerNameTextField = new WTextField(startIndex + 5, webInstanceId);
		initTimerComponent("TIMER_NAME", timerNameTextField);
		
		timerEnabledCheckBox = new WCheckBox(startIndex + 6, webInstanceId);
		initTimerComponent("TIMER_ENABLED", timerEnabledCheckBox);
		
		startTimeTextField = new WTextField(startIndex + 7, webInstanceId);
		initTimerComponent("START_TIME", startTimeTextField);
		
		mondayCheckBox = new WCheckBox(startIndex + 8, webInstanceId);
		initTimerComponent("S_DAY_0", mondayCheckBox);
		
		tuesdayCheckBox = new WCheckBox(startIndex + 9, webInstanceId);
		initTimerComponent("S_DAY_1", tuesdayCheckBox);
		
		wednesdayCheckBox = new WCheckBox(startIndex + 10, webInstanceId);
		initTimerComponent("S_DAY_2", wednesdayCheckBox);
		
		thursdayCheckBox = new WCheckBox(startIndex + 11, webInstanceId);
		initTimerComponent("S_DAY_3", thursdayCheckBox);
		
		fridayCheckBox = new WCheckBox(startIndex + 12, webInstanceId);
		initTimerComponent("S_DAY_4", fridayCheckBox);
		
		saturdayCheckBox = new WCheckBox(startIndex + 13, webInstanceId);
		initTimerComponent("S_DAY_5", saturdayCheckBox);
		
		sundayCheckBox = new WCheckBox(startIndex + 14, webInstanceId);
		initTimerComponent("S_DAY_6", sundayCheckBox);

		// Ordered to line up index by index with daysOfWeek; the two arrays are read together in
		// updateTimerActiveDays and setTimerActiveDays.
		daysOfWeekComponents = new WCheckBox[] { 
			mondayCheckBox, 
			tuesdayCheckBox, 
			wednesdayCheckBox, 
			thursdayCheckBox, 
			fridayCheckBox, 
			saturdayCheckBox, 
			sundayCheckBox 
		};
		
		astroCheckBox = new WCheckBox(startIndex + 15, webInstanceId);
		initTimerComponent("ASTRO", astroCheckBox);
		
		lockCheckBox = new WCheckBox(startIndex + 16, webInstanceId);
		initTimerComponent("LOCK", lockCheckBox);
		
		notBeforeTextField = new WTextField(startIndex + 17, webInstanceId);
		initTimerComponent("NOT_BEFORE", notBeforeTextField);
		
		notAfterTextField = new WTextField(startIndex + 18, webInstanceId);
		initTimerComponent("NOT_AFTER", notAfterTextField);
		
		// One row per special-day index 0 to 7, matching the eight entries of the $SPECIAL_DAYS
		// property.
		viComponents = new Hashtable(8);
		createVIComponents(0, webInstanceId);
		createVIComponents(1, webInstanceId);
		createVIComponents(2, webInstanceId);
		createVIComponents(3, webInstanceId);
		createVIComponents(4, webInstanceId);
		createVIComponents(5, webInstanceId);
		createVIComponents(6, webInstanceId);
		createVIComponents(7, webInstanceId);
		
		// Submits to the submitFrame target and reports to formSubmitted, which tells it apart
		// from the main form by component identity.
		vi_Form = new LWForm(startIndex + 199, instanceId + "");
		((WForm)vi_Form).setTarget("submitFrame");
		((WForm)vi_Form).addFormActionListener(this);
		componentsToRelease.addElement(vi_Form);
		
		vi_EditDialog = new WDialog(startIndex + 100, webInstanceId);
		vi_EditDialog.setAutoCenter(true);
		 ((WComponent)vi_EditDialog).setVisible(false);
		componentsToRelease.addElement(vi_EditDialog);

		vi_Name = new WTextField(startIndex + 101, webInstanceId);
		 ((WInput)vi_Name).setName("SP_NAME");
		 ((WInput)vi_Name).setAutoUpdate(true);
		componentsToRelease.addElement(vi_Name);
		
		// vi_Interval carries the index of the special day being edited from
		// updateSpecialDaysDialog to formSubmitted; it and vi_Value stay hidden.
		vi_Interval = new WTextField(startIndex + 102, webInstanceId);
		 ((WInput)vi_Interval).setName("SP_INTERVAL");
		 ((WComponent)vi_Interval).setVisible(false);
		componentsToRelease.addElement(vi_Interval);
		
		vi_Value = new WTextField(startIndex + 103, webInstanceId);
		 ((WInput)vi_Value).setName("SP_VALUE");
		 ((WComponent)vi_Value).setVisible(false);
		componentsToRelease.addElement(vi_Value);
		
		vi_CancelButton = new LWButton(startIndex + 197, webInstanceId);
		 ((WButton)vi_CancelButton).setType(3);
		componentsToRelease.addElement(vi_CancelButton);
		
		vi_SaveButton = new LWButton(startIndex + 198, webInstanceId);
		 ((WButton)vi_SaveButton).setType(2);
		componentsToRelease.addElement(vi_SaveButton);
		
		((WForm)vi_Form).addInput(vi_Name);
		((WForm)vi_Form).addInput(vi_Interval);
		((WForm)vi_Form).addInput(vi_Value);
		((WForm)vi_Form).addInput(vi_CancelButton);
		((WForm)vi_Form).addInput(vi_SaveButton);
	
		WebAppActivator.notifyChannel();
	}
	/**
	 * Resets whose session is not valid are ignored; the rest go to the base class.
	 */
	public void formReset(ActionEvent event) {
		if(!SessionHandler.isValidSession(event)) {
			if (Logger.isDebugOn()) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		super.formReset(event);
	}

	
	public void formSubmitted(ActionEvent event) {
		
		if(!SessionHandler.isValidSession(event)) {
			if (Logger.isDebugOn()) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		
		String sessionId = ((WebEvent)event).getSessionId();
		// Only the special-day dialog submits through vi_Form; any other form submission is left
		// to the base class.
		if( ((WebEvent)event).getWComponent() == vi_Form ) {
			if (Logger.isDebugOn()) {
				System.out.println("Special days submit");
			}
			
			// The hidden field holds the index written by updateSpecialDaysDialog, e.g. "3"; an
			// empty or non-numeric value makes parseInt throw a NumberFormatException that this
			// method does not catch. The name is saved before the value.
			int specialDay = Integer.parseInt(getFormValue(vi_Interval, sessionId));
			
			setSpecialDayName(specialDay, sessionId);
			setSpecialDayValue(specialDay, sessionId);
			
		} else {
			super.formSubmitted(event);
		}
	}
	/**
	 * Calls the base handler first, then prepares the special-day dialog when an edit button was
	 * pressed. Unlike the other handlers, no session check is made here.
	 */
	public void actionPerformed(ActionEvent event) {
		super.actionPerformed(event);
		
		WComponent cmp = ((WebEvent)event).getWComponent();
		((WebEvent)event).getSessionId();
		
		if( cmp instanceof LWButton ) {
			LWButton button = (LWButton)cmp; 
			String name = ((WButton)button).getName();
			if( name.startsWith("VI_EDIT_") ) {
				// Strips the eight-character prefix VI_EDIT_, so the button VI_EDIT_5 yields the
				// special day "5".
				String specialDay = name.substring(8, name.length());
			
				if (Logger.isDebugOn()) {
					System.out.println("EDIT special day  '" + specialDay + "'");
				}
				
				updateSpecialDaysDialog(specialDay, ((WebEvent)event).getHttpServletRequest().getSession());
			}
		}
		WebAppActivator.notifyChannel();
	}
	
	/**
	 * Dispatches on the input's name. The two list boxes reload the shown program or timer; every
	 * other name edits the program and timer currently selected in those lists, read back from the
	 * form for this session. Any exception, such as a non-numeric VI_ suffix, is logged and the
	 * channel is still notified.
	 */
	public void stateChanged(ChangeEvent event) {
		
		if(!SessionHandler.isValidSession(event)) {
			if (Logger.isDebugOn()) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		
		WComponent cmp = ((WebEvent)event).getWComponent();
		String sessionId = ((WebEvent)event).getSessionId();
		
		try {
			
			if( cmp instanceof WInput ) {
				String value = event.getValue();

				WInput input = (WInput)cmp; 
				String name = input.getName();

				// The radios of a row share one name, so the value is taken from the radio itself
				// (0, 1 or 2 for the special-day rows).
				if( cmp instanceof WRadio) {
					value = (String)((WRadio)input).getValue();
				}

				if (Logger.isDebugOn()) {
					System.out.println("State changed: " + name + "=" + value);
				}
				// handle changed input
				if( name.equals("PRG_LIST") ) {
					updateProgram(value);

				} else if( name.equals("TIMER_LIST") ) {
					String currentProgram = getFormValue(programListComboBox, sessionId);
					updateProgramTimer(currentProgram, value);
					
				} else { // program, timer specific input
					String currentProgram = getFormValue(programListComboBox, sessionId);
					String currentTimer = getFormValue(timerListComboBox, sessionId);

					if( name.equals("PRG_NAME") ) {
						setProgramNameLabel(currentProgram, value);

					} else if( name.equals("PRG_ENABLED") ) {
						setProgramEnabled(currentProgram, value);

					} else if( name.equals("TIMER_NAME") ) {
						setTimerNameLabel(currentProgram, currentTimer, value);

					} else if( name.equals("TIMER_ENABLED") ) {
						setTimerEnabled(currentProgram, currentTimer, value);

					} else if( name.equals("START_TIME") ) {
						// On a valid entry the time is stored padded, e.g. "7:5" becomes "07:05",
						// and the field is reloaded from the node to show that form; on an invalid
						// one isValidTime has already dropped the session value and nothing is
						// stored.
						if( isValidTime(input, value, sessionId) ) { // invalid value = default value
							setTimerStartTime(currentProgram, currentTimer, formatTime(value));
							// update the time in the textfield
							updateTimerStartTime( getTimerConfigNode(currentProgram, currentTimer) );
						}
						
					} else if( name.startsWith("S_DAY_") ) {
						// The event value is not used: all seven boxes are read from the form and
						// the whole skip list is rebuilt.
						setTimerActiveDays(currentProgram, currentTimer, sessionId);
						
					} else if( name.equals("ASTRO") ) {
						// $IS_ASTRO is written through setConfigProperty0, so even false is kept
						// in the node instead of being removed as a default.
						setTimerAstroFunction(currentProgram, currentTimer, value);
						// will clear the lock, not before and not after values
						// if the timer is not astronomical
						updateTimerAstro( getTimerConfigNode(currentProgram, currentTimer) );
						
					} else if( name.equals("LOCK") ) {
						// Stored the same way as ASTRO, so an explicit false stays in the node.
						setTimerLockFunction(currentProgram, currentTimer, value);
						// will clear the not before and not after values
						// if the lock is off
						updateTimerLockFunction( getTimerConfigNode(currentProgram, currentTimer) );
						
					} else if( name.equals("NOT_BEFORE") ) {
						if( isValidTime(input, value, sessionId) ) { // invalid value = default value
							setTimerNotBefore(currentProgram, currentTimer, formatTime(value));
							// update the time in the textfield
							updateTimerNotBefore( getTimerConfigNode(currentProgram, currentTimer) );
						}
					} else if( name.equals("NOT_AFTER") ) {
						if( isValidTime(input, value, sessionId) ) { // invalid value = default value
							setTimerNotAfter(currentProgram, currentTimer, formatTime(value));
							// update the time in the textfield
							updateTimerNotAfter( getTimerConfigNode(currentProgram, currentTimer) );
						}
					} else if( name.startsWith("VI_") ) {
						// The name VI_<n> carries the special-day row, e.g. VI_4 edits entry 4 of
						// the eight comma-separated $SPECIAL_DAYS entries.
						int currentValidityInteval = Integer.parseInt(name.substring(3, name.length()));
						setTimerValidityIntervals(currentProgram, currentTimer, currentValidityInteval, value);
					} else {
						System.out.println("TODO: handle " + name + " changed!");
					}
				}
			}
		} catch(Exception e) {
			Logger.error("FAILED IN STATE CHANGED", e);
		}
		
		WebAppActivator.notifyChannel();
	}
	
	/**
	 * Releases everything registered in componentsToRelease after the base release, then empties
	 * the list. daysOfWeekComponents is nulled, so updateTimerActiveDays and setTimerActiveDays
	 * cannot run again until initComponents rebuilds it.
	 */
	protected void releaseComponents() {
		super.releaseComponents();
		WComponent component = null;
		for( int i = 0; i < componentsToRelease.size();i++) {
			component = (WComponent)componentsToRelease.elementAt(i);
			component.release();
		}
		componentsToRelease.clear();
		daysOfWeekComponents = null;
	}
	protected void updateDependentComponents() {
		// this will clone the original program tree
		// all operations with the programs/timers will be done on this copy
		// the copy program will be merged with the original on 'submit'
		ConfigNode orgNode = super.getConfigNode(null, false);
		 // A fresh copy is made on each call, so edits not yet submitted are discarded; if there
		 // is no root configuration the copy stays an empty node and no programs are found.
		 copyRootNode = new ConfigNode();
		if( orgNode != null ) {
			if (Logger.isDebugOn()) {
				System.out.println("Copy root configuration");
			}
			copyNode(orgNode, copyRootNode);
		}

		String[] programIndexes = getProgramIndexes();
		String program = null;
		
		// The first program found among the timer nodes becomes the selected one; with no timers
		// the widgets keep what they showed before.
		if(programIndexes.length > 0 ) { 
			program = programIndexes[0];
			updateProgramList(programIndexes, program);
			updateProgram(program);
		}
	}
	
	// replaces the root configuration with the working copy
	protected void handleSubmit(ConfigNode rootNode) {
		if (Logger.isDebugOn()) {
			System.out.println("Copy temp configuration");
		}
		// copyNode only sets properties and adds children and never removes anything, so the root
		// is reset first to make the working copy replace its content.
		rootNode.reset();
		copyNode(copyRootNode, rootNode);
	}
	/**
	 * Gives an input its event name, turns on auto update, subscribes this class to its changes
	 * and adds it to both the release list and the inherited main form.
	 */
	private void initTimerComponent(String name, WInput wComp) {
		wComp.setName(name);
		wComp.setAutoUpdate(true);
		wComp.addChangeListener(this);

		// Checkboxes also get an onclick handler that posts the box's checked state as inputValue,
		// so each click sends "true" or "false".
		if( wComp instanceof WCheckBox ) {
			((WComponent)wComp).setOnmouseclick("top.w.ssc('/wgui/main?cId=" 
					+  ((WComponent)wComp).getComponentId() 
					+ "&amp;iId=" 
					+ instanceId
					+ "&amp;eId=300&amp;inputValue='+this.checked);"
				);
		}
		componentsToRelease.addElement(wComp);
		((WForm)form).addInput(wComp);
	}
	/**
	 * Recursively copies the name, each property key with its value object, and each child subtree
	 * in source order into to, which should be a new or reset node.
	 */
	private void copyNode(ConfigNode from, ConfigNode to) {
		to.setName(from.getName());

		int propsSize = from.propertiesSize();
		if( propsSize > 0) {
			Enumeration e = from.propertyKeys();
			while( e.hasMoreElements() ) {
				String key = (String)e.nextElement();
				to.setProperty(key, from.getProperty(key));
			}
		}
		for(int i = 0; i < from.getChildrenCount();i++) {
			ConfigNode fromChild = from.getChildAt(i);
			ConfigNode toChild = new ConfigNode();
			copyNode(fromChild, toChild);
			to.addChild(toChild);
		}
	}
	/**
	 * Builds one special-day row: a label whose argument is n + 1 (row 0 shows as 1), three radios
	 * sharing the name VI_n with values 1, 2 and 0, and an edit button named VI_EDIT_n. Example:
	 * row 3 uses IDs startIndex + 35 to startIndex + 39.
	 */
	private void createVIComponents(int validityInterval, String webInstanceId) {
		int componentIndex = startIndex + 20 + 5 * validityInterval;
		
		WLabel vi_Label = new WLabel(componentIndex + 0, webInstanceId);
		 ((WResource)vi_Label).setResourceType(resourceType);
		 ((WResource)vi_Label).setArgs( new String[] { validityInterval + 1 + "" });
		 vi_Label.setText("$special_day_label");

		WRadio vi_1_Radio = new WRadio(componentIndex + 1, webInstanceId);
		 ((WInput)vi_1_Radio).setName("VI_" + validityInterval);
		 ((WInput)vi_1_Radio).setAutoUpdate(true);
		 ((WInput)vi_1_Radio).addChangeListener(this);
		 try {
			 ((WInput)vi_1_Radio).setValue("1");
		 } catch (ValidationException ve) {;}

		WRadio vi_2_Radio = new WRadio(componentIndex + 2, webInstanceId);
		 ((WInput)vi_2_Radio).setName("VI_" + validityInterval);
		 ((WInput)vi_2_Radio).setAutoUpdate(true);
		 ((WInput)vi_2_Radio).addChangeListener(this);
		 try {
			 ((WInput)vi_2_Radio).setValue("2");
		 } catch (ValidationException ve) {;}

		 WRadio vi_0_Radio = new WRadio(componentIndex + 3, webInstanceId);
		 ((WInput)vi_0_Radio).setName("VI_" + validityInterval);
		 ((WInput)vi_0_Radio).setAutoUpdate(true);
		 ((WInput)vi_0_Radio).addChangeListener(this);
		 try {
			 ((WInput)vi_0_Radio).setValue("0");
		 } catch (ValidationException ve) {;}

		 LWButton vi_EditButton = new LWButton(componentIndex + 4, webInstanceId);
		  ((WComponent)vi_EditButton).setCssClass("editButton");
		  ((WLabel)vi_EditButton).setDisabledCssClass("editButtonDisabled");
		  ((WButton)vi_EditButton).setName("VI_EDIT_" +validityInterval);
		 ((WCommand)vi_EditButton).addActionListener(this);
		 
		componentsToRelease.addElement(vi_Label);
		componentsToRelease.addElement(vi_0_Radio);
		componentsToRelease.addElement(vi_1_Radio);
		componentsToRelease.addElement(vi_2_Radio);
		componentsToRelease.addElement(vi_EditButton);

		// Stored in the order label, radio 0, radio 1, radio 2, button;
		// updateTimerValidityIntervalsValues relies on this when it reads indexes 1 to 3 as the
		// radios for values 0 to 2.
		WComponent[] viComponentsArray = { 
				vi_Label, vi_0_Radio, vi_1_Radio, vi_2_Radio, vi_EditButton
		};
		viComponents.put(new Integer(validityInterval), viComponentsArray);
	}
	/**
	 * Points the last slot of timerTree at WP<program>_T<timer> and resolves it in the working
	 * copy without creating it, so an unknown pair yields null.
	 */
	private ConfigNode getTimerConfigNode(String program, String timer) {
		timerTree[5] = "WP" + program + "_T" + timer;
		return getConfigNode(timerTree, false);
	}
	/**
	 * Collects distinct program numbers, in first-seen order, from timer node names of the form
	 * WP<n>_T<m>: the text between WP and the first underscore, e.g. WP2_T10 gives "2". Returns an
	 * empty array when the TIMERS node is absent.
	 */
	private String[] getProgramIndexes() {
		Vector programs = new Vector();
		ConfigNode timersNode = getConfigNode(timersTree, false);
		String timerName = null;
		String programIndex = null;
		if( timersNode != null ) {
			for(int i = 0; i < timersNode.getChildrenCount();i++) {
				ConfigNode timerNode = timersNode.getChildAt(i);
				timerName = timerNode.getName(); // WP<n>_T<n>
				 programIndex = timerName.substring(2, timerName.indexOf("_"));
				
				if( !programs.contains(programIndex) ) {
					programs.addElement(programIndex);
				}
			}
		}
		String[] programsIndexes = new String[programs.size()];
		programs.toArray(programsIndexes);
		
		return programsIndexes;
	}
	/**
	 * Returns the timer numbers of the given program in node order: for WP2_T10 the text after
	 * "_T", here "10", is kept when the program part equals program.
	 */
	private String[] getTimerIndexes(String program) {
		Vector timers = new Vector();
		ConfigNode timersNode = getConfigNode(timersTree, false);
		String timerName = null;
		String programIndex = null;
		String timerIndex = null;
		if( timersNode != null ) {
			for(int i = 0; i < timersNode.getChildrenCount();i++) {
				ConfigNode timerNode = timersNode.getChildAt(i);
				timerName = timerNode.getName(); // WP<n>_T<n>
				 programIndex = timerName.substring(2, timerName.indexOf("_"));
				 
				if( programIndex.equals(program) ) {
					timerIndex = timerName.substring(timerName.indexOf("_") + 2, timerName.length());
					timers.addElement(timerIndex);
				}
			}
		}
		String[] timersIndexes = new String[timers.size()];
		timers.toArray(timersIndexes);
		
		return timersIndexes;
	}
	/**
	 * Refreshes the program name and enabled box, then rebuilds the timer list for the program and
	 * shows its first timer.
	 */
	private void updateProgram(String program) {
		updateProgramNameLabel(program);
		updateProgramEnabled(program);
		String[] timerIndexes = getTimerIndexes(program);
		
		if(timerIndexes.length > 0 ) {
			String timer = timerIndexes[0];
			updateTimerList(program, timerIndexes, timer);
			updateProgramTimer(program, timer);
			
		} else {
			// With no timers the timer list and timer fields keep the content of the previously
			// shown program.
			System.out.println("NO TIMERS! KAK E VUJMOJNO TOWA");
		}
	}
	/**
	 * Reloads every timer input for the given pair; the name comes from the NAMES tree, not from
	 * the timer node, and the lock and not-before/not-after fields are refreshed through
	 * updateTimerAstro.
	 */
	private void updateProgramTimer(String program, String timer) {
		ConfigNode timerNode = getTimerConfigNode(program, timer);
		if (Logger.isDebugOn()) {
			System.out.println("[WebApp] [" + appType + "]" + " Update program timer <" + program + "," + timer +  "> " + (timerNode != null));
		}
		updateTimerNameLabel(program, timer);
		updateTimerEnabled(timerNode);
		updateTimerStartTime(timerNode);
		updateTimerActiveDays(timerNode);
		updateTimerAstro(timerNode);
		updateTimerValidityIntervals(timerNode);
	}
	/**
	 * Drops the combo box's session value and old options, then adds one option per program whose
	 * value is the program number and whose ID is startIndex + 250 + number, e.g. program 4 gets
	 * startIndex + 254. Program numbers must parse as integers; the given program is selected
	 * last.
	 */
	private void updateProgramList(String[] programIndexes, String program) {

		programListComboBox.removeValueSessionValues();
		super.releaseComboBoxOptions(programListComboBox);

		for(int i = 0; i < programIndexes.length;i++) {
			String index = programIndexes[i];

			WOption programOption = new WOption(startIndex + 250 + Integer.parseInt(index));
			 programListComboBox.addOption(programOption);
			 WebAppActivator.notifyChannel();
			 ((WResource)programOption).setResourceType(resourceType);
			 ((WComponent)programOption).setCssClass("option");
			 ((WResource)programOption).setArgs(new String[] { index + "" });
			 ((WSelect)programOption).setText("$program_list_option");

			 try {
				 ((WInput)programOption).setValue(index);
			 } catch (ValidationException e) {;}
			 WebAppActivator.notifyChannel();
		}
		try {
			((WInput)programListComboBox).setValue(program);
		} catch (ValidationException e) {;}
	}
	/**
	 * Reads $NAME under NAMES/PROGRAM<n> in the working copy and hands it to
	 * initComponentLocaleValue together with the resource key NAMES.PROGRAM<n>.$NAME, the default
	 * resource key and the literal fallback text.
	 */
	private void updateProgramNameLabel(String program) {
		((WInput)programNameTextField).removeValueSessionValues();
		
		String property = "$NAME";
		programNamesTree[2] = "PROGRAM" + program;
		
		String value = getConfigStringValue(programNamesTree, property, null);
		
		String resourceKey = "NAMES.PROGRAM" + program + ".$NAME";
		String defaultResouceKey = "Default.Program.Name";
		String defaultText = "<Text>";
		
		initComponentLocaleValue(
				programNameTextField, 
				property, 
				value, 
				CP_TPRG, 
				resourceKey, 
				defaultResouceKey, 
				defaultText
			);
	}
	/**
	 * An empty name equals the default and removes $NAME instead of storing it.
	 */
	private void setProgramNameLabel(String program, String value) {
		String property = "$NAME";
		Object defaultValue = "";
		programNamesTree[2] = "PROGRAM" + program;
		setConfigProperty(programNamesTree, property, value, defaultValue);
		
	}
	/**
	 * A program counts as enabled when at least one of its timers is. $ENABLED defaults to true,
	 * so a timer without the property is enabled and ends the search; a program with no timers
	 * shows as disabled.
	 */
	private void updateProgramEnabled(String program) {
		((WSelect)programEnabledCheckBox).removeSelectedSessionValues();
		
		String property = "$ENABLED";
		Boolean defaultValue = Boolean.TRUE; 
		
		String[] programTimerIndexes = getTimerIndexes(program);

		ConfigNode timerNode = null;
		boolean enabled = false;
		
		for(int i = 0; i < programTimerIndexes.length; i++) {
			timerNode = getTimerConfigNode(program, programTimerIndexes[i]);
			
			enabled = getBoolean(timerNode, property, defaultValue);
			if(enabled) {
				break;
			}
		}
	
		((WSelect)programEnabledCheckBox).setSelected(enabled);
	}
	/**
	 * Writes the same $ENABLED value to every timer of the program: "true" equals the default and
	 * removes the property, any other value is stored. The timer checkbox is set to match, since
	 * the shown timer belongs to this program.
	 */
	private void setProgramEnabled(String program, String value) {
		((WSelect)timerEnabledCheckBox).removeSelectedSessionValues();

		
		String property = "$ENABLED";
		Boolean defaultValue = Boolean.TRUE; 
		
		String[] programTimerIndexes = getTimerIndexes(program);

		for(int i = 0; i < programTimerIndexes.length; i++) {
			// The tree index that describe uniquely the timer node
			timerTree[5] = "WP" + program + "_T" + programTimerIndexes[i];
			
			setConfigProperty(timerTree, property, value, defaultValue);
		}
	
		((WSelect)timerEnabledCheckBox).setSelected( value.equals("true") );
		
	}
	/**
	 * Same scheme as updateProgramList with IDs startIndex + 200 + number, e.g. timer 3 gets
	 * startIndex + 203; the old options are released first so the previous program's timers
	 * disappear.
	 */
	private void updateTimerList(String program, String[] timerIndexes, String timer) {
		timerListComboBox.removeValueSessionValues();
		// need to remove the previous program timeres
		super.releaseComboBoxOptions(timerListComboBox);
		
		for(int i = 0; i < timerIndexes.length;i++) {
			String index = timerIndexes[i];

			WOption timerOption = new WOption(startIndex + 200 + Integer.parseInt(index), webInstanceId);
			 timerListComboBox.addOption(timerOption);
			 WebAppActivator.notifyChannel();
			 ((WComponent)timerOption).setCssClass("option");
			 ((WResource)timerOption).setResourceType(resourceType);
			 ((WResource)timerOption).setArgs(new String[] { index + "" });
			 ((WSelect)timerOption).setText("$timer_list_option");

			 try {
				 ((WInput)timerOption).setValue(index);
			 } catch (ValidationException e) {;}
			 WebAppActivator.notifyChannel();
		}
		try {
			((WInput)timerListComboBox).setValue(timer);
		} catch (ValidationException e) {;}
		
	}
	/**
	 * Timer names live in the program's NAMES node as $TIMER_NAME<t>, e.g. $TIMER_NAME2 under
	 * NAMES/PROGRAM1, not in the timer node itself.
	 */
	private void updateTimerNameLabel(String program, String timer) {
		((WInput)timerNameTextField).removeValueSessionValues();
		
		String property = "$TIMER_NAME" + timer;
		programNamesTree[2] = "PROGRAM" + program;
		
		String value = getConfigStringValue(programNamesTree, property, null);
		
		String resourceKey = "NAMES.PROGRAM" + program + ".$TIMER_NAME" + timer;
		String defaultResouceKey = "Default.Timer.Name";
		String defaultText = "<Text>";

		initComponentLocaleValue(
				timerNameTextField, 
				property, 
				value, 
				CP_TPRG, 
				resourceKey, 
				defaultResouceKey, 
				defaultText
			);
	}
	private void setTimerNameLabel(String program, String timer, String value) {
		String property = "$TIMER_NAME" + timer;
		String defaultValue = "";
		
		programNamesTree[2] = "PROGRAM" + program;
		
		setConfigProperty(programNamesTree, property, value, defaultValue);
	}
	/**
	 * A missing $ENABLED counts as enabled.
	 */
	private void updateTimerEnabled(ConfigNode timerNode) {
		((WSelect)timerEnabledCheckBox).removeSelectedSessionValues();
		
		String property = "$ENABLED";
		Boolean defaultValue = Boolean.TRUE; 
		
		boolean timerEnabled = getBoolean(timerNode, property, defaultValue);
	
		((WSelect)timerEnabledCheckBox).setSelected(timerEnabled);
	}
	/**
	 * "true" equals the default and removes $ENABLED; any other value is stored converted to the
	 * type of the Boolean default.
	 */
	private void setTimerEnabled(String program, String timer, String value) {
		String property = "$ENABLED";
		Boolean defaultValue = Boolean.TRUE; 
		
		// The tree index that describe uniquely the timer node
		timerTree[5] = "WP" + program + "_T" + timer;
		
		setConfigProperty(timerTree, property, value, defaultValue);
		
	}
	/**
	 * An absent start time shows an empty field; a stored one is shown padded through formatTime,
	 * which expects H:M.
	 */
	private void updateTimerStartTime(ConfigNode timerNode) {
		((WInput)startTimeTextField).removeValueSessionValues();
		
		String property = "$START_TIME"; 
		String defaultValue = ""; 
		
		String startTime = getString(timerNode, property, defaultValue);
		
		try {
			((WInput)startTimeTextField).setValue(startTime.equals("") ? startTime : formatTime(startTime));
		} catch (ValidationException e) {;}
		
	}
	/**
	 * Receives the already padded time; an empty string would remove the property.
	 */
	private void setTimerStartTime(String program, String timer, String value) {
		String property = "$START_TIME"; 
		String defaultValue = "";
		
		// The tree index that describe uniquely the timer node
		timerTree[5] = "WP" + program + "_T" + timer; 

		setConfigProperty(timerTree, property, value, defaultValue);
				
	}
	/**
	 * $SKIP_DAYS lists the days a timer does not run, e.g. "saturday,sunday"; a box is ticked when
	 * its day name does not occur in that list, so here Monday to Friday are ticked. An absent
	 * property ticks all seven.
	 */
	private void updateTimerActiveDays(ConfigNode timerNode) {
		
		String property = "$SKIP_DAYS";
		String defaultValue = "";
		
		String skipDays = getString(timerNode, property, defaultValue).toLowerCase();
		
		for(int i = 0; i < daysOfWeekComponents.length;i++) {
			((WSelect)daysOfWeekComponents[i]).removeSelectedSessionValues();
			
			((WSelect)daysOfWeekComponents[i]).setSelected( skipDays.indexOf( daysOfWeek[i] ) == -1 );
		}
	}
	/**
	 * Rebuilds $SKIP_DAYS from the form: each box whose form value is "false" adds its day name,
	 * comma-separated in Monday-to-Sunday order. With all boxes ticked the list is empty, equals
	 * the default, and the property is removed.
	 */
	private void setTimerActiveDays(String program, String timer, String sessionId) {
		
		String property = "$SKIP_DAYS";
		String defaultValue = "";
		
		StringBuffer sb = new StringBuffer(defaultValue); 
		String enabled = "";
		byte skipDaysSize = 0;
		
		for(int i = 0; i < daysOfWeekComponents.length;i++) {
			enabled = getFormValue(daysOfWeekComponents[i], sessionId);
			
			if( "false".equals(enabled) ) {
				if(skipDaysSize > 0) {
					sb.append(",");
				}
				sb.append(daysOfWeek[i]);
				skipDaysSize++;
			}
		}
		
		// The tree index that describe uniquely the timer node
		timerTree[5] = "WP" + program + "_T" + timer;

		setConfigProperty(timerTree, property, sb.toString(), defaultValue);
		
	}
	/**
	 * Shows $IS_ASTRO (default false). For a non-astronomical timer it writes $IS_LIMITED false,
	 * drops $NOT_BEFORE and $NOT_AFTER directly on the node and clears and disables the lock box
	 * and both time fields; otherwise it enables the lock box and lets updateTimerLockFunction
	 * handle the rest.
	 */
	private void updateTimerAstro(ConfigNode timerNode) {
		((WSelect)astroCheckBox).removeSelectedSessionValues();
		
		String property = "$IS_ASTRO";
		Boolean defaultValue = Boolean.FALSE; 
		
		boolean astro = getBoolean(timerNode, property, defaultValue);
		
		( (WSelect)astroCheckBox).setSelected(astro );
		
		if( !astro ) {
			// the lock function settings apply only
			// to astronomical timers
			timerNode.setProperty("$IS_LIMITED", Boolean.FALSE);
			timerNode.removeProperty("$NOT_BEFORE");
			timerNode.removeProperty("$NOT_AFTER");
			
			((WSelect)lockCheckBox).removeSelectedSessionValues();
			((WSelect)lockCheckBox).setSelected(false);
			
			((WInput)notBeforeTextField).removeValueSessionValues();
			try {
				((WInput)notBeforeTextField).setValue("");
			} catch (ValidationException ve){}
			
			((WInput)notAfterTextField).removeValueSessionValues();
			try {
				((WInput)notAfterTextField).setValue("");
			} catch (ValidationException ve){}
			WebAppActivator.notifyChannel();
			
			setEnabled(lockCheckBox, false);
			setEnabled(notBeforeTextField, false);
			setEnabled(notAfterTextField, false);
			
			WebAppActivator.notifyChannel();
			
		} else {
			setEnabled(lockCheckBox, true);
			WebAppActivator.notifyChannel();
			
			updateTimerLockFunction(timerNode);
		}
	}
	/**
	 * Uses setConfigProperty0, so a value equal to the default false is still written rather than
	 * removed.
	 */
	private void setTimerAstroFunction(String program, String timer, String value) {
		String property = "$IS_ASTRO";
		Boolean defaultValue = Boolean.FALSE; 
		
		// The tree index that describe uniquely the timer node
		timerTree[5] = "WP" + program + "_T" + timer; 

		setConfigProperty0(timerTree, property, value, defaultValue);
		
	}
	/**
	 * When $IS_LIMITED is false or absent, both bounds are removed and their fields cleared and
	 * disabled; when true, the fields are enabled and filled, which seeds each missing bound with
	 * 12:00 in the node.
	 */
	private void updateTimerLockFunction(ConfigNode timerNode) {
		
		((WSelect)lockCheckBox).removeSelectedSessionValues();
		
		String property = "$IS_LIMITED";
		Boolean defaultValue = Boolean.FALSE;
		
		boolean lock = getBoolean(timerNode, property, defaultValue); 
		((WSelect)lockCheckBox).setSelected(lock );
		
		if(!lock) {
			// the not before/not after settings apply only
			// when the lock is enabled
			timerNode.removeProperty("$NOT_BEFORE");
			timerNode.removeProperty("$NOT_AFTER");
			
			((WInput)notBeforeTextField).removeValueSessionValues();
			try {
				((WInput)notBeforeTextField).setValue("");
			} catch (ValidationException ve){}
			((WInput)notAfterTextField).removeValueSessionValues();
			try {
				((WInput)notAfterTextField).setValue("");
			} catch (ValidationException ve){}
			WebAppActivator.notifyChannel();
			
			setEnabled(notBeforeTextField, false);
			setEnabled(notAfterTextField, false);
			WebAppActivator.notifyChannel();
			
		} else {
			setEnabled(notBeforeTextField, true);
			setEnabled(notAfterTextField, true);
			WebAppActivator.notifyChannel();
			
			updateTimerNotBefore(timerNode);
			updateTimerNotAfter(timerNode);
		}
		
	}
	/**
	 * Stored unconditionally, like $IS_ASTRO.
	 */
	private void setTimerLockFunction(String program, String timer, String value) {
		
		String property = "$IS_LIMITED";
		Boolean defaultValue = Boolean.FALSE;
		
		timerTree[5] = "WP" + program + "_T" + timer;
		
		setConfigProperty0(timerTree, property, value, defaultValue);
	}
	/**
	 * Reading has a side effect: an absent or empty $NOT_BEFORE is written as "12:00" into the
	 * timer node before the field shows it, so turning the lock on always leaves a bound set.
	 */
	private void updateTimerNotBefore(ConfigNode timerNode) {
		((WInput)notBeforeTextField).removeValueSessionValues();
		
		String property = "$NOT_BEFORE"; 
		String defaultValue = "12:00";
		
		String notBefore = getString(timerNode, property, "");
		if( notBefore.equals("") ) {
			notBefore = defaultValue;
			timerNode.setProperty(property, notBefore);
		}
		
		try {
			((WInput)notBeforeTextField).setValue( formatTime(notBefore) );
		} catch (ValidationException e) {;}
	}
	/**
	 * Stores the padded time; an empty value would remove the property.
	 */
	private void setTimerNotBefore(String program, String timer, String value) {
		String property = "$NOT_BEFORE"; 
		String defaultValue = "";
		
		timerTree[5] = "WP" + program + "_T" + timer;
		
		setConfigProperty(timerTree, property, value, defaultValue);
	}
	/**
	 * Same as updateTimerNotBefore for $NOT_AFTER, including writing 12:00 when the bound is
	 * absent.
	 */
	private void updateTimerNotAfter(ConfigNode timerNode) {
		((WInput)notAfterTextField).removeValueSessionValues();
		
		String property = "$NOT_AFTER"; 
		String defaultValue = "12:00";

		String notAfter = getString(timerNode, property, "");
		if( notAfter.equals("") ) {
			notAfter = defaultValue;
			timerNode.setProperty(property, notAfter);
		}
		
		try {
			((WInput)notAfterTextField).setValue( formatTime(notAfter) );
		} catch (ValidationException e) {;}
		
	}
	private void setTimerNotAfter(String program, String timer, String value) {
		String property =  "$NOT_AFTER"; 
		String defaultValue = "";
		
		timerTree[5] = "WP" + program + "_T" + timer;
		
		setConfigProperty(timerTree, property, value, defaultValue);
		
	}
	private void updateTimerValidityIntervals(ConfigNode timerNode) {
		
		updateTimerValidityIntervalsValues(timerNode);
	}
	/**
	 * Prepares the edit dialog for one special day: clears the three inputs, puts the index in the
	 * hidden interval field, fills the name from $SPECIAL_DAY<n> under NAMES and the raw value
	 * from $SPECIAL_DAY<n> under SPECIAL_DAYS, then sends a script that passes the value to the
	 * page's initSpecialDays.
	 */
	private void updateSpecialDaysDialog(String specialDay, HttpSession session) {
		
		((WInput)vi_Interval).removeValueSessionValues();
		((WInput)vi_Name).removeValueSessionValues();
		((WInput)vi_Value).removeValueSessionValues();
		
		// Session values are dropped and the inputs blanked first so nothing from a previously
		// edited day stays in the dialog.
		try {
			((WInput)vi_Interval).setValue("");
			((WInput)vi_Name).setValue("");
			((WInput)vi_Value).setValue("");
		} catch (Exception e) {;}
		
		try {
			((WInput)vi_Interval).setValue(specialDay);
		} catch (ValidationException ve) {;}
		
		// ***************** SP NAME **********************************
		String property = "$SPECIAL_DAY" + specialDay;
		String value = getConfigStringValue(namesTree, property, null);
		
		String resourceKey = "NAMES.$SPECIAL_DAY" + specialDay;
		String defaultResouceKey = "Default.Special.Day";
		String defaultText = "<Special day>";
		
		initComponentLocaleValue(
				vi_Name, 
				property, 
				value, 
				CP_TPRG, 
				resourceKey, 
				defaultResouceKey, 
				defaultText
			);
		
		// ***************** SP VALUE **********************************
		String specialDayProperty = "$SPECIAL_DAY" + specialDay;
		String defaultSpecialDayValue = "";
		String specialDaysValue = getConfigStringValue(
				specialDaysTree, 
				specialDayProperty,
				defaultSpecialDayValue
			);
		
		try {
			((WInput)vi_Value).setValue(specialDaysValue);
		} catch (ValidationException e) {;}
		
		// ***************** INIT CALENDAR *****************************
		if (Logger.isDebugOn()) {
			System.out.println("Update special days dialog : '" + specialDaysValue + "'");
		}
		WebAppActivator.notifyChannel();

		// escape the value for the JavaScript string literal
		String jsValue = specialDaysValue;
		if( jsValue != null ) {
			// Backslashes are doubled first so the ones added before quotes are not doubled again;
			// quotes are escaped to stay inside the string literal, and < is written as its
			// Unicode escape so the value cannot close the script element.
			jsValue = jsValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
		}
		String initCalendarJS = "<script>top.main.content.initSpecialDays(\"" + jsValue + "\");</script>";
		SessionHandler.sendToChannel(initCalendarJS);
	}
	/**
	 * Sets the radios of each of the eight rows from $SPECIAL_DAYS, e.g. "0,1,0,0,2,0,0,0" selects
	 * value 1 in row 1, value 2 in row 4 and value 0 elsewhere. An entry other than 0, 1 or 2
	 * leaves its row with no selection.
	 */
	private void updateTimerValidityIntervalsValues(ConfigNode timerNode) {
		
		String property = "$SPECIAL_DAYS";
		String defaultValue = "0,0,0,0,0,0,0,0";

		String specialDays = getString(timerNode, property, defaultValue);
		
		StringTokenizer st = new StringTokenizer(specialDays, ",");
		// Only an exact count of eight entries is applied, which also guarantees that every lookup
		// below finds a row 0 to 7; otherwise the radios keep their state.
		if( st.countTokens() != 8 ) {
			System.out.println("\r\nINVALID SPECIAL DAYS property: " + specialDays);
			return;
		}
		
		String value = null;
		int validityInterval = 0;
		WRadio vi_1_Radio = null;
		WRadio vi_2_Radio = null;
		WRadio vi_0_Radio = null;
		
		WComponent[] viComponentsArray = null;
		while( st.hasMoreTokens() ) {
			value = st.nextToken().trim();
			
			viComponentsArray = (WComponent[])viComponents.get(new Integer(validityInterval));
			
			 vi_0_Radio = (WRadio)viComponentsArray[1];
			((WSelect)vi_0_Radio).removeSelectedSessionValues();

			 vi_1_Radio = (WRadio)viComponentsArray[2];
			((WSelect)vi_1_Radio).removeSelectedSessionValues();

			 vi_2_Radio = (WRadio)viComponentsArray[3];
			((WSelect)vi_2_Radio).removeSelectedSessionValues();
			
			if( value.equals("0") ) {
				((WSelect)vi_0_Radio).setSelected(true);
			
			} else if( value.equals("1") ) {
				((WSelect)vi_1_Radio).setSelected(true);
				
			} else if( value.equals("2") ) {
				((WSelect)vi_2_Radio).setSelected(true);
			}
			validityInterval++;
		}
	}
	/**
	 * Replaces entry n of the comma list and writes it back: with the default "0,0,0,0,0,0,0,0",
	 * row 2 and value "1" give "0,0,1,0,0,0,0,0". A comma follows only the first seven entries,
	 * and a result equal to the default removes the property.
	 */
	private void setTimerValidityIntervals(
			String program, 
			String timer, 
			int currentValidityInteval, 
			String value
		) {
		String property = "$SPECIAL_DAYS";
		String defaultValue = "0,0,0,0,0,0,0,0";
		
		timerTree[5] = "WP" + program + "_T" + timer;
		
		// Read directly from the working copy, so the timer node must already exist.
		String specialDays = getString(getConfigNode(timerTree, false), property, defaultValue);
		
		StringBuffer newSpecialdDays = new StringBuffer(); 
		StringTokenizer st = new StringTokenizer(specialDays, ",");
		int validityInterval = 0;
		String viValue = null;
		while( st.hasMoreTokens() ) {
			 viValue = st.nextToken().trim();
			 
			 if( validityInterval != currentValidityInteval) {
				 newSpecialdDays.append( viValue );
			 } else {
				newSpecialdDays.append(value);
			}
			 if( validityInterval < 7) {
				 newSpecialdDays.append(",");
			 }
			 validityInterval++;
		}
		
		setConfigProperty(timerTree, property, newSpecialdDays.toString(), defaultValue);
	}
	/**
	 * Compares the submitted name with the value getConfigLocaleProperty resolves from the same
	 * keys that filled the field, and writes only when they differ, so an untouched dialog does
	 * not store the default text as a name. An empty name removes the property.
	 */
	private void setSpecialDayName(int specialDay, String sessionId) {
		String value = getFormValue(vi_Name, sessionId);
		
		String property = "$SPECIAL_DAY" + specialDay;
		String resourceKey = "NAMES.$SPECIAL_DAY" + specialDay;
		String defaultResouceKey = "Default.Special.Day";
		String defaultText = "<Special day>";
		
		String currentValue = getConfigLocaleProperty(
				namesTree,
				property,
				CP_TPRG,
				resourceKey,
				defaultResouceKey,
				defaultText
			);
		String defaultValue = "";
		
		if(currentValue.equals(value)) {
			return; // no need to update the property
		}
		setConfigProperty(namesTree, property, value, defaultValue);
	}
	/**
	 * Stores the hidden dialog value under $SPECIAL_DAY<n> in SPECIAL_DAYS through
	 * setConfigProperty0, so the path is created if needed and an empty value is still written.
	 * The raw form array is read only for the debug output.
	 */
	private void setSpecialDayValue(int specialDay, String sessionId) {
		String[] spValues = ((WForm)vi_Form).getInputValue("SP_VALUE");
		
		if (Logger.isDebugOn()) {
			System.out.println("Special days form value: '" + spValues[0] + "'");
		}
		
		String value = getFormValue(vi_Value, sessionId);
		
		String property = "$SPECIAL_DAY" + specialDay;
		String defaultValue = "";
		
		setConfigProperty0(specialDaysTree, property, value, defaultValue);
	}
	
	/**
	 * Resolves a path in the working copy, not in the submitted configuration. Element 0 is
	 * treated as copyRootNode itself, so the walk starts at element 1, and a null or one-element
	 * path returns the root. A missing node ends the walk with null, or with createIfNeeded is
	 * created under its parent with the path's name.
	 */
	protected ConfigNode getConfigNode(String[] tree, boolean createIfNeeded) {
		if( tree == null || tree.length < 2 ) {
			return copyRootNode;
		}
		ConfigNode config = copyRootNode;
		ConfigNode child = null;

		for(int i = 1; i < tree.length; i++) {
			child = config.getChild(tree[i]);

			if( child != null ) {
				config = child;
			} else {
				if( !createIfNeeded ) {
					return null;
				}
				child = new ConfigNode();
				child.setName(tree[i]);
				config.addChild(child);
				config = child;
			}
		}
		return config;
	}

	/**
	 * Falls back to defaultValue only when the property is absent.
	 */
	private Object getObject(ConfigNode configNode, String property, Object defaultValue) {
		Object pv = configNode.getProperty(property);
		if(pv == null) {
			pv = defaultValue;
		}
		return pv;
	}
	private String getString(ConfigNode configNode, String property, String defaultValue) {
		Object value = getObject(configNode, property, defaultValue);
		// Null only when both the property and the default are null.
		return  value != null ?  value.toString() : null; 
	}
	/**
	 * The stored value, or the default, must be a Boolean for the cast and unboxing to succeed.
	 */
	private boolean getBoolean(ConfigNode configNode, String property, Boolean defaultValue) {
		return (Boolean)getObject(configNode, property, defaultValue);
	}
	/**
	 * Keeps defaults out of the configuration: a non-null value whose text differs from the
	 * default's text is stored through setConfigProperty0, while null or a value equal to the
	 * default removes the property from the node if the node exists. E.g. with default
	 * Boolean.TRUE, "true" removes $ENABLED and "false" stores it. Exceptions are printed, not
	 * thrown.
	 */
	private void setConfigProperty(String[] tree, String property, String valueStr, Object defaultValue) {
		try {
			if( valueStr != null && !valueStr.equals(defaultValue.toString()) ) {
				
				setConfigProperty0(tree, property, valueStr, defaultValue);
				
			} else {
				if (Logger.isDebugOn()) {
					System.out.println("[WebApp] [" + appType + "]" + " REMOVE " + property + " path=" + ConfigUtils.treeToPath(tree));
				}
				ConfigNode configNode = getConfigNode(tree, false);

				// remove the property that has the default value
				if( configNode != null ) {
					configNode.removeProperty(property);
				} 
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Creates any missing nodes on the path, converts the text to the type ConfigUtils reports for
	 * defaultValue and sets it on the node; a null text is replaced by the default's text.
	 */
	private void setConfigProperty0(String[] tree, String property, String valueStr, Object defaultValue) {
		ConfigNode configNode = getConfigNode(tree, true);

		String objectType = 
			ConfigUtils.getPropertyTypeAsString(defaultValue);

		if(valueStr == null) {
			valueStr = defaultValue.toString();
		}
		
		Object value = ConfigUtils.createPropertyValue(
			valueStr,
			objectType
		);
		if (Logger.isDebugOn()) {
			System.out.println("[WebApp] [" + appType + "]" + " SET " + property + "=" + value + " ;" + value.getClass().getName() +  " path=" + ConfigUtils.treeToPath(tree));
		}
		configNode.setProperty(property, value);
	}

	/**
	 * Accepts only H:M with integer hours 0 to 23 and minutes 0 to 59, e.g. "7:05" and "23:59"
	 * pass while "24:00", "12" and "12:" fail. On failure the input's session value is dropped so
	 * the field falls back to its default, and callers skip storing.
	 */
	protected boolean isValidTime(WInput input, String value, String sessionId) {
		boolean valid = true;
		 int index = value.indexOf(":");

		if( index > -1 ) { // the minutes are present
			try {
				 int hours = Integer.parseInt(value.substring(0, index));
				 int minutes = Integer.parseInt(value.substring(index + 1, value.length()));

				 if( hours < 0 || hours > 23 ) {
					valid = false;
				 }
				if( minutes < 0 || minutes > 59 ) {
					valid = false;
				}
			} catch (Exception e) {
				valid = false;
			}
		} else {
			valid = false;
		}
		
		if(!valid) {
			if (Logger.isDebugOn()) {
				System.out.println("[WebApp] [" + appType + "]" + " Wrong value for " + input.getName() + "=" + value + ". Set default");
			}
			input.removeValueSessionValues();
			WebAppActivator.notifyChannel();
		}
		return valid;
	}
	/**
	 * Pads both parts to two digits, e.g. "7:5" becomes "07:05". Expects a colon between two
	 * integers, as isValidTime checks; without a colon the substring call throws.
	 */
	protected String formatTime(String value) {
		// pad the hours and minutes to two digits
		 int index = value.indexOf(":");
		 int hoursInt = Integer.parseInt(value.substring(0, index));
		 int minutesInt = Integer.parseInt(value.substring(index + 1, value.length()));
		String hours = (hoursInt < 10) ? ("0" + hoursInt) : (hoursInt + "");
		String minutes =  (minutesInt < 10) ? ("0" + minutesInt) : (minutesInt + "");
		
		return  hours + ":" +minutes;
	}
	
}
