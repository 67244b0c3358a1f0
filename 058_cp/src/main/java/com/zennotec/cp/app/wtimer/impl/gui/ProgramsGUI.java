package com.zennotec.cp.app.wtimer.impl.gui;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.wtimer.impl.WProgram;
import com.zennotec.cp.app.wtimer.impl.WTFullScreenView;

/**
 * Programs GUI class of WTimer.
 * This GUI shows the configured Programs in a SelectionList.
 * The button opens and shows the selected timed program.
 * An checkbox is used to enable and disable the timed program.
 */

public class ProgramsGUI implements KActionListener, KListActionListener {

    /**
     * Default Key for string localization.
     */
    private static final String DEFAULT_KEY = "Default.Program.Name";

    /**
     * Default Value for string localization.
     */
    private static final String DEFAULT_VALUE = "<Text>";

    /**
     * WTFullScreenView instance.
     */
    private WTFullScreenView view;

    /**
     * The main panel.
     */
    private KPanel mainPanel;

    /**
     * SelectionList of programs in WTimer.
     */
    private KSelectionList selectionList;

    /**
     * Button to open and edit the selected timed program.
     */
    private KPushButton button;


    /**
     * Constructor.
     *
     * @param view a WTFullScreenView instance
     */
    public ProgramsGUI(final WTFullScreenView view) {
        // The view must be assigned before init(), because init reads its localized strings.
        this.view = view;
        this.init();
    }

    /**
     * Initializes GUI.
     */
    private void init() {
        // create SelectionList and Button for the Programs panel
        this.selectionList = new KSelectionList(39);
        this.selectionList.setKListActionListener(this);
        this.selectionList.setHeaders(new String[] {
                view.getLocalizedProperty("List.Program.Header.Name"),
                view.getLocalizedProperty("List.Program.Header.Active") });
        this.button = new KPushButton(view.getLocalizedProperty("Button.Edit.Program"), false, true);
        this.button.setLinkButton();
        this.button.addKActionListener(this);
        this.button.setBounds(WTFullScreenView.BUTTON_X, WTFullScreenView.BUTTON_Y3, WTFullScreenView.BUTTON_WIDTH, WTFullScreenView.BUTTON_HEIGHT);
        this.button.setWordwrap(true);

        this.mainPanel = new KPanel(null, "WTimer - Programs");
        this.mainPanel.add(this.selectionList);
        this.mainPanel.add(this.button);

        // No row is highlighted at the start, so the edit button begins disabled.
        this.highlightChanged(null, -1);
    }

    /**
     * Returns the panel of this GUI.
     *
     * @return panel of this GUI.
     */
    public KPanel getUI() {
        return this.mainPanel;
    }

    /**
     * Disposes the ProgramsGUI instance.
     *
     * Frees all the instances and resources.
     */
    public void dispose() {
        // The listener is detached first, so later list events do not reach a view that is already
        // null.
        this.selectionList.setKListActionListener(null);
        this.view = null;
        this.mainPanel = null;
        this.selectionList = null;
        this.button = null;
    }

    /**
     * RisingEdge was Called.
     *
     * @param action  Rising Edge
     */
    public void risingEdge(final KAction action) {
    }

    /**
     * LongPress was Called.
     *
     * @param action  Long Press
     */
    public void longPress(final KAction action) {
    }

    /**
     * ReleasedLong was called.
     *
     * @param action  Long Press
     */
    public void releasedLong(final KAction action) {
        this.releasedShort(action);
    }

    /**
     * ReleasedShort was called.
     * Nearly an Alias for ReleasedLong.
     *
     * @param action  Long Press
     */
    public void releasedShort(final KAction action) {
        // state has changed, call edit program with the selected program
        final int row = this.selectionList.getHighlightedRow();
        // This only runs when the button is enabled, which means a row is highlighted, so row is
        // not -1 here.
        final Object[] data = this.selectionList.getRow(row);
        // Column 0 holds the localized program name, which becomes the page title segment.
        this.view.editProgram(row, (String) data[0]);
    }

    /**
     * Highlight of the SelectionList (current selected row) has changed.
     * Update the state of the button, it gets disabled if no row is selected.
     *
     * @param source the SelectionList which was changed
     * @param row the new index of the selected row
     */
    public void highlightChanged(final KSelectionList source, final int row) {
        // A row of -1 means no highlight, and then editing is disabled.
        this.button.setEnabled(row != -1);
    }

    /**
     * A checkbox was checked or unchecked.
     *
     * @param source the SelectionList which was altered
     * @param row the row where the checkbox belongs to
     * @param column the column where the checkbox belongs to
     * @param newState the new checkbox state
     */
    public void selectionChanged(final KSelectionList source, final int row, final int column, final boolean newState) {
        // the checkbox now returns its current value, pass it forward
        view.setProgramActive(row, newState);
    }

    /**
     * Sets the given programs in the SelectionList.
     *
     * @param programs array of all the programs, which have to be set.
     */
    public void setPrograms(final WProgram[] programs) {
        // store current highlight
        int row = this.selectionList.getHighlightedRow();

        // The highlight is read before the rows are cleared, so it can be restored afterwards.
        this.selectionList.removeAllData();

        // When programs is null, the list is left empty and no highlight is set.
        if (programs != null) {
            // add new programs
            for (int i = 0; i < programs.length; i++) {
                // Each program is shown under its localized name, with DEFAULT_VALUE used when no
                // entry exists.
                final String id = programs[i].getNameId();

                final Object[] data = {
                        view.getLocalizedConfigProperty(id, DEFAULT_KEY, DEFAULT_VALUE),
                        programs[i].isActive() ? Boolean.TRUE : Boolean.FALSE };
                this.selectionList.addRow(data);
            }

            // restore or default highlight
            row = (row >= 0 && row < programs.length) ? row : 0;
            // The earlier row is kept if it is still in range, otherwise row 0 is used. With an
            // empty array this becomes 0 even though there are no rows.
            this.selectionList.setHighlightedRow(row);
        }
    }

    /**
     * Updates a single row in Programs SelectionList.
     *
     * @param program the new program instance
     * @param row the index of the row that has to be updated.
     */
    public void updateProgram(final WProgram program, final int row) {
        // update name and checkbox state
        final String id = program.getNameId();
        // Unlike setPrograms, the name id itself is used here as the fallback text.
        final Object[] data = {
                view.getLocalizedConfigProperty(id, id),
                program.isActive() ? Boolean.TRUE : Boolean.FALSE };
        this.selectionList.updateRow(data, row);
    }

}
