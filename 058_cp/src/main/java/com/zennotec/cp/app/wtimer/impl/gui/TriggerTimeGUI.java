package com.zennotec.cp.app.wtimer.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.wtimer.impl.Logger;
import com.zennotec.cp.app.wtimer.impl.WAlarmTime;
import com.zennotec.cp.app.wtimer.impl.WTFullScreenView;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.PComponent;

/**
 * Panel to display the list of alarm times and the ability to edit the
 * properties of the alarm. This GUI implements KActionListener as KPushButton
 * events are passed to this object.
 */
public class TriggerTimeGUI implements KActionListener, KListActionListener {
	/** The default value of the timer name. */
	private static final String DEFAULT_VALUE = "<Text>";
	/** Property Key of the default value of the timer name. */
	private static final String DEFAULT_KEY = "Default.Timer.Name";

	/** The view to set changes in. */
	private WTFullScreenView view;
	/** This is the main panel of the GUI. */
	private KPanel mainPanel;
	/** This list shows the alarm times. */
	private KSelectionList selectionList;
	/** Return to the previous panel. */
	private KPushButton backButton;
	/** This button is used to open the timer validities panel. */
	private KPushButton editTimerValiditiesButton;
	/** This button is used to open the timer properties panel. */
	private KPushButton editTimerPropertiesButton;

	/** The week's days represented as short text (Mon, Tue): */
	private String[] dayNames;
	/** The index of the first day of the week in Calendar (SUNDAY = 1). */
	private int firstDay;
	/** Text "never". */
	private String neverName;
	/** To keep the highlighted element. */
	private boolean toKeepHighlighted;

	/**
	 * Constructor. It requires WTFullScreenView as a parameter too.
	 * 
	 * @param view
	 *            the GUI view manager
	 * @param firstDay
	 *            the first day in the week (MONDAY - Calendar.MONDAY, ...)
	 * @param dayNames
	 *            the short day names
	 */
	public TriggerTimeGUI(WTFullScreenView view, int firstDay, String[] dayNames) {
		// Fields must be set before init(), which uses view, and before setTimes, which uses
		// firstDay and dayNames.
		this.view = view;
		this.firstDay = firstDay;
		this.dayNames = dayNames;
		init();
	}

	/**
	 * Create and initialize all GUI parts. This method will be called from the
	 * constructor.
	 */
	private void init() {
		// Create the selection list and configure it.
		selectionList = new KSelectionList(40);
		// Registered before highlightChanged(null, -1) so button state is consistent from the
		// start.
		selectionList.setKListActionListener(this);
		selectionList.setHeaders(new String[] {
				((KApplication) view)
						.getLocalizedProperty("List.Timer.Header.StartTime"),
				((KApplication) view)
						.getLocalizedProperty("List.Timer.Header.Scene"),
				((KApplication) view)
						.getLocalizedProperty("List.Timer.Header.Validity"),
				((KApplication) view)
						.getLocalizedProperty("List.Timer.Header.Active") });

		// Create the interface.
		backButton = new KPushButton(((KApplication) view)
				.getLocalizedProperty("Button.Back"), false, true);
		backButton.addKActionListener(this);
		((PComponent) backButton).setBounds(597, 162, 191, 49);

		editTimerValiditiesButton = new KPushButton(((KApplication) view)
				.getLocalizedProperty("Button.Edit.Timer.Validities"), false,
				true);
		editTimerValiditiesButton.setLinkButton();
		editTimerValiditiesButton.addKActionListener(this);
		((PComponent) editTimerValiditiesButton).setBounds(597, 216, 191, 49);
		editTimerValiditiesButton.setWordwrap(true);

		editTimerPropertiesButton = new KPushButton(((KApplication) view)
				.getLocalizedProperty("Button.Edit.Timer.Properties"), false,
				true);
		editTimerPropertiesButton.setLinkButton();
		editTimerPropertiesButton.addKActionListener(this);
		((PComponent) editTimerPropertiesButton).setBounds(597, 270, 191, 49);
		editTimerPropertiesButton.setWordwrap(true);

		// Create the panel and add all components to it.
		mainPanel = new KPanel(null, "WTimer - TriggerTime");
		((PComponent) mainPanel).add(selectionList);
		((PComponent) mainPanel).add(backButton);
		((PComponent) mainPanel).add(editTimerValiditiesButton);
		((PComponent) mainPanel).add(editTimerPropertiesButton);

		// Nothing is highlighted yet, so disable the edit buttons.
		highlightChanged(null, -1);

		neverName = ((KApplication) view)
				.getLocalizedProperty("List.No.Week.Day");
	}

	/**
	 * Retrieve the panel, which is the main GUI of the panel component.
	 * 
	 * @return the main UI panel
	 */
	public KPanel getUI() {
		return mainPanel;
	}

	/**
	 * Cleanup all used references and components.
	 */
	public void dispose() {
		// Detaches the list listener before clearing references so no late event reaches a
		// disposed object.
		selectionList.setKListActionListener(null);
		view = null;
		mainPanel = null;
		selectionList = null;
		backButton = null;
		editTimerValiditiesButton = null;
		editTimerPropertiesButton = null;
	}

	/**
	 * Since the button was pressed (but not released).
	 * <p>
	 * Do nothing at this time.
	 * </p>
	 * 
	 * @param action
	 *            generated action
	 */
	public void risingEdge(KAction action) {
	}

	/**
	 * Since the button was pressed and held long.
	 * <p>
	 * Do nothing at this time.
	 * </p>
	 * 
	 * @param action
	 *            generated action
	 */
	public void longPress(KAction action) {
	}

	/**
	 * This method will be invoked every time the button was pressed long and
	 * then released.
	 * <p>
	 * Process the short release event this time.
	 * </p>
	 * 
	 * @param action
	 *            generated action
	 */
	public void releasedLong(KAction action) {
		releasedShort(action);
	}

	/**
	 * This method will be invoked every time the button was just released.
	 * 
	 * @param action
	 *            generated action
	 */
	public void releasedShort(KAction action) {
		Object button = action.getSource();
		if (button == backButton) {
			view.backPerformed(this);
		} else if (button == editTimerValiditiesButton) {
			// Passes the highlighted row index; the button is disabled when none is highlighted.
			view.editTimerValidities(selectionList.getHighlightedRow());
		} else if (button == editTimerPropertiesButton) {
			int row = selectionList.getHighlightedRow();
			Object[] rowData = selectionList.getRow(row);
			view.editTimerProperties(row, (String) rowData[0]);
		}
	}

	/**
	 * Process event: the highlighted row changing.
	 * 
	 * @param list
	 *            the list that generated the event
	 * @param highlightedRow
	 *            the row in the list that become highlighted
	 */
	public void highlightChanged(KSelectionList list, int highlightedRow) {
		// Both edit buttons depend on a highlighted row; -1 disables them.
		boolean hasHighlighted = (highlightedRow != -1);
		editTimerValiditiesButton.setEnabled(hasHighlighted);
		editTimerPropertiesButton.setEnabled(hasHighlighted);
	}

	/**
	 * Process event: the selection in the list changing.
	 * 
	 * @param list
	 *            the list that generated the event
	 * @param row
	 *            list row at which the selection changes
	 * @param colName
	 *            the column at which the selection changes
	 * @param selected
	 *            flag, indicating how is the selection changed in the specified
	 *            row at the specified row; true, if the row at the specified
	 *            column become selected, false, if the row at the specified
	 *            column become deselected
	 */
	public void selectionChanged(KSelectionList list, int row, int colName,
			boolean selected) {
		// The row index of the list is used directly as the alarm time index, so list order must
		// match the array given to setTimes.
		view.setAlarmTimeActive(row, selected);
	}

	/**
	 * Tell the list, that it must keep the highlighted element.
	 */
	public void keepHighlighted() {
		// Only affects the next setTimes call, which resets the flag.
		toKeepHighlighted = true;
	}

	/**
	 * Set data for the list.
	 */
	public void setTimes(WAlarmTime[] wTimes) {
		// Saves the highlight before removeAllData clears it.
		int row = (toKeepHighlighted) ? selectionList.getHighlightedRow()
				: -1;
		toKeepHighlighted = false;
		selectionList.removeAllData();
		for (int i = 0; i < wTimes.length; i++) {
			String timerID = wTimes[i].getNameId();
			Object[] data = new Object[4];
			data[0] = formatTime(wTimes[i]);
			data[1] = ((KApplication) view).getLocalizedConfigProperty(timerID,
					DEFAULT_KEY, DEFAULT_VALUE);
			// Column 2 shows whether any interval relation is non-zero.
			data[2] = isRelated(wTimes[i].getValidityRelations());
			data[3] = (wTimes[i].isActive()) ? Boolean.TRUE : Boolean.FALSE;
			selectionList.addRow(data);
		}
		// Falls back to row 0 when nothing was kept or the kept row no longer exists, e.g. kept
		// row 5 after the list shrank to 3 rows.
		row = (row != -1 && row < selectionList.size()) ? row
				: 0;
		selectionList.setHighlightedRow(row);
	}

	/**
	 * Format the selected week days and the trigger time of the alarm.
	 */
	private String formatTime(WAlarmTime wAlarmTime) {
		StringBuffer buffer = new StringBuffer(32);
		boolean[] days = wAlarmTime.getDaysOfWeek();
		int dayFrom = -1;
		// days is indexed from Sunday as 0 (Calendar value minus 1); index starts at the
		// configured first day and wraps, e.g. firstDay 2 (Monday) visits 1..6 then 0.
		int index = firstDay - 1;

		// check all days of the week and compile the output string;
		// check, if a sequence of week days is built (every Mo, Tue, Wed and Thu
		//  is reduced to: every Mon-Thu)
		for (int i = 0; i < dayNames.length; i++) {
			// dayNames is assumed to be ordered from the first day of the week, so position i
			// matches the wrapped index.
			if (days[index]) {
				if (dayFrom == -1) {
					if (buffer.length() > 0) {
						buffer.append(',');
					}
					buffer.append(dayNames[i]);
					dayFrom = i;
				} else {
					// A third consecutive day turns the run into a range with '-'; two days stay a
					// comma list, e.g. "Mon,Tue" but "Mon-Wed".
					if (i - dayFrom == 2) {
						buffer.append('-');
					}
					// A run still open at the last day is closed here, since no following unset
					// day will end it.
					if (i + 1 == dayNames.length) {
						if (i - dayFrom == 1) {
							buffer.append(',');
						}
						buffer.append(dayNames[i]);
					}
				}
			} else if (dayFrom > -1) {
				// A run of one day was already written; a two-day run adds ",Tue" and a longer one
				// adds the last day after the '-'.
				if (i - dayFrom > 1) {
					if (i - dayFrom == 2) {
						buffer.append(',');
					}
					buffer.append(dayNames[i - 1]);
				}
				dayFrom = -1;
			}
			index = (index == dayNames.length - 1) ? 0 : index + 1;
		}
		// No day selected shows the localized "never" text and no time.
		if (buffer.length() == 0) {
			buffer.append(neverName);
		} else {
			buffer.append('(');
			String time = wAlarmTime.getTriggerTime();
			// Expects "hh:mm"; on any parse failure the raw trigger time string is shown as is.
			try {
				int div = time.indexOf(':');
				int hh = (Integer.parseInt(time.substring(0, div).trim()));
				int mm = (Integer.parseInt(time.substring(div + 1).trim()));
				time = DateUtils.getTimeValue(hh, mm, -1);
			} catch (Exception ex) {
				Logger.error("Can not parse the time: " + time, ex);
			}
			buffer.append(time);
			buffer.append(')');
		}

		return buffer.toString();
	}

	/**
	 * Return true if at least one interval is related to the timer.
	 * 
	 * @param validities
	 *            the relations of the timer to the intervals
	 * @return true if at least one interval is related to the timer
	 */
	private Boolean isRelated(byte[] validities) {
		// An empty array yields FALSE.
		for (int i = 0; i < validities.length; i++) {
			if (validities[i] != 0) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
