/*
 * Applies a new name to one short-timer entry in a clock's menu, looking the item up by its index
 * in the clock's short-timer item array when run.
 */
package com.zennotec.cp.impl.gui.shell.plugins;

import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.util.QTRunnable;

class KClockShortTimerRename extends QTRunnable {

    private final int timerId;
    private final String timerName;
    private final KClock clock;

    KClockShortTimerRename(KClock clock, int shortTimerId, String timerName) {
        this.clock = clock;
        this.timerId = shortTimerId;
        this.timerName = timerName;
    }

    public void safeRun() {
        KMenuItem menuItem = clock.shortTimerMenuItems[timerId];
        menuItem.setText(timerName);
    }
}
