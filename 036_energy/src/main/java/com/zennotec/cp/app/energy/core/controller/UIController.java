package com.zennotec.cp.app.energy.core.controller;

import com.zennotec.cp.app.energy.core.config.ConfigManager;
import com.zennotec.cp.app.energy.core.config.Settings;
import com.zennotec.cp.app.energy.core.error.ErrorHandler;
import com.zennotec.cp.app.energy.core.testing.RTISender;
import com.zennotec.cp.app.energy.core.util.MyLogger;
import com.zennotec.cp.sys.energy.EnergyDatapoints;
import com.zennotec.cp.sys.energy.EnergyGUI;
import com.zennotec.cp.sys.energy.EnergyGUIListener;
import com.zennotec.cp.sys.energy.EnergyService;

import java.text.DecimalFormat;

/**
 * UIController
 * 
 * Handles user events coming from the GUI.
 * 
 */
public class UIController implements EnergyGUIListener {

	/*==========================================================================
	 * Static attributes, subclasses and methods
	 *=========================================================================*/

	// Performance related

	/** 
	 * The interval in milliseconds to perform a new background fetch from the M.U.C.
	 */
	private int uiUpdateWaitTime = 10000;
	
	/**
	 * Like "uiUpdateWaitTime", but for activating the "asynch. update mode".
	 */
	private boolean uiAsynchMode = true;
	
	/** 
	 * Indicates whether the GUI should be blocked against user input. 
	 * The GUIUpdater thread disables the GUI when this flag is set and re-enables it after its update.
	 */
	private volatile boolean blockGUI = true;

	/**
	 * Hints this controller for a necessary GUI update.
	 * The GUIUpdater thread is "woken up" by an interrupt when the user expects a fresh update 
	 * of the GUI.
	 */
	public void triggerUIUpdater() {
		logger.finest("UIController", "Triggering UI updater");
		if (running & guiUpdater != null) {
			uiUpdateTriggered = true;
			guiUpdater.interrupt();
		}
	}

	/*==========================================================================
	 * Instance attributes and methods
	 *=========================================================================*/
	
	/*--------------------------------------------------------------------------
	 *  Core attributes
	 *------------------------------------------------------------------------*/
	
	/** The corresponding logger. */
	private MyLogger logger = MyLogger.getInstance();
	
	/** The central class EnergyService. */
	private EnergyService energyService;
	
	/** A reference to the corresponding GUI. */
	private EnergyGUI gui;
	
	/** The active observation period for the GUI. */
	private int period = 1;

	/** The active energy type for the GUI. */
	private int energyType = -1;
	
	/** The page of the GUI currently active. */
	private int pageShowing = 1;

	/*--------------------------------------------------------------------------
	 *  Auxiliary attributes
	 *------------------------------------------------------------------------*/
	
	/** The corresponding DataProcessor. */
	private DataProcessor dataProcessor = null;
	
	/** The corresponding ConfigManager. */
	private ConfigManager configManager = null;
	
	/** A utility instance of DecimalFormat, for getting two digits after the decimal point in the GUI. */
	private DecimalFormat f2 = new DecimalFormat("0.00");

	/*--------------------------------------------------------------------------
	 * Thread attributes
	 *------------------------------------------------------------------------*/
	
	/** Toggle for the running state of the thread. */
	private volatile boolean running = false;
	
	/** The instance of the thread backing up this class. */
	private volatile GUIUpdater guiUpdater;

	/** Set when an immediate GUI update has been requested. */
	protected volatile boolean uiUpdateTriggered = false;

	/*--------------------------------------------------------------------------
	 * Active value attributes 
	 *------------------------------------------------------------------------*/
	
	/** "Momentary costs" - see JavaDoc for the corresponding setter ("setActualValues"). */
	private float momentaryCosts = 0;

	/** "Momentary consumption" (depending on the active energy type) - see JavaDoc for the corresponding setter ("setActualValues"). */
	private double momentaryConsumption = 0;

	/** "Total costs" - see JavaDoc for the corresponding setter ("setTotalValues"). */
	private float totalCosts = 0;

	/** "Total consumption" (depending on the active energy type)  - see JavaDoc for the corresponding setter ("setTotalValues"). */
	private double totalConsumption = 0;
	
	/** Tariff rate, in cents. */
	private float tariffRate = 0;
	
	/** Tariff timeout, default is: No timeout. */
	private String tariffTimeout = "--";
	
	/** Tariff tendency indicator. */
	private int tariffTendency = 0;
	
	// For page "Statistics":
	
	/** 
	 * Values for the left-side text fields of the Statistics page ("Overview data"). 
	 * Total costs for the previous period (depending on the chosen observation period).
	 */
	private float preTotalCosts = 0;

	/** 
	 * Values for the left-side text fields of the Statistics page ("Overview data"). 
	 * Relative costs for the previous period (depending on the chosen observation period).
	 */
	private float preRelativeCosts = 0;

	/** 
	 * Values for the left-side text fields of the Statistics page ("Overview data"). 
	 * Total consumption for the previous period (depending on the chosen observation period). 
	 */
	private double preTotalConsumption = 0;

	/** 
	 * Values for the left-side text fields of the Statistics page ("Overview data"). 
	 * Relative consumption for the previous period (depending on the chosen observation period).
	 */
	private double preRelativeConsumption = 0;
	
	/**
	 * Represents the total setpoint value for the current period.
	 */
	private double consumptionSetpoint = 0;
	
	/**
	 * Represents the relative setpoint value for the current period.
	 */
	private double consumptionRelativeSetpoint = 0;

	/**
	 * Represents the values for the statistics graph on the "Statistics" page.
	 */
	private double[] graphValues;
	
	/** 
	 * The previous period timeframe to be displayed on the GUI. 
	 */
	private String previousPeriodTimeframe = "--";

	/** 
	 * The relative previous period timeframe to be displayed on the GUI. 
	 */
	private String previousPeriodRelativeTimeframe = "--";

	/** 
	 * The current period timeframe to be displayed on the GUI. 
	 */
	private String currentPeriodTimeframe = "--";

	/** 
	 * The relative current period timeframe to be displayed on the GUI. 
	 */
	private String currentPeriodRelativeTimeframe = "--";

	/** Indicates whether the associated M.U.C is currently connected. */
	protected volatile boolean mucConnected = false;
	
	/**
	 * Indicates whether the center area of the GUI is enabled or not.
	 * 
	 * This flag is checked in checkGUIStatusChange(), and on a change of the flag enables or disables the GUI.
	 */
	protected volatile boolean guiEnabled = true;
	
	/**
	 * Keeps track of whether the GUI is currently locked, so that the EnergyService is only notified 
	 * when this state actually changes.
	 */
	protected volatile boolean guiLockedState = true;
	
	/*--------------------------------------------------------------------------
	 * Invalid relation attributes 
	 *------------------------------------------------------------------------*/

	/** Indicates whether the VP "momentary consumption" represents at least one invalid VR. */
	private boolean momentaryConsumptionInvalid = false;

	/** Indicates whether the VP "total consumption" represents at least one invalid VR. */
	private boolean totalConsumptionInvalid = false;

	/** Indicates whether the VP "previous total consumption" represents at least one invalid VR. */
	private boolean preTotalConsumptionInvalid = false;
	
	/** Indicates whether the VP "previous relative consumption" represents at least one invalid VR. */
	private boolean preRelativeConsumptionInvalid = false;

	/*--------------------------------------------------------------------------
	 * Definitely not-so-nice attributes
	 *------------------------------------------------------------------------*/
	
	/** Electricity value set. */
	private UIValueSet electricityValueSet = new UIValueSet();

	/** Car value set. */
	private UIValueSet carValueSet = new UIValueSet();

	/** Reflux value set. */
	private UIValueSet refluxValueSet = new UIValueSet();
	
	/** Gas value set. */
	private UIValueSet gasValueSet = new UIValueSet();

	/** Cold water value set. */
	private UIValueSet waterColdValueSet = new UIValueSet();

	/** Warm water value set. */
	private UIValueSet waterWarmValueSet = new UIValueSet();

	/** Heating oil value set. */
	private UIValueSet heatingOilValueSet = new UIValueSet();
	
	/** District heating value set. */
	private UIValueSet districtHeatingValueSet = new UIValueSet();
	
	/*--------------------------------------------------------------------------
	 * Special service...
	 *------------------------------------------------------------------------*/
	
	// DataPoints...
	EnergyDatapoints dps;
	
	/*--------------------------------------------------------------------------
	 * Methods
	 *------------------------------------------------------------------------*/
	
	/**
	 * Creates a new instance of this class with a given EnergyService instance injected. 
	 * 
	 * @param energyService The central EnergyService instance. 
	 * @param dataProcessor The DataProcessor to retrieve all the value frames from (already created, of course).
	 * @param configManager The concerning ConfigManager.
	 * 
	 */
	public UIController(EnergyService energyService, DataProcessor dataProcessor, ConfigManager configManager) {
		// The constructor registers this controller as GUI listener right away, so callbacks may
		// arrive before the interval and energy type below are set.
		this.energyService = energyService;
		this.dataProcessor = dataProcessor;
		this.configManager = configManager;
		
		energyService.registerGUIListener(this);

		// Important settings
		if (configManager != null) {
			// Set the global MUC request interval, if possible
			try {
				// The configured interval is in seconds and is kept in milliseconds, e.g. "10"
				// becomes 10000. If it cannot be read or parsed, the default of 10000 ms stays.
				uiUpdateWaitTime = Integer.parseInt(configManager.getMUCRequestInterval()) * 1000;
			} catch (Exception e) {}
			
			// Check interval (and set asynch mode)
			if (uiUpdateWaitTime == 0) {
				uiUpdateWaitTime = 1;
			}
			
			// A negative interval switches asynch mode off. Value frames are then fetched directly
			// in the event handlers, and setMUCConnected never starts a GUIUpdater.
			if (uiUpdateWaitTime < 0) {
				uiUpdateWaitTime = 0;
				
				uiAsynchMode = false;
			}
			
			// Use the first energy type that is active
			for (int i = 1; i <= 8; i++) {
				// The DataProcessor is used here only when configManager is not null, so a null
				// ConfigManager also leaves the energy type unset.
				if (dataProcessor.probeEnergyType(i)) {
					energyType = i;
					
					break;
				}
			}
		}
		
		// DataPoints
		dps = this.energyService.getDatapoints();
	}
	
	/**
	 * Releases the GUI. This method is intended to be called from the concerning GUI, if it was closed.
	 */
	public void applicationGUIClosing() {
		// Release GUI
		gui = null;
	}

	/**
	 * Observes the GUI. This method is intended to be called from the concerning GUI, if it was opened.
	 */	
	public void applicationGUIShowing() {
		// Observe GUI
		gui = energyService.getGUI();
		// The consumption page is filled once on opening. It only shows values when the M.U.C. is
		// connected (see updateConsumptionScreen).
		if (gui != null) {
			// Initially update the consumption page
			updateConsumptionScreen();
		}
	}
	
	/**
	 * The updater is only stopped when asynch mode is on and running is set. In that case the
	 * interrupt wakes the thread from its sleep so it can see running == false and leave its loop.
	 */
	public void disppose() {
		// Release references
		energyService = null;
		
		// Stop background updaters, if asynch. mode
		if (uiAsynchMode && running) {
			running = false;
			
			// guiUpdater cannot be null here: in asynch mode running is only set together with the
			// creation of a new GUIUpdater.
			guiUpdater.interrupt();
			guiUpdater = null;
		}
		
		// Release references
		gui = null;
	}

	public void energyFormChanged(String formName, int type, String formValue) {
		// The energy type is taken over before blocking, so the next updater cycle and the direct
		// update below both use the new type.
		energyType = type;
		logger.finest("UIController", new StringBuffer("'energyFormChanged' was called. Energy type: ").append(type).toString());
		
		// Block and update GUI emulation (a kind of replacement for a "proper synchronization")
		blockGUI = true;
		
		try {
			// Update value frame directly, or let the background thread do it in asynch. mode
			if (!uiAsynchMode) {
				// In synchronous mode the current frame is fetched on the calling thread. The
				// final argument false marks this as a foreground fetch, unlike the background
				// fetch in GUIUpdater.
				updateValues(dataProcessor.getValueFrame(period, energyType, false));
			}
			else {
				// In asynch mode the screen refresh below still shows the old cached values. The
				// updater thread then fetches the new frame, redraws the screen and re-enables the
				// GUI.
				triggerUIUpdater();
			}
			
			
			// Page 1 is the consumption page and page 2 the statistics page, as set in
			// pageConsumptionShowing and pageStatisticsShowing.
			if (pageShowing == 1) {
				updateConsumptionScreen();
			}
			else {
				updateStatisticsScreen();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Unblocking GUI occurs in background thread
	}
	
	public void observationPeriodChanged(int period) {
		logger.fine("UIController", new StringBuffer("'observationPeriodChanged' was called. Period: ").append(period).toString());
		
		// Block and update GUI emulation (a kind of replacement for a "proper synchronization")
		blockGUI = true;
		
		// The blockGUI flag is set even when no energy type is active. The updater thread then
		// still disables and re-enables the GUI in its next cycle.
		if (energyType != -1) {
			try {
				// The period is only stored when an energy type is known. Otherwise the new period
				// is ignored and the old one stays.
				this.period = period;
				
				// Update value frame directly, or let the background thread do it in asynch. mode
				if (!uiAsynchMode) {
					updateValues(dataProcessor.getValueFrame(period, energyType, false));
				}
				else {
					triggerUIUpdater();
				}

				
				if (pageShowing == 1) {
					updateConsumptionScreen();
				}
				else {
					updateStatisticsScreen();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Unblocking GUI occurs in background thread
	}	
	
	public void pageConsumptionShowing() {
		logger.fine("UIController", "'pageConsumptionShowing' was called.");
		
		// The page index is only changed when an energy type is active, so the updater thread
		// keeps redrawing the previous page until one is.
		if (energyType != -1) {
			try {
				pageShowing = 1;
				updateConsumptionScreen();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void pageStatisticsShowing() {
		logger.finest("UIController", "'pageStatisticsShowing' was called.");

		if (energyType != -1) {
			try {
				pageShowing = 2;
				updateStatisticsScreen();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method is synchronized with updateValues, so a screen refresh never sees a half-copied
	 * value frame.
	 */
	private synchronized void updateConsumptionScreen() {
		if (gui == null) {
			gui = energyService.getGUI();
		}
		
		// While the M.U.C. is disconnected, nothing is written, and the GUI keeps whatever it
		// showed last.
		if (gui != null && mucConnected) {
			// Actual values
			if ((energyType == 1 || energyType == 2 || energyType == 3) && !momentaryConsumptionInvalid) {
				gui.setActualValues(f2.format(momentaryConsumption), f2.format(momentaryCosts));
			}
			else {
				gui.setActualValues("--", "--");
			}
			
			// Total values
			if (!totalConsumptionInvalid) {
				gui.setTotalValues(f2.format(totalConsumption), f2.format(totalCosts));
			}
			else {
				gui.setTotalValues("--", "--");
			}
			
			// Tariff (rate only, no timeout and no tendency)
			gui.setTariff(f2.format(tariffRate), null, -2);
		}
	}
	
	private synchronized void updateStatisticsScreen() {
		if (gui == null) {
			gui = energyService.getGUI();
		}
		
		if (gui != null && mucConnected) {
			
			// graphValues is passed as stored and may still be null before the first value frame
			// was copied.
			gui.setStatisticsGraphValues(graphValues);
			
			// Statistics "actuals"
			if (!totalConsumptionInvalid) {
				gui.setStatisticsActual(f2.format(totalConsumption), f2.format(totalCosts));
			}
			else {
				gui.setStatisticsActual("--", "--");
			}
			
			// Pre-total values
			if (preTotalConsumptionInvalid) {
				gui.setStatisticsPreviousTotal(previousPeriodTimeframe, "--", "--");
			}
			else {
				gui.setStatisticsPreviousTotal(previousPeriodTimeframe, f2.format(preTotalConsumption), f2.format(preTotalCosts));
			}
			
			// Pre-relative values
			if (period == 1) {
				gui.setStatisticsPreviousRelative(previousPeriodRelativeTimeframe, "--", "--");
			}
			else if (preRelativeConsumptionInvalid) {
				gui.setStatisticsPreviousRelative(previousPeriodRelativeTimeframe, "--", "--");
			}
			else {
				gui.setStatisticsPreviousRelative(previousPeriodRelativeTimeframe, f2.format(preRelativeConsumption), f2.format(preRelativeCosts));
			}
			
			// Setpoints
			if ((energyType == 1 || energyType == 2 || energyType == 3)) {
				gui.setStatisticsSetpointTotal(currentPeriodTimeframe, f2.format(consumptionSetpoint));
				gui.setStatisticsSetpointRelative(currentPeriodRelativeTimeframe, f2.format(consumptionRelativeSetpoint));
			}
			else {
				gui.setStatisticsSetpointTotal(currentPeriodTimeframe, "--");
				gui.setStatisticsSetpointRelative(currentPeriodRelativeTimeframe, "--");
			}
		}
	}
	
	/**
	 * This runs on the updater thread or, in synchronous mode, on the calling thread. Being
	 * synchronized with both screen methods keeps the copy atomic for them.
	 */
	private synchronized void updateValues(ValueFrame frame) {
		// Invalid relations (check only 'our' relations)
		if (frame.momentaryConsumption != null) {
			if (frame.momentaryConsumption.isInvalid()) {
				momentaryConsumptionInvalid = true;
			}
			else {
				momentaryConsumptionInvalid = false;
			}
		}

		if (frame.totalConsumption.isInvalid()) {
			totalConsumptionInvalid = true;
		}
		else {
			totalConsumptionInvalid = false;
		}
		
		if (frame.preTotalConsumption.isInvalid()) {
			preTotalConsumptionInvalid = true;
		}
		else {
			preTotalConsumptionInvalid = false;
		}
		
		if (frame.preRelativeConsumption.isInvalid()) {
			preRelativeConsumptionInvalid = true;
		}
		else {
			preRelativeConsumptionInvalid = false;
		}
		
		// Consumption page:
		// ----------------
		
		// Values that do not play a role for each energy type (special attributes)
		if (energyType == 1 || energyType == 2 || energyType == 3) {
			momentaryCosts = frame.momentaryCosts;
			momentaryConsumption = frame.momentaryConsumption.getValue();
		}
		
		totalCosts = frame.totalCosts;

		totalConsumption = frame.totalConsumption.getValue();
		
		// The rate is scaled by 100 to cents, e.g. 0.25 becomes 25.00 on the GUI.
		tariffRate = frame.tariffRate * 100;  // We multiply by 100 in order to have a value in cents
		tariffTimeout = frame.tariffTimeout;
		tariffTendency = frame.tariffTendency;

		// Statistics page:
		// ---------------
		preTotalCosts = frame.preTotalCosts;
		preRelativeCosts = frame.preRelativeCosts;
		preTotalConsumption = frame.preTotalConsumption.getValue();
		preRelativeConsumption = frame.preRelativeConsumption.getValue();
		consumptionSetpoint = frame.consumptionSetpoint;
		consumptionRelativeSetpoint = frame.consumptionRelativeSetpoint;

		previousPeriodTimeframe = frame.previousPeriodTimeframe;
		previousPeriodRelativeTimeframe = frame.previousPeriodRelativeTimeframe;
		currentPeriodTimeframe = frame.currentPeriodTimeframe;
		currentPeriodRelativeTimeframe = frame.currentPeriodRelativeTimeframe;

		graphValues = frame.graphValues;
	}
	
	/**
	 * 
	 * Handles the updating of the GUI. A local copy of all displayed values is kept via 
	 * method "updateValues", and the GUI is only actively updated by this thread, either after the 
	 * update interval or when an update was triggered. In each cycle, a background fetch for the next 
	 * energy type / period pair is performed and its values are sent to the datapoints.
	 */	
	private static class GUIUpdater extends Thread {
		// The owning controller
		final UIController controller;

		/**
		 * One GUIUpdater is created on every connect and runs until running is cleared or a newer
		 * updater replaces it. A new connect creates a new thread.
		 */
		public GUIUpdater(UIController controller) {
			this.controller = controller;
			
			setName("[EnergyCore] - UIController");
		}

		/**
		 * One cycle does four things: wait, run one background fetch and send its datapoints,
		 * refresh the values of the visible page, then re-enable the GUI.
		 */
		@Override
		public void run() {
			// Set when the sleep was interrupted (triggered update)
			boolean wasInterrupted = false;
			
			// The timestamp of the last background GUI update
			long lastBGUpdatePerformed = System.currentTimeMillis();
			
			// Initialize background fetch parameters (period and energy type)
			int energyTypeBackgroundFetch = 0;
			// The pair starts at type 0 and period 1, so the first increment below makes the first
			// background fetch type 1, period 1.
			int periodBackgroundFetch = 1;
			
			// Thread loop
			while (controller.running && controller.guiUpdater == this) {
				try {
					// Wait for a certain timeout
					if (!controller.uiUpdateTriggered) {
						try {
							// An interrupt from triggerUIUpdater or from stopping ends this sleep
							// early. The flag below records it so that the cycle can skip the
							// background fetch.
							Thread.sleep(controller.uiUpdateWaitTime);
						}
						catch(InterruptedException e) {
							wasInterrupted = true;
						}
					}
					// The trigger is cleared before the work starts, so a trigger that arrives
					// during this cycle causes one more cycle without sleeping.
					controller.uiUpdateTriggered = false;
					
					// If still running after the timeout...
					if (controller.running && controller.guiUpdater == this) {
						
						// Block GUI
						if (controller.blockGUI) {
							// The GUI is only disabled when a handler asked for blocking. The flag
							// is cleared right away, so a later request blocks again in a later
							// cycle.
							controller.setGUIEnabled(false);
							controller.blockGUI = false;
						}
						
						// Check performance...
						long timeStart = System.currentTimeMillis();
						
						// Skip the background fetch for triggered updates, unless the last one is long ago
						if (!wasInterrupted || (System.currentTimeMillis() - lastBGUpdatePerformed) > (controller.uiUpdateWaitTime * 1000)) { 
						
							// Calculate the next energy type/period value pair to query the M.U.C for (background fetch)
							while (controller.running && controller.guiUpdater == this) {
								controller.logger.fine("UIController", "Calculating next energy type / period value pair...");
								
								// Cycle through all energy types over all the observation periods
								energyTypeBackgroundFetch++;
								// The pairs cycle through all 8 types for one period before moving
								// on to the next period, covering all 32 pairs. For example, type
								// 8 in period 2 is followed by type 1 in period 3, and period 4
								// wraps back to 1.
								if (energyTypeBackgroundFetch > 8) {
									energyTypeBackgroundFetch = 1;
									periodBackgroundFetch++;
									
									if (periodBackgroundFetch > 4) {
										periodBackgroundFetch = 1;
									}
								}
								
								// Inactive types are skipped. If no type is active, this loop
								// keeps spinning, yielding each time, until running is cleared.
								if (controller.dataProcessor.probeEnergyType(energyTypeBackgroundFetch)) {
									break;
								}
								
								Thread.yield();
							}
							
							// Update start info
							controller.logger.info("UIController", "************************************************************************");
							controller.logger.info("UIController", new StringBuffer("*** Data background fetch in progress... (Period: ").append(periodBackgroundFetch).append(", energy type: ").append(energyTypeBackgroundFetch).append(") ***").toString());
							controller.logger.info("UIController", "************************************************************************");
						
							controller.logger.finest("UIController", new StringBuffer("Updating energy type ").append(energyTypeBackgroundFetch).toString());
							
							// Send values to concerning DPs
							controller.logger.fine("UIController", "Sending values to DPs...");
							
							// Retrieve value frame (perform M.U.C. call)
							ValueFrame valueFrame = controller.dataProcessor.getValueFrame(periodBackgroundFetch, energyTypeBackgroundFetch, true);
							// RTI sending is controlled by a static Settings switch and receives
							// each background frame together with its type and period.
							if (Settings.RTI_ACTIVE) {
								controller.logger.warning("UIController", "Sending value frame via RTI...");
								RTISender.getInstance().send(valueFrame, energyTypeBackgroundFetch, periodBackgroundFetch);
							}

							// Update frame values and set DPs
							switch (energyTypeBackgroundFetch) {
								case 1:
									// The type's own value set is updated from the background
									// frame. The GUI's cached values are refreshed separately,
									// further below.
									controller.electricityValueSet.updateValues(valueFrame);
									
									// Momentary consumption (every cycle)
									if (!controller.electricityValueSet.isMomentaryConsumptionInvalid()) {
										// Momentary and tariff datapoints are sent on every fetch
										// of their type, whatever the period. Invalid consumption
										// values are never sent.
										controller.dps.sendDatapoint(0, new Double(controller.electricityValueSet.getMomentaryConsumption()));
									}
									
									// Total consumption (dependent on the fetched observation period)
									switch (periodBackgroundFetch) {
										case 1:
											// Every day
											if (!controller.electricityValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(1, new Double(controller.electricityValueSet.getTotalConsumption()));
											}
											break;
			
										case 2:
											// Every month
											if (!controller.electricityValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(2, new Double(controller.electricityValueSet.getTotalConsumption()));
											}
											break;
			
										case 3:
											// Every year
											if (!controller.electricityValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(3, new Double(controller.electricityValueSet.getTotalConsumption()));
											}
											break;
			
										case 4:
											// Overall
											if (!controller.electricityValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(4, new Double(controller.electricityValueSet.getTotalConsumption()));
											}
											break;
											
										default: break;
									}
									
									// Tariff rate (every cycle)
									controller.dps.sendDatapoint(5, new Double(controller.electricityValueSet.getTariffRate()));
									break;
								case 2:
									controller.carValueSet.updateValues(valueFrame);
									
									// Momentary consumption (every cycle)
									if (!controller.carValueSet.isMomentaryConsumptionInvalid()) {
										controller.dps.sendDatapoint(8, new Double(controller.carValueSet.getMomentaryConsumption()));
									}
									
									// Total consumption (for each observation period)
									switch (periodBackgroundFetch) {
										case 1:
											// Every day
											if (!controller.carValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(9, new Double(controller.carValueSet.getTotalConsumption()));
											}
											break;
			
										case 2:
											// Every month
											if (!controller.carValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(10, new Double(controller.carValueSet.getTotalConsumption()));
											}
											break;
			
										case 3:
											// Every year
											if (!controller.carValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(11, new Double(controller.carValueSet.getTotalConsumption()));
											}
											break;
			
										case 4:
											// Overall
											if (!controller.carValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(12, new Double(controller.carValueSet.getTotalConsumption()));
											}
											break;
											
										default: break;
									}
									
									// Tariff rate (every cycle)
									controller.dps.sendDatapoint(13, new Double(controller.carValueSet.getTariffRate()));
									break;
								case 3:
									controller.refluxValueSet.updateValues(valueFrame);
									
									// Momentary consumption (every cycle)
									if (!controller.refluxValueSet.isMomentaryConsumptionInvalid()) {
										controller.dps.sendDatapoint(16, new Double(controller.refluxValueSet.getMomentaryConsumption()));
									}
									
									// Total consumption (for each observation period)
									switch (periodBackgroundFetch) {
										case 1:
											// Every day
											if (!controller.refluxValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(17, new Double(controller.refluxValueSet.getTotalConsumption()));
											}
											break;
			
										case 2:
											// Every month
											if (!controller.refluxValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(18, new Double(controller.refluxValueSet.getTotalConsumption()));
											}
											break;
			
										case 3:
											// Every year
											if (!controller.refluxValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(19, new Double(controller.refluxValueSet.getTotalConsumption()));
											}
											break;
			
										case 4:
											// Overall
											if (!controller.refluxValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(20, new Double(controller.refluxValueSet.getTotalConsumption()));
											}
											break;
											
										default: break;
									}
									
									// Tariff rate (every cycle)
									controller.dps.sendDatapoint(21, new Double(controller.refluxValueSet.getTariffRate()));
									break;
								case 4:
									// Energy types 4 to 8 send only total consumption datapoints,
									// one per period.
									controller.gasValueSet.updateValues(valueFrame);

									// Total consumption (for each observation period)
									switch (periodBackgroundFetch) {
										case 1:
											// Every day
											if (!controller.gasValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(24, new Double(controller.gasValueSet.getTotalConsumption()));
											}
											break;
			
										case 2:
											// Every month
											if (!controller.gasValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(25, new Double(controller.gasValueSet.getTotalConsumption()));
											}
											break;
			
										case 3:
											// Every year
											if (!controller.gasValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(26, new Double(controller.gasValueSet.getTotalConsumption()));
											}
											break;
			
										case 4:
											// Overall
											if (!controller.gasValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(27, new Double(controller.gasValueSet.getTotalConsumption()));
											}
											break;
											
										default: break;
										
									// (gas has no momentary consumption and tariff rate datapoints)
									}
									break;
								case 5:
									controller.waterColdValueSet.updateValues(valueFrame);
									
									// Total consumption (for each observation period)
									switch (periodBackgroundFetch) {
										case 1:
											// Every day
											if (!controller.waterColdValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(28, new Double(controller.waterColdValueSet.getTotalConsumption()));
											}
											break;
			
										case 2:
											// Every month
											if (!controller.waterColdValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(29, new Double(controller.waterColdValueSet.getTotalConsumption()));
											}
											break;
			
										case 3:
											// Every year
											if (!controller.waterColdValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(30, new Double(controller.waterColdValueSet.getTotalConsumption()));
											}
											break;
			
										case 4:
											// Overall
											if (!controller.waterColdValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(31, new Double(controller.waterColdValueSet.getTotalConsumption()));
											}
											break;
											
										default: break;
										
									// (cold water has no momentary consumption and tariff rate datapoints)
									}
									break;
								case 6:
									controller.waterWarmValueSet.updateValues(valueFrame);
									
									// Total consumption (for each observation period)
									switch (periodBackgroundFetch) {
										case 1:
											// Every day
											if (!controller.waterWarmValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(32, new Double(controller.waterWarmValueSet.getTotalConsumption()));
											}
											break;
			
										case 2:
											// Every month
											if (!controller.waterWarmValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(33, new Double(controller.waterWarmValueSet.getTotalConsumption()));
											}
											break;
			
										case 3:
											// Every year
											if (!controller.waterWarmValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(34, new Double(controller.waterWarmValueSet.getTotalConsumption()));
											}
											break;
			
										case 4:
											// Overall
											if (!controller.waterWarmValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(35, new Double(controller.waterWarmValueSet.getTotalConsumption()));
											}
											break;
											
										default: break;
									}
									break;
								case 7:
									controller.heatingOilValueSet.updateValues(valueFrame);
									
									// Total consumption (for each observation period)
									switch (periodBackgroundFetch) {
										case 1:
											// Every day
											if (!controller.heatingOilValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(36, new Double(controller.heatingOilValueSet.getTotalConsumption()));
											}
											break;
			
										case 2:
											// Every month
											if (!controller.heatingOilValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(37, new Double(controller.heatingOilValueSet.getTotalConsumption()));
											}
											break;
			
										case 3:
											// Every year
											if (!controller.heatingOilValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(38, new Double(controller.heatingOilValueSet.getTotalConsumption()));
											}
											break;
			
										case 4:
											// Overall
											if (!controller.heatingOilValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(39, new Double(controller.heatingOilValueSet.getTotalConsumption()));
											}
											break;
											
										default: break;
									}
									break;
								case 8:
									controller.districtHeatingValueSet.updateValues(valueFrame);
									
									// Total consumption (for each observation period)
									switch (periodBackgroundFetch) {
										case 1:
											// Every day
											if (!controller.districtHeatingValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(40, new Double(controller.districtHeatingValueSet.getTotalConsumption()));
											}
											break;
			
										case 2:
											// Every month
											if (!controller.districtHeatingValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(41, new Double(controller.districtHeatingValueSet.getTotalConsumption()));
											}
											break;
			
										case 3:
											// Every year
											if (!controller.districtHeatingValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(42, new Double(controller.districtHeatingValueSet.getTotalConsumption()));
											}
											break;
			
										case 4:
											// Overall
											if (!controller.districtHeatingValueSet.isTotalConsumptionInvalid()) {
												controller.dps.sendDatapoint(43, new Double(controller.districtHeatingValueSet.getTotalConsumption()));
											}
											break;
											
										default: break;
									}
									break;
								default: break;
							}
							
							// The time of the last background fetch is only updated after a fetch
							// actually ran.
							lastBGUpdatePerformed = System.currentTimeMillis();
						}
						else {
							// The interrupt flag is only reset on this path. After a fetch the
							// flag stays set, so later fetches keep being compared against the
							// time check above.
							wasInterrupted = false;
						}
						
						// Always fetch and update the latest value for the current GUI settings, then release/enable the GUI...
						if (controller.energyType != -1) {
							controller.updateValues(controller.dataProcessor.getValueFrame(controller.period, controller.energyType, false));
						}
						
						// Only the visible page is redrawn. Any other page index leaves the screen
						// as it is.
						switch (controller.pageShowing) {
							case 1:
								controller.updateConsumptionScreen();
								break;
								
							case 2:
								controller.updateStatisticsScreen();
								break;
								
							default: break;
						}
						
						// Keep the GUI blocked for at least 500 ms per cycle
						long timeFinish = System.currentTimeMillis();
						
						// The GUI stays disabled for at least 500 ms per cycle. For example, if
						// the work took 120 ms, the thread sleeps another 380 ms. An interrupt
						// during this sleep is printed and does not end the cycle.
						if ((timeFinish - timeStart) < 500) {
							try {
								Thread.sleep(500 - (timeFinish - timeStart));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						// Release GUI (done here because we updated the GUI above)
						controller.setGUIEnabled(true);
					}
				}
				catch(Exception e) {
					// Any exception in a cycle is reported and printed, and the loop goes on with
					// the next cycle. The GUI may then stay disabled until a later cycle
					// completes.
					if (ErrorHandler.getInstance() != null) {
						ErrorHandler.getInstance().reportError(new StringBuffer("Unexpected exception in UIController.run(): ").append(e.getMessage()).toString());
					}
					
					// Debugging
					e.printStackTrace();
				}
			}
			
			// The thread ends when running is false or it is no longer the current updater at the loop check.
			controller.logger.finest("UIController", "GUIThread ended");
		}
	}
	
	/**
	 * Sets the state of connection to the associated M.U.C. This method is intended to be called 
	 * from EnergyService, if there was a state change in the connectivity to the corresponding M.U.C.  
	 * 
	 * @param mucConnected Whether the M.U.C is currently connected (true), or has been 
	 * disconnected (false).
	 * 
	 */
	public synchronized void setMUCConnected(boolean mucConnected) {
		// Start background updates (for current GUI values)
		if (this.mucConnected != mucConnected) {
			// The updater thread is only started or stopped on a real change of the connection
			// state. Repeated calls with the same value only re-check the GUI state.
			if (mucConnected) {
				// Start GUIUpdater if necessary
				if (!running) {
					running = true;
					
					if (uiAsynchMode) {
						guiUpdater = new GUIUpdater(this);
						// The trigger is set before start so the first cycle skips the sleep and
						// fills the GUI at once.
						uiUpdateTriggered = true;  // Needed for an initial fill of the GUI without waiting a full cycle
						
						guiUpdater.start();
					}
				}
			}
			else {
				// Stop GUIUpdater
				if (running) {
					// running is cleared before the interrupt, so the woken thread sees it and
					// exits instead of starting a new cycle.
					running = false;
					
					// Interrupt the thread to wake it up (so it will really exit)
					if (guiUpdater != null) {
						guiUpdater.interrupt();
						guiUpdater = null;
					}
				}
			}
		}
		
		// The flag is stored after the thread handling and before checkGUIStatusChange, which
		// reads it.
		this.mucConnected = mucConnected;
		
		checkGUIStatusChange();
	}

	/**
	 * Sets the state of the GUI (center panel with tabs). This method is intended to be used by the concerning GUIUpdater thread, 
	 * in order to "release" the GUI after a background fill of values has been finished.
	 * 
	 * @param guiEnabled The state of the GUI, set by the thread.
	 */
	public synchronized void setGUIEnabled(boolean guiEnabled) {
		// Enable/disable center container
		this.guiEnabled = guiEnabled;
		
		// This is called from the updater thread. Being synchronized with setMUCConnected keeps
		// the two flags and the locked state consistent.
		checkGUIStatusChange();
	}
	
	/**
	 * The GUI counts as unlocked only while the M.U.C. is connected and the updater has enabled
	 * it. EnergyService is only notified on a real change of this state. guiLockedState starts as
	 * true, so the first unlock calls mucConnected once.
	 */
	protected void checkGUIStatusChange() {
		// Update GUIEnabled state (dependent on both M.U.C. "as well as" GUI states)
		if (mucConnected && guiEnabled) {
			// Enable GUI, if necessary
			if (guiLockedState) {
				energyService.mucConnected();
				
				guiLockedState = false;
			}
		}
		else {
			// Disable GUI, if necessary
			if (!guiLockedState) {
				energyService.mucDisconnected();
				
				guiLockedState = true;
			}
		}
	}

}
