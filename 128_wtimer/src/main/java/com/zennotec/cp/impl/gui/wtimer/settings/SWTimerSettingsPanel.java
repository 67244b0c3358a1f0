/*
 * Lets the user set a vacation as a day/month start and end, keeping an SWTValidityDataManager in
 * step and writing its validity days back to the application on save. Each spin removes the old
 * day range from the manager and adds the new one, and the toggle button adds or removes the whole
 * range. updateInfo reads the current vacation from the manager and either fills both spinners or
 * marks them empty, with listeners that fill them with today on the first spin. After each change
 * the toggle state is recomputed from whether today falls in the range.
 */
package com.zennotec.cp.impl.gui.wtimer.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.additional.KSpinButtonExt;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.wtimer.CalendarUtils;
import com.zennotec.cp.app.wtimer.SWTValidityDataManager;
import com.zennotec.cp.app.wtimer.SWTimerApplication;
import com.zennotec.cp.app.wtimer.ValidityDataManager;
import com.zennotec.cp.app.wtimer.WTimerApplication;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.impl.gui.wtimer.Logger;
import com.zennotec.cp.impl.gui.wtimer.LongJobExecutor;
import com.zennotec.cp.impl.gui.wtimer.SWValidityDialog;

/**
 * This class is the settings panel for simple week timer plugin.
 */
public class SWTimerSettingsPanel extends BaseSettingsPanel implements SaveButtonPressHandler
{

	private SWTimerApplication swTimerApplication;

	// button opening the validity dialog
	private KPushButton openValidityDialogButton;
	private KToggleButton startStopVacationButton;

	private SWValidityDialog validityDialog;

	private SWTValidityDataManager swValidityDataManager;

	// spinners for the vacation start and end dates
	private Spinner dateFieldStartSpinner;
	private Spinner dateFieldEndSpinner;

	private ApplicationLocalizer localizer;

	/**
	 * Create a {@link SWTimerSettingsPanel} instance
	 * 
	 * @param appService
	 *            A reference to the {@link SWTimerApplication} to validate
	 */
	public SWTimerSettingsPanel(final SWTimerApplication appService, final ApplicationLocalizer localizer)
	{
		super(null, null, null);
		this.swTimerApplication = appService;
		this.localizer = localizer;

		dateFieldStartSpinner = new Spinner();
		dateFieldStartSpinner.setSpinnerChangedListener(new SpinnerChangedListener()
		{
			public void spinnerChanged(int oldValue, int newValue)
			{
				// Shifting the start moves the range in the manager: with end 110 and start going
				// from 100 to 101, days 100 to 110 are removed and 101 to 110 are added.
				int endDate = dateFieldEndSpinner.getDayOfYear();
				swValidityDataManager.removeDays(oldValue, endDate);
				swValidityDataManager.addDays(newValue, endDate);
				updateStartStopButton();
			}
		});
		addCell("Vacation Start", dateFieldStartSpinner, 0, 0);

		dateFieldEndSpinner = new Spinner();
		dateFieldEndSpinner.setSpinnerChangedListener(new SpinnerChangedListener()
		{
			public void spinnerChanged(int oldValue, int newValue)
			{
				int startDate = dateFieldStartSpinner.getDayOfYear();
				swValidityDataManager.removeDays(startDate, oldValue);
				swValidityDataManager.addDays(startDate, newValue);
				updateStartStopButton();
			}
		});
		addCell("Vacation End", dateFieldEndSpinner, 1, 0);

		openValidityDialogButton = getButton("Open Validity Dialog", true);
		addKActionListener(openValidityDialogButton, new Runnable()
		{
			public void run()
			{
				showValidityDialog();
			}
		});
		addCell(openValidityDialogButton, 0, 1);

		startStopVacationButton = new KToggleButton("Start Vacation", "Stop Vacation", null, null, false, true);
		startStopVacationButton.setSize(GUIConstants.getApplicationButtonSize());
		startStopVacationButton.setFunctionLineColor(KSkinManager.getColor("ControlFrame",
				"Function Line Default"), KSkinManager.getColor(
				"ControlFrame", "Function Line Disabled"));
		startStopVacationButton.setTransparent(false);
		addKActionListener(startStopVacationButton, new Runnable()
		{
			public void run()
			{
				// An untoggled button means the vacation was stopped, so the shown range is
				// removed; a toggled one means it starts and the range is added.
				if (!startStopVacationButton.isToggled())
				{
					swValidityDataManager.removeDays(dateFieldStartSpinner.getDayOfYear(), dateFieldEndSpinner
							.getDayOfYear());
				}
				else
				{
					// the vacation starts today
					if (!dateFieldStartSpinner.isEmpty && !dateFieldEndSpinner.isEmpty)
					{
						// With both dates set, only the start moves to today and the chosen end is
						// kept; otherwise both become today, giving a one-day range. The public
						// initForToday does not fire the empty listeners and drops them.
						dateFieldStartSpinner.initForToday();
					}
					else
					{
						dateFieldStartSpinner.initForToday();
						dateFieldEndSpinner.initForToday();
					}
					swValidityDataManager.addDays(dateFieldStartSpinner.getDayOfYear(), dateFieldEndSpinner
							.getDayOfYear());
				}
				// Re-reads the manager so spinners and toggle reflect the stored vacation.
				updateInfo(swValidityDataManager.getValidityDays(0));
			}
		});
		addCell(startStopVacationButton, 1, 1);

		// Must run before updateInfo, which reads this manager; the spinner and button listeners
		// use it only later, when the user acts.
		swValidityDataManager = swTimerApplication.getSWValidityDataManager(((WTimerApplication)swTimerApplication).getValidityDays(0));
		updateInfo(swValidityDataManager.getValidityDays(0));
	}

	/**
	 * Shows the validity dialog.
	 */
	private void showValidityDialog()
	{
		if (validityDialog == null)
		{
			// The executor runs each job at once on the calling thread, ignoring name and
			// component; the dialog is built once and reused on later calls.
			validityDialog = new SWValidityDialog(swValidityDataManager, localizer, new LongJobExecutor(){

				public void executeLongJob(InterruptableJob job, String jobName, KComponent component)
				{
					job.run();
				}
				
			}, this);
		}

		validityDialog.show(null);
	}

	/**
	 * Update the current validity data.
	 */
	public void updateInfo()
	{
		updateInfo(swValidityDataManager.getValidityDays(0));
	}

	/**
	 * Updates the current vacation infos
	 * 
	 * @param validityDays The list of all validity days.
	 */
	private void updateInfo(final int[] validityDays)
	{
		// Held final so the empty-spinner listeners below can use it.
		final int today = CalendarUtils.getCurrentDayOfYear();
		int[] currentVacation = swValidityDataManager.getCurrentVacation();
		int firstDayOfCurrentVacation = currentVacation[0];
		int lastDayOfCurrentVacation = currentVacation[1];

		// A first day of -1 marks that the manager holds no current vacation.
		if (firstDayOfCurrentVacation != -1)
		{
			if (Logger.isDebugOn())
			{
				Logger.debug("current vacation: " + firstDayOfCurrentVacation + " <> " + lastDayOfCurrentVacation);
			}
			// getDayAndMonth returns the day of month at index 0 and the month at index 1.
			int[] dayAndMonthOfFirstDayOfVacation = CalendarUtils.getDayAndMonth(firstDayOfCurrentVacation);
			updateStartDate(dayAndMonthOfFirstDayOfVacation[0], dayAndMonthOfFirstDayOfVacation[1]);
			int[] dayAndMonthOfLastDayOfVacation = CalendarUtils.getDayAndMonth(lastDayOfCurrentVacation);
			updateEndDate(dayAndMonthOfLastDayOfVacation[0], dayAndMonthOfLastDayOfVacation[1]);
		}
		else
		{
			// no vacation
			dateFieldStartSpinner.setEmpty(new KChangeListener(){
				public void stateChanged(KChangeEvent event)
				{
					dateFieldEndSpinner.initForToday();
					swValidityDataManager.initForToday(today);
					updateStartStopButton();
				}
			});
			dateFieldEndSpinner.setEmpty(new KChangeListener(){
				public void stateChanged(KChangeEvent event)
				{
					dateFieldStartSpinner.initForToday();
					swValidityDataManager.initForToday(today);
					updateStartStopButton();
				}
			});
		}

		updateStartStopButton();
	}

	/**
	 * Updates the start stop button state.
	 */
	private void updateStartStopButton()
	{
		// Toggled only when both spinners hold dates and today lies in their range.
		startStopVacationButton.setToggled(!dateFieldStartSpinner.isEmpty && !dateFieldEndSpinner.isEmpty && isTodayInVacation());
	}

	/**
	 * Returns whether today is already in the vacation.
	 */
	private boolean isTodayInVacation()
	{
		int today = CalendarUtils.getCurrentDayOfYear();
		int start = dateFieldStartSpinner.getDayOfYear();
		int end = dateFieldEndSpinner.getDayOfYear();
		// When start is after end the range crosses the year end: start 350, end 10 and today 5
		// gives 5 >= 350 false or 5 <= 10 true, so today is in the vacation.
		return (start <= end ? today >= start && today <= end : today >= start || today <= end);
	}

	/**
	 * Updates the day and month fields of the vacation start date.
	 * 
	 * @param startDateDay The day of month.
	 * @param startDateMonth The month.
	 */
	private void updateStartDate(final int startDateDay, final int startDateMonth)
	{
		// Month goes in the centre field and day in the left, matching getDayOfYear(getLeft(),
		// getCenter()).
		dateFieldStartSpinner.setCenter(startDateMonth);
		dateFieldStartSpinner.setLeft(startDateDay);
		if (Logger.isDebugOn())
		{
			Logger.debug("set start: " + startDateDay + "." + startDateMonth);
		}
	}

	/**
	 * Updates the day and month fields of the vacation end date.
	 * 
	 * @param endDateDay The day of month.
	 * @param endDateMonth The month.
	 */
	private void updateEndDate(final int endDateDay, final int endDateMonth)
	{
		dateFieldEndSpinner.setCenter(endDateMonth);
		dateFieldEndSpinner.setLeft(endDateDay);
		if (Logger.isDebugOn())
		{
			Logger.debug("set end: " + endDateDay + "." + endDateMonth);
		}
	}

	/**
	 * Adds a {@link KActionListener}.
	 * 
	 * @param button The {@link KPushButton}.
	 * @param actionRunnable The {@link Runnable} to execute on action.
	 */
	private static void addKActionListener(final KPushButton button, final Runnable actionRunnable)
	{
		((KActionComponent) button).addKActionListener(new RunnableActionAdapter(button, actionRunnable));
	}

	/**
	 * Receives the day of year before and after a spin.
	 */
	private interface SpinnerChangedListener
	{
		public void spinnerChanged(int oldValue, int newValue);
	}

	/**
	 * This class is an extended spinner for showing nice dates
	 */
	private static class Spinner extends KSpinButtonExt
	{

		private SpinnerChangedListener spinnerChangedListener;
		/**
		 * True from setEmpty until the first spin or initForToday; the listener is kept only while
		 * empty and fires at most once.
		 */
		private boolean isEmpty;
		private KChangeListener listener;

		public Spinner()
		{
			super(false);

			this.setCheck(true);
			this.setFirstSeparatorChar((byte) 1);
			// isLeapYear is set true on the base spinner, and the hour and minute limits are set
			// to 1 to 32 and 1 to 13.
			super.isLeapYear = true;
			this.setMinHours(1);
			this.setMinMinutes(1);
			this.setMaxHours(32);
			this.setMaxMinutes(13);
		}

		public void setSpinnerChangedListener(final SpinnerChangedListener spinnerChangedListener)
		{
			this.spinnerChangedListener = spinnerChangedListener;
		}

		/**
		 * Left empty so the base class does not reposition the fields.
		 */
		protected void fixComponentsPositions(final int xOffset)
		{
		}

		@Override
		protected void initComponents()
		{
			super.initComponents();
			// Labels 4 and 5 are hidden; label 5 still gets the current year from its third
			// character on.
			super.textLabel4.setVisible(false);
			super.textLabel5.setVisible(false);
			super.textLabel5.setText(String.valueOf(CalendarUtils.getCurrentYear()).substring(2));
		}

		/**
		 * Only labels 1 and 3 show "--"; the underlying left and centre values stay as they were,
		 * so getDayOfYear still returns a day.
		 */
		public void setEmpty(KChangeListener listener)
		{
			this.listener = listener;
			isEmpty = true;
			super.textLabel1.setText("--");
			super.textLabel3.setText("--");
		}

		public void initForToday()
		{
			initForToday(false);
		}

		/**
		 * The listener is notified before being cleared, so it runs once; isEmpty is reset here as
		 * well as by the caller.
		 */
		private void initForToday(boolean notifyListener)
		{
			super.setLeft(CalendarUtils.getCurrentDayOfMonth());
			super.setCenter(CalendarUtils.getCurrentMonth());
			if(notifyListener && listener != null)
			{
				listener.stateChanged(new KChangeEvent(this));
			}
			isEmpty = false;
			listener = null;
		}

		private int getDayOfYear()
		{
			return CalendarUtils.getDayOfYear(super.getLeft(), super.getCenter());
		}

		/**
		 * On the first spin of an empty spinner it is first set to today, firing the empty
		 * listener, and the spin then applies on top of today, so oldValue is today's day of year.
		 */
		protected void modifySpin(final Object source)
		{
			if (isEmpty)
			{
				isEmpty = false;
				initForToday(true);
			}
			int oldValue = getDayOfYear();
			super.modifySpin(source);
			int newValue = getDayOfYear();
			if (spinnerChangedListener != null)
			{
				spinnerChangedListener.spinnerChanged(oldValue, newValue);
			}
		}
	}

	public void onSaveButtonPressed() throws SaveError
	{
		// Only index 0 of the validity days is written, the same index read when the manager was
		// created.
		swTimerApplication.setValidityDays(0, swValidityDataManager.getValidityDays(0));
	}
}
