package com.zennotec.cp.app.gui.settings;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Color;

/**
 * Committed value is kept in value; the slider may hold an uncommitted value, and isModified
 * reports the difference. Plus and minus step the slider by one block per release and repeat every
 * 100 ms while held, via the timer.
 */
public class KSliderFrame extends KPanel implements KActionListener,
        ChangeListener, ActionListener {
    /** The headline. */
    protected KLabel headline;

    /** The current un-committed value. */
    protected KLabel current;

    /** The slider. */
    protected KSlider slider;

    /** The plus button to increase the value. */
    protected KPushButton plus;

    /** The minus button to decrease the value. */
    protected KPushButton minus;

    /** The minimum value label. */
    protected KLabel min;

    /** The maximum value label. */
    protected KLabel max;

    /** The timer. */
    protected Timer timer;

    /** The boolean variable to determine whether the plus or minus button was pressed */
    protected boolean isPlus = false;

    /** The committed value */
    private double value;

    /** The change listener */
    private ChangeListener listener;

    /**
     * Creates a new KSliderFrame object with elements for headline, current value, slider as well as minimum and maximum value, plus and
     * minus buttons to modify the current value.
     */
    public KSliderFrame() {
        super(null, "Slider frame");

        setSize(462, 75);
        // Layout on a 462x75 panel: minus, min label, slider, max label, plus from left to right,
        // swapped end to end when right-to-left is set.
        setBackgroundImage(ImageManager.getImage("CP_CF", "def",
                "CP_CF6.4.1-app"));
        setBackgroundImageDrawStyle(5);

        addFunctionLine(LookAndFeel.getLFColor("ControlFrame",
                "Function Line Neutral"));
        setFunctionLineHeight(1);

        Color color = LookAndFeel.getLFColor("SpinButton", "Headline Color");
        Color sliderLabelColor = color;
        headline = new KLabel();
        headline.setBounds(0, 0, (getWidth() / 2) - 50, 25);
        headline.setHorizontalAlignment(10);
        headline.setHorizontalTextPosition(10);
        headline.setText("Value: ");
        headline.setForeground(color);
        add(headline);

        current = new KLabel();
        current.setBounds(getWidth() / 2 - 50, 0, 100, 25);
        current.setHorizontalAlignment(0);
        current.setHorizontalTextPosition(0);
        current.setForeground(color);
        add(current);

        // Read from the system property bje.cp.rtl.user; false when the property is absent.
        rightToLeft = Boolean.getBoolean("bje.cp.rtl.user");

        minus = new KPushButton("", true, false);
        minus.setBounds(rightToLeft ? 399 : 0, 26, 63, 49);
        minus.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_minus");
        minus.addKActionListener(this);
        add(minus);

        min = new KLabel();
        min.setBounds(rightToLeft ? 335 : 64, 26, 63, 49);
        min.setForeground(sliderLabelColor);
        add(min);

        slider = new KSlider(0, 1, 0, 100);
        slider.setRightToLeft(rightToLeft);

        slider.setBounds(128, 26, 207, 49);
        slider.addChangeListener(this);
        add(slider);

        max = new KLabel();
        max.setBounds(rightToLeft ? 64 : 335, 26, 63, 49);
        max.setForeground(sliderLabelColor);
        add(max);

        plus = new KPushButton("", true, false);
        plus.setBounds(rightToLeft ? 0 : 399, 26, 63, 49);
        plus.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_plus");
        plus.addKActionListener(this);
        add(plus);

        timer = new Timer(100, this);
    }

    /**
     * Sets the slider change listener.
     * 
     * @param listener
     */
    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the minimum value of this frame.
     * 
     * @param min the minimum value
     */
    public void setMin(int min) {
        slider.setMinimum(min);
        this.min.setText(String.valueOf(min));
    }

    /**
     * Sets the maximum value of the frame.
     * 
     * @param max the max value of the slider frame
     */
    public void setMax(int max) {
        slider.setMaximum(max);
        this.max.setText(String.valueOf(max));
    }

    /**
     * Sets the current value, updates the buttons.
     * 
     * @param aValue the current value.
     */
    public void setValue(double aValue) {
        // The slider keeps the unmirrored value; its UI mirrors the position in right-to-left
        // mode.
        value = Math.round(aValue);
        slider.setValue((int) Math.round(aValue));
        current.setText(String.valueOf((int) value));
        // Buttons are only disabled here, never re-enabled, and the value is compared unmirrored
        // against the slider bounds; stateChanged resets both buttons when the slider fires.
        if (value == slider.getMaximum()) {
            plus.setEnabled(false);
        } else if (value == slider.getMinimum()) {
            minus.setEnabled(false);
        }
    }

    /**
     * Set extent
     * 
     * @param ext
     */
    public void setExtent(double ext) {
        slider.setDoubleExtent(ext);
    }

    /**
     * Set the headline of the text.
     * 
     * @param str the text
     */
    public void setHeadline(String str) {
        headline.setText(str);
    }

    /**
     * Gets the slider value (not necessarily committed!).
     * 
     * @return the current value
     */
    public double getValue() {
        return slider.getDoubleValue();
    }

    /**
     * Whether the slider was modified
     * 
     * @return true if modified, otherwise false
     */
    public boolean isModified() {
        return (value != slider.getDoubleValue());
    }

    /**
     * Changes the value of the slider on button release.
     * 
     * @param e
     */
    private void buttonReleased(KAction e) {
        PComponent source = e.getSource();
        if (source.equals(minus)) {
            // In right-to-left mode the slider is mirrored, so the scroll direction is reversed to
            // keep minus decreasing the shown value.
            slider.scrollByBlock(rightToLeft ? 1 : -1, true);
        } else if (source.equals(plus)) {
            slider.scrollByBlock(rightToLeft ? -1 : 1, true);
        }

        // The timer started on the rising edge must stop on every release, long or short, or the
        // slider keeps scrolling.
        timer.stop();

        if (listener != null) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Implementation of KActionListener.
     */
    public void longPress(KAction e) {
    }

    /**
     * Implementation of KActionListener.
     */
    public void risingEdge(KAction e) {
        // The source is remembered so the timer callback knows which way to scroll; any source
        // other than plus counts as minus.
        isPlus = e.getSource().equals(plus);
        timer.start();
    }

    /**
     * Implementation of KActionListener.
     */
    public void releasedLong(KAction e) {
        buttonReleased(e);
    }

    /**
     * Implementation of KActionListener.
     */
    public void releasedShort(KAction e) {
        buttonReleased(e);
    }

    /**
     * Implementation of ChangeListener.
     * 
     * @see com.zalnoren.mgui.event.ChangeListener#stateChanged
     * @param e the change event
     */
    public void stateChanged(ChangeEvent e) {
        // Both buttons are re-enabled first and then at most one is disabled at a bound; with
        // minimum equal to maximum only minus gets disabled.
        current.setText(String.valueOf(slider.getValue()));

        minus.setEnabled(true);
        plus.setEnabled(true);
        if (slider.getValue() == slider.getMinimum()) {
            minus.setEnabled(false);
        } else if (slider.getValue() == slider.getMaximum()) {
            plus.setEnabled(false);
        }

        // propagate the state change
        if (listener != null) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Implementation of the ActionListener used by the timer. Scrolls the slider in the pressed direction and stops the timer at
     * the slider bounds.
     * 
     * @see com.zalnoren.mgui.event.ActionListener#actionPerformed
     */
    public void actionPerformed(ActionEvent e) {
        if (isPlus) {
            slider.scrollByBlock(rightToLeft ? -1 : 1, true);
            // Auto-repeat stops itself at the slider bound so the timer does not keep firing while
            // the button is held.
            if (slider.getValue() == slider.getMaximum()) {
                timer.stop();
            }
        } else {
            slider.scrollByBlock(rightToLeft ? 1 : -1, true);
            if (slider.getValue() == slider.getMinimum()) {
                timer.stop();
            }
        }

        // propagate the state change
        if (listener != null) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }
}
