/*
 * Full-screen calendar page that switches between a twelve-month overview and a single-month
 * editor, which sits below a fixed title. In the editor, picking a day loads its scene settings
 * into the check boxes, spin button and delete/edit buttons. `releasedShort` dispatches all button
 * and view actions, and `actionPerformed` handles the check boxes. Each change is written straight
 * through `CalendarWrapper`. The trigger-time spin button is saved lazily by a one-shot timer. Any
 * other action flushes the pending time before doing its own work.
 */
package com.zennotec.cp.impl.app.calendar;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.calendar.CalendarDay;
import com.zennotec.cp.app.calendar.CalendarGUI;
import com.zennotec.cp.app.gui.PageCoordinates;
import com.zennotec.cp.app.gui.additional.KAnnualView;
import com.zennotec.cp.app.gui.additional.KMonthView;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Insets;

import java.util.Calendar;
import java.util.Vector;

/**
 * Full screen calendar application with an annual overview and a month view
 * for configuring the scenes assigned to calendar days.
 */

public class CalendarFullScreen extends KFullScreenApplication implements
		CalendarGUI, PageCoordinates, KActionListener, ActionListener {

	/**
	 * Keys passed to `getLocalizedProperty` for the page title and the month-view control labels.
	 */
	public static final String TITLE = "TITLE";
	public static final String IS_ACTIVE = "Calendar.Button.IsActive";
	public static final String IS_REPEATING = "Calendar.Button.IsRepeating";
	public static final String TO_OVERVIEW = "Calendar.Button.ToOverview";
	public static final String TRIGGER_TIME = "Calendar.Button.TriggerTime";
	public static final String DELETE_SCENE = "Calendar.Button.Delete";
	public static final String EDIT_SCENE = "Calendar.Button.Edit";

    /**
     * Delay in milliseconds after the last spin-button release before the trigger time is saved.
     */
    private static final int timerDelay = 5000;

	protected KPanel mainPanel;
    
	protected KPanel overviewPanel;

	protected KPanel monthView;

	protected KAnnualView[] months;

	protected KMonthView currentMonth;

	protected KSpinButton spinButton;

	protected KCheckBox isActive;

	protected KCheckBox isRepeating;
    
	protected KPageTitle title;

	protected KPushButton toOverview;

	protected KPushButton deleteScene;

	protected KPushButton editScene;

	/**
	 * Zero-based month shown in the month view, used with `getSelectedDay()` to compute the day in
	 * year for every wrapper write.
	 */
	protected int currentMonthIndex = 0;

	/**
	 * Zero-based selected day in the current month; -1 means no day, and `getSelectedDay()` then
	 * yields 0.
	 */
	protected int currentDayIndex = -1;

	private final CalendarWrapper wrapper;
	
	/**
	 * One-shot timer (repeats disabled) whose listener calls `saveSpinTime()`, so several quick
	 * spin presses end in a single save.
	 */
	private Timer configTimer;
	private ActionListener timerListener;

	public CalendarFullScreen(String name, CalendarWrapper w) {
		super(name);
		this.wrapper = w;
		timerListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				saveSpinTime();					
			}
		};
		this.configTimer = new Timer(timerDelay, timerListener);
		this.configTimer.setRepeats(false);
	}

	// ///////////////////////////////////////////////////////
	// ////// Life cycle methods of the application ///////////
	// ///////////////////////////////////////////////////////
	public void dispose() {
		// The timer is stopped and unhooked before the panels are released, so a pending save
		// cannot fire into a disposed view.
		super.dispose();
        if (configTimer != null) {
        	if (configTimer.isRunning()) configTimer.stop();
        	configTimer.removeActionListener(timerListener);
        	configTimer = null;
        }
        timerListener = null;
        
		months = null;
		if (mainPanel != null) {
			mainPanel.dispose();
			mainPanel = null;
            title = null;
		}
		if (overviewPanel != null) {
			overviewPanel.dispose();
			overviewPanel = null;
		}
		if (monthView != null) {
			monthView.dispose();
			monthView = null;
		}
		if (currentMonth != null) {
			currentMonth.dispose();
			currentMonth = null;
		}
	}

	public void activate() {

	}

	public void deactivate() {

	}

	public void handleRequest(int action, Object params) {
		// nothing required
	}

	public String getName() {
		return "Calendar";
	}

	public PComponent getUI() {
		return mainPanel;
	}

	public void init() {
		mainPanel = new KPanel(null, "Calendar panel");
		// Child 0 of `mainPanel` is the title and child 1 is whichever content panel is showing;
		// `showMonth` and `showOverview` rely on this order.
		mainPanel.setBounds(0, 0, 788, 346);

		title = new KPageTitle(getLocalizedProperty(TITLE), Insets.getInsets(
				2, 0, 9, 4));
		mainPanel.add(title);

		initOverview();
		initMonth();

		mainPanel.add(overviewPanel);
		// The overview was just added at index 1, so `showOverview` removes and re-adds it, and
		// then fills in the marked days.
		showOverview(wrapper.getSceneDays());
	}

	/**
	 * Overview area showing the marked days of each month.
	 */
	private void initOverview() {
		overviewPanel = new KPanel(null, "Overview panel");
		overviewPanel.setBounds(0, 27, 788,
				319);
		KAnnualView.setNames(wrapper.monthNames);
		// Reads the named system property; when true, each row of months is laid out right to
		// left.
		boolean rtl = Boolean.getBoolean("bje.cp.rtl.user");		
		months = new KAnnualView[12];
		for (int i = 0; i < 12; i++) {
			months[i] = new KAnnualView();
			months[i].setMonth(i);
			// Four months per row, with 8 px horizontal and 6 px vertical gaps. For example, i=5
			// lands in row 1, column 1, or column 3-1=2 when right-to-left.
			months[i].setLocation(rtl ? (3 - (i % 4)) * (months[i].getWidth() + 8) : 
				(i % 4) * (months[i].getWidth() + 8), (i / 4) * (months[i].getHeight() + 6));
			months[i].setKActionListener(this);
			overviewPanel.add(months[i]);
		}
	}

	/**
	 * All month view relevant components.
	 */
	private void initMonth() {
		monthView = new KPanel(null, "Month view panel");
		monthView.setBounds(0, 27, 788,
				319);
		currentMonth = new KMonthView();
		currentMonth.setLocation(0, 0);
		currentMonth.addKActionListener(this);
		currentMonth.setSpecial(true);
		monthView.add(currentMonth);
		
		// The spin button starts disabled until a day with a scene is selected; `setSpinTime()`
		// enables it only when the scene is active.
		spinButton = new KSpinButton(3, 2, (byte)0, true);
		spinButton.setLocation(398, 189);
		spinButton.setHeadline(new KLabel(getLocalizedProperty(TRIGGER_TIME)));
		spinButton.addKActionListener(this);
		spinButton.setEnabled(false);
		monthView.add(spinButton);

		isActive = new KCheckBox();
		isActive.setBounds(398, 83, 191, 49);
		isActive.setText(getLocalizedProperty(IS_ACTIVE));
		isActive.addActionListener(this);
		isActive.setEnabled(false);
		monthView.add(isActive);

		isRepeating = new KCheckBox();
		isRepeating.setBounds(398, 137, 191, 49);
		isRepeating.setText(getLocalizedProperty(IS_REPEATING));
		isRepeating.addActionListener(this);
		isRepeating.setEnabled(false);

		monthView.add(isRepeating);

		toOverview = new KPushButton(getLocalizedProperty(TO_OVERVIEW), false,
				true);
		toOverview.setBounds(597, 270, 191, 49);
        toOverview.addKActionListener(this);
        toOverview.setLinkButton();
		monthView.add(toOverview);

		editScene = new KPushButton(getLocalizedProperty(EDIT_SCENE), false,
				true);
		editScene.setBounds(597, 216, 191, 49);
        editScene.addKActionListener(this);
        editScene.setLinkButton();
        editScene.setEnabled(false);
		monthView.add(editScene);

		deleteScene = new KPushButton(getLocalizedProperty(DELETE_SCENE), false,
				true);
		deleteScene.setBounds(597, 162, 191, 49);
		deleteScene.addKActionListener(this);
		deleteScene.setEnabled(false);
		monthView.add(deleteScene);
	}

	public StateNode getState() {
		// no state
		return null;
	}

	/**
	 * Swaps the month view in at child index 1, then marks only the active days that fall in the
	 * given month. Day numbers are turned into zero-based indices, so day 15 becomes 14.
	 */
	public void showMonth(int currentMonth, CalendarDay[] activeDays) {
		mainPanel.remove(1);
		mainPanel.add(monthView);
		this.currentMonth.setMonth(currentMonth);
		Vector selectedDays = new Vector();
		for (int i = 0; i < activeDays.length; i++) {
			if (currentMonth == activeDays[i].getMonth()) {
				selectedDays.add(new Integer(activeDays[i].getDayInMonth() - 1));
			}
		}
		int[] marked = new int[selectedDays.size()];
		for (int i = 0; i < marked.length; i++) {
			marked[i] = ((Integer)selectedDays.elementAt(i)).intValue();
		}
		this.currentMonth.setMarked(marked);
	}

	/**
	 * Groups the active days by month into zero-based day lists, and replaces the marks in all
	 * twelve annual views.
	 */
	public void showOverview(CalendarDay[] activeDays) {
		mainPanel.remove(1);
		mainPanel.add(overviewPanel);
		Vector[] marked = new Vector[12];
		for (int i = 0; i < activeDays.length; i++) {
			int month = activeDays[i].getMonth();
			if (marked[month] == null)
				marked[month] = new Vector();
			marked[month].add(new Integer(
					activeDays[i].getDayInMonth() - 1));
		}
		for (int i = 0; i < marked.length; i++) {
			// Months with no scene days get an empty list, so their earlier marks are cleared.
			if (marked[i] != null) {
				int[] markedDays = new int[marked[i].size()];
				for (int j = 0; j < marked[i].size(); j++) {
					markedDays[j] = ((Integer)marked[i].elementAt(j)).intValue();
				}
				months[i].setMarkedDays(markedDays);
			} else {
				months[i].setMarkedDays(new int[0]);
			}
		}
		// Leaving the month view clears the day selection, so a later month entry starts with no
		// day chosen.
		currentDayIndex = -1;
	}

	// ////////////////////////////////////////////
	// ///// ActionEvent handling ////////////////
	// //////////////////////////////////////////

	public void risingEdge(KAction action) {
	}

	/**
	 * Manage auto save
	 */
	public void longPress(KAction action) {
		 // Holding the spin button pauses the save timer. On release, `releasedLong` goes through
		 // `releasedShort`, which restarts the timer with a full delay.
		 if (action != null) {
	            PComponent source = action.getSource();
	            if (source == spinButton) {
	            	configTimer.stop();
	            }
	    }
	}


	public void releasedLong(KAction action) {
		releasedShort(action);
	}

	/**
	 * Dispatches the action according to its source and action type.
	 */
	public void releasedShort(KAction action) {
		PComponent source = action.getSource();
        
		// A spin release restarts the 5 s countdown. Any other source first saves a pending
		// trigger time for the still-selected day, before this action may change the month or day.
		if (source == spinButton) {
        	configTimer.restart();
		} else {
        	stopConfigTimer();
        }
		
		if (source.equals(toOverview)) {
			showOverview(wrapper.getSceneDays());
		} else if (source.equals(deleteScene)) {
			// Removes the scene for the selected day and redraws the month. The index returned by
			// `setSelectedDay` becomes the new current day, and the controls are refreshed from
			// it.
			int dayInYear = CalendarDayImpl.getDayInYear(
					currentMonthIndex, getSelectedDay());
			if (Logger.isDebugOn())
				Logger.debug("MonthView DeleteDay: " + getSelectedDay()
						+ ", dayInYear: " + dayInYear);
			wrapper.removeCalendarDay(dayInYear);
			showMonth(currentMonthIndex, wrapper.getSceneDays());
			currentDayIndex = currentMonth.setSelectedDay(currentDayIndex);
			setSpinTime();
		} else if (source.equals(editScene)) {
			wrapper.editScene(getSelectedCalendarDay());
		} else if (source.equals(currentMonth)) {
			if (action.getActionType() == 6) {
				// Steps back one month with wrap-around; adding 11 keeps the value non-negative,
				// so index 0 becomes 11.
				currentMonthIndex = (currentMonthIndex + 11) % 12;
				if (Logger.isDebugOn())
					Logger.debug("currentMonth " +currentMonthIndex);
				showMonth(currentMonthIndex, wrapper.getSceneDays());
				currentDayIndex = currentMonth.setSelectedDay(currentDayIndex);
				setSpinTime();
			} else if (action.getActionType() == 7) {
				// Steps forward one month, so index 11 becomes 0; the day index is carried over
				// through `setSelectedDay` before the controls are refreshed.
				currentMonthIndex = (currentMonthIndex + 1) % 12;
				showMonth(currentMonthIndex, wrapper.getSceneDays());
				currentDayIndex = currentMonth.setSelectedDay(currentDayIndex);
				if (Logger.isDebugOn())
					Logger.debug("currentMonth " +currentMonthIndex);
				setSpinTime();
			} else if (action.getActionType() == 5) {
				// Takes the day chosen in the month view as the current day and loads its scene
				// settings.
				currentDayIndex = currentMonth.getSelectedDay();
				if (Logger.isDebugOn())
					Logger.debug("MonthView SelectedDay: " + getSelectedDay());
				setSpinTime();
			} else if (action.getActionType() == 2) {
				// Creates a calendar day for the selected date through the wrapper, then reloads
				// the controls so the new day's settings appear. The month view is not redrawn
				// here.
				int dayInYear = CalendarDayImpl.getDayInYear(
						currentMonthIndex, getSelectedDay());
				if (Logger.isDebugOn())
					Logger.debug("MonthView CreateDay: " + getSelectedDay()
						+ ", dayInYear: "+ dayInYear);
				wrapper.addCalendarDay(dayInYear);
				setSpinTime();
			} else if (action.getActionType() == 3) {
			}

		} else if (source instanceof KAnnualView) {
			// A click on an annual view opens that month. `currentDayIndex` is left as
			// `showOverview` set it.
			currentMonthIndex = ((KAnnualView) source).getMonth();
			showMonth(currentMonthIndex, wrapper.getSceneDays());
			setSpinTime();
		}
	}

	/**
	 * Syncs the day controls with the selected scene day. With none, all controls are disabled and
	 * cleared.
	 */
	private void setSpinTime() {
		CalendarDay selectedDay = getSelectedCalendarDay(); 
		if (selectedDay == null) {
			isActive.setEnabled(false);
			isRepeating.setEnabled(false);
			spinButton.setEnabled(false);
			isActive.setSelected(false);
			isRepeating.setSelected(false);
			spinButton.setLeft(0);
			spinButton.setRight(0);
			deleteScene.setEnabled(false);
			editScene.setEnabled(false);
		} else {
			// Delete and edit are offered only when the wrapper reports the scene as released.
			boolean sceneReleased = wrapper.isReleasedScene(selectedDay);
			deleteScene.setEnabled(sceneReleased);
			editScene.setEnabled(sceneReleased);
			isActive.setEnabled(true);
			int year = Calendar.getInstance().get(Calendar.YEAR);
			// The active box is ticked only if the scene is active and valid for the current
			// calendar year. Repeating and the time spinner follow that box.
			boolean sceneValid = selectedDay.isSceneActive() && selectedDay.isValidYear(year);
			isActive.setSelected(sceneValid);
			isRepeating.setSelected(selectedDay.isRepeating());
			isRepeating.setEnabled(isActive.isSelected());
			spinButton.setEnabled(isActive.isSelected());
			// The start time is held in minutes and split into hours and minutes, so 450 shows as
			// 7 and 30.
			int time = selectedDay.getStartTime();
		    spinButton.setLeft(time / 60);
	        spinButton.setRight(time % 60);
		}
	}
	
	private int getSelectedDay() {
		return currentDayIndex + 1;
	}

	private CalendarDay getSelectedCalendarDay()
	{
		// Returns the scene day whose month and day number match the selection, or null when
		// nothing is selected or no scene exists for that date.
		int dayIndex = currentMonth.getSelectedDay();
		CalendarDay cDay = null;
		if (dayIndex != -1) {
			CalendarDay[] sceneDays = wrapper.getSceneDays();
		    for (int i=0; i<sceneDays.length; i++)
		    {
		    	cDay = sceneDays[i];
		    	if (currentMonthIndex == cDay.getMonth()
						&& getSelectedDay() == cDay.getDayInMonth()) 
		    	{
		    		return cDay;
		    	}
		    }
        }
	    return null;
	}
	
	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source instanceof KCheckBox) {
			// Flushes a pending spin-time save before the check box writes its own change.
			stopConfigTimer();			
			if (source == isActive) {
				boolean activeOn = isActive.isSelected();
				int dayInYear = CalendarDayImpl.getDayInYear(
						currentMonthIndex, getSelectedDay());
				if (Logger.isDebugOn())
					Logger.debug("MonthView active: " + activeOn + " for "
						+ getSelectedDay() + ", dayInYear: " + dayInYear);
				// Turning the scene off also locks the repeating box and time spinner.
				isRepeating.setEnabled(activeOn);
				spinButton.setEnabled(activeOn);
				wrapper.setSceneActive(dayInYear, activeOn);
			} else if (source == isRepeating) {
				boolean repeat = isRepeating.isSelected();
				int dayInYear = CalendarDayImpl.getDayInYear(
						currentMonthIndex, getSelectedDay());
				if (Logger.isDebugOn())
					Logger.debug("MonthView repeating: " + repeat + " for "
						+ getSelectedDay() + ", dayInYear: " + dayInYear);
				wrapper.setSceneRepeating(dayInYear, repeat);
			}
		}
	}
	
	private void stopConfigTimer() {
		if (configTimer != null) {
			if (configTimer.isRunning()) {
				configTimer.stop();
				saveSpinTime();
			}
		}
	}

	/**
	 * Writes the spinner's hours and minutes to the selected day, but only when the computed day
	 * in year is positive.
	 */
	private void saveSpinTime() {
		Logger.debug("save spin time");
		int dayInYear = CalendarDayImpl.getDayInYear(currentMonthIndex, getSelectedDay());
		if (dayInYear > 0) {
		   wrapper.setSceneTime(dayInYear, spinButton.getLeft(), spinButton.getRight());
		} else
			Logger.debug("no selected day");
	}
}
