package com.zennotec.cp.impl.gui.screensaver;

import com.trolltech.qt.core.QSizeF;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Base class for clock panels.
 * @see AnalogClockPanel
 * @see DigitalClockPanel
 */
public abstract class AbstractClockPanel extends AbstractScreenSaverPanel {

    /** Position update timeout in seconds. */
    private static final int TIMEOUT_UPDATE_POSITION = 10;

    /** Whether to show seconds and update every 500ms. */
    protected boolean showSeconds;
    /** Hours, from 00 to 23. */
    protected int hours;
    /** Minutes, from 00 to 59. */
    protected int minutes;
    /** Seconds, from 00 to 59. */
    protected int seconds;
    /** Time returned from {@link System#currentTimeMillis()}. */
    protected long time;
    /** Used to calculate the new position. */
    private Random random = new Random();

    private GregorianCalendar calendar;
    /** Last seconds position update. */
    private int lastPosUpdate;
    /** Seconds when the screen saver was shown, -1 until the first timeout. */
    private int startSeconds;

    public AbstractClockPanel(String name, boolean showSeconds) {
        super(name);
        this.showSeconds = showSeconds;
        setVisible(false);
    }

    /**
     * 500ms keeps the seconds display from lagging up to a full second behind the wall clock.
     */
    protected int getTimerInterval() {
        return showSeconds ? 500 : 1000;
    }

    /**
     * If neither hours nor minutes nor seconds have been changed, only updates
     * the position every 10 seconds.
     * Otherwise updates the clock and updates the position if 10 seconds have
     * passed.
     */
    protected void timeout() {
        // Kept in a field so subclasses can format the same instant that set hours, minutes and
        // seconds.
        time = System.currentTimeMillis();
        calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);
        int newHours = calendar.get(Calendar.HOUR_OF_DAY);
        int newMinutes = calendar.get(Calendar.MINUTE);
        // Read even without seconds display, so the position still moves every 10 seconds.
        int newSeconds = calendar.get(Calendar.SECOND);
        // On the first tick after showing, the current second becomes the reference, so positions
        // change 10, 20, 30 seconds after start rather than on wall-clock multiples of 10.
        if (startSeconds == -1) {
            startSeconds = newSeconds;
            lastPosUpdate = startSeconds;
        }

        // Seconds count as a change only when shown, so without seconds the clock repaints once a
        // minute.
        if (hours != newHours || minutes != newMinutes || (showSeconds && seconds != newSeconds)) {
            hours = newHours;
            minutes = newMinutes;
            seconds = showSeconds ? newSeconds : 0;

            // Adding 60 keeps the left side non-negative when the second has wrapped past the
            // start. Example: start 55, now 5 gives (5+60-55)%10 == 0. The lastPosUpdate check
            // stops a second move when a 500ms timer ticks twice in the same second.
            if (((newSeconds + 60 - startSeconds) % TIMEOUT_UPDATE_POSITION) == 0 && newSeconds != lastPosUpdate) {
                // every 10 seconds -> move to a new position
                updatePosition();
                lastPosUpdate = newSeconds;
            }
            // Runs after any move, so the repaint uses the new time at the new position.
            updateClock();
        } else if (((newSeconds + 60 - startSeconds) % TIMEOUT_UPDATE_POSITION) == 0 && newSeconds != lastPosUpdate) {
            // every 10 seconds -> move to a new position
            updatePosition();
            lastPosUpdate = newSeconds;
        }
    }

    private void updatePosition() {
        QSizeF parentSize = getParent().getSize();
        // The range is the free space beside the panel; nextInt throws if the panel is as wide or
        // as high as its parent.
        double x = random.nextInt((int) (parentSize.width() - getWidth()));
        double y = random.nextInt((int) (parentSize.height() - getHeight()));
        setPosition(x, y);
    }

    private void center() {
        QSizeF parentSize = getParent().getSize();
        double x = parentSize.width() / 2.0 - getWidth() / 2.0;
        double y = parentSize.height() / 2.0 - getHeight() / 2.0;
        setPosition(x, y);
    }

    /**
     * Updates and repaints the clock.
     */
    protected abstract void updateClock();

    /**
     * startSeconds must be reset before timeout() so it takes the current second as its reference;
     * center() comes last so the first shown position is centred, not random.
     */
    protected boolean showScreenSaverSpi() {
        setVisible(true);
        startSeconds = -1;
        timeout();
        center();
        return true;
    }

    protected void hideScreenSaverSpi() {
        setVisible(false);
    }
}
