package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.camera.impl.CameraImpl;
import com.zennotec.cp.app.camera.impl.activator.Activator;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;

/**
 * The overview page where all the cameras are listed
 * The data points of the selection list are ordered as following:
 * index 0-4  first column
 * index 5-10 second column
 */
public class CameraOverviewGUI implements 
		KActionListener,
		KListActionListener
{	
	/**
	 * List X location 0x0
	 */
	private static final int LIST_X = 0;
	
	/**
	 * List Y location 0x0
	 */
	private static final int LIST_Y = 0;
	
	/**
	 * Button width 191
	 */
	private static final int BUTTON_WIDTH = 191;
	
	/**
	 * Button height 49
	 */
	private static final int BUTTON_HEIGHT = 49;
	
	/**
	 * Button x location 597
	 */
	private static final int BUTTON_X = 597;
	
	/**
	 * Button y location 270
	 */
	private static final int BUTTON_Y = 270;
	
	/**
	 * The length of a data row in the list
	 */
	private static final int ROW_DATA_LENGTH = 11;
	
	/**
	 * Image 1 data point index
	 */
	public static final int ROW_IMAGE1_INDEX = 0 * (ROW_DATA_LENGTH / 2);
	
	/**
	 * Camera 1 title label index
	 */
	private static final int ROW_TITLE1_INDEX = ROW_IMAGE1_INDEX + 1;
	
	/**
	 * Camera 1 archive index
	 */
	private static final int ROW_ARCHIVE1_SELECTED = ROW_IMAGE1_INDEX + 3;
	
	/**
	 * Image 2 data point index
	 */
	public static final int ROW_IMAGE2_INDEX = 1 * (ROW_DATA_LENGTH / 2);
	
	/**
	 * Camera 2 title label index
	 */
	private static final int ROW_TITLE2_INDEX = ROW_IMAGE2_INDEX + 1;
	
	/**
	 * Camera 2 archive index
	 */
	private static final int ROW_ARCHIVE2_SELECTED = ROW_IMAGE2_INDEX + 3;	
	
	/**
	 * Archive label data point index
	 */
	private static final int ROW_ARCHIVE_INDEX = ROW_TITLE2_INDEX + 4;	
	
	/**
	 * Cameras unavailable resource property
	 */
	private static final String RESOURCE_CAMERA_UNAVAILABLE = "Unavailable";
	
	/**
	 * No signal resource property
	 */
	private static final String RESOURCE_CAMERA_NO_SIGNAL = "No.Signal";
	
	/**
	 * Access denied resource property
	 */
	private static final String RESOURCE_CAMERA_ACCESS_DENIED = "Access.Denied";
	
	/**
	 * Retrieving snapshot resource property
	 */
	private static final String RESOURCE_CAMERA_RETRIEVING_SNPSHOT = "Retrieving.Snapshot";
	
	/**
	 * Camera list header resource property
	 */
	private static final String RESOURCE_LIST_HEADER = "List.Cameras";
	
	/**
	 * Archive text resource property
	 */
	private static final String RESOURCE_LIST_ARCHIVE = "List.Archive";
	
	/**
	 * Show button resource property
	 */
	private static final String RESOURCE_BUTTON_SHOW = "Button.Show";
	
	/**
	 * Application panel shown on full screen
	 */
	private KPanel applicationPanel;
	
	/**
	 * List that contains the available cameras
	 */
	private KSelectionList selectionList;
	
	/**
	 * Show cameras overview button
	 */
	private KPushButton showButton;
	
	/**
	 * Container where the GUI is shown
	 */
	private CameraApplicationGUI cameraApplication;
	
	/**
	 * Whether the application is R2 camera application  
	 */
	private boolean isR2;
	
	/**
	 * unavailable text
	 */
	private String unavailable;
	
	/**
	 * No signal resource cached
	 */
	private String noSignal;
	
	/**
	 * Access denied resource cached
	 */
	private String accessDenied;
	
	/**
	 * Retrieving snapshot resource cached
	 */
	private String retrievingSnapshot;
	
	/**
	 * Object for synchronizing GUI operations
	 */
	private Object lock;
	
	/**
	 * Flag variable indicating whether the application is disposed
	 */
	private boolean isDisposed;
	
	/**
	 * The selected row
	 */
	private int selectedRow;
	
	/**
	 * Thread for retrieving snapshots 
	 */
	private CameraSnapshotThread snapshotThread;
	
	/**
	 * Archive text
	 */
	private String archiveText;
	
	/**
	 * Constructor
	 * @param cameraApplication the parent GUI container that shows this
	 * @param lock object for synchronizing GUI operations
	 * @param isR2 whether this application is used by R2 camera
	 */
	public CameraOverviewGUI(CameraApplicationGUI cameraApplication,
			Object lock,
			boolean isR2)
	{
		// Fields are set before init because init reads localized texts through cameraApplication.
		this.cameraApplication = cameraApplication;
		this.lock = lock;
		this.isDisposed = false;
		this.isR2 = isR2;
		this.init();
	}
	
	/**
	 * Initializes the GUI components
	 */
	private void init()
	{
		// instantiate texts
		this.archiveText = this.cameraApplication.getLocalizedProperty(
				CameraOverviewGUI.RESOURCE_LIST_ARCHIVE);
		this.unavailable = this.cameraApplication.getLocalizedProperty(
				CameraOverviewGUI.RESOURCE_CAMERA_UNAVAILABLE);
		this.noSignal = this.cameraApplication.getLocalizedProperty(
				CameraOverviewGUI.RESOURCE_CAMERA_NO_SIGNAL);
		this.accessDenied = this.cameraApplication.getLocalizedProperty(
				CameraOverviewGUI.RESOURCE_CAMERA_ACCESS_DENIED);
		this.retrievingSnapshot = this.cameraApplication.getLocalizedProperty(
				CameraOverviewGUI.RESOURCE_CAMERA_RETRIEVING_SNPSHOT);		
		
		// instantiate GUI elements
		this.selectionList = new KSelectionList(18);
		this.selectionList.setLocation(LIST_X, LIST_Y);
		this.selectionList.setHeaders(new String[]{
				this.cameraApplication.getLocalizedProperty(
						CameraOverviewGUI.RESOURCE_LIST_HEADER),
				""});
		this.selectionList.setKListActionListener(this);
		
		this.showButton = new KPushButton(
				this.cameraApplication.getLocalizedProperty(
						CameraOverviewGUI.RESOURCE_BUTTON_SHOW), 
				false, 
				true);
		this.showButton.setLinkButton();
		this.showButton.setBounds(
				BUTTON_X,
				BUTTON_Y,
				BUTTON_WIDTH,
				BUTTON_HEIGHT);
		this.showButton.addKActionListener(this);
		
		this.applicationPanel = new KPanel(null, "Camera - OverviewGUI Main Panel");
		
		// add everything to application panel
		this.applicationPanel.add(this.selectionList);
		this.applicationPanel.add(this.showButton);
		// Called with row -1 so the Show button starts out enabled only when the list reports a
		// highlighted column.
		this.highlightChanged(null, -1);
	}
	
	/**
	 * Gets the UI GUI component
	 * @return the UI GUI container
	 */
	public KPanel getUI()
	{
		return this.applicationPanel;
	}
	
	/**
	 * The action is rising edge
	 * @param action
	 */	
	public void risingEdge(KAction action)
	{
		
	}
	
	/**
	 * The action is long press
	 * @param action
	 */	
	public void longPress(KAction action)
	{
		
	}
	
	/**
	 * The action is releases long
	 * @param action
	 */	
	public void releasedLong(KAction action)
	{
		// same as for short press
		this.releasedShort(action);
	}	
	
	/**
	 * The action is releases short
	 * @param action
	 */
	public void releasedShort(KAction action)
	{
		synchronized (this.lock) 
		{
			if (this.isDisposed)
			{
				return;
			}
			
			// get selected row
			int selectedColumn = this.selectionList.getHighlightedColumn();		
			// The camera index is row * 2 + column; for example, row 2, column 1 gives camera 5.
			Object[] data = this.selectionList.getRow(this.selectedRow);
			
			// show selected camera
			this.cameraApplication.showCamera(
					(this.selectedRow * 2) + selectedColumn, 
					(String)data[selectedColumn == 0 ? ROW_TITLE1_INDEX: ROW_TITLE2_INDEX], 
					true);
			
		}//lock
	}
	
	/**
	 * Sets the given cameras to the UI of the overview page
	 * @param cameras the cameras to show in the overview component
	 */
	public void setCameras(CameraImpl[] cameras)
	{
		// remove all from list
		this.selectionList.removeAllData(true);
		
		// dispose current last snapshot thread
		if (this.snapshotThread != null)
		{
			// The previous snapshot thread is disposed before a new one is made, so two threads
			// never update the same list.
			this.snapshotThread.dispose();
			this.snapshotThread = null;
		}		
		
		// show cameras
		if (cameras != null)
		{
			// create new thread
			this.snapshotThread = new CameraSnapshotThread(
					this, 
					cameras, 
					this.lock);
			
			boolean isOne = false;
			int dataIndex = 0;
			Object[] data = null;
			String[] defParams = new String[1];
			for (int i = 0; i < cameras.length; i++)
			{
				// An even index starts a new row of ROW_DATA_LENGTH (11) slots; with the integer
				// halving, the second camera starts at slot 5, and slot 10 holds the archive
				// label.
				if (i%2 == 0)
				{
					// isOne marks an odd camera left at the end; its row is added after the first
					// half, and the second half stays empty.
					isOne = i + 1 == cameras.length;
					data = new Object[ROW_DATA_LENGTH];
					
					// save archive label on index 10
					if (this.isR2)
					{
						data[ROW_ARCHIVE_INDEX] = this.archiveText;
					}
					dataIndex = 0;
				}
								
				// temporarily show the retrieving snapshot text
				data[dataIndex++] = this.retrievingSnapshot;
				
				// set title: localized <cameraID>.NAME, default <cameraID>
				defParams[0] = cameras[i].getCameraID().substring(6);
				data[dataIndex++] = this.cameraApplication.getLocalizedConfigProperty(
						cameras[i].getCameraID() + ".NAME",
						defParams,
						"<" + 
								cameras[i].getCameraID() + 
								">");
				if (this.isR2)
				{				
					// available for sharing
					data[dataIndex++] = cameras[i].hasShare();
					
					// archive state of the camera
					data[dataIndex++] = this.cameraApplication.isArchive(cameras[i]) ? Boolean.TRUE : Boolean.FALSE;
					
					data[dataIndex++] = Boolean.TRUE;
				}
				else
				{
					// not available for sharing
					data[dataIndex++] = Boolean.FALSE;
					
					// not archived
					data[dataIndex++] = Boolean.FALSE;
					
					data[dataIndex++] = Boolean.FALSE;
				}
				
				if (isOne)
				{
					// no second camera in this row
					data[dataIndex++] = null;
				}
				
				// add data if there is one camera or both cameras of the row are filled
				if (isOne || dataIndex == data.length - 1)
				{
					this.selectionList.addRow(data);
					
				}//valid
				
			}//for the rest
			
			// refresh camera to show snapshots
			this.refreshCameras();
			
		}		
	}
	
	/**
	 * This is called when fresh camera snapshot image are available
	 * @param status the fresh snapshot status
	 * @param data the fresh snapshot data: Image if available, String if not available
	 * @param row the current row to update
	 * @param column the current column to update
	 */
	public void updateCameraImage(int status, Object data, int row, int column)
	{
		// Columns 0 to 4 belong to camera 1 and 5 to 9 to camera 2, so column / 5 gives the camera
		// column; for example, column 7 / 5 = 1.
		if (row == this.selectedRow && column / 5 == this.selectionList.getHighlightedColumn())
		{
			// enable/disable the show button to allow showing of a camera
			this.showButton.setEnabled(data != null);
		}
		
		switch (status)
		{
			// Status 0 shows the data itself, or the unavailable text when it is null; status 4
			// means access denied and status 3 means unavailable.
			case 0:
				data = data == null ? this.unavailable : data;
				break;
				
			case 4:
				data = this.accessDenied;
				break;
				
			case 3:
				data = this.unavailable;
				break;
				
			default:
				// not ready or unknown error code
				data = this.noSignal;
				break;
		}
		 
		// update GUI data table
		this.selectionList.updateData(data, row, column);
	}
	
	/**
	 * Starts the visible value updates
	 */
	public void refreshCameras()
	{
		// The snapshot thread is started only once; later calls do nothing while it is marked as
		// started.
		if (this.snapshotThread.isStarted())
		{
			return;
		}		
		this.snapshotThread.setStarted(true);
		
		Activator.exec(
				this.snapshotThread,
				"Cameras Snapshot Thread");		
	}
	
	/**
	 * Creates an image from the given data
	 * @param data the data of the image
	 * @return the image or null if cannot be loaded
	 */
	public static Image createImage(byte[] data)
	{
		return Env.getShared().createImage(data, null, "jpg");
	}
		
	/**
	 * Callback method to update the archiving information of a camera
	 * @param index the absolute index of the changed camera
	 * @param archive whether the camera is archive
	 */
	public void updateCameraArchiving(int index, boolean archive)
	{
		int row = index/2;
		// An even index is camera 1 of its row, an odd index camera 2; for example, index 3 gives
		// row 1 and the second archive slot.
		int column = (index%2 == 0) ? ROW_ARCHIVE1_SELECTED : ROW_ARCHIVE2_SELECTED;
		this.selectionList.updateData(
				archive ? Boolean.TRUE : Boolean.FALSE, 
				row, 
				column);
	}
	
	//////////////////// KSelectionListListener ////////////////////
	
	/**
	 * A new row is highlighted
	 * @see KListActionListener#highlightChanged(KSelectionList, int)
	 */
	public void highlightChanged(KSelectionList source, int row)
	{
		synchronized (this.lock) 
		{
			if (this.isDisposed)
			{
				return;
			}
			
			this.selectedRow = row;
			int selectedColumn = this.selectionList.getHighlightedColumn();
			this.showButton.setEnabled(selectedColumn != -1);
		}//lock
	}
	
	/**
	 * @see KListActionListener#selectionChanged(KSelectionList, int, int, boolean)
	 */
	public void selectionChanged(KSelectionList source, int row, int column, boolean selected)
	{
		CameraApplicationGUI cameraApplication = this.cameraApplication;
		if (cameraApplication != null)
		{
			// The same row * 2 + column mapping turns the list cell back into a camera index.
			cameraApplication.setCameraArchive(row * 2 + column, selected);
		}
	}
	
	/**
	 * Disposes the overview page
	 */
	public void dispose()
	{
		// remove camera list items and release resources for images
		this.selectionList.removeAllData(true);
		// The flag is set before the references are nulled; the locked callbacks check it before
		// using them.
		this.isDisposed = true;
		
		// delete references
		this.selectionList = null;		
		this.showButton = null;		
		this.applicationPanel = null;	
		this.cameraApplication = null;
		
		if (this.snapshotThread != null)
		{
			this.snapshotThread.dispose();
		}
		this.snapshotThread = null;
	}
}
