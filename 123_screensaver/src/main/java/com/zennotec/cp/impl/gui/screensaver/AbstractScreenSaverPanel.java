package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.trolltech.qt.core.QTimer;

/**
 * Runs a repeating Qt timer while the screen saver is shown and calls timeout() on each tick.
 */
public abstract class AbstractScreenSaverPanel extends KPanel {

    private QTimer timer;


    public AbstractScreenSaverPanel(String name) {
        super(name);
    }

    /**
     * Shows the component and optionally starts the timer.
     */
    public final void showScreenSaver() {
        // The timer starts only after the subclass has prepared and shown the component.
        if (showScreenSaverSpi()) {
            startTimer();
        }
    }

    /**
     * Stops the timer and hides the component.
     */
    public final void hideScreenSaver() {
        // The timer is stopped first so no timeout() runs on a hidden component.
        stopTimer();
        hideScreenSaverSpi();
    }

    /**
     * Returns the timer interval.
     *
     * @return             Return the timer interval; a value of 0 or less
     *                     means no timer is started.
     */
    protected abstract int getTimerInterval();

    protected abstract void timeout();
    
    /**
     * Do the non-timer stuff when the component is to be shown.
     *
     * @return             Return true if the timer should be started.
     *                     Otherwise false.
     */
    protected abstract boolean showScreenSaverSpi();

    /**
     * Do the non-timer stuff when the component is to be hidden.
     */
    protected abstract void hideScreenSaverSpi();

    protected void startTimer() {
        int interval = getTimerInterval();
        // An interval of 0 or less, or a disposed component, starts no timer.
        if (interval > 0 && !isDisposed()) {
            if (timer == null) {
                timer = new QTimer();
                timer.setSingleShot(false);
                timer.setInterval(interval);
                // The slot is looked up by name, so timeout() must keep this exact signature.
                timer.timeout.connect(this, "timeout()");
            } else {
                // Restarting an existing timer resets its phase; the interval set at creation is
                // kept.
                timer.stop();
            }
            timer.start();
        }
    }

    protected void stopTimer() {
        if (timer != null) {
            timer.stop();
            // The timer is disposed, not only stopped; the next start creates a fresh one.
            timer.dispose();
            timer = null;
        }
    }
}
