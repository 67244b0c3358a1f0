package com.zennotec.cp.app.wtimer.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.wtimer.impl.WAlarmTime;
import com.zennotec.cp.app.wtimer.impl.WTFullScreenView;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

/**
 * Panel to display the list of interval validities.
 */
public class TimerValiditiesGUI implements KListActionListener,
		KActionListener, KSections, KImages {
	/** The default value of the interval name. */
	private static final String DEFAULT_VALUE = "<Special Day>";
	/** Property Key of the default value of the interval name. */
	private static final String DEFAULT_KEY = "Default.Special.Day";
	/** The number of the special day intervals. */
	private static final int INTERVAL_NUMBER = 8;

	/** The view to set changes in. */
	private WTFullScreenView view;
	/** This is the main panel of the GUI. */
	private KPanel mainPanel;
	/** This list shows the validity intervals and their relations. */
	private KSelectionList selectionList;
	/** Go to previous panel. */
	private KPushButton backButton;
	/** This button is used to open the date selection panel. */
	private KPushButton editValidityIntervalButton;
	/** Save the validity relations and go to the previous panel. */
	private KPushButton okButton;

	/** User-friendly panel header. */
	private String header;
	/** Names of the interval. */
	private String[] intervalNames;
	/** The interval is inside the timer validity. */
	private Byte inside;
	/** The interval is outside the timer validity. */
	private Byte outside;
	/** The the timer validity does not refer to the interval. */
	private Byte notRelated;

	/**
	 * Constructor. It requires WTFullScreenView as a parameter too.
	 */
	public TimerValiditiesGUI(WTFullScreenView view) {
		// The view must be set before init(), which reads localized texts through it.
		this.view = view;
		init();
	}

	/**
	 * Create and initialize all GUI parts. This method will be called from the
	 * constructor.
	 */
	private void init() {
		// Get localized text for the panel header
		header = ((KApplication) view).getLocalizedProperty("List.Validity.Header.Interval");
		// Create the selection list and its settings.
		selectionList = new KSelectionList(41);
		// Listener is registered before the first highlightChanged call below; dispose() removes
		// it again.
		selectionList.setKListActionListener(this);
		Image include = ImageManager.getImage("11_listicons-CP_LIST", "header",
				"CP_LIST_include");
		Image exclude = ImageManager.getImage("11_listicons-CP_LIST", "header",
				"CP_LIST_exclude");
		Image always = ImageManager.getImage("11_listicons-CP_LIST", "header", "CP_LIST_always");
		selectionList.setHeaders(new Object[] { header, include, exclude,
				always });

		// Create the interface.
		backButton = new KPushButton(((KApplication) view)
				.getLocalizedProperty("Button.Back"), false, true);
		backButton.addKActionListener(this);
		((PComponent) backButton).setBounds(597, 162, 191, 49);

		editValidityIntervalButton = new KPushButton(((KApplication) view)
				.getLocalizedProperty("Button.Edit.Validity.Interval"), false,
				true);
		editValidityIntervalButton.setLinkButton();
		editValidityIntervalButton.addKActionListener(this);
		((PComponent) editValidityIntervalButton).setBounds(597, 216, 191, 49);
		editValidityIntervalButton.setWordwrap(true);

		okButton = new KPushButton(((KApplication) view)
				.getLocalizedProperty("Button.OK"), false, true);
		okButton.addKActionListener(this);
		((PComponent) okButton).setBounds(597, 270, 191, 49);

		// Create the panel and add all components to it.
		mainPanel = new KPanel(null, "WTimer - TimerValidities");
		((PComponent) mainPanel).add(selectionList);
		((PComponent) mainPanel).add(backButton);
		((PComponent) mainPanel).add(editValidityIntervalButton);
		((PComponent) mainPanel).add(okButton);

		// Nothing is highlighted yet, so disable the edit button.
		highlightChanged(null, -1);

		// One name per special day interval; row i of the list always shows interval i, so the OK
		// handler can write validity[i] back by position.
		intervalNames = new String[INTERVAL_NUMBER];
		for (int i = 0; i < intervalNames.length; i++) {
			// Keys are built from the index, e.g. index 3 reads "NAMES.$SPECIAL_DAY3"; a missing
			// entry falls back to DEFAULT_KEY and then DEFAULT_VALUE.
			intervalNames[i] = ((KApplication) view)
					.getLocalizedConfigProperty("NAMES.$SPECIAL_DAY" + i,
							DEFAULT_KEY, DEFAULT_VALUE);
		}

		// These codes match the values tested in setTimerValidities: 1 inside, 2 outside, 0 not
		// related.
		inside = new Byte((byte) 1);
		outside = new Byte((byte) 2);
		notRelated = new Byte((byte) 0);
	}

	/**
	 * Method to retrieve the panel, which is the main GUI of the panel component
	 * 
	 * @return the UI panel object
	 */
	public KPanel getUI() {
		return mainPanel;
	}

	/**
	 * Method to retrieve the user-friendly name of the panel.
	 * 
	 * @return panel header
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * Method to cleanup all used references and components.
	 */
	public void dispose() {
		// Detaches the list listener first so no event reaches this object after its fields are
		// cleared.
		selectionList.setKListActionListener(null);
		view = null;
		mainPanel = null;
		selectionList = null;
		backButton = null;
		editValidityIntervalButton = null;
		okButton = null;
	}

	/**
	 * <p>
	 * This method will be invoked every time the button was pressed.
	 * </p>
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
	 * <p>
	 * This method will be invoked every time the button was pressed long.
	 * </p>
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
	 * <p>
	 * This method will be invoked every time the button was pressed long and
	 * then released.
	 * </p>
	 * <p>
	 * Process the short release event this time.
	 * </p>
	 * 
	 * @param action
	 *            generated action
	 */
	public void releasedLong(KAction action) {
		// A long release is treated exactly like a short one.
		releasedShort(action);
	}

	/**
	 * This method will be invoked every time the button was just released.
	 * 
	 * @param action
	 *            the event generated action
	 */
	public void releasedShort(KAction action) {
		Object button = action.getSource();
		if (button == backButton) {
			view.backPerformed(this);
		} else if (button == editValidityIntervalButton) {
			// The edit button is disabled while no row is highlighted, so row is expected to be a
			// valid index here.
			int row = selectionList.getHighlightedRow();
			Object[] rowData = selectionList.getRow(row);
			view.editValidityInterval(row, (String) rowData[0]);
		} else if (button == okButton) {
			// Column 1 of every row holds a Byte relation code, as added in setTimerValidities;
			// the array has one entry per list row.
			int rows = selectionList.size();
			byte[] validity = new byte[rows];
			for (int i = 0; i < rows; i++) {
				Object[] rowData = selectionList.getRow(i);
				validity[i] = ((Byte) rowData[1]).byteValue();
			}
			// Order matters: the relations are stored before editProgram and before leaving the
			// panel.
			view.setTimerValidity(validity);
			view.editProgram(-2, null);
			view.backPerformed(this);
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
		// -1 means no row highlighted; init() passes it to start with the edit button disabled.
		editValidityIntervalButton
				.setEnabled(highlightedRow != -1);
	}

	/**
	 * Process event: the selection in the list changing.
	 * <p>
	 * In this implementation does nothing.
	 * </p>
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
	}

	/**
	 * Set names of the validity intervals and states.
	 * 
	 * @param wTimer
	 *            to take the set of the special intervals from
	 */
	public void setTimerValidities(WAlarmTime wTimer) {
		// Clears old rows so repeated calls do not append a second set of intervals.
		selectionList.removeAllData();
		// The array must hold at least INTERVAL_NUMBER entries; any value other than 1 or 2 is
		// shown as not related.
		byte[] data = wTimer.getValidityRelations();
		Byte relation;
		for (int i = 0; i < INTERVAL_NUMBER; i++) {
			if (data[i] == 1) {
				relation = inside;
			} else if (data[i] == 2) {
				relation = outside;
			} else {
				relation = notRelated;
			}
			selectionList.addRow(new Object[] { intervalNames[i], relation });
		}
		// Highlighting row 0 enables the edit button through highlightChanged.
		selectionList.setHighlightedRow(0);
	}
}
