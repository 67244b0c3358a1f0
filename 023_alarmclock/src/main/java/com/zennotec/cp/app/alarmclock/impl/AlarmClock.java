package com.zennotec.cp.app.alarmclock.impl;

import com.zennotec.cp.app.alarmclock.impl.activator.Activator;
import com.zennotec.cp.app.appmodel.ApplicationTypes;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.layout.BorderLayout;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The alarm clock application. Provides a GUI for setting and
 * modifying the alarm clock functionality. Provides access
 * to the underlying periodical-timer and rules.
 */
public class AlarmClock extends KFullScreenApplication
				implements 	ActionListener, KSections, KColors, KFonts,
							KActionListener, KListActionListener, ApplicationTypes {

	/** Suffix of the lead-in rule name of a day.*/
	private static final String LEADIN_SUFFIX_CONFIG = ".leadin";

	/** Suffix of the snooze rule name of a day.*/
	private static final String SNOOZE_SUFFIX_CONFIG = ".snooze";

	/** Suffix of the stop rule name of a day.*/
	private static final String STOP_SUFFIX_CONFIG = ".stop";

	/** Suffix on configuration. */
	public final static String SUFFIX_SEPARATOR = ".";

	private static final NumberFormat N = NumberFormat.getInstance();

	/** The scenes title resource. */
	private static final String SPECIAL_SCENES = "Scenes.Title";

	/** The clock title resource identifier. */
	public static final String ALARM_TITLE_RES = "TITLE";

	/** The days of the week. */
	public static String[] DAYS =					{	"Monday",
														"Tuesday",
														"Wednesday",
														"Thursday",
														"Friday",
														"Saturday",
														"Sunday"};

	/** The days of the week, always starting with Monday: DAYS as declared, before any rotation. */
	private static final String[] MONDAY_FIRST_DAYS = (String[]) DAYS.clone();

	/** Define first day of week value, such that the DAYS values will be set according
	 * to this setting. If this value is set to -1 then DAYS will be initialised at next
	 * opening. If first day of week setting changes then the DAYS will only change on next
	 * initialisation of the app. */
	public int currentFirstDayOfWeek = -1;

	/** Used at overview. */
	private static final String SCENES = "Activate Scene...";

	/** Used at overview. */
	private static final String SCENES_RES = "Button.Activate.Scene";

	/** Used at overview. */
	private static final String ALL_LAB = "All";

	/** Used at overview. */
	private static final String NOT_TOMORROW = "Not Tomorrow";

	/** Used at overview. */
	private static final String NOT_TOMORROW_RES = "Not.Tomorrow";

	/** Used at overview. */
	private static final String INFORMATION = "Information";

	/** Used at list. */
	static final String[] HEADERS_RES = 		{
										"Header.Day",
										"Header.Wakeup",
										"Header.Off",
										"Header.Snooze",
										"Header.Leadin"};

	/** Used at list. */
	private static final String LEAD_IN_TIME = "Leadin.Time";

	private static final String OK = "Button.OK";

	private static final String BACK = "Button.Back";

    /** The application window's width. */
	public static final int APP_WIDTH = 794;

	/** The application window's height. */
	public static final int APP_HEIGHT = 352;

	/** The initial position y. */
	private static final int MARGIN_TOP_SPIN = 55;

	/** The position y of both scene list and lead in time. */
	private static final int MARGIN_TOP_CTRL =  27;

	/** The initial position x. */
	private static final int MARGIN_LEFT = 0;

	private static final int MARGIN_RIGHT = 6;

	private static final int MARGIN_BOTTOM = 6;

	/** Horizontal space between two spin boxes. */
	private static final int SPACE_HOR = 38;

	/** Vertical space between. */
	private static final int SPACE_VER = 33;

	/** Button vertical gap. */
	private static final int BUTT_GAP_VER = 5;

	/** Button width. */
    public static final int BUTT_WIDTH = 191;

	/** Button height. */
    public static final int BUTT_HEIGHT = 49;

	/** Button X location. */
	private static final int BUTT_X = APP_WIDTH - MARGIN_RIGHT - BUTT_WIDTH;

	/** Button Y location. */
	private static final int BUTT_Y = APP_HEIGHT - MARGIN_BOTTOM - BUTT_HEIGHT;

	private static final String RULES = "RULES";

	private static final String TIME_SEPARATOR = ":";

	/** Stores the period timers: {@value}. */
	private static final String CONDITIONS = "CONDITIONS";

	/** Card part. */
	static final String CP_AUTOMATION = "CP-AUTOMATION";

	/** Card part. */
	static final String CP_SEQUENCES = "SEQUENCES";

	/** The part of the configuration that stores the timers. */
	public static final String[] TIMERS_PATH = {	"CP-ALARM", CP_AUTOMATION,
													CONDITIONS, "PERIODICAL_TIMERS"};

	/** Path to modify attributes of rules and sequences. */
	private static final String[] RULES_PATH = {"CP-ALARM", CP_AUTOMATION};

	/** The part of the configuration that stores the timers properties. */
	public static final String[] TIMERS_PATH_PROP =  {	"CP-ALARM", CP_AUTOMATION, CONDITIONS,
														"PERIODICAL_TIMERS", "TIMERS"};

	/** Used to access rules properties. */
	private static final String[] RULES_PATH_PROP =  {	"CP-ALARM", CP_AUTOMATION, RULES};

	/** Format of the skip dates setting. */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

	/** Separator to be used with Skip dates setting when multiple remove
	 * dates setting should be prepared. */
	private static final char DATES_SEPARATOR = ',';

	public final static int DP0 = 0;

	public final static int DP1 = 1;

	/** Used to change all alarm clocks. */
	public final static int DP2 = 2;

	public final static int DP3 = 3;

	public final static int DP4 = 4;

	private AlarmListener wrapper;

	/** The source of our data. */
	private PeriodicalTimer timer;

	/** The main panel. It is always on, and other panels
	 * are inserted into it. */
	private KPanel mainPanel;

	/** Helper panel. */
	private KPanel panel;

	/** The spins themselves. */
	private List spinsList = new ArrayList(7);

	/** Used in list. */
	private KSelectionList list;

	/** Used at list. */
	private KSpinButton leadInTimeSpinBtn;

	/** Temporary variable used for store the lead in time in at list. */
	private String leadInTime;

	private Color foreground;

	/** Used for handling visual changes. */
	private Timer configTimer;

	/** Delay of the config timer. */
	private static final int timerDelay = 5000;

	private KCheckBox all;

	private Font checkboxFont;

	private Activator activator;

	/**
	 * Constructor.
	 * @param activator The bundle activator.
	 * @param appType The applications type.
	 * @param wrapper The listener that handles the configuration.
	 */
	public AlarmClock(Activator activator, String appType, AlarmListener wrapper) {
		super(appType);
		this.activator = activator;
		// N is static and shared by every formatter call in this class. The two-digit minimum
		// turns 7 into "07", so times keep the "HH:MM" shape that setValue and updateScenes split
		// on ":".
		N.setMinimumIntegerDigits(2);
		this.wrapper = wrapper;
		foreground = LookAndFeel.getLFColor("SpinButton", "Headline Color");
		checkboxFont = LookAndFeel.getLFFont("AlarmClockApplication", "Font");
		// Five-second one-shot timer that batches start-time writes. Each spin release restarts
		// it, so the configuration is written once, 5 s after the last change.
		configTimer = new Timer(timerDelay, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateConfigTimers();
			}});
		configTimer.setRepeats(false);
		currentFirstDayOfWeek = -1;
	}

	/**
	 * Sets the timer providing the data and rebuilds the overview if the UI exists.
	 * @param periodicalTimer The periodical timer.
	 */
	public void setTimer(PeriodicalTimer periodicalTimer) {
		timer = periodicalTimer;

		// A null timer leaves the existing UI untouched. The panel builders also return early
		// while timer is null.
		if(timer == null) {
			return;
		}

		// Before init, mainPanel is null and the overview is built later by init.
		if(mainPanel != null) {
			mainPanel.removeAll();
			createOverviewPanel();
		}
	}

	/**
	 * @return the name of the current week day.
	 */
	public static String getWeekday() {
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// With Calendar constants this maps Monday to 0 through Saturday to 5. Sunday gives 1 - 2
		// = -1, which is moved to 6 below.
		int i = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

		// Sunday
		if(i == -1) {
			i = 6;
		}

		return MONDAY_FIRST_DAYS[i];
	}

	/**
	 * Provide the name that identifies a particular timer.
	 * @param day The day we need the timer ID for.
	 * @return The calculated timer ID.
	 */
	public static String getTimerUniqueID(String day) {
		// Example: "Monday" gives "CP-ALARM$Monday".
		return new StringBuffer().append("CP-ALARM$")
														.append(day).toString();
	}

	public String getName() {
		return null;
	}

	/**
	 * Creates the UI.
	 */
	public void init() {

		mainPanel = new KPanel();
		mainPanel.setLayout(new BorderLayout());

		int firstDayOfWeek = activator.getSystemSettings().getFirstDayOfWeek();

		// DAYS is static and shared, so it is only rebuilt when the setting differs from the one
		// last applied. Starting at -1 forces the first init to apply it.
		if(currentFirstDayOfWeek != firstDayOfWeek) {
			DAYS = new String[] {	"Monday",
											"Tuesday",
											"Wednesday",
											"Thursday",
											"Friday",
											"Saturday",
											"Sunday",
										};
			String[] newDays = new String[DAYS.length];

			for (int i = 0; i < newDays.length; i++) {
				// Rotates the Monday-first list so that index 0 is the configured first day.
				// newDays[i] takes DAYS[(i + firstDayOfWeek + 5) % 7]. A value of 2 gives an
				// offset of 7, which keeps Monday first. A value of 1 gives an offset of 6, so
				// newDays[0] is DAYS[6], "Sunday". The list is rebuilt from the Monday-first
				// literal first, so the rotation never compounds across repeated init calls.
				newDays[i] = DAYS[(i + firstDayOfWeek + 5) % DAYS.length];
			}

			DAYS = newDays;
			currentFirstDayOfWeek = firstDayOfWeek;
		}

		createOverviewPanel();
	}

	public PComponent getUI() {
		return mainPanel;
	}

	/**
	 * Creates all the sub-panels with spin buttons and creates the title.
	 */
	private void createOverviewPanel() {

		// The previous panel is disposed before a new one replaces it.
		if(panel != null) {
			panel.dispose();
		}

		if(timer == null) {
			return;
		}

		panel = new KPanel();
		panel.setBounds(0, 0, APP_WIDTH, APP_HEIGHT);
		mainPanel.add(panel);

		KPageTitle title = createPageTitle(getLocalizedProperty(ALARM_TITLE_RES));
		panel.add(title);

		int x = MARGIN_LEFT;
		spinsList.clear();
		int y = MARGIN_TOP_SPIN;

		boolean isNotTomorrow = false;

		for (int i = 0; i < DAYS.length; i++) {
			KSpinButton spin = new KSpinButton(2, 2, (byte)0, true);
			panel.add(spin);
			spin.setLocation(x, y);
			spin.addKActionListener(this);
			spinsList.add(spin);

			String day = DAYS[i];

			KCheckBox check = createCheckBox(day);
			check.setFont(checkboxFont);

			// a colon is added after the label name
			check.setText(new StringBuffer().append(getLocalizedProperty(day)).append(':').toString());
			spin.setHeadline(check);

			try {
				// A timer whose configuration cannot be read still gets its spin; only its values
				// stay unset. The Not Tomorrow state is true if any day skips tomorrow.
				isNotTomorrow |= setValue(day, spin);
			} catch (Throwable e) {
			}

			// Index 3 ends the first row. Four spins go on top, then the information label, then
			// the row wraps to x = 0. The remaining three spins and the All and Not Tomorrow boxes
			// share the second row.
			if(i != 3) {
				x += spin.getWidth() + SPACE_HOR;
			} else {
				//add an information label
				KLabel label = new KLabel(getLocalizedProperty(INFORMATION));
				panel.add(label);
				int labelX = x + spin.getWidth() + 25;
				labelX -= 11;
				label.setBounds(labelX, y, 141, 129);
				label.setVerticalAlignment(1);
				label.setHorizontalAlignment(7);
				label.setWordwrap(true);
				label.setWordwrapLines(-1);
				label.setForeground(foreground);
				x = 0;
				y += spin.getHeight() + SPACE_VER;
			}
		}

		all = createCheckBox(ALL_LAB);
		all.setFont(checkboxFont);
		panel.add(all);
		all.setBounds(x, y, 100, 25);
		all.setText(getLocalizedProperty(ALL_LAB));

		x += 121;
		KCheckBox notTomorrow = createCheckBox(NOT_TOMORROW);
		panel.add(notTomorrow);
		notTomorrow.setBounds(x, y, 160, 25);
		notTomorrow.setFont(checkboxFont);
		notTomorrow.setText(getLocalizedProperty(NOT_TOMORROW_RES));

		notTomorrow.setSelected(isNotTomorrow);

		KPushButton scenes =
				new KPushButton(getLocalizedProperty(SCENES_RES), false, true);
		scenes.setLinkButton();
		scenes.setBounds(BUTT_X, BUTT_Y, BUTT_WIDTH, BUTT_HEIGHT);
		panel.add(scenes);
		scenes.setActionCommand(SCENES);
		scenes.addActionListener(this);

		setAllCheckBox();
	}

    /**
     * The configured start time will be converted
     * to the format required by the spin and displayed.
     * After that the skip setting will be used to calculate if tomorrow should be
     * removed (see returned boolean).
     * @param day The day (Monday - Sunday) we are setting up.
     * @param spin The spin button to be setup.
     * @return If the timer should be skipped for tomorrow.
     */
	private boolean setValue(String day, KSpinButton spin) {

		// prepare values
		String timerUniqueId = getTimerUniqueID(day);
		debug("Timer ID: " + timerUniqueId);

		String startTime = timer.getStartTime(timerUniqueId);
		debug("  startTime: " + startTime);
		setValue(spin, startTime);

		boolean enabled = timer.isEnabled(timerUniqueId);
		debug("  enabled: " + enabled);
		KCheckBox check = (KCheckBox)spin.getHeadline();
		check.setSelected(enabled);

		String skipDates = timer.getSkipDates(timerUniqueId);
		debug("  skipDates: " + skipDates);

		if(skipDates == null) {
			return false;
		} else if(skipDates.indexOf(DATES_SEPARATOR) == -1){
			return isTomorrow(skipDates);
		} else {
			// Tokens are split on comma, space and tab, so "01/02/2020, 02/02/2020" yields two
			// dates.
			StringTokenizer tokens = new StringTokenizer(skipDates, DATES_SEPARATOR + " \t");

			while(tokens.hasMoreElements()) {
				// parse date
				String date = (String)tokens.nextElement();
				// check date
				if(isTomorrow(date)) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Parses start time in format HH:MM and sets the hours
	 * in the left hand side field and the minutes in the right hand side minute
	 * field.
	 * @param spin The Spin button to be set up.
	 * @param time Time in format HH:MM.
	 */
	private void setValue(KSpinButton spin, String time) {
		// Expects "H:M" with a colon. Without one, indexOf returns -1 and substring throws.
		// Non-numeric parts make parseInt throw.
		int i = time.indexOf(TIME_SEPARATOR);
		String startHour = time.substring(0, i);
		String startMinute = time.substring(i+1);

		int hour = Integer.parseInt(startHour);
		int minute = Integer.parseInt(startMinute);

		spin.setLeft(hour);
		spin.setRight(minute);
	}

    /**
     * Checks if the given date is tomorrow.
     * @param dateString The date string in format used by {@link #DATE_FORMAT}.
     * @return If the given date is tomorrow.
     */
	private boolean isTomorrow(String dateString) {
		Calendar tomorrow = getTomorrow();

		try {
			Date date = DATE_FORMAT.parse(dateString);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			// Both calendars are at local midnight, since the pattern has no time fields and
			// getToday zeroes them. They are equal only when the parsed date is exactly tomorrow.
			return tomorrow.equals(cal);
		} catch (ParseException e1) {}

		return false;
	}

	/**
	 * Get tomorrow date.
	 * @return tomorrow calendar.
	 */
	private Calendar getTomorrow() {
		Calendar tomorrow = getToday();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		return tomorrow;
	}

	/**
	 * Returns calendar set to 00:00:00.00 of today
	 * @return the current date.
	 */
	private Calendar getToday() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.MILLISECOND, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.HOUR_OF_DAY, 0);
		return today;
	}

	/**
	 * Creates the scene-rules list and the lead-in time spin. Called from clicking.
	 */
	private void createScenesPanel() {

		if(panel != null) {
			panel.dispose();
		}

		if(timer == null) {
			return;
		}

		panel = new KPanel();
		panel.setBounds(0, 0, APP_WIDTH, APP_HEIGHT);
		mainPanel.add(panel);

		KPageTitle pageTitle = createPageTitle(getLocalizedProperty(ALARM_TITLE_RES));
		pageTitle.appendTitle(getLocalizedProperty(SPECIAL_SCENES));
		panel.add(pageTitle);

		// create list
		list = new KSelectionList(38);
		panel.add(list);
		list.setLocation(0, MARGIN_TOP_CTRL);

		// create header
		String[] headers = new String[HEADERS_RES.length];
		for (int i = 0; i < HEADERS_RES.length; i++) {
			headers[i] = getLocalizedProperty(HEADERS_RES[i]);
		}

		// set headers
		list.setHeaders(headers);

		ConfigNode timersNode = wrapper.getTimersNode();
		ConfigNode rulesNode = getRulesNode();

		if(rulesNode != null) {
			for (int i = 0; i < DAYS.length; i++) {
				String day = DAYS[i];
				debug("Day: "+day);

				try {
					// get timer node
					ConfigNode child = timersNode.getChild(day);

					// read properties
					Object property = child.getProperty("$LEADIN_TIME");
					int hours = 0;
					int minutes = 0;

					if(property != null) {
						int parseInt = ((Integer)property).intValue();
						debug("  Lead-in: "+parseInt);
						// The stored lead-in is in seconds. 5400 s becomes 90 minutes, which
						// splits into 1 hour and 30 minutes and is shown as "01:30".
						parseInt = parseInt/60; // convert to minutes
						hours = parseInt/60;
						minutes = parseInt%60;
					}

					// leadInTime is overwritten on each pass, so after the loop it holds the value
					// of the last day that was read successfully.
					leadInTime = new StringBuffer()
										.append(N.format(hours))
										.append(TIME_SEPARATOR).append(N.format(minutes))
										.toString();

					// get rule nodes
					ConfigNode wakeUpNode = rulesNode.getChild(day);
					ConfigNode offNode = rulesNode.getChild(new StringBuffer()
						.append(day).append(STOP_SUFFIX_CONFIG).toString());
					ConfigNode snoozeNode = rulesNode.getChild(new StringBuffer()
						.append(day).append(SNOOZE_SUFFIX_CONFIG).toString());
					ConfigNode leadInNode = rulesNode.getChild(new StringBuffer()
						.append(day).append(LEADIN_SUFFIX_CONFIG).toString());

					// read values
					Boolean wakeUp = isEnabled(wakeUpNode);
					debug("  Wake-up: " + wakeUp);
					Boolean off = isEnabled(offNode);
					debug("  off: " + off);
					Boolean snooze = isEnabled(snoozeNode);
					debug("  snooze: " + snooze);
					Boolean leadIn = isEnabled(leadInNode);
					debug("  leadIn: " + leadIn);

					day = getLocalizedProperty(day);
					list.addRow(new Object[] {	day, wakeUp, off, snooze, leadIn});

				} catch (Throwable e) {
					Logger.error("Cannot fill rules and scenes!", e);
				}
			}

			// set the highlighted row
			list.setHighlightedRow(0);
			list.setKListActionListener(this);
		} else {
			Logger.debug("No rules node in the configuration. No scenes available!!!");
		}

		// add the lead in time
		leadInTimeSpinBtn = new KSpinButton(3, 2, (byte)0);
		panel.add(leadInTimeSpinBtn);
		leadInTimeSpinBtn.addKActionListener(this);
		int x = BUTT_X;
		int y = MARGIN_TOP_CTRL;
		leadInTimeSpinBtn.setLocation(x, y);

		KLabel label = new KLabel(getLocalizedProperty(LEAD_IN_TIME));
		leadInTimeSpinBtn.setHeadline(label);

		// back
		KPushButton back =
							new KPushButton(getLocalizedProperty(BACK), false, true);
		panel.add(back);
		back.setBounds(BUTT_X, APP_HEIGHT - MARGIN_BOTTOM - 2*BUTT_HEIGHT - BUTT_GAP_VER, BUTT_WIDTH, BUTT_HEIGHT);
		back.setActionCommand(BACK);
		back.addActionListener(this);

		// ok
		KPushButton ok =
			new KPushButton(getLocalizedProperty(OK), false, true);
		panel.add(ok);
		ok.setBounds(BUTT_X, APP_HEIGHT - MARGIN_BOTTOM - BUTT_HEIGHT, BUTT_WIDTH, BUTT_HEIGHT);
		ok.setActionCommand(OK);
		ok.addActionListener(this);

		list.highlightChanged(0);
	}

	private Boolean isEnabled(ConfigNode offNode) {
		if(offNode != null) {
			// booleans
			Object property = offNode.getProperty("$ENABLED");

			if(property != null) {
				// A missing node or property counts as enabled.
				return (Boolean)property;
			}
		}

		// default is enabled
		return Boolean.TRUE;
	}

	/**
	 * Creates a page title.
	 * @param text - the text of the title
	 * @return the page title to be added to the UI.
	 */
	private KPageTitle createPageTitle(String text) {
		return new KPageTitle(text);
	}

	/**
	 * Used to create and setup check boxes.
	 * @param command the action command of the check box.
	 * @return the created check box.
	 */
	private KCheckBox createCheckBox(String command) {
		KCheckBox check = new KCheckBox();
		check.setActionCommand(command);
		check.setTextIconGap(3);
		check.setBorder(new EmptyBorder(2, 0, 2, 2));
		check.addActionListener(this);
		return check;
	}

	public void activate() {
		stopConfigTimer();
	}

	public void deactivate() {
		stopConfigTimer();
	}

//	################ stuff to update Configuration properties ################

	/** Update the config property of the timer. */
	private void updateConfigEnable(String day, boolean selected) {

		ConfigNode timersNode = wrapper.getTimersNode();
		wrapper.updateConfigEnable(day, selected, timersNode);

		String[] path = new String[TIMERS_PATH_PROP.length+1];
		int i = 1;
		for (; i < TIMERS_PATH_PROP.length; i++) {
			path[i] = TIMERS_PATH_PROP[i];
		}

		// The day name is appended as the last path element after the TIMERS_PATH_PROP entries.
		path[i] = day;
		((ApplicationWrapper) wrapper).saveConfigProperty(path, "$ENABLED",
							selected ? Boolean.TRUE: Boolean.FALSE);

		// Keeps the All box consistent after a single day changes.
		setAllCheckBox();
	}

    /**
     * Sets the state of the all box based on the states of all alarm clocks.
     */
	private void setAllCheckBox() {
		int selected = 0;
		for (Iterator iterator = spinsList.iterator(); iterator.hasNext();) {
			KSpinButton spin = (KSpinButton) iterator.next();
			KCheckBox check = (KCheckBox)spin.getHeadline();

			if(check.isSelected()) {
				selected++;
			}
		}
		// All is checked only when every day's checkbox is selected. An empty spin list leaves it
		// unchecked.
		all.setSelected(selected == DAYS.length);
	}

	/**
	 * Optimize the number of writes to config by changing all timers at once.
	 * Called from a frequently restarted timer.
	 */
	private void updateConfigTimers() {

		// write configuration
		ConfigNode timersNode = wrapper.getTimersNode();
		for (Iterator iterator = spinsList.iterator(); iterator.hasNext();) {
			KSpinButton spin = (KSpinButton) iterator.next();
			String time = getTime(spin);
			KCheckBox check = (KCheckBox)spin.getHeadline();
			String text = check.getActionCommand();
			ConfigNode child = timersNode.getChild(text);
			child.setProperty("$START_TIME", time);
		}

		((ApplicationWrapper) wrapper).saveConfigNode(TIMERS_PATH, timersNode);
	}

    /**
     * Takes the values set with a spin button and calculates the
     * configuration argument of its timer.
     * @param spin The spin button to read.
     * @return The expected startTime argument.
     */
	private String getTime(KSpinButton spin) {
		int left = spin.getLeft();
		int right = spin.getRight();

		String time = new StringBuffer().append(N.format(left))
		.append(TIME_SEPARATOR).append(N.format(right)).toString();

		return time;
	}

    /**
     * Sets tomorrow as skip date of all timers or removes the skip dates.
     */
	private void updateConfigNotTomorrow(boolean value) {

		String date = null;

		if(value) {
			Calendar tomorrow = getTomorrow();
			date = DATE_FORMAT.format(tomorrow.getTime());
		}

		ConfigNode timersNode = wrapper.getTimersNode();

		for (int i = 0; i < DAYS.length; i++) {
			ConfigNode child = timersNode.getChild(DAYS[i]);

			// A null date removes $SKIP_DAYS from all seven timers. Otherwise every timer gets
			// tomorrow's date in dd/MM/yyyy.
			if(date == null) {
				child.remove("$SKIP_DAYS");
			} else {
				child.setProperty("$SKIP_DAYS", date);
			}
		}

		((ApplicationWrapper) wrapper).saveConfigNode(TIMERS_PATH, timersNode);
	}

	/**
	 * A changed alarm clock timer should invalidate the not tomorrow
	 * option mostly if tomorrow is today. This method will correct these
	 * two states.
	 * @param check the check box of the changed timer.
	 */
	private void removeSkipIfTomorrowIsToday(KCheckBox check) {

		// get the day
		String dayFromArray = check.getActionCommand();

		// is it today
		if(!isTimerForToday(dayFromArray)) {
			return;
		}

		Calendar today = getToday();

		// get skip days
		String id = getTimerUniqueID(check.getActionCommand());
		Date[] skipDatesForTimer = timer.getSkipDatesAbs(id);

		if (skipDatesForTimer == null) {
			return;
		}

		for (int i = 0; i < skipDatesForTimer.length; i++) {

			// is today set as skip day
			Calendar temp = Calendar.getInstance();
			temp.setTime(skipDatesForTimer[i]);

			debug("Skip for timer is (in days of the year): " + temp.get(Calendar.DAY_OF_YEAR)
					+ " current day is: " + today.get(Calendar.DAY_OF_YEAR));

			// Only the day of the year is compared, not the year.
			if(today.get(Calendar.DAY_OF_YEAR) == temp.get(Calendar.DAY_OF_YEAR)) {
				debug("Cleaning skip date!");
				// Clears the skip date of every timer, not just this one.
				updateConfigNotTomorrow(false);
			}
		}
	}

	/**
	 * Verifies if the timer day is today.
	 * @param dayFromArray name of a certain timer.
	 * @return flag specifying if the timer day is today.
	 */
	private boolean isTimerForToday(String dayFromArray) {
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		int i = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

		// Same day mapping as getWeekday: Monday is 0 and Sunday, at -1, becomes 6.
		if(i == -1) {
			i = 6;
		}

		return MONDAY_FIRST_DAYS[i].equals(dayFromArray);
	}

    /**
     * Update with the scenes rules that are checked.
     */
	private void updateScenes() {

		int rowCount = list.size();
		ConfigNode rulesNode = getRulesNode();
		ConfigNode timersNode = wrapper.getTimersNode();

		try {
			if(rulesNode != null) {

				for (int i = 0; i < rowCount; i++) {
					Object[] row = list.getRow(i);

					// day --> timers
					String day = DAYS[i];
					ConfigNode child = timersNode.getChild(day);

					// wake up
					Boolean wakeUp = (Boolean)row[1];
					String wakeUpName = day;
					enableNode(rulesNode, wakeUpName, wakeUp);

					// off
					Boolean off = (Boolean)row[2];
					String offName = new StringBuffer()
							.append(day).append(STOP_SUFFIX_CONFIG).toString();
					enableNode(rulesNode, offName, off);

					// snooze
					Boolean snooze = (Boolean)row[3];
					String snoozeName = new StringBuffer()
							.append(day).append(SNOOZE_SUFFIX_CONFIG).toString();
					enableNode(rulesNode, snoozeName, snooze);

					// lead in
					Boolean leadIn = (Boolean)row[4];
					String leadInName = new StringBuffer()
							.append(day).append(LEADIN_SUFFIX_CONFIG).toString();
					enableNode(rulesNode, leadInName, leadIn);

					// last field is leadin data
					String string = leadInTime;
					int indexOf = string.indexOf(TIME_SEPARATOR);
					String hours = string.substring(0, indexOf);
					String mins = string.substring(indexOf + 1);

					// Converts "HH:MM" back to seconds, the inverse of the read in
					// createScenesPanel. "01:30" gives 30*60 + 1*3600 = 5400.
					int time = Integer.parseInt(mins) * 60;
					time += Integer.parseInt(hours) * 60 * 60;
					child.setProperty("$LEADIN_TIME", new Integer(time));
				}

				// save config
				((ApplicationWrapper) wrapper).saveConfigNode(TIMERS_PATH, timersNode);
				((ApplicationWrapper) wrapper).saveConfigNode(RULES_PATH, rulesNode);
			} else {
				Logger.debug("No rules node available!");
			}
		} catch (Exception ex) {
			Logger.error("Cannot update configuration!!!", ex);
		}
	}

	/**
	 * The returned node can be used to retrieve rules information.
	 * @return The node which contains the rules configuration data.
	 */
	private ConfigNode getRulesNode() {
		ConfigNode rulesNode = root;
		// The walk begins at root and skips the first path element.
		for (int j = 1; j < RULES_PATH_PROP.length; j++) {
			rulesNode = rulesNode.getChild(RULES_PATH_PROP[j]);
		}
		return rulesNode;
	}

	/**
	 * Given the parent will set the named child to the value (via the ENABLED property).
	 * @param parent The parent to contact the child from.
	 * @param name The child name.
	 * @param b The enable value.
	 */
	private void enableNode(ConfigNode parent, String name, Boolean b) {
		ConfigNode child = parent.getChild(name);

		if(child != null) {
			// Rules absent from the configuration are silently skipped.
			child.setProperty("$ENABLED", b);
		}
	}

	/**
	 * Handles the check boxes of the overview and the push buttons of both panels.
	 */
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		if(source instanceof KCheckBox) {
			stopConfigTimer();
			KCheckBox check = (KCheckBox)source;
			String text = check.getActionCommand();
			boolean selected = check.isSelected();

			if(ALL_LAB.equals(text)) {
				allClicked(selected);
				// allClicked only updates the checkboxes; the configuration for all days is
				// written by the listener.
				wrapper.saveAll(selected);
			} else if (NOT_TOMORROW.equals(text)) {
				try {
					updateConfigNotTomorrow(selected);
				} catch (Throwable e1) {
					Logger.error("Error update config for NOt Tomorrow function!", e1);
				}
			} else {
				updateConfigEnable(text, selected);
				removeSkipIfTomorrowIsToday(check);
			}
		} else if(source instanceof KPushButton) {
			KPushButton button = (KPushButton)source;
			String text = button.getActionCommand();

			if(SCENES.equals(text)) {
				stopConfigTimer();
				// The current panel is removed before the rebuild, because both panel builders add
				// to mainPanel.
				mainPanel.removeAll();
				createScenesPanel();
			} else if(BACK.equals(text)){
				mainPanel.removeAll();
				createOverviewPanel();
			} else if(OK.equals(text)) {
				try {
					updateScenes();
				} catch (Exception e1) {
					Logger.error("Error updateing scenes configuration!", e1);
				}

				mainPanel.removeAll();
				createOverviewPanel();
			}
		}
	}

	/**
	 * Sets all the checkboxes at the overview page to the
	 * match the value of all checkbox. All is used to enable or disable
	 * all rules via key or via a gui component.
	 * @param selected the state of the all box.
	 */
	private void allClicked(boolean selected) {
		for (Iterator iterator = spinsList.iterator(); iterator.hasNext();) {
			KSpinButton spin = (KSpinButton) iterator.next();
			KCheckBox check = (KCheckBox)spin.getHeadline();
			check.setSelected(selected);
		}
	}

	private void stopConfigTimer() {
		if(configTimer != null && configTimer.isRunning()) {
			configTimer.stop();
			// Stopping a running timer flushes the pending start times at once. Panel switches,
			// checkbox clicks and activation changes therefore never drop edits made within the
			// last 5 s.
			updateConfigTimers();
		}
	}

	public void handleRequest(int dpId, Object value) {
		if(dpId == DP2) {
			// switch all alarm clocks
			boolean isOn = ((Boolean)value).booleanValue();
			// Sets the All box itself here, because allClicked only touches the day boxes. Nothing
			// is saved on this path.
			all.setSelected(isOn);
			allClicked(isOn);
		}
	}

	public void dispose() {

		// dispose timer
		if(configTimer != null && configTimer.isRunning()) {
			configTimer.stop();
			configTimer = null;
		}

		// make supers dispose
		super.dispose();

		if(mainPanel != null) {
			mainPanel.dispose();
			mainPanel = null;
		}

		if(panel != null) {
			panel.dispose();
			panel = null;
		}

		if(spinsList != null) {
			spinsList.clear();
			spinsList = null;
		}

		if(list != null) {
			list.dispose();
			list = null;
		}

		if(leadInTimeSpinBtn != null) {
			leadInTimeSpinBtn.dispose();
			leadInTimeSpinBtn = null;
		}

		if(all != null) {
			all.dispose();
			all = null;
		}

		// After dispose, wrapper and timer are null, so the instance cannot be rebuilt without new
		// ones.
		wrapper = null;
		timer = null;
	}

	// KActionListener interface methods

	public void releasedLong(KAction action) {
		spinClicked(action);
	}

	public void releasedShort(KAction action) {
		spinClicked(action);
	}

    /**
     * Logic that is shared between both short and long pressure handling. This means: if
     * the source is a checkbox we should save the config (the timer is restarted) but if
     * the source is the lead in button clicked just record the time in the string.
     * @param action The action that was performed.
     */
	private void spinClicked(KAction action) {
		KSpinButton spin = (KSpinButton)action.getSource();

		// decide flow
		PComponent headline = spin.getHeadline();
		if(headline instanceof KCheckBox) {
			// Only overview spins have a checkbox headline. The lead-in spin has a KLabel headline
			// and just records its time locally until OK is pressed.
			configTimer.restart();
			removeSkipIfTomorrowIsToday((KCheckBox)headline);
		} else {
			leadInTime = getTime(spin);
		}
	}

	public void longPress(KAction action) {
		// A long press only stops the pending write. The following release restarts the timer
		// through spinClicked.
		configTimer.stop();
	}

	public void risingEdge(KAction action) {
	}

	// KListActionListener interface methods

	/**
	 * Displays the lead in time.
	 */
	public void highlightChanged(KSelectionList source, int row) {
		// Shows the single shared leadInTime whatever row is highlighted. The row argument is not
		// used.
		setValue(leadInTimeSpinBtn, leadInTime);
	}

	public void selectionChanged(KSelectionList source, int row, int column, boolean value) {
	}

	// ################ use state variables to transfer old state ################################

	/**
	 * @return the alarm clock state with the raw values of the data points.
	 */
	public StateNode getState() {

		StateNode node = new StateNode();
		node.setName("CP-ALARM");

		StateNode dp = new StateNode();
		node.addChild(dp);
		dp.setName("DATA_POINTS");

		// Stores the raw values of the five data points DP0 to DP4 as @DS_VALUE0 through
		// @DS_VALUE4.
		for (int i = 0; i < 5; i++) {
			byte[] dpValue = getDataPointRawValue(i);
			dp.setProperty(new StringBuffer().append("@DS_VALUE").append(i).toString(), dpValue);
		}

		return node;
	}

	/**
	 * Proxy for checking if debugging is enabled.
	 * @param msg to be logged.
	 */
	private void debug(String msg) {
		if (Logger.isDebugOn()) {
			Logger.debug(msg);
		}
	}
}
