package com.zennotec.cp.app.wtimer.impl;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.wtimer.impl.gui.ProgramsGUI;
import com.zennotec.cp.app.wtimer.impl.gui.TimerPropertiesGUI;
import com.zennotec.cp.app.wtimer.impl.gui.TimerValiditiesGUI;
import com.zennotec.cp.app.wtimer.impl.gui.TriggerTimeGUI;
import com.zennotec.cp.app.wtimer.impl.gui.ValidityGUI;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.PComponent;

/**
 * Full screen view of the Timer application.
 * Switches between the programs, trigger time, timer validities,
 * timer properties and validity panels.
 */
public class WTFullScreenView extends KFullScreenApplication {

    /**
     * width of the single panels
     */
    public static final int PANEL_WIDTH = 788;

    /**
     * Height of the single panels
     */
    public static final int PANEL_HEIGHT = 319;

    /**
     * Button width.
     */
    public static final int BUTTON_WIDTH = 191;

    /**
     * Button height.
     */
    public static final int BUTTON_HEIGHT= 49;

    /**
     * Button x position.
     */
    public static final int BUTTON_X = 597;

    /**
     * Button y position of third Button.
     */
    public static final int BUTTON_Y3 = 270;

    /**
     * Button y position of second Button.
     */
    public static final int BUTTON_Y2 = 216;

    /**
     * Button y position of first Button.
     */
    public static final int BUTTON_Y1 = 162;

    /**
     * Value to identify the currently edited program. If the user enters the timer from the TimerPropertiesGUI.
     */
    public static final int CURRENT_PROGRAM = -2;

    /**
     * Actions class of this application.
     */
    private WTActions actions;

    /**
     * Page Title of this application.
     */
    private KPageTitle pageTitle;

    /**
     * Programs View of this application.
     */
    private ProgramsGUI programsGUI;

    /**
     * Trigger View of this application.
     */
    private TriggerTimeGUI triggerTimeGUI;

    /**
     * Timer Validities View of this application.
     */
    private TimerValiditiesGUI timerValiditiesGUI;

    /**
     * Timer Properties View of this application.
     */
    private TimerPropertiesGUI timerPropertiesGUI;

    /**
     * Validity View of this application.
     */
    private ValidityGUI validityGUI;

    /**
     * Application Panel of this application.
     */
    private KPanel applicationPanel;

    /**
     * Name of the application.
     */
    private String name;

    /**
     * Constructor of WTimer.
     *
     * @param actions the Actions of this application.
     *
     */
    public WTFullScreenView(final WTActions actions) {
        // The string passed to the superclass is kept exactly as written; the page title does not
        // come from it but from getName(), which loads the localized "TITLE" property.
        super("CP-TPRG");
        this.actions = actions;
        // The name starts as null so that getName() reads the localized title on first use and
        // keeps it afterwards.
        this.name = null;
    }

    /**
     * Sets the Programs in the ProgramsGUI.
     *
     * @param programs an array of programs to be displayed.
     */
    public void setPrograms(final WProgram[] programs) {
        // Pass the call forward
        this.programsGUI.setPrograms(programs);
    }

    /**
     * Updates the row which is selected, in the Programs list.
     *
     * @param program new looks of the program row
     */
    public void updateSelectedProgram(final WProgram program) {
        // The row to update is the one that actions reports as selected, so the program must match
        // that index; otherwise a different row is overwritten.
        this.programsGUI.updateProgram(program, actions.getSelectedProgramIndex());
    }

    /**
     * Updates the displayed checkboxes in the programs view.
     *
     * @param program new looks of the program row
     * @param programIndex index of the selected program
     */
    public void updateProgramCheckboxes(final WProgram program, final int programIndex) {
        // This updates the list row and also refreshes the trigger time list from the same
        // program, so both panels show the same alarm times.
        this.programsGUI.updateProgram(program, programIndex);
        // The program must not be null, because its alarmTimes field is read directly.
        this.setAlarmTimes(program.alarmTimes);
    }

    /**
     * Sets the passed absolute TriggerTim times, in the TriggerTimeGUI.
     *
     * @param alarmTimes an array of alarmtimes to be handled.
     */
    public void setAlarmTimes(final WAlarmTime[] alarmTimes) {
        // Only the trigger time panel is refreshed; the other panels keep their current content.
        this.triggerTimeGUI.setTimes(alarmTimes);
    }

    /**
     * Sets a Timer in the TimerPropertiesGUI.
     *
     * @param   timer alarmtime timer to show
     */
    public void setTimerProperties(final WAlarmTime timer) {
        // This fills the properties panel but does not make it visible; editTimerProperties
        // switches the panels.
        this.timerPropertiesGUI.setTimerProperties(timer);
    }

    /**
     * Adds the validity relation of the passed timer, to the TimerValiditiesGUI.
     *
     * @param timer alarmtime to edit the validity relations
     */
    public void setTimerValidityRelations(final WAlarmTime timer) {
        // This fills the validities panel only; editTimerValidities handles the page title and
        // visibility.
        this.timerValiditiesGUI.setTimerValidities(timer);
    }

    /**
     * Adds a Validity to the ValidityGUI.
     *
     * @param   period the validity period that was added
     */
    public void setValidityInterval(final int[] period) {
        // The period array goes straight to the validity panel; its layout is defined by
        // ValidityGUI.
        this.validityGUI.setValidity(period);
    }

    /**
     * @see com.zennotec.cp.app.appmodel.KApplication#activate()
     */
    public void activate() {
        // nothing to do
    }

    /**
     * @see com.zennotec.cp.app.appmodel.KApplication#deactivate()
     */
    public void deactivate() {
        // nothing to do
    }

    /**
     * @see com.zennotec.cp.app.appmodel.KApplication#init()
     */
    public void init() {
        // get an array of the days names, in correct order
        // begin with starting day on index 0
        final int firstDay = DateUtils.getStartingDayOfWeek();
        // The seven day names are rotated so that index 0 is the locale's first day of the week.
        // For example, with firstDay 2 the order is days 2..7 followed by day 1.
        final String[] dayNames = new String[7];
        int day = firstDay;
        for (int i = 0; i < dayNames.length; i++) {
            // Each name is the localized weekday short form, upper-cased.
            dayNames[i] = DateUtils.localizeDayOfweek(day, 2).toUpperCase();
            // Day numbers run from 1 to 7, so day 7 wraps back to 1.
            day = (day == 7) ? 1 : day + 1;
        }
        // create the subviews
        this.programsGUI = new ProgramsGUI(this);
        // The trigger and properties panels receive the same firstDay and dayNames, so both show
        // the weekdays in the same order.
        this.triggerTimeGUI = new TriggerTimeGUI(this, firstDay, dayNames);
        this.timerValiditiesGUI = new TimerValiditiesGUI(this);
        this.timerPropertiesGUI = new TimerPropertiesGUI(this, firstDay, dayNames);
        this.validityGUI = new ValidityGUI(this);

        // page title
        this.pageTitle = new KPageTitle(this.getName());

        // set the subviews to correct positions
        final int titleHeight = this.pageTitle.getHeight();
        // All five panels share the same bounds directly below the title, and only one is visible
        // at a time. The programs panel is the one shown first.
        final KPanel programsGUIPanel = this.programsGUI.getUI();
        programsGUIPanel.setBounds(0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT);
        final KPanel triggerTimeGUIPanel = this.triggerTimeGUI.getUI();
        triggerTimeGUIPanel.setBounds(0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT);
        triggerTimeGUIPanel.setVisible(false);
        final KPanel timerValiditiesGUIPanel = this.timerValiditiesGUI.getUI();
        timerValiditiesGUIPanel.setBounds(0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT);
        timerValiditiesGUIPanel.setVisible(false);
        final KPanel timerPropertiesGUIPanel = this.timerPropertiesGUI.getUI();
        timerPropertiesGUIPanel.setBounds(0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT);
        timerPropertiesGUIPanel.setVisible(false);
        final KPanel validityGUIPanel = this.validityGUI.getUI();
        validityGUIPanel.setBounds(0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT);
        validityGUIPanel.setVisible(false);

        // create the application panel and add the page title and the sub panels to it
        this.applicationPanel = new KPanel(null, "WTimer - FullScreenView");

        // The title is added first, and then the panels in the order in which they are created.
        this.applicationPanel.add(pageTitle);
        this.applicationPanel.add(programsGUIPanel);
        this.applicationPanel.add(triggerTimeGUIPanel);
        this.applicationPanel.add(timerValiditiesGUIPanel);
        this.applicationPanel.add(timerPropertiesGUIPanel);
        this.applicationPanel.add(validityGUIPanel);

        // notify actions that this is the current view
        this.actions.setFullScreenView(this);
    }

    /**
     * @see com.zennotec.cp.app.appmodel.KApplication#dispose()
     */
    public void dispose() {
        // The superclass is disposed first. After that every subview is released and this view is
        // unregistered from actions, so actions stops calling back into it.
        super.dispose();
        // dispose the gui and actions which the view knows.
        this.programsGUI.dispose();
        this.programsGUI = null;
        this.triggerTimeGUI.dispose();
        this.triggerTimeGUI = null;
        this.timerValiditiesGUI.dispose();
        this.timerValiditiesGUI = null;
        this.timerPropertiesGUI.dispose();
        this.timerPropertiesGUI = null;
        this.validityGUI.dispose();
        this.validityGUI = null;
        this.applicationPanel.dispose();
        this.applicationPanel = null;
        this.name = null;
        // This must run before actions is set to null below, otherwise the unregister call would
        // fail.
        this.actions.setFullScreenView(null);
        this.actions = null;
    }

    /**
     * @see com.zennotec.cp.app.appmodel.KApplication#getUI()
     */
    public PComponent getUI() {
        // This returns null until init() has run, and again after dispose().
        return this.applicationPanel;
    }

    /**
     * @see com.zennotec.cp.app.appmodel.KApplication#getName()
     */
    public String getName() {
        // The localized title is looked up once and then cached. dispose() resets it to null.
        if (this.name == null) {
            this.name = this.getLocalizedProperty("TITLE");
        }
        return this.name;
    }

    /**
     * @see com.zennotec.cp.app.appmodel.KApplication#getState()
     */
    @Override
    public StateNode getState() {
        // The state tree is not available from this view, and any call to this method fails.
        throw new RuntimeException("State tree must be get from the ApplicationWrapper!");
    }

    /**
     * @see com.zennotec.cp.sys.config.DataPointListener#handleRequest(int, Object)
     */
    public void handleRequest(final int dpID, final Object value) {
    }

    /**
     * The user has acticiated or deactivated a program.
     *
     * @param programIndex the index of the program
     * @param isActive the checkbox state
     */
    public void setProgramActive(final int programIndex, final boolean isActive) {
        this.actions.setProgramActive(programIndex, isActive);
    }

    /**
     * A program has to be edited.
     * This method hides the current view and shows the next view.
     *
     * @param programIndex the index of the program
     * @param programName the name to append to the page title.
     */
    public void editProgram(final int programIndex, final String programName) {
        // CURRENT_PROGRAM comes from the properties OK path. It re-edits the program already
        // selected in actions, without changing the title or the panel visibility, because
        // backPerformed then returns to the trigger panel.
        if (programIndex == CURRENT_PROGRAM) {
            // The highlight in the trigger list is kept so that the edited timer stays selected
            // after returning.
            this.triggerTimeGUI.keepHighlighted();
            // edit the current program instead of an specific program
            this.actions.editProgram(this.actions.getSelectedProgramIndex());
        } else {
            // actions is told the program index first, and only then does the trigger panel become
            // visible.
            this.actions.editProgram(programIndex);
            // Each forward step appends one title segment. backPerformed removes exactly one, so
            // the two must stay paired.
            this.pageTitle.appendTitle(programName);
            this.programsGUI.getUI().setVisible(false);
            this.triggerTimeGUI.getUI().setVisible(true);
        }
    }

    /**
     * The user has acticiated or deactivated a TriggerTime.
     *
     * @param timerIndex the index of the TriggerTime
     * @param isActive the checkbox state
     */
    public void setAlarmTimeActive(final int timerIndex, final boolean isActive) {
        this.actions.setAlarmTimeActive(timerIndex, isActive);
    }

    /**
     * An timer validity has to be edited.
     * This method hides the current view and shows the next view.
     *
     * @param timerIndex the index of the timer timer
     */
    public void editTimerValidities(final int timerIndex) {
        this.actions.editTimerValidities(timerIndex);
        // The title segment comes from the validities panel header and not from a timer name.
        this.pageTitle.appendTitle(this.timerValiditiesGUI.getHeader());
        this.triggerTimeGUI.getUI().setVisible(false);
        this.timerValiditiesGUI.getUI().setVisible(true);
    }

    /**
     * An timer property has to be edited.
     * This method hides the current view and shows the next view.
     *
     * @param timerIndex the index of the timer program
     * @param timerName the name to append to the page title.
     */
    public void editTimerProperties(final int timerIndex, final String timerName) {
        // Actions loads the timer before the panel switch, presumably so the properties are
        // already filled when the panel appears.
        this.actions.editTimerProperties(timerIndex);
        this.pageTitle.appendTitle(timerName);
        this.triggerTimeGUI.getUI().setVisible(false);
        this.timerPropertiesGUI.getUI().setVisible(true);
    }

    /**
     * View gets wanted to go back, hide the current GUI and show the old GUI.
     *
     * @param gui the GUI which wants to go back.
     */
    public void backPerformed(final Object gui) {
        // The GUI is matched by identity. The back navigation mirrors the forward chain: programs,
        // then trigger, then either validities (then validity) or properties. A GUI that is not
        // recognized is ignored.
        if (gui == this.triggerTimeGUI) {
            this.pageTitle.removeLastTitle();
            this.triggerTimeGUI.getUI().setVisible(false);
            this.programsGUI.getUI().setVisible(true);
        } else if (gui == this.timerValiditiesGUI) {
            this.pageTitle.removeLastTitle();
            this.timerValiditiesGUI.getUI().setVisible(false);
            this.triggerTimeGUI.getUI().setVisible(true);
        } else if (gui == this.timerPropertiesGUI) {
            this.pageTitle.removeLastTitle();
            this.timerPropertiesGUI.getUI().setVisible(false);
            this.triggerTimeGUI.getUI().setVisible(true);
        } else if (gui == this.validityGUI) {
            this.pageTitle.removeLastTitle();
            this.validityGUI.getUI().setVisible(false);
            this.timerValiditiesGUI.getUI().setVisible(true);
        }
    }

    /**
     * The user has selected or deselected a validity.
     *
     * @param validity the byte array of validity programs
     */
    public void setTimerValidity(final byte[] validity) {
        this.actions.setTimerValidity(validity);
    }

    /**
     * The user wants to edit an Validity.
     * The index is used to know which Validity program has to be updated
     *
     * @param index the index of the Validity program
     * @param validityName the name to append to the page title.
     */
    public void editValidityInterval(final int index, final String validityName) {
        // The index tells actions which validity program to edit before the validity panel is
        // shown.
        this.actions.editValidityInterval(index);
        this.pageTitle.appendTitle(validityName);
        this.timerValiditiesGUI.getUI().setVisible(false);
        this.validityGUI.getUI().setVisible(true);

    }

    /**
     * The selected Weekdays has to be stored to the TriggerTime program.
     *
     * @param days an array of booleans indicating the selected days to store.
     */
    public void setDaysOfWeekActive(final boolean[] days) {
        this.actions.setDaysOfWeekActive(days);
    }

    /**
     * The actual trigger time of the timer has to be saved.
     *
     * @param time trigger time in the format "HH:MM"
     */
    public void setTriggerTime(final String time) {
        this.actions.setTriggerTime(time);
    }

    /**
     * Everything is entered to the timer, commit the changes to the timer.
     * This method gets called by the TimerPropertiesGUI.
     */
    public void commitTimerPage() {
        // time is set, days are set, put everything to the program.
        this.actions.commitTimerPage();
    }

    /**
     * The before time has to be saved to the timer.
     *
     * @param time time in the format "HH:MM"
     */
    public void setNotBefore(final String time) {
        this.actions.setNotBefore(time);
    }

    /**
     * The after time has to be saved to the timer.
     *
     * @param time time in the format "HH:MM"
     */
    public void setNotAfter(final String time) {
        this.actions.setNotAfter(time);
    }

    /**
     * The selected Validity days has to be saved to the Validity.
     *
     * @param validity an array of integers indicating the selected days to store.
     */
    public void setValidityDays(final int[] validity) {
        this.actions.setValidityDays(validity);
    }

    /**
     * Lock function was changed.
     * lock states if NotBefore and NotAfter time should be used or not.
     *
     * @param isLimited lock state of the timer.
     */
    public void setLimited(final boolean isLimited) {
        this.actions.setLimited(isLimited);
    }

    /**
     * Astro function was changed.
     *
     * @param isAstro astro state of the timer.
     */
    public void setAstro(final boolean isAstro) {
        this.actions.setAstro(isAstro);
    }

}
