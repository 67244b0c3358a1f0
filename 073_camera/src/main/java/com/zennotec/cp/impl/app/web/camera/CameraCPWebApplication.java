/*
 * Builds and runs a page that edits a list of up to ten cameras plus three interval settings.
 * initComponents creates every UI component with a fixed id counted from START_COMPONENT_INDEX and
 * binds it to a property through the inherited init helpers. updateDependentComponents rebuilds
 * tmpNode, a working config node whose children are named CAMERA1, CAMERA2 and so on, and fills
 * the camera list from it. stateChanged and actionPerformed edit tmpNode: picking a camera loads
 * its values, editing an input stores into the selected camera, and the buttons append or drop
 * entries. formSubmitted checks each camera before the base submit, and handleSubmit writes
 * tmpNode's children under ROOT_PATH; tmpNode stays null until updateDependentComponents runs, so
 * the event handlers depend on it having run first.
 */
package com.zennotec.cp.impl.app.web.camera;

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
 * Camera Configuration page web application implementation
 *
 */
public class CameraCPWebApplication extends BaseWebApplication implements
		ActionListener {
	/**
	 * Base of this page's component-id block; it equals the startIndex that Activator sets
	 * (11800), so ids built from either value fall in the same range.
	 */
	public static final int START_COMPONENT_INDEX = 11800;

	/**
	 * Each interval or count setting is a pair: a checkbox marked as control checkbox and a text
	 * field marked as control input.
	 */
	private WCheckBox noSnapshotIntvCheckBox;
	private WTextField snapshotIntvTextField;

	private WCheckBox noSnapshotCntCheckBox;
	private WTextField snapshotCntTextField;

	private WCheckBox noThumbnailIntvlCheckBox;
	private WTextField thumbnailIntvlTextField;

	// Camera type options
	private WOption optionCameraType1;
	private WOption optionCameraType2;
	private WOption optionCameraType3;
	private WComboBox camreaTypeComboBox;

	// Camera instance panel components
	private WTextField nameTextField;
	private WTextField addressTextField;
	private WTextField usernameTextField;
	private WTextField passwordTextField;
	private WTextField portTextField;
	private WComboBox shareNameComboBox;
	private WTextField sharePathTextField;

	private WComboBox cameraListComboBox;
	// Camera list buttons
	private LWButton addButton;
	private LWButton removeButton;
	private String webInstanceId;
	
	/**
	 * Per-camera inputs handled as one group: enabled or disabled together, reloaded when another
	 * camera is selected, and matched in stateChanged to route edits into the selected camera
	 * node.
	 */
	private WInput[] subNodeComponents;

	// Camera list configuration related variables
	private ConfigNode tmpNode;
	/**
	 * First camera index; camera n is the child named CAMERA + n.
	 */
	private int min = 1;
	/**
	 * Upper limit for a new index: with ten cameras, nextIndex is 1 + 10 = 11 > 10, so add is
	 * refused.
	 */
	private int max = 10;
	
	/**
	 * Two rows: row 0 is compared in isShareListChanged, and row 1's first entry is the SHARE_NAME
	 * default, so row 1 must not be empty.
	 */
	private String[][] shareList = null;
	
	public static final String CAMERA = "CAMERA";

	@Override
	public void initComponents(String appType, String webInstanceId) {
		super.appType = appType;
		this.webInstanceId = webInstanceId;
		
		// Loaded before the components because the SHARE_NAME default below reads shareList[1][0].
		shareList = getShareList();
		
		try {
			// Configuration panel components
			int componentId = START_COMPONENT_INDEX + 1;

			{
				noSnapshotIntvCheckBox = new WCheckBox(componentId++, webInstanceId);

				// Create web property for snapshot interval check component
				WebProperty property = initComponent("SNAPSHOT_INTVL_INT_CHECK", Boolean.FALSE,
						noSnapshotIntvCheckBox);
				property.setControlCheckBox( true );
				
				snapshotIntvTextField = new WTextField(componentId++, webInstanceId);
				( ( WResource )snapshotIntvTextField ).setTooltip( "[10..86400]" );

				// Create web property for other component
				property = initIntegerComponent("SNAPSHOT_INTVL_INT", new Integer( 60 ), 10, 86400,
						snapshotIntvTextField);
				property.setControlInput( true );
			}

			{
				noSnapshotCntCheckBox = new WCheckBox(componentId++, webInstanceId);

				// Create web property for snapshot count check component
				WebProperty property = initComponent("SNAPSHOT_CNT_INT_CHECK", Boolean.FALSE,
						noSnapshotCntCheckBox);
				property.setControlCheckBox( true );
				
				snapshotCntTextField = new WTextField(componentId++, webInstanceId);
				( ( WResource )snapshotCntTextField ).setTooltip( "[1..8640]" );

				// Create web property for other component
				property = initIntegerComponent("SNAPSHOT_CNT_INT", new Integer( 1440 ), 1, 8640,
						snapshotCntTextField);
				property.setControlInput( true );
			}

			{
				noThumbnailIntvlCheckBox = new WCheckBox(componentId++, webInstanceId);

				// Create web property for thumbnail interval check component
				WebProperty property = initComponent("THUMBNAIL_INTVL_CHECK", Boolean.FALSE,
						noThumbnailIntvlCheckBox);
				property.setControlCheckBox( true );
				
				thumbnailIntvlTextField = new WTextField(componentId++, webInstanceId);
				( ( WResource )thumbnailIntvlTextField ).setTooltip( "[1..60]" );

				// Create web property for other component
				property = initIntegerComponent("THUMBNAIL_INTVL", new Byte( "5" ), 1, 60,
						thumbnailIntvlTextField);
				property.setControlInput( true );
			}

			{
				// Combo box for user level
				userLevelComboBox = new WComboBox(START_COMPONENT_INDEX + 9, webInstanceId);
				initUserLevelComboBox(userLevelComboBox, startIndex + 11);
			}

			// Camera instance panel components
			componentId = START_COMPONENT_INDEX + 40;
			{
				cameraListComboBox = new WComboBox( componentId++, webInstanceId );

				WebProperty property = initComponent("CAMERA_LIST", new Byte( "1" ),
						cameraListComboBox);
				( ( WInput )cameraListComboBox ).setAutoUpdate( true );
				// Do not config this property
				property.setRealProperty( false );
			}

			// Camera label
			componentId = START_COMPONENT_INDEX + 51;
			{
				nameTextField = new WTextField( componentId++, webInstanceId );
				
				// Create web property for name component
				WebProperty property = initTextComponent("NAME", "", nameTextField );
				// Do not config this property
				property.setRealProperty( false );
				property.setLocaleProperty( true );
			}
			{
				camreaTypeComboBox = new WComboBox( componentId++, webInstanceId );

				// Create web property for other component
				WebProperty property = initComponent( "TYPE", new Byte( "1" ), camreaTypeComboBox );
				// Do not config this property
				property.setRealProperty( false );
				property.setRequired( true );
				
				// The three options use fixed ids 11861 to 11863 with values "1" to "3", so the
				// TYPE default of 1 selects the first.
				optionCameraType1 = new WOption( START_COMPONENT_INDEX + 61, webInstanceId );
				( ( WResource )optionCameraType1 ).setResourceType( resourceType );
				( ( WSelect )optionCameraType1 ).setText( "$type1_label" );
				( ( WInput )optionCameraType1 ).setValue( "1" );
				camreaTypeComboBox.addOption( optionCameraType1 );
				
				optionCameraType2 = new WOption( START_COMPONENT_INDEX + 62, webInstanceId );
				( ( WResource )optionCameraType2 ).setResourceType( resourceType );
				( ( WSelect )optionCameraType2 ).setText( "$type2_label" );
				( ( WInput )optionCameraType2 ).setValue( "2" );
				camreaTypeComboBox.addOption( optionCameraType2 );
				
				optionCameraType3 = new WOption( START_COMPONENT_INDEX + 63, webInstanceId );
				( ( WResource )optionCameraType3 ).setResourceType( resourceType );
				( ( WSelect )optionCameraType3 ).setText( "$type3_label" );
				( ( WInput )optionCameraType3 ).setValue( "3" );
				camreaTypeComboBox.addOption( optionCameraType3 );
			}
			{
				addressTextField = new WTextField( componentId++, webInstanceId );
				
				// Create web property for address component
				WebProperty property = initComponent("ADDRESS", "", addressTextField);
				// Do not config this property
				property.setRealProperty( false );
				property.setAllowEmpty( false );
			}
			{
				usernameTextField = new WTextField( componentId++, webInstanceId );

				// Create web property for other component
				WebProperty property = initComponent("$USERNAME", "", usernameTextField );
				// Do not config this property
				property.setRealProperty( false );
			}
			{
				passwordTextField = new WTextField( componentId++, webInstanceId, true );

				// Create web property for other component
				WebProperty property = initComponent("$PASSWORD", "", passwordTextField );
				// Do not config this property
				property.setRealProperty( false );
			}
			{
				portTextField = new WTextField( componentId++, webInstanceId );

				( ( WResource )portTextField ).setTooltip( "[0..65535]" );
				
				// Create web property for other component
				WebProperty property = initIntegerComponent("$PORT", new Integer( 80 ), 0, 65535, portTextField);
				// Do not config this property
				property.setRealProperty( false );
			}

			// Share components
			{
				// Share components sit apart from the per-camera sequence: the name combo uses
				// 11866, its options start at 11870, and the path field uses 11867.
				componentId =  START_COMPONENT_INDEX + 66;
				shareNameComboBox = new WComboBox( componentId, webInstanceId );

				initShareListComboBox( shareList, shareNameComboBox, START_COMPONENT_INDEX +70 );
				
				// Create web property for other component
				WebProperty property = initComponent("SHARE_NAME", shareList[1][0], shareNameComboBox);
				// Do not config this property
				property.setRealProperty( false );
				property.setRequired( true );
			}
			{
				sharePathTextField = new WTextField( START_COMPONENT_INDEX +67 , webInstanceId );

				// Create web property for other component
				WebProperty property = initComponent("SHARE_PATH", "", sharePathTextField );
				// Do not config this property
				property.setRequired( true );
				property.setRealProperty( false );
			}

			// Add and remove button components
			componentId = START_COMPONENT_INDEX + 95;
			{
				addButton = new LWButton(componentId++, webInstanceId);
				( ( WResource )addButton).setResourceType( resourceType );
				( ( WLabel )addButton).setText( "$add_button_label" );
				( ( WCommand )addButton).addActionListener(this);
			}
			{
				removeButton = new LWButton(componentId++, webInstanceId);
				( ( WResource )removeButton).setResourceType( resourceType );
				( ( WLabel )removeButton).setText( "$remove_button_label" );
				( ( WCommand )removeButton).addActionListener(this);
			}
			
			// Any new per-camera input must be added here as well, or it will not be enabled,
			// reloaded or stored per camera.
			subNodeComponents = new WInput[] {
					nameTextField, camreaTypeComboBox, addressTextField, usernameTextField, passwordTextField, 
					portTextField, shareNameComboBox, sharePathTextField
			};

		} catch (ValidationException ve) {
			ve.printStackTrace();
		}
	}
	
	@Override
	public void updateDependentComponents() {
		// Fill combo box with all attached camera list and select first attached camera
		tmpNode = createTempConfig( BaseWebApplication.ROOT_PATH, CAMERA, min );
		
		// List entries are built from id base startIndex + 41, which is 11841.
		initList( startIndex + 41, cameraListComboBox, min, CAMERA, tmpNode );
		
		// The per-camera inputs are usable only when at least one camera exists; otherwise they
		// are disabled so nothing can be typed into a missing node.
		if( tmpNode.getChildrenCount() > 0 ) {
			setEnabledSubComponents( subNodeComponents, true, null );
			
			// Select first camera
			selectListItem( cameraListComboBox, CAMERA, min + "", tmpNode, subNodeComponents, null );
		}
		else {
			setEnabledSubComponents( subNodeComponents, false, null );
		}
		
		WebAppActivator.notifyChannel();
	}
	
	protected void handleSubmit( ConfigNode rootNode ) {
		// rootNode is not used; the CAMERA children of tmpNode are what get written under
		// ROOT_PATH.
		handleSubmitListSubNodes( tmpNode, ROOT_PATH, CAMERA );
	}
	
	@Override
	protected void releaseComponents() {
		
		super.releaseComponents();

		// Release buttons
		if (addButton != null) {
			addButton.release();
		}
		if (removeButton != null) {
			removeButton.release();
		}
		
		// Dropping the node means the next updateDependentComponents call starts from a freshly
		// built node.
		if ( tmpNode != null ) tmpNode = null;

	}

	@Override
	public void stateChanged(ChangeEvent event) {

		// Events from an invalid session are dropped before any component or tmpNode is touched.
		if ( !SessionHandler.isValidSession( event ) ) {
			if ( Logger.isDebugOn() ) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		
		WInput cmp = (WInput)( ( WebEvent )event).getWComponent();
		String sessionId = ( ( WebEvent )event).getSessionId();
		// The base class handles the change first; the code below adds the camera-specific
		// routing.
		super.stateChanged( event );

		String selectedIndex = event.getValue();
		
		try {
			// An invalid username or password returns early, so the value is not stored in the
			// camera node and notifyChannel is not called.
			if ( cmp == usernameTextField && !validateChars( event.getValue() ) ) {
				showErrorMsg(resourceType, "username.error");
				return;
			}
			if ( cmp == passwordTextField && !validateChars( event.getValue() ) ) {
				showErrorMsg(resourceType, "password.error");
				return;
			}
			// The list value is the camera index: value "2" loads child CAMERA2 into the inputs.
			if ( cmp == cameraListComboBox ) {
				selectedIndex = event.getValue();
				
				updateSubComponents( cameraListComboBox, tmpNode.getChild( CAMERA + selectedIndex ), subNodeComponents, sessionId );
			}
			else if ( isArrayContains( cmp, subNodeComponents ) ) {
				selectedIndex = getFormValue( cameraListComboBox, sessionId );

				updateSubComponentValue( CAMERA, selectedIndex, tmpNode, cmp, event.getValue(), sessionId );
			}
		} catch (Exception e) {
			WebAppActivator.notifyChannel();
			Logger.error("", e);
		}
		
		WebAppActivator.notifyChannel();
	}

	/**
	 * Follow method is called by the UI engine to publish an action event to
	 * this application.
	 */
	public void actionPerformed(ActionEvent event) {
		
		if ( !SessionHandler.isValidSession( event ) ) {
			if ( Logger.isDebugOn() ) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		
		super.actionPerformed( event );
		
		WComponent cmp = ( ( WebEvent )event ).getWComponent();
		String sessionId = ( ( WebEvent )event ).getSessionId();
		if ( Logger.isDebugOn() ) {
			System.out.println("**** ACTION EVENT FROM " + cmp.getComponentId()
					+ " id: " + ( ( WebEvent )event ).getID() + " sId: " + sessionId);
		}

		if ( cmp == addButton) {
			// The new index assumes names are contiguous from min: with 3 cameras, nextIndex is 4
			// and the new child is CAMERA4.
			int nextIndex = min + tmpNode.getChildrenCount();
			if ( nextIndex <=  max ) {
				// On click "add button" add a new list entry
				addListItem( startIndex + 40, cameraListComboBox, CAMERA, nextIndex, tmpNode, subNodeComponents, sessionId );
				
				// addListItem has just created this child; TYPE and SHARE_NAME are then given
				// properties built from createConfigProperty with a null value.
				ConfigNode cameraNode = tmpNode.getChild( CAMERA + nextIndex );
				// Create default type and share properties for the new camera
				cameraNode.setProperty( "TYPE", createConfigProperty( "TYPE", null ) );
				cameraNode.setProperty( "SHARE_NAME", createConfigProperty( "SHARE_NAME", null ) );
			}
			else {
				// Error 4 is shown when the list already holds max cameras.
				showErrorMsg( ( byte )4 );
			}
		}
		else if ( cmp == removeButton ) {
			// Only the last entry can be removed, and never the only one. With 3 cameras,
			// selecting "3" removes it, selecting "2" gives error 9, and with a single camera
			// error 2 is shown. A list value that is not a number makes parseInt throw, and
			// nothing here catches it.
			int currentSize = tmpNode.getChildrenCount();
			if ( currentSize > 0 ) {
				int selected = Integer.parseInt( getFormValue( cameraListComboBox, sessionId ) );
				if ( currentSize == selected ) {
					if ( currentSize == 1 ) {
						showErrorMsg( ( byte )2 );
					}
					else {
						removeListItem( cameraListComboBox, CAMERA, selected, tmpNode, subNodeComponents, sessionId );
					}
				}
				else {
					showErrorMsg( ( byte )9 );
				}
			}
		}
		
		WebAppActivator.notifyChannel();
	}
	
	@Override
	protected String[] getAdditionalConfigTopic() {
		// Two extra config topics are requested; updates for them arrive in
		// additionalConfigurationUpadated.
		return new String[] { CP_PIN_CONFIG, CP_FILE_CONFIG };
	}
	
	@Override
	protected void additionalConfigurationUpadated(String topic) {
		// For CP_FILE_CONFIG the share combo is rebuilt, reusing option id base 11870, but only
		// when row 0 differs; other topics go to the superclass.
		if ( topic.equals( CP_FILE_CONFIG ) ) {
			String[][] newShareList = getShareList();
			if ( isShareListChanged( newShareList[0] ) ) {
				shareList = newShareList;
				if ( Logger.isDebugOn() ) {
					Logger.debug( "Update share list" );
				}
				updateShareListComboBox( shareList, shareNameComboBox, START_COMPONENT_INDEX + 70 );
			}
		}
		else {
			super.additionalConfigurationUpadated( topic );
		}
	}
	
	/**
	 * Row 0 is compared by length first and then element by element with equals; row 1 is not
	 * compared.
	 */
	private boolean isShareListChanged( String[] newShareList ) {
		if ( newShareList.length != shareList[0].length ) {
			return true;
		}
		
		for (int i = 0; i < newShareList.length; i++) {
			if ( !newShareList[i].equals( shareList[0][i] ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This callback method is called when submit action is initiated. 
	 */
	public void formSubmitted(ActionEvent event) {
		if ( !SessionHandler.isValidSession( event ) ) {
			if ( Logger.isDebugOn() ) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		
		boolean validated = true;
		String propKey = null;
		// The first failing camera stops the loop, and propKey records which field label the error
		// message names.
		for (int i = 0; i < tmpNode.getChildrenCount(); i++) {
			ConfigNode node = tmpNode.getChildAt( i );
			String nodeName = node.getName();
			// Only children whose names start with CAMERA are checked.
			if ( node != null && nodeName.startsWith( CAMERA) ) {
				String address = ( String )node.getProperty( "ADDRESS" );
				// Only a missing ADDRESS fails here; an empty string passes.
				if ( address  == null ) {
					validated = false;
					propKey = "address_label";
					break;
				}
				
				String username = ( String )node.getProperty( "$USERNAME" );
				// Stored username and password values are checked again because a value could be
				// in the node without having passed stateChanged.
				if ( !validateChars( username ) ) {
					validated = false;
					propKey = "username_label";
					break;
				}

				String userpass = ( String )node.getProperty( "$PASSWORD" );
				if ( !validateChars( userpass ) ) {
					validated = false;
					propKey = "password_label";
					break;
				}
			}
		}
		
		if ( validated ) {
			super.formSubmitted(event);
		}
		else {
			showErrorMsg( resourceType, propKey, ( byte )1 );
			
			// The base formSubmitted is skipped, so nothing is written, and the inherited isSubmit
			// flag is cleared.
			isSubmit = false;
		}
		
	}
	
	// Accepts only ASCII letters, digits and underscore; null or empty is accepted
	private boolean validateChars( String value ) {
		if ( value == null || value.length() == 0 ) {
			return true;
		}

		int charCode = 0;
		for (int i = 0; i < value.length(); i++) {
			charCode = value.charAt( i );
			// Codes 65 to 90 are A to Z, 97 to 122 are a to z, 48 to 57 are 0 to 9, and 95 is
			// underscore. For example "cam_01" passes, while "cam-01" fails at '-' (45).
			if ( ( charCode >= 65 && charCode <= 90 ) || ( charCode >= 97 && charCode <= 122 ) 
					|| ( charCode >= 48 && charCode <= 57 ) || charCode == 95 ) {
				continue;
			}
			else {
				return false;
			}
		}
		
		return true;
	}
}
