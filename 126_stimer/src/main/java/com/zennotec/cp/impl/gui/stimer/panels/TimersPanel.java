package com.zennotec.cp.impl.gui.stimer.panels;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.stimer.ShortTimer;
import com.zennotec.cp.app.stimer.ShortTimerListener;
import com.zennotec.cp.app.stimer.ShortTimerService;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;

import java.util.Iterator;

/**
 * <p>A panel that manages the display of the short timers control panel.</p>
 *
 */
public class TimersPanel extends KPanel implements ShortTimerListener {

	private static final String SCENES_BUTTON = "Button.Scenes";

	private KPushButton button;

	private final ShortTimerService shortTimerService;

	/**
	 * <p>Creates a new Short Timer control panel.</p>
	 * @param shortTimerService the service that keeps track of the various short timers
	 * @param applicationResourceManager the manager that provides localization for resources
	 */
	public TimersPanel(ShortTimerService shortTimerService, ApplicationLocalizer applicationResourceManager) {
		super("TimersPanel");

		// Store the service reference
		this.shortTimerService = shortTimerService;

		// Calculate the size of the panel from GUIConstants
		this.setSize(GUIConstants.getApplicationPageSize());

		// Add the short timer widgets
		addTimers(shortTimerService.getShortTimers());

		// Add the done button
		button = new KPushButton(applicationResourceManager.getLocalizedProperty(SCENES_BUTTON), false, true);
		button.setSize(GUIConstants.getApplicationButtonSize());
		// The done button takes the last cell of the grid.
		button.setPos(GUIConstants.getCellLocation(GUIConstants.getLastCellRow(), GUIConstants.getLastCellColumn()));
		add(button);

		// Register as a short timer listener
		shortTimerService.addShortTimerListener(this);
	}

	protected void release() {
		// Unregisters from the service so released panels stop receiving timer events.
		shortTimerService.removeShortTimerListener(this);
		button = null;
		super.release();
	}

	/**
	 * <p>Adds a listener to the done button on this panel.</p>
	 * @param listener the listener
	 */
	public void addButtonListener(KActionListener listener) {
		((KActionComponent)button).addKActionListener(listener);
	}

	/*
	 * =================== ShortTimerListener Events ===================
	 */

	public void shortTimerUpdated(final ShortTimer timer) {
		// Service callbacks may arrive on a non-GUI thread, so the widget update is posted to the
		// Qt event loop.
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				// The panel may have been released before the posted task runs, so a disposed
				// panel is left untouched.
				if (isDisposed()) return;
				TimerControl control = getTimerControl(timer.getTimerId());
				// Updates for timers with no control on this panel are ignored.
				if (control != null) {
					control.updateTimer(timer);
				}
			}
		});
	}

	public void timerStarted(final ShortTimer timer) {
		// A started timer is shown the same way as any other update, refreshing both icon and
		// time.
		shortTimerUpdated(timer);
	}

	public void timerStopped(String timerName, int timerID) {
		// We don't care about this in the UI
	}

	/**
	 * The time is posted to the GUI thread as well; the long milliseconds are passed to setTime as
	 * a float.
	 */
	public void remainingTimeChanged(String timerName, final int timerID, final long time) {
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				if (isDisposed()) return;
				TimerControl control = getTimerControl(timerID);
				if (control != null) {
					control.setTime(time);
				}
			}
		});
	}

	public void timerFinished(String timerName) {
		// We don't care about this in the UI
	}

	/*
	 * =================== End of ShortTimerListener Events =================
	 */

	private void addTimers(ShortTimer[] shortTimers) {
		int row = 0;
		int col = 0;
		for (int i = 0; i < shortTimers.length; ++i) {
			// Null slots in the timer array are skipped and leave no gap, since col only advances
			// for added controls.
			if (shortTimers[i] == null) {
				continue;
			}
			TimerControl tc = new TimerControl(shortTimerService, shortTimers[i]);
			// Row never changes, so every control goes into the first row, one column per timer.
			QPointF pos = GUIConstants.getCellLocation(row, col);
			tc.setPosition(pos);
			add(tc);
			col++;
		}
	}

	/**
	 * <p>Returns the timer control by its timer ID.</p>
	 * @param timerID the ID of the timer to search for
	 * @return the timer control, or <code>null</code> if it could not be found
	 */
	final TimerControl getTimerControl(int timerID) {
		// Linear search over the children; non-TimerControl children such as the done button are
		// passed over.
		Iterator iter = getChildren().iterator();
		while (iter.hasNext()) {
			KComponent c = (KComponent) iter.next();
			if (c instanceof TimerControl && ((TimerControl)c).getTimerID() == timerID) {
				return (TimerControl) c;
			}
		}
		// No child matches the given ID.
		return null;
	}
}
