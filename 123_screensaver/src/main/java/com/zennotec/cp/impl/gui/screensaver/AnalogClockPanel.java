package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QTransform;
import com.trolltech.qt.gui.QWidget;

/**
 * {@link AnalogClockPanel} displays an analog clock.
 *
 */
public class AnalogClockPanel extends AbstractClockPanel {

    /** Size with which to draw the clock. */
    private int size;

    private int markW, markH;
    private int sMarkW, sMarkH;
    private QColor color;

    /**
     * Constructor.
     *
     * @param showSeconds  Whether to show seconds and update every 500ms.
     * @param size         Size with which to draw the clock.
     */
    public AnalogClockPanel(boolean showSeconds, int size, int markW, int markH, int sMarkW, int sMarkH, QColor color) {
        super("analog-clock-panel", showSeconds);
        this.size = size;
        this.markW = markW;
        this.markH = markH;
        this.sMarkW = sMarkW;
        this.sMarkH = sMarkH;
        this.color = color;
        setSize(size, size);
        setBackground();
    }

    public void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget) {
        super.paint(painter, option, widget);
        // Hour hand, 30 degrees per hour plus the minute fraction; 3:30 gives (3 + 0.5) * 30 = 105
        // degrees. It starts 40% out from the rim, so it is 60% of the radius long.
        drawClockArrow(painter, -markW / 2, (int) (-size / 2 + size / 2 * 0.4), markW, (int) (size / 2 * 0.6), (hours % 12 + minutes / 60.0) * 30);
        // Minute hand, 6 degrees per minute plus seconds/60; 10:30 gives 63 degrees. It runs from
        // the rim to the center.
        drawClockArrow(painter, -sMarkW / 2, -size / 2, sMarkW, size / 2, minutes * 6.0 + seconds * 6 / 60.0);
        if (showSeconds) {
            // The seconds hand is half as wide as the minute hand and centred on the same axis.
            drawClockArrow(painter, -sMarkW / 4, -size / 2, sMarkW / 2, size / 2, seconds * 6);
        }
    }

    /**
     * Draw a clock arrow.
     *
     * @param painter      The painter to use.
     * @param x            Origin x-coordinate.
     * @param y            Origin y-coordinate.
     * @param width        Width of arrow.
     * @param height       Height of arrow.
     * @param angle        Angle of rotation. 360 is a full rotation.
     */
    private void drawClockArrow(QPainter painter, int x, int y, int width, int height, double angle) {
        painter.save();
        painter.setRenderHint(QPainter.RenderHint.Antialiasing);
        // move the origin to the center of the clock
        QTransform transform = new QTransform();
        // The translation is combined with the painter's transform, so rotation is about the clock
        // centre wherever the item is placed.
        transform.translate(size / 2, size / 2);
        painter.setTransform(transform, true);

        painter.rotate(angle);
        painter.fillRect(x, y, width, height, color);

        // restore() undoes the hint, transform and rotation, so each hand starts from the same
        // state.
        painter.restore();
        KUtils.refQObject(transform);
    }

    /**
     * Draw the background.
     */
    private void setBackground() {
        // Drawn once into a pixmap so the static face is not redrawn on every tick.
        QPixmap bg = new QPixmap(size, size);
        bg.fill(QColor.transparent);
        QPainter painter = new QPainter();
        painter.begin(bg);
        painter.setRenderHint(QPainter.RenderHint.Antialiasing);
        // move the origin to the center of the clock
        QTransform transform = new QTransform();
        transform.translate(size / 2, size / 2);
        painter.setTransform(transform);

        // draw center

        painter.setBrush(color);
        int diam = (int)(markW * 1.5);

        painter.drawEllipse(-diam / 2, -diam  / 2, diam, diam);

        // draw 12 hour dashes
        int width = markW, height = markH;
        // Each pass draws two opposite marks and turns 30 degrees, so six passes give all twelve.
        // Passes 0 and 3 are 12/6 and 3/9 and use the large mark size.
        for (int i = 0; i < 6; i++) {
            if (i == 0 || i == 3) {
                width = markW; height = markH;
            } else {
                width = sMarkW; height = sMarkH;
            }
            // Width and height are swapped here because the marks lie along the x axis.
            painter.fillRect(-size / 2, -width / 2, height, width, color);
            painter.fillRect(size / 2 - height, -width / 2, height, width, color);
            painter.rotate(30.0);
        }
        painter.end();
        setBackground(bg);
        KUtils.refQObject(transform);
        KUtils.refQObject(painter);
        KUtils.refQObject(bg);
    }

    protected void updateClock() {
        repaint();
    }
}
