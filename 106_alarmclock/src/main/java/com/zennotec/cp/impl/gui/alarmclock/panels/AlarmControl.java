/*
 * Edits one day's alarm through a spin button for the time, labeled by a checkbox that turns the
 * alarm on or off. A checkbox release sends the enabled state to the service right away. Time
 * edits are held back: a spin release schedules a timer notification after UPDATE_TIME ms and
 * marks an edit as pending. The pending time is written when the timer fires, or sooner on close
 * or setChecked. The timerAdded flag makes sure each pending edit is written only once.
 */
package com.zennotec.cp.impl.gui.alarmclock.panels;

import com.zennotec.cp.app.alarmclock.AlarmClockService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCellPanel;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

public class AlarmControl extends KCellPanel implements TimerListener {
  /**
   * Delay in milliseconds between the last spin release and the saving of the time.
   */
  protected static final long UPDATE_TIME = 5000;
  /**
   * The number of grid rows one control takes, 3 on 9-inch screens and 4 otherwise. OverviewPanel
   * uses it to space the rows of day controls.
   */
  public final int HEIGHT_IN_ROWS = KUtils.is9Inch() ? 3 : 4;

  final String day;
  final AlarmClockService alarmClockService;

  private final KCheckBox checkBox;
  private final SpinButton spin;

  boolean timerAdded;

  public AlarmControl(AlarmClockService alarmClockService, String name, String day) {
    super(2);
    this.alarmClockService = alarmClockService;
    this.day = day;
    spin = new SpinButton((byte) 0, true);
    addAlarmTimeListener();
    KLabeledComponent labeledSpin = new KLabeledComponent(spin, name, 2);
    // The label of the labeled spin is a checkbox, so the day name also works as the enable
    // toggle.
    checkBox = (KCheckBox) labeledSpin.getLabel();
    add(labeledSpin);
    addCheckboxListener();

    // The starting time and enabled state are read by the day's timer id, while writes go to the
    // service by day.
    final String timerUniqueId = alarmClockService.getTimerUniqueID(day);
    spin.setSpinTime(alarmClockService.getAlarmStartTime(timerUniqueId));
    checkBox.setChecked(alarmClockService.isAlarmEnabled(timerUniqueId));
    // The control is widened and heightened by the shadow offset so the shadow fits inside its
    // bounds.
    setWidth(getWidth() + GUIConstants.getShadowOffset());
    setHeight(getHeight() + GUIConstants.getShadowOffset());
  }

  public void close() {
    saveTime();
  }

  /**
   * Besides ticking or unticking the box, this also writes any pending time edit.
   */
  public void setChecked(boolean checked) {
    checkBox.setChecked(checked);
    saveTime();
  }

  public boolean isAlarmEnabled() {
    return checkBox.isChecked();
  }

  public void addCkeckboxListener(KActionListener listener) {
    checkBox.addKActionListener(listener);
  }

  private void addCheckboxListener() {
    checkBox.addKActionListener(new KActionAdapter() {
      @Override
      public void releasedShort(KAction action) {
        alarmClockService.setAlarmEnabled(day, isAlarmEnabled());
      }

      @Override
      public void releasedLong(KAction action) {
        releasedShort(action);
      }
    });
  }

  private void addAlarmTimeListener() {
    spin.addKActionListener(new KActionAdapter() {
      @Override
      public void releasedShort(KAction action) {
        // Each spin release schedules another notification and marks a time edit as pending.
        TimerRef.notifyAfter(AlarmControl.this, UPDATE_TIME, 0);
        timerAdded = true;
      }

      @Override
      public void releasedLong(KAction action) {
        releasedShort(action);
      }
    });
  }

  private void timeChanged() {
    alarmClockService.setAlarmTime(day, spin.getSpinTime());
  }

  /**
   * The flag is cleared before the write, so a save triggered again while the write is running
   * finds nothing pending.
   */
  private void saveTime() {
    if (timerAdded) {
      TimerRef.removeListener(this, 0);
      timerAdded = false;
      timeChanged();
    }
  }

  public void timer(int event) {
    // Deferred to the Qt event loop, where the spin is read and where the screen rebuilt after
    // the save closes the controls, which saves the other days' pending edits.
    QCoreApplication.invokeLater(new QTRunnable() {
      public void safeRun() {
        saveTime();
      }
    });
  }
}
