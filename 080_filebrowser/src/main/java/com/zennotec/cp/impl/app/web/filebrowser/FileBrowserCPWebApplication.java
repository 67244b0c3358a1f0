/*
 * Runs a web form with two storage text fields and an editable list of network shares, at most
 * ten, each holding a path, a user name and a password. initComponents builds the components with
 * ids offset from startIndex and listens to the add and remove buttons. updateDependentComponents
 * rebuilds the shared tmpNode tree from the SHARE children under ROOT_PATH, which stateChanged and
 * actionPerformed then edit per session. formSubmitted checks every share before passing the event
 * on, and handleSubmit writes the tmpNode shares back, so tmpNode must exist before any of these
 * handlers run.
 */
package com.zennotec.cp.impl.app.web.filebrowser;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.StringTokenizer;

import org.welnetra.services.wgui.WButton;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * File browser CP web application.
 */
public class FileBrowserCPWebApplication extends BaseWebApplication implements ActionListener
{
	// components
    /** USB storage text field.             **/
	private WTextField  storageUSBTextField;         
	/** SD storage text field.              **/
    private WTextField  storageSDTextField; 
    /** Share name combo box.               **/
    private WComboBox   shareListComboBox;
    /** Add button.                         **/
	private WButton 	addButton;
    /** Remove button.                      **/
	private WButton 	removeButton;
	/** Share name text field.              **/
	private WTextField	netShareNameTextField;
	/** Share path text field.              **/
	private WTextField	netSharePathTextField;
	/** Share username text field.          **/
	private WTextField	netShareUserTextField;
	/** Share password text field.          **/
	private WTextField	netSharePwdTextField;
	/** Sub node input components.          **/
	private WInput[]    subNodeComponents;
	
	/** Temp configuration node.            **/
	private ConfigNode tmpNode;
	
	/** Share minimum index.                **/
	private int min = 1;
	/** Share maximum index.                **/
	private int max = 10;
	/** Share node name prefix.             **/
	public static final String SHARE = "SHARE";
	/** Share name.                         **/
	public static final String SHARE_NAME = "NET_SHARE_NAME";
	
	/**
	 * @see com.zennotec.cp.app.web.BaseWebApplication#initComponents(java.lang.String, java.lang.String)
	 */
	public void initComponents(String appType, String webInstanceId)
    {
    	// One WebProperty variable is reused, each registration returning the property whose flags
    	// are set right after it.
    	WebProperty webProp = null;
        
    	// STORAGE_USB
        storageUSBTextField = new WTextField(startIndex+1, webInstanceId);
        // Each storage field starts empty; updateDependentComponents shows a default label in it
        // when no value is configured.
        webProp = initTextComponent("STORAGE_USB", "", storageUSBTextField);
        webProp.setLocaleProperty(true);

        // STORAGE_SD
        storageSDTextField = new WTextField(startIndex+2, webInstanceId);
        webProp = initTextComponent("STORAGE_SD", "", storageSDTextField);
        webProp.setLocaleProperty(true);

        // Share name list
        shareListComboBox = new WComboBox(startIndex+3, webInstanceId);
		shareListComboBox.setAutoUpdate(true);
        // The list and the four share fields are flagged setRealProperty(false), unlike the
        // storage fields; their edits go into tmpNode and are written back through handleSubmit.
        webProp = initComponent("LIST", new Byte((byte)1), shareListComboBox);
        webProp.setRealProperty(false);
               
		// NetShareName
		netShareNameTextField = new WTextField(startIndex+4, webInstanceId);
		webProp = initTextComponent(SHARE_NAME, "", netShareNameTextField);
        webProp.setRealProperty(false);
        webProp.setLocaleProperty(true);
        
        // NetSharePath
        netSharePathTextField = new WTextField(startIndex+5, webInstanceId);
        webProp = initTextComponent("NET_SHARE_PATH", "", netSharePathTextField);
        webProp.setRealProperty(false);
        // The path is the only share field that may not be empty, which matches validateSharePath
        // rejecting null and empty values.
        webProp.setAllowEmpty(false);
        
        // NetShareUser
        netShareUserTextField = new WTextField(startIndex+6, webInstanceId);
        webProp = initTextComponent("NET_SHARE_USER", "", netShareUserTextField);
        webProp.setRealProperty(false);
        
        // NetSharePassword
        netSharePwdTextField = new WTextField(startIndex+7, webInstanceId, true);
        webProp = initTextComponent("NET_SHARE_PWD", "", netSharePwdTextField);
        webProp.setRealProperty(false);
        
        // add button
		addButton = new LWButton(startIndex+95, webInstanceId);
		addButton.setResourceType(resourceType);
		addButton.setText("$add_button_label");
		addButton.addActionListener(this);
		
		// remove button
		removeButton = new LWButton(startIndex+96, webInstanceId);
		removeButton.setResourceType(resourceType);
		removeButton.setText("$remove_button_label");
		removeButton.addActionListener(this);

		// sub node components
		subNodeComponents = new WInput[] {netShareNameTextField, 
										  netSharePathTextField, 
										  netShareUserTextField, 
										  netSharePwdTextField};
		
		// notify the channel
        WebAppActivator.notifyChannel();
    }
	
	/**
	 * @see com.zennotec.cp.app.web.BaseWebApplication#updateDependentComponents()
	 */
	public void updateDependentComponents()
    {
        // A null default means the property is unset; the field then shows the "$use_defaults"
        // resource text, and any failure of setValue is ignored so the rest of the update still
        // runs.
        String STORAGE_USB = getConfigStringValue("STORAGE_USB", null);
        if (STORAGE_USB == null)
        {
            try
            {
                storageUSBTextField.setValue("$use_defaults");
            }
            catch (Exception e)
            {
            }
        }
        String STORAGE_SD = getConfigStringValue("STORAGE_SD", null);
        if (STORAGE_SD == null)
        {
            try
            {
                storageSDTextField.setValue("$use_defaults");
            }
            catch (Exception e)
            {
            }
        }

        // tmpNode is replaced on each call, so it holds a fresh copy of the configured shares
        // numbered from min.
        tmpNode = createTempConfig(ROOT_PATH, SHARE, min);

		// display share name
		initList(startIndex+20, shareListComboBox, min, SHARE, tmpNode);
			
		// select first share name
		if (tmpNode.getChildrenCount() > 0)
		{
			// enable components
			setEnabledSubComponents(subNodeComponents, true, null);
			
			// display properties
			selectListItem(shareListComboBox, SHARE, min + "", tmpNode, subNodeComponents, null);
		}
		else
		{
			// grey out components
			setEnabledSubComponents(subNodeComponents, false, null);
		}    
    }

    /**
	 * @see org.welnetra.services.wgui.event.ChangeListener#stateChanged(org.welnetra.services.wgui.event.ChangeEvent)
	 */
	public void stateChanged(ChangeEvent event)
	{
        // Events from invalid sessions are dropped before the base handler or any tmpNode access.
        if (!SessionHandler.isValidSession(event))
        {
            if (Logger.isDebugOn()) {System.out.println("Event from invalid session. Skip.");}
            return;
        }

        // get change component and session
        WInput cmp = (WInput)(((WebEvent)event).getWComponent());
        String sessionId = ((WebEvent)event).getSessionId();

    	String value = null;

        // The base handler runs first, then the share-specific routing below.
        super.stateChanged(event);      	
        try 
        {
        	// display properties of the selected share
			if (cmp == shareListComboBox)
			{    
				// The list value is the share index, so selecting "2" loads the fields from child
				// "SHARE2" of tmpNode.
				value = event.getValue();

				// update sub component in the selected share
				updateSubComponents(shareListComboBox, tmpNode.getChild(SHARE+value), subNodeComponents, sessionId);
			}
			// update share properties
			else if (isArrayContains(cmp, subNodeComponents))
			{  
			      // An edit to a share field is stored in whichever share this session currently
			      // has selected in the list.
			      String selectedIndex = getFormValue(shareListComboBox, sessionId);
			      updateSubComponentValue(SHARE, selectedIndex, tmpNode, cmp, event.getValue(), sessionId);
			}
        }
        catch (Exception e) 
        {
            WebAppActivator.notifyChannel();
			Logger.error("", e);
		}

		// notify the channel
		WebAppActivator.notifyChannel();
    }

	/**
     * @see org.welnetra.services.wgui.event.ActionListener#actionPerformed(org.welnetra.services.wgui.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event)
    {
        if (!SessionHandler.isValidSession(event))
        {
            if (Logger.isDebugOn()) {System.out.println("Event from invalid session. Skip.");}
            return;
        }
        
        // get change component and session
        super.actionPerformed(event);
        WComponent cmp = ((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();  

        int selectedIndex;
        int currentSize;

        if (Logger.isDebugOn()) {System.out.println("**** ACTION EVENT FROM " + cmp.getComponentId() + " id: " + ((WebEvent)event).getID() + " sId: " + sessionId);}
		try
		{ 
			// add index
			if (cmp == addButton)
			{
				// The new index is one past the current count, assuming shares are numbered
				// contiguously from min: with SHARE1 to SHARE3 present it is 4, and with ten
				// present it is 11, which exceeds max and shows error code 4.
				selectedIndex = min + tmpNode.getChildrenCount();
				if (selectedIndex <= max)
				{
					addListItem(startIndex + 20, shareListComboBox, SHARE, selectedIndex, tmpNode, subNodeComponents, sessionId);
				}
				else
				{
					showErrorMsg((byte) 4);
				}
			}
			// remove selected index
			else if (cmp == removeButton)
			{
				currentSize = tmpNode.getChildrenCount();
				if (currentSize > 0) 
				{
				    // Only the last share can be removed: with three shares, selecting "3" passes
				    // the check below, while selecting "2" shows error code 9.
				    selectedIndex = Integer.parseInt(getFormValue(shareListComboBox, sessionId));
				    if (currentSize == selectedIndex)
				    {
                        // check if the entry is in use
                        if (isInUse(SHARE + selectedIndex))
                        {
                            showErrorMsg((byte) 3);
                        }
                        // check if it is last one 
                        else if (currentSize == 1 && !getConfigBooleanValue("STORAGE_USB_ENABLE", true) && !getConfigBooleanValue("STORAGE_SD_ENABLE", true))
                        {
                            showErrorMsg((byte) 9);
                        }
                        else
                        {
                            removeListItem(shareListComboBox, SHARE, selectedIndex, tmpNode, subNodeComponents, sessionId);
                        }
				    }
				    else
				    {
				        showErrorMsg((byte) 9);
				    }
				}
			}

		}
		catch (Exception e)
		{
		    // Failures are printed, and the channel is still notified afterwards.
		    e.printStackTrace();
		}
		
		// notify the channel
        WebAppActivator.notifyChannel();
    }

	/**
     * @see com.zennotec.cp.app.web.BaseWebApplication#handleSubmit(com.zennotec.cp.sys.config.ConfigNode)
     */
    protected void handleSubmit(ConfigNode node)
    {
    	// Share data comes from tmpNode, whose SHARE-prefixed children are written under
    	// ROOT_PATH.
    	handleSubmitListSubNodes(tmpNode, ROOT_PATH, SHARE);
	}
	
	/**
	 * @see com.zennotec.cp.app.web.BaseWebApplication#releaseComponents()
	 */
	protected void releaseComponents()
	{
		// release resource
		super.releaseComponents();

		// The null checks let this run even when initComponents never created the buttons.
		if (addButton != null) 
		{
		    addButton.release();
		}
		if (removeButton != null) 
		{
		    removeButton.release();
		}
		if (tmpNode != null) 
		{
		    // Dropping tmpNode means the next updateDependentComponents builds a new one.
		    tmpNode = null;
		}
	}
	
	/**
     * @see com.zennotec.cp.app.web.BaseWebApplication#validate(com.zennotec.cp.app.web.WebProperty, java.lang.String, java.lang.String)
     */
	protected String validate(WebProperty webProperty, String value, String sessionId)
	{
		// valid display
		String prop = webProperty.getName();
		// The three share fields get their own rules here; every other property falls through to
		// the base validator.
		if (prop.equals("NET_SHARE_USER"))
		{
			// A valid value is marked valid and returned unchanged.
			if (validateShareUser(value))
			{
				setValidValue("NET_SHARE_USER");
				return value;
			}
			else
			{
				// On rejection the error is shown, and the field's current form value for this
				// session is read back, re-marked invalid if it fails too, pushed into the field
				// and returned, so the rejected input is replaced.
				showErrorMsg(resourceType, "username.error");				
				
				// reset to display last value
				value = getFormValue(netShareUserTextField, sessionId);
				if (!validateShareUser(value)) 
	            {
	                // last value is invalid too, mark it as invalid
	                setInvalidValue("NET_SHARE_USER");
	            }
	            try
	            {
	                netShareUserTextField.setValue(value, sessionId);
	            }
	            catch (ValidationException ve){/*exception unlikely*/}
	            netShareUserTextField.updateValue(sessionId);
					
				return value;
			}
		}
		else if (prop.equals("NET_SHARE_PWD"))
		{
			// Same flow as the user name, applying the password rules.
			if (validateSharePassword(value))
			{
				setValidValue("NET_SHARE_PWD");
				return value;
			}
			else
			{
				showErrorMsg(resourceType, "password.error");

				
				// reset to display last value
				value = getFormValue(netSharePwdTextField, sessionId);
				if (!validateSharePassword(value)) 
                {
                    // last value is invalid too, mark it as invalid
                    setInvalidValue("NET_SHARE_PWD");
                }
                try
                {
                    netSharePwdTextField.setValue(value, sessionId);
                }
                catch (ValidationException ve){/*exception unlikely*/}
                netSharePwdTextField.updateValue(sessionId);

				return value;
			}
		}
		else if (prop.equals("NET_SHARE_PATH"))
		{
			// Same flow as the user name, applying the path rules.
			if (validateSharePath(value))
			{
				setValidValue("NET_SHARE_PATH");
				return value;
			}
			else
			{
				showErrorMsg(resourceType, "path.error");
				
				// reset to display last value
				value = getFormValue(netSharePathTextField, sessionId);
				if (!validateSharePath(value)) 
                {
                    // last value is invalid too, mark it as invalid
                    setInvalidValue("NET_SHARE_PATH");
                }
                try
                {
                    netSharePathTextField.setValue(value, sessionId);
                }
                catch (ValidationException ve){/*exception unlikely*/}
                netSharePathTextField.updateValue(sessionId);				
				return value;
			}
		}
		
		// valid non share
		return super.validate(webProperty, value, sessionId);
	}

	/**
	 * Check if the share is in use.
	 */
	private boolean isInUse(String share)
	{
		// A share counts as in use if its node name, e.g. "SHARE2", equals a player favourite
		// path, the message center or log export path, or a camera's SHARE_NAME; a missing
		// configuration is skipped.
		try 
		{
		    CPConfigurable configuration = null;
	        ConfigNode node = null;
	        String property = null;
	        
			//check the favorite paths of the player
			configuration = WebAppActivator.getCPConfigurable("CP-MP3", -1);
			if (configuration != null)
			{
				node = configuration.getConfig();
				// Checks the keys "$FAVORITE1_PATH" through "$FAVORITE5_PATH".
				for (int i=1; i<6; i++)
				{
					property = (String)node.getProperty("$FAVORITE" + i + "_PATH");
					if (share.equals(property))
					{
						return true;
					}
				}
			}
			
			//check the message center export path
			configuration = WebAppActivator.getCPConfigurable("CP-MSGCNTR", -1);
			if (configuration != null)
			{
				node = configuration.getConfig();
				property = (String)node.getProperty("EXPORT_PATH");
				if (share.equals(property))
				{
					return true;
				}
			}
			
			//check the log export path
			configuration = WebAppActivator.getCPConfigurable("CP-LOG", -1);
			if (configuration != null)
			{
				node = configuration.getConfig();
				property = (String)node.getProperty("EXPORT_PATH");
				if (share.equals(property))
				{
					return true;
				}
			}
			
			//check the camera shares
			configuration = WebAppActivator.getCPConfigurable("CP-CAM", -1);
			if (configuration != null)
			{
				node = configuration.getConfig();
				ConfigNode child;
				// Only children whose names begin with "CAMERA" are checked.
				for (int i=0, n=node.getChildrenCount(); i<n; i++)
				{
					child = node.getChildAt(i);
					if (child != null && child.getName().startsWith("CAMERA"))
					{
						property = (String)child.getProperty("SHARE_NAME");
						if(share.equals(property))
						{
							return true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		    // A lookup failure is logged and the share is reported as not in use.
		    Logger.error(e.getMessage());
		}
		
		return false;
	}
	
    /**
     * @see org.welnetra.services.wgui.event.ActionListener#formSubmitted(org.welnetra.services.wgui.event.ActionEvent)
     */
    public void formSubmitted(ActionEvent event)
    {
        if (!SessionHandler.isValidSession(event))
        {
            if (Logger.isDebugOn()) {System.out.println("Event from invalid session. Skip.");}
            return;
        }
        
        // validate
        boolean validated = true;
        ConfigNode node;
        String nodeName;
        String property = null;
        String stringValue = null;
        try
        {
            // Each SHARE child is checked for path, user and password in that order; the first
            // failure stops the loop with property set to the lower-case key used for the error
            // message.
            for (int i = 0; i < tmpNode.getChildrenCount(); i++)
            {
                node = tmpNode.getChildAt(i);
                nodeName = node.getName();
                if (node != null && nodeName.startsWith(SHARE))
                {
                    // share path
                    property = "NET_SHARE_PATH";
                    stringValue = (String) node.getProperty(property);
                    if (!validateSharePath(stringValue))
                    {
                        validated = false;
                        property = "net_share_path";
                        break;
                    }
                    
                    // share user
                    property = "NET_SHARE_USER";
                    stringValue = (String) node.getProperty(property);
                    if (!validateShareUser(stringValue))
                    {
                        validated = false;
                        property = "net_share_user";
                        break;
                    }
                    
                    // share password
                    property = "NET_SHARE_PWD";
                    stringValue = (String) node.getProperty(property);
                    if (!validateSharePassword(stringValue))
                    {
                        validated = false;
                        property = "net_share_pwd";
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception here leaves validated unchanged, so the submission still goes ahead
            // when no check had failed yet.
            e.printStackTrace();
        }
        
        if (validated)
        {
            super.formSubmitted(event);
        }
        else
        {
            showErrorMsg(resourceType, property, (byte) 1);
            // Rejecting the form clears isSubmit and skips the base submit.
            isSubmit = false;
        }
    }
	
	/**
     * Validates network share path. 
     */
    private boolean validateSharePath(String value)
    {
        // no path
        if (value == null || value.length() == 0) return false;

        // trim spaces
        if (value.trim().length() == 0) return false;
        
        // replace '/' to '\'
        value = value.replace('/', '\\');
        
        // check network share name requirement
        if (!value.startsWith("\\\\")) return false;
        
        // The shortest accepted shape has five characters, e.g. "\\a\b"; "\\a\" has four and
        // fails.
        if (value.length() < 5)
        {
            return false;
        }
        else
        {
            // sub is the text after the leading pair of back slashes; leading or trailing
            // whitespace in it is rejected.
            String sub = value.substring(2, value.length());
            if (sub.length() != sub.trim().length())
            {
                return false;
            }            
            
            // server name
            if (sub.charAt(0) == '\\')
            {
                return false;
            }
            
            // A server with no share part, such as "\\srv", is rejected.
            if (sub.indexOf('\\') == -1)
            {
                return false;
            }
            
            // server, share name folder and sub folders
            StringTokenizer st = new StringTokenizer(sub, "\\");
            String path;
            while (st.hasMoreTokens())
            {
                path = st.nextToken();
                // No server, share or folder name may begin or end with a space, so "\\srv\ music"
                // fails.
                if (path.startsWith(" ") || path.endsWith(" "))
                {
                    return false;
                }
            }
                    
            // characters not allowed in a share path
            char[] notValidChars = new char[] {'\"', ':', '|', '*', '?', '<', '>'};
            // The range check is off, so only the listed characters are refused, e.g. "\\srv\c:"
            // fails on the colon.
            return validateChars(value, false, notValidChars);
        }
    }
    
    /**
     * Validates network share user name. 
     */
    private boolean validateShareUser(String value)
    {
        // no user name is allowed
        if (value == null || value.length() == 0) return true;        
        
        // trim spaces
        if (value.trim().length() == 0) return false;

        char lastChar = value.charAt(value.length()-1);
        if (lastChar == '.') return false;

        // Valid character set:
        //    character codes 32 - 255
        // Characters that cannot be used: 
        //    (”) double quote, (/) forward slash, (\) back slash, ([) open 
        //    bracket, (]) close bracket,   (:) colon, (;) semi-colon, (|) line, 
        //    (=) equal sign, (,) comma, (+) plus sign, (*) asterisk, (?) question 
        //    mark, (<) open angle bracket, (>) close angle bracket
        char[] notValidChars = new char[] {'\"', '/', '\\', '[', ']', ':', ';', '|', '=', ',', '+', '*', '?', '<', '>'};
        // With the range check on, "müller" passes since ü is 0xFC, while a character above 0xFF
        // fails.
        return validateChars(value, true, notValidChars);
    }
    
    /**
     * Validates network share password. 
     */
    private boolean validateSharePassword(String value)
    {
        // no password is allowed
        if (value == null || value.length() == 0) return true;
        
        // Valid character set:
        //    character codes 32 - 255
        // Comma cannot be used
        char[] notValidChars = new char[] {','};
        // A password may be empty; otherwise every character must lie in 0x20 to 0xFF and be no
        // comma, so "a,b" and a tab both fail.
        return validateChars(value, true, notValidChars);
    }
    
    /**
     * Validates each character.
     * @param str the value string.
     * @param checkRange true - check range, false - not.
     * @param notValidChars not valid chars.
     * @return true - valid, false invalid.
     */
    private boolean validateChars(String str, boolean checkRange, char[] notValidChars)
    {
        // check each char
        int charCode = 0;
        // Characters are checked left to right and the first bad one ends the check; an empty
        // string returns true.
        for (int i = 0; i < str.length(); i++)
        {
            charCode = (int)(str.charAt(i));
            
            // check the allowed range (20-ff)
            if (checkRange)
            {
                if (charCode < 0x20 || charCode > 0xff)
                {
                    return false;
                }
            }
            
            // not valid chars
            for (int j = 0; j < notValidChars.length; j++)
            {
                if (charCode == (int)(notValidChars[j]))
                {
                    return false;
                }
            }
        }
        return true;
    }
}
