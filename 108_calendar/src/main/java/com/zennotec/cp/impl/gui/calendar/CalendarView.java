package com.zennotec.cp.impl.gui.calendar;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.calendar.CalendarApplication;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.impl.gui.calendar.view.CalendarMonthPanel;
import com.zennotec.cp.impl.gui.calendar.view.CalendarOverviewPanel;
import com.zennotec.cp.impl.gui.calendar.view.KAnnualView;

/**
 * CalendarView implements two panels. The first represents the calendar
 * overview. It shows months and the days in them that have scenes. The second
 * panel represents the editor of the Calendar. It is shown if the Month is clicked
 * in the overview panel and contains edit buttons.
 *
 */
public class CalendarView extends KPanel {
	/**
	 * The key of the Localized property.
	 */
	private static final String MONTH_TITLE = "TITLE.Month";

	/**
	 * Panel of the calendar.
	 */
	private CalendarOverviewPanel overviewPanel;

	/**
	 * Edit panel of the calendar.
	 */
	private CalendarMonthPanel monthPanel;

	/**
	 * The title of the panel. It contains text either of the overview
	 * title, or the overview title with the month title appended
	 * to it.
	 */
	private KPageTitle title;

	/**
	 * The title of the overview panel. It is used for append.
	 */
	private String overviewTitle;

	/**
	 * The title of the month string used for append.
	 */
	private String monthTitle;

	/**
	 * The constructor takes 2 parameters. The first one is the calendar
	 * application. The second is the localizer of the calendar application.
	 * 
	 * The application is used to call methods retrieving day data.
	 * The localizer is a component which does localizations.
	 */
	public CalendarView(CalendarApplication calendarApplication, ApplicationLocalizer localizer) {
		// Initialize the local size and content size
		setSize(GUIConstants.getApplicationPageSize());

		// Create titles
		overviewTitle = localizer.getTitle();
		// Both titles are cached because showMonth and showOverview rebuild the page title from
		// them on every switch.
		monthTitle = localizer.getLocalizedProperty(MONTH_TITLE);

		// Create a title and add it to this panel
		title = new KPageTitle(localizer.getTitle());
		// The title is added first; both content panels are then placed directly below it.
		add(title);

		// Get the title size and move down according to it
		double titleHeight = GUIConstants.getPageTitleSize().height();

		// Create the overview panel and add it to this panel
		overviewPanel = new CalendarOverviewPanel(calendarApplication, localizer, getMonthClickListener());
		// Both panels share the same position under the title and take turns being visible, never
		// showing together.
		overviewPanel.setPos(0, titleHeight);
		add(overviewPanel);

		// Create the edit panel of the calendar and add it to this panel
		monthPanel = new CalendarMonthPanel(calendarApplication, localizer, getBackButtonListener());
		monthPanel.setPos(0, titleHeight);
		// The page opens on the overview, so the month panel starts hidden.
		monthPanel.setVisible(false);
		add(monthPanel);
	}

	/**
	 * See super method.
	 */
	public void destroy() {
        // Save a pending trigger time change
        monthPanel.saveTriggerTime();
		// The pending trigger time is saved before super.destroy, because release clears
		// monthPanel and the save needs its inputs.
		super.destroy();
	}

	/**
	 * See super method.
	 */
	protected void release() {
        // Clearing these references means showMonth and showOverview must not run after release.
        monthPanel = null;
		overviewPanel = null;
		title = null;
		super.release();
	}

	/**
	 * Returns KActionListener for month selection.
	 */
	private KActionListener getMonthClickListener() {
		return new KActionAdapter() {			
			/**
			 * See super method.
			 */
			public void releasedShort(KAction action) {
				// The action source is assumed to be a KAnnualView; any other source makes this
				// cast throw.
				KAnnualView monthView = (KAnnualView)action.getSource();
				showMonth(monthView.getMonth());
				monthView = null;
			}

			/**
			 * See super method.
			 */
			public void releasedLong(KAction action) {
				// A long press does the same thing as a short press.
				releasedShort(action);
			}
		};
	}

	/**
	 * Returns KActionListener for back selection.
	 */
	private KActionListener getBackButtonListener() {
		return new KActionAdapter() {
			/**
			 * See super method.
			 */
			public void releasedShort(KAction action) {
				// A long or short press on the back button always returns to the overview.
				showOverview();
			}

			/**
			 * See super method.
			 */
			public void releasedLong(KAction action) {
				releasedShort(action);
			}
		};
	}

	/**
	 * Makes the overview panel visible and hides the editor panel.
	 */
	final void showOverview() {
		// First set the page title to hold only the general Overview title text
		title.setText(overviewTitle);

		// Hide the month panel
		monthPanel.setVisible(false);

		// The marked days are refreshed before the overview is shown, so days added or removed in
		// the month panel appear there.
		overviewPanel.setMarkedDays();

		overviewPanel.setVisible(true);
	}

	/**
	 * Shows the calendar editor for the given month.
	 */
	final void showMonth(int month) {
		// First set the page title to equal the overview title and
		// then append the month title to it
		title.setText(overviewTitle);
		// The title is reset before appending, so repeated calls never stack month titles.
		title.appendTitle(monthTitle);

		// Set the month and then show the panel
		monthPanel.changeMonth(month);

		// Hide the overview and show the month panel
		overviewPanel.setVisible(false);
		monthPanel.setVisible(true);
	}
}
