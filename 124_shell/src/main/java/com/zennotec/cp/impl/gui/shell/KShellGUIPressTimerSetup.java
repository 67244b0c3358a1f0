/*
 * Creates the shell's two press timers and connects their timeouts to slots on the shell; the
 * timers are only configured here, not started.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QTimer;

class KShellGUIPressTimerSetup extends  QTRunnable {

    private final KShellGUI shell;

    KShellGUIPressTimerSetup(KShellGUI gui) {
        this.shell = gui;
    }

    @Override
    public void safeRun() {
        // Single-shot: once started, it calls veryLongPress() once after 3000 ms unless stopped
        // first.
        shell.veryLongPressTimer = new QTimer();
        shell.veryLongPressTimer.timeout.connect(shell, "veryLongPress()");
        shell.veryLongPressTimer
                .setInterval(3000);
        shell.veryLongPressTimer.setSingleShot(true);

        // Repeating: once started, it calls touchEvent() every 8000 ms until stopped.
        shell.mousePressedTimer = new QTimer();
        shell.mousePressedTimer.timeout.connect(shell, "touchEvent()");
        shell.mousePressedTimer
                .setInterval(8000);
        shell.mousePressedTimer.setSingleShot(false);
    }
}
