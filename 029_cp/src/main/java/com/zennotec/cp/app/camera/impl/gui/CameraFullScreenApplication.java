package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.camera.impl.CameraImpl;
import com.zennotec.cp.app.camera.impl.CameraSurveillance;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.PComponent;

import java.util.Date;

public class CameraFullScreenApplication extends KFullScreenApplication 
{	
	/**
	 * Full screen page title resource property
	 */
	public static final String FULL_SCREEN_PAGE_TITLE = "TITLE";
	
	/**
	 * Standard panel width 
	 */
	public static final int PANEL_WIDTH = 788;
	
	/**
	 * Standard panel height
	 */
	public static final int PANEL_HEIGHT = 319;
	
	/**
	 * Full screen panel height
	 */
	public static final int PANEL_FULL_HEIGHT = PANEL_HEIGHT + 33;

	/**
	 * Camera surveillance component
	 */
	private CameraSurveillance cameraSurveillance;
	
	/**
	 * Application main panel
	 */
	private CameraApplicationGUI cameraAppGUI;
	
	/**
	 * Warning dialog
	 */
	private WarningDialogInfo warningInfo;
	
	/**
	 * Reused date object for displaying dialogs
	 */
	private Date date;
	
	/**
	 * Application main panel
	 */
	private KPanel appPanel;
	
	/**
	 * Title text of full screen page
	 */
	private String title;
	
	/**
	 * Object for synchronizing GUI operations
	 */
	private Object lock;
	
	/**
	 * Flag variable indicating whether the application is disposed
	 */
	private boolean isDisposed;
	
	/**
	 * Constructor
	 * @param cameraSurveillance the camera surveillance component
	 * @param lockGUI       object for synchronizing GUI operations
	 */
	public CameraFullScreenApplication(CameraSurveillance cameraSurveillance, 
			Object lockGUI)
	{
		// The same "CP-CAM" name is written as the root node name in getState.
		super("CP-CAM");
		
		this.lock = lockGUI;
		this.cameraSurveillance = cameraSurveillance;
		this.isDisposed = false;
	}
	
	/**
	 * Returns the title of this full screen application
	 * @see KFullScreenApplication#getName()
	 */
	public String getName()
	{		
		// The localized title is looked up once and cached; a null result is fetched again on the
		// next call.
		if (this.title == null)
		{
			this.title = this.getLocalizedProperty(FULL_SCREEN_PAGE_TITLE);
		} 
		return this.title;
	}

	/**
	 * Returns the UI of this full screen application
	 * @see KFullScreenApplication#getUI()
	 */
	public PComponent getUI()
	{
		return this.appPanel;
	}

	/**
	 * Initializes and registers the full screen application 
	 * @see KFullScreenApplication#init()
	 */
	public void init() 
	{
		// init may run again after dispose, so the disposed flag and any stale dialog reference
		// are reset before building the GUI.
		this.isDisposed = false;
		this.warningInfo = null;
		
		// notify visible context
		this.cameraSurveillance.setApplication(this);
		
		// instantiate elements
		this.appPanel = new KPanel(null, "Camera - Full Screen Application Panel");
		// The GUI is built only here, so every locked method checks isDisposed before touching
		// cameraAppGUI.
		this.cameraAppGUI = new CameraApplicationGUI(
				this, 
				this.lock, 
				this.cameraSurveillance.isR2(), 
				this.cameraSurveillance.getCameraArchive());
		
		// add camera panel to the application panel
		KPanel cameraPanel = this.cameraAppGUI.getUI();
		((PComponent) cameraPanel).setSize(
				CameraFullScreenApplication.PANEL_WIDTH, 
				CameraFullScreenApplication.PANEL_FULL_HEIGHT);
		((PComponent) appPanel).add(cameraPanel);		
		
		// show cameras
		this.setCameras(this.cameraSurveillance.getAvailableCameras());
	}
	
	/**
	 * Invoken when the full screen activity is activated. 
	 * @see KFullScreenApplication#activate()
	 */
	public void activate() 
	{
	}

	/**
	 * Invoken when the full screen activity is deactivated. 
	 * @see KFullScreenApplication#deactivate()
	 */	
	public void deactivate() 
	{
		// All GUI calls hold the shared lock so they cannot interleave with dispose, which nulls
		// the GUI references.
		synchronized (this.lock) 
		{
			if (this.isDisposed)
			{
				return;
			}
			
			// stop the player not to play sound when not active
			this.cameraAppGUI.deactivate();
			
		}//lock
	}

	/**
	 * Handles requests from the host
	 * @see KFullScreenApplication#handleRequest(int, Object)
	 */
	public void handleRequest(int dpId, Object value) 
	{
		// Do nothing
	}

	/**
	 * Disposes the full screen page
	 * @see KFullScreenApplication#dispose()
	 */	
	public void dispose() 
	{
		synchronized (this.lock) 
		{
			// dispose is idempotent; a second call returns before touching references that are
			// already null.
			if (this.isDisposed)
			{
				return;
			}
			
			// The flag is set first so any method waiting on the lock sees the disposed state and
			// returns.
			this.isDisposed = true;
			
			// nullify reference to this
			this.cameraSurveillance.setApplication(null);
			
			this.cameraAppGUI.dispose();
			
			// An open warning dialog is hidden so it does not stay on screen after the application
			// is gone.
			if (this.warningInfo != null)
			{
				DialogManager dialogManager = DialogManager.getInstance();
				dialogManager.hideDialog(this.warningInfo);
				this.warningInfo = null;
			}
			
			// delete references
			this.cameraSurveillance = null;
		}//lock
		
		// super.dispose runs outside the lock so the base class cleanup does not hold the GUI
		// lock.
		super.dispose();
	}

	/**
	 * Sets the cameras to the UI
	 * @param cameras the cameras to be shown
	 */
	public void setCameras(CameraImpl[] cameras) 
	{
		synchronized (this.lock) 
		{
			if (this.isDisposed)
			{
				return;
			}
			this.cameraAppGUI.setCameras(cameras);
		}//lock
	}	
	
	/**
	 * Gets the state of the full screen page
	 * @see KFullScreenApplication#getState()
	 */
	public StateNode getState() 
	{
		StateNode node = new StateNode();
		node.setName("CP-CAM");
		
		// Save property for every data point
		StateNode dp = new StateNode();
		dp.setName("DATA_POINTS");
		boolean dpAvailable = false;
		// Only the data points at indices 0 to 2 are saved; the DATA_POINTS child is added only
		// when at least one of them has a value.
		for (int i = 0; i < 3; i++)
		{
			byte[] dpValue = getDataPointRawValue(i);
			if (dpValue != null)
			{
				dp.setProperty("@DS_VALUE" + i, 
								dpValue);
				dpAvailable = true;
			}
		}//for
		
		if (dpAvailable)
		{
			node.addChild(dp);
		}
		return node;
	}

	/**
	 * Updates the volume level of the player. Shows the volume dialog
	 * @see KFullScreenApplication#setVolumeLevel(int)
	 */
	public void setVolumeLevel(int level) 
	{
		synchronized (this.lock) 
		{
			if (this.isDisposed)
			{
				return;
			}
			this.cameraAppGUI.setVolumeLevel(level);
		}//lock
	}
	
	/**
	 * Saves the given volume
	 * @param volume the volume to save
	 */
	public void saveVolume(int volume)
	{
		//save volume
		CameraSurveillance cameraSurveillance = this.cameraSurveillance;
		// The field is copied to a local and checked for null because dispose clears it and this
		// method takes no lock.
		if (cameraSurveillance != null)
		{
			cameraSurveillance.saveProperty("DEFAULT_VOL", volume);
		}
	}
	
	/**
	 * Resume sound when showing panel
	 * @see KFullScreenApplication#resumeSound()
	 */
	public void resumeSound() 
	{
		synchronized (this.lock) 
		{
			if (this.isDisposed)
			{
				return;
			}
			this.cameraAppGUI.resumeSound();
		}//lock		
	}
	
	/**
	 * Shows an error dialog with the given error message
	 * @param message the message to display
	 */
	public void showErrorDialog(String message)
	{
		// One warning dialog and one Date are created on first use and then reused, with only the
		// message and time updated.
		DialogInfo info = this.warningInfo;
		
		// After dispose sets warningInfo to null, the next error creates a new dialog and a new
		// Date.
		if (this.warningInfo == null)
		{
			// create settings
			info = this.warningInfo = new WarningDialogInfo(
					2, this.getType());
			
			// set buttons and title
			info.setTitle(this.getLocalizedProperty("Error.Dialog.Title"));
			info.setButtonText(this.getLocalizedProperty("Button.OK"));
			
			// create a date instance to be reused
			this.date = new Date(System.currentTimeMillis());
		}
		else
		{
			this.date.setTime(System.currentTimeMillis());
		}

		// set dialog fields
		info.setAppSubType(message);
		info.setMessage(message);
		info.setDate(DateUtils.localizeDate(this.date, true, 3));
		
		// show camera error
		DialogManager.getInstance().showDialog(info);
	}

	/**
	 * Returns whether the given camera is archived
	 * @param camera the camera to be tested
	 * @return whether the given camera is archived
	 */
	public boolean isArchive(CameraImpl camera)
	{
		// Unlike the other delegating methods, this has no null check, so calling it after dispose
		// fails with a NullPointerException.
		return this.cameraSurveillance.isArchive(camera);
	}
	
	/**
	 * @see CameraSurveillance#setCameraArchive(String, boolean)
	 */
	public void setCameraArchive(String cameraID, boolean value)
	{
		// The local copy keeps the null check and the call consistent if dispose runs on another
		// thread.
		CameraSurveillance cameraSurveillance = this.cameraSurveillance;
		if (cameraSurveillance != null)
		{
			cameraSurveillance.setCameraArchive(cameraID, value);
		}
	}
	
	/**
	 * Updates the archive information for the given camera ID
	 * @param cameraID the camera ID to update
	 */
	public void updateCameraArchiving(String cameraID)
	{
		synchronized (this.lock) 
		{
			if (this.isDisposed)
			{
				return;
			}
			this.cameraAppGUI.updateCameraArchiving(cameraID);
		}//lock		
	}
}
