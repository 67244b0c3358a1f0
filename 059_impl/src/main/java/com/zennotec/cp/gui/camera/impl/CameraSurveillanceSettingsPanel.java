/*
 * Shows a checkbox and a push button holding the snapshot interval in seconds, and saves that
 * interval to the CameraSurveillance service in milliseconds. The constructor reads the stored
 * interval, clamps it and fills the widgets. Pressing the button opens a numeric dialog on a
 * worker thread, and the chosen value is written back to the button on the Qt thread.
 * onSaveButtonPressed turns the checkbox state and button text into the stored interval. release()
 * must run last, because it clears the fields the worker thread checks.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.camera.CameraSurveillance;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.dialogs.EditFieldDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.trolltech.qt.core.QCoreApplication;

/**
 * Controls the Settings Tab within the Camera Surveillance Application. The
 * only settings are related to the time between taking snapshots.
 * 
 */
public class CameraSurveillanceSettingsPanel extends KControlPanel implements SaveButtonPressHandler, KActionListener {

	/**
	 * Interval bounds are in seconds, so MAX_INTERVAL is 86400, one day.
	 */
	private static final int MIN_INTERVAL = 10;
	private static final int MAX_INTERVAL = 24 * 3600;
	/**
	 * Shown when no interval is stored, with the checkbox cleared.
	 */
	private static final int DEF_INTERVAL = 60;

	private static final KInsets CHECKBOX_INSETS_9 = new KInsets(0, 12, 3, 12);
	private static final KInsets CHECKBOX_INSETS_12 = new KInsets(0, 15, 5, 15);

	private static final KInsets BUTTON_INSETS_9 = new KInsets(0, 12, 18, 44);
	private static final KInsets BUTTON_INSETS_12 = new KInsets(0, 15, 27, 56);

	private static final KInsets BUTTON_INSETS_9_RTL = new KInsets(BUTTON_INSETS_9.top, BUTTON_INSETS_9.right, BUTTON_INSETS_9.bottom, BUTTON_INSETS_9.left);
	private static final KInsets BUTTON_INSETS_12_RTL = new KInsets(BUTTON_INSETS_12.top, BUTTON_INSETS_12.right, BUTTON_INSETS_12.bottom, BUTTON_INSETS_12.left);

	private CameraSurveillance cameraSurveillance;
	private String okText;

	private KCheckBox checkbox;
	KPushButton button;

	// numeric input dialog for the snapshot interval
	EditFieldDialog dialog;

	/**
	 * Creates the settings panel for the camera surveillance.
	 * 
	 * @param appContext Application context.
	 */
	public CameraSurveillanceSettingsPanel(ApplicationContext appContext) {
		super("camera-surveillance-settings");

		super.setSize(GUIConstants.getCellSize(GUIConstants.getLastCellRow(), 2));
		ApplicationService appService = appContext.getApplicationService();
		ApplicationLocalizer localizer = appService.getLocalizer();
		// The application service must itself be the CameraSurveillance, or this cast throws
		// ClassCastException.
		cameraSurveillance = (CameraSurveillance) appService;

		okText = localizer.getLocalizedProperty("Button.OK");
		boolean isRTL = isRTL();

		button = new KPushButton((String) null, false, true);
		button.setSizeInCells(1, 1);
		button.setHorizontalAlignment(ALIGNMENT_LEFT);
		button.setVerticalAlignment(ALIGNMENT_BOTTOM);

		button.setVerticalArrangement(false);

		KLabeledComponent buttonWithLabel = new KLabeledComponent(button, localizer.getLocalizedProperty("SNAPSHOT_INTERVAL"), 2);
		// The label of the labeled component is the checkbox, so checking it and pressing the
		// button are separate actions.
		checkbox = (KCheckBox) buttonWithLabel.getLabel();

		checkbox.setInsets(KUtils.is9Inch() ? CHECKBOX_INSETS_9 : CHECKBOX_INSETS_12);
		button.setInsets(KUtils.is9Inch() ? (isRTL ? BUTTON_INSETS_9_RTL : BUTTON_INSETS_9) : (isRTL ? BUTTON_INSETS_12_RTL : BUTTON_INSETS_12));
		KMultipartImage icon = KSkinManager.getImage("06", "115"); //$NON-NLS-1$ //$NON-NLS-2$
		button.setAdditionalIcon(icon);
		int iconX = isRTL ? button.getInsets().right : (int) (button.getWidth() - (button.getInsets().right + icon.getWidth()) / 2);
		int iconY = (int) (button.getHeight() - icon.getHeight()) / 2;
		final KPoint point = new KPoint(iconX, iconY);
		button.setAdditionalIconPos(point);
		button.setHighlighted(true);
		add(buttonWithLabel);

		// add listeners
		button.addKActionListener(this);
		checkbox.addKActionListener(this);

		// get the interval
		int value = cameraSurveillance.getSnapshotInterval() / 1000;
		// A stored value of 0 or less means snapshots are disabled, which is what
		// onSaveButtonPressed writes when unchecked.
		if (value <= 0) {
			// no value found, disable the interval
			checkbox.setChecked(false);
			button.setText(String.valueOf(DEF_INTERVAL));
		} else {
			// set the actual (valid) interval
			if (value < MIN_INTERVAL) {
				value = MIN_INTERVAL;
			} else if (value > MAX_INTERVAL) {
				value = MAX_INTERVAL;
			}

			// set the interval
			checkbox.setChecked(true);
			button.setText(String.valueOf(value));
		}
	}

	/**
	 * Hides the dialog first so a waiting worker thread returns, and nulls the fields so that
	 * thread and its Qt callback skip their work; listeners are detached before the parent
	 * release.
	 */
	protected void release() {
		// release the dialog
		if (dialog != null) {
			dialog.hideDialog();
			dialog = null;
		}

		// release the checkbox
		if (checkbox != null) {
			checkbox.removeKActionListener(this);
			checkbox = null;
		}

		// release the button pressed
		if (button != null) {
			button.removeKActionListener(this);
			button = null;
		}

		super.release();
	}

	/**
	 * Handle Save Button for Settings Tab.
	 * 
	 */
	public void onSaveButtonPressed() throws SaveError {
		int interval = 0;

		// check if we should be setting an interval
		if (checkbox.isChecked()) {
			// The button text is always a number, from the constructor or from the dialog
			// callback.
			interval = Integer.parseInt(button.getText());
		}

		// interval is 0 when button not checked
		cameraSurveillance.setSnapshotInterval(interval * 1000);
	}

	public void risingEdge(KAction action) {
		// do nothing
	}

	public void longPress(KAction action) {
		// do nothing
	}

	/**
	 * A long release is handled like a short one.
	 */
	public void releasedLong(KAction action) {
		releasedShort(action);
	}

	public void releasedShort(KAction action) {
		KComponent source = action.getSource();
		if (source instanceof KCheckBox) {
			// disable/enable button
			button.setEnabled(((KCheckBox) source).isChecked());
		} else if (source == button) {
			// create a field
			if (dialog == null) {
				// Created on the first press and reused afterwards, titled with the checkbox text.
				dialog = EditFieldDialog.getInstance(false, false);
				dialog.setHeaderTitle(((KPushButton) checkbox).getText());
				dialog.setOkButtonText(okText);
			}
			dialog.setValue(Integer.parseInt(button.getText()));
			// showDialog(true) runs on its own thread, which reads the value only after the dialog
			// returns.
			new Thread(new Runnable() {
				public void run() {
					dialog.showDialog(true);

					// check if the panel was not released meanwhile
					if (dialog != null) {
						long l = dialog.getValue();
						// Clamps the entered value; for example, 5 becomes 10 and 100000 becomes
						// 86400.
						if (l < MIN_INTERVAL)
							l = MIN_INTERVAL;
						else if (l > MAX_INTERVAL)
							l = MAX_INTERVAL;
						final String text = String.valueOf(l);

						// The button is changed only on the Qt thread, and only if release() has
						// not cleared it.
						QCoreApplication.invokeLater(new QTRunnable() {
							public void safeRun() {
								// set the last recorded text
								if (button != null) {
									button.setText(text);
								}
							}
						});
					}
				}
			}).start();
		}
	}
}
