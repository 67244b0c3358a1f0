package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KMonthView;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KRadioGroup;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.wtimer.ValidityDataManager;
import com.zennotec.cp.app.wtimer.WAlarmTime;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QBrush;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Dialog for editing one alarm time's validity: for each special day it keeps the marked days
 * (shared across all alarm times) and a relation byte (per alarm time). Edits stay local until OK
 * commits them.
 */
public class ValidityDialog extends CustomBaseDialog
implements KActionListener, KListActionListener {
	
	/* size of the validity dialog */
	private static final QSizeF DIALOG_SIZE_9 = new QSizeF(581, 364);
	private static final QSizeF DIALOG_SIZE_12 = new QSizeF(996, 601);
	
	/* height of the radio buttons' area */
	private static final int RADIO_BUTTON_HEIGHT_9 = 42;
	private static final int RADIO_BUTTON_HEIGHT_12 = 72;

	/* horizontal gap size between the radio buttons */
	private static final int RADIO_BUTTON_HGAP_9 = 4;
	private static final int RADIO_BUTTON_HGAP_12 = 25;

	/* distance between the icon and text of the radio buttons */
	private static final int RADIO_BUTTON_ICON_GAP_9 = 12;
	private static final int RADIO_BUTTON_ICON_GAP_12 = 15;

	/* text baseline of the radio buttons */
	private static final int RADIO_BUTTON_BASELINE_9 = 16;
	private static final int RADIO_BUTTON_BASELINE_12 = 30;

	/* icon offset within the radio buttons */
	private static final KInsets RADIO_BUTTON_ICON_INSETS_9 =
		new KInsets(0, 12, 11, 0);
	private static final KInsets RADIO_BUTTON_ICON_INSETS_12 =
		new KInsets(0, 15, 23, 0);
	
	/* a reference to the application */
	protected ValidityDataManager application;
	
	/* the application's localizer */
	protected ApplicationLocalizer localizer;
	
	/* the current time's update listener */
	protected AlarmTimeUpdateListener updateListener;
	
	/* a reference to the long job executor */
	protected LongJobExecutor longJobExecutor;
	
	/* the month view where the special days are highlighted */
	protected KMonthView monthView;
	/* the list of special days */
	protected KList specialDayList;
	/* the index of the selected special day in the list */
	protected int specialDaySelection;
	
	/* the "include" validity relation button */
	protected KRadioButton radioButtonInclude;
	/* the "exclude" validity relation button */
	protected KRadioButton radioButtonExclude;
	/* the "always" validity relation button */
	protected KRadioButton radioButtonAlways;
	
	/* the current validity interval */
	protected WAlarmTime alarmTime;
	
	/* the list of special days for each validity interval */
	protected List[] validityDays;
	
	/* the validity relations for the updateable special days */
	protected byte[] validityRelations;
	
	/**
	 * Creates the validity dialog.
	 * @param application a reference to the application
	 * @param localizer the application's localizer
	 * @param updateListener the current time's update listener
	 * @param longJobExecutor a reference to the long job executor
	 */
	public ValidityDialog(ValidityDataManager application,
			ApplicationLocalizer localizer,
			AlarmTimeUpdateListener updateListener,
			LongJobExecutor longJobExecutor) {
		
		super("WTimer validity dialog");
		
		this.application = application;
		this.localizer = localizer;
		this.updateListener = updateListener;
		this.longJobExecutor = longJobExecutor;
		// One slot per validity interval; a slot stays null until that interval is first shown, so
		// only intervals the user visited are written back.
		this.validityDays = new List[application.getValidityIntervals()];
		// -1 means no interval has been shown yet, so updateMonthView has no previous marks to
		// save.
		this.specialDaySelection = -1;
		
		addKActionListener(this);
		// Runs before setHeaderTitle because the header and list widgets are built during
		// initialisation, and validityDays must already be sized since the list gets one row per
		// slot.
		initDialog();
		setHeaderTitle(
				localizer.getLocalizedProperty("List.Validity.Header.Interval"));
	}
	
	/**
	 * Shows the validity dialog, updates it with the one of the specified
	 * validity interval, and updates the alarm time's validity information if
	 * the user chooses to do so by pressing the OK button.
	 * @param alarmTime the validity interval whose validity to modify
	 */
	public void show(WAlarmTime alarmTime) {
		this.alarmTime = alarmTime;
		
		/* clone the validity relation array for this alarm time */
		this.validityRelations =
			alarmTime.getValidityRelations().clone();
		
		/* empty the validity day array */
		for (int i = 0; i < validityDays.length; i++) {
			// Drops marks cached by an earlier showing, so every opening rereads the stored days.
			validityDays[i] = null;
		}
		
		// Always opens on the current month, whatever month was shown last time.
		monthView.setMonth(Calendar.getInstance().get(Calendar.MONTH));
		// Loads marks and radio state for the row already selected, since reopening does not fire
		// a highlight event by itself.
		highlightChanged(specialDayList, getSelectedSpecialDay(),
				specialDayList.getSelectedElement());
		showDialog(false);
	}
	
	public void hideDialog() {
		// Clearing the selection index keeps the next updateMonthView from saving month marks into
		// a slot that no longer belongs to an open session.
		this.alarmTime = null;
		this.validityRelations = null;
		for (int i = 0; i < validityDays.length; i++) {
			validityDays[i] = null;
		}
		this.specialDaySelection = -1;
		super.hideDialog();
	}
	
	protected void release() {
		// Hides first so session state is cleared before the widgets it refers to are dropped.
		hideDialog();
		super.release();
		longJobExecutor = null;
		application = null;
		localizer = null;
		monthView = null;
		specialDayList = null;
		if (radioButtonInclude != null) {
			radioButtonInclude.destroy();
			radioButtonInclude = null;
		}
		if (radioButtonExclude != null) {
			radioButtonExclude.destroy();
			radioButtonExclude = null;
		}
		if (radioButtonAlways != null) {
			radioButtonAlways.destroy();
			radioButtonAlways = null;
		}
		validityDays = null;
	}

	protected QSizeF getDialogSize() {
		return KUtils.is9Inch() ? DIALOG_SIZE_9 : DIALOG_SIZE_12;
	}
	
	protected void initContentUI(KPanel parent) {
		
		this.mainAreaPanel = new KControlPanel(
				"Validity Interval Content Area Panel", false);
		
		mainAreaPanel.setBounds(0, headerPanel.getHeight(),
				getDialogSize().width(), getDialogSize().height()
				- (HEADER_HEIGHT + getFooterHeight()
						+ FOOTER_FUNCTION_LINE_HEIGHT));
		mainAreaPanel.setBackground(getSkinGradient("Content Background",
				1, (int) GUIConstants.getSceneBounds().height()));
		parent.add(mainAreaPanel);
		
		/* init the custom UI of the content area panel */
		initCustomContentUI(mainAreaPanel);
	}
	
	/**
	 * Initializes the application specific content UI.
	 */
	protected void initCustomContentUI(KPanel mainAreaPanel) {
		
		initMonthView();
		initSpecialDaysList();
		initRadioButtons();
	}
	
	/**
	 * Initializes the month view.
	 */
	protected void initMonthView() {
		
		monthView = createMonthView();
		String[] monthNames = new String[12];
		for (int i = 0; i < monthNames.length; i++) {
			String key = "Month." + (i + 1);
			monthNames[i] = localizer.getLocalizedProperty(key, key);
		}
		monthView.setMonthNames(monthNames);
		monthView.setBackgroundBrush(QBrush.NoBrush);
		monthView.addKActionListener(this);
		mainAreaPanel.add(monthView);
	}
	
	/**
	 * Creates the month view.
	 * @return the month view
	 */
	protected KMonthView createMonthView() {
		
		return new KMonthView("Validity Interval Month View", false,
				mainAreaPanel.getHeight());
	}
	
	/**
	 * Initializes the special days list.
	 */
	protected void initSpecialDaysList() {
		
		// The list fills the width to the right of the month view, so the month view must be
		// created first.
		int listWidth = (int) (mainAreaPanel.getWidth() - monthView.getWidth());
		KListColumn listColumn = new KListColumn((String) null, listWidth);
		listColumn.setMinWidth(listWidth);
		specialDayList = new KList(new KListColumn[]{listColumn},
				new KListRenderer() {
			
					public KScrollableComponent getCellComponent(
							KList list, Object element, int column) {

						KLabel label = new KLabel((String) element);
						label.setHorizontalAlignment(
								KComponent.ALIGNMENT_LEFT);
						label.setVerticalAlignment(
								KComponent.ALIGNMENT_VCENTER);
						return label;
					}

					public boolean hasShadowEffect() {
						return false;
					}

					public boolean hasRoundedEdges() {
						return false;
					}

					public boolean isVisibleHeader() {
						return false;
					}

					public int getInsetBetweenColumns() {
						return COLUMN_INSETS.left;
					}
				}, true);
		specialDayList.setPressedForeground(
				monthView.getPressedForeground());
		specialDayList.setTransparentRows(true);
		specialDayList.setBackgroundBrush(new QBrush(KSkinManager.getGradient(
				"ControlFrame",
				"Function Area Background")));
		specialDayList.setBounds(monthView.getWidth(), 0, listWidth,
				mainAreaPanel.getHeight());
		
		// One row per validity interval; row index i is the interval index used for validityDays
		// and validityRelations.
		for (int i = 0; i < validityDays.length; i++) {
			
			specialDayList.addElement(
					localizer.getLocalizedConfigProperty("NAMES.$SPECIAL_DAY"
							+ i, "Default.Special.Day", "<Special Day>"));
		}
		specialDayList.addKListActionListener(this);
		mainAreaPanel.add(specialDayList);
		// Selecting row 0 here gives getSelectedSpecialDay a valid index before the first action
		// arrives.
		specialDayList.setSelectedRow(0);
	}
	
	/**
	 * Initializes the radio buttons for the validity relations "include",
	 * "exclude" and "always".
	 */
	protected void initRadioButtons() {
		
		KRadioGroup radioGroup = new KRadioGroup();
		
		int x = is9Inch ? RADIO_BUTTON_HGAP_9 : RADIO_BUTTON_HGAP_12;
		// Splits the width right of the starting gap into three. The remainder goes one pixel at a
		// time to the first buttons, e.g. width 500 and gap 4: 496/3 = 165 rem 1, giving widths
		// 166, 165, 165, which fill the row exactly.
		int radioWidth = (int)
			((monthView.getWidth() - x) / 3);
		int correction = (int)
			((monthView.getWidth() - x) % 3);
		int radioHeight =
			is9Inch ? RADIO_BUTTON_HEIGHT_9 : RADIO_BUTTON_HEIGHT_12;
		// Buttons sit along the bottom edge of the month view area.
		double y = monthView.getHeight() - radioHeight;
		
		radioButtonInclude = createRadioButton(
				"Button.Validity.Incl", radioGroup, mainAreaPanel);
		radioButtonInclude.setBounds(x, y,
				radioWidth + ((correction > 0) ? 1 : 0), radioHeight);
		correction--;
		x += radioButtonInclude.getWidth();
		
		radioButtonExclude = createRadioButton(
				"Button.Validity.Excl", radioGroup, mainAreaPanel);
		radioButtonExclude.setBounds(x, y,
				radioWidth + ((correction > 0) ? 1 : 0), radioHeight);
		correction--;
		x += radioButtonExclude.getWidth();
		
		radioButtonAlways = createRadioButton(
				"Button.Validity.Alw", radioGroup, mainAreaPanel);
		radioButtonAlways.setBounds(x, y,
				radioWidth + ((correction > 0) ? 1 : 0), radioHeight);
	}
	
	/**
	 * Creates a specified radio button.
	 * @param buttonTextKey the radio button's text
	 * @param group the radio button group
	 * @return the newly created radio button
	 */
	private KRadioButton createRadioButton(
			String buttonTextKey, KRadioGroup group, KComponent container) {
		
		KRadioButton radioButton =
			new KRadioButton(localizer.getLocalizedProperty(buttonTextKey));
		radioButton.setHighlightInList(true);
		radioButton.setTextBaseline(
				is9Inch ? RADIO_BUTTON_BASELINE_9 : RADIO_BUTTON_BASELINE_12);
		radioButton.setIconGap(
				is9Inch ? RADIO_BUTTON_ICON_GAP_9 : RADIO_BUTTON_ICON_GAP_12);
		radioButton.setInsets(
				is9Inch ? RADIO_BUTTON_ICON_INSETS_9
						: RADIO_BUTTON_ICON_INSETS_12);
		radioButton.addKActionListener(this);
		radioButton.setGroup(group);
		container.add(radioButton);
		return radioButton;
	}
	
	/**
	 * Dialog specific actions for the inactivity timer.
	 */
	protected void inactivityTimerElapsed() {
	}
	
	/**
	 * Sets the OK button's enabled state.
	 * @param enabled <code>true</code> to enable the OK button,
	 * <code>false</code> to disable it
	 */
	protected void setOkEnabled(boolean enabled) {
		
		button2.setEnabled(enabled);
	}
	
	/**
	 * Does nothing, since the risingEdge function
	 * is not interesting here.
	 * @param action the KAction describing the
	 * raising edge event
	 */
	public final void risingEdge(KAction action) {
	}

	/**
	 * Does nothing.
	 * @param action the KAction describing the event
	 */
	public final void longPress(KAction action) {
	}
	
	/**
	 * A long release is treated the same as a short one.
	 */
	public final void releasedLong(KAction action) {
		releasedShort(action);
	}
		
	/**
	 * Resolves the callback event translated by the calling child component
	 * and executes it.
	 * @param action the action which has been executed
	 */
	public void releasedShort(KAction action) {
		
		Object source = action.getSource();
		int actionType = action.getActionType();

		if (source == monthView) {
			
			/* 6 steps to the previous month, 7 to the next one */
			if ((actionType == KAction.ACTION_PUSH_LEFT)
					|| (actionType == KAction.ACTION_PUSH_RIGHT)) {
				
				/* save current day marks */
				List list = validityDays[getSelectedSpecialDay()];
				// Fills the cached list in place; relies on this interval's list being non-null,
				// which the initial highlightChanged in show ensures.
				monthView.getMarked(list);
				int month = monthView.getMonth();
				if (actionType == KAction.ACTION_PUSH_LEFT) {
					if (--month < 0) {
						month = 11;
					}
				} else {
					if (++month > 11) {
						month = 0;
					}
				}
				monthView.setMonth(month);
				monthView.setMarked(list);
			}
		} else if (source == radioButtonInclude) {
			
			setRadioButtonHighlighted(radioButtonInclude);
			// Relation codes: 1 include, 2 exclude, 0 always; updateRadioButtons reads them back
			// the same way.
			validityRelations[getSelectedSpecialDay()] = 1;
		} else if (source == radioButtonExclude) {
			
			setRadioButtonHighlighted(radioButtonExclude);
			validityRelations[getSelectedSpecialDay()] = 2;
		} else if (source == radioButtonAlways) {
			
			setRadioButtonHighlighted(radioButtonAlways);
			validityRelations[getSelectedSpecialDay()] = 0;
		} else if (source == this) {
			
			// Action 7 on the dialog itself is OK, 6 is the other footer button. Marks of the
			// visible month are collected first so the last edits are part of the commit.
			if (actionType == KAction.ACTION_PUSH_RIGHT) {
				
				/* save the new validity days */
				List list = validityDays[getSelectedSpecialDay()];
				monthView.getMarked(list);
				
				updateValidity();

			} else if (actionType == KAction.ACTION_PUSH_LEFT) {
				hideDialog();
			}
		}
	}
	
	/**
	 * Returns the index of the selected special day in the list.
	 * @return the index of the selected special day
	 */
	protected int getSelectedSpecialDay() {
		
		return specialDayList.getSelectedIndex();
	}
	
	/**
	 * Stores the changed validity information.
	 */
	private void updateValidity() {
		
		// The store runs as a long job with a wait dialog; interrupt does nothing, so once started
		// the update cannot be cancelled.
		longJobExecutor.executeLongJob(new InterruptableJob() {
			public void run() {
				doUpdateValidity();
			}
			public void interrupt() {
			}
		}, "Update timer validity", this);
	}

	protected void doUpdateValidity() {

		/*
		 * update the validity days for all validity intervals where
		 * we have already changed them.
		 */
		for (int i = 0; i < validityDays.length; i++) {

			// Null slots were never shown in this session and are left unchanged in storage.
			if (validityDays[i] != null) {

				// An empty list turns into null through listToArray.
				application.setValidityDays(i,
						listToArray(validityDays[i]));
			}
		}
		
		application.setTimerValidity(alarmTime, validityRelations);

		// Listeners are told only after days and relations are stored; hideDialog then clears the
		// session.
		updateListener.updateAlarmTime(alarmTime);
		hideDialog();
	}
	
	/**
	 * Highlights the specified radio button, hence low-lights the other two
	 * buttons.
	 * @param button the radio button to be highlighted
	 */
	private void setRadioButtonHighlighted(KRadioButton button) {
		
		radioButtonInclude.setHighlighted(button == radioButtonInclude);
		radioButtonExclude.setHighlighted(button == radioButtonExclude);
		radioButtonAlways.setHighlighted(button == radioButtonAlways);
	}
	
	protected final int getButtonsCount() {
		return 2;
	}

	protected final String getButtonText(int buttonNumber) {
		// Button 0 shows only an icon; every other index shows the OK text.
		return buttonNumber == 0 ? null : localizer.getLocalizedProperty(
				"Button.OK");
	}

	final void setHeaderTitle(String title) {
		// Null is passed through unchanged rather than upper-cased.
		headerTitle.setText(title != null ? title.toUpperCase() : title);
	}

	protected final KMultipartImage getButtonIcon(int buttonNumber) {
		return buttonNumber == 0
				? KSkinManager.getImage(
						"11", "102")
				: null;
	}


	public void highlightChanged(KList source, int row, Object element) {
		
		if (source == specialDayList) {
			
			/* update the month with these validity days */
			updateInfo(row);
		}
	}
	
	public void selectionChanged(KList source, int row, int column,
			Object element, boolean selected) {
	}
	
	protected void updateInfo(int validityDay) {
		
		/* update the month view */
		updateMonthView(validityDay);
		updateRadioButtons(validityDay);
	}
	
	protected void updateMonthView(int validityDay) {
		
		/* update display marks for the current day */
		if (specialDaySelection != -1) {
			// Saves the marks of the interval being left before its list is swapped, otherwise
			// edits made since the last month change would be lost.
			monthView.getMarked(validityDays[specialDaySelection]);
		}
		specialDaySelection = validityDay;
		
		/* assure the validity interval information has been read */
		if (validityDays[validityDay] == null) {
			
			/* if we do not already have this list */
			validityDays[validityDay] =
				arrayToList(application.getValidityDays(validityDay));
		}
		
		/* activate the month view with the new validity days */
		monthView.setMarked(validityDays[validityDay]);
	}
	
	protected void updateRadioButtons(int validityDay) {
		
		/* update the validity relation selection with radio buttons */
		byte validityRelation = validityRelations[validityDay];
		if (validityRelation == 1) {
			
			setRadioButtonHighlighted(radioButtonInclude);
			radioButtonInclude.setChecked(true);
		} else if (validityRelation == 2) {
			
			setRadioButtonHighlighted(radioButtonExclude);
			radioButtonExclude.setChecked(true);
		} else {
			
			setRadioButtonHighlighted(radioButtonAlways);
			radioButtonAlways.setChecked(true);
		}
	}
	
	/**
	 * Converts an array of <code>int</code> values to a <code>List</code> of
	 * <code>Integer</code> values.
	 * @param array the array to be converted
	 * @return the resulting list
	 */
	private static final List arrayToList(int[] array) {
		
		// Null gives an empty list.
		if (array == null) {
			return new ArrayList();
		}
		
		List list = new ArrayList(array.length);
		for (int i = 0; i < array.length; i++) {
			list.add(new Integer(array[i]));
		}
		return list;
	}
	
	/**
	 * Converts a <code>List</code> of <code>Integer</code> values to an array
	 * of <code>int</code> values. The specified list may not contain other
	 * values than <code>null</code> and <code>Integer</code> instances.
	 * @param list the list to be converted
	 * @return the resulting array
	 */
	protected static final int[] listToArray(List list) {
		
		// Both null and empty give null, so arrayToList(listToArray(x)) turns an empty list into
		// null.
		if ((list == null) || (list.size() == 0)) {
			return null;
		}
		
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) {
			// A null element throws NullPointerException here, despite what the doc says.
			array[i] = ((Integer) list.get(i)).intValue();
		}
		return array;
	}
}
