/*
 * Builds the overview page: one AlarmControl per week day in a four-column grid, plus an All
 * checkbox, a Not Tomorrow checkbox and the scenes button in the last three rows of the last
 * column. The panel registers as an alarm-clock listener in the constructor and unregisters in
 * release. The All box shows whether every day control is enabled: any day checkbox release
 * recalculates it, and clicking it sets every day and tells the service. Not Tomorrow starts
 * ticked when any day's alarm skips dates.
 */
package com.zennotec.cp.impl.gui.alarmclock.panels;

import com.zennotec.cp.app.alarmclock.AlarmClockListener;
import com.zennotec.cp.app.alarmclock.AlarmClockService;
import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;

import java.util.Iterator;
import java.util.List;

public class OverviewPanel extends KPanel implements AlarmClockListener {
  private static final String SCENES_BUTTON = "Button.Activate.Scene";
  private static final String ALL_RES = "All";
  private static final String NOT_TOMORROW_RES = "Not.Tomorrow";

  final AlarmClockService alarmClockService;
  private final ApplicationLocalizer localizer;

  private KPushButton button;
  KCheckBox allCheckbox;
  KCheckBox notTomorrowCheckbox;

  public OverviewPanel(AlarmClockService alarmClockService, ApplicationLocalizer localizer) {
    this.alarmClockService = alarmClockService;
    this.localizer = localizer;
    alarmClockService.addAlarmClockListener(this);
    setSize(GUIConstants.getApplicationPageSize());

    // The day controls must be added first, because their result sets Not Tomorrow and
    // updateAllCheckbox reads them.
    final boolean isNotTomorrow = addAlarms(alarmClockService.getWeekDays());

    // place All, Not Tomorrow and the scenes button in the last three rows of the last column
    final int lastCellRow = GUIConstants.getLastCellRow();
    final int lastCellColumn = GUIConstants.getLastCellColumn();

    allCheckbox = new KCheckBox(localizer.getLocalizedProperty(ALL_RES));
    allCheckbox.setPos(GUIConstants.getCellLocation(lastCellRow - 2, lastCellColumn));
    addAllCheckboxListener();
    add(allCheckbox);

    notTomorrowCheckbox = new KCheckBox(localizer.getLocalizedProperty(NOT_TOMORROW_RES));
    notTomorrowCheckbox.setPos(GUIConstants.getCellLocation(lastCellRow - 1, lastCellColumn));
    notTomorrowCheckbox.setChecked(isNotTomorrow);
    addNotTomorrowCheckboxListener();
    add(notTomorrowCheckbox);

    button = new KPushButton(localizer.getLocalizedProperty(SCENES_BUTTON),
        false, true);
    button.setTransparent(false);
    button.setSize(GUIConstants.getApplicationButtonSize());
    button.setPos(GUIConstants.getCellLocation(lastCellRow, lastCellColumn));
    add(button);

    // This runs after allCheckbox exists, because it sets that box from the day controls' states.
    updateAllCheckbox();
  }

  /**
   * Writes each day control's pending time edit; AlarmClockView.destroy calls this.
   */
  public void close() {
    List children = childItems();
    for (Iterator i = children.iterator(); i.hasNext();) {
      KComponent child = (KComponent) i.next();
      if (child instanceof AlarmControl) {
        ((AlarmControl) child).close();
      }
    }
  }

  @Override
  protected void release() {
    // Unregistering stops the service from calling back into a released panel.
    alarmClockService.removeAlarmClockListener(this);
    button = null;
    allCheckbox = null;
    notTomorrowCheckbox = null;
    super.release();
  }

  /**
   * Queued on the Qt event loop; it changes the boxes on screen only and does not notify the
   * service.
   */
  public void setAllSelected(final boolean selected) {
    QCoreApplication.invokeLater(new QTRunnable() {
      public void safeRun() {
        setAllBoxesChecked(selected);
      }
    });
  }

  public void alarmClockUpdated(int time) {
  }

  public void addButtonListener(KActionListener listener) {
    button.addKActionListener(listener);
  }

  private void addAllCheckboxListener() {
    allCheckbox.addKActionListener(new KActionAdapter() {
      @Override
      public void releasedShort(KAction action) {
        // Reads the box state after the click has toggled it.
        final boolean selected = allCheckbox.isChecked();
        setAllBoxesChecked(selected);
        alarmClockService.setAllAlarmsEnabled(selected);
      }

      @Override
      public void releasedLong(KAction action) {
        releasedShort(action);
      }
    });
  }

  /**
   * Each control's setChecked also writes its pending time edit. If there are no day controls, the
   * All box is left unchanged.
   */
  final void setAllBoxesChecked(final boolean selected) {
    final List children = getChildren();
    for (Iterator it = children.iterator(); it.hasNext();) {
      final KComponent child = (KComponent) it.next();
      if (child instanceof AlarmControl) {
        final AlarmControl alarmControl = (AlarmControl) child;
        alarmControl.setChecked(selected);
        allCheckbox.setChecked(selected);
      }
    }
  }

  private void addNotTomorrowCheckboxListener() {
    notTomorrowCheckbox.addKActionListener(new KActionAdapter() {
      @Override
      public void releasedShort(KAction action) {
        alarmClockService.setNotTomorrow(notTomorrowCheckbox.isChecked());
      }

      @Override
      public void releasedLong(KAction action) {
        releasedShort(action);
      }
    });
  }

  /**
   * Places day i at grid row HEIGHT_IN_ROWS*(i/4) and column i%4, four days per band. For example,
   * on a non-9-inch screen days 0–3 go in row 0, and day 5 goes in row 4, column 1. The method
   * returns whether any day's alarm skips dates.
   */
  private boolean addAlarms(String[] weekDays) {
    boolean isNotTomorrow = false;
    // One listener is shared by every day checkbox, so any day toggle recalculates the All box.
    final KActionAdapter checkboxListener = new KActionAdapter() {
      @Override
      public void releasedShort(KAction action) {
        updateAllCheckbox();
      }

      @Override
      public void releasedLong(KAction action) {
        releasedShort(action);
      }
    };

    for (int i = 0; i < weekDays.length; i++) {
      final String day = weekDays[i];
      // retrieve the localized name for a particular key
      final String name = localizer.getLocalizedProperty(day) + ':';
      final AlarmControl control = new AlarmControl(alarmClockService, name, day);
      QPointF pos = GUIConstants.getCellLocation(control.HEIGHT_IN_ROWS * (i / 4),
          i % 4);
      control.setPos(pos);

      // OR over all days: a single day that skips dates is enough to tick Not Tomorrow.
      isNotTomorrow |= alarmClockService.skipDatesForAlarm(alarmClockService.getTimerUniqueID(day));
      control.addCkeckboxListener(checkboxListener);
      add(control);
    }
    return isNotTomorrow;
  }

  /**
   * ANDs the enabled state of every day control. With seven days and one unticked, the result is
   * false. With no day controls the loop never runs, so the result stays true.
   */
  final void updateAllCheckbox() {
    boolean allEnabled = true;
    Iterator iterator = getChildren().iterator();
    while (iterator.hasNext()) {
      KComponent child = (KComponent) iterator.next();
      if (child instanceof AlarmControl) {
        final AlarmControl alarmControl = (AlarmControl) child;
        allEnabled = allEnabled && alarmControl.isAlarmEnabled();
      }
    }
    allCheckbox.setChecked(allEnabled);
  }
}
