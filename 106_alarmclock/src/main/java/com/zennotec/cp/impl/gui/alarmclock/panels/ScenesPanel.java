/*
 * Shows an editable table of alarm clock scenes, one row per day with four check boxes, plus a
 * lead-in time spinner and a back/save button pair. The constructor fills the list from
 * AlarmClockService and wires the listeners. Any check box or spinner release calls enableSave,
 * which enables and highlights save. Save rebuilds scenes from the check boxes and writes them to
 * the service. Back reloads the service's scenes into the check boxes. Each time the panel is
 * shown, setVisible disables save and highlights back again.
 */
package com.zennotec.cp.impl.gui.alarmclock.panels;

import com.zennotec.cp.app.alarmclock.AlarmClockScene;
import com.zennotec.cp.app.alarmclock.AlarmClockService;
import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KListRow;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QLine;

import java.util.Arrays;
import java.util.Comparator;

public class ScenesPanel extends KPanel
{
	// ---------- Constants ----------
	private static final String[] COLUMNS_RES = {"Header.Day",
												 "Header.Wakeup",
												 "Header.Off",
												 "Header.Snooze",
												 "Header.Leadin"};

	private static final String LEAD_IN_TIME = "Leadin.Time";
	private static final String SAVE_ICON = "114";
	private static final String BACK_ICON = "139";

	// ---------- Instance variables ----------
	final AlarmClockService alarmClockService;

	// ----------- Widgets --------------
	private KList list;
	private KPushButton saveButton;
	private KPushButton backButton;
	SpinButton leadInTime;

	/**
	 * Field initializers run before the constructor body, so this sorter already exists when
	 * column 0 gets it; saveScenes reuses it to order scenes by day index.
	 */
	private final Comparator scenesDaySorter = getScenesDaySorter();

	// ---------- Constructor ----------
	public ScenesPanel(AlarmClockService alarmClockService, ApplicationLocalizer localizer)
	{
		this.alarmClockService = alarmClockService;

		setSize(GUIConstants.getApplicationPageSize());

		// Every column gets the localized header and the width of one application button.
		KListColumn[] columns = new KListColumn[COLUMNS_RES.length];
		for (int i = 0; i < columns.length; i++)
		{
			columns[i] = new KListColumn(localizer.getLocalizedProperty(COLUMNS_RES[i]),
										 (int) GUIConstants.getApplicationButtonSize().width());
		}

		list = new KList(columns, getListRenderer());
		list.setSize(GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1,
											  GUIConstants.getLastCellColumn()));
		// Column 0 sorts by day index; columns 1 to 4 sort by the state of that column's check
		// box.
		columns[0].setSorter(scenesDaySorter);
		columns[1].setSorter(getCheckBoxSorter(1));
		columns[2].setSorter(getCheckBoxSorter(2));
		columns[3].setSorter(getCheckBoxSorter(3));
		columns[4].setSorter(getCheckBoxSorter(4));

		// Needs the list built above, since it adds the service's scenes to it.
		initScenes();
		add(list);

		KLabel leadInTimeLabel = new KLabel(localizer.getLocalizedProperty(LEAD_IN_TIME));
		leadInTimeLabel.setSize(GUIConstants.getApplicationButtonSize());
		leadInTimeLabel.setPos(GUIConstants.getCellLocation(0, GUIConstants.getLastCellColumn()));
		add(leadInTimeLabel);

		leadInTime = new SpinButton((byte) 0, true);
		leadInTime.setPos(GUIConstants.getCellLocation(1, GUIConstants.getLastCellColumn()));
		// Seeds the spinner from the service's stored time string, which must contain a ':' (see
		// SpinButton.setSpinTime).
		leadInTime.setSpinTime(alarmClockService.getLeadInTime());
		addLeadInTimeListener();
		add(leadInTime);

		// Creating the panel also assigns saveButton and backButton, which setVisible,
		// addButtonsListener and enableSave rely on.
		KControlPanel buttonsPanel = getButtonsPanel();
		buttonsPanel.setPos(GUIConstants.getCellLocation(GUIConstants.getLastCellRow(),
														 GUIConstants.getLastCellColumn()));
		add(buttonsPanel);
	}

	// ---------- Public methods ----------
	protected void release()
	{
		// Drops widget references before the superclass release; after this, setVisible,
		// addButtonsListener and enableSave would throw NullPointerException.
		list = null;
		saveButton = null;
		backButton = null;
		leadInTime = null;

		super.release();
	}

	public void setVisible(boolean visible)
	{
		// Each time the panel is shown, the save button starts disabled and back starts
		// highlighted, until an edit calls enableSave.
		saveButton.setEnabled(false);
		backButton.setHighlighted(true);

		super.setVisible(visible);
	}

	public void addButtonsListener(KActionListener listener)
	{
		// Caller listeners are added alongside the internal save and reset listeners on the same
		// buttons.
		saveButton.addKActionListener(listener);
		backButton.addKActionListener(listener);
	}

	// ---------- Private methods ----------
	private void addLeadInTimeListener()
	{
		leadInTime.addKActionListener(new KActionAdapter()
		{
			public void releasedShort(KAction action)
			{
				// A spinner change goes straight to the service; the save button only matters for
				// the check box states.
				alarmClockService.setLeadInTime(leadInTime.getSpinTime());
				enableSave();
			}

			// A long press is handled exactly like a short one.
			public void releasedLong(KAction action)
			{
				releasedShort(action);
			}
		});
	}

	private KControlPanel getButtonsPanel()
	{
		KControlPanel panel = new KControlPanel("AlarmClockButtonsPanel", true);
		QSizeF size = GUIConstants.getApplicationButtonSize();
		panel.setSize(size);

		// Splits the button area in half, e.g. width 200 gives middle 100: back is 99 wide at x 0,
		// the separator is at x 100, and save is 99 wide at x 101.
		int middle = (int) (size.width() / 2);

		panel.setSeparator(new QLine(middle, 0, middle, (int) size.height()));

		// Back button
		backButton = new KPushButton(null);
		backButton.setIcon(KSkinManager.getImage("06", BACK_ICON));
		backButton.setSize(middle - 1, size.height());
		backButton.setTransparent(false);
		backButton.setHighlighted(true);
		panel.add(backButton);

		// Save button
		saveButton = new KPushButton(null);
		saveButton.setIcon(KSkinManager.getImage("06", SAVE_ICON));
		saveButton.setSize(middle - 1, size.height());
		saveButton.setPos(middle + 1, 0);
		saveButton.setTransparent(false);
		saveButton.setEnabled(false);
		panel.add(saveButton);

		// Must run after both buttons are created above.
		addButtonsListeners();

		return panel;
	}

	private void addButtonsListeners()
	{
		backButton.addKActionListener(new KActionAdapter()
		{
			public void releasedShort(KAction action)
			{
				resetScenes();
			}

			public void releasedLong(KAction action)
			{
				releasedShort(action);
			}
		});

		saveButton.addKActionListener(new KActionAdapter()
		{
			public void releasedShort(KAction action)
			{
				saveScenes();
			}

			public void releasedLong(KAction action)
			{
				releasedShort(action);
			}
		});
	}

	private void initScenes()
	{
		AlarmClockScene[] scenes = alarmClockService.getScenes();
		list.addElements(scenes);
		// Starts the list sorted on the day column.
		list.setSortedColumn(0, 1);
	}

	final void saveScenes()
	{
		// Rows come in their current display order, while getElements is paired with them by index
		// alone.
		KListRow[] rows = list.getSortedRows();
		Object[] elements = list.getElements();

		AlarmClockScene[] scenes = new AlarmClockScene[rows.length];

		// Each new scene keeps the element's day and day index and takes its four flags from the
		// row's check boxes at children 1 to 4.
		for (int i = 0; i < rows.length; i++)
		{
			KListRow row = rows[i];
			KCheckBox wakeupCheckbox = (KCheckBox) row.getChild(1);
			KCheckBox offCheckbox = (KCheckBox) row.getChild(2);
			KCheckBox snoozeCheckbox = (KCheckBox) row.getChild(3);
			KCheckBox leadinCheckbox = (KCheckBox) row.getChild(4);

			AlarmClockScene scene = (AlarmClockScene) elements[i];
			scenes[i] = new AlarmClockScene(scene.getDay(),
											scene.getDayIndex(),
											wakeupCheckbox.isChecked(),
											offCheckbox.isChecked(),
											snoozeCheckbox.isChecked(),
											leadinCheckbox.isChecked());
		}

		// Sorting by day index hands the service the scenes in day order, whatever column the user
		// sorted by.
		Arrays.sort(scenes, scenesDaySorter);

		alarmClockService.saveScenes(scenes);
	}

	final void resetScenes()
	{
		// Reloads stored scenes from the service and matches each row to its scene by the day text
		// in the row's first child.
		KListRow[] rows = list.getSortedRows();
		AlarmClockScene[] scenes = alarmClockService.getScenes();

		for (int i = 0; i < rows.length; i++)
		{
			KListRow row = rows[i];
			// the first child of a row is the label with the day text
			KLabel label = (KLabel) row.getChild(0);
			String day = label.getText();

			AlarmClockScene scene = findScene(day, scenes);

			KCheckBox wakeupCheckbox = (KCheckBox) row.getChild(1);
			KCheckBox offCheckbox = (KCheckBox) row.getChild(2);
			KCheckBox snoozeCheckbox = (KCheckBox) row.getChild(3);
			KCheckBox leadinCheckbox = (KCheckBox) row.getChild(4);

			wakeupCheckbox.setChecked(scene.isWakeUp());
			offCheckbox.setChecked(scene.isOff());
			snoozeCheckbox.setChecked(scene.isSnooze());
			leadinCheckbox.setChecked(scene.isLeadIn());
		}
	}

	/**
	 * Linear search that returns the first scene whose day equals the text, or null when none
	 * does.
	 */
	private AlarmClockScene findScene(String day, AlarmClockScene[] scenes)
	{
		for (int i = 0; i < scenes.length; i++)
		{
			if (day.equals(scenes[i].getDay()))
			{
				return scenes[i];
			}
		}

		return null;
	}

	private Comparator getScenesDaySorter()
	{
		return new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				AlarmClockScene a1 = (AlarmClockScene) o1;
				AlarmClockScene a2 = (AlarmClockScene) o2;

				// Ascending day index, e.g. indexes 1 and 3 give -2, so index 1 comes first.
				return a1.getDayIndex() - a2.getDayIndex();
			}
		};
	}

	/**
	 * Compares two scenes by the checked state of their check boxes in the given column, so the
	 * sort follows the values on screen rather than stored ones.
	 */
	private Comparator getCheckBoxSorter(final int column)
	{
		return new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				KCheckBox ch1 = getCheckbox((AlarmClockScene) o1, column);
				KCheckBox ch2 = getCheckbox((AlarmClockScene) o2, column);

				return compareBoolean(ch1.isChecked(), ch2.isChecked());
			}
		};
	}

	private static int compareBoolean(boolean b1, boolean b2)
	{
		// Unchecked sorts before checked: (false, true) gives -1, (true, false) gives 1, and equal
		// values give 0.
		return b1 == b2 ? 0 : (b1 ? 1 : -1);
	}

	/**
	 * Finds the row whose element is this exact scene object (identity, not equals) by scanning
	 * every sorted row; returns null if no row holds it.
	 */
	private KCheckBox getCheckbox(AlarmClockScene scene, int column)
	{
		KListRow[] rows = list.getSortedRows();

		for (int i = 0; i < rows.length; i++)
		{
			KListRow row = rows[i];
			if (scene == row.getRowElement())
			{
				return (KCheckBox) row.getChild(column);
			}
		}

		return null;
	}

	private KListRenderer getListRenderer()
	{
		// The adapter handed to the renderer calls enableSave on every short or long release it
		// receives.
		return new ScenesListRenderer(new KActionAdapter()
		{
			public void releasedShort(KAction action)
			{
				enableSave();
			}

			public void releasedLong(KAction action)
			{
				releasedShort(action);
			}
		});
	}

	/**
	 * Marks unsaved edits: save becomes enabled and highlighted, and back loses its highlight.
	 */
	final void enableSave()
	{
		saveButton.setEnabled(true);

		saveButton.setHighlighted(true);
		backButton.setHighlighted(false);
	}
}
