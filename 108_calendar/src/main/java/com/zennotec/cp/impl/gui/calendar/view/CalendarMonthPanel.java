package com.zennotec.cp.impl.gui.calendar.view;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.calendar.CalendarApplication;
import com.zennotec.cp.app.calendar.CalendarDay;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KMonthView;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.util.Calendar;
import java.util.Vector;

/**
 * CalendarMonthPanel shows the days of a month.
 * The user can toggle each day as being enabled or disabled for scene
 * triggering by the Calendar application. By tapping on a selected day
 * the panel shows the scene of that day, and allows the user to edit
 * the scene through the button Edit Scene
 *
 */
public class CalendarMonthPanel extends KPanel implements TimerListener {
	/**
	 * Localization key for the Back button.
	 */
	private static final String BACK_BUTTON = "Calendar.Button.Overview";

	/**
	 * Localization key for the editing button.
	 */
	private static final String EDIT_BUTTON = "Calendar.Button.Edit";

	/**
	 * Localization key for the Is repeating check box button.
	 */
	private static final String IS_REPEATING = "Calendar.Button.IsRepeating";

	/**
	 * Localization key for the Is active check box button.
	 */
	private static final String IS_ACTIVE = "Calendar.Button.IsActive";
	
    /**
     * Localization key for displaying the trigger time
     */
    private static final String TRIGGER_TIME = "Calendar.Button.TriggerTime";

    /**
     * Delay in milliseconds before a changed trigger time is saved
     */
    protected static final long UPDATE_TIME = 5000;

	/**
	 * The last row used for this panel
	 */
	private final int LAST_ROW = GUIConstants.getLastCellRow();

	/**
	 * The last column used for this panel
	 */
	private final int LAST_COLUMN = GUIConstants.getLastCellColumn();

	/**
	 * The calendar application that gets the day data
	 */
	final CalendarApplication calendarApplication;

	/**
	 * The KMonthView, showing the current month and the selected day.
	 */
	KMonthView monthView;

	/**
	 * The KPushButton, pushing which allows editing the scene of a selected day
	 */
	private KPushButton sceneEditButton;

	/**
	 * The KCheckBox, pushing which toggles whether the scene of the selected day is active
	 */
	KCheckBox isActiveButton;

	/**
	 * The KCheckBox, pushing which toggles whether the scene of the selected day repeats
	 */
	KCheckBox isRepeatingButton;

	/**
	 * The button for setting a trigger time for a scene.
	 */
	LabeledSpinButton triggerTime;

	/**
	 * Current selected month index
	 */
	int currentMonthIndex;

	/**
	 * Current selected day index in the month
	 */
	int currentDayIndex;

    /**
     * Whether the timer has been added
     */
    boolean timerAdded;

	/**
	 * Constructor
	 * 
	 * @param calendarApplication the calendar application containing the day data
	 * @param localizer the Calendar application localizer that provides localization
	 * @param backButtonListener the action handler for the back button
	 */
	public CalendarMonthPanel(CalendarApplication calendarApplication,
			ApplicationLocalizer localizer, KActionListener backButtonListener) {
        // The string passed to the superclass gives this panel its name.
        super("CalendarMonthPanel");
		this.calendarApplication = calendarApplication;

		// Initialize the local size and content size
		setSize(GUIConstants.getApplicationPageSize());

		// The month view must come first, because the other inputs and disableEditInputsEnabled
		// use the fields these calls set.
		addMonthView();

		addTriggerTimeInput(localizer);

		addIsActiveButton(localizer);

		addIsRepeatingButton(localizer);

		addSceneEditorButton(localizer);

		addBackButton(localizer, backButtonListener);

		// No day is selected yet, so all edit inputs start disabled and unchecked.
		disableEditInputsEnabled();
	}

    /**
     * Flushes a pending trigger time at once rather than waiting for the delay. It does nothing
     * when no timer is pending.
     */
    public void saveTriggerTime() {
        if (timerAdded) {
            // The timer is cancelled and the flag cleared before the save, so the time is not saved
            // twice.
            TimerRef.removeListener(this, 0);
            timerAdded = false;
            updateSceneTime();
        }
    }
    
	/**
	 * See super method.
	 */
	protected void release() {
		saveTriggerTime();
		sceneEditButton = null;
		isRepeatingButton = null;
		isActiveButton = null;
        triggerTime = null;
		monthView = null;
		super.release();
	}

	/**
	 * Sets the month that this panel shows.
	 * 
	 * @param month the new month index to be set for this panel
	 */
	public void setMonth(int month) {
		currentMonthIndex = month;
		// Only scene days whose month equals this index are marked below.
		monthView.setMonth(month);

		// Set the marked days
		CalendarDay[] activeDays = calendarApplication.getSceneDays();
		Vector selectedDays = new Vector();
		for (int i = 0; i < activeDays.length; i++) {
			if (month == (activeDays[i].getMonth())) {
				// Days in a CalendarDay start at 1, but the month view marks days starting at 0,
				// so 1 is subtracted; day 15 is marked as 14.
				selectedDays.add(new Integer(activeDays[i].getDayInMonth()-1));
			}
		}
		int[] marked = new int[selectedDays.size()];
		for (int i = 0; i < marked.length; ++i){
			marked[i] = ((Integer)selectedDays.elementAt(i)).intValue();
		}
		monthView.setMarked(marked);
	}

	/**
	 * Method used to disable the edit inputs in this panel.
	 * It is used when a day is selected without scene
	 */
	private void disableEditInputsEnabled() {
		// The time is cleared as well as disabled, so no stale value is left from an earlier scene
		// day.
		triggerTime.setTime(0);
		triggerTime.setEnabled(false);
		isActiveButton.setEnabled(false);
		isActiveButton.setChecked(false);
		isRepeatingButton.setEnabled(false);
		isRepeatingButton.setChecked(false);
		sceneEditButton.setEnabled(false);
	}

	/**
	 * Add the month view
	 */
	private void addMonthView() {
		// Create the month view and add it to this panel
        monthView = new KMonthView("CalendarMonthView");
		// The view spans LAST_ROW + 1 rows and leaves the last column free for the buttons.
		monthView.setSize(GUIConstants.getCellSize(LAST_ROW + 1, LAST_COLUMN - 1));
		monthView.setMonthNames(calendarApplication.getLocalizedMonthNames());
        add(monthView);

		// Finally add the listener that switches months, selects days
		// and adds or removes scene days
		monthView.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction action) {
				releasedShort(action);
			}

			public void releasedShort(KAction action) {
                // Any pending time edit is saved before the month or day changes, while it still
                // applies to the old selection.
                saveTriggerTime();
				// Action types 6 and 7 switch months, 5 selects a day, 2 adds a scene day and 3
				// removes one.
				if (action.getActionType() == KAction.ACTION_PUSH_LEFT) {
                    // Previous month
                    changeMonth((currentMonthIndex + 11) % 12);
                } else if (action.getActionType() == KAction.ACTION_PUSH_RIGHT) {
                    // Next month
                    changeMonth((currentMonthIndex + 1) % 12);
                } else if (action.getActionType() == KAction.ACTION_PUSH) {
                    // Day selected
					currentDayIndex = monthView.getSelectedDay();
					// The inputs are updated only for scene days; a day with no scene disables
					// them.
					updateEditInputs();
                } else if (action.getActionType() == KAction.ACTION_ON) {
                    // Add the selected day
					int dayInYear = getDayInYear(currentMonthIndex, getSelectedDay());
					// The day is given as day of year; see getDayInYear.
					calendarApplication.addCalendarDay(dayInYear);
					updateEditInputs();
                } else if (action.getActionType() == KAction.ACTION_OFF) {
                    // Remove the selected day
					int dayInYear = getDayInYear(currentMonthIndex, getSelectedDay());
					calendarApplication.removeCalendarDay(dayInYear);
					// Reloading the month refreshes the marks and leaves the edit inputs in step
					// with the removed day.
					changeMonth(currentMonthIndex);
				}
			}
		});
	}

	/**
	 * Add the trigger time spin box
	 */
	private void addTriggerTimeInput(ApplicationLocalizer localizer) {
		triggerTime = new LabeledSpinButton(localizer.getLocalizedProperty(TRIGGER_TIME));
		triggerTime.setPos(GUIConstants.getCellLocation( 0, LAST_COLUMN - 1 ) );
		add(triggerTime);
		
		triggerTime.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction action) {
				releasedShort(action);
			}
			public void releasedShort(KAction action) {
                // Each change restarts the 5000 ms delay, so quick spinning stores only the final
                // time.
                TimerRef.notifyAfter(CalendarMonthPanel.this, UPDATE_TIME, 0);
                // This flag tells saveTriggerTime that a save is still pending.
                timerAdded = true;
			}
		});
	}
	
	/**
	 * Add the is active button
	 */
	private void addIsActiveButton(ApplicationLocalizer localizer) {
		isActiveButton = new KCheckBox(localizer.getLocalizedProperty(IS_ACTIVE), false, true);
		isActiveButton.setSize(GUIConstants.getApplicationButtonSize());
		isActiveButton.setPos(GUIConstants.getCellLocation( 0, LAST_COLUMN));
		add(isActiveButton);
		
		// Handling of the is active button pushes
		isActiveButton.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction action) {
				releasedShort(action);
			}
			public void releasedShort(KAction action) {
				boolean activeOn = isActiveButton.isChecked();
				// The day of year is worked out from the selected index, not taken from the scene
				// record.
				int dayInYear = getDayInYear(currentMonthIndex, getSelectedDay());
				// Enable the repeat check box if the day is active
				isRepeatingButton.setEnabled(activeOn);
				// Enable time selection component when active
				triggerTime.setEnabled(activeOn);
				// The checkbox sets the state of the other controls at once; the new value is then
				// stored.
				calendarApplication.setSceneActive(dayInYear, activeOn);
			}
		});
	}

	/**
	 * Add the is repeating button
	 */
	private void addIsRepeatingButton(ApplicationLocalizer localizer) {
		isRepeatingButton = new KCheckBox(localizer.getLocalizedProperty(IS_REPEATING), false, true);
		isRepeatingButton.setSize(GUIConstants.getApplicationButtonSize());
		isRepeatingButton.setPos(GUIConstants.getCellLocation( 1, LAST_COLUMN));
		add(isRepeatingButton);
		
		// Handling of the is repeating button pushes
		isRepeatingButton.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction action) {
				releasedShort(action);
			}
			public void releasedShort(KAction action) {
				boolean repeat = isRepeatingButton.isChecked();
				int dayInYear = getDayInYear(currentMonthIndex, getSelectedDay());
				// The repeat flag is stored at once; only the trigger time is delayed.
				calendarApplication.setSceneRepeating(dayInYear, repeat);
			}
		});
	}

	/**
	 * Add the scene editor button
	 */
	private void addSceneEditorButton(ApplicationLocalizer localizer) {
		sceneEditButton = new KPushButton(localizer.getLocalizedProperty(EDIT_BUTTON), false, true);
		sceneEditButton.setSize(GUIConstants.getApplicationButtonSize());
		sceneEditButton.setPos(GUIConstants.getCellLocation( LAST_ROW - 1, LAST_COLUMN ));
		add(sceneEditButton);
		
		// Handling of the scene editor button pushes
		sceneEditButton.addKActionListener(new KActionAdapter() {
			public void releasedLong(KAction action) {
				releasedShort(action);
			}
			public void releasedShort(KAction action) {
				// May pass null when the selected day has no scene; this button is enabled only
				// for released scenes.
				calendarApplication.editScene(getSelectedCalendarDay());
			}
		});
	}

	/**
	 * Add back button
	 */
	private void addBackButton(ApplicationLocalizer localizer, KActionListener backButtonListener) {
		KPushButton backButton = new KPushButton(localizer.getLocalizedProperty(BACK_BUTTON), false, true);
		backButton.setSize(GUIConstants.getApplicationButtonSize());
		backButton.setPos(GUIConstants.getCellLocation( LAST_ROW, LAST_COLUMN));
		// Only the back button turns transparency off.
		backButton.setTransparent(false);
		// Its action goes to the caller's listener; CalendarView returns to the overview.
		backButton.addKActionListener(backButtonListener);
		add(backButton);
	}

	/**
	 * Method used to update the inputs when a day is chosen. If it is a scene day,
	 * the inputs show its settings. If the day has no scene, the inputs are disabled
	 * for edit.
	 */
	final void updateEditInputs() {
		CalendarDay selectedDay = getSelectedCalendarDay();
		if (selectedDay == null) {
			disableEditInputsEnabled();
		} else {
			// Editing a scene is allowed only for released scenes, even while the day is active.
			boolean sceneReleased = calendarApplication.isReleasedScene(selectedDay);
			sceneEditButton.setEnabled(sceneReleased);
			
            isActiveButton.setEnabled(true);
			int year = Calendar.getInstance().get(Calendar.YEAR);
			// A day shows as active only if its scene is active and valid for the current year.
			boolean sceneValid = selectedDay.isSceneActive() && selectedDay.isValidYear(year);
			isActiveButton.setChecked(sceneValid);
			
			// The repeat checkbox is enabled only while the active checkbox is checked.
			isRepeatingButton.setEnabled(isActiveButton.isChecked());
			isRepeatingButton.setChecked(selectedDay.isRepeating());
			
			triggerTime.setEnabled(isActiveButton.isChecked());
			triggerTime.setTime(selectedDay.getStartTime());
		}
	}

	/**
	 * Returns selected calendar day
	 */
	final CalendarDay getSelectedCalendarDay() {
		// A value of -1 means no day is selected, and null is returned.
		int dayIndex = monthView.getSelectedDay();
		CalendarDay cDay = null;
		if (dayIndex != -1) {
			CalendarDay[] sceneDays = calendarApplication.getSceneDays();
			for (int i = 0; i < sceneDays.length; i++) {				
				cDay = sceneDays[i];
				if (currentMonthIndex == cDay.getMonth()) {
					// getSelectedDay starts at 1, matching getDayInMonth.
					if (getSelectedDay() == cDay.getDayInMonth()) {
						return cDay;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get the day in a year, using the month it falls in and the first day in that month
	 */
	static int getDayInYear(int month, int dayInMonth) {
		// For example, March 1 (month 2, day 1) gives 61 - 1 + 1 = 61.
		return getFirstDayOfMonth(month) - 1 + dayInMonth;
	}

	/**
	 * Get the first day in a month using the month index
	 */
	private static int getFirstDayOfMonth(int month) {
		// The first-day table always counts February as 29 days, so in any year from March on a
		// day number is the same; 61 is always March 1.
		switch (month) {
		case 0: return 1;
		case 1: return 32;
		case 2: return 61;
		case 3: return 92;
		case 4: return 122;
		case 5: return 153;
		case 6: return 183;
		case 7: return 214;
		case 8: return 245;
		case 9: return 275;
		case 10: return 306;
		case 11:
		// Any index outside 0 to 11 is treated as December.
		default: return 336;
		}
	}

	/**
	 * Gets the selected day in the month, starting at 1.
	 */
	final int getSelectedDay() {
		// currentDayIndex starts at 0; the value returned starts at 1.
		return currentDayIndex + 1;
	}
	
	/**
	 * Updates scene trigger time.
	 */
	private void updateSceneTime() {
		int dayInYear = CalendarMonthPanel.getDayInYear(currentMonthIndex, getSelectedDay());
		// The time is saved only while the input is enabled, which means the day is active.
		if (dayInYear > 0 && triggerTime.isEnabled()) {
			calendarApplication.setSceneTime(dayInYear, triggerTime.getHours(), triggerTime.getMinutes());
		}
	}

    /**
     * Called by the timer; the event value is ignored. The save is handed to the Qt event loop,
     * where the spin is read and where the screen is closed and rebuilt after the save.
     */
    public void timer(int event) {
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                saveTriggerTime();
            }
        });
    }

    public void changeMonth(int newMounthIndex) {
        // The pending time is saved first, while currentMonthIndex still points at the day that
        // was edited.
        saveTriggerTime();
		currentMonthIndex = newMounthIndex;
		setMonth(currentMonthIndex);
		// The month view may change the day index to fit the new month; the returned value is
		// kept.
		currentDayIndex = monthView.setSelectedDay(currentDayIndex);
		updateEditInputs();
    }
}
