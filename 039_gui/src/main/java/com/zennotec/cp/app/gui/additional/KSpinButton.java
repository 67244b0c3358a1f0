package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QLine;

/**
 * A <code>KSpinButton</code> provides user with ability to pick an hour/minute or minute/second
 * values. This can assume 12h or 24h (H:M or M:S) time format.
 * Two <code>KSpinButton</code>'s can be used to pick a precise hour/minute/second time or a time interval.
 * 2 possible sizes are available: normal and small.<br><br>
 *
 * In order to use the <code>KSpinButton</code>, you need to specify
 * the orientation: <code>HOUR_MINUTES_TYPE</code> or <code>MINUTE_SECONDS_TYPE</code><br><br>
 * Example:<br><br>
 * <pre>
 * KSpinButton spinButton =
 *   new KSpinButton(KSpinButton.MINUTE_SECONDS_TYPE);
 * </pre>
 *
 * To get the current value, simply call <code>getTime</code> method.<br><br>
 *
 * Example:<br><br>
 * <pre>
 * String time = spinButton.getTime();
 * </pre>
 *
 */
public class KSpinButton extends KActionPanel {
    /**
     * The auto-repeat interval in milliseconds. It can be overridden with the system property
     * bje.cp.spinButton.interval and defaults to 150.
     */
    public static final int SPIN_BUTTON_TIMEOUT = Integer.getInteger("bje.cp.spinButton.interval", 150);

    static final int HEIGHT_9 = 130, HEIGHT_12 = 185, HEIGHT_SMALL_9 = 75, HEIGHT_SMALL_12 = 106;
    static final KInsets LABEL_INSETS_9 = new KInsets(0, 0, 26, 0),
        LABEL_INSETS_12 = new KInsets(0, 0, 37, 0),
        LABEL_INSETS_SMALL_9 = new KInsets(0, 0, 5, 0),
        LABEL_INSETS_SMALL_12 = new KInsets(0, 0, 13, 0);
    static final int BUTTON_HEIGHT_SMALL_9 = 40, BUTTON_HEIGHT_SMALL_12 = 56,
        SEPARATOR_HEIGHT_9 = 46, SEPARATOR_HEIGHT_12 = 54,
        SEPARATOR_HEIGHT_SMALL_9 = 34, SEPARATOR_HEIGHT_SMALL_12 = 52;

    /**
     * Specifies hours and minutes SpinButton's orientation
     */
    public static final byte HOUR_MINUTES_TYPE = 0;

    /**
     * Specifies minutes and seconds SpinButton's orientation
     */
    public static final byte MINUTE_SECONDS_TYPE = 1;

    /**
     * 24h time format
     */
    public static final byte MAX_HOURS = 24;

    /**
     * Minutes per hour
     */
    public static final byte MAX_MINUTES = 60;

    /**
     * Seconds per minute
     */
    public static final byte MAX_SECONDS = 60;

    // Identifies minus and plus buttons

    /**
     * &lt;+&gt; plus button
     */
    public static final byte PRESSED_PLUS = 0;

    /**
     * &lt;-&gt; minus button
     */
    public static final byte PRESSED_MINUS = 1;

    /**
     * colon (default)
     */
    public static final byte COLON = 0;

    /**
     * dot
     */
    public static final byte DOT = 1;

    /**
     * apostrophe
     */
    public static final byte APOSTROPHE = 2;

    /**
     * dash
     */
    public static final byte DASH = 3;

    /**
     * slash
     */
    public static final byte SLASH = 4;

    public static final String COLON_SEPARATOR = ":", DOT_SEPARATOR=".",
        APOSTROPHE_SEPARATOR = "'", DASH_SEPARATOR = "-", SLASH_SEPARATOR = "/";

    protected String separatorChar = COLON_SEPARATOR;

    /**
     * Defines time format
     */
    public static final String TIME_FORMAT = "bje.cp.time.format";

    protected static final String AM = "am",
        PM = "pm";

    protected static final byte H24 = 1,
        H12 = 2,
        AMPM = 3;

    protected byte timeFormat = H24;

    protected boolean checkTimeFormat = false;

    protected KLabel textLabel1 = null,
        textLabel2 = null,
        textLabel3 = null,
        ampmLabel = null,
        current = null;

    protected KPushButton plus = null, minus = null;

    protected QTimer timer = null;

    protected int timerDelay = 150;

    protected final byte type;

    protected final boolean isNormalSize;

    protected Object pressed = null;

    /**
     * A value of -1 means no limit has been set, and the MAX_* constants apply instead.
     */
    protected int maxHours = -1, maxMinutes = -1, maxSeconds = -1;

    private boolean isChangeable = true;

    /**
     * @param type      SpinButton's orientation
     * @param _12hFormat    if <code>true</code>, the time format given by the <code>TIME_FORMAT</code> property is applied
     * @param isNormalSize  if <code>true</code>, normal height (default) is used
     */
    public KSpinButton(byte type, boolean _12hFormat, boolean isNormalSize) {
        super("SpinButton");

        // Validate the argument
        switch (type) {
            case HOUR_MINUTES_TYPE:
            case MINUTE_SECONDS_TYPE:
                break;
            default:
                throw new IllegalArgumentException("Illegal type argument");
        }

        this.type = type;
        this.isNormalSize = isNormalSize;

        boolean is9Inch = KUtils.is9Inch();

        double w = GUIConstants.getApplicationButtonSize().width();

        int h = isNormalSize?
            is9Inch?
                HEIGHT_9:
                HEIGHT_12:
            is9Inch?
                HEIGHT_SMALL_9:
                HEIGHT_SMALL_12;

        setSize(w, h);

        // Fonts and colours must be set before initPanel, because initPanel measures the label
        // font and createLabel copies the font and foreground.
        setDefaults(isNormalSize, h);

        // Create the separator bounds
        int sepx = (int) (w - 2) / 2, yy, sepSize;

        sepSize = isNormalSize?
            is9Inch?
                SEPARATOR_HEIGHT_9:
                SEPARATOR_HEIGHT_12:
            is9Inch?
                SEPARATOR_HEIGHT_SMALL_9:
                SEPARATOR_HEIGHT_SMALL_12;

        yy = h - sepSize;

        // A vertical line in the middle of the panel, running from h - sepSize down to the bottom
        // edge.
        setSeparator(new QLine(sepx, yy, sepx, h));

        initPanel();

        if(_12hFormat)
            setCheckTimeFormat();

        // In right-to-left layouts the plus and minus buttons swap positions. This must run after
        // initPanel has created and placed both buttons.
        if(isRTL()) {
            QPointF ptm = plus.pos();

            plus.setPos(minus.pos());
            minus.setPos(ptm);
        }
    }

    /**
     * Create new <code>KSpinButton</code> with specified values
     * in a normal height format.
     *
     * @param type          SpinButton's orientation
     * @param _12hFormat    if <code>true</code>, the time format given by the <code>TIME_FORMAT</code> property is applied
     */
    public KSpinButton(byte type, boolean _12hFormat) {
        this(type, _12hFormat, true);
    }

    /**
     * Create a new <code>KSpinButton</code> with specified alignment
     * and 24h time format.
     *
     * @param type          SpinButton's orientation
     */
    public KSpinButton(byte type) {
        this(type, false);
    }

    /**
     * Returns <code>true</code> if this KSpinButton has Normal size.
     * If this KSpinButton has small size, <code>false</code> is returned
     */
    public boolean isNormalSize() {
        return isNormalSize;
    }

    /**
     * Handle the mouse release event.
     */
    @Override
    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        KScrollableComponent comp1 = textLabel1, comp2 = textLabel3;
        // Only taps inside the two number fields select a field. Taps elsewhere go to the action
        // panel, which handles the buttons.
        QPointF pos = mapFromScene(event.scenePos());
        double xx = pos.x(), yy = pos.y();

        // Check is user clicked on field
        if(comp1.getBounds().contains(xx, yy)) {
            setCurrent(textLabel1);
            KUtils.refQObject(pos);
        }
        else if(comp2.getBounds().contains(xx, yy)) {
            setCurrent(textLabel3);
            KUtils.refQObject(pos);
        }
        else {
            super.mouseReleaseEvent(event);
            KUtils.refQObject(event);
        }
    }

    // Initialize the panel...
    protected void initPanel() {
        boolean is9Inch = KUtils.is9Inch(),
            isNormalSize = getHeight() > GUIConstants.getCellHeight(2);

        // Font metrics of the label font
        QFontMetricsF fm = getFontMetrics();

        // Label insets
        KInsets ins = isNormalSize?
            is9Inch?
                LABEL_INSETS_9:
                LABEL_INSETS_12:
            is9Inch?
                LABEL_INSETS_SMALL_9:
                LABEL_INSETS_SMALL_12;

        int buttonH = isNormalSize?
            (int) GUIConstants.getApplicationButtonSize().height():
            is9Inch?
                BUTTON_HEIGHT_SMALL_9:
                BUTTON_HEIGHT_SMALL_12,
            off = (int) fm.width(' '),
            fieldW = (int) fm.width("22") + 2,
            sepW = (int) fm.width(separatorChar) + off / 2,
            sepX = ((int) getWidth() - sepW) / 2,
            buttonW, buttonY, labelY = 0, labelH = (int) getHeight() - buttonH;

        // Create all labels
        textLabel1 = createLabel("00", ins, true);
        textLabel1.setBounds(sepX - fieldW, labelY, fieldW, labelH);
        add(textLabel1);

        textLabel2 = createLabel(separatorChar, ins, false);
        textLabel2.setBounds(sepX, labelY, sepW, labelH);
        add(textLabel2);

        textLabel3 = createLabel("00", ins, true);
        textLabel3.setBounds(sepX + sepW, labelY, fieldW, labelH);
        add(textLabel3);

        // In normal size the button is one pixel shorter than the application button height.
        if(isNormalSize)
            buttonH--;

        buttonW = ((int) GUIConstants.getApplicationButtonSize().width() - 2) / 2;
        buttonY = (int) getHeight() - buttonH;

        plus = new KPushButton((String) null);
        plus.setIcon(KSkinManager.getImage("03", "050"));
        // The plus button takes the right half and the minus button the left half, with a 2-pixel
        // gap between them.
        plus.setBounds(buttonW+2, buttonY, getWidth()-buttonW-2, buttonH);
        add(plus);

        minus = new KPushButton((String) null);
        minus.setIcon(KSkinManager.getImage("03", "051"));
        minus.setBounds(0, buttonY, buttonW, buttonH);
        add(minus);

        setCurrent(textLabel1);
    }

    // Create a label ....
    protected KLabel createLabel(String text, KInsets ins, boolean clickable) {
        KLabel l = new KLabel(text);
        l.setFont(getFont());
        l.setForeground(getForeground());

        l.setTextInsets(ins);

        l.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        l.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);

        return l;
    }

    protected void moveLabelsX(int off) {
        textLabel1.setX(textLabel1.x() + off);
        textLabel2.setX(textLabel2.x() + off);
        textLabel3.setX(textLabel3.x() + off);

        if (ampmLabel != null)
            ampmLabel.setX(ampmLabel.x() + off);
    }

    protected void moveLabelsY(int off) {
        textLabel1.setY(textLabel1.y() + off);
        textLabel2.setY(textLabel2.y() + off);
        textLabel3.setY(textLabel3.y() + off);

        if (ampmLabel != null)
            ampmLabel.setY(ampmLabel.y() + off);
    }

    private void setCheckTimeFormat() {
        checkTimeFormat = true;

        String h = System.getProperty(TIME_FORMAT);

        if (h != null)
            timeFormat = Byte.valueOf(h).byteValue();

        // addAMPM must run after initPanel, because it reads textLabel1 and textLabel3 to place
        // the am/pm label and shift the fields.
        if (timeFormat == AMPM)
            addAMPM();

        // Hour range depends on the time format
        setMaxHours(timeFormat == H24 ? MAX_HOURS : 12);
    }

    // Create the ampm bounds ...
    private void addAMPM() {
        int off = (int) getFontMetrics().width(' '),
            w = (int) getFontMetrics().width(AM);
        String h;

        // First, move the text labels left
        moveLabelsX(-(w + off) / 2);

        h = textLabel1.getText();

        int hour = Integer.parseInt(h);

        // The label starts from the current hour text. The initial "00" gives am.
        ampmLabel = createLabel(hour > 12? PM: AM, textLabel3.getTextInsets(), false);
        ampmLabel.setBounds(textLabel3.x() + textLabel3.getWidth() + off,
            textLabel3.y(), w, textLabel3.getHeight());

        add(ampmLabel);
    }

    /**
     * Set the specified separator char
     *
     * @param sepChar   separator char value
     * @see #COLON
     * @see #APOSTROPHE
     * @see #DASH
     * @see #SLASH
     * @see #DOT
     */
    public void setSeparatorChar(byte sepChar) {
        switch(sepChar) {
            case COLON:
                separatorChar = COLON_SEPARATOR;
                break;
            case DOT:
                separatorChar = DOT_SEPARATOR;
                break;
            case APOSTROPHE:
                separatorChar = APOSTROPHE_SEPARATOR;
                break;
            case DASH:
                separatorChar = DASH_SEPARATOR;
                break;
            case SLASH:
                separatorChar = SLASH_SEPARATOR;
                break;
            default:
                throw new IllegalArgumentException("Wrong separator index");
        }

        // This only changes the label text. The separator width calculated in initPanel is not
        // recalculated, so a wider character can overlap the fields.
        textLabel2.setText(separatorChar);
    }

    protected void setDefaults(boolean bigSize, int h) {
        setFunctionLineHeight(1);
        setFont(KSkinManager.getFont("SpinButton", bigSize ? "Font" : "Information Font"));
        setForeground(KSkinManager.getColor("ControlFrame", "Foreground"));
        setPressedForeground(KSkinManager.getColor("ControlFrame", "Headline Activated"));
        setBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("PushButton", "Background", 0, 0, 0, h)));
        setDisabledBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("PushButton", "Disabled Background",
            0, 0, 0, h)));
    }

    // Select the current item ...
    protected void setCurrent(KLabel comp) {
        // Restores the normal colour on the field that was selected before, then highlights the
        // new one. Selecting the field that is already current does nothing.
        if (current != comp) {
            if (current != null)
                ((KComponent) current).setForeground(getForeground());
                
            current = comp;
            
            if (current != null)
                ((KComponent) current).setForeground(getPressedForeground());
                
            repaint();
        }
    }

    // Process user input ...
    protected void modifySpin(Object object) {
        int value = Integer.parseInt(current.getText()), maxH, maxM;

        maxH = maxHours != -1? maxHours: MAX_HOURS;
        maxM = maxMinutes != -1? maxMinutes: MAX_MINUTES;

        if (type == HOUR_MINUTES_TYPE) {
            // Check is spinner current position
            if (((QtJambiObject) current).equals(textLabel1)) {
                if (checkTimeFormat && timeFormat == AMPM) {
                    // Check whether "am" or "pm"
                    if ((value == 11 && object.equals(plus)) ||
                        (value == 12 && object.equals(minus)))
                        ampmLabel.setText(ampmLabel.getText().equals(AM) ? PM : AM);

                    // Check special values
                    value += maxH + (object.equals(plus) ? 1 : -1);
                    // Wraps the hour into 1..maxH for the 12h display. With maxH = 12, plus on 12
                    // gives (12 + 12 + 1) % 12 = 1, and minus on 1 gives (1 + 12 - 1) % 12 = 0,
                    // which is shown as 12. The am/pm label flips when the hour goes from 11 up to
                    // 12 or from 12 down to 11.
                    value %= maxH;

                    if (value == 0)
                        value = maxH;
                }
                // Handle hours
                else {
                    // Adds maxH before the +1 or -1 so the sum is never negative before the
                    // modulo. With maxH = 24, minus on 0 gives (0 + 24 - 1) % 24 = 23, and plus on
                    // 23 gives 0.
                    value += maxH + (object.equals(plus) ? 1 : -1);
                    value %= maxH;
                }
            }
            // Handle minutes
            else {
                // The minutes field always wraps at MAX_MINUTES. maxMinutes is not used here; it
                // only limits the left field of a MINUTE_SECONDS_TYPE button.
                value += MAX_MINUTES + (object.equals(plus) ? 1 : -1);
                value %= MAX_MINUTES;
            }
        }
        else if (type == MINUTE_SECONDS_TYPE) {
            // Check is spinner current position
            if (((QtJambiObject) current).equals(textLabel1)) {
                // The left field of a minute/second button wraps at maxM, which is maxMinutes when
                // it has been set and MAX_MINUTES otherwise. For example, with maxM = 60, minus on
                // 00 gives 59.
                value += maxM + (object.equals(plus) ? 1 : -1);
                value %= maxM;
            }
            // Handle seconds
            else {
                // The seconds field always wraps at MAX_SECONDS. maxSeconds is not used here.
                value += MAX_SECONDS + (object.equals(plus) ? 1 : -1);
                value %= MAX_SECONDS;
            }
        }

        String s = String.valueOf(value);

        // Every field is kept two digits wide, so 7 is shown as "07". The Integer.parseInt calls
        // on these labels rely on the text staying numeric.
        if (s.length() < 2)
            s = "0" + s;

        current.setText(s);
    }

    /**
     * Returns the time contained in <code>KSpinButton</code> in string format.
     */
    public String getTime() {
        if (checkTimeFormat && timeFormat == AMPM)
            return String.valueOf(getLeft()) + textLabel2.getText() + textLabel3.getText();

        return textLabel1.getText() + textLabel2.getText() + textLabel3.getText();
    }

    /**
     * Returns the left side value of <code>KSpinButton</code> (hours or minutes).
     */
    public int getLeft() {
        int i = Integer.parseInt(textLabel1.getText());

        // Converts the 1..12 display plus the am/pm label into a 0..23 value. For example, "12 am"
        // gives 0, "12 pm" gives 12, and "03 pm" gives 15.
        if (checkTimeFormat && timeFormat == AMPM) {
            // 12 o'clock counts as 0
            if (i == 12)
                i -= 12;

            // pm hours are shifted by 12
            if (ampmLabel.getText().equals(PM))
                i += 12;
        }

        return i;
    }

    /**
     * Returns KSpinButton's right item (minutes or seconds).
     */
    public int getRight() {
        return Integer.parseInt(textLabel3.getText());
    }

    /**
     * Set the KSpinButton's left item to specified value.
     */
    public void setLeft(int i) {
        // Ignore changes while not changeable
        if (!isChangeable)
            return;

        int maxH, maxM;
        String val;

        maxH = maxHours != -1? maxHours: MAX_HOURS;
        maxM = maxMinutes != -1? maxMinutes: MAX_MINUTES;

        // In 12h modes, an hour of 13..23 is folded to 1..11, for example 15 % 12 = 3. In AMPM
        // mode, the label becomes pm whenever i is at least maxHours.
        if (checkTimeFormat) {
            if (timeFormat == AMPM)
                ampmLabel.setText(i < maxHours ? AM : PM);
 
            if (timeFormat == AMPM || timeFormat == H12)
                i = (i >= maxHours && i < MAX_HOURS) ? i % maxHours: i;
        }

        // Check for out of bound entry value ...
        if (type == HOUR_MINUTES_TYPE && i >= maxH)
            i = maxH - 1;
        else if (type == MINUTE_SECONDS_TYPE && i >= maxM)
            i = maxM - 1;

        // In AMPM mode the display has no 0 hour, so 0 is shown as maxHours, for example 0 becomes
        // 12 am.
        if(checkTimeFormat && timeFormat == AMPM && i == 0)
            i = maxHours;

        val = String.valueOf(i);

        if (val.length() < 2)
            val = "0" + val;

        textLabel1.setText(val);
    }

    /**
     * Set the <code>KSpinButton</code>'s right item to specified value
     *
     * @param i     value
     */
    public void setRight(int i) {
        // Ignore changes while not changeable
        if (!isChangeable)
            return;

        // Check for out of bound entry value ...
        if (i >= MAX_MINUTES)
            i = MAX_MINUTES - 1;

        String val = String.valueOf(i);

        if (val.length() < 2)
            val = "0" + val;

        textLabel3.setText(val);
    }

    /**
     * Set the <code>KSpinButton</code> to handle specified maximum
     * minutes value.
     *
     * @param max   maximum minute value
     */
    public void setMaxMinutes(int max) {
        // Zero is rejected, because the limits are used as modulo divisors.
        if (max <= 0)
            throw new IllegalArgumentException("Max minutes value must be positive");
        maxMinutes = max;
    }

    /**
     * Set the <code>KSpinButton</code> to handle specified maximum
     * hour value.
     *
     * @param max   maximum hour value
     */
    public void setMaxHours(int max) {
        if (max <= 0)
            throw new IllegalArgumentException("Max hours value must be positive");
        maxHours = max;
    }

    /**
     * Set the <code>KSpinButton</code> to handle specified maximum
     * seconds value.
     *
     * @param max   maximum seconds value
     */
    public void setMaxSeconds(int max) {
        if (max <= 0)
            throw new IllegalArgumentException("Max hours value must be positive");
        maxSeconds = max;
    }

    /**
     * Map different action events to the KSpinButton ...
     *
     * @param actionPerformed   action id
     * @param origin            original action
     *
     * @return action
     */
    @Override
    protected KAction mapActionEvent(int actionPerformed, KAction origin) {
        // Start the timer
        if (actionPerformed == 0) {
            pressed = origin.getSource();
            startTimer();
        }
        // Stop the timer
        else if (actionPerformed == 2)
            stopTimer();
        // Modify KSpinButton
        else if (actionPerformed == 3) {
            stopTimer();
            modifySpin(origin.getSource());
        }

        // The plus button yields action value 1, and every other source yields 0.
        return new KAction(this, ((QtJambiObject) origin.getSource()).equals(plus) ? KAction.ACTION_PLUS : KAction.ACTION_MINUS);
    }

    // Start the timer ...
    private void startTimer() {
        // The timer is created once and then reused. It repeats every SPIN_BUTTON_TIMEOUT
        // milliseconds and calls timeout() until it is stopped.
        if (timer == null) {
            timer = new QTimer();
            timer.setSingleShot(false);
            timer.setInterval(SPIN_BUTTON_TIMEOUT);
            timer.timeout.connect(this, "timeout()");
        }

        timer.start();
    }

    // stop the timer ...
    private void stopTimer() {
        if (timer != null)
            timer.stop();
    }

    /**
     * Applies one step for the button last recorded by mapActionEvent.
     */
    void timeout() {
        modifySpin(pressed);
    }

    @Override
    public void release() {
        // Disposes of the native timer before the references are dropped. Once release has run,
        // none of this panel's methods that use the labels or buttons may be called.
        if(timer != null) {
            ((QtJambiObject) timer).dispose();
            timer = null;
        }

        textLabel1 = null;
        textLabel2 = null;
        textLabel3 = null;
        ampmLabel = null;
        current = null;
        plus = null;
        minus = null;

        super.release();
    }

    public void setChangeable(boolean changeable) {
        this.isChangeable = changeable;
    }

    public boolean isChangeable() {
        return isChangeable;
    }
    
    @Override
    public void setHighlighted(boolean highlighted) {
        super.setHighlighted(highlighted);
        
        plus.setHighlighted(highlighted);
        minus.setHighlighted(highlighted);
    }
}
