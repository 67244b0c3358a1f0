/*
 * Edits one WAlarmTime in a modal-style dialog: seven weekday toggle buttons, trigger, not-before
 * and not-after times on spin buttons, and astro and lock check boxes. initContentUI builds the
 * content panel and hands it to initCustomContentUI, which creates and lays out every control.
 * show(alarmTime) must run before editing; it loads the alarm's values into the controls and into
 * the daysOfWeek array, which the button handlers then update. A right push on the dialog runs
 * updateTriggerTime, which writes the values back through parent.application in a long job, saves,
 * refreshes the parent and hides the dialog. hideDialog clears the edited alarm, and release drops
 * all control references.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.dialogs.BaseDialog;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.wtimer.WAlarmTime;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QLine;

/**
 * <i>TriggerTime</i> dialog.
 */
public class TriggerTimeDialog extends CustomBaseDialog implements KActionListener {

	/**
	 * Dialog sizes for the two screen variants, chosen by getDialogSize through KUtils.is9Inch.
	 */
	private static final QSizeF DIALOG_SIZE_9 = new QSizeF(630, 364); // W, H
	private static final QSizeF DIALOG_SIZE_12 = new QSizeF(792, 493);

	/**
	 * Day button height, also used as the length of the vertical separator lines between the
	 * buttons.
	 */
	private static final int DAY_BUTTON_HEIGHT_9 = 46;

	private static final int DAY_BUTTON_HEIGHT_12 = 65;

	private static final int DAY_BUTTON_BASELINE_9 = 17;

	private static final int DAY_BUTTON_BASELINE_12 = 24;

	/**
	 * Height of the check box row at the bottom of the content area; the spin button row is
	 * stacked directly above it.
	 */
	private static final int CHECKBOX_HEIGHT_9 = 72;

	private static final int CHECKBOX_HEIGHT_12 = 89;

	public static final KInsets LABEL_CHECKBOX_INSETS_9 = new KInsets(0, 0, 26, 12);

	public static final KInsets LABEL_CHECKBOX_INSETS_12 = new KInsets(0, 0, 28, 15);

	public static final int LABEL_CHECKBOX_BASELINE_9 = 29;

	public static final int LABEL_CHECKBOX_BASELINE_12 = 35;

	private WTimerMainPanel parent;
	private KPushButton[] dayButtons;
	private KSpinButton triggerTime;
	private KLabeledComponent triggerTimeLabeled;
	private KSpinButton notBeforeTime;
	private KLabeledComponent notBeforeTimeLabeled;
	private KSpinButton notAfterTime;
	private KLabeledComponent notAfterTimeLabeled;
	private KCheckBox astroCheck; // Astro
	private KCheckBox lockCheck; // Lock

	/**
	 * Alarm being edited: set by show, read by the save job in updateTriggerTime, cleared by
	 * hideDialog.
	 */
	private WAlarmTime alarmTime;
	/**
	 * Day flags indexed by dayButtons position, not by on-screen order, so index 0 is always the
	 * day the localizer was given as 1.
	 */
	private boolean[] daysOfWeek;

	private QColor colorMarked;
	private QColor colorDefault;

	public TriggerTimeDialog(WTimerMainPanel parent) {
		super("WTimer trigger time dialog");

		this.parent = parent;

		// colorDefault must be set before initCustomContentUI runs, because every day button takes
		// its foreground from it.
		this.colorDefault = KSkinManager.getColor("PushButton", "Selection foreground");
		this.colorMarked = KSkinManager.getColor("MonthView", "Highlight Foreground");
		// The dialog listens to itself, so its own footer pushes reach releasedShort with the
		// dialog as source.
		addKActionListener(this);

		initDialog();

		setHeaderTitle(parent.localizer.getLocalizedProperty("List.Timer.Header.StartTime"));
	}

	/**
	 * Expects a non-null alarm whose getDaysOfWeek has at least seven entries and whose time
	 * strings contain a colon.
	 */
	public void show(WAlarmTime alarmTime) {
		this.alarmTime = alarmTime;

		boolean[] active = alarmTime.getDaysOfWeek();

		// A fresh array on each show discards toggles left over from a dialog that was closed
		// without saving.
		daysOfWeek = new boolean[dayButtons.length];
		for (int i = 0; i < daysOfWeek.length; i++) {
			// setMarkedDay both stores the flag and recolors the button, so the display starts in
			// step with the data.
			setMarkedDay(i, active[i]);
		}

		setSpinTime(triggerTime, alarmTime.getTriggerTime());
		setSpinTime(notBeforeTime, alarmTime.getNotBefore());
		setSpinTime(notAfterTime, alarmTime.getNotAfter());

		astroCheck.setChecked(alarmTime.isAstro());
		lockCheck.setChecked(alarmTime.isLimited());

		// astro and lock are only available when system settings exist
		boolean hasAstroLimit = parent.parent.factory.sysSettings != null;
		astroCheck.setEnabled(hasAstroLimit);
		lockCheck.setEnabled(hasAstroLimit);

		// The limit spin buttons are usable only when system settings exist and the lock box is
		// checked.
		boolean enableSpinButton = hasAstroLimit && lockCheck.isChecked();
		notBeforeTimeLabeled.getLabel().setEnabled(enableSpinButton);
		notBeforeTime.setEnabled(enableSpinButton);

		notAfterTimeLabeled.getLabel().setEnabled(enableSpinButton);
		notAfterTime.setEnabled(enableSpinButton);

		showDialog(false);
	}

	@Override
	public void hideDialog() {
		// Clearing the alarm here means the save job must finish its writes before it calls
		// hideDialog.
		alarmTime = null;
		super.hideDialog();
	}

	@Override
	protected void release() {
		// Hides first so the alarm reference is cleared, then releases the base dialog before
		// dropping the control references.
		hideDialog();

		super.release();

		parent = null;
		dayButtons = null;
		triggerTime = null;
		triggerTimeLabeled = null;
		notBeforeTime = null;
		notBeforeTimeLabeled = null;
		notAfterTime = null;
		notAfterTimeLabeled = null;
		astroCheck = null;
		lockCheck = null;
		daysOfWeek = null;
	}

	@Override
	protected QSizeF getDialogSize() {
		return KUtils.is9Inch() ? DIALOG_SIZE_9 : DIALOG_SIZE_12;
	}

	@Override
	protected void initContentUI(KPanel parent) {
		// skin Content Background
		mainAreaPanel = new KControlPanel("Trigger Time Content Area Panel", false);
		// Content height is the dialog height minus the header, the footer and the footer function
		// line.
		mainAreaPanel.setBounds(0, headerPanel.getHeight(), getDialogSize().width(), getDialogSize().height()
				- (HEADER_HEIGHT + getFooterHeight() + FOOTER_FUNCTION_LINE_HEIGHT));
		mainAreaPanel.setBackground(getSkinGradient("Content Background", 1, (int)GUIConstants.getSceneBounds().height()));
		parent.add(mainAreaPanel);

		initCustomContentUI(mainAreaPanel);
	}

	@SuppressWarnings({ "SizeReplaceableByIsEmpty", "UnnecessaryLocalVariable" })
	protected final void initCustomContentUI(final KPanel mainAreaPanel) {
		boolean is9Inch = KUtils.is9Inch();
		int width = (int)mainAreaPanel.getWidth();

		dayButtons = new KPushButton[7];
		// Six 2-pixel separators fit between the seven buttons.
		QLine[] dayButtonSeparators = new QLine[dayButtons.length - 1];

		final int dayButtonHeight = is9Inch ? DAY_BUTTON_HEIGHT_9 : DAY_BUTTON_HEIGHT_12;

		// 7 day buttons stretched over dialog width; separators between them
		int dayButtonWidth, correction;
		if (is9Inch) {
			// 9" version
			dayButtonWidth = width / dayButtons.length - 2;
			correction = 1;
		} else {
			// 12" version
			int availableWidth = width - 2 * dayButtonSeparators.length;
			dayButtonWidth = availableWidth / dayButtons.length;
			correction = availableWidth % dayButtons.length;
		}
		// separatorX carries forward, so each early correction shifts all later separators; for
		// 792 the separators land at 112, 226, 340, 453, 566 and 679.
		for (int i = 0, separatorX = dayButtonWidth; i < dayButtonSeparators.length; i++) {
			if (i < correction) {
				separatorX++;
			}
			dayButtonSeparators[i] = new QLine(separatorX, 0, separatorX, dayButtonHeight);
			separatorX += 2 + dayButtonWidth;
		}
		((KControlPanel)mainAreaPanel).setSeparators(dayButtonSeparators);

		// the actual day buttons
		QFont font = KSkinManager.getFont( "MonthView", "Font" );
		int dayButtonBaseline = is9Inch ? DAY_BUTTON_BASELINE_9 : DAY_BUTTON_BASELINE_12;
		for (int dayIndex = 0; dayIndex < dayButtons.length; dayIndex++) {
			// day numbers passed to the localizer start at 1
			dayButtons[dayIndex] = new KPushButton(DateUtils.localizeDayOfweek(1 + dayIndex, 3), false);
			dayButtons[dayIndex].setBackgroundBrush(null);
			dayButtons[dayIndex].setDisabledBackgroundBrush(null);
			dayButtons[dayIndex].setGraphicsEffect(KUtils.getTextShadowEffect());
			dayButtons[dayIndex].setFont(font);
			dayButtons[dayIndex].setTextBaseline(dayButtonBaseline);
			dayButtons[dayIndex].setForeground(colorDefault);
			dayButtons[dayIndex].setPressedForeground(colorDefault);
			dayButtons[dayIndex].addKActionListener(this);

			mainAreaPanel.add(dayButtons[dayIndex]);
		}

		// first day of week depending on localization
		KPushButton[] buttons = dayButtons;
		// Rotates only the layout order; e.g. a start day of 2 gives firstDay 1, so buttons
		// becomes dayButtons 1 to 6 followed by dayButtons 0.
		int firstDay = DateUtils.getStartingDayOfWeek() - 1; // 1-based day converted to 0-based index
		if (firstDay > 0) {
			buttons = new KPushButton[dayButtons.length];
			System.arraycopy(dayButtons, firstDay, buttons, 0, buttons.length - firstDay);
			System.arraycopy(dayButtons, 0, buttons, buttons.length - firstDay, firstDay);
		}

		// layout day buttons
		int posX = -2;
		for (int separatorIndex = 0; separatorIndex < dayButtonSeparators.length; separatorIndex++) {
			posX += 2;
			int w = dayButtonSeparators[separatorIndex].x1() - posX;
			buttons[separatorIndex].setBounds(posX, 0, w, dayButtonHeight);
			posX += w;
		}
		posX += 2;
		// The last button fills to the panel's right edge; for 792 it spans 681 to 792, width 111.
		buttons[dayButtons.length - 1].setBounds(posX, 0, width - posX, dayButtonHeight);

		int checkboxHeight = is9Inch ? CHECKBOX_HEIGHT_9 : CHECKBOX_HEIGHT_12;
		int checkboxY = (int)mainAreaPanel.getHeight() - checkboxHeight;

		// 'TriggerTime' labeled spin button
		triggerTime = new KSpinButton((byte)0, true);
		triggerTimeLabeled = new KLabeledComponent(triggerTime,
				parent.localizer.getLocalizedProperty("SpinButton.Trigger.Time"), 1);
		mainAreaPanel.add(triggerTimeLabeled);

		// 'NotBefore' labeled spin button
		notBeforeTime = new KSpinButton((byte)0, true);
		notBeforeTimeLabeled = new KLabeledComponent(notBeforeTime,
				parent.localizer.getLocalizedProperty("SpinButton.NotBefore"), 1);
		mainAreaPanel.add(notBeforeTimeLabeled);

		// 'NotAfter' labeled spin button
		notAfterTime = new KSpinButton((byte)0, true);
		notAfterTimeLabeled = new KLabeledComponent(notAfterTime,
				parent.localizer.getLocalizedProperty("SpinButton.NotAfter"), 1);
		mainAreaPanel.add(notAfterTimeLabeled);

		// arrange all left/center/right
		int hgap = is9Inch ? 8 : 10;
		int spinButtonWidth = (int)triggerTime.getWidth();
		// A third of the space left after three spin buttons and two gaps becomes the left offset
		// of the row.
		posX = (width - 3 * spinButtonWidth - 2 * hgap) / 3;
		// The spin button row sits just above the check box row.
		double spinButtonY = checkboxY - triggerTimeLabeled.getHeight();
		triggerTimeLabeled.setPosition(posX, spinButtonY);
		posX += spinButtonWidth + hgap;
		notBeforeTimeLabeled.setPosition(posX, spinButtonY);
		posX += spinButtonWidth + hgap;
		notAfterTimeLabeled.setPosition(posX, spinButtonY);

		KInsets checkboxInsets = is9Inch ? LABEL_CHECKBOX_INSETS_9 : LABEL_CHECKBOX_INSETS_12;
		int checkboxBaseline = is9Inch ? LABEL_CHECKBOX_BASELINE_9 : LABEL_CHECKBOX_BASELINE_12;

		// 'Astro' check box
		astroCheck = new KCheckBox(parent.localizer.getLocalizedProperty("CheckBox.Astro"));
		// The astro box is aligned under the trigger time column.
		astroCheck.setBounds(triggerTimeLabeled.x(), checkboxY, triggerTimeLabeled.getWidth(), checkboxHeight);
		astroCheck.setInsets(checkboxInsets);
		astroCheck.setTextBaseline(checkboxBaseline);
		mainAreaPanel.add(astroCheck);

		// 'Lock' check box
		lockCheck = new KCheckBox(parent.localizer.getLocalizedProperty("CheckBox.Lock"));
		// The lock box is aligned under the not-before column.
		lockCheck.setBounds(notBeforeTimeLabeled.x(), checkboxY, notBeforeTimeLabeled.getWidth(), checkboxHeight);
		lockCheck.setInsets(checkboxInsets);
		lockCheck.setTextBaseline(checkboxBaseline);
		// Only the lock box gets a listener, because its state switches the limit spin buttons;
		// the astro state is read only when saving.
		lockCheck.addKActionListener(this);
		mainAreaPanel.add(lockCheck);
	}

	@Override
	protected void inactivityTimerElapsed() {
		// no inactivity timeout supported
	}

	protected void setOkEnabled(boolean enabled) {
		button2.setEnabled(enabled);
	}

	@Override
	public final void risingEdge(final KAction actionEvent) {
		// On press, the graphics effect of the pressed day button is turned off; releasedShort
		// turns it back on.
		Object eventSource = actionEvent.getSource();
		for (int i = 0; i < dayButtons.length; i++) {
			if (dayButtons[i] == eventSource) {
				KActionPanel.enableGraphicsEffect(dayButtons[i], false);
			}
		}
	}

	@Override
	public final void longPress(KAction actionEvent) {
		// no long press supported
	}

	@Override
	public final void releasedLong(KAction actionEvent) {
		// handled like a short release
		releasedShort(actionEvent);
	}

	@Override
	public final void releasedShort(KAction actionEvent) {
		Object eventSource = actionEvent.getSource();
		int actionType = actionEvent.getActionType();
		// The dialog as source means a footer push: right saves through updateTriggerTime, left
		// closes without saving.
		if (eventSource == this) {
			if (actionType == KAction.ACTION_PUSH_RIGHT) {
				updateTriggerTime();
			} else if (actionType == KAction.ACTION_PUSH_LEFT) {
				hideDialog();
			}
		} else if (eventSource == lockCheck) {
			// Mirrors the enabling done in show, but follows only the check box state.
			boolean enableSpinButton = lockCheck.isChecked();
			notBeforeTimeLabeled.getLabel().setEnabled(enableSpinButton);
			notBeforeTime.setEnabled(enableSpinButton);

			notAfterTimeLabeled.getLabel().setEnabled(enableSpinButton);
			notAfterTime.setEnabled(enableSpinButton);
		} else {
			for (int i = 0; i < dayButtons.length; i++) {
				if (dayButtons[i] == eventSource) {
					KActionPanel.enableGraphicsEffect(dayButtons[i], true);
					// Toggles the flag of the released button by its dayButtons index.
					setMarkedDay(i, !daysOfWeek[i]);
					break;
				}
			}
		}
	}

	/**
	 * Saves the edited trigger time data in a long job and closes the dialog.
	 */
	private void updateTriggerTime() {
		// The job reads the controls and alarmTime when it runs, sets each field, saves once,
		// refreshes the parent's view of the alarm and only then hides, which nulls alarmTime.
		parent.parent.executeLongJob(new InterruptableJob() {
			@Override
			public void run() {
				parent.application.setDaysOfWeekActive(alarmTime, TriggerTimeDialog.this.daysOfWeek);
				parent.application.setTriggerTime(alarmTime, triggerTime.getTime());
				parent.application.setNotBefore(alarmTime, notBeforeTime.getTime());
				parent.application.setNotAfter(alarmTime, notAfterTime.getTime());
				parent.application.setAstro(alarmTime, astroCheck.isChecked());
				parent.application.setLimited(alarmTime, lockCheck.isChecked());
				parent.application.saveAlarmTime(alarmTime);

				parent.updateAlarmTime(alarmTime);

				TriggerTimeDialog.this.hideDialog();
			}

			@Override
			public void interrupt() {
			}
		}, "Set trigger time", this);
	}

	@Override
	protected final int getButtonsCount() {
		// Two footer buttons: button 0 shows only a skin icon, the other shows the OK text.
		return 2;
	}

	/**
	 * Gets the proper button text from resource bundle (none on button0).
	 *
	 * @param buttonNumber   button number (0..n)
	 * @return button text
	 */
	@Override
	protected final String getButtonText(final int buttonNumber) {
		return (buttonNumber == 0) ? null : parent.localizer.getLocalizedProperty("Button.OK");
	}

	/**
	 * Changes the header title of dialog.
	 *
	 * @param title    text for header title
	 */
	final void setHeaderTitle(final String title) {
		// A null title is passed through unchanged.
		headerTitle.setText(title != null ? title.toUpperCase() : title); // toUpperCase if not null
	}

	/**
	 * Gets the button icon from skins, only for button0.
	 *
	 * @param buttonNumber	button number (0..n)
	 * @return a multipart image of button icon
	 */
	@Override
	protected final KMultipartImage getButtonIcon(final int buttonNumber) {
		return (buttonNumber == 0) ? KSkinManager.getImage("11", "102") : null;
	}

	/**
	 * Splits "left:right" at the first colon; e.g. "07:30" sets 7 and 30. A string without a colon
	 * or with non-numeric parts throws.
	 */
	private static void setSpinTime(KSpinButton spin, String time) {
		int index = time.indexOf(':');
		int left = Integer.parseInt(time.substring(0, index));
		int right = Integer.parseInt(time.substring(index + 1));
		spin.setLeft(left);
		spin.setRight(right);
	}

	private void setMarkedDay(int index, boolean isMarked) {
		// Keeps the day flag and the button color in step; marked days use the highlight color.
		daysOfWeek[index] = isMarked;
		QColor color = isMarked ? colorMarked : colorDefault;
		dayButtons[index].setForeground(color);
		dayButtons[index].setPressedForeground(color);
	}
}
