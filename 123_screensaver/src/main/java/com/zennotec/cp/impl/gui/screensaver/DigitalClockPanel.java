package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QSizeF;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@link DigitalClockPanel} displays a digital clock.
 */
public class DigitalClockPanel extends AbstractClockPanel {

    /**
     * The doubled quote is a SimpleDateFormat escape for one literal apostrophe, giving for
     * example 14:05'09.
     */
    private static final String PATTERN_SECONDS = "HH:mm''ss";
    private static final String PATTERN_NO_SECONDS = "HH:mm";

    /** The clock label. */
    private KLabel timeLabel;
    private SimpleDateFormat sdf;

    /**
     * Constructor.
     *
     * @param showSeconds  Whether the clock shows seconds.
     *                     If true, the timer is started with 500ms interval,
     *                     otherwise 1000ms.
     */
    public DigitalClockPanel(boolean showSeconds) {
        super("digital-clock-panel", showSeconds);
        this.sdf = new SimpleDateFormat(showSeconds ? PATTERN_SECONDS : PATTERN_NO_SECONDS);

        timeLabel = new KLabel();
        timeLabel.setFont(KSkinManager.getFont("ScreenSaver", "Font"));
        timeLabel.setForeground(KSkinManager.getColor("ScreenSaver", "Foreground"));
        QSizeF size = computeSize();
        timeLabel.setSize(size);
        setSize(size);
        add(timeLabel);
    }

    /**
     * Computes the initial size of the label.
     *
     * @return             Return the size of the label.
     */
    private QSizeF computeSize() {
        // Width is measured from the current time, so with a proportional font later digits can be
        // slightly wider; the 5% margin gives room for that.
        double width = timeLabel.getFontMetrics().width(sdf.format(new Date()));
        double height = timeLabel.getFontMetrics().height();
        return new QSizeF(width + width * 0.05, height + height * 0.05);
    }

    protected void updateClock() {
        // Formats the same instant the base class used, so the text matches hours, minutes and
        // seconds.
        updateClock(new Date(time));
    }

    private void updateClock(Date date) {
        timeLabel.setText(sdf.format(date));
    }
}
