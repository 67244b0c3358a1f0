package com.zennotec.cp.impl.gui.stimer.panels;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCellPanel;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KListRow;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.stimer.ShortTimer;
import com.zennotec.cp.app.stimer.ShortTimerService;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QPixmap;

import java.util.Comparator;

/**
 * Displays the short timers with "Start" and "End" check-boxes for enabling their start and end
 * scenes. The "OK" button saves the changes, the "Back" button resets the check-boxes to the
 * timers' current states.
 */
public class ScenesPanel extends KPanel
    {

    /**
     * Order fixes the column indexes: 0 name, 1 start, 2 end, matching ScenesListRenderer's
     * constants.
     */
    private static final String[] COLUMN_NAMES = new String[] {
            "Header.Timer",
            "Header.Start",
            "Header.End" };

    /** The image ID of the edit icon. */
    private static final String EDIT_ICON = "002";

    /** The image ID of the back icon. */
    private static final String BACK_ICON = "005";

    /** The shared service used by this view. */
    private final ShortTimerService shortTimerService;

    /** The OK button (used to save the changes). */
    KPushButton okButton;

    /** The Back button (used to go back without saving changes). */
    KPushButton backButton;

    /** The list of timers. */
    private KList list;

    /** The normal background for a list header button (same as column). */
    private QBrush buttonBackgroundBrush;

    /** The highlighted background for a list header button (column's pressed background). */
    private QBrush highlightedButtonBackgroundBrush;

    /**
     * Construct the panel
     *
     * @param shortTimerService
     *            the short timer service
     * @param localizer
     *            the program localizer for internationalizing the UI
     */
    public ScenesPanel(ShortTimerService shortTimerService, ApplicationLocalizer localizer)
        {
        super("ScenesPanel");

        this.shortTimerService = shortTimerService;
        setSize(GUIConstants.getApplicationPageSize());

        // Construct list of columns
        KListColumn[] columns = new KListColumn[COLUMN_NAMES.length];
        for (int i = 0; i < columns.length; i++)
            {
            // Timer name column is wider than the two check-box columns
            columns[i] = new KListColumn(localizer.getLocalizedProperty(COLUMN_NAMES[i]),
                    i == 0 ? 300 : 150);
            }
        // Check-box columns sort on the current, unsaved check-box state, not on the stored timer
        // values.
        columns[0].setSorter(getTimersNameComparator());
        columns[1].setSorter(getCheckBoxSorter(ScenesListRenderer.START_SCENE_CHECKBOX));
        columns[2].setSorter(getCheckBoxSorter(ScenesListRenderer.END_SCENE_CHECKBOX));

        list = new KList(columns, getListRenderer());
        // Timers are loaded once here; timers added to the service later are not shown until a new
        // panel is built.
        initTimers();

        list.setSize(GUIConstants.getCellSize(
                GUIConstants.getLastCellRow() + 1,
                GUIConstants.getLastCellColumn() + 1));

        okButton = new KPushButton((QPixmap)null, false);
        okButton.setIcon(KSkinManager.getImage("08", EDIT_ICON));

        backButton = new KPushButton((QPixmap)null, false);
        backButton.setIcon(KSkinManager.getImage("08", BACK_ICON));
        // Order in the array sets the header order: Back before OK.
        list.setHeaderButtons(new KPushButton[] {backButton, okButton});

        // Back button should appear highlighted initially
        KListColumn column = list.getColumn(0);
        // Both brushes come from the name column so the header buttons look like column headers.
        buttonBackgroundBrush = column.getBackgroundBrush();
        highlightedButtonBackgroundBrush = column.getPressedBackgroundBrush();
        // OK stays disabled until a check box is touched, so saving with no changes is not
        // possible.
        okButton.setEnabled(false);
        setButtonHighlighted(backButton, true);

        add(list);
        // Save and reset listeners are added here, before ShortTimerView adds its panel-switch
        // listener through addButtonsListener.
        addButtonsListeners();
        }

    /**
     * Release all resources associated with this panel.
     */
    protected void release()
        {
        okButton = null;
        backButton = null;
        list = null;
        buttonBackgroundBrush = null;
        highlightedButtonBackgroundBrush = null;
        super.release();
        }

    /**
     * Adds a listener to all buttons in this panel
     *
     * @param listener
     *            Action listener that will be set to all buttons on the panel.
     */
    public void addButtonsListener(KActionListener listener)
        {
        okButton.addKActionListener(listener);
        backButton.addKActionListener(listener);
        }

    /**
     * Sets whether this component is visible.
     *
     * @param visible
     *            <code>true</code> to make the component visible <code>false</code> otherwise.
     */
    public void setVisible(boolean visible)
        {
        // Redisplay - Highlight Back button
        setButtonHighlighted(backButton, true);
        // Redisplay - Disable OK button
        okButton.setEnabled(false);
        // State is reset on hide as well as show, so each return to this panel starts with Back
        // highlighted and OK disabled.
        super.setVisible(visible);
        }

    /**
     * Create a list renderer for the timers list.
     *
     * @return the list renderer with an action-listener created.
     */
    private KListRenderer getListRenderer()
        {
        return new ScenesListRenderer(
                new KActionAdapter()
                    {
                    public void releasedShort(KAction action)
                        {
                        // Any check-box click, even one that undoes an earlier change, counts as a
                        // change.
                        okButton.setEnabled(true);
                        setButtonHighlighted(okButton, true);
                        setButtonHighlighted(backButton, false);
                        }

                    public void releasedLong(KAction action)
                        {
                        releasedShort(action);
                        }
                });
        }

    /**
     * Adds the listeners for the Back and OK buttons.
     */
    private void addButtonsListeners()
        {
        backButton.addKActionListener(
                new KActionAdapter()
                    {
                    public void releasedShort(KAction action)
                        {
                        resetTimers();
                        }

                    public void releasedLong(KAction action)
                        {
                        releasedShort(action);
                        }
                });
        okButton.addKActionListener(
                new KActionAdapter()
                    {
                    public void releasedShort(KAction action)
                        {
                        saveChanges();
                        }

                    public void releasedLong(KAction action)
                        {
                        releasedShort(action);
                        }
                });
        }

    /**
     * Get a comparator to sort the timers by their name.
     *
     * @return the timer name comparator.
     */
    private Comparator getTimersNameComparator()
        {
        return new Comparator()
            {
            public int compare(Object o1, Object o2)
                {
                ShortTimer t1 = (ShortTimer)o1;
                ShortTimer t2 = (ShortTimer)o2;
                // Names must be non-null; a null name throws NullPointerException.
                return t1.getName().compareTo(t2.getName());
                }
            };
        }

    /**
     * Get a comparator to sort the check-boxes.
     *
     * @param column
     *            the column to sort the check-boxes by.
     * @return the comparator.
     */
    private Comparator getCheckBoxSorter(final int column)
        {
        return new Comparator()
            {
            public int compare(Object o1, Object o2)
                {
                KCheckBox ch1 = getCheckbox(o1, column);
                KCheckBox ch2 = getCheckbox(o2, column);
                // Unchecked sorts before checked.
                return compareBoolean(ch1.isChecked(), ch2.isChecked());
                }
            };
        }

    /**
     * Compare two Booleans.
     * 
     * @param b1
     *            the first Boolean.
     * @param b2
     *            the second Boolean.
     * @return a negative integer, zero, or a positive integer as the first argument is less than,
     *         equal to, or greater than the second.
     */
    private static int compareBoolean(boolean b1, boolean b2)
        {
        // false < true, e.g. (false, true) gives -1 and (true, true) gives 0.
        return (b1 == b2)
                ? 0
                : b1
                        ? 1
                        : -1;
        }

    /**
     * Get the check-box in the specified column for the row of the element.
     *
     * @param element
     *            the element.
     * @param column
     *            the column.
     * @return the check-box of this element, or null if no row holds the element.
     */
    private KCheckBox getCheckbox(Object element, int column)
        {
        // If RTL, invert column
        column = isRTL()
                ? 2 - column
                : column;

        // Rows are searched by element identity, so each compare scans the rows: linear cost per
        // comparison.
        KListRow[] rows = list.getSortedRows();
        for (int i = 0; i < rows.length; i++)
            {
            KListRow row = rows[i];
            // Compare based on row element
            if (element == row.getRowElement())
                {
                // Right-to-left layout mirrors child order, so column 1 becomes 1 and column 2
                // becomes 0; a null result would fail in the caller.
                return (KCheckBox)((KCellPanel)row).getChild(column);
                }
            }
        return null;
        }

    /**
     * Set the background of the specified button.
     */
    final void setButtonHighlighted(KPushButton button, boolean isHighlighted)
        {
        button.setBackgroundBrush(isHighlighted
                ? highlightedButtonBackgroundBrush
                : buttonBackgroundBrush);
        }

    /**
     * Apply changes made. Stores the start/end scene check-box states in the timers.
     */
    final void saveChanges()
        {
        KListRow[] rows = list.getSortedRows();
        // getElements lists the elements in sorted row order, so index i pairs each row with its
        // own timer.
        Object[] timers = list.getElements();
        for (int i = 0; i < rows.length; i++)
            {
            ShortTimer timer = (ShortTimer)timers[i];

            // getCheckbox mirrors the column indexes for right-to-left layout.
            KCheckBox startCheckbox = getCheckbox(timer, ScenesListRenderer.START_SCENE_CHECKBOX);
            KCheckBox endCheckbox = getCheckbox(timer, ScenesListRenderer.END_SCENE_CHECKBOX);

            timer.setStartSceneEnabled(startCheckbox.isChecked());
            timer.setEndSceneEnabled(endCheckbox.isChecked());
            }
        }

    /**
     * Populate the list with the short timers, sorted by the name column.
     */
    private void initTimers()
        {
        ShortTimer[] timers = shortTimerService.getShortTimers();
        for (int i = 0; i < timers.length; i++)
            {
            // Null slots in the service's array are skipped, so the list may hold fewer rows than
            // the array length.
            if (timers[i] != null)
                {
                list.addElement(timers[i]);
                }
            }
        // Sorts ascending by name at start, which makes sorted row order and element order agree
        // until the user sorts again.
        list.setSortedColumn(0, 1);
        }

    /**
     * Reset the timer's "Start" and "End" check-box states. This reloads the states from the
     * timers.
     */
    final void resetTimers()
        {
        // Same index pairing as saveChanges.
        KListRow[] rows = list.getSortedRows();
        Object[] timers = list.getElements();
        for (int i = 0; i < rows.length; i++)
            {
            ShortTimer timer = (ShortTimer)timers[i];

            KCheckBox startCheckbox = getCheckbox(timer, ScenesListRenderer.START_SCENE_CHECKBOX);
            KCheckBox endCheckbox = getCheckbox(timer, ScenesListRenderer.END_SCENE_CHECKBOX);

            startCheckbox.setChecked(timer.isStartSceneEnabled());
            endCheckbox.setChecked(timer.isEndSceneEnabled());
            }
        }

    }
