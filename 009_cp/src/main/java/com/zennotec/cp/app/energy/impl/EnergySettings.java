/*
 * Builds and runs the energy settings screen, which is registered as an OSGi SettingsProvider
 * service when constructed. getUI creates a main panel that shows one page panel at a time: an
 * overview, a general-parameter page or a per-meter tariff page, or a borrowed file browser for
 * import and export. Button and list callbacks arrive in releasedShort and highlightChanged, which
 * switch pages and copy number-pad edits into EnergyProperty objects. OK buttons write the changed
 * values into the wrapper's ConfigNode tree through saveConfiguration and hand it back with
 * wrapper.setConfig. getUI must run before any callback, because every callback uses the panels
 * and buttons it builds.
 */
package com.zennotec.cp.app.energy.impl;

import com.zennotec.cp.app.appmodel.CustomSettingsProvider;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.energy.impl.activator.Activator;
import com.zennotec.cp.app.gui.additional.KFileBrowser;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.settings.KDateFrame;
import com.zennotec.cp.app.gui.settings.KNumberFrame;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.energy.EnergyConstants;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.util.event.EventListener;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * One instance serves as the provider, button listener and list listener, and callbacks tell their
 * sources apart by comparing them with the stored button and list fields.
 */
public class EnergySettings implements CustomSettingsProvider,
KActionListener, KListActionListener
 {
	/**
	 * These are the bounds of each page panel, while the main panel holding them is 788 x 346.
	 */
	public static final int APP_WIDTH  = 794;
	public static final int APP_HEIGHT = 352;

	/** Button dimensions */
	public static final int BUTT_WIDTH  = 191;
	public static final int BUTT_HEIGHT =  49;
	
	/** Button location */
	private static final int BUTT_X1    = 398;
	/**
	 * This equals BUTT_X1 + BUTT_WIDTH + 8 (398 + 191 + 8 = 597), so the two bottom buttons sit
	 * side by side with an 8-pixel gap.
	 */
	private static final int BUTT_X2    = 597;
	
	/**
	 * 297 + BUTT_HEIGHT 49 = 346, so the bottom buttons end exactly at the main panel's lower
	 * edge.
	 */
	private static final int BUTT_Y1    = 297;
	
	/**
	 * These message keys go to Activator.showErrorDialog when mounting the chosen share fails; the
	 * storage key is used for the "usb" and "sd" shares.
	 */
	public static final String MOUNT_NET_SHARE_FAILED  = "Import.Message.MOUNT_NET_SHARE_FAILED";
	public static final String MOUNT_STORAGE_FAILED  = "Import.Message.MOUNT_STORAGE_FAILED";
	
	/** The main panel and the current page. */
	private KPanel mainPanel;
	/**
	 * This is the page currently shown; each create method disposes it and builds a new one, and
	 * while the file browser is open it is taken out of mainPanel but kept so it can be re-added.
	 */
	private KPanel panel;
	
	/** Is visible. */
	private boolean isShown;
	
	/** The listener for events */
	private EventListener listener;
	/**
	 * The wrapper is also cast to DefaultCPConfigurable and KApplication in this class, so the
	 * object passed in must implement both or those casts throw ClassCastException.
	 */
	private EnergyWrapper wrapper;
	
	/**
	 * This is set in the constructor and nulled on unregistering, so repeated disposeProvider
	 * calls unregister only once.
	 */
	private ServiceRegistration registration;
	
	private KSelectionList overviewList;
	private KPushButton overviewOpenButton;
	private KPushButton overviewOKButton;
	
	private KPushButton generalOKButton;
	private KPushButton generalBackButton;
	
	private KPushButton meterOKButton;
	private KPushButton meterBackButton;
	
	private KSelectionList generalList;
	private KSelectionList tarifList;
	
	private EnergyMeter[] metersList;
	/**
	 * -1 means no meter page is open; otherwise it is a zero-based index into metersList, while
	 * the matching config child is named with index + 1.
	 */
	private int selectedMeterIndex;
	
	private EnergyProperty[] generalProperties;
	/**
	 * This is the property whose value the general number pad currently shows and edits; it
	 * changes when another row is highlighted.
	 */
	private EnergyProperty currentGeneral;
	
	private EnergyProperty[] tarifProperties;
	private EnergyProperty currentTarif;
	
	/**
	 * tarifField and dueDate exist only after a meter page has been built, and saving page 3
	 * relies on them.
	 */
	private KNumberFrame tarifField;
	private KDateFrame dueDate;
	
	private KNumberFrame generalField;
	
	private KPushButton importButton;
	private KPushButton exportButton;
	
	protected KFileBrowser fileBrowser;
	protected KApplication browserApp;
	
	private final Activator activator;
	
	/**
	 * The browser's completion event does not tell import from export, so the mode chosen when the
	 * browser was opened is kept here.
	 */
	private boolean lastBrowseIsImport;
	
/**
 * EnergySettings.
 * @param bc The bundle context.
 */
public EnergySettings(BundleContext bc, EnergyWrapper wrapper, Activator activator)
 {
  //Save the parameters.
  this.wrapper = wrapper;
  // Both fields are set before registering, since once the service is registered other bundles can
  // call into it, for example getCategoryName.
  this.activator = activator;
  
	 //Register the settings provider service.
	 registration = bc.registerService(
		 SettingsProvider.class.getName(
			 ),
		 this,
		 null
		 );
 }

//------------------------------------------------

private void fireEvent() 
{
	// Only one listener is held; when none is set, closing is silent.
	if (listener != null)
		listener.event(null,null);
}

public void addCloseListener(EventListener listener)
 {
	 // Each call replaces the previous listener rather than adding to it.
	 this.listener = listener;
 }

/**
 * Gets the user interface.
 * @return The user interface.
 */
public KPanel getUI(
	)
 {
  //Make the gui.
  initGUI();
  
	//Indicate that the panel is shown.
	isShown = true;
	
	//Return the main panel.
	return mainPanel;
 }

//------------------------------------------------

public String getCategoryName()
 {
  // The same title is also appended to every page title through createPageTitle.
  return wrapper.getTitle();
 }

//------------------------------------------------
//SettingsProvider implementation
//------------------------------------------------

private void initGUI()
 {
	//Create the main panel.
	mainPanel = new KPanel(null, "Main energy settings panel");
	// The main panel is fixed here, while the page panels added to it use APP_WIDTH x APP_HEIGHT.
	mainPanel.setBounds(0, 0, 788, 346);
	
	//Create the configuration panel.
	createConfigurationOverviewPanel();
 }

//------------------------------------------------

private KPageTitle createPageTitle()
{
	// The heading text comes from the "TITLE" property of the system preferences application, and
	// the category name is appended after it.
	KApplication app = Activator.getApplication("CP-SYS-PREFS", -1);
	KPageTitle title = new KPageTitle(app.getLocalizedProperty("TITLE"), Insets.getInsets(2, 0, 9, 4));
	title.appendTitle(getCategoryName());
	return title;
}

//------------------------------------------------

private void createConfigurationOverviewPanel()
 {
	//Make a new overview panel.
	if (panel!=null)
		panel.dispose();
	// The previous page is disposed first, so only one page panel is live at a time; every page
	// builder repeats this pattern.
	panel = new KPanel();
	panel.setBounds(0, 0, APP_WIDTH, APP_HEIGHT);
	mainPanel.add(panel);

	KPageTitle title = createPageTitle();
	panel.add(title);

	//Create the overview list.
	overviewList = new KSelectionList(59);
	// y = 27 places the list just below the page title.
	overviewList.setLocation(0, 27);
	overviewList.setHeaders(new String[]{localize("SETTINGS_HEADER_CATEGORY")} );
	overviewList.setKListActionListener(this);
	panel.add(overviewList);
	
	//Add the text entries.
	overviewList.addRow(new Object[]{
		localize("SETTINGS_LIST_GENERAL"),
		});
	// Row 0 is always General and row i + 1 is metersList[i]; releasedShort relies on this layout
	// when it opens a page.
	selectedMeterIndex = -1;
	// A null meter list leaves only the General row.
	metersList = wrapper.getMetersList();
	if (metersList!=null)
	{
		for (int i=0; i<metersList.length; i++)
		{
			String name = metersList[i].getDisplayName();
			overviewList.addRow(new Object[]{ name });
		}
	}
	
	//Create the open button.
	overviewOpenButton = new KPushButton(localize("SETTINGS_BUTTON_OPEN"),false,true);
	overviewOpenButton.setSize(BUTT_WIDTH, BUTT_HEIGHT);
	overviewOpenButton.setLocation(BUTT_X1, BUTT_Y1);
	overviewOpenButton.addKActionListener(this);
	panel.add(overviewOpenButton);
	
	//Create the ok button.
	overviewOKButton = new KPushButton(localize("SETTINGS_BUTTON_OK"),false,true);
	overviewOKButton.setSize(BUTT_WIDTH, BUTT_HEIGHT);
	overviewOKButton.setLocation(BUTT_X2, BUTT_Y1);
	overviewOKButton.addKActionListener(this);
	panel.add(overviewOKButton);
	
	//Create the import button.
	importButton = new KPushButton(localize("SETTINGS_BUTTON_IMPORT"),false,true);
	importButton.setSize(BUTT_WIDTH, BUTT_HEIGHT);
	// Import sits at the top right (y 27) and export below it at 81 = 27 + 49 + 5.
	importButton.setLocation(BUTT_X2, 27);
	importButton.addKActionListener(this);
	panel.add(importButton);
	
	//Create the export button.
	exportButton = new KPushButton(localize("SETTINGS_BUTTON_EXPORT"),false,true);
	exportButton.setSize(BUTT_WIDTH, BUTT_HEIGHT);
	exportButton.setLocation(BUTT_X2, 81);
	exportButton.addKActionListener(this);
	panel.add(exportButton);
 }

//------------------------------------------------

private void createConfigurationPanelCatGeneral()
 {
  //Make a new general panel.
	if (panel!=null)
		panel.dispose();
	panel = new KPanel();
	panel.setBounds(0, 0, APP_WIDTH, APP_HEIGHT);
	mainPanel.add(panel);

	KPageTitle title = createPageTitle();
	title.appendTitle(localize("SETTINGS_LIST_GENERAL"));
	panel.add(title);
	
	//Load configuration data. (fill general properties)
	String[] generalKeys = new String[]
	{
		"K-VALUE",
		"SETPOINT_ELECTRICITY",
		"SETPOINT_CAR",
		"SETPOINT_REFLUX",
	};
	
	// The array order must match the rows added below, because highlightChanged indexes
	// generalProperties by row number.
	generalProperties = new EnergyProperty[generalKeys.length];
	ConfigNode configRoot = ((DefaultCPConfigurable)wrapper).getConfig();
	for (int g=0; g<generalKeys.length; g++)
	{
		String configKey = generalKeys[g];
		// Stored values are assumed to be Double, and a missing key is shown as 0.0.
		Double currentValue = (Double)configRoot.getProperty(configKey);
		if (currentValue==null)
			currentValue = new Double(0);
		
		EnergyProperty sysProperty = new EnergyProperty(currentValue);
		sysProperty.setConfigKey(configKey);
		// A one-element path makes getNode return the config root itself, since it skips element
		// 0.
		sysProperty.setConfigPath(new String[] { ((DefaultCPConfigurable)wrapper).getType() });
		generalProperties[g] = sysProperty;
	}
	
	generalList = new KSelectionList(59);
	generalList.setLocation(0, 27);
	generalList.setHeaders(new String[]{localize("SETTINGS_HEADER_PARAMETER")} );
	generalList.setKListActionListener(this);
	panel.add(generalList);
	
	//Fill the list.
	generalList.addRow(new Object[]{localize("SETTINGS_LIST_KVALUE")});
	generalList.addRow(new Object[]{localize("SETTINGS_LIST_SETP_ELECTRO")});
	generalList.addRow(new Object[]{localize("SETTINGS_LIST_SETP_CAR")});
	generalList.addRow(new Object[]{localize("SETTINGS_LIST_SETP_REFLUX")});
	
	//Create the number pad.
	final int NUM_X1 = BUTT_X1;
	final int NUM_Y1 = 24;
	
	String type = ((DefaultCPConfigurable)wrapper).getType();
	KNumberFrame numberFrame = new KNumberFrame(1,type);
	
	// The pad starts on the first property, matching the first row of the list.
	currentGeneral = generalProperties[0];
	Double currentValue = (Double)((SystemSettingsProvider.SystemProperty)currentGeneral).getDefaultValue();
	numberFrame.setField(currentValue);
	generalField = numberFrame;
	numberFrame.setLocation(NUM_X1, NUM_Y1);
	// The pad is unbounded, so no range check is applied to entered values.
	numberFrame.setMin(Double.NEGATIVE_INFINITY);
	numberFrame.setMax(Double.POSITIVE_INFINITY);
	numberFrame.setHeadline(localize("SETTINGS_NUMPAD_TITLE"));
	numberFrame.setTexts(localize("SETTINGS_NUMPAD_CANCEL"),localize("SETTINGS_NUMPAD_OK"),localize("SETTINGS_NUMPAD_DELETE"));
	numberFrame.setVisible(true);
	panel.add(numberFrame);
	
	//Create the ok button.
	generalOKButton = new KPushButton(localize("SETTINGS_BUTTON_OK"),false,true);
	generalOKButton.setSize(BUTT_WIDTH, BUTT_HEIGHT);
	generalOKButton.setLocation(BUTT_X1, BUTT_Y1);
	generalOKButton.addKActionListener(this);
	panel.add(generalOKButton);
	
	//Create the back button.
	generalBackButton = new KPushButton(localize("SETTINGS_BUTTON_BACK"),false,true);
	generalBackButton.setSize(BUTT_WIDTH, BUTT_HEIGHT);
	generalBackButton.setLocation(BUTT_X2, BUTT_Y1);
	generalBackButton.addKActionListener(this);
	panel.add(generalBackButton);
 }
 
//------------------------------------------------

private void createConfigurationPanelEnergyTarifs(EnergyMeter meter, int meterIndex)
 {
  //Make a new tarif panel.
	if (panel!=null)
		panel.dispose();
	panel = new KPanel();
	panel.setBounds(0, 0, APP_WIDTH, APP_HEIGHT);
	mainPanel.add(panel);

	KPageTitle title = createPageTitle();
	title.appendTitle(meter.getDisplayName());
	panel.add(title);
	
	//Determine the tarifs to show.
	int count = isElectricityMeter(meter.getMeterType()) ? 9 : 1;
	
	//Load configuration data. (fill tarif properties)
	tarifProperties = new EnergyProperty[count];
	ConfigNode configRoot = ((DefaultCPConfigurable)wrapper).getConfig();
	// meterIndex arrives one-based from releasedShort, so the first meter in the list reads child
	// "METER1" and keys "METER_RATE_1" onward.
	ConfigNode meterNode = configRoot.getChild("METER"+meterIndex);
	// The rate numbers run 1..count, while the array slots run 0..count-1.
	for (int r=1; r<=tarifProperties.length; r++)
	{
		String configKey = "METER_RATE_" + r;
		Double currentValue = (Double)meterNode.getProperty(configKey);
		if (currentValue==null)
			currentValue = new Double(0);
		
		EnergyProperty sysProperty = new EnergyProperty(currentValue);
		sysProperty.setConfigKey(configKey);
		// The two-element path makes getNode descend into the "METERn" child at save time, and it
		// throws NoSuchElementException if that child is absent.
		sysProperty.setConfigPath(new String[] { ((DefaultCPConfigurable)wrapper).getType(), "METER"+meterIndex });
		tarifProperties[r-1] = sysProperty;
	}
	
	//Create the meter tarif and qoutation list.
	tarifList = new KSelectionList(59);
	tarifList.setLocation(0, 27);
	tarifList.setHeaders(new String[]{localize("SETTINGS_HEADER_TARIF")} );
	tarifList.setKListActionListener(this);
	panel.add(tarifList);
	
	//Fill the list.
	for (int i=1; i<=count; i++)
	{
		// Row labels carry the 1-based tariff number, so row i-1 maps to tarifProperties[i-1].
		tarifList.addRow(new Object[] {
			localize("SETTINGS_LIST_TARIF", "" + i) 
			});
	}
	
	//Create the number pad.
	final int NUM_X1 = BUTT_X1;
	final int NUM_Y1 = 24;
	final int DATE_Y = 103;
	
	String type = ((DefaultCPConfigurable)wrapper).getType();
	KNumberFrame numberFrame = new KNumberFrame(1,type);
	tarifField = numberFrame;
	numberFrame.setLocation(NUM_X1, NUM_Y1);
	currentTarif = tarifProperties[0];
	Double currentValue = (Double)((SystemSettingsProvider.SystemProperty)currentTarif).getDefaultValue();
	numberFrame.setField(currentValue);
	numberFrame.setMin(Double.NEGATIVE_INFINITY);
	numberFrame.setMax(Double.POSITIVE_INFINITY);
	numberFrame.setHeadline(localize("SETTINGS_NUMPAD_TITLE"));
	numberFrame.setTexts(localize("SETTINGS_NUMPAD_CANCEL"),localize("SETTINGS_NUMPAD_OK"),localize("SETTINGS_NUMPAD_DELETE"));
	numberFrame.setVisible(true);
	panel.add(numberFrame);
	
	//Create the due date selection.
	dueDate = new KDateFrame();
	dueDate.setDateFormat((byte) 1);
	dueDate.setAfterToday(true);
	dueDate.setSpinHeadline(localize("SETTINGS_TARIF_DATE"));
	dueDate.setLocation(NUM_X1, DATE_Y);
	panel.add(dueDate);
	
	// The due date is read from the config root, not the meter node, so all meters share it. It is
	// expected as three dash-separated integers in day, month, year order. Other token counts are
	// logged, and a non-numeric token throws NumberFormatException, which is caught by
	// releasedShort's outer handler.
	String dateValue = (String)configRoot.getProperty("TARIFF_DUE_DATE");
	if (dateValue!=null)
	{
		StringTokenizer tokenizer = new StringTokenizer(dateValue,"-");
		if (tokenizer.countTokens()==3)
		{
			int day   = Integer.parseInt(tokenizer.nextToken());
			int month = Integer.parseInt(tokenizer.nextToken());
			int year  = Integer.parseInt(tokenizer.nextToken());
			dueDate.setSpinValues(day, month, year);
		}
		else Logger.error("wrong date value for 'TARIFF_DUE_DATE' = '"+dateValue+"'",new RuntimeException());
	}
	
	//Create the ok button.
	meterOKButton = new KPushButton(localize("SETTINGS_BUTTON_OK"),false,true);
	meterOKButton.setSize(BUTT_WIDTH, BUTT_HEIGHT);
	meterOKButton.setLocation(BUTT_X1, BUTT_Y1);
	meterOKButton.addKActionListener(this);
	panel.add(meterOKButton);
	
	//Create the back button.
	meterBackButton = new KPushButton(localize("SETTINGS_BUTTON_BACK"),false,true);
	meterBackButton.setSize(BUTT_WIDTH, BUTT_HEIGHT);
	meterBackButton.setLocation(BUTT_X2, BUTT_Y1);
	meterBackButton.addKActionListener(this);
	panel.add(meterBackButton);
 }
 
//------------------------------------------------

private void initFileBrowser(boolean isImport)
 {
	// Any browser from an earlier import or export is deactivated and dropped, so the block below
	// builds a fresh one for this request.
	if (browserApp!=null)
	{
		browserApp.deactivate();
		browserApp = null;
		fileBrowser = null;
	}
	
	if (fileBrowser == null)
	{
		//Use a file browser from another application also implementing the
		//KFileBrowser class
		browserApp = activator.getFileBrowser();
		// The borrowed application is activated before its UI is fetched, and that UI must be a
		// KFileBrowser for the cast to succeed.
		browserApp.activate();
		fileBrowser = (KFileBrowser) browserApp.getUI();
		//add the action listeners
		fileBrowser.addKActionListener(this);
	}
	
	lastBrowseIsImport = isImport;
	
	//Only show files with the history file extension.
	fileBrowser.setFilter(getHistoryFilesFilter());
	
	String buttonText = isImport ? localize("SETTINGS_BUTTON_IMPORT") : localize("SETTINGS_BUTTON_EXPORT");
	fileBrowser.setEnergyMode(isImport, buttonText);
 }

private String[] getHistoryFilesFilter() 
{
	String[] filter = new String[1];
	// ".dat" is the default, and a configured EXPORT_FILENAME_EXTENSION replaces it; only one
	// extension is ever filtered.
	filter[0] = ".dat";
	
	//Use the configured extension, if any.
	ConfigNode configRoot = ((DefaultCPConfigurable)wrapper).getConfig();
	String propValue = (String)configRoot.getProperty("EXPORT_FILENAME_EXTENSION");
	if (propValue!=null)
		filter[0] = propValue;
	
	return filter;
}

//------------------------------------------------

private boolean isElectricityMeter(int meterType)
{
	// A linear scan over the constant list: the type is electric if it matches any entry.
	int[] elTypes = EnergyConstants.ELECTRICITY_ENERGY_FORMS;
	for (int i=0; i<elTypes.length; i++)
	{
		if (meterType==elTypes[i])
			return true;
	}
	return false;
}

//------------------------------------------------

/**
 * Disposes the provider and unregisters its service.
 */
public void disposeProvider(
	)
 {
	//If we have to unregister the settings provider service.
  if (registration != null)
   {
	  //Unregister the settings provider service.
	  registration.unregister();
		registration = null;
   }
	
	//Delegate.
	dispose();
 }

//------------------------------------------------

/**
 * Cleanup actions upon disposal.
 */
public void dispose(
	)
 {
  //Indicate that the panel is not shown.
  isShown = false;
	
	//Dispose the main panel.
  if (mainPanel != null)
   {
	  // Only the main panel is disposed here; the next getUI call rebuilds every page from
	  // scratch.
	  mainPanel.dispose();
	  mainPanel = null;
   }
  
	if (browserApp!=null)
	{
		browserApp.deactivate();
		browserApp = null;
	}
	fileBrowser = null;
 }

//------------------------------------------------

/**
 * configurationUpdated
 * Indicates that a configuration update was received.
 */
public void configurationUpdated(
	)
 {
	// While hidden nothing is done, and while shown the pages are not refreshed either.
	if (!isShown)
		return;
 }
 
/*----------------------------------------------*
 | long press events                            |
 *==============================================*/

public void longPress(KAction theKAction)
{
}

//------------------------------------------------

public void releasedLong(KAction theKAction)
{
	//Do the same as when short press.
	releasedShort(theKAction);
}

//------------------------------------------------

public void releasedShort(KAction theKAction)  
{
	// Any Throwable raised while handling a button is logged here, so a failure never propagates
	// back into the GUI toolkit.
	try
	{
		PComponent source = theKAction.getSource();
		Logger.debug("action: " + source);
	
		//Save.
		if (source == overviewOKButton)
		{
			// With page index 1, saveConfiguration selects no property array and skips the
			// due-date branch, so it only passes the current root to wrapper.setConfig. The close
			// listener is notified after dispose.
			isShown = false;
			saveConfiguration(1);
			dispose();
			fireEvent();
		}
		//Open selected meter.
		else if (source == overviewOpenButton)
		{
			// The overview row maps to a page. For example, highlighted row 2 gives
			// selectedMeterIndex 1 and config child "METER2", while -1 (no highlight) opens
			// nothing.
			int selectedOverviewCategory = overviewList.getHighlightedRow();
			selectedMeterIndex = -1;
		
			if (selectedOverviewCategory != -1) 
			{
				//General category.
				if (selectedOverviewCategory == 0)
					createConfigurationPanelCatGeneral(); 
				else
				{
					//Tarifs and quotations.
					selectedMeterIndex = selectedOverviewCategory - 1;
					createConfigurationPanelEnergyTarifs(metersList[selectedMeterIndex],selectedMeterIndex+1);
				}
			}
		}
		else if (source == importButton || source == exportButton)
		{
			// The overview page is only removed, not disposed, so it can be put back after
			// browsing.
			mainPanel.remove(panel);
			initFileBrowser(source == importButton);
			mainPanel.add(fileBrowser);
		}
		else if (source.equals(fileBrowser))
		{
			//A file was chosen in the browser.
			if (theKAction.getActionType() == 5)
			{
				// Action type 5 is handled as a confirmed choice; any other browser action just
				// returns to the saved page below. Only the first selected entry is used.
				String selected = (fileBrowser.getSelected())[0];
				String shareName = (fileBrowser.getSelectedShare());
				
				FSMount mount;
				try
				{
				 // getLocalPath is inside the same try, so a failure there is also reported as a
				 // mount failure. The return then leaves the browser on screen.
				 mount = wrapper.mount(shareName);
				 mount.getLocalPath(); 
				}
				catch (Exception e)
				{
					String errorKey;
					// "usb" and "sd" are compared ignoring case; any other share name counts as a
					// network share.
					if ("usb".equalsIgnoreCase(shareName) || "sd".equalsIgnoreCase(shareName))
					  errorKey = MOUNT_STORAGE_FAILED;
					else
					  errorKey = MOUNT_NET_SHARE_FAILED;
				
					Activator.showErrorDialog(errorKey, null);
					return;
				}

				try
				{
					// Import or export errors are only logged, and the unmount below still runs.
					if (lastBrowseIsImport)
						wrapper.importSelected(mount,selected);
					else
						wrapper.exportSelected(mount,selected);
				}
				catch (Throwable t)
				{
					Logger.error("Error in mount listener!", t);
				}
				
				try
				{
					//always unmount..
					mount.unmount();
				}
				catch (IOException ioe)
				{
					Logger.error("Cannot unmount!", ioe);
				}
			}
			
			// removeAll drops the browser, and the kept page panel is shown again.
			mainPanel.removeAll();
			mainPanel.add(panel);
		}
		else if (source == generalBackButton)
		{
			createConfigurationOverviewPanel(); 
		}
		else if (source == generalOKButton)
		{
			// The pad's pending edit is committed first; otherwise a change to the
			// still-highlighted row would be lost.
			updateNewGeneralValues();
			saveConfiguration(2);
			// After saving, the overview is rebuilt, which reloads the meter list from the
			// wrapper.
			createConfigurationOverviewPanel(); 
		}
		else if (source == meterBackButton)
		{
			createConfigurationOverviewPanel(); 
		}
		else if (source == meterOKButton)
		{
			updateNewTarifValues();
			saveConfiguration(3);
			createConfigurationOverviewPanel(); 
		}
	}
	catch (Throwable t)
	{
		Logger.error("Exception in Energy Settings", t);
	}
}

//------------------------------------------------

public void risingEdge(KAction theKAction)
{
}

//------------------------------------------------
//KListActionListener implementation
//------------------------------------------------

public void highlightChanged(KSelectionList source, int row)
{
	Logger.debug("highlightChanged to row " + row + " in list " + source);
	
	if (source == overviewList)
	{
		// Open is enabled only while an overview row is highlighted.
		overviewOpenButton.setEnabled(row!=-1);
	}
	else if (source == tarifList && row != -1)
	{
		//Keep the edited value of the previous row.
		updateNewTarifValues();
		
		// The previous row's pad edit was stored just above. The new row then shows its pending
		// value if one exists, or else its default, so edits survive switching rows until OK.
		currentTarif = tarifProperties[row];
		Double newValue = currentTarif.getNewValue();
		Double actualValue = newValue!=null ? newValue
			// using default value..
		  : (Double)((SystemSettingsProvider.SystemProperty)currentTarif).getDefaultValue();
		tarifField.setField(actualValue);
	}
	else if (source == generalList && row != -1)
	{
		//Keep the edited value of the previous row.
		updateNewGeneralValues();
		
		currentGeneral = generalProperties[row];
		Double newValue = currentGeneral.getNewValue();
		Double actualValue = newValue!=null ? newValue
			// using default value..
		  : (Double)((SystemSettingsProvider.SystemProperty)currentGeneral).getDefaultValue();
		generalField.setField(actualValue);
	}
}

//------------------------------------------------

public void selectionChanged(KSelectionList source, int row, int column,
	boolean selected)
{
}

//------------------------------------------------

void updateNewTarifValues()
{
	// Only a modified pad value is recorded; untouched properties keep a null new value, which
	// saveConfiguration skips.
	if (tarifField.isModified())
		currentTarif.setNewValue(new Double(tarifField.getField()));
}

//------------------------------------------------

private void updateNewGeneralValues()
{
	if (generalField.isModified())
		currentGeneral.setNewValue(new Double(generalField.getField()));
}

//------------------------------------------------

String localize(String property)
{
	// Localized texts come from the wrapper acting as a KApplication.
	return ((KApplication)wrapper).getLocalizedProperty(property);
}

//------------------------------------------------

String localize(String property, String parameter)
{
	// Passes one substitution argument, for example localize("SETTINGS_LIST_TARIF", "3") for the
	// third tariff row.
	return ((KApplication)wrapper).getLocalizedProperty(property, new String[] { parameter } );
}

//------------------------------------------------

private void saveConfiguration(int pageIndex)
{
	String configKey;
	String[] configPath;
	
	//Get the config root
	ConfigNode configRoot = ((DefaultCPConfigurable)wrapper).getConfig();
	// Page index 2 saves general properties and 3 saves tariffs; any other index, such as 1 from
	// the overview, saves no properties.
	EnergyProperty[] properties = null;
	
	//Pick the properties of the given page.
	if (pageIndex==2)
		//Save the changed general properties.
		properties = generalProperties;
	else if (pageIndex==3)
		//Save the changed tarif properties.
		properties = tarifProperties;
	
	if (properties!=null)
	{
		for (int i=0; i<properties.length; i++)
		{
			EnergyProperty prop = properties[i];
			configKey = prop.getConfigKey();
			configPath = prop.getConfigPath();
			// A missing path becomes a one-element array, which makes getNode return the root.
			if (configPath == null)
				configPath = new String[1];
			
			Object value = prop.getNewValue();
			// A value is written only if a new value exists and differs from the default; a NaN
			// new value removes the key instead of storing it.
			boolean isModified = 
				value != null &&
				!value.equals(prop.getDefaultValue());
			
			if (isModified)
			{
				ConfigNode configNode = getNode(configRoot, configPath);
				if (value instanceof Float && ((Float)value).isNaN())
					configNode.removeProperty(configKey);
				else
				if (value instanceof Double && ((Double)value).isNaN())
					configNode.removeProperty(configKey);
				else
					configNode.setProperty(configKey, value);
			}
		}
	}
	
	//Handle special tarif properties.
	if (pageIndex==3)
	{
		//Save changes of due date.
		if (dueDate.isModified())
		{
			// The spin texts are joined with "-" in the same day-month-year form that the tariff
			// page parses on load.
			String[] texts = dueDate.getSpinTexts();
			String val = texts[0] + "-" + texts[1] + "-" + texts[2];
			configRoot.setProperty("TARIFF_DUE_DATE", val); 
		}
	}
	
	//Save the config.
	wrapper.setConfig(configRoot);
}

//------------------------------------------------

private static void setConfigDouble(ConfigNode configNode, String key, Double value)
{
	// A NaN value removes the key rather than storing NaN.
	if (value.isNaN())
		//remove this property.
		configNode.removeProperty(key);
	else
		configNode.setProperty(key, value);
}

//------------------------------------------------

static public ConfigNode getNode(ConfigNode root, String[] tree)
 {
  // tree[0] names the root itself and is never looked up, and the walk descends through tree[1..].
  // For example, {type, "METER2"} returns root.getChild("METER2"), while an array of length 0 or 1
  // returns the root unchanged. A missing child throws NoSuchElementException naming the child and
  // its parent.
  ConfigNode current = root;
  
	int depth = tree.length;
	for (int i = 1; i < depth; i++)
	{
		current = current.getChild(tree[i]);
		if (current == null)
			throw new NoSuchElementException(
				"child '" + tree[i] + "' of parent '" + tree[i - 1] + "' not found!"
				);
	}
	
	return current;
 }

}
