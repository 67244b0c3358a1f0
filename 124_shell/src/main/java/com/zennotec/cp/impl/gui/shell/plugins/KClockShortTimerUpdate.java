/*
 * Applies one short timer's new time and display name to the clock's time menu and status-bar
 * layout when run. A null display name removes the timer's menu item, and a non-null one adds it
 * back if it is absent. The timer icon, menu size, clock width, text insets and plugin positions
 * are then all recomputed.
 */
package com.zennotec.cp.impl.gui.shell.plugins;

import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.util.QTRunnable;

class KClockShortTimerUpdate extends QTRunnable {

    private final int timerId;
    private final long timerTime;
    private final String displayName;
    private final KClock clock;

    KClockShortTimerUpdate(KClock clock, int shortTimerId, long timerTime, String displayName) {
        this.clock = clock;
        this.timerId = shortTimerId;
        this.timerTime = timerTime;
        this.displayName = displayName;
    }

    public void safeRun() {
        // Nothing is touched once the clock is disposed.
        if (clock.isDisposed()) {
            return;
        }

        clock.shortTimes[timerId] = timerTime;
        KMenuItem menuItem = clock.shortTimerMenuItems[timerId];

        // update menu
        if (displayName == null) {
            // hide the menu
            if (clock.timeMenu.getMenuItemIndex(menuItem) != -1) {
                clock.timeMenu.removeItem(menuItem);
            }
        } else {
            // show it
            if (clock.timeMenu.getMenuItemIndex(menuItem) == -1) {
                clock.timeMenu.addItem(menuItem);
            }
        }

        clock.updateShortTimerName(timerId, displayName);

        // update timer icon
        int totalRemaining = 0;
        // The timer icon shows only while the first five stored times add up to more than zero.
        for (int i = 0; i < 5; i++) {
            totalRemaining += clock.shortTimes[i];
        }
        clock.showTimerIcon = totalRemaining > 0;
        clock.timersLabel.setVisible(clock.showTimerIcon);

        clock.timersLabel.setX(clock.showAlarmIcon ? clock.HORIZONTAL_INSET + clock.ICON_SIZE.width() + clock.ICON_INSET : clock.HORIZONTAL_INSET);
        clock.timeMenu.setSize(clock.getTimeMenuSize());
        // The clock's width follows the resized time menu plus the date menu.
        clock.setWidth(clock.timeMenu.getWidth() + clock.dateMenu.getWidth());
        clock.timeMenu.setInsets(new KInsets(0, clock.getTimeMenuTextInset(), clock.TEXT_BOTTOM_INSET, 0));

        clock.statusBar.repositionPlugins();

        // update image text to current time
        int realTime = (int) Math.round(timerTime / 1000.0);
        // The time is divided by 1000 and rounded, so 61500 becomes 62 before formatting.
        menuItem.setAdditionalText(KClock.formatTime(realTime, true, true));
    }
}
