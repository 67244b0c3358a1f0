/*
 * Builds the phone settings form (redial, ring tone and volumes, emergency number, SIP account and
 * a numbered contact list), then checks and submits it. initComponents creates each field with an
 * id offset from startIndex and binds it to a config property. updateDependentComponents then
 * builds the temporary node tmpNode, which the change, button and submit handlers all read and
 * change, so it must run before any of them. Contacts are children named CONTACT plus an index
 * counted up from min; they are added only at the end and removed only from the end, and
 * handleSubmit passes tmpNode to handleSubmitListSubNodes. SIP id, password and registry input
 * goes through the character checks in validate.
 */
package com.zennotec.cp.impl.app.web.phone;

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
 * Web configuration application of the phone: call settings, SIP account and contact list.
 */
public class PhoneCPWebApplication extends BaseWebApplication implements ActionListener
{
	/**
	 * Name prefix of the contact list nodes ("CONTACT" + 1, "CONTACT" + 2 ...).
	 */
	private static final String CONTACT = "CONTACT";

	private WTextField redialCountTextField;
	private WComboBox ringToneComboBox;
	private WTextField ringVolTimeoutTextField;
	private WTextField defaultVolTimeoutTextField;
	private WTextField emergencyNoTimeoutTextField;
	private WTextField sipIdTextField;
	private WTextField sipRegistryTextField;
	private WTextField sipPasswordTextField;
	private WTextField sipExpirationTimeoutTextField;
	private WTextField sipDomainTextField;
	private WComboBox contactListComboBox;
	private WCheckBox activatePinOnTopCheckbox;
	private WCheckBox activateScreenSaverCheckbox;
	private LWButton contactListAddButton;
	private LWButton contactListRemoveButton;
	private WTextField contactTextField;
	private WTextField contactNumberTextField;
	/**
	 * Name and number fields of the selected contact, in that order; passed together to the list
	 * helpers, and used in stateChanged to tell whether a change belongs to a contact entry.
	 */
	private WInput[] subNodeComponents;
	/**
	 * Null until updateDependentComponents runs and again after releaseComponents, so the event
	 * handlers depend on that call order.
	 */
	private ConfigNode tmpNode;
	/**
	 * Contacts are numbered from min to max, so at most 100 entries: adding refuses an index above
	 * 100.
	 */
	private int min = 1;
	private int max = 100;
	/**
	 * This method is used to initialize some components
	 *
	 */
	public void initComponents(String appType, String webInstanceId)
	{
		try
		{
			redialCountTextField = new WTextField(startIndex + 1, webInstanceId);
			redialCountTextField.setTooltip("[0..30]");
			initIntegerComponent( "REDIAL_COUNT", new Byte( (byte) 30 ), 0, 30,
			                      redialCountTextField );
			ringToneComboBox = new WComboBox(startIndex + 2, webInstanceId);
			WebProperty ringToneWeb = new WebProperty("RINGTONE", "");
			// Option ids of the ring tone list start at startIndex + 101, apart from the field ids
			// used here, which stay below +100 except the buttons at +301 and +302.
			initSoundListComboBox(ringToneComboBox, startIndex + 101);
			addComponent(ringToneComboBox, ringToneWeb);

			ringVolTimeoutTextField = new WTextField(startIndex + 3, webInstanceId);
			ringVolTimeoutTextField.setTooltip("[0..100]");
			initIntegerComponent( "RING_VOL", new Byte( (byte) 50 ), 0, 100,
			                      ringVolTimeoutTextField );

			defaultVolTimeoutTextField = new WTextField(startIndex + 4, webInstanceId);
			defaultVolTimeoutTextField.setTooltip("[0..100]");
			initIntegerComponent( "DEFAULT_VOL", new Byte( (byte) 50 ), 0, 100,
			                      defaultVolTimeoutTextField );

			emergencyNoTimeoutTextField = new WTextField(startIndex + 5, webInstanceId);
			initTextComponent("EMERGENCY_NO", "112", emergencyNoTimeoutTextField);

			userLevelComboBox = new WComboBox(startIndex + 6, webInstanceId);
			initUserLevelComboBox(userLevelComboBox, startIndex + 7);

			sipIdTextField = new WTextField(startIndex + 18, webInstanceId);
			initTextComponent("SIP_ID", "", sipIdTextField);

			sipRegistryTextField = new WTextField(startIndex + 16, webInstanceId);
			WebProperty userIdWeb = initComponent("SIP_REGISTRY", "",sipRegistryTextField);
			// Empty registry input is refused for this property; formSubmitted adds that a
			// non-empty registry also needs an id and a password.
			userIdWeb.setAllowEmpty(false);

			sipPasswordTextField = new WTextField(startIndex + 17, webInstanceId, true);
			initComponent("SIP_PASSWORD", "",sipPasswordTextField);

			sipExpirationTimeoutTextField = new WTextField(startIndex + 21, webInstanceId);
			sipExpirationTimeoutTextField.setTooltip( "[30..86400]" );
			initIntegerComponent("SIP_EXPIRATION_TIMEOUT", new Integer(3600),
			                      30, 86400,
			                      sipExpirationTimeoutTextField);
			sipDomainTextField = new WTextField(startIndex + 22, webInstanceId);
			initComponent( "SIP_DOMAIN", "", sipDomainTextField );
			activatePinOnTopCheckbox = new WCheckBox(startIndex + 23, webInstanceId);
			activatePinOnTopCheckbox.setAutoUpdate(true);
			initTextComponent("ACTIVATE_PIN_ON_TOP", Boolean.TRUE, activatePinOnTopCheckbox);

			activateScreenSaverCheckbox = new WCheckBox(startIndex + 24, webInstanceId);
			activateScreenSaverCheckbox.setAutoUpdate(true);
			initTextComponent("ACTIVATE_SCREEN_SAVER", Boolean.FALSE, activateScreenSaverCheckbox);

			contactListComboBox = new WComboBox(startIndex + 40, webInstanceId);
			contactListComboBox.setAutoUpdate(true);
			// Default index 0; the selector, like the name and number fields below, is flagged
			// setRealProperty(false), and contact data is kept in tmpNode until handleSubmit.
			WebProperty contactListWeb = initComponent(CONTACT,
			                                     new Byte((byte) 0), contactListComboBox);
			contactListWeb.setRealProperty(false);

			contactTextField = new WTextField(startIndex + 19,webInstanceId);
			// The name field reuses the CONTACT property name and is marked as a locale property.
			WebProperty contactEntryWeb = initTextComponent(CONTACT,"",contactTextField);
			contactEntryWeb.setLocaleProperty(true);
			contactEntryWeb.setRealProperty(false);
			contactNumberTextField = new WTextField(startIndex + 20,webInstanceId);
			WebProperty contactNumberWeb = initComponent("NUMBER", "", contactNumberTextField);
			contactNumberWeb.setRealProperty(false);
			
			contactListAddButton = new LWButton(startIndex + 301, webInstanceId);
			contactListAddButton.setResourceType(resourceType);
			contactListAddButton.setText("$add_button_label" );
			contactListAddButton.addActionListener(this);
			contactListRemoveButton = new LWButton(startIndex + 302, webInstanceId );
			contactListRemoveButton.setResourceType(resourceType);
			contactListRemoveButton.setText("$remove_button_label");
			contactListRemoveButton.addActionListener(this);
			
			subNodeComponents = new WInput[]{contactTextField,contactNumberTextField};
		}
		catch (ValidationException  e)
		{
			// One try covers all fields, so a ValidationException is only printed and every
			// component after the failing one stays null.
			e.printStackTrace();
		}
	}
	
	/**
	* See com.zennotec.cp.app.web.BaseWebApplication.updateDependentComponents
	*/
	public void updateDependentComponents()
	{
		// Temporary contact list starting at index min; initList fills the selector from it with
		// option ids from startIndex + 41.
		tmpNode = createTempConfig(BaseWebApplication.ROOT_PATH,CONTACT, min);
		//initialize the component with the stored config value
		initList(startIndex + 41, contactListComboBox, min, CONTACT, tmpNode);
		// The entry fields are enabled only when there is at least one contact, and then the first
		// one (index min) is selected.
		if (tmpNode.getChildrenCount() > 0 )
		{
			setEnabledSubComponents(subNodeComponents, true, null);
			selectListItem(contactListComboBox, CONTACT, "" + min,
			                tmpNode, subNodeComponents, null);
		}
		else
		{
			setEnabledSubComponents(subNodeComponents, false, null);
		}
		WebAppActivator.notifyChannel();
	}
	/**
	* See com.zennotec.cp.app.web.BaseWebApplication.stateChanged
	*/
	public void stateChanged(ChangeEvent event)
	{
		if ( !SessionHandler.isValidSession(event) )
		{
			if ( Logger.isDebugOn() )
				System.out.println("Event from invalid session. Skip.");
			return;
		}
		// Session validity is checked before these casts and before the base handler runs.
		WInput cmp = (WInput) ((WebEvent)event).getWComponent();
		String sessionId = ((WebEvent)event).getSessionId();
		super.stateChanged(event);
		try
		{
			if (cmp == contactListComboBox)
			{
				// The selector's value is the contact index, so choosing 3 loads child "CONTACT3"
				// into the entry fields.
				String selectedIndex = event.getValue();
				updateSubComponents(contactListComboBox, tmpNode.getChild(CONTACT + selectedIndex),
				                     subNodeComponents, sessionId);
			}
			else if (isArrayContains(cmp, subNodeComponents))
			{
				// An edit in the name or number field is stored under the contact currently
				// selected in this session's form.
				String selectedIndex = getFormValue(contactListComboBox, sessionId);
				updateSubComponentValue(CONTACT, selectedIndex, tmpNode, cmp, event.getValue(), sessionId);
			}
		}
		catch (Exception e)
		{
			// On failure the channel is notified here and once more below, so twice in total.
			WebAppActivator.notifyChannel();
			Logger.error("", e);
		}
		WebAppActivator.notifyChannel();
	}

	/**
	 * Overwritten. This method validates the input fields just before the configurations are persisted.
	 *
	 * @param event the event that must be referenced
	 */
	public void formSubmitted(ActionEvent event){
		if ( !SessionHandler.isValidSession(event) )
		{
			if ( Logger.isDebugOn() )
				System.out.println("Event from invalid session. Skip.");
			return;
		}
		String sessionId = ((WebEvent)event).getSessionId();
		boolean validated = true;
		// Every contact child needs a NUMBER; the first one without it shows contact.error and
		// ends the loop.
		for(int i=0; i<tmpNode.getChildrenCount(); i++){
			ConfigNode node = tmpNode.getChildAt(i);
			String nodeName = node.getName();
			if(node != null && nodeName.startsWith(CONTACT)){
				String number = (String) node.getProperty("NUMBER");
				if(number == null){
					showErrorMsg(resourceType, "contact.error");
					validated = false;
					break;
				}
			}
		}
		// A registry without both an id and a password blocks submission.
		if(!"".equals(getFormValue(sipRegistryTextField, sessionId)))
		{
			if("".equals(getFormValue(sipIdTextField, sessionId))  ||
				"".equals(getFormValue(sipPasswordTextField, sessionId)))
			{
				validated = false;
				showErrorMsg(resourceType, "reg.define.error");
			}
		}
		// On any failure the base submit is skipped and isSubmit is cleared, so nothing is
		// persisted.
		if(validated)
			super.formSubmitted(event);
		else
			isSubmit = false;
	}

	/**
	 * Handles the add and remove buttons of the contact list.
	 *
	 * @param event the specified {@link ActionEvent}
	 */
	public void actionPerformed(ActionEvent event)
	{
		if ( !SessionHandler.isValidSession(event) )
		{
			if (Logger.isDebugOn())
				System.out.println("Event from invalid session. Skip.");
			return;
		}
		super.actionPerformed(event);
		WComponent cmp = ((WebEvent)event).getWComponent();
		String sessionId = ((WebEvent)event).getSessionId();
		if (Logger.isDebugOn())
		{
			System.out.println("**** ACTION EVENT FROM " + cmp.getComponentId() +
			                     " id: " + ((WebEvent)event).getID() + " sId: " + sessionId);
		}

		if (cmp == contactListAddButton)
		{
			// New index is min plus the current count: with 3 contacts it is 4, with 100 it is
			// 101, which exceeds max and shows error 4.
			int nextIndex = min + tmpNode.getChildrenCount();
			if(nextIndex <= max)
				addListItem(startIndex + 41, contactListComboBox, CONTACT,
				             nextIndex, tmpNode, subNodeComponents, sessionId);
			else
				showErrorMsg((byte) 4);
		}
		else if (cmp == contactListRemoveButton )
		{
			// With 4 contacts only the item with value "4" can be removed; selecting any other
			// shows error 9.
			int currentSize = tmpNode.getChildrenCount();
			if ( currentSize > 0 )
			{
				// only the last entry of the list may be removed
				int selected = Integer.parseInt(getFormValue( contactListComboBox, sessionId));
				if ( currentSize == selected )
					removeListItem(contactListComboBox, CONTACT, selected,
					                tmpNode, subNodeComponents, sessionId);
				else
					showErrorMsg((byte) 9);
			}
		}
		WebAppActivator.notifyChannel();
	}

	/**
	 * Validates the specified value which is made by the specified <code>webPropert</code>. Also, the
	 * specified <code>sessionId</code> string value is used to identify the owner of the event.
	 */
	protected String validate(WebProperty webProperty,String value,String sessionId)
	{
		// Each of the three SIP properties is handled the same way: on bad characters show an
		// error, fall back to the value already in the form, mark the property invalid if that is
		// bad too, and write it back to the field.
		String prop = webProperty.getName();
		if(prop.equals("SIP_ID"))
		{
			if (!validateChars(value, "id"))
			{
				showErrorMsg(resourceType, "id.error");
				value = getFormValue(sipIdTextField,sessionId);
				if(!validateChars(value, "id"))
				 	setInvalidValue("SIP_ID");
				try
				{
					sipIdTextField.setValue(value, sessionId);
				}
				catch(ValidationException ve)
				{}
				sipIdTextField.updateValue(sessionId);
			}
			else
			{
				setValidValue("SIP_ID");
			}
			return value;
		}
		else if(prop.equals("SIP_PASSWORD"))
		{
			if (!validateChars(value, "pass"))
			{
				showErrorMsg(resourceType, "password.error");
				value = getFormValue(sipPasswordTextField,sessionId);
				if(!validateChars(value, "pass"))
				 	setInvalidValue("SIP_PASSWORD");
				try
				{
					sipPasswordTextField.setValue(value, sessionId);
				}
				catch(ValidationException ve)
				{}
				sipPasswordTextField.updateValue(sessionId);
			}
			else
			{
				setValidValue("SIP_PASSWORD");
			}
			return value;
		}
		else if(prop.equals("SIP_REGISTRY"))
		{
			if (!validateChars(value, "reg"))
			{
				showErrorMsg(resourceType, "reg.error");
				value = getFormValue(sipRegistryTextField,sessionId);
				if(!validateChars(value, "reg"))
				 	setInvalidValue("SIP_REGISTRY");
				try
				{
					sipRegistryTextField.setValue(value, sessionId);
				}
				catch(ValidationException ve)
				{}
				sipRegistryTextField.updateValue(sessionId);
			}
			else
			{
				setValidValue("SIP_REGISTRY");
			}
			return value;
		}
		// Every other property goes to the base validation.
		return super.validate(webProperty, value, sessionId);
	}

	/**
	 * Validates the characters which are included in <code>value</code>
	 *
	 * @param value the specified value should be validated
	 * @param type validation type. This could be "id", "pass", "reg"
	 * @return true if the specified value is correct, false otherwise.
	 */
	private boolean validateChars(String value, String type)
	{

		// Any leading or trailing whitespace fails the check.
		if((value != null )&& (value.trim().length() != value.length()))
				return false;

		// For "id" and "pass", only characters 0x20 to 0x7F pass, minus these five, so "user@host"
		// fails on '@'.
		char[] passChars = {';', '/', '?', ':', '@'};
		int charCode = 0;
		for (int i = 0; i < value.length(); i++)
		{
			charCode = value.charAt(i);
			if ("id".equals(type) || "pass".equals(type))
			{
				if ((charCode < 0x20) || (charCode > 0x7F))
					return false;
				for (int j = 0; j < passChars.length; j++)
				{
					if (charCode == passChars[j]) return false;
				}
			}
			else if ("reg".equals(type))
			{
				// For "reg", the checks below leave only '.', digits, '@' and ASCII letters:
				// "ab.cd1" passes, while "host:5060" fails on ':' and "my-host" on '-'.
				if ((charCode < 0x2E) || (charCode > 0x7A) ) //0x2E is .
					return false;
				if ((charCode > 0x39) && (charCode < 0x40))
					return false;
				if ((charCode > 0x5A) && (charCode < 0x61))
					return false;
				if (charCode == 0x2F) //0x2F is /
					return false;
			}
		}
		return true;
	}

	protected void handleSubmit(ConfigNode rootNode){
		// rootNode is not used; only the contact children of tmpNode are handed over, under
		// ROOT_PATH.
		handleSubmitListSubNodes(tmpNode, BaseWebApplication.ROOT_PATH, CONTACT);
	}
	/**
	* See com.zennotec.cp.app.web.BaseWebApplication.releaseComponents
	*/
	protected void releaseComponents()
	{
		super.releaseComponents();
		if(contactListAddButton != null)
			contactListAddButton.release();
		if(contactListRemoveButton != null)
			contactListRemoveButton.release();
		// After release, tmpNode stays null until updateDependentComponents runs again.
		if(tmpNode != null)
			tmpNode = null;
	}

	protected String[] getAdditionalConfigTopic()
	{
		// Adds CP_PIN_CONFIG as one extra config topic for this application.
		return new String[]{BaseWebApplication.CP_PIN_CONFIG};
	}
}
