/*
 * Spin control with three two-digit fields (left, center and right) joined by two separator
 * labels. With date checking on, it works as a day, month and year picker. The base class supplies
 * the left value, first separator and center value labels. This class adds the second separator
 * and the right value, centers all five, and extends the base's spin, move and click handling to
 * them. Each spin or setter wraps or clamps a field to a minimum and an exclusive maximum, where
 * -1 in any min or max field means use a default. Changes cascade: the year sets leap status and
 * the month floor, the month sets the day range, and the day is clamped last.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

import java.util.Calendar;

public class KSpinButtonExt extends KSpinButton
{
    /**
     * Days per month, indexed by month minus one; monthModified adds one to an entry to form the
     * exclusive day maximum.
     */
    protected int[ ]        daysOfYearNormal  = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    protected int[ ]        daysOfYearLeap    = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * When true, month and year changes limit the left field to the days of the selected month.
     */
    protected boolean       dateCheck         = false;
    /**
     * Set only in yearModified, from 2000 plus the right field, so it follows the year last chosen
     * through a spin or setRight.
     */
    protected boolean       isLeapYear        = false;
    protected KLabel        textLabel4, textLabel5;
    /**
     * When true, minimums follow today: a year floor, a month floor within the current year and a
     * day floor within the current month.
     */
    private boolean         todayCheck;
    /**
     * Lower bounds for the left, center and right fields; -1 means unset, and readers fall back to
     * 0, or to 1 in checkDay and checkMonth.
     */
    protected int           minHours          = -1, minMinutes = -1, minSeconds = -1;
    public static final byte UNKOWN_DATE_FORMAT = -1;
    /**
     * Last applied format; starting from the unknown value lets the first setDateFormat call pick
     * separators from scratch.
     */
    private byte             dateFormat        = UNKOWN_DATE_FORMAT;

    public KSpinButtonExt()
    {
        this(true);
    }

    public KSpinButtonExt(boolean isNormalSize)
    {
        super((byte) 0, false, isNormalSize);
    }

    public void setCheck(boolean dateCheck)
    {
        this.dateCheck = dateCheck;
    }

    public void setAfterToday(boolean todayCheck)
    {
        this.todayCheck = todayCheck;

        // Turning the check on sets the minimums to today's day, month and two-digit year; turning
        // it off leaves the minimums as they are.
        if (todayCheck)
        {
            Calendar cal = Calendar.getInstance();
            int currentDay = cal.get(Calendar.DAY_OF_MONTH);
            int currentMonth = cal.get(Calendar.MONTH) + 1;
            int currentYear = cal.get(Calendar.YEAR);

            // The right field holds only the year modulo 100, so its floor is kept in the same
            // form.
            minSeconds = currentYear % 100;
            minMinutes = currentMonth;
            minHours = currentDay;
        }
    }

    protected void initPanel()
    {
        super.initPanel();
        // initComponents reads sizes and positions of the base labels, so it must run after the
        // base panel is built.
        initComponents();
    }

    /**
     * Moves the float labels component with an offset that results from text
     * labels description logic.
     * 
     * @param xOffset
     *            - offset between left most text label's left border and panel
     *            left border.
     */
    protected void fixComponentsPositions(int xOffset)
    {
        // Calls the base move directly, because this class's override also moves textLabel4 and
        // textLabel5, which are still null when initComponents calls here.
        super.moveLabelsX(xOffset - (int) textLabel1.x());
    }

    protected void initComponents()
    {
        final int valueWidth = (int) textLabel1.getWidth();
        final int colonWidth = (int) textLabel2.getWidth();

        int labelY = (int) textLabel1.y();
        int labelHeight = (int) textLabel1.getHeight();

        // Centers the five labels by halving the space left after three value widths and two
        // separator widths, e.g. (200 - (3*30 + 2*10)) / 2 = 45 puts the left label at x 45.
        int newX = ((int) getWidth() - (3 * valueWidth + 2 * colonWidth)) / 2;
        fixComponentsPositions(newX);

        // textLabel4 - second separator
        textLabel4 = createLabel(separatorChar, textLabel1.getTextInsets(), false);
        // Placed directly after the center value label, so it depends on the shift above having
        // already moved textLabel3.
        textLabel4.setBounds(textLabel3.x() + valueWidth, labelY, colonWidth, labelHeight);
        add(textLabel4);

        // textLabel5 - right value label
        textLabel5 = createLabel("01", textLabel1.getTextInsets(), true);
        textLabel5.setBounds(textLabel4.x() + colonWidth, labelY, valueWidth, labelHeight);
        add(textLabel5);
    }

    protected void moveLabelsX(int offset)
    {
        super.moveLabelsX(offset);

        // Keeps the two added labels in step with the base labels whenever the row is moved.
        textLabel4.setX(textLabel4.x() + offset);
        textLabel5.setX(textLabel5.x() + offset);
    }

    protected void moveLabelsY(int offset)
    {
        super.moveLabelsY(offset);

        textLabel4.setY(textLabel4.y() + offset);
        textLabel5.setY(textLabel5.y() + offset);
    }

    public void setDateFormat(byte format)
    {
        if (dateFormat != format)
        {
            // Format 1 uses '-', 2 uses '/' and 3 uses '.'. Format 2 draws the center field on the
            // left, so any change into or out of format 2 swaps the two. For example, unknown to 2
            // swaps left and center, and 2 to 3 swaps them back. Setting the current format again
            // does nothing.
            boolean toChangeLeftCenter = false;
            switch (dateFormat)
            {
                case UNKOWN_DATE_FORMAT:
                    switch (format)
                    {
                        case 1:
                            setFirstSeparatorChar((byte) 3);
                            setSecondSeparatorChar((byte) 3);
                            break;
                        case 2:
                            toChangeLeftCenter = true;
                            setFirstSeparatorChar((byte) 4);
                            setSecondSeparatorChar((byte) 4);
                            break;
                        case 3:
                            setFirstSeparatorChar((byte) 1);
                            setSecondSeparatorChar((byte) 1);
                            break;
                    }
                    break;
                case 1:
                    switch (format)
                    {
                        case 2:
                            toChangeLeftCenter = true;
                            setFirstSeparatorChar((byte) 4);
                            setSecondSeparatorChar((byte) 4);
                            break;
                        case 3:
                            setFirstSeparatorChar((byte) 1);
                            setSecondSeparatorChar((byte) 1);
                            break;
                    }
                    break;
                case 2:
                    // Leaving format 2 always restores the original order, even for a target other
                    // than 1 or 3.
                    toChangeLeftCenter = true;
                    switch (format)
                    {
                        case 1:
                            setFirstSeparatorChar((byte) 3);
                            setSecondSeparatorChar((byte) 3);
                            break;
                        case 3:
                            setFirstSeparatorChar((byte) 1);
                            setSecondSeparatorChar((byte) 1);
                            break;
                    }
                    break;
                case 3:
                    switch (format)
                    {
                        case 1:
                            setFirstSeparatorChar((byte) 3);
                            setSecondSeparatorChar((byte) 3);
                            break;
                        case 2:
                            toChangeLeftCenter = true;
                            setFirstSeparatorChar((byte) 4);
                            setSecondSeparatorChar((byte) 4);
                            break;
                    }
                    break;
            }

            if (toChangeLeftCenter)
            {
                int x = (int) textLabel1.getX();
                // Only x positions swap; the labels keep their roles, so getLeft still reads
                // textLabel1 wherever it is drawn.
                textLabel1.setX(textLabel3.getX());
                textLabel3.setX(x);
            }

            this.dateFormat = format;
        }
    }

    public void setFirstSeparatorChar(byte separatorIndex)
    {
        String separator;
        // Index to separator: 0 ':', 1 '.', 2 apostrophe, 3 '-', 4 '/'; any other index throws and
        // leaves the label unchanged.
        switch (separatorIndex)
        {
            case 0:
                separator = ":";
                break;
            case 1:
                separator = ".";
                break;
            case 2:
                separator = "'";
                break;
            case 3:
                separator = "-";
                break;
            case 4:
                separator = "/";
                break;
            default:
                throw new IllegalArgumentException("Wrong separator index");
        }

        textLabel2.setText(separator);
    }

    public void setSecondSeparatorChar(byte separatorIndex)
    {
        String separator;
        switch (separatorIndex)
        {
            case 0:
                separator = ":";
                break;
            case 1:
                separator = ".";
                break;
            case 2:
                separator = "'";
                break;
            case 3:
                separator = "-";
                break;
            case 4:
                separator = "/";
                break;
            default:
                throw new IllegalArgumentException("Wrong separator index");
        }

        // Same index table as setFirstSeparatorChar, applied to the second separator label.
        textLabel4.setText(separator);
    }

    public void setMinHours(int min)
    {
        // Negative minimums are rejected, so these setters cannot restore the -1 unset state.
        if (min < 0)
        {
            throw new IllegalArgumentException("Min hours value must be positive or 0");
        }
        this.minHours = min;
    }

    public void setMinMinutes(int min)
    {
        if (min < 0)
        {
            throw new IllegalArgumentException("Min hours value must be positive or 0");
        }
        this.minMinutes = min;
    }

    public void setMinSeconds(int min)
    {
        if (min < 0)
        {
            throw new IllegalArgumentException("Min hours value must be positive or 0");
        }
        this.minSeconds = min;
    }

    public void setSeparatorChar(byte separatorIndex)
    {
        super.setSeparatorChar(separatorIndex);
        // The base call stores the separator in separatorChar; copying it here keeps both
        // separators alike.
        textLabel4.setText(separatorChar);
    }

    /**
     * Steps the current field by one, wrapping inside [min, max). The value is shifted to start at
     * zero. A full range is added before the step so that stepping below the minimum stays
     * non-negative. The remainder is then shifted back.
     */
    protected void modifySpin(final Object source)
    {
        int value = Integer.parseInt(current.getText());

        int maxH = this.maxHours != -1 ? this.maxHours : 24;
        int maxM = this.maxMinutes != -1 ? this.maxMinutes : 60;
        int maxS = this.maxSeconds != -1 ? this.maxSeconds : 60;

        int minH = this.minHours != -1 ? this.minHours : 0;
        int minM = this.minMinutes != -1 ? this.minMinutes : 0;
        int minS = this.minSeconds != -1 ? this.minSeconds : 0;

        if (current.equals(textLabel1))
        {
            final int hourRange = maxH - minH;

            value -= minH;
            // Example with dateCheck in a 30-day month, where max is 31, min is 1 and the range is
            // 30: plus from 30 gives 29 + 31 = 60, 60 % 30 = 0, plus 1 gives day 1. Minus from 1
            // gives 0 + 29 = 29, plus 1 gives day 30.
            value += hourRange + (source.equals(plus) ? 1 : -1);
            value %= hourRange;
            value += minH;
        }

        else if (current.equals(textLabel3))
        {
            final int minuteRange = maxM - minM;

            value -= minM;
            value += minuteRange + (source.equals(plus) ? 1 : -1);
            value %= minuteRange;
            value += minM;

            // Runs before the month label is rewritten, passing the new month so that the day
            // range and day floor follow it at once.
            monthModified(value);
        }

        else if (current.equals(textLabel5))
        {
            final int secondsRange = maxS - minS;

            value -= minS;
            value += secondsRange + (source.equals(plus) ? 1 : -1);
            value %= secondsRange;
            value += minS;

            // Passes the new year before textLabel5 is rewritten; yearModified reads the month
            // from textLabel3 itself.
            yearModified(value);
        }

        String text = String.valueOf(value);
        // Values below 10 get a leading zero so every field keeps two digits.
        if (text.length() < 2)
        {
            text = "0" + text;
        }

        current.setText(text);
    }

    /**
     * Re-derives what depends on the year. With todayCheck, the month floor is today's month only
     * in the current two-digit year, otherwise 1, and the month is raised to it. With dateCheck,
     * leap status is taken for 2000 plus the value, and the month's day range and the day are
     * re-checked.
     */
    private void yearModified(int value)
    {
        if (todayCheck)
        {
            Calendar cal = Calendar.getInstance();
            int currentMonth = cal.get(Calendar.MONTH) + 1;
            int currentYear = cal.get(Calendar.YEAR);

            currentYear %= 100;

            int selectedYear = value;

            minMinutes = selectedYear == currentYear ? currentMonth : 1;
            checkMonth();
        }

        if (dateCheck)
        {
            isLeapYear = DateUtils.isLeapYear(2000 + value);

            int month = Integer.parseInt(textLabel3.getText());
            // Re-running the month step applies the new leap status, so day 29 in month 2 drops to
            // 28 in a normal year.
            monthModified(month);
            checkDay();
        }
    }

    /**
     * With todayCheck, the day floor becomes today's day when the month equals today's month,
     * otherwise 1. With dateCheck, the exclusive day maximum becomes the month length plus one (29
     * for month 2 in a normal year) and the day is clamped. The value must then be 1 to 12, since
     * it indexes the month tables.
     */
    private void monthModified(int value)
    {

        if (todayCheck)
        {
            Calendar cal = Calendar.getInstance();
            int currentDay = cal.get(Calendar.DAY_OF_MONTH);
            int currentMonth = cal.get(Calendar.MONTH) + 1;

            minHours = value == currentMonth ? currentDay : 1;
        }

        if (dateCheck)
        {
            maxHours = isLeapYear ? daysOfYearLeap[value - 1] + 1 : daysOfYearNormal[value - 1] + 1;
            checkDay();
        }
    }

    /**
     * Clamps the left field into [min, max - 1], defaulting to 1 and 24 when unset; the floor is
     * applied last, so a floor above the ceiling wins.
     */
    private void checkDay()
    {
        int day = Integer.parseInt(textLabel1.getText());
        int maxH = this.maxHours != -1 ? this.maxHours : 24;
        if (day > maxH - 1)
        {
            day = maxH - 1;
        }

        int minH = this.minHours != -1 ? this.minHours : 1;
        if (day < minH)
        {
            day = minH;
        }
        String text = String.valueOf(day);

        if (text.length() < 2)
        {
            text = "0" + text;
        }

        textLabel1.setText(text);
    }

    /**
     * Only raises the center field to its floor (default 1) and never lowers it.
     */
    private void checkMonth()
    {
        int month = Integer.parseInt(textLabel3.getText());
        int minM = this.minMinutes != -1 ? this.minMinutes : 1;
        if (month < minM)
        {
            month = minM;
        }
        String text = String.valueOf(month);

        if (text.length() < 2)
        {
            text = "0" + text;
        }

        textLabel3.setText(text);
    }

    public String getTime()
    {
        // Joins the five labels in field order, not drawn order, e.g. "05-11-24" for left 05,
        // center 11 and right 24 in format 1.
        return textLabel1.getText() + textLabel2.getText() + textLabel3.getText() + textLabel4.getText() + textLabel5.getText();
    }

    public String getLeftText()
    {
        return textLabel1.getText();
    }

    public int getLeft()
    {
        return Integer.parseInt(textLabel1.getText());
    }

    public String getCenterText()
    {
        return textLabel3.getText();
    }

    public int getCenter()
    {
        return Integer.parseInt(textLabel3.getText());
    }

    public String getRightText()
    {
        return textLabel5.getText();
    }

    public int getRight()
    {
        return Integer.parseInt(textLabel5.getText());
    }

    /**
     * Clamps into [minimum, maximum - 1] with defaults 0 and 24, then pads; unlike setCenter and
     * setRight, it triggers no dependent updates.
     */
    public void setLeft(int left)
    {
        int maxH = this.maxHours != -1 ? this.maxHours : 24;
        int minH = this.minHours != -1 ? this.minHours : 0;

        if (left >= maxH)
        {
            left = maxH - 1;
        }

        if (left < minH)
        {
            left = minH;
        }

        String text = String.valueOf(left);
        if (text.length() < 2)
        {
            text = "0" + text;
        }

        textLabel1.setText(text);
    }

    public void setCenter(int center)
    {
        int maxM = this.maxMinutes != -1 ? this.maxMinutes : 60;
        int minM = this.minMinutes != -1 ? this.minMinutes : 0;

        if (center >= maxM)
        {
            center = maxM - 1;
        }

        if (center < minM)
        {
            center = minM;
        }

        String text = String.valueOf(center);
        if (text.length() < 2)
        {
            text = "0" + text;
        }

        textLabel3.setText(text);

        // Applies the month's effects to the day field; with dateCheck on, the clamped value must
        // be 1 to 12.
        monthModified(center);
    }

    public void setRight(int right)
    {
        int maxS = this.maxSeconds != -1 ? this.maxSeconds : 60;
        int minS = this.minSeconds != -1 ? this.minSeconds : 0;

        if (right >= maxS)
        {
            right = maxS - 1;
        }

        if (right < minS)
        {
            right = minS;
        }

        String text = String.valueOf(right);

        if (text.length() < 2)
        {
            text = "0" + text;
        }

        textLabel5.setText(text);

        // Applies the year's effects to the month floor, leap status and day.
        yearModified(right);
    }

    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event)
    {
        QPointF point = mapFromScene(event.scenePos());
        double xx = point.x();
        double yy = point.y();

        // Only the added right field needs its own hit test, done in local coordinates from
        // mapFromScene; other clicks go to the base.
        if  (textLabel5.getBounds().contains(xx, yy))
        {
            setCurrent(textLabel5);
        }
        else
        {
            super.mouseReleaseEvent(event);
        }
        
        KUtils.refQObject(point);
        KUtils.refQObject(event);
    }

    public void release()
    {
        // Drops the added labels before the base release runs.
        textLabel4 = null;
        textLabel5 = null;
        super.release();
    }
}
