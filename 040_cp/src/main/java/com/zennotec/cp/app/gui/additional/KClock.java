/*
 * A screen-saver component that paints either a digital time string or an analog face with hands,
 * and now and then shifts the drawing so it wanders across its area. startClock picks the mode,
 * computes half the clock's width and height, and starts a periodic one-second Timer. Each tick
 * repaints and, once more than 9 s have passed since the last move, moves the center by a random
 * step. The component is its own layout manager, and layout puts the center in the middle while
 * running. lock guards isRunning, the center and the timing fields across timer callbacks,
 * painting, and start and stop calls.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;

import java.util.Calendar;
import java.util.Random;

/* document
 * Objective: to display  the current hour and minute
 * Properties of component => type of clock: digital or analog
 *           also a flag which indicate if the seconds should be shown,
 *
 * The component can handle two types of clocks: digital and analog.
 *
 * The clock moves periodically to another place on the component.
 */

public class KClock extends PComponent implements KSections, ActionListener,
        LayoutManager {

    /**
     * clockType holds one of these two values; paintComponent draws the digital clock when it is
     * true.
     */
    public static final boolean TYPE_DIGITAL = true;

    public static final boolean TYPE_ANALOG = false;

    private Font digitsFont;

    private Font textFont;

    private Color textColor;

    private Color clockColor;

    private Image clockImage;

    /**
     * Half the height and half the width of the clock drawing, set by startClock; used as the
     * distance from center to each edge.
     */
    private int clockHeight;

    private int clockWidth;

    /**
     * Middle of the clock drawing. It is null until layout runs while the clock is running, and
     * stopClock sets it back to null.
     */
    private Point center;

    private Timer timer;

    private Random randomGen = new Random();

    private boolean clockType;

    private boolean showSeconds;

    /**
     * Time of the last layout or move; actionPerformed measures the 9 s interval from it.
     */
    private long lastMoveTime;

    private Object lock;

    private boolean isRunning;

    public KClock() {
        super();

        setBackground(LookAndFeel.getLFColor("Screen Saver",
                "Background"));
        digitsFont = LookAndFeel.getLFFont("Screen Saver",
                "Digits Font");
        textFont = LookAndFeel
                .getLFFont("Screen Saver", "Text Font");
        textColor = LookAndFeel.getLFColor("Screen Saver",
                "Text Color");
        clockColor = LookAndFeel.getLFColor("Screen Saver",
                "Clock Color");

        clockImage = ImageManager.getImage("CP_screensaver",
                "CP_screensaver_clock");

        center = null;

        lock = new Object();

        isRunning = false;

        super.setLayout(this);
    }

    public void startClock(boolean type, boolean showSeconds) {
        synchronized (lock) {
            isRunning = true;
            this.showSeconds = showSeconds;
            this.clockType = type;

            // Called after isRunning is set, because layout only places the center while the clock
            // is running.
            doLayout();

            if (type == TYPE_ANALOG) {
                // Analog: half the face image's size, so the image can be centered on center.
                clockHeight = (clockImage.getHeight() / 2);
                clockWidth = (clockImage.getWidth() / 2);
            } else {
                // Digital: half of font size minus descent as the height, and half the combined
                // width of "00:00'00" and " am" as the width.
                clockHeight = (digitsFont.getSize() - digitsFont.getDescent()) / 2;
                clockWidth = (digitsFont.getStringWidth("00:00'00") +
                              textFont.getStringWidth(" am")) / 2;
            }
            // First tick after 1000 ms, then one every 1000 ms, delivered to actionPerformed.
            timer = new Timer(
                    1000, // delay
                    1000, // period
                    true, // is periodic
                    this, // listener
                    0
            );
            timer.start();
        }
        repaint();
    }

    public void stopClock() {
        synchronized (lock) {
            // A second call does nothing. The center is recycled and cleared, so the next start
            // lays out again.
            if (isRunning) {
                isRunning = false;
                if (timer != null) {
                    timer.stop();
                    timer = null;
                }
                if (center != null) {
                    center.recycle();
                    center = null;
                }
            }
        }
    }

    public void dispose() {
        stopClock();
        super.dispose();
    }

    public void actionPerformed(ActionEvent e) {
        synchronized (lock) {
            if (isRunning) {
                // Example: with ticks every second after a layout at t = 0, at t = 9 s the
                // difference is 9000, which is not greater than 9000, so the first move comes at
                // about t = 10 s and then about every 10 s.
                if (System.currentTimeMillis() - lastMoveTime > 9000) {
                    lastMoveTime = System.currentTimeMillis();
                    moveCenter();
                }
            }
        }
        // Outside the lock, and done on every tick, even when the clock is not running.
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        synchronized (lock) {
            if (isRunning) {
                if (clockType) {
                    paintDigitalClock(g);
                } else {
                    paintAnalogClock(g);
                }
            }
        }
    }

    private void paintAnalogClock(Graphics g) {
        // draw the blank clock
        g.drawImage(clockImage, center.x - clockWidth, center.y - clockHeight);

        // draw the pointers
        g.setColor(clockColor);

        Calendar now = Calendar.getInstance();

        int seconds = now.get(Calendar.SECOND);
        int minutes = now.get(Calendar.MINUTE);
        // Calendar.HOUR is the 12-hour value, 0 to 11.
        int hours = now.get(Calendar.HOUR);

        if (showSeconds) {
            // Second hand, 160 long and 4 wide. seconds * PI / 30 makes a full turn in 60 s; for
            // example, 15 s gives PI / 2, pointing right.
            drawRotatedRectangle(g, center, 160, 4, seconds * Math.PI / 30);
        }

        drawRotatedRectangle(g, center, 160, 13, minutes * Math.PI / 30);

        // Hour hand, 100 long. The angle makes a full turn in 720 minutes; for example, 3:30 gives
        // 210 * PI / 360 = 7 * PI / 12.
        drawRotatedRectangle(g, center, 100, 13, (hours * 60 + minutes)
                * Math.PI / 360);
    }

    /**
     * Fills a quadrilateral with a base of width centered on center, reaching height along alpha,
     * measured clockwise from 12 o'clock because screen y grows downward. Example: alpha 0, width
     * 4 and height 160 give (cx-2,cy), (cx+2,cy), (cx+2,cy-160), (cx-2,cy-160), a bar pointing up.
     */
    private void drawRotatedRectangle(Graphics g, Point center, int height,
            int width, double alpha) {
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];
        int x = (int) Math.round(Math.cos(alpha) * width / 2);
        int y = (int) Math.round(Math.sin(alpha) * width / 2);
        int X = (int) Math.round(Math.sin(alpha) * height);
        int Y = (int) Math.round(Math.cos(alpha) * height);

        xPoints[0] = center.x - x;
        yPoints[0] = center.y - y;
        xPoints[1] = center.x + x;
        yPoints[1] = center.y + y;
        xPoints[2] = xPoints[1] + X;
        yPoints[2] = yPoints[1] - Y;
        xPoints[3] = xPoints[0] + X;
        yPoints[3] = yPoints[0] - Y;

        g.fillPolygon(xPoints, yPoints, 4);
    }

    private void paintDigitalClock(Graphics g) {
        String time = DateUtils.getCurrentTime(showSeconds);
        String text = "";

        // The time string is centered horizontally on center, with its baseline at center.y plus
        // clockHeight.
        int x = center.x - (digitsFont.getStringWidth(time) / 2);
        int y = center.y + clockHeight;

        // display the hour
        g.setColor(textColor);
        g.setFont(digitsFont);
        g.drawString(time, x, y);

        // display the measure
        g.setFont(textFont);
        g.drawString(text, x + digitsFont.getStringWidth(time), y);
    }

    private void moveCenter() {
        // the clock needs a [2 * clockWidth + 1; 2 * clockHeight + 1]
        // free area to be moved
        if ((2 * clockWidth + 1 > getWidth())
                || (2 * clockHeight + 1 > getHeight())) {
            return;
        }

        // Each move is a random multiple of 10 px between -100 and +100 on each axis.
        final int OFFSET = 10;
        final int SCALE = 10;

        // X
        int x = center.x + getRandomStep(OFFSET) * SCALE;
        
        boolean fail = true;
        // Retries until the candidate fits. A step of 0 keeps the current x, which already fits,
        // so a fitting choice is always among the 21 candidates.
        while (fail) {
            fail = (x - clockWidth < 0
                    || x + clockWidth > getWidth());
            
            if (fail) {
                x = center.x + getRandomStep(OFFSET) * SCALE;
            }
        }

        // Y
        int y = center.y + getRandomStep(OFFSET) * SCALE;
        fail = true;
        while (fail) {
            fail = (y - clockHeight < 0
                    || y + clockHeight > getHeight());

            if (fail) {
                y = center.y + getRandomStep(OFFSET) * SCALE;
            }
        }

        // the clock is completely on the screen
        center.x = x;
        center.y = y;
        return;
    }

    private int getRandomStep(int OFFSET) {
        // nextInt(21) - 10 gives an integer from -10 to 10, each value equally likely.
        return randomGen.nextInt(OFFSET * 2 + 1) - OFFSET;
    }

    public void addLayoutComponent(PComponent comp, Object constraints) {
    }

    public void removeLayoutComponent(PComponent comp) {
    }

    public Dimension getMinimumLayoutSize(PComponent parent) {
        // Minimum size is the clock's full extent. The preferred and maximum sizes are null, and
        // the add, remove and invalidate callbacks do nothing.
        return Dimension.getDimension(2 * clockWidth + 1, 2 * clockHeight + 1);
    }

    public Dimension getPreferredLayoutSize(PComponent parent) {
        return null;
    }

    public Dimension getMaximumLayoutSize(PComponent parent) {
        return null;
    }

    public void invalidateLayout(PComponent parent) {
    }

    public void layout(PComponent parent) {
        // While running, each layout recenters the clock and resets lastMoveTime, so the next move
        // waits another full interval.
        synchronized (lock) {
            if (isRunning) {
                center = new Point(getWidth() / 2, getHeight() / 2);
                lastMoveTime = System.currentTimeMillis();
            }
        }
    }
}
