package com.zennotec.cp.app.wtimer.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.additional.KAnnualView;
import com.zennotec.cp.app.gui.additional.KMonthView;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.wtimer.impl.WTFullScreenView;
import com.zalnoren.mgui.PComponent;

import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * Panel to edit the validity.
 * </p>
 */
public class ValidityGUI implements KActionListener {
	/**
	 * Layout x positions: previous month at the left, current month in the middle, next month at
	 * the right; swapped for right-to-left.
	 */
	private static final int VIEW_PREV_X = 0;
	private static final int VIEW_MONTH_X = 199;
	private static final int VIEW_NEXT_X = 597;
	private static final int VIEW_Y = 0;

	/** The view to set changes in. */
	private WTFullScreenView view;
	/** The main panel of the GUI. */
	private KPanel mainPanel;
	/** The panel to display the previous month. */
	private KAnnualView prevView;
	/** The panel to display the next month. */
	private KAnnualView nextView;
	/** The panel to display the current month. */
	private KMonthView monthView;
	/** Go to the previous panel. */
	private KPushButton backButton;
	/** Save the marked days and go to the previous panel. */
	private KPushButton okButton;
	/** The list of marked days from 1st day of the year. */
	private int[] days;
	/** The current position in the days. */
	private int daysIndex;
	/** The currently displaying month. */
	private int month;
	/** To gain access to the current calendar. */
	private Calendar calendar;
	/** To get current day, month and year. */
	private Date date;

	/**
	 * Constructor. It requires WTFullScreenView as a parameter too.
	 */
	public ValidityGUI(WTFullScreenView view) {
		this.view = view;
		init();
		// date is created after init(); it is only used by getCurrentMonth, which runs from
		// setValidity.
		date = new Date();
	}

	/**
	 * Create and initialize all GUI parts. This method will be called from the
	 * constructor.
	 */
	private void init() {
		// Make month names for the KAnnualView.
		String[] monthNames = new String[12];
		for (int i = 0; i < monthNames.length; i++) {
			monthNames[i] = ((KApplication) view).getLocalizedProperty("Month."
					+ (i + 1));
		}
		// The month names are set on KAnnualView as a whole, not per instance.
		KAnnualView.setNames(monthNames);

		// Create the panels.
		boolean isRightToLeft = Boolean.getBoolean("bje.cp.rtl.user");

		prevView = new KAnnualView();
		((PComponent) prevView).setRightToLeft(isRightToLeft);
		((PComponent) prevView).setLocation(isRightToLeft ? VIEW_NEXT_X
				: VIEW_PREV_X, VIEW_Y);
		prevView.setKActionListener(this);

		nextView = new KAnnualView();
		((PComponent) nextView).setRightToLeft(isRightToLeft);
		((PComponent) nextView).setLocation(isRightToLeft ? VIEW_PREV_X
				: VIEW_NEXT_X, VIEW_Y);
		nextView.setKActionListener(this);

		monthView = new KMonthView();
		((PComponent) monthView).setRightToLeft(isRightToLeft);
		monthView.addKActionListener(this);
		((PComponent) monthView).setLocation(VIEW_MONTH_X, VIEW_Y);

		// Create the interface.
		backButton = new KPushButton(((KApplication) view)
				.getLocalizedProperty("Button.Back"), false, true);
		backButton.addKActionListener(this);
		((PComponent) backButton).setBounds(597, 216, 191, 49);

		okButton = new KPushButton(((KApplication) view)
				.getLocalizedProperty("Button.OK"), false, true);
		okButton.addKActionListener(this);
		((PComponent) okButton).setBounds(597, 270, 191, 49);

		// Create the panel and add all components to it.
		mainPanel = new KPanel(null, "WTimer - Validity");
		((PComponent) mainPanel).add(prevView);
		((PComponent) mainPanel).add(monthView);
		((PComponent) mainPanel).add(nextView);
		((PComponent) mainPanel).add(backButton);
		((PComponent) mainPanel).add(okButton);

		calendar = Calendar.getInstance();
	}

	/**
	 * Cleanup all used references and components.
	 */
	public void dispose() {
		// Only monthView registered with addKActionListener, so only it is removed here.
		monthView.removeKActionListener(this);
		view = null;
		mainPanel = null;
		prevView = null;
		nextView = null;
		monthView = null;
		backButton = null;
		okButton = null;
		calendar = null;
		date = null;
	}

	/**
	 * <p>
	 * Retrieve the panel, which is the main GUI of the panel component
	 * </p>
	 * 
	 * @return the main UI panel
	 */
	public KPanel getUI() {
		return mainPanel;
	}

	/**
	 * This method will be invoked every time the button was pressed.
	 * <p>
	 * Do nothing at this time.
	 * </p>
	 * 
	 * @param action
	 *            the event generated action
	 */
	public void risingEdge(KAction action) {
	}

	/**
	 * This method will be invoked every time the button was pressed long.
	 * <p>
	 * Do nothing at this time.
	 * </p>
	 * 
	 * @param action
	 *            the event generated action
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
	 *            the event generated action
	 */
	public void releasedLong(KAction action) {
		releasedShort(action);
	}

	/**
	 * This method will be invoked every time the button was just released.
	 * 
	 * @param action
	 *            the event generated action
	 */
	public void releasedShort(KAction action) {
		Object component = action.getSource();
		if (component == monthView) {
			// Month navigation is ignored until setValidity has supplied the day list.
			if (days == null) {
				return;
			}
			// Marks of the shown month are merged into days before switching months, otherwise
			// they would be lost.
			updateDays();
			switch (action.getActionType()) {
			// Action types 6 and 7 move to the previous and next month; other types only save the
			// marks and redraw the same month.
			case 6:
				month = prevView.getMonth();
				break;
			case 7:
				month = nextView.getMonth();
				break;
			}
			setMonth();
		} else if (component == prevView) {
			if (days == null) {
				return;
			}
			updateDays();
			month = prevView.getMonth();
			setMonth();
		} else if (component == nextView) {
			if (days == null) {
				return;
			}
			updateDays();
			month = nextView.getMonth();
			setMonth();
		} else if (component == backButton) {
			view.backPerformed(this);
		} else if (component == okButton) {
			// Folds the current month's marks into days before handing the array to the view.
			updateDays();
			view.setValidityDays(days);
			view.backPerformed(this);
		}
	}

	/**
	 * Set validity days for the whole year.
	 * 
	 * @param days
	 *            the marked days in the year
	 */
	public void setValidity(int[] days) {
		// days holds sorted day numbers of the year starting at 1; getDays and updateDays rely on
		// that order.
		this.days = days;
		month = getCurrentMonth();
		setMonth();
	}

	/**
	 * Retrieve the current month.
	 * 
	 * @return the current month in the year
	 */
	private int getCurrentMonth() {
		date.setTime(System.currentTimeMillis());
		calendar.setTime(date);
		switch (calendar.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			return 0;
		case Calendar.FEBRUARY:
			return 1;
		case Calendar.MARCH:
			return 2;
		case Calendar.APRIL:
			return 3;
		case Calendar.MAY:
			return 4;
		case Calendar.JUNE:
			return 5;
		case Calendar.JULY:
			return 6;
		case Calendar.AUGUST:
			return 7;
		case Calendar.SEPTEMBER:
			return 8;
		case Calendar.OCTOBER:
			return 9;
		case Calendar.NOVEMBER:
			return 10;
		case Calendar.DECEMBER:
			return 11;
		}
		return 11;
	}

	/**
	 * Retrieve the index of the first day of the month in the year.
	 * 
	 * @param month
	 *            the month index
	 */
	private static int getFirstDay(int month) {
		// First day of each month counted from 1 in a leap year, e.g. March starts at 61 = 31 + 29
		// + 1; out of range values yield December (336).
		switch (month) {
		case 0:
			return 1;
		case 1:
			return 32;
		case 2:
			return 61;
		case 3:
			return 92;
		case 4:
			return 122;
		case 5:
			return 153;
		case 6:
			return 183;
		case 7:
			return 214;
		case 8:
			return 245;
		case 9:
			return 275;
		case 10:
			return 306;
		}
		return 336;
	}

	/**
	 * Init the views with new month.
	 */
	private void setMonth() {
		// getDays scans days forward from daysIndex, so it is reset before the earliest month
		// read, and again before a wrap to January.
		daysIndex = 0;
		if (month == 0) {
			prevView.setMonth(11);
			prevView.setMarkedDays(getDays(11));
			daysIndex = 0;
		} else {
			prevView.setMonth(month - 1);
			prevView.setMarkedDays(getDays(month - 1));
		}

		monthView.setMonth(month);
		monthView.setMarked(getDays(month));

		if (month == 11) {
			daysIndex = 0;
			nextView.setMonth(0);
			nextView.setMarkedDays(getDays(0));
		} else {
			nextView.setMonth(month + 1);
			nextView.setMarkedDays(getDays(month + 1));
		}
	}

	/**
	 * Retrieve validity array for the month.
	 * 
	 * @param month
	 *            the month to get the days for
	 * @return the validity information for the specified month
	 */
	private int[] getDays(int month) {
		// Returns day offsets within the month starting at 0, e.g. day 33 in February (first day
		// 32) gives 1.
		int firstDay = getFirstDay(month);
		int lastDay = firstDay + KAnnualView.getDayCount(month) - 1;
		int size = 0, start = -1;
		// Advances daysIndex past the month, so the next call continues from there; months must be
		// read in ascending order unless daysIndex is reset.
		while (daysIndex < days.length && days[daysIndex] <= lastDay) {
			if (days[daysIndex] >= firstDay) {
				start = (start == -1) ? daysIndex : start;
				size++;
			}
			daysIndex++;
		}
		int[] result = new int[size];
		for (int i = 0; i < size; i++) {
			result[i] = days[start++] - firstDay;
		}
		return result;
	}

	/**
	 * Update days of the year.
	 */
	private void updateDays() {
		// retrieve monthView markings and calculate the number of new elements
		int firstDay = getFirstDay(month);
		int lastDay = firstDay + KAnnualView.getDayCount(month) - 1;
		// start -2 means all days lie before this month, -1 means a later day was found with none
		// in the month; otherwise start is the first index inside the month.
		int count = 0, start = -2;
		for (int i = 0; i < days.length; i++) {
			if (days[i] > lastDay) {
				if (start == -1) {
					start = i;
				}
				break;
			}
			if (days[i] >= firstDay) {
				start = (start < 0) ? i : start;
				count++;
			} else {
				start = -1;
			}
		}
		int[] marked = monthView.getMarked();
		// Nothing to replace and nothing marked leaves days unchanged.
		if (count == 0 && marked.length == 0) {
			return;
		}
		// make new array
		int size = days.length - count + marked.length;
		int[] result = new int[size];
		// Insertion point: at 0 for -2, at the end for -1, otherwise at the old entries of the
		// month.
		if (start == -2) {
			System.arraycopy(days, 0, result, marked.length, days.length);
			start = 0;
		} else if (start == -1) {
			System.arraycopy(days, 0, result, 0, days.length);
			start = days.length;
		} else {
			System.arraycopy(days, 0, result, 0, start);
			// Copies the days after the month behind the new marked entries, keeping the array
			// sorted.
			if (start + count < days.length) {
				System.arraycopy(days, start + count, result, start
						+ marked.length, days.length - start - count);
			}
		}
		int day = 0;
		for (int i = 0; i < marked.length; i++) {
			// Converts offsets in the month back to day numbers of the year.
			day = firstDay + marked[i];
			result[start++] = day;
		}
		days = result;
	}
}
