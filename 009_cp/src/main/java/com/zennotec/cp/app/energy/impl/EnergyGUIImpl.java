/*
 * Builds and drives a full-screen energy display with two pages: an overview of tariff, current
 * and total values, and a statistics page with previous, setpoint and actual figures plus a graph.
 * Each page switch disposes the current page panel and builds a fresh one inside the shared
 * mainPanel, recreating the meter select box and the four period radio buttons each time. User
 * choices flow out through the wrapper's EnergyGUIListener as period, meter and page
 * notifications. Values flow back in through the public set methods, which format them with units
 * picked by the selected meter type. init must run before activate or any set method, because
 * those use the labels, select box and buttons it creates.
 */
package com.zennotec.cp.app.energy.impl;

import com.zennotec.cp.app.appmodel.ApplicationTypes;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.energy.impl.activator.Activator;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KSelectBox;
import com.zennotec.cp.app.gui.control.KTextDisplay;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.energy.EnergyGUI;
import com.zennotec.cp.sys.energy.EnergyGUIListener;
import com.zalnoren.mgui.ButtonGroup;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.layout.BorderLayout;

/**
 * Full screen implementation of the energy GUI.
 */
public class EnergyGUIImpl
	extends KFullScreenApplication implements KSections, KColors, KFonts, KActionListener,
					    ApplicationTypes, EnergyGUI, ChangeListener {

	/**
	 * Page size in pixels; every page panel gets exactly these bounds, and the right-hand control
	 * column at x 597 with width 191 ends at 788, inside the 794 width.
	 */
	public final static int APP_WIDTH = 794;
	public final static int APP_HEIGHT = 352;
	
	/**
	 * Graph area on the statistics page: it starts at y 192, below the three panes that end at 27
	 * + 157 = 184, and its width of 589 spans those three panes from x 0 to 589.
	 */
	public final static int GRAPH_WIDTH = 589;
	public final static int GRAPH_HEIGHT = 154;
	public final static int GRAPH_START_X = 0; 
	public final static int GRAPH_START_Y = 192;

	/**
	 * True while the statistics page is the current page; each page builder sets it.
	 */
	private boolean pageStatisticsShown = false;

	/**
	 * Index into metersList of the chosen meter, or -1 when there are no meters; stateChanged
	 * reloads it from the select box.
	 */
	private int selectedMeterIndex;
	/**
	 * Type reported by the chosen meter; it picks the pane function colour and whether current
	 * values carry units.
	 */
	private int selectedMeterType;
	/**
	 * Kept equal to selectedMeterType - 1 to index the EnergyTexts unit arrays, so meter type 2
	 * uses entry 1.
	 */
	private int selectedUnitIndex = 0;
	private String selectedMeterName;
	/**
	 * One-based observation period from 1 to 4, equal to the index in periodButtons plus one.
	 */
	private int selectedPeriodType = 1;

	/**
	 * Supplies the meters, the connection state and the listener; dispose sets it to null, after
	 * which mucConnected returns at once.
	 */
	private EnergyWrapper wrapper;

	/**
	 * Main panel containing the selected page panel.
	 */
	private KPanel mainPanel = null;
	
	/**
	 * The current page panel of the energy HMI application.
	 */
	private KPanel currentPanel = null;

	/**
	 * Select box with all available meters to choose from.
	 */
	private KSelectBox metersSelectionControls = null;

	/**
	 * The four period radio buttons of the current page, replaced every time a page is built.
	 */
	private KRadioButton[] periodButtons;

	/**
	 * Current consumption and cost labels of the overview page, written only through
	 * setActualValues.
	 */
	private KLabel currentConsumption;
	private KLabel currentCosts;

	private KLabel totalConsumption;
	private KLabel totalCosts;

	// tariff information
	private KLabel tarifRate;
	private KLabel tarifTime;
	private KLabel tarifForecast;

	// button to switch display to statistics page
	private KPushButton statisticsButton;

	// button to switch display to overview page
	private KPushButton backButton;

	/**
	 * Overview panes kept as fields so updateMeterType can recolour them and mucConnected can
	 * enable or disable them.
	 */
	private KTextDisplay tarifPane;
	private KTextDisplay usagePane;

	/**
	 * Statistics panes kept for the same recolouring and enabling as the overview panes.
	 */
	private KTextDisplay statPrevPane;
	private KTextDisplay statSetpointPane;
	private KTextDisplay statActualPane;

	/**
	 * Statistics labels; the previous-period labels show three lines, the setpoint labels two and
	 * the actual labels one.
	 */
	private KLabel statPrevTotal;
	private KLabel statPrevRelative;
	private KLabel statSetpointTotal;
	private KLabel statSetpointRelative;
	private KLabel statActualUsage;
	private KLabel statActualCost;

	/**
	 * All currently available energy meters.
	 */
	private EnergyMeter[] metersList;

	/**
	 * Headline above tarifTime, hidden and shown together with it.
	 */
	private KLabel tarifTimeHeadline;

	/**
	 * Created only with the statistics page, so it stays null until that page is first shown;
	 * setStatisticsGraphValues checks for that.
	 */
	private KGraphView graphView;
	/**
	 * Last strings handed to setActualValues, kept so updateMeterType can redraw them with the
	 * unit of a newly chosen meter.
	 */
	private String lastShownCosts;
	private String lastShownConsumption;

	public EnergyGUIImpl(Activator activator, String appType, EnergyWrapper wrapper) {
		super(appType);
		this.wrapper = wrapper;
		// Registers this GUI with the wrapper so the wrapper can push values into the set methods.
		wrapper.setGUI(this);
	}

	public String getName() {
		return "Energy Application";
	}

	public String getTitle() {
		return super.getTitle();
	}

	String localize(String key) {
		return super.getLocalizedProperty(key);
	}

	/**
	 * Wraps the single parameter in a one-element array for the localized property lookup, as used
	 * for the period headings.
	 */
	String localize(String key, String param) {
		final String[] params = new String[] { param };
		return super.getLocalizedProperty(key, params);
	}

	/**
	 * Create all needed GUI elements and set to initial values.
	 */
	public void init() {
		mainPanel = new KPanel();
		// The single container returned by getUI; page panels are added to it one after another.
		mainPanel.setLayout(new BorderLayout());

		// The meter list is read only here, so every select box built later lists the meters known
		// at init time.
		metersList = this.wrapper.getMetersList();

		// by default select the first observation period
		selectedPeriodType = 1;

		// With no meters the index is -1, so the select box gets no selection and stateChanged
		// only logs.
		if (metersList == null || metersList.length == 0) {
			selectedMeterIndex = -1;
			selectedMeterType = 0;
			selectedUnitIndex = 0;
			selectedMeterName = null;
		} else {
			// use first available meter as default
			selectedMeterIndex = 0;
			// The first meter is the default; a meter of type 3 gives unit index 2.
			EnergyMeter meter = metersList[selectedMeterIndex];
			selectedMeterType = meter.getMeterType();
			selectedUnitIndex = selectedMeterType -1;
			selectedMeterName = meter.getDisplayName();
		}
		
		// show the overview consumption page
		createOverviewPanel();
	}
	
	public PComponent getUI() {
		return mainPanel;
	}


	/**
	 * Maps a meter type to a look-and-feel colour: types 1 to 3 use the light line, 4, 7 and 8 the
	 * temperature line, 5 and 6 the window line, and any other value, such as 0 when no meter
	 * exists, the neutral line.
	 */
	private Color getEnergyColor(int meterType) {
		String colorConstant = "Function Line Neutral";
		// the function line color depends on the meter type, all others stay neutral
		switch (meterType) {
		case 1:
		case 2:
		case 3:
			colorConstant = "Function Line Light";
			break;
		case 4:
		case 7:
		case 8:
			colorConstant = "Function Line Temperature";
			break;
		case 5:
		case 6:
			colorConstant = "Function Line Window";
			break;
		}
		return LookAndFeel.getLFColor("ControlFrame", colorConstant);
	}

	private KLabel newKLabel(String text) {
		KLabel label = new KLabel(text);
		return label;
	}

	/**
	 * Show overview consumption page.
	 */
	private void createOverviewPanel() {
		debug("show consumption page");

		pageStatisticsShown = false;

		// create main panel and add to frame
		if (currentPanel != null) {
			currentPanel.dispose();
		}
		currentPanel = new KPanel();
		currentPanel.setBounds(0, 0, APP_WIDTH, APP_HEIGHT); // full size
		mainPanel.add(currentPanel);

		// page title / headline at top
		KPageTitle title = createPageTitle(getTitle());
		currentPanel.add(title);


		KLabel l1, l2, l3;
		Font font, fontTarif;
		// tariff area with rate and duration
		l1 = newKLabel(localize("LABEL_RATE"));
		font = l1.getFont();
		// Tariff labels reuse the label's default font name and style with the configured tariff
		// font setting; the same derived font is shared by all six tariff labels.
		fontTarif = Env.getShared().getFont(font.getName(), GUIProperties.VALUE_MAIN_TARIFF_FONT, font.getStyle());
		l1.setFont(fontTarif);
		l1.setHorizontalAlignment(GUIProperties.VALUE_MAIN_TARIFF_ALIGNMENT);
		l1.setBounds(5, 50, 181, 49);
		currentPanel.add(l1);

		tarifRate = newKLabel("--");
		tarifRate.setFont(fontTarif);
		tarifRate.setHorizontalAlignment(GUIProperties.VALUE_MAIN_TARIFF_ALIGNMENT);
		tarifRate.setBounds(5, 70, 181, 49);
		currentPanel.add(tarifRate);

		l2 = newKLabel(localize("LABEL_TIME_LEFT"));
		l2.setFont(fontTarif);
		l2.setHorizontalAlignment(GUIProperties.VALUE_MAIN_TARIFF_ALIGNMENT);
		l2.setBounds(5, 140, 181, 49);
		currentPanel.add(l2);
		// Kept so setTariff and clearMainPanel can hide the time headline together with the time
		// value.
		tarifTimeHeadline = l2;

		tarifTime = newKLabel("--");
		tarifTime.setFont(fontTarif);
		tarifTime.setHorizontalAlignment(GUIProperties.VALUE_MAIN_TARIFF_ALIGNMENT);
		tarifTime.setBounds(5, 160, 181, 49);
		currentPanel.add(tarifTime);

		l3 = newKLabel(localize("LABEL_FORECAST"));
		l3.setFont(fontTarif);
		l3.setHorizontalAlignment(GUIProperties.VALUE_MAIN_TARIFF_ALIGNMENT);
		l3.setBounds(5, 230, 181, 49);
		currentPanel.add(l3);

		tarifForecast = newKLabel("");
		tarifForecast.setFont(fontTarif);
		tarifForecast.setHorizontalAlignment(GUIProperties.VALUE_MAIN_TARIFF_ALIGNMENT);
		tarifForecast.setBounds(5, 250, 181, 100);
		tarifForecast.setIcon(ImageManager.getImage("CP_CF_graphic", "CP_CF_fix"));
		currentPanel.add(tarifForecast);

		// surrounding area for tariff info
		tarifPane = new KTextDisplay(1, 1);
		tarifPane.setName("TarifPane");
		tarifPane.setHeadlineText(localize("HEADER_TARIFF"));
		tarifPane.setFunctionColor(getEnergyColor(selectedMeterType));
		tarifPane.setBounds(0, 27, 191, 319);
		currentPanel.add(tarifPane);
		
		// current device information
		currentConsumption = newKLabel("--");
		font = currentConsumption.getFont();
		fontTarif = Env.getShared().getFont(font.getName(), GUIProperties.VALUE_MAIN_ACTUAL_FONT, font.getStyle());
		currentConsumption.setFont(fontTarif);
		currentConsumption.setHorizontalAlignment(GUIProperties.VALUE_MAIN_ACTUAL_ALIGNMENT);
		currentConsumption.setBounds(204, 74, 380, 49);
		currentPanel.add(currentConsumption);

		currentCosts = newKLabel("--");
		font = currentCosts.getFont();
		fontTarif = Env.getShared().getFont(font.getName(), GUIProperties.VALUE_MAIN_ACTUAL_FONT, font.getStyle());
		currentCosts.setFont(fontTarif);
		currentCosts.setHorizontalAlignment(GUIProperties.VALUE_MAIN_ACTUAL_ALIGNMENT);
		currentCosts.setBounds(204, 128, 380, 49);
		currentPanel.add(currentCosts);

		// surrounding area for actual info
		usagePane = new KTextDisplay(1,1);
		usagePane.setName("UsagePane");
		usagePane.setHeadlineText(localize("HEADER_ACTUAL"));
		usagePane.setFunctionColor(getEnergyColor(selectedMeterType));
		usagePane.setBounds(199, 27, 390, 157);
		currentPanel.add(usagePane);
		
		// total device information
		totalConsumption = newKLabel("--");
		font = totalConsumption.getFont();
		fontTarif = Env.getShared().getFont(font.getName(), GUIProperties.VALUE_MAIN_TOTAL_FONT, font.getStyle());
		totalConsumption.setFont(fontTarif);
		totalConsumption.setHorizontalAlignment(GUIProperties.VALUE_MAIN_TOTAL_ALIGNMENT);
		totalConsumption.setBounds(204, 236, 380, 49);
		currentPanel.add(totalConsumption);

		totalCosts = newKLabel("--");
		font = totalCosts.getFont();
		fontTarif = Env.getShared().getFont(font.getName(), GUIProperties.VALUE_MAIN_TOTAL_FONT, font.getStyle());
		totalCosts.setFont(fontTarif);
		totalCosts.setHorizontalAlignment(GUIProperties.VALUE_MAIN_TOTAL_ALIGNMENT);
		totalCosts.setBounds(204, 290, 380, 49);
		currentPanel.add(totalCosts);

		// surrounding area for total info
		KTextDisplay totalPane = new KTextDisplay(1,1);
		totalPane.setName("TotalPane");
		// The total pane draws no function line, so it is not kept as a field and updateMeterType
		// never recolours it.
		totalPane.setFunctionLinePaint(false);
		totalPane.setHeadlineText(localize("HEADER_TOTAL"));
		totalPane.setBounds(199, 192, 390, 154);
		currentPanel.add(totalPane);
		
		// create selection box for meters and periods
		createMetersMenu();
		createPeriodMenu();

		// finally add button to go to statistics panel
		statisticsButton = new KPushButton(localize("BUTTON_STATISTICS"), false, true);
		statisticsButton.setSize(191, 49);
		statisticsButton.addKActionListener(this);
		statisticsButton.setLocation(597, 297);
		statisticsButton.setActionCommand("showStatisticsPanel");
		currentPanel.add(statisticsButton);

		// Labels are reset to dashes first; when the connection is down, mucConnected then
		// disables the controls and clears the labels again.
		clearMainPanel();
		this.mucConnected(this.wrapper.isMucConnected());
		
		// The listener is told only after the page is fully built, so values it pushes land in the
		// new labels.
		EnergyGUIListener listener = getGUIListener();
		if (listener != null) {
			listener.pageConsumptionShowing();
		}
	}

	/**
	 * Resets the overview to its empty state: dashes, hidden time fields and the fixed forecast
	 * icon; setActualValues also records the dashes as the last shown values.
	 */
	private void clearMainPanel() {
		tarifRate.setText("--");
		boolean visibleTime = false;
		tarifTimeHeadline.setVisible(visibleTime);
		tarifTime.setVisible(visibleTime);
		tarifTime.setText("--");
		Image icon = ImageManager.getImage("CP_CF_graphic", "CP_CF_fix");
		tarifForecast.setIcon(icon);
		setActualValues("--", "--");
		totalConsumption.setText("--");
		totalCosts.setText("--");
	}

	/**
	 * Show statistic consumption page.
	 */
	private void createStatisticsPanel() {
		debug("show statistics page");

		// Marks the statistics page as current before its components are built.
		pageStatisticsShown = true;

		// create main panel and add to frame
		if (currentPanel != null) {
			currentPanel.dispose();
		}
		currentPanel = new KPanel();
		currentPanel.setBounds(0, 0, APP_WIDTH, APP_HEIGHT); // full size
		mainPanel.add(currentPanel);

		// page title / headline at top
		KPageTitle pageTitle = createPageTitle(getTitle());
		pageTitle.appendTitle(localize("TITLE_STATISTICS"));
		currentPanel.add(pageTitle);


		// --------- previous consumption ---------

		StringBuffer text;

		// period and value
		text = new StringBuffer();
		text.append(localize("STATS_LABEL_TOTAL_PERIOD", "<2008>"));
		text.append("\n").append("<245> ").append(localize("TOTAL_USAGE_UNIT_1"));
		text.append("\n").append("<12,37> ").append(localize("TOTAL_COSTS"));
		statPrevTotal = newKLabel(text.toString());
		Font font = statPrevTotal.getFont();
		Font fontStatPrev = Env.getShared().getFont(font.getName(), GUIProperties.VALUE_STATS_PREV_FONT, font.getStyle());
		statPrevTotal.setFont(fontStatPrev);
		statPrevTotal.setHorizontalAlignment(GUIProperties.VALUE_STATS_PREV_ALIGNMENT);
		statPrevTotal.setJustification(GUIProperties.VALUE_STATS_PREV_ALIGNMENT);
		statPrevTotal.setBounds(5, 56, 181, 59);
		currentPanel.add(statPrevTotal);

		// previous relative period
		text = new StringBuffer();
		text.append(localize("STATS_LABEL_RELATIVE_PERIOD", "<11/2008>"));
		text.append("\n").append("<210> ").append(localize("TOTAL_USAGE_UNIT_1"));
		text.append("\n").append("<10,60> ").append(localize("TOTAL_COSTS"));
		statPrevRelative = newKLabel(text.toString());
		statPrevRelative.setFont(fontStatPrev);
		statPrevRelative.setHorizontalAlignment(GUIProperties.VALUE_STATS_PREV_ALIGNMENT);
		statPrevRelative.setJustification(GUIProperties.VALUE_STATS_PREV_ALIGNMENT);
		statPrevRelative.setBounds(5, 120, 181, 59);
		currentPanel.add(statPrevRelative);

		// setpoint values
		text = new StringBuffer();
		// Setpoint labels have only two lines, period heading and consumption, with no cost line.
		text.append(localize("STATS_LABEL_TOTAL_PERIOD", "<2009>"));
		text.append(" \n").append("<240> ").append(localize("TOTAL_USAGE_UNIT_1"));
		statSetpointTotal = newKLabel(text.toString());
		Font fontStatSet = Env.getShared().getFont(font.getName(), GUIProperties.VALUE_STATS_SET_FONT, font.getStyle());
		statSetpointTotal.setFont(fontStatSet);
		statSetpointTotal.setHorizontalAlignment(GUIProperties.VALUE_STATS_SET_ALIGNMENT);
		statSetpointTotal.setJustification(GUIProperties.VALUE_STATS_SET_ALIGNMENT);
		statSetpointTotal.setBounds(204, 56, 181, 49);
		currentPanel.add(statSetpointTotal);

		text = new StringBuffer();
		text.append(localize("STATS_LABEL_RELATIVE_PERIOD", "<11/2009>"));
		text.append(" \n").append("<209> ").append(localize("TOTAL_USAGE_UNIT_1"));
		statSetpointRelative = newKLabel(text.toString());
		statSetpointRelative.setFont(fontStatSet);
		statSetpointRelative.setHorizontalAlignment(GUIProperties.VALUE_STATS_SET_ALIGNMENT);
		statSetpointRelative.setJustification(GUIProperties.VALUE_STATS_SET_ALIGNMENT);
		statSetpointRelative.setBounds(204, 120, 181, 49);
		currentPanel.add(statSetpointRelative);

		// actual values
		text = new StringBuffer();
		text.append("<178> ").append(localize("TOTAL_USAGE_UNIT_1"));
		statActualUsage = newKLabel(text.toString());
		Font fontStatAct = Env.getShared().getFont(font.getName(), GUIProperties.VALUE_STATS_ACTUAL_FONT, font.getStyle());
		statActualUsage.setFont(fontStatAct);
		statActualUsage.setHorizontalAlignment(GUIProperties.VALUE_STATS_ACTUAL_ALIGNMENT);
		statActualUsage.setBounds(403, 56, 181, 49);
		currentPanel.add(statActualUsage);

		text = new StringBuffer();
		text.append("<9,20> ").append(localize("TOTAL_COSTS"));
		statActualCost = newKLabel(text.toString());
		statActualCost.setFont(fontStatAct);
		statActualCost.setHorizontalAlignment(GUIProperties.VALUE_STATS_ACTUAL_ALIGNMENT);
		statActualCost.setBounds(403, 120, 181, 49);
		currentPanel.add(statActualCost);

		// surrounding area for past info
		statPrevPane = new KTextDisplay(1,1);
		statPrevPane.setName("Statistics-Previous");
		statPrevPane.setHeadlineText(localize("STATS_HEADER_PREV"));
		statPrevPane.setFunctionColor(getEnergyColor(selectedMeterType));
		statPrevPane.setBounds(0, 27, 191, 157);
		currentPanel.add(statPrevPane);

		// surrounding area for setpoint info
		statSetpointPane = new KTextDisplay(1,1);
		statSetpointPane.setName("Statistics-Setpoint");
		statSetpointPane.setHeadlineText(localize("STATS_HEADER_SET"));
		statSetpointPane.setFunctionColor(getEnergyColor(selectedMeterType));
		statSetpointPane.setBounds(199, 27, 191, 157);
		currentPanel.add(statSetpointPane);

		// surrounding area for actual info
		statActualPane = new KTextDisplay(1,1);
		statActualPane.setName("Statistics-Actual");
		statActualPane.setHeadlineText(localize("STATS_HEADER_ACTUAL"));
		statActualPane.setFunctionColor(getEnergyColor(selectedMeterType));
		statActualPane.setBounds(398, 27, 191, 157);
		currentPanel.add(statActualPane);

		// create selection box for meters and periods
		createMetersMenu();
		createPeriodMenu();

		// --------- graph ---------

		double[] noValuesAtStart = { -1, -1 };
		graphView = new KGraphView(GRAPH_START_X, GRAPH_START_Y, GRAPH_WIDTH, GRAPH_HEIGHT, noValuesAtStart);
		currentPanel.add(graphView);

		// --------- back button ---------

		backButton = new KPushButton(localize("STATS_BUTTON_Back"), false, true);
		backButton.setSize(191, 49);
		backButton.setLocation(597, 297);
		backButton.setActionCommand("showOverviewPanel");
		backButton.addKActionListener(this);
		currentPanel.add(backButton);

		
		// Reset to dashes, then apply the current connection state, which clears again and
		// disables controls when disconnected.
		clearStatisticsPanel();
		this.mucConnected(this.wrapper.isMucConnected());
		
		EnergyGUIListener listener = getGUIListener();
		if (listener != null) {
			listener.pageStatisticsShowing();
		}
	}

	/**
	 * The dash lines match each label's line count: one for actual values, two for setpoints and
	 * three for previous periods.
	 */
	private void clearStatisticsPanel() {
		statActualUsage.setText("--");
		statActualCost.setText("--");
		statSetpointTotal.setText("--\n--");
		statSetpointRelative.setText("--\n--");
		statPrevTotal.setText("--\n--\n--");
		statPrevRelative.setText("--\n--\n--");

		double[] emptyValues = { -1, -1 };
		graphView.setValues(emptyValues);
	}

	/**
	 * Create all energy meter items in a menu.
	 */
	private void createMetersMenu() {
		// Selecting an entry calls stateChanged through the select-change listener registered
		// here.
		metersSelectionControls = new KSelectBox("");
		metersSelectionControls.setNormalCut(true);
		metersSelectionControls.addSelectChangeListener(this);
		metersSelectionControls.setSize(191, 49);
		metersSelectionControls.setLocation(597, 27);
		if (metersList != null) {
			for (int i = 0; i < metersList.length; i++) {
				String name = metersList[i].getDisplayName();
				debug("add energy meter: " + name);
				metersSelectionControls.addEntry(name);
			}
		}
		// select the current meter item
		metersSelectionControls.select(selectedMeterIndex);
		currentPanel.add(metersSelectionControls);
	}

	/**
	 * Creates the radio buttons for the four supported observation periods.
	 */
	private void createPeriodMenu() {
		Image background = ImageManager.getImage("CP_CF", "def", "CP_CF6.4.6-app");
		
		KPanel panelTimePeriod = new KPanel(null, "TimePeriodPanel");
		panelTimePeriod.setBounds(597, 84, 191, 205);

		KLabel label = new KLabel(localize("HEADER_PERIOD"));
		label.setHorizontalAlignment(2);
		label.setBounds(5, 5, 191, 30);
		panelTimePeriod.add(label);

		panelTimePeriod.setBackgroundImage(background);
		panelTimePeriod.setBackgroundImageDrawStyle(5);

		ButtonGroup group = new ButtonGroup();
		// Exactly four periods; the loop below takes their texts from EnergyTexts.LABELS_PERIODS
		// by index.
		periodButtons = new KRadioButton[4];
		
		for (int i = 0; i < periodButtons.length; i++) {
			KRadioButton radio = new KRadioButton();
			radio.addKActionListener(this);
			// Buttons stack 30 pixels apart inside the period panel, at y 40, 70, 100 and 130.
			radio.setBounds(0, 40 + i * 30, 191, 49);
			periodButtons[i] = radio;
			group.add(radio);
			radio.setText(localize(EnergyTexts.LABELS_PERIODS[i]));
			panelTimePeriod.add(radio);
		}
		currentPanel.add(panelTimePeriod);

		// select the current observation period
		periodButtons[selectedPeriodType -1].setSelected(true);
	}

	private KPageTitle createPageTitle(String title) {
		return new KPageTitle(title);
	}


	/**
	 * Each time the application is shown, the selected period is requested and the current meter selection is
	 * sent again to the listener.
	 */
	public void activate() {
		debug("Energy Application showing");

		EnergyGUIListener listener = getGUIListener();
		if (listener != null) {
			// show consumption data for the currently selected period
			listener.observationPeriodChanged(selectedPeriodType);
		}
		
		// refresh actual screen content
		stateChanged(null);
		
		if (listener != null) {
			listener.applicationGUIShowing();
		}
	}

	public void deactivate() {
		debug("Energy Application closing");

		EnergyGUIListener listener = getGUIListener();
		if (listener != null) {
			listener.applicationGUIClosing();
		}
	}

	public void handleRequest(int dpId, Object data) {
		// do nothing
	}

	/**
	 * The wrapper is detached before anything is disposed so it stops calling into this GUI; the
	 * page panel is disposed after the main panel and both fields are cleared.
	 */
	public void dispose() {
		if (wrapper != null) {
			wrapper.setGUI(null);
		}
		super.dispose();

		// dispose panels
		if (mainPanel != null) {
			mainPanel.dispose();
			mainPanel = null;
		}
		if (currentPanel != null) {
			currentPanel.dispose();
			currentPanel = null;
		}

		// dispose other elements
		wrapper = null;
	}


	/**
	 * Returns true when value occurs anywhere in enumName, for example "AB" inside "XABY".
	 */
	private static boolean containsString(String enumName, String value) {
		return enumName.indexOf(value) > -1;
	}

	/**
	 * A long release is handled exactly like a short one.
	 */
	public void releasedLong(KAction action) {
		releasedShort(action);
	}

	/**
	 * Handles three sources independently: a period radio button, the statistics button and the
	 * back button.
	 */
	public void releasedShort(KAction action) {
		String activity = action.toString();
		PComponent source = action.getSource();

		debug("action: " + activity + ", component: " + source);

		if (source instanceof KRadioButton) {
			// The radio button's position in periodButtons plus one gives the period, so the third
			// button sets period 3.
			int periodIndex = getPeriodIndex((KRadioButton)source);
				selectedPeriodType = periodIndex + 1; // zero based
				debug("Timer period changed: " + selectedPeriodType);

				EnergyGUIListener listener = getGUIListener();
				if (listener != null) {
					listener.observationPeriodChanged(selectedPeriodType);
				}
		}
		// Switching pages rebuilds the whole target page, including its select box and period
		// buttons.
		if (source == statisticsButton) {
			createStatisticsPanel();
		}
		if (source == backButton) {
			createOverviewPanel();
		}
	}

	public void risingEdge(KAction action) {
		// do nothing
	}

	public void longPress(KAction event) {
		// do nothing
	}

	/**
	 * Saves a state tree named CP-ENERGY with a DATA_POINTS child holding raw data point values.
	 */
	public com.zennotec.cp.sys.config.StateNode getState() {
		StateNode application = new StateNode();
		application.setName("CP-ENERGY");

		// save all datapoints
		StateNode dpNode = new StateNode();
		application.addChild(dpNode);
		dpNode.setName("DATA_POINTS");
		// Stores the raw values of data points 0 to 4 under the keys "@DS_VALUE0" to "@DS_VALUE4".
		for (int i = 0; i < 5; i++) {
			byte[] data = getDataPointRawValue(i);
			dpNode.setProperty("@DS_VALUE" + i, data);
		}
		return application;
	}

	/**
	 * Builds nothing beyond the passed string unless debug logging is on.
	 */
	private void debug(String line) {
		if (Logger.isDebugOn()) {
			Logger.debug(line);
		}
	}


	public String getCurrentEnergyFormName() {
		return selectedMeterName;
	}

	public int getCurrentEnergyFormType() {
		return selectedMeterType;
	}

	public int getCurrentObservationPeriod() {
		return selectedPeriodType;
	}

	/**
	 * Shows the rate with the unit for the selected meter type, the time left only when the
	 * duration string is non-empty, and an icon for the forecast trend.
	 */
	public void setTariff(String rate, String durationString, int forecast) {
		String labelRate = localize(EnergyTexts.RATE_UNITS[selectedUnitIndex]);
		tarifRate.setText(rate + " " + labelRate);

		boolean visibleTime = durationString != null && !durationString.equals("");
		tarifTimeHeadline.setVisible(visibleTime);
		tarifTime.setVisible(visibleTime);
		tarifTime.setText(durationString + " " + localize("LABEL_TIME_DURATION"));

		Image icon;
		// Forecast 0 means constant, -1 decreasing, 1 increasing; any other value shows the fixed
		// icon also used for the empty state.
		if (forecast == 0) {
			icon = ImageManager.getImage("CP_CF_graphic", "CP_CF_constant");
		} else if (forecast == -1) {
			icon = ImageManager.getImage("CP_CF_graphic", "CP_CF_decrease");
		} else if (forecast == 1) {
			icon = ImageManager.getImage("CP_CF_graphic", "CP_CF_increase");
		} else {
			icon = ImageManager.getImage("CP_CF_graphic", "CP_CF_fix");
		}
		tarifForecast.setIcon(icon);
	}

	/**
	 * Units are appended only for meter types that show them; the raw strings are also stored so a
	 * later meter change can redraw them.
	 */
	public void setActualValues(String value_currentConsumption, String value_currentCosts) {
		boolean showConsUnit = showUnitInActual(selectedMeterType, value_currentConsumption);
		boolean showCostUnit = showUnitInActual(selectedMeterType, value_currentCosts);
		String currentUnit = showConsUnit ? localize(EnergyTexts.ACTUAL_USAGE_UNITS[selectedUnitIndex]) : "";
		
		
		this.lastShownConsumption = value_currentConsumption;
		this.lastShownCosts = value_currentCosts;
		
		currentConsumption.setText(value_currentConsumption + " " + currentUnit);
		String costUnit = showCostUnit ? localize(EnergyTexts.ACTUAL_COSTS_UNITS[selectedUnitIndex]) : "";
		currentCosts.setText(value_currentCosts + " " + costUnit);
	}

	/**
	 * Decides by meter type alone: types 1 to 3 show units in current values, all other types do
	 * not.
	 */
	private boolean showUnitInActual(int meterType, String value) {
		switch (meterType) {		
		case 1:
		case 2:
		case 3:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Total consumption uses the total usage unit for the selected meter type, while costs always
	 * get the common cost label.
	 */
	public void setTotalValues(String accumulatedConsumption, String accumulatedCosts) {
		String totalUnit = localize(EnergyTexts.TOTAL_USAGE_UNITS[selectedUnitIndex]);
		totalConsumption.setText(accumulatedConsumption + " " + totalUnit);
		totalCosts.setText(accumulatedCosts + " " + localize("TOTAL_COSTS"));
	}

	public void setStatisticsActual(String calculatedConsumption, String calculatedCosts) {
		String totalUnit = localize(EnergyTexts.TOTAL_USAGE_UNITS[selectedUnitIndex]);
		statActualUsage.setText(calculatedConsumption + " " + totalUnit);
		statActualCost.setText(calculatedCosts + " " + localize("TOTAL_COSTS"));
	}

	/**
	 * The heading comes from the localized period pattern with the period inserted; the " \n"
	 * separator matches the layout built for the setpoint labels.
	 */
	public void setStatisticsSetpointTotal(String period, String periodConsumption) {
		String totalUnit = localize(EnergyTexts.TOTAL_USAGE_UNITS[selectedUnitIndex]);
		StringBuffer text = new StringBuffer();
		text.append(localize("STATS_LABEL_TOTAL_PERIOD", period));
		text.append(" \n").append(periodConsumption).append(" ").append(totalUnit);
		statSetpointTotal.setText(text.toString());
	}

	public void setStatisticsSetpointRelative(String period, String periodConsumption) {
		String totalUnit = localize(EnergyTexts.TOTAL_USAGE_UNITS[selectedUnitIndex]);
		StringBuffer text = new StringBuffer();
		text.append(localize("STATS_LABEL_RELATIVE_PERIOD", period));
		text.append(" \n").append(periodConsumption).append(" ").append(totalUnit);
		statSetpointRelative.setText(text.toString());
	}

	/**
	 * Three lines: localized period heading, consumption with total unit, and costs with the cost
	 * label.
	 */
	public void setStatisticsPreviousTotal(String period, String periodConsumption, String periodCosts) {
		String totalUnit = localize(EnergyTexts.TOTAL_USAGE_UNITS[selectedUnitIndex]);
		StringBuffer text = new StringBuffer();
		text.append(localize("STATS_LABEL_TOTAL_PERIOD", period));
		text.append("\n").append(periodConsumption).append(" ").append(totalUnit);
		text.append("\n").append(periodCosts).append(" ").append(localize("TOTAL_COSTS"));
		statPrevTotal.setText(text.toString());
	}

	public void setStatisticsPreviousRelative(String period, String periodConsumption, String periodCosts) {
		String totalUnit = localize(EnergyTexts.TOTAL_USAGE_UNITS[selectedUnitIndex]);
		StringBuffer text = new StringBuffer();
		text.append(localize("STATS_LABEL_RELATIVE_PERIOD", period));
		text.append("\n").append(periodConsumption).append(" ").append(totalUnit);
		text.append("\n").append(periodCosts).append(" ").append(localize("TOTAL_COSTS"));
		statPrevRelative.setText(text.toString());
	}

	/**
	 * Reloads the chosen meter from the select box, derives its type, unit index and name,
	 * recolours the panes, and reports the meter's ID, type and name to the listener; a -1 index
	 * only logs.
	 */
	public void stateChanged(ChangeEvent e) {
		selectedMeterIndex = metersSelectionControls.getSelectedIndex();
		if (selectedMeterIndex != -1) {
			EnergyMeter meter = metersList[selectedMeterIndex];
			selectedMeterType = meter.getMeterType();
			selectedUnitIndex = selectedMeterType -1;
			selectedMeterName = meter.getDisplayName();

			debug("selected energy meter [" + selectedMeterIndex + "] type:" + selectedMeterType + ", name: " + selectedMeterName);
			
			updateMeterType();
			
			EnergyGUIListener listener = getGUIListener();
			if (listener != null) {
				listener.energyFormChanged(meter.getMeterID(), selectedMeterType, selectedMeterName);
			}
		} else {
			debug("no selected energy meter");
		}
	}
	
	/**
	 * Null checks skip panes of a page that has never been built; redrawing the last current
	 * values applies the new meter's unit, so switching to type 5 drops the unit text.
	 */
	private void updateMeterType() {
		if (tarifPane != null) {
			tarifPane.setFunctionColor(getEnergyColor(selectedMeterType));
		}
		if (usagePane != null) {
			usagePane.setFunctionColor(getEnergyColor(selectedMeterType));
			setActualValues(lastShownConsumption, lastShownCosts);
		}
		
		if (statPrevPane != null) {
			statPrevPane.setFunctionColor(getEnergyColor(selectedMeterType));
		}
		if (statSetpointPane != null) {
			statSetpointPane.setFunctionColor(getEnergyColor(selectedMeterType));
		}
		if (statActualPane != null) {
			statActualPane.setFunctionColor(getEnergyColor(selectedMeterType));
		}
	}

	/**
	 * Finds the button by identity rather than equality and returns -1 when it is not in the
	 * current array.
	 */
	private int getPeriodIndex(KRadioButton radio) {
		for (int i = 0; i < periodButtons.length; i++) {
			if (periodButtons[i] == radio) {
				return i;
			}
		}
		return -1;
	}

	private EnergyGUIListener getGUIListener() {
		return this.wrapper.getGUIListener();
	}
	
	/**
	 * Enables or disables every control and pane by connection state; when disconnected it also
	 * clears the displayed values.
	 */
	public void mucConnected(boolean show) {
		if (this.wrapper == null) {
			return;
		}
		
		// no action if application was shown before and is closed already
		if (this.metersSelectionControls != null && !this.metersSelectionControls.isDisposed()) {
			this.metersSelectionControls.setEnabled(show);
		}
		if (this.periodButtons != null) {
			for (int i = 0; i < this.periodButtons.length; i++) {
				if (this.periodButtons[i] != null && !this.periodButtons[i].isDisposed()) {
					this.periodButtons[i].setEnabled(show);
				}
			}
		}
		if (this.statisticsButton != null && !this.statisticsButton.isDisposed()) {
			this.statisticsButton.setEnabled(show);
		}
		if (this.backButton != null && !this.backButton.isDisposed()) {
			this.backButton.setEnabled(show);
		}
		if (this.tarifPane != null && !this.tarifPane.isDisposed()) {
			this.tarifPane.setEnabled(show);
		}
		if (this.usagePane != null && !this.usagePane.isDisposed()) {
			this.usagePane.setEnabled(show);
		}
		if (this.statPrevPane != null && !this.statPrevPane.isDisposed()) {
			this.statPrevPane.setEnabled(show);
		}
		if (this.statSetpointPane != null && !this.statSetpointPane.isDisposed()) {
			this.statSetpointPane.setEnabled(show);
		}
		if (this.statActualPane != null && !this.statActualPane.isDisposed()) {
			this.statActualPane.setEnabled(show);
		}
		
		// Each page's button serves as the test of whether that page's labels are still live, so
		// only those labels are cleared.
		if (!show) {
			if (this.statisticsButton != null && !this.statisticsButton.isDisposed()) {
				clearMainPanel();
			}
			if (this.backButton != null && !this.backButton.isDisposed()) {
				clearStatisticsPanel();
			}
		}
	}

	/**
	 * Values arriving before the statistics page is first built are ignored.
	 */
	public void setStatisticsGraphValues(double[] values) {
		if (graphView != null) {
			graphView.setValues(values);
		}
		
	}
}
