package com.zennotec.cp.app.wtimer.impl.gui;

import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.additional.KWeekControl;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.wtimer.impl.Activator;
import com.zennotec.cp.app.wtimer.impl.WAlarmTime;
import com.zennotec.cp.app.wtimer.impl.WTFullScreenView;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;

/**
 * TimerPropertiesGUI class of WTimer.
 *
 * Shows the timer properties.
 * User is able to edit or see
 * the week days when the timer starts, one trigger time and the validity times.
 */

public class TimerPropertiesGUI implements KActionListener, ActionListener {

    /** WeekControl X. */
    private static final int WEEK_CONTROL_X = 0;

    /** WeekControl Y. */
    private static final int WEEK_CONTROL_Y = 0;

    /** SpinButton Y. */
    private static final int SPIN_Y = 189;

    /** SpinButton X (before). */
    private static final int SPIN_BEFORE_X = 263;

    /** SpinButton X (after). */
    private static final int SPIN_AFTER_X = 398;

    /** CheckBox X. */
    private static final int CHECK_X = 263;

    /** Gap between Icon and Text. */
    private static final int ICON_TEXT_GAP = 3;

    /** Infotext X. */
    private static final int INFO_TEXT_X = 300;

    /** CheckBox Y (first). */
    private static final int CHECK_Y1 = 8;

    /** Infotext Y (first). */
    private static final int INFO_TEXT_Y1 = CHECK_Y1 + 30;

    /** CheckBox Y (second). */
    private static final int CHECK_Y2 = CHECK_Y1 + 92;

    /** Infotext Y (second). */
    private static final int INFO_TEXT_Y2 = CHECK_Y2 + 30;

    /** CheckBox width. */
    private static final int CHECK_WIDTH = WTFullScreenView.PANEL_WIDTH - CHECK_X;

    /** Infotext width. */
    private static final int INTO_TEXT_WIDTH = CHECK_WIDTH - 37;

    /** CheckBox height. */
    private static final int CHECK_HIGHT = 32;

    /** Infotext height. */
    private static final int INFO_TEXT_HEIGHT = CHECK_HIGHT + 12;

    /**
     * WTFullScreenView instance.
     */
    private WTFullScreenView view;

    /**
     * Panel of TimerPropertiesGUI.
     */
    private KPanel mainPanel;

    /**
     * WeekWontrol of TimerPropertiesGUI.
     */
    private KWeekControl weekControl;

    /**
     * CheckBox for Astro function.
     */
    private KCheckBox astroCheckBox;

    /**
     * Info Text for Astro Checkbox.
     */
    private KLabel astroInfo;

    /**
     * CheckBox for Lock / Limited (NotBefore, NotAfter).
     */
    private KCheckBox lockCheckBox;

    /**
     * Info Text for Lock Checkbox.
     */
    private KLabel lockInfo;

    /**
     * SpinButton of the TimerPropertiesGUI.
     * used to view and change the time.
     */
    private KSpinButton triggerSpin;

    /**
     * SpinButton Before.
     * used to view and change notBefore time.
     */
    private KSpinButton beforeSpin;

    /**
     * SpinButton After.
     * used to view and change notAfter time.
     */
    private KSpinButton afterSpin;

    /**
     * The back button of view.
     *
     * Will let the user come back to the TriggerTimeGUI
     */
    private KPushButton backButton;

    /**
     * The ok button of view.
     *
     * Will save the TimerProperties.
     */
    private KPushButton okButton;

    /**
     * Array storing the translated names of the days.
     */
    private String[] dayNames;

    /**
     * First day of the week.
     * Used to map between the WeekControl order, which starts with
     * this day, and the day order of the timer.
     */
    private int firstDay;

    /**
     * Constructor.
     * @param view a WTFullScreenView instance
     * @param firstDay first day of the week in the regionalsettings.
     * @param dayNames translated day names
     */
    public TimerPropertiesGUI(final WTFullScreenView view, final int firstDay, final String[] dayNames) {
        this.view = view;
        this.firstDay = firstDay;
        this.dayNames = dayNames;

        this.init();
    }

    /**
     * Initializes GUI.
     */
    private void init() {
        // create weekcontrol
        this.weekControl = new KWeekControl();
        this.weekControl.setLocation(WEEK_CONTROL_X, WEEK_CONTROL_Y);
        this.weekControl.setDayNames(this.dayNames);

        // create buttons for time setting
        this.triggerSpin = new KSpinButton(3, 2, (byte) 0, true);
        this.triggerSpin.setLocation(TimerPropertiesGUI.WEEK_CONTROL_X, SPIN_Y);
        ((KLabel) this.triggerSpin.getHeadline()).setText(view.getLocalizedProperty("SpinButton.Trigger.Time"));

        this.beforeSpin = new KSpinButton(2, 2, (byte) 0, true);
        this.beforeSpin.setLocation(SPIN_BEFORE_X, SPIN_Y);
        ((KLabel) this.beforeSpin.getHeadline()).setText(view.getLocalizedProperty("SpinButton.NotBefore"));

        this.afterSpin = new KSpinButton(2, 2, (byte) 0, true);
        this.afterSpin.setLocation(SPIN_AFTER_X, SPIN_Y);
        ((KLabel) this.afterSpin.getHeadline()).setText(view.getLocalizedProperty("SpinButton.NotAfter"));

        // create the others
        this.astroCheckBox = new KCheckBox();
        this.astroCheckBox.setText(view.getLocalizedProperty("CheckBox.Astro"));
        this.astroCheckBox.setBounds(CHECK_X, CHECK_Y1, CHECK_WIDTH, CHECK_HIGHT);
        this.astroCheckBox.setTextIconGap(ICON_TEXT_GAP);
        this.astroInfo = new KLabel(view.getLocalizedProperty("Info.Astro"), null, 2);
        this.astroInfo.setBounds(INFO_TEXT_X, INFO_TEXT_Y1, INTO_TEXT_WIDTH, INFO_TEXT_HEIGHT);
        this.astroInfo.setWordwrap(true);
        this.astroInfo.setVerticalAlignment(1);

        this.lockCheckBox = new KCheckBox();
        this.lockCheckBox.setText(view.getLocalizedProperty("CheckBox.Lock"));
        this.lockCheckBox.setBounds(CHECK_X, CHECK_Y2, CHECK_WIDTH, CHECK_HIGHT);
        this.lockCheckBox.setTextIconGap(ICON_TEXT_GAP);
        this.lockCheckBox.addActionListener(this);
        this.lockInfo = new KLabel(view.getLocalizedProperty("Info.Lock"), null, 2);
        this.lockInfo.setBounds(INFO_TEXT_X, INFO_TEXT_Y2, INTO_TEXT_WIDTH, INFO_TEXT_HEIGHT);
        this.lockInfo.setWordwrap(true);
        this.lockInfo.setVerticalAlignment(1);

        this.backButton = new KPushButton(view.getLocalizedProperty("Button.Back"), false, true);
        this.backButton.setBounds(WTFullScreenView.BUTTON_X, WTFullScreenView.BUTTON_Y2, WTFullScreenView.BUTTON_WIDTH, WTFullScreenView.BUTTON_HEIGHT);
        this.backButton.addKActionListener(this);
        this.okButton = new KPushButton(view.getLocalizedProperty("Button.OK"), false, true);
        this.okButton.setBounds(WTFullScreenView.BUTTON_X, WTFullScreenView.BUTTON_Y3, WTFullScreenView.BUTTON_WIDTH, WTFullScreenView.BUTTON_HEIGHT);
        this.okButton.addKActionListener(this);

        // main panel
        this.mainPanel = new KPanel(null, "WTimer - Timer Properties");
        this.mainPanel.add(this.weekControl);
        this.mainPanel.add(this.triggerSpin);
        this.mainPanel.add(this.beforeSpin);
        this.mainPanel.add(this.afterSpin);
        this.mainPanel.add(this.astroCheckBox);
        this.mainPanel.add(this.astroInfo);
        this.mainPanel.add(this.lockCheckBox);
        this.mainPanel.add(this.lockInfo);
        this.mainPanel.add(this.backButton);
        this.mainPanel.add(this.okButton);
    }

    /**
     * Returns the mainPanel of this GUI.
     *
     * @return mainPanel of this GUI.
     */
    public KPanel getUI() {
        return this.mainPanel;
    }

    /**
     * Disposes the TimerPropertiesGUI instance.
     *
     * Frees all the instances and resources.
     */
    public void dispose() {
        this.lockCheckBox.removeActionListener(this);
        this.view = null;
        this.mainPanel = null;
        this.weekControl = null;
        this.triggerSpin = null;
        this.beforeSpin = null;
        this.afterSpin = null;
        this.astroCheckBox = null;
        this.astroInfo = null;
        this.lockCheckBox = null;
        this.lockInfo = null;
        this.backButton = null;
        this.okButton = null;
    }

    /**
     * Action was Called.
     *
     * @param action  Rising Edge
     */
    public void risingEdge(final KAction action) {
    }

    /**
     * Action was Called.
     *
     * @param action  Long Press
     */
    public void longPress(final KAction action) {

    }

    /**
     * Action was called.
     *
     * @param action Long Press
     */
    public void releasedLong(final KAction action) {
        this.releasedShort(action);
    }

    /**
     * Action was called.
     * Nearly an Alias for ReleasedLong.
     *
     * @param action  Long Press
     */
    public void releasedShort(final KAction action) {
        // check if ok or back was pressed
        final Object button = action.getSource();
        // Only OK stores values. The back call at the end runs for both OK and back.
        if (button == this.okButton) {
            // first collect the marked days from the week control
            final boolean[] days = this.weekControl.getMarkedDays();
            // create boolean array of days in timer order
            final boolean[] active = new boolean[days.length];
            // The WeekControl index 0 is firstDay, and the timer index 0 is day 1. For example,
            // with firstDay 2, days[0] goes to active[1] and days[6] goes to active[0].
            int day = firstDay - 1;
            for (int i = 0; i < days.length; i++) {
                active[day] = days[i];
                // dayNames.length is 7, so the timer index wraps from 6 to 0.
                day = (day == dayNames.length-1) ? 0 : day + 1;
            }
            // Days, trigger time and the limits are handed over before the commit; commitTimerPage
            // writes them all together.
            this.view.setDaysOfWeekActive(active);

            // Now collect the time in the format "HH:MM"
            this.view.setTriggerTime(this.triggerSpin.getTime());
            this.view.setNotBefore(this.beforeSpin.getTime());
            this.view.setNotAfter(this.afterSpin.getTime());

            // switch to the program view
            this.view.editProgram(WTFullScreenView.CURRENT_PROGRAM, null);

            // set Astro and Limited
            this.view.setAstro(this.astroCheckBox.isSelected());
            // Astro and limited are set after editProgram but before the commit, so they are
            // included in it.
            this.view.setLimited(this.lockCheckBox.isSelected());

            // Last, but not least commit everything
            this.view.commitTimerPage();
        }
        // call for ok AND back button
        this.view.backPerformed(this);
    }

    /**
     * lock state changed.
     *
     * @param   event   ActionEvent
     */
    public void actionPerformed(final ActionEvent event) {
        // The limit spinners are editable only while the lock box is checked.
        final boolean isEnabled = this.lockCheckBox.isSelected();
        this.beforeSpin.setEnabled(isEnabled);
        this.afterSpin.setEnabled(isEnabled);
    }


    /**
     * Sets the timer properties in GUI.
     *
     * @param timer the inforamtions wanted to be in the GUI.
     */
    public void setTimerProperties(final WAlarmTime timer) {
        // FIRST: days
        // the passed array is in timer order, the WeekControl starts with
        // the first day of the week. So transform.
        final boolean[] active = timer.getDaysOfWeek();
        // This is the reverse of the mapping in releasedShort: timer order is rotated into
        // WeekControl order, starting at firstDay.
        final boolean[] days = new boolean[active.length];
        int day = firstDay - 1;
        for (int i = 0; i < days.length; i++) {
            days[i] = active[day];
            day = (day == dayNames.length - 1) ? 0 : day + 1;
        }
        this.weekControl.setMarkedDays(days);

        // NEXT: timer program
        setSpinTime(this.triggerSpin, timer.getTriggerTime());
        // Each time must be in "HH:MM" form. A missing colon or a non-number part makes this
        // throw.
        setSpinTime(this.beforeSpin, timer.getNotBefore());
        setSpinTime(this.afterSpin, timer.getNotAfter());
        this.astroCheckBox.setSelected(timer.isAstro());
        this.lockCheckBox.setSelected(timer.isLimited());

        // set enabled state of the whole program
        // astro and lock are only usable if an astro limit is available
        final boolean hasAstroLimit = Activator.hasAstroLimit();
        // Without an astro limit, the astro and lock controls and both limit spinners are
        // disabled, even if the timer has them set.
        this.astroCheckBox.setEnabled(hasAstroLimit);
        this.astroInfo.setEnabled(hasAstroLimit);
        this.lockCheckBox.setEnabled(hasAstroLimit);
        this.lockInfo.setEnabled(hasAstroLimit);
        this.beforeSpin.setEnabled(hasAstroLimit && this.lockCheckBox.isSelected());
        this.afterSpin.setEnabled(hasAstroLimit && this.lockCheckBox.isSelected());
    }

    /**
     * Sets the selected values in the buttons.
     *
     * @param spin the buttons where the data should be put in
     * @param time time in the format "HH:MM".
     */
    private static void setSpinTime(final KSpinButton spin, final String time) {
        // indexOf returns -1 when there is no colon, and then substring(0, -1) throws.
        final int index = time.indexOf(':');
        final int left = Integer.parseInt(time.substring(0, index));
        // Everything after the first colon is parsed as the right-hand number.
        final int right = Integer.parseInt(time.substring(index + 1));
        spin.setLeft(left);
        spin.setRight(right);
    }

}
