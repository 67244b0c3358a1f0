/*
 * Builds the web page for linking each Miele appliance frame to a device UID, and handles that
 * page's events. The constructor creates the main form with reset and submit buttons, plus a
 * hidden modal link dialog; configurationUpdated then lays out one grid row per MieleWebFrame with
 * a headline label, a UID label, and unlink and link buttons. A link button opens the dialog, asks
 * framesManager to scan for UIDs and fills the combo box; choosing an option copies its value into
 * the UID text field through stateChanged, and submitting the dialog form writes that UID into the
 * in-memory frame. Unlink clears the UID in the same way. Submitting the main form passes the
 * edited frames to framesManager.updateMieleFrames, while reset calls resetMieleFrames; both run
 * with the channel unsubscribed and then reload the page.
 */
package com.zennotec.cp.impl.app.web.miele;

import com.zennotec.cp.app.web.CPWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;

import java.util.Vector;

import org.welnetra.services.wgui.ContainerModel;
import org.welnetra.services.wgui.Dimension;
import org.welnetra.services.wgui.Measure;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WContainer;
import org.welnetra.services.wgui.WDialog;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.ChangeListener;
import org.welnetra.services.wgui.event.FormActionListener;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.lw.LWForm;

/**
 * CP-WEB Application Miele devices.
 */
public class MieleFramesCPWebApplication implements CPWebApplication, FormActionListener, ActionListener, ChangeListener {

	/**
	 * Passed as the first argument of every Logger call in this class; it is public, static and
	 * not final, so changing it affects all instances at once.
	 */
	public static int LOG_LEVEL	= 2;
	
    /** The application type */
    private String appType;

    /** CPWebApplication group */
    private int group;

    /** CPWebApplication alias */
    private String jspAlias;
	
    /** CPWebApplication unique ID */
    private int instanceId;

    /** The resource type for this application */
    private String resourceType = null;

    /** The start index for the GUI components for this application */
    private int startIndex = -1;
    
    /** The full alias string */
    private String fullAlias = null;

    /**
     * The reset button is handled in actionPerformed, while the submit button has no listener and
     * submits the form from browser script instead.
     */
    private LWButton resetButton;
    private LWButton submitButton;

    /**
     * Submissions of this form reach formSubmitted, where an identity comparison against this
     * field selects the configuration-update branch.
     */
    private LWForm form;
    
    /** Reference to the Miele frames manager */
    private MieleFramesManager framesManager = null;
    
    /** Reference to the MieleWebFrame objects that belongs
     * to this MieleFramesWeb */
    private Vector mieleWebFrames = null;
    
    /** Flag to indicate submission in progress */
    private boolean isSubmit = false;
    
    /** The container that holds the Miele frame rows */
    private WContainer container;
    
    /** Link Miele devices modal dialog */
    private WDialog linkDialog;
    
    /**
     * Recognised by identity in formSubmitted; its submission writes the entered UID into the
     * frame whose id is carried in linkDialogMieleID.
     */
    private LWForm linkDialogForm;
    private LWButton linkDialogCancel;
    private LWButton linkDialogSave;
    
    /**
     * Holds the UID to assign. linkMieleFrame fills it with the frame's current UID, and
     * stateChanged overwrites it when a combo option is chosen.
     */
    private WTextField linkDialogUIDTextField;
    /**
     * This hidden field carries the frame instance id from linkMieleFrame to formSubmitted, which
     * parses it back with Integer.parseInt.
     */
    private WTextField linkDialogMieleID;
    private WComboBox linkDialogCombo;
    /**
     * Set by linkMieleFrame to one of the four resource keys below, depending on how the scan
     * ends.
     */
    private WLabel linkDialogScanStatus;
    
    /**
     * These are '$'-prefixed resource keys, like the other label texts here; the found key is also
     * given the number of UIDs found as an argument.
     */
    private static final String SCAN_STATUS_SCANNING_LABEL	= "$scan_status_scanning_label";
    private static final String SCAN_STATUS_FAILED_LABEL	= "$scan_status_failed_label";
    private static final String SCAN_STATUS_OK_FOUND_LABEL	= "$scan_status_ok_found";
    private static final String SCAN_STATUS_OK_NOFOUND_LABEL= "$scan_status_ok_nofound";
    
    /**
     * Creates application to display and link the Miele web frames. 
     */
    public MieleFramesCPWebApplication(MieleFramesManager _framesManager, int _group, String _jspAlias) {
    	
    	// startIndex 63000 is the base for every component id this instance creates; for example,
    	// the container is 63001, the dialog parts are 63010 to 63018, and the reset button,
    	// submit button and form are 63097 to 63099.
    	this.framesManager = _framesManager;
    	this.jspAlias = _jspAlias;
    	this.group = _group;
    	this.appType = "CP-MIELE";
    	this.resourceType = "miele";
    	this.startIndex = 63000;
        this.instanceId = -1;
    	// instanceId is still -1 at this point, so the alias always ends in "?iId=-1". It is
    	// computed once here and then used for channel subscription and as the reload URL.
    	this.fullAlias = WebAppActivator.getFullAlias(_group, _jspAlias) + "?iId=" + instanceId;
        
        if( Logger.isDebugOn() )
    		Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Create MieleFrameWeb");
        
        // If component creation throws, the error is logged and the object is still constructed,
        // holding only the components created before the exception.
        try {
        	initWebComponents();
        } catch(Exception e) {
        	Logger.error(LOG_LEVEL, "[MieleFramesWeb] Failed to init components", e);
        }
    }
        
    public int getGroup() {
        return this.group;
    }
    
    /**
     * Preferred position of this application in the web page.
     */
    public int getPreferedPosition() {
    	return 0;
    }

    public String getAlias() {
        return this.fullAlias;
    }

    public String getApplicationType() {
        return this.appType;
    }
    
    public int getInstanceId() {
    	return this.instanceId;
    }

	/**
	 * Rebuilds the grid for a new list of frames. The vector is stored by reference, so link and
	 * unlink edits, and the later updateMieleFrames call, act on these same MieleWebFrame objects.
	 */
	protected void configurationUpdated(Vector _mieleWebFrames) {
		
		if( Logger.isDebugOn() )
			Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Configuration Updated. Create " + _mieleWebFrames.size() + " Miele containers");

		this.mieleWebFrames = _mieleWebFrames;
		
		// The grid is 455 units wide, with a height given by the default Measure.
		Dimension dim = new Dimension(new Measure(455, 1), new Measure());
		Dimension vDim = new Dimension(new Measure(455, 1), new Measure());
		
		// Each row is 25 units high, and the four columns are 150 + 100 + 100 + 100 = 450 units
		// wide.
		Measure rowMeasure = new Measure(25, 1);
		Measure colMeasure0 = new Measure(150, 1);
		Measure colMeasure1 = new Measure(100, 1);
		Measure colMeasure2 = new Measure(100, 1);
		Measure colMeasure3 = new Measure(100, 1);
		Measure cols[] = new Measure[] { colMeasure0, colMeasure1, colMeasure2, colMeasure3 };
		
		// Builds one row measure per frame; an empty vector gives an empty rows array and a grid
		// with no rows.
		int size = _mieleWebFrames.size();
		Measure rows[] = new Measure[size];
		
		for(int i=0; i<size; i++) {
			rows[i] = rowMeasure;
		}
		
		ContainerModel model = new ContainerModel(dim, vDim, rows, cols);
		// An existing container is reused: its old model is released and its positions reset
		// before the new model is set, so it keeps component id startIndex+1 while its layout is
		// replaced.
		if( this.container != null ) {
			ContainerModel oldModel = this.container.getModel();
			oldModel.release();
			this.container.resetPositions();
			this.container.setModel(model);
		}
		else {
			this.container = new WContainer(startIndex+1, instanceId+"", model);
			this.container.setCssClass("MessageContainer");
			model.setOverflow("hidden");
		}
		this.container.setVisible(true);
		
		int mieleFrameId;
		MieleWebFrame mieleWebFrame = null;
		// Row i uses component ids startIndex+100+i*5+1 to +4; for example, row 2 gets 63111 to
		// 63114.
		for(int i=0; i<_mieleWebFrames.size(); i++) {
			mieleWebFrame = (MieleWebFrame)_mieleWebFrames.elementAt(i);
			mieleFrameId = mieleWebFrame.getInstanceId();
			byte applianceType = mieleWebFrame.getApplianceType();
			String uid = mieleWebFrame.getUid();
			
			// Appliance Label
			WLabel deviceLabel = new WLabel(startIndex + 100 + (i*5) + 1, mieleFrameId+"");
			deviceLabel.setResourceType(appType);
			// The headline key is built from the frame id, so frame 7 gives "$7.HEADLINE_TEXT". It
			// is resolved with appType as resource type, not resourceType.
			deviceLabel.setText("$" + mieleFrameId + ".HEADLINE_TEXT");
			
			// UID Label
			WLabel uidLabel = new WLabel(startIndex + 100 + (i*5) + 2, mieleFrameId+"");
			uidLabel.setResourceType(this.resourceType);
			if( uid != null )
				uidLabel.setText(uid);
			else
				uidLabel.setText("$device_unlinked_label");
			mieleWebFrame.setUIDWebComponent(uidLabel);
			
			// Unlink button
			LWButton unlinkButton = new LWButton(startIndex + 100 + (i*5) + 3);
			// The name encodes the frame id, so frame 12 gives "UNLINK_12"; actionPerformed parses
			// the id back out of this name.
			unlinkButton.setName("UNLINK_" + mieleFrameId);
			unlinkButton.setCssClass("editButton");
			unlinkButton.setDisabledCssClass("editButtonDisabled");
			unlinkButton.setResourceType(this.resourceType);
			unlinkButton.setText("$unlink_button_label");
			unlinkButton.addActionListener(this);
			// A frame without a UID cannot be unlinked, so its button starts disabled.
			if( uid == null )
				unlinkButton.setEnabled(false);
			mieleWebFrame.setUnlinkWebComponent(unlinkButton);
			
			// Link button
			LWButton linkButton = new LWButton(startIndex + 100 + (i*5) + 4);
			linkButton.setName("LINK_" + mieleFrameId);
			linkButton.setCssClass("editButton");
			linkButton.setDisabledCssClass("disabled");
			linkButton.setResourceType(this.resourceType);
			linkButton.setText("$link_button_label");
			linkButton.addActionListener(this);
	
			// Columns 0 to 3 match the four entries of the cols array.
			this.container.addComponent(deviceLabel, i, 0);
			this.container.addComponent(uidLabel, i, 1);
			this.container.addComponent(unlinkButton, i, 2);
			this.container.addComponent(linkButton, i, 3);
		}
		
        WebAppActivator.notifyChannel();
	}

	public void formReset(ActionEvent event) {
		// nothing to do
	}
	
	/**
	 * Handles submissions of both the main form and the link dialog form, telling them apart by
	 * component identity.
	 */
	public void formSubmitted(ActionEvent event) {
		
		// Events from a session that is not valid are dropped before any state or flag is touched.
		if( !SessionHandler.isValidSession(event) ) {
			if(Logger.isDebugOn()) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		
		// Allow only one submission
		if( this.isSubmit )
			return;
		// This flag blocks overlapping submits. It is cleared in the finally block below, so it is
		// also cleared when an exception is thrown.
		this.isSubmit = true;
		try {
		
		String sessionId = event.getSessionId();
		WComponent cmp = event.getWComponent();
		if( cmp == this.form ) {
			if( Logger.isDebugOn() )
				Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Update Miele configuration");
			
			// Unsubscribe event listeners to allow
			// user to update all fields before reloading page
			SessionHandler.unsubscribeChannel(this.getAlias());
			
			// Update Miele configuration and reacreate the page
			this.framesManager.updateMieleFrames(this.mieleWebFrames);
			
			// Resubscribe channel
			SessionHandler.subscribeChannel(this.getAlias());
			
			// Reload page
			reloadPage();
		}
		else if( cmp == this.linkDialogForm ) {
			// Hides the dialog first, then reads the values submitted with it.
			this.linkDialog.setVisible(false);

			String newUID = ((WInput)this.linkDialogUIDTextField).getValue().toString();
			// A hidden id that is not a number throws NumberFormatException. The finally block
			// still clears isSubmit, but notifyChannel is then skipped.
			int mieleFrameId = Integer.parseInt(((WInput)this.linkDialogMieleID).getValue().toString());
			
			if( Logger.isDebugOn() )
				Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Update MieleWebFrame[" + mieleFrameId + "] UID=" + newUID);

			// Update MieleWebFrame
			MieleWebFrame mieleFrame = this.getMieleWebFrame(mieleFrameId);
			// An unknown id is ignored. Only the in-memory frame changes; framesManager sees the
			// change when the main form is later submitted.
			if( mieleFrame != null ) {
				mieleFrame.setUid(newUID);
			}
		}

		} finally {
			this.isSubmit = false;
		}
        // Runs only when no early return happened and no exception was thrown.
        WebAppActivator.notifyChannel();
	}
	
	public void actionPerformed(ActionEvent event) {
		
		if( !SessionHandler.isValidSession(event) ) {
			if(Logger.isDebugOn()) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		
		WComponent cmp = event.getWComponent();
			
		// Mirrors the main-form submit path, except that it restores the configuration through
		// resetMieleFrames instead of applying edits.
		if( cmp == this.resetButton ) {
			if( Logger.isDebugOn() )
				Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Reset Miele configuration");
			
			// Unsubscribe event listeners to allow
			// user to update all fields before reloading page
			SessionHandler.unsubscribeChannel(this.getAlias());
			
			// Reset Miele configuration and reacreate the page
			this.framesManager.resetMieleFrames();
			
			// Resubscribe channel
			SessionHandler.subscribeChannel(this.getAlias());
			
			// Reload page
			reloadPage();
		}
		else if( cmp == this.linkDialogCancel ) {
			this.linkDialog.setVisible(false);
		}
		else if( cmp instanceof LWButton ) {
			LWButton button = (LWButton)cmp;
			String name = button.getName();
			if( name.startsWith("UNLINK_") ) {
				// 7 is the length of "UNLINK_", so "UNLINK_12" yields 12.
				int id = Integer.parseInt(name.substring(7, name.length()));
				unlinkMieleFrame(id);
			}
			else if( name.startsWith("LINK_") ) {
				// 5 is the length of "LINK_", so "LINK_3" yields 3.
				int id = Integer.parseInt(name.substring(5, name.length()));
				linkMieleFrame(id);
			}
		}
		
        WebAppActivator.notifyChannel();
	}
	public int getEventFilter() {
		return 0;
	}

	/**
	 * Keeps the dialog's UID text field in step with user input. Exceptions from setValue are
	 * swallowed, so a failed update leaves the field unchanged.
	 */
	public void stateChanged(ChangeEvent event) {

		WComponent cmp = event.getWComponent();
		String value = event.getValue();
		
		// A combo choice is copied into the text field, with the "-empty-" marker from
		// addUIDEmptyOption turned into an empty string, so choosing it clears the UID.
		if( cmp == this.linkDialogCombo ) {
			// Update Form
			if( value.equals("-empty-") )
				value = "";
			try{
				((WInput)this.linkDialogUIDTextField).setValue(value);
			}catch(Exception e){}
		}
		else if( cmp == this.linkDialogUIDTextField ) {
			try{
				((WInput)this.linkDialogUIDTextField).setValue(value);
			}catch(Exception e){}
		}
        WebAppActivator.notifyChannel();
	}

	/**
	 * Releases all components first, then drops the manager and empties the frames list.
	 */
	protected void destroy() {
		this.releaseWebComponents();
		this.framesManager = null;
		this.mieleWebFrames.clear();
		this.mieleWebFrames = null;
	}
	
	private void initWebComponents() {
		
		// The form is named "myform" and targets "submitFrame"; the submit button's script below
		// refers to it by that name.
		this.form = new LWForm(startIndex + 99, instanceId+"");
		this.form.setName("myform");
		this.form.setTarget("submitFrame");
		this.form.addFormActionListener(this);
		
		this.resetButton = new LWButton(startIndex + 97, instanceId+"");
		this.resetButton.setResourceType(this.resourceType);
		this.resetButton.setText("$reset_button_label");
		this.resetButton.setTabindex("100");
		this.resetButton.addActionListener(this);
		this.form.addInput(this.resetButton);

		this.submitButton = new LWButton(startIndex + 98, instanceId+"");
		this.submitButton.setResourceType(this.resourceType);
		this.submitButton.setText("$submit_button_label");
		// In the browser, the click submits the form named "myform" through script after a 200 ms
		// delay, instead of through an action listener.
		this.submitButton.setOnmouseclick("setTimeout('top.w.main.content.document.myform.submit();', 200);");
		this.submitButton.setTabindex("0");
		this.form.addInput(this.submitButton);
        WebAppActivator.notifyChannel();

        // Configuration dialog
        this.linkDialog = new WDialog(startIndex + 10, instanceId+"");
        // The dialog starts hidden and modal; linkMieleFrame shows it, and cancel or form
        // submission hides it again.
        this.linkDialog.setAutoCenter(true);
        this.linkDialog.setVisible(false);
        this.linkDialog.setModal(true);
        
        this.linkDialogForm = new LWForm(startIndex + 11, instanceId+"");
        this.linkDialogForm.setTarget("submitFrame");
        this.linkDialogForm.addFormActionListener(this);
        
        this.linkDialogCancel = new LWButton(startIndex + 12, instanceId+"");
        this.linkDialogCancel.addActionListener(this);
        
        this.linkDialogSave = new LWButton(startIndex + 13, instanceId+"");
        this.linkDialogSave.setType(2);
        
        this.linkDialogScanStatus = new WLabel(startIndex + 15, instanceId+"");
        
        this.linkDialogUIDTextField = new WTextField(startIndex + 16, instanceId+"");
        this.linkDialogUIDTextField.addChangeListener(this);
        // Both dialog inputs report changes to stateChanged and have auto-update turned off.
        this.linkDialogUIDTextField.setAutoUpdate(false);
        
        this.linkDialogCombo = new WComboBox(startIndex + 17, instanceId+"");
        this.linkDialogCombo.addChangeListener(this);
        this.linkDialogCombo.setAutoUpdate(false);
        
        this.linkDialogMieleID = new WTextField(startIndex + 18, instanceId+"");
        // Hidden from the user; it only carries the frame id through the form submission.
        this.linkDialogMieleID.setVisible(false);
        
        // Add components to form
        this.linkDialogForm.addInput(this.linkDialogCancel);
        this.linkDialogForm.addInput(this.linkDialogSave);
        this.linkDialogForm.addInput(this.linkDialogUIDTextField);
        this.linkDialogForm.addInput(this.linkDialogMieleID);
        
        this.linkDialogForm.addInput(this.linkDialogCombo);
        
        WebAppActivator.notifyChannel();
	}
	
    /**
     * The main-page components are checked for null, but the dialog components are released
     * without a check. The dialog part therefore needs initWebComponents to have completed.
     */
    private void releaseWebComponents() {

    	if( Logger.isDebugOn() )
    		Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Release Miele web components");
    	
        // Stops reset events reaching this object before the button is released.
        if( this.resetButton != null ) {
        	this.resetButton.removeActionListener(this);
            this.resetButton.release();
        }
        if( this.submitButton != null ) {
            this.submitButton.release();
        }
        if( this.form != null ) {
            this.form.release();
        }
        
        if( this.container != null ) {
        	this.container.release();
        }
        
        this.container = null;
        this.resetButton = null;
        this.submitButton = null;
        this.form = null;
        
        // Clear configuration dialog
        this.linkDialog.release();
        this.linkDialogForm.release();
        this.linkDialogCancel.release();
        this.linkDialogSave.release();
        this.linkDialogUIDTextField.release();
        this.linkDialogCombo.release();
        this.linkDialogScanStatus.release();
        this.linkDialogMieleID.release();
        
        this.linkDialog = null;
        this.linkDialogForm = null;
        this.linkDialogCancel = null;
        this.linkDialogSave = null;
        this.linkDialogUIDTextField = null;
        this.linkDialogCombo = null;
        this.linkDialogScanStatus = null;
        this.linkDialogMieleID = null;
    }
    
    /**
     * Sends a script over the channel that points top.main.content at the full alias, for example
     * "...?iId=-1", which makes the browser reload this application.
     */
    protected void reloadPage() {
    	
        String reload = "<script>"+ 
                        "top.main.content.location="+
                        "'"+ getAlias() + "'"+
                        ";"+
                        "</script>";
        
        SessionHandler.sendToChannel(reload);
	}
    
    /**
     * Does a linear search of the current frames and returns the first one with a matching
     * instance id, or null if there is none.
     */
    private MieleWebFrame getMieleWebFrame(int _mieleFrameId) {
    	
		MieleWebFrame mieleWebFrame = null;
		for(int i=0; i<this.mieleWebFrames.size(); i++) {
			mieleWebFrame = (MieleWebFrame)this.mieleWebFrames.elementAt(i);
			if( mieleWebFrame.getInstanceId() == _mieleFrameId ) {
				return mieleWebFrame;
			}
		}
		return null;
    }

    /**
     * Clears the UID of the matching in-memory frame only; an unknown id does nothing.
     */
    private void unlinkMieleFrame(int _mieleFrameId) {
    	
		if( Logger.isDebugOn() )
			Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Unlink MieleWeb[" + _mieleFrameId + "]");
			
		MieleWebFrame mieleFrame = this.getMieleWebFrame(_mieleFrameId);
		if( mieleFrame != null ) {
			mieleFrame.setUid(null);
		}
	}

    /**
     * Prepares and shows the link dialog before scanning, so it appears with the scanning status
     * while scanAvailableUIDs runs, and is updated once the scan ends.
     */
    private void linkMieleFrame(int _mieleFrameId) {
    	
		if( Logger.isDebugOn() )
			Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Link MieleWeb[" + _mieleFrameId + "]");
		
		// Reset Status label
		this.linkDialogScanStatus.setText(SCAN_STATUS_SCANNING_LABEL);
		
		// Release the combo box
		this.releaseComboBoxOptions(this.linkDialogCombo);
		this.linkDialogCombo.setEnabled(false);
		
		MieleWebFrame mieleFrame = this.getMieleWebFrame(_mieleFrameId);
		byte applianceType = mieleFrame.getApplianceType();
		String uid = mieleFrame.getUid();
		
		try {
			((WInput)this.linkDialogMieleID).setValue(_mieleFrameId+"");
		}
		catch(Exception e){}
		
		((WInput)this.linkDialogUIDTextField).removeValueSessionValues();
		// A frame without a UID shows an empty text field.
		if( uid == null )
			uid = "";
		try {
			((WInput)this.linkDialogUIDTextField).setValue(uid);
		}catch(Exception e){}
		
		// Show the modal dialog
		this.linkDialog.setVisible(true);
		WebAppActivator.notifyChannel();
		
		String availableUIDs[] = null;
		
		try {
			if( Logger.isDebugOn() )
				Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Scanning availableUIDs for ApplianceType " + applianceType);
			
			// Scan for available UIDs
			availableUIDs = this.framesManager.scanAvailableUIDs(applianceType);
			
			if( Logger.isDebugOn() )
				Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Found " + availableUIDs.length + " available UIDs");
			
			if( availableUIDs == null )
				this.linkDialogScanStatus.setText(SCAN_STATUS_FAILED_LABEL);
			else {
				// An empty result shows the not-found status. A non-empty result shows the count,
				// enables the combo, and adds the empty option at index 0 followed by each UID at
				// 1 to n; for example, three UIDs get option ids 63700 to 63703.
				if( availableUIDs.length == 0 )
					this.linkDialogScanStatus.setText(SCAN_STATUS_OK_NOFOUND_LABEL);
				else {
					this.linkDialogScanStatus.setText(SCAN_STATUS_OK_FOUND_LABEL);
					this.linkDialogScanStatus.setArgs(new String[] { availableUIDs.length+"" });
					
					// Enable combo box
					this.linkDialogCombo.setEnabled(true);
					
					WebAppActivator.notifyChannel();
					
					// Add empty option
					this.addUIDEmptyOption(0);
					for(int i=0; i<availableUIDs.length; i++) {
						this.addUIDOption(i+1, availableUIDs[i]);
					}
				}
			}
		}
		catch(Exception e) {
			// Any exception during the scan or while filling the combo sets the failed status; the
			// reason is logged only when debug is on.
			this.linkDialogScanStatus.setText(SCAN_STATUS_FAILED_LABEL);
			if( Logger.isDebugOn() )
				Logger.debug(LOG_LEVEL, "[MieleFramesWeb] Scanning FAILED. Reason: " + e.getMessage());
		}
		
		WebAppActivator.notifyChannel();
	}

    /**
     * Removes all options from last to first, notifies the channel, then releases each removed
     * option and resets the combo. A null or empty options array leaves the combo untouched.
     */
    private void releaseComboBoxOptions(WComboBox _comboBox) {
    	
    	WInput options[] = _comboBox.getOptions();
    	if( options != null && options.length > 0 ) {
    		
    		Vector optionsToRelease = new Vector();
    		//Remove all options from combo box. Add to list to release
    		for(int i=options.length; i-->0;) {
    			WInput option = options[i];
    			if( option != null ) {
    				_comboBox.removeOption((WOption)option);
    				optionsToRelease.addElement(option);
    			}
    		}
    		
    		WebAppActivator.notifyChannel();
    		
    		// Release options
    		for(int i=0; i<optionsToRelease.size(); i++) {
    			WInput option = (WInput)optionsToRelease.elementAt(i);
    			option.release();
    		}
    		_comboBox.resetOptions();
    		
    		WebAppActivator.notifyChannel();
    	}
    }
    
    private void addUIDOption(int _index, String _value) {
    	
    	// The option id is startIndex+700+index, so index 1 gives 63701.
    	WOption option = new WOption(startIndex + 700 + _index, this.instanceId+"");
    	this.linkDialogCombo.addOption(option);
        WebAppActivator.notifyChannel();
        
        option.setCssClass("option");
        option.setText(_value);
        try {
        	// The value equals the shown text, so choosing this option makes stateChanged copy the
        	// UID into the text field.
        	option.setValue(_value);
        }catch(Exception e) {
        	e.printStackTrace();
        }
        WebAppActivator.notifyChannel();
    }
    
    private void addUIDEmptyOption(int _index) {
    	
    	// Uses id startIndex+700, the slot before the UID options. Its "-empty-" value is the
    	// marker that stateChanged turns into an empty UID.
    	WOption option = new WOption(startIndex + 700 + 0, this.instanceId+"");
    	this.linkDialogCombo.addOption(option);
        WebAppActivator.notifyChannel();
        
        option.setCssClass("option");
        option.setText("$uid_list_option0_label");
        option.setResourceType(this.resourceType);
        try {
        	option.setValue("-empty-");
        }catch(Exception e) {
        	e.printStackTrace();
        }
        WebAppActivator.notifyChannel();
    }
    
}
