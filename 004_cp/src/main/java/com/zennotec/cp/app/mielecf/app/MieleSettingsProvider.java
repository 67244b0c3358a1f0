package com.zennotec.cp.app.mielecf.app;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.CustomSettingsProvider;
import com.zennotec.cp.app.appmodel.InterruptableJob;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.app.mielecf.Activator;
import com.zennotec.cp.app.mielecf.logic.HomebusControl;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.zennotec.cp.sys.mielegw.MieleGateway;
import com.zennotec.cp.sys.mielegw.MieleManager;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.util.event.EventListener;

import java.util.Date;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Loads and displays UI to allow user to change how the appliances are linked between preference settings and real appliances.
 * 
 */
public class MieleSettingsProvider implements CustomSettingsProvider, KListActionListener, KActionListener, InterruptableJob {
	/*
	 * Localization resources
	 */

	private static final String RESOURCE_TITLE = "Settings.Title";
	private static final String RESOURCE_LIST_HEADER_TITLE = "Settings.List.Header.Title";
	private static final String RESOURCE_LIST_HEADER_UID = "Settings.List.Header.UID";
	private static final String RESOURCE_LIST_HEADER_STATUS = "Settings.List.Header.Status";
	private static final String RESOURCE_LIST_HEADER_NAME = "Settings.List.Header.Name";
	private static final String RESOURCE_BUTTON_OK = "Button.OK";
	private static final String RESOURCE_BUTTON_BACK = "Button.Back";
	private static final String RESOURCE_BUTTON_LINK = "Button.Link";
	private static final String RESOURCE_BUTTON_UNLINK = "Button.Unlink";
	private static final String RESOURCE_ERROR_CONNECTION = "Error.Connection";
	private static final String RESOURCE_ERROR_NO_DEVICES = "Error.No.Devices";
	private static final String RESOURCE_WARNING_DIALOG_TITLE = "Warning.Dialog.Title";
	private static final String RESOURCE_ERROR_DIALOG_TITLE = "Error.Dialog.Title";
	private static final String RESOURCE_APPLICATION_TITLE = "HEADLINE_TEXT";
	private static final String RESOURCE_CONTACTING_GATEWAY = "Miele.Message.Contacting_GW";
	private static final String RESOURCE_STATUS_NA = "NA";
	private static final String RESOURCE_STATUS_ONLINE = "Online";
	private static final String RESOURCE_STATUS_OFFLINE = "Offline";
	private static final String RESOURCE_STATUS_CONFLICT = "Conflict";

	/*
	 * Properties
	 */

	private static final String PROPERTY_APPLIANCE_TYPE = "APPLIANCE_TYPE";
	private static final String PROPERTY_UID = "UID";

	/*
	 * Constants for position and size of components
	 */

	private static final int PANEL_WIDTH = 788;
	private static final int MAIN_PANEL_HEIGHT = 346;
	private static final int VIEW_PANEL_HEIGHT = 319;
	private static final int VIEW_PANEL_Y = 27;

	private static final int BUTTON_WIDTH = 191;
	private static final int BUTTON_HEIGHT = 49;
	private static final int X_4 = 597;
	private static final int BUTTON_GAP = 5;
	private static final int BUTTON_Y_1 = 0;
	private static final int BUTTON_Y_2 = 54;
	private static final int BUTTON_Y_5 = 216;
	private static final int BUTTON_Y_6 = 270;

	/*
	 * Members
	 */

	private BundleContext bc;
	private ServiceRegistration settingsRegistration;
	private ServiceTracker shellTracker;

	private KPanel mainPanel;
	private KPageTitle pageTitle;
	private KPanel overviewPanel;
	private KPanel linkPanel;
	private KSelectionList overviewList;
	private KSelectionList linkList;
	private KPushButton overviewOKButton;
	private KPushButton overviewBackButton;
	private KPushButton linkOKButton;
	private KPushButton linkBackButton;
	private KPushButton linkButton;
	private KPushButton unlinkButton;

	private KApplication[] applications;
	private HomebusDevice[] devices;
	private HomebusDevice[] linkViewDevices;

	private EventListener eventListener;

	private Object lockJobDialog;
	private boolean isJobDialogStarting;

	private DialogInfo warningInfo;
	private Date date;

	private Object lock;
	private boolean isDisposed;

	/**
	 * Constructs the settings provider.
	 * 
	 * @param bc
	 *        bundle context
	 */
	public MieleSettingsProvider ( BundleContext bc ) {
		// The provider counts as disposed until getUI() builds the panels, so every guarded
		// callback returns early before then.
		this.bc = bc;

		lock = new Object();
		lockJobDialog = new Object();
		isDisposed = true;

		// The class is looked up once and cached in a static field, so later instances reuse the
		// same Class object.
		Class clazz = settingsProviderClass;
		if ( clazz == null ) {
			clazz = loadClass ( "com.zennotec.cp.app.appmodel.SettingsProvider" );
			settingsProviderClass = clazz;
		}

		// Registered under the SettingsProvider interface name with no properties; the
		// registration is kept so bundleStop() can withdraw it.
		settingsRegistration = bc.registerService ( clazz.getName(), this, null );
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.CustomSettingsProvider#getUI()
	 */
	public KPanel getUI () {
		// All UI state is built under the same lock the callbacks use, so no callback sees a
		// half-built panel.
		synchronized ( lock ) {
			isDisposed = false;

			// The tracker must be open before setOverviewData(), which reads the application
			// manager from it.
			createServiceTracker();

			// Basic initialisation of components
			initOverviewPanel();
			initLinkPanel();

			// Hide linkPanel that shows the other list and corresponding buttons
			( ( PComponent ) linkPanel ).setVisible ( false );

			// Initial data
			this.highlightChanged ( overviewList, -1 );
			// Row -1 means no selection, so Link, Unlink and the second OK button all start
			// disabled.
			this.highlightChanged ( linkList, -1 );
			// Must run after both panels exist, because it fills overviewList and calls
			// appliancesUpdated().
			setOverviewData();

			pageTitle = new KPageTitle ( getCategoryName() );

			mainPanel = new KPanel ( null, "Miele Settings Main Panel" );
			( ( PComponent ) mainPanel ).add ( pageTitle );
			( ( PComponent ) mainPanel ).add ( overviewPanel );
			( ( PComponent ) mainPanel ).add ( linkPanel );
			( ( PComponent ) mainPanel ).setSize ( PANEL_WIDTH, MAIN_PANEL_HEIGHT );

			return mainPanel;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.CustomSettingsProvider#dispose()
	 */
	public void dispose () {
		synchronized ( lock ) {
			// Disposing twice is harmless; the second call returns here.
			if ( isDisposed ) {
				return;
			}
			isDisposed = true;

			if ( mainPanel != null ) {
				mainPanel.dispose();
				mainPanel = null;
			}
			if ( shellTracker != null ) {
				shellTracker.close();
				shellTracker = null;
			}

			pageTitle = null;
			overviewPanel = null;
			linkPanel = null;
			overviewList = null;
			linkList = null;
			overviewOKButton = null;
			overviewBackButton = null;
			linkOKButton = null;
			linkBackButton = null;
			linkButton = null;
			unlinkButton = null;

			applications = null;
			devices = null;
			linkViewDevices = null;
			eventListener = null;

			if ( warningInfo != null ) {
				// An open warning or error dialog is hidden so it does not outlive the settings
				// page.
				DialogManager.getInstance().hideDialog ( warningInfo, true );
				warningInfo = null;
				date = null;
			}
		}
	}

	/**
	 * Called when the bundle is being stopped so that resources may be released.
	 */
	public void bundleStop () {
		if ( settingsRegistration != null ) {
			settingsRegistration.unregister();
			settingsRegistration = null;
		}
		// Unregistering first stops the framework from handing this provider out again while it is
		// being torn down.
		dispose();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zennotec.cp.app.appmodel.CustomSettingsProvider#addCloseListener(com.zalnoren.util.event.EventListener)
	 */
	public void addCloseListener ( EventListener listener ) {
		synchronized ( lock ) {
			// A listener added before getUI() or after dispose() is ignored.
			if ( isDisposed ) {
				return;
			}
			eventListener = listener;
		}
	}

	/**
	 * Returns the localized title of the settings category.
	 */
	public String getCategoryName () {
		return Activator.localizeText ( RESOURCE_TITLE, null );
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.list.KListActionListener#highlightChanged(com.zennotec.cp.app.gui.basic.list.KSelectionList, int)
	 */
	public void highlightChanged ( KSelectionList source, int row ) {
		synchronized ( lock ) {
			if ( isDisposed ) {
				return;
			}

			if ( source == overviewList ) {
				// A row of -1 or less means nothing is highlighted.
				boolean hasSelection = ( row > -1 );
				linkButton.setEnabled ( hasSelection );
				// Unlink is offered only when the highlighted appliance already has a UID in
				// column 1.
				unlinkButton.setEnabled ( hasSelection && overviewList.getRow ( row ) [ 1 ] != null );
			} else if ( source == linkList ) {
				linkOKButton.setEnabled ( row > -1 );
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.list.KListActionListener#selectionChanged(com.zennotec.cp.app.gui.basic.list.KSelectionList, int, int, boolean)
	 */
	public void selectionChanged ( KSelectionList source, int row, int column, boolean checked ) {}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void risingEdge ( KAction event ) {} // Intentionally empty

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void longPress ( KAction event ) {} // Intentionally empty

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedLong ( KAction event ) {
		// Treat click and touch the same way
		this.releasedShort ( event );
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedShort ( KAction action ) {
		// Dispatch compares object identity against the button fields; after dispose() these are
		// null, so no branch matches a real button.
		Object button = action.getSource();

		if ( button == overviewOKButton ) {
			savePerformed();
		} else if ( button == overviewBackButton ) {
			overviewBackPerformed();
		} else if ( button == linkButton ) {
			linkPerformed();
		} else if ( button == unlinkButton ) {
			unlinkPerformed();
		} else if ( button == linkBackButton ) {
			linkBackPerformed();
		} else if ( button == linkOKButton ) {
			linkOKPerformed();
		}
	}

	/**
	 * Performed when OK button is released.
	 */
	private void savePerformed () {
		// Configuration tree path under which the UID property is written or removed.
		final String[] tree = new String[] { "CP-MIELE" };

		synchronized ( lock ) {
			if ( isDisposed ) {
				return;
			}

			// Set new UID for all changed appliance data
			for ( int i = 0; i < applications.length; i++ ) {
				// Row i of the list is matched to applications[i] by index.
				String oldValue = applications[i].getString ( PROPERTY_UID, null );
				String[] data = ( String[] ) overviewList.getRow ( i );

				// Only changed values are written: a new or different UID is set, a cleared UID is
				// removed, and an appliance that was never linked is left alone.
				if ( data[1] != null ) {
					// Appliance shall be linked to a device
					if ( !data[1].equals ( oldValue ) ) {
						( ( DefaultCPConfigurable ) applications[i] ).setProperty ( tree, PROPERTY_UID, data[1] );
					}
				} else if ( oldValue != null ) {
					// Appliance should not be linked anymore
					( ( DefaultCPConfigurable ) applications[i] ).removeProperty ( tree, PROPERTY_UID );
				} // else Still a non-linked appliance
			}

			// Saving also closes the page, the same way the Back button does.
			overviewBackPerformed();
		}
	}

	/**
	 * Performed when Back button is released in first view.
	 */
	private void overviewBackPerformed () {
		// The listener is read before dispose(), because dispose() sets eventListener to null.
		EventListener el = eventListener;
		dispose();
		if ( el != null ) {
			// The listener is called with null arguments; it only signals that the page closed.
			el.event ( null, null );
		}
	}

	/**
	 * Performed when Back button is released in second view.
	 */
	private void linkBackPerformed () {
		synchronized ( lock ) {
			if ( isDisposed ) {
				return;
			}
			// Removes the appliance name that setLinkView() added to the title.
			pageTitle.removeLastTitle();
			( ( PComponent ) overviewPanel ).setVisible ( true );
			( ( PComponent ) linkPanel ).setVisible ( false );
			// Cleared so a later OK press cannot reuse a stale scan result.
			linkViewDevices = null;
		}
	}

	/**
	 * Performed when OK button is released in second view.
	 */
	private void linkOKPerformed () {
		synchronized ( lock ) {
			if ( isDisposed ) {
				return;
			}

			int rowOverview = overviewList.getHighlightedRow();
			int rowLink = linkList.getHighlightedRow();
			// Column 1 of the device list holds the device UID.
			Object uid = linkList.getRow ( rowLink ) [ 1 ];

			// Update UID for selected appliance
			overviewList.updateData ( uid, rowOverview, 1 );

			// Associate UID with HomebusDevice in list of device
			devices[rowOverview] = linkViewDevices[rowLink];

			// Recomputes the Unlink state now that the row has a UID.
			highlightChanged ( overviewList, rowOverview );
			// Status must be recomputed, because the new UID may now conflict with another row.
			appliancesUpdated();

			// Return to first view
			linkBackPerformed();
		}
	}

	/**
	 * Performed when unlink button is released.
	 */
	private void unlinkPerformed () {
		synchronized ( lock ) {
			if ( isDisposed ) {
				return;
			}

			// Remove UID for selected appliance
			int row = overviewList.getHighlightedRow();
			// Clearing column 1 unlinks the appliance in the list only; the configuration changes
			// only when OK is pressed.
			overviewList.updateData ( null, row, 1 );
			highlightChanged ( overviewList, row );

			// Remove association with HomebusDevice in list of device
			devices[row] = null;
			// Removing a UID can resolve a conflict on another row, so all statuses are refreshed.
			appliancesUpdated();
		}
	}

	/**
	 * Performed when link button is released. Brings up new job dialog to contact Miele gateway.
	 * 
	 * @see #run()
	 */
	private void linkPerformed () {
		synchronized ( lock ) {
			if ( isDisposed ) {
				return;
			}

			// Contact Miele gateway is performed in a job, with starting a job dialog
			ApplicationManager appManager = ( ApplicationManager ) shellTracker.getService();
			// Without the application manager or the system preferences application, the link
			// action does nothing.
			if ( appManager == null ) {
				return;
			}

			ApplicationWrapper sysWrapper = ( ApplicationWrapper ) appManager.getApplication ( "CP-SYS-PREFS", -1 );
			if ( sysWrapper == null ) {
				return;
			}

			// Mark the job as starting; cleared by run()
			isJobDialogStarting = true;
			// The flag is set before the job is started, so a run() that begins immediately still
			// clears it.
			sysWrapper.jobWaitDialog ( this, 1000, "Contacting Gateway", RESOURCE_CONTACTING_GATEWAY );

			// Now wait until job dialog displayed and run() has started
			synchronized ( lockJobDialog ) {
				// The flag is checked under lockJobDialog, so a notify sent by run() before this
				// point is not missed. The wait is capped at 5000 ms.
				if ( isJobDialogStarting ) {
					try {
						lockJobDialog.wait ( 5000 );
					} catch ( InterruptedException e ) {
						// Nothing to do
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.InterruptableJob#run()
	 */
	public void run () {
		// Remove guaranteed wait that job dialog is shown, as run() has started
		synchronized ( lockJobDialog ) {
			// Releases linkPerformed() first, before taking the main lock below.
			isJobDialogStarting = false;
			lockJobDialog.notifyAll();
		}

		// Obtain name and UID of the selected appliance (the appliance to be linked to a real device)
		String selectedApplianceName;
		String applianceUID;
		String applianceType;

		synchronized ( lock ) {
			if ( isDisposed ) {
				return;
			}

			// Name, UID and type are copied under the lock, so the slow gateway scan below can run
			// without holding it.
			int row = overviewList.getHighlightedRow();
			String[] data = ( String[] ) overviewList.getRow ( row );
			selectedApplianceName = data[0];
			applianceUID = data[1];

			// The type index is read within 0 to 14, with 1 as the default.
			byte applianceTypeIndex = applications[row].getByte ( PROPERTY_APPLIANCE_TYPE, 0, 14, ( byte ) 1 );
			applianceType = MieleManager.getTypeByTypeIndex ( applianceTypeIndex );
		}

		// Contact Miele gateway to scan for available devices
		MieleGateway gateway = Activator.mieleGateway;
		// A missing gateway is treated the same as a failed connection: devices is null.
		HomebusDevice[] devices = ( gateway != null ) ? gateway.scanAvailableHomebusDevices ( applianceType ) : null;

		// Show warning dialog if no connection could be established or no devices are found
		if ( devices == null ) {
			// null means the gateway could not be reached and is shown as an error; an empty array
			// means the scan worked and found nothing, shown as a warning.
			showErrorDialog ( RESOURCE_ERROR_CONNECTION, false );
		} else if ( devices.length == 0 ) {
			showErrorDialog ( RESOURCE_ERROR_NO_DEVICES, true );
		} else {
			setLinkView ( devices, selectedApplianceName, applianceUID );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.InterruptableJob#interrupt()
	 */
	public void interrupt () {} // Intentionally empty

	/**
	 * Shows warning or error dialog.
	 * 
	 * @param errorKey
	 *        key of resource string for error message
	 * @param isWarning
	 *        indicates if a warning or an error dialog should be shown
	 */
	private void showErrorDialog ( String errorKey, boolean isWarning ) {
		synchronized ( lock ) {
			if ( isDisposed ) {
				return;
			}

			// A single dialog object is reused; later errors only update its title, message and
			// timestamp.
			if ( warningInfo == null ) {
				warningInfo = new WarningDialogInfo ( 2, "CP-MIELE-GW" );
				warningInfo.setButtonText ( Activator.localizeText ( RESOURCE_BUTTON_OK, null ) );
				date = new Date ( System.currentTimeMillis() );
			} else {
				date.setTime ( System.currentTimeMillis() );
			}

			if ( isWarning ) {
				warningInfo.setTitle ( Activator.localizeText ( RESOURCE_WARNING_DIALOG_TITLE, null ) );
			} else {
				warningInfo.setTitle ( Activator.localizeText ( RESOURCE_ERROR_DIALOG_TITLE, null ) );
			}

			String message = Activator.localizeText ( errorKey, null );
			warningInfo.setAppSubType ( "miele" );
			warningInfo.setMessage ( message );
			warningInfo.setDate ( DateUtils.localizeDate ( date, true, 3 ) );
			DialogManager.getInstance().showDialog ( warningInfo );
		}
	}

	/**
	 * Initialises data for list in second view, containing the found devices.
	 * 
	 * @param devices
	 *        found devices
	 * @param selectedAppliance
	 *        name of currently selected appliance
	 * @param selectedApplianceUID
	 *        UID of currently selected appliance
	 */
	private void setLinkView ( HomebusDevice[] devices, String selectedAppliance, String selectedApplianceUID ) {
		synchronized ( lock ) {
			if ( isDisposed ) {
				return;
			}

			linkList.removeAllData();
			pageTitle.appendTitle ( selectedAppliance );

			// Switch panels to show the device list and corresponding buttons
			( ( PComponent ) linkPanel ).setVisible ( true );
			( ( PComponent ) overviewPanel ).setVisible ( false );

			// If no scanned device matches the current UID, the first device is highlighted.
			int highlightedRow = 0;

			for ( int i = 0; i < devices.length; i++ ) {
				String[] row = new String[] { devices[i].getName(), devices[i].getUID() };
				linkList.addRow ( row );

				// Find device that is currently associated with selected appliance, select it immediately
				if ( ( selectedApplianceUID != null ) && ( row[1].equals ( selectedApplianceUID ) ) ) {
					highlightedRow = i;
				}
			}

			linkList.setHighlightedRow ( highlightedRow );
			// Kept so linkOKPerformed() can take the device object from the same row index as the
			// list.
			linkViewDevices = devices;
		}
	}

	/*
	 * Panel initialisations
	 */

	private void initOverviewPanel () {
		// List column order (title, UID, status) is relied on by the index-based getRow(...)[1]
		// and [2] accesses.
		overviewList = new KSelectionList ( 57 );
		overviewList.setHeaders ( new String[] { Activator.localizeText ( RESOURCE_LIST_HEADER_TITLE, null ),
				Activator.localizeText ( RESOURCE_LIST_HEADER_UID, null ), Activator.localizeText ( RESOURCE_LIST_HEADER_STATUS, null ) } );
		overviewList.setKListActionListener ( this );

		linkButton = new KPushButton ( Activator.localizeText ( RESOURCE_BUTTON_LINK, null ), false, true );
		( ( PComponent ) linkButton ).setBounds ( X_4, BUTTON_Y_1, BUTTON_WIDTH, BUTTON_HEIGHT );
		linkButton.setLinkButton();
		linkButton.addKActionListener ( this );

		unlinkButton = new KPushButton ( Activator.localizeText ( RESOURCE_BUTTON_UNLINK, null ), false, true );
		( ( PComponent ) unlinkButton ).setBounds ( X_4, BUTTON_Y_1 + BUTTON_HEIGHT + BUTTON_GAP, BUTTON_WIDTH, BUTTON_HEIGHT );
		unlinkButton.addKActionListener ( this );

		overviewBackButton = new KPushButton ( Activator.localizeText ( RESOURCE_BUTTON_BACK, null ), false, true );
		( ( PComponent ) overviewBackButton ).setBounds ( X_4, BUTTON_Y_5, BUTTON_WIDTH, BUTTON_HEIGHT );
		overviewBackButton.addKActionListener ( this );

		overviewOKButton = new KPushButton ( Activator.localizeText ( RESOURCE_BUTTON_OK, null ), false, true );
		( ( PComponent ) overviewOKButton ).setBounds ( X_4, BUTTON_Y_6, BUTTON_WIDTH, BUTTON_HEIGHT );
		overviewOKButton.addKActionListener ( this );

		overviewPanel = new KPanel ( null, "Miele Settings Overview Panel" );
		( ( PComponent ) overviewPanel ).setBounds ( 0, VIEW_PANEL_Y, PANEL_WIDTH, VIEW_PANEL_HEIGHT );
		( ( PComponent ) overviewPanel ).add ( overviewList );
		( ( PComponent ) overviewPanel ).add ( linkButton );
		( ( PComponent ) overviewPanel ).add ( unlinkButton );
		( ( PComponent ) overviewPanel ).add ( overviewBackButton );
		( ( PComponent ) overviewPanel ).add ( overviewOKButton );
	}

	private void initLinkPanel () {
		// Column 1 must hold the UID, because linkOKPerformed() reads it from there.
		linkList = new KSelectionList ( 58 );
		linkList.setHeaders ( new String[] { Activator.localizeText ( RESOURCE_LIST_HEADER_NAME, null ),
				Activator.localizeText ( RESOURCE_LIST_HEADER_UID, null ) } );
		linkList.setKListActionListener ( this );

		linkBackButton = new KPushButton ( Activator.localizeText ( RESOURCE_BUTTON_BACK, null ), false, true );
		( ( PComponent ) linkBackButton ).setBounds ( X_4, BUTTON_Y_5, BUTTON_WIDTH, BUTTON_HEIGHT );
		linkBackButton.addKActionListener ( this );

		linkOKButton = new KPushButton ( Activator.localizeText ( RESOURCE_BUTTON_OK, null ), false, true );
		( ( PComponent ) linkOKButton ).setBounds ( X_4, BUTTON_Y_6, BUTTON_WIDTH, BUTTON_HEIGHT );
		linkOKButton.addKActionListener ( this );

		linkPanel = new KPanel ( null, "Miele Settings Link Panel" );
		( ( PComponent ) linkPanel ).setBounds ( 0, VIEW_PANEL_Y, PANEL_WIDTH, VIEW_PANEL_HEIGHT );
		( ( PComponent ) linkPanel ).add ( linkList );
		( ( PComponent ) linkPanel ).add ( linkBackButton );
		( ( PComponent ) linkPanel ).add ( linkOKButton );
	}

	/**
	 * Creates the service tracker for the application manager.
	 */
	private void createServiceTracker () {
		Class clazz = applicationManagerClass;
		if ( clazz == null ) {
			clazz = loadClass ( "com.zennotec.cp.app.appmodel.ApplicationManager" );
			applicationManagerClass = clazz;
		}

		shellTracker = new ServiceTracker ( bc, clazz.getName(), null );
		shellTracker.open();
	}

	/**
	 * Adds all configured Miele appliances to the list.
	 */
	private void setOverviewData () {
		// If the application manager is not available yet, the overview stays empty and
		// applications stays null.
		ApplicationManager appManager = ( ApplicationManager ) shellTracker.getService();
		if ( appManager == null ) {
			return;
		}

		applications = appManager.getApplications ( "CP-MIELE" );
		// devices runs parallel to applications; index i in both refers to the same appliance.
		devices = new HomebusDevice[applications.length];

		for ( int i = 0; i < applications.length; i++ ) {
			String[] row = new String[3];
			row[0] = KControlFrame.getLocalizedConfigProperty ( applications[i], RESOURCE_APPLICATION_TITLE, true );
			row[1] = applications[i].getString ( PROPERTY_UID, null );
			row[2] = "";
			overviewList.addRow ( row );

			// Each CP-MIELE application is expected to be a MieleApplianceWrapper; any other type
			// fails this cast.
			devices[i] = ( ( MieleApplianceWrapper ) applications[i] ).getHomebusDevice();
		}

		// Sort list by name
		overviewList.sort ( 0, true );

		appliancesUpdated();
	}

	/**
	 * Informs this class about current devices. Required to update status in the table.
	 * 
	 * @param devices
	 *        current devices
	 */
	public void devicesUpdated ( HomebusDevice[] devices ) {
		synchronized ( lock ) {
			// Before setOverviewData() has loaded the applications there is nothing to update.
			if ( isDisposed || ( applications == null ) ) {
				return;
			}

			for ( int i = 0; i < this.devices.length; i++ ) {
				String uid = ( String ) overviewList.getRow ( i ) [ 1 ];

				if ( uid != null ) {
					if ( devices != null ) {
						// Search for devices now having that uid
						for ( int j = 0; j < devices.length; j++ ) {
							// UIDs are matched ignoring case.
							if ( devices[j].getUID().equalsIgnoreCase ( uid ) ) {
								// light up appliance, as it could be found in home bus
								this.devices[i] = devices[j];
								// Setting uid to null marks the appliance as found, so the offline
								// branch below is skipped.
								uid = null;
								break;
							}
						}
					}

					// A linked appliance that is missing from the update, or a null device array,
					// is set to no device and later shown as N/A. Unlinked rows keep their current
					// device.
					if ( uid != null ) {
						// Could not find, this appliance is currently offline
						this.devices[i] = null;
					}
				}
			}

			appliancesUpdated();
		}
	}

	/**
	 * Informs this class about an updated device. Required to update status in the table.
	 * 
	 * @param device
	 *        the device
	 */
	public void deviceUpdated ( HomebusDevice device ) {
		synchronized ( lock ) {
			if ( isDisposed || ( applications == null ) ) {
				return;
			}

			for ( int i = 0; i < devices.length; i++ ) {
				String uid = ( String ) overviewList.getRow ( i ) [ 1 ];

				// Only rows whose UID matches are replaced; the other rows keep their current
				// device.
				if ( ( uid != null ) && device.getUID().equalsIgnoreCase ( uid ) ) {
					devices[i] = device;
				}
			}

			appliancesUpdated();
		}
	}

	/**
	 * Updates the status for all appliances in the list and notifies the list about that.
	 */
	private void appliancesUpdated () {
		// Localized once per refresh instead of once per row.
		final String resourceNA = Activator.localizeText ( RESOURCE_STATUS_NA, null );
		final String resourceOnline = Activator.localizeText ( RESOURCE_STATUS_ONLINE, null );
		final String resourceOffline = Activator.localizeText ( RESOURCE_STATUS_OFFLINE, null );
		final String resourceConflict = Activator.localizeText ( RESOURCE_STATUS_CONFLICT, null );

		for ( int i = 0; i < devices.length; i++ ) {
			String status = null;

			String uid = ( String ) overviewList.getRow ( i ) [ 1 ];

			// An UID set in the list triggers additional checks
			if ( uid != null ) {
				// Check whether there is another entry with that UID
				for ( int j = 0; j < applications.length; j++ ) {
					if ( i != j ) {
						String uidOther = ( String ) overviewList.getRow ( j ) [ 1 ];
						if ( ( uidOther != null ) && uid.equalsIgnoreCase ( uidOther ) ) {
							// There is another entry with that UID
							status = resourceConflict;
							break;
						}
					}
				}
			}

			if ( status == null ) {
				// No conflict, so state could be read from HomebusDevice
				if ( devices[i] != null ) {
					Vector infos = devices[i].getInfoLines();
					// Info lines are scanned from last to first, so the last "status" entry wins.
					for ( int j = infos.size(); j-- > 0; ) {
						InfoLine infoLine = ( InfoLine ) infos.elementAt ( j );
						if ( "status".equals ( infoLine.getType() ) ) {
							status = infoLine.getRaw();
							break;
						}
					}
				}
				// No device, or a device with no status line, shows N/A; otherwise the raw status
				// is reduced to Online or Offline.
				if ( status == null ) {
					status = resourceNA;
				} else {
					status = HomebusControl.isOnline ( status ).booleanValue() ? resourceOnline : resourceOffline;
				}
			}

			overviewList.updateData ( status, i, 2 );
		}
	}

	/*
	 * Helper
	 */

	/**
	 * Tries to load the class with the given name using {@link Class#forName(String)}. If the class is not found, the error is transformed into a {@link NoClassDefFoundError} that
	 * contains the name of the missing class.
	 * 
	 * @param className
	 *        the name of the class
	 * @return the class
	 */
	static Class loadClass ( String className ) {
		try {
			return Class.forName ( className );
		} catch ( ClassNotFoundException e ) {
			// A missing class is turned into an Error, so callers do not need to handle a checked
			// exception.
			throw new NoClassDefFoundError ( e.getMessage() );
		}
	}

	/*
	 * Statics for lazy class loading
	 */

	static Class settingsProviderClass;
	static Class applicationManagerClass;
}
