package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

/**
* This class implements the month display screen for the month view.
* The display consists of 3 parts:
*
* <ul>
* <li>- toggle buttons for each day</li>
* <li>- the name of the month</li>
* <li>- navigation between months</li>
* </ul>
*
*/
public class KMonthView extends KPanel
    implements KActionListener, KSections, KImages, KFonts, KColors
{
    /**
    * The size of each day button.
    */
    public static final Dimension dayRect = Dimension.getDimension(58, 46);

    public static final int leftInset = 6;
    public static final int topInset = 6;
    private boolean special = false;
    public static final int horizontalGap = 6;
    public static final int verticalGap = 6;

    // state
    /**
    * All the buttons for the days of month.
    * @see #dispose()
    */
    protected KPushButton[] days;

    /**
    * The label with the name of the month.
    * @see #dispose()
    */
    protected KLabel label;

    /**
    * The button for navigation to the previous month.
    * @see #dispose()
    */
    protected KPushButton prevMonth;

    /**
    * The button for navigation to the next month.
    * @see #dispose()
    */
    protected KPushButton nextMonth;

    /**
    * The selected day button.
    * Represents the cursor position in the built in GUI
    * implementation.
    */
    protected KPushButton currentSelected;

    /**
    * Contains all the marked Day Button objects.
    * @see #dispose()
    */
    protected Vector marked;

    /**
    * Contains all the registered {@link KActionListener} objects.
    * @see #dispose()
    */
    protected Vector listeners;

    /**
    * The index of the currently shown month.
    * @see #setMonth(int)
    */
    protected int id;

    // look and feel
    /**
    * The color for an non-marked day.
    * @see #initDefaults()
    * @see #dispose()
    */
    protected Color foreground;

    /**
    * The color for a marked day.
    * @see #initDefaults()
    * @see #dispose()
    */
    protected Color foregroundMarked;

    /**
    * The color for the color of the name of the month label.
    * @see #initDefaults()
    * @see #dispose()
    */
    protected Color labelColor;

    /**
    * The background image of the display.
    * A background is used instead the background color.
    * The background is set as background image.
    * @see #initDefaults()
    * @see #dispose()
    */
    protected Image background;

    /**
    * The background of the current selected day.
    * A box filled with the highlight background color.
    * Used when painting the current selected day.
    * @see #initDefaults()
    * @see #dispose()
    */
    protected Image backgroundSelected;

    /**
    * The image of the left arrow button which is used for
    * switching to the previous month.
    * @see #initDefaults()
    * @see #dispose()
    */
    protected Image leftArrow;

    /**
    * The image of the right arrow button which is used for
    * switching to the next month.
    * @see #initDefaults()
    * @see #dispose()
    */
    protected Image rightArrow;

    /**
    * The font for all describing text, except for the name of the month.
    * @see #initDefaults()
    */
    protected Font functionFont;
    /**
    * The font for the name of the month.
    * @see #initDefaults()
    */
    protected Font labelFont;

    /**
    * Constructor. Sets preferred component size and
    * invokes {@link #initDefaults()}.
    */
    public KMonthView()
    {
        // set preferred size
        setSize(390, 319);
        // initDefaults must run before setMonth, because init reads the fonts, colors and arrow
        // images it loads; marked and listeners are also created here, so listeners can be
        // registered before any month is shown.
        initDefaults();
    }

    // ----------- Local methods -----------------------------------------------
    /**
    * Initializes all look and feel parameters.
    * @see #foreground
    * @see #foregroundMarked
    * @see #functionFont
    */
    private void initDefaults()
    {
        marked = new Vector();
        listeners = new Vector();

        // init look and feel
        foreground = LookAndFeel.getLFColor("MonthView", "Day Default");
        foregroundMarked = LookAndFeel.getLFColor("MonthView", "Day Marked");
        labelColor = LookAndFeel.getLFColor("MonthView", "Label Color");
        functionFont = LookAndFeel.getLFFont("MonthView", "Function Description Font");
        labelFont = LookAndFeel.getLFFont("MonthView", "Font");

        // background image
        background = ImageManager.getImage("CP_CF", "def", "CP_CF6.4.3-app");
        setBackgroundImage(background);
        setBackgroundImageDrawStyle(5);

        boolean light = false;
        String skin = ImageManager.getCurrentSkin();

        if("LIGHT".equals(skin))
        {
            light = true;
        }

        // The highlight image is exactly one day button in size, so it fills the selected button
        // completely.
        backgroundSelected  = Env.getShared().createImage(dayRect.width, dayRect.height);

        Graphics g = backgroundSelected.getGraphics();

        // The highlight is brightened on the LIGHT skin and darkened on every other skin, so it
        // still differs from the background.
        if(light)
        {
            g.setColor(LookAndFeel.getLFColor("Defaults", "Highlight Background").brighter());
        }
        else
        {
            g.setColor(LookAndFeel.getLFColor("Defaults", "Highlight Background").darker());
        }

        g.fillRect(0, 0, dayRect.width, dayRect.height);

        leftArrow = ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_left");
        rightArrow = ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_right");

        // Read from a system property once, here; init later takes its layout direction from this
        // setting.
        setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
    }

    /**
    * Initializes the panel.
    * All the buttons for the days of the month, the navigation
    * buttons and the month label are created and added to this panel.
    * @see #dispose()
    */
    private void init()
    {
        removeAll();
        // Old day buttons, label and arrows are disposed before new ones are created, so switching
        // months does not leak components.
        disposeDays();
        marked.clear();

        boolean isRightToLeft = isRightToLeft();

        // create buttons for each day in the month
        int count = KAnnualView.getDayCount(id);
        // The array length follows the month's day count, so callers indexing days must stay below
        // getDayCount(id).
        days = new KPushButton[count];

        for(int i = 0; i < count; i++)
        {
            // Days are laid out six per row: with 58 wide buttons and a gap of 6, day index 7
            // lands in column 1 at x = 6 + 1 * 64 = 70 and in row 1.
            int x = leftInset + (i % 6) * (dayRect.width+horizontalGap);

            // In right-to-left mode the column is mirrored across the panel width, so the first
            // day sits at the right edge; this uses the current bounds, so the panel must already
            // have its width.
            x = isRightToLeft ? _bounds.width-x-dayRect.width:x;

            days[i] = new KPushButton(String.valueOf(i+1), true, false);

            days[i].setFont(functionFont);
            days[i].setForeground(foreground);
            days[i].setBounds(x,
                              topInset + (i/6)*(dayRect.height+verticalGap),
                              dayRect.width, dayRect.height);
            days[i].addKActionListener(this);
            add(days[i]);
        }

        // label with the name of the month
        String labelName = KAnnualView.getName(id);
        // The label is 16 pixels wider than its text to leave a margin; both the label and the
        // previous-month arrow are placed from this width.
        int labelWidth = labelFont.getStringWidth (labelName)+16;
        // The previous arrow ends flush left of the label: the label spans 326 - labelWidth up to
        // 326, and the 64 wide arrow starts 64 pixels further left, at 262 - labelWidth.
        int prevX = 262-labelWidth;
        // Mirrored with the arrow's own width of 64, so the arrow keeps its size and swaps sides.
        prevX = isRightToLeft ? _bounds.width-prevX-64:prevX;

        // In right-to-left mode the arrow images swap, so "previous" still points away from the
        // reading direction.
        prevMonth = new KPushButton ("",(isRightToLeft ?rightArrow :leftArrow), true);
        prevMonth.setHorizontalAlignment (0);
        prevMonth.setVerticalAlignment (0);
        prevMonth.setBounds (prevX, 267, 64, 52);
        prevMonth.addKActionListener (this);
        add (prevMonth);

        // arrows
        prevX= 326;
        prevX = isRightToLeft ? _bounds.width-prevX-64:prevX;
        nextMonth = new KPushButton ("",(isRightToLeft ?leftArrow :rightArrow),true);
        nextMonth.setHorizontalAlignment (0);
        nextMonth.setVerticalAlignment (0);
        nextMonth.setBounds (prevX, 267, 64, 52);
        nextMonth.addKActionListener (this);
        add (nextMonth);

        prevX=326-labelWidth;
        if(isRightToLeft)
        {
            // Mirrored with the label width instead of 64, because the label and the arrows differ
            // in width.
            prevX = _bounds.width-prevX-labelWidth;
        }
        label = new KLabel(labelName);
        label.setFont(labelFont);
        label.setForeground(labelColor);
        label.setHorizontalAlignment(0);
        label.setVerticalAlignment(0);
        label.setBounds(prevX, 267, labelWidth, 52);

        add(label);
    }

    // ----------- public interface --------------------------------------------
    /**
    * Shows the actual month and invokes {@link #init()}.
    * @param id - the index of the month to be set in the model.
    * @see #init()
    */
    public void setMonth(int id)
    {
        this.id = id;
        init();
    }

    /**
    * Uninitializes the panel.
    * In general the component will not be usable after calling dispose().
    * @see #disposeDays()
    */
    public void dispose()
    {
        if(isDisposed())
        {
            return;
        }

        // Runs only once; a second call returns early, because marked and listeners are null after
        // the first call.
        super.dispose();

        disposeDays();

        foreground = null;
        foregroundMarked = null;
        labelColor = null;
        background = null;
        leftArrow = null;
        rightArrow = null;
        functionFont = null;
        labelFont = null;

        if(backgroundSelected != null)
        {
            backgroundSelected.dispose();
            backgroundSelected = null;
        }

        // Clearing and then nulling these means any later setMarked, getMarked or listener call
        // fails on the null Vector.
        marked.clear();
        marked = null;

        listeners.clear();
        listeners = null;
    }

    /**
    * Disposes all day buttons, the month label and the navigation buttons.
    * {@link #days} will be set to <tt>null</tt>.
    * @see #dispose()
    * @see #days
    */
    private void disposeDays()
    {
        // days, label and the arrows are created together in init, so when days is non-null the
        // others are treated as present too.
        if(days != null)
        {
            for(int i = 0; i < days.length; i++)
            {
                days[i].dispose();
                days[i] = null;
            }

            days = null;
            label.dispose();
            label = null;
            prevMonth.dispose();
            prevMonth = null;
            nextMonth.dispose();
            nextMonth = null;
        }
    }

    /**
    * Set all the days as marked from a given array.
    * The look and feel is changed (foreground color) for each of the marked days.
    * @param markedDays - the indexes of the days to be marked/
    * @see #foreground
    * @see #foregroundMarked
    */
    public void setMarked(int[] markedDays)
    {
        // Earlier marks are reset to the normal color before the new set is applied, so marks are
        // replaced rather than added.
        for(int i = 0; i < marked.size(); i++)
        {
            KPushButton day = (KPushButton) marked.elementAt(i);

            day.setForeground(foreground);
            day.setPressedForeground(foreground);
        }

        marked.clear();

        for(int i = 0; i < markedDays.length; i++)
        {
            // Indexes are zero-based into days; a value outside 0..days.length-1 throws before the
            // remaining days are marked, and duplicates are added twice.
            KPushButton day = days[markedDays[i]];

            marked.add(day);

            day.setForeground(foregroundMarked);
            day.setPressedForeground(foregroundMarked);
        }
    }

    /**
    * Returns all marked days before the UI has been removed from the screen.
    * @return all marked days
    */
    public int[] getMarked()
    {
        int[] result = new int[marked.size()];

        for(int i = 0; i < marked.size(); i++)
        {
            KPushButton day = (KPushButton) marked.elementAt(i);

            // Maps each marked button back to its day index; the result keeps the order in which
            // days were marked.
            for(int j = 0; j < days.length; j++)
            {
                if(day.equals(days[j]))
                {
                    result[i] = j;
                }
            }
        }

        return result;
    }

    /**
    * Returns the selected day before the UI has been removed from the screen.
    * @return the selected day, or -1 if none is selected
    */
    public int getSelectedDay()
    {
        // Throws if no month has been set yet, because days is still null.
        for(int i = 0; i < days.length; i++)
        {
            if(days[i].equals(currentSelected))
            {
                return i;
            }
        }

        return -1;
    }

    /**
    * Sets a day as selected.
    * The selected day button gets {@link #backgroundSelected} as background image.
    * @param day - the day which should be selected.
    * @return the selected day, or -1 if the day is out of range
    * @see #currentSelected
    */
    public int setSelectedDay(int day)
    {
        // Values above 30 are rejected, while values inside 0..30 that are past the month's end
        // are clamped to its last day; for example 30 in a 28 day month selects index 27.
        if(day > 30 || day < 0)
        {
            return -1;
        }

        if(day >= days.length)
        {
            day = days.length - 1;
        }

        if(currentSelected != null)
        {
            // Only one button carries the highlight at a time, so the old one loses it first.
            currentSelected.setBackgroundImage(null);
        }

        currentSelected = days[day];

        // set the background of the actually selected
        // day to the highlight image
        currentSelected.setBackgroundImage(backgroundSelected);
        currentSelected.setBackgroundImageDrawStyle(5);

        return day;
    }

    // ------- Event propagating and handling ----------------------------------
    protected void press(KAction action)
    {
        KPushButton source = (KPushButton) action.getSource();

        // In special mode the first press moves the selection and a second press on the selected
        // day marks it; a marked day is never unmarked here.
        if(special)
        {
            if(source.equals(currentSelected))
            {
                boolean shouldMark = !marked.contains(source);

                if(shouldMark)
                {
                    source.setForeground(shouldMark ?foregroundMarked :foreground);
                    source.setPressedForeground(shouldMark ?foregroundMarked :foreground);
                    marked.add(source);
                    // Marking fires action type 2 and a change of selection fires type 5, both to
                    // releasedShort.
                    fireKActionEvent(2, 3);
                }
            }
            else
            {
                if(currentSelected != null)
                {
                    currentSelected.setBackgroundImage(null);
                }

                currentSelected = source;
                currentSelected.setBackgroundImage(backgroundSelected);
                currentSelected.setBackgroundImageDrawStyle(5);
                fireKActionEvent(5, 3);
            }
        }
        else
        {
            // In normal mode each press toggles the mark and no event is fired.
            boolean shouldMark = !marked.contains(source);

            source.setForeground(shouldMark ?foregroundMarked :foreground);
            source.setPressedForeground(shouldMark ?foregroundMarked :foreground);

            if(shouldMark)
            {
                marked.add(source);
            }
            else
            {
                marked.remove(source);
            }
        }
    }

    /**
    * Registers a {@link KActionListener}
    * @param listener - the listener to be added to the {@link KMonthView}
    */
    public void addKActionListener(KActionListener listener)
    {
        // Duplicates are ignored, so a listener is notified once per event.
        if(!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
    * Unregisters a previously registered {@link KActionListener}
    * @param listener - the listener to be removed from the {@link KMonthView}
    */
    public void removeKActionListener(KActionListener listener)
    {
        listeners.remove(listener);
    }

    // kType 3 notifies releasedShort, kType 2 notifies releasedLong
    private void fireKActionEvent(int actionType, int kType)
    {
        if(listeners.size() == 0)
        {
            return;
        }

        KAction action = new KAction(this, actionType);

        for(int i = 0; i < listeners.size(); i++)
        {
            KActionListener listener = (KActionListener) listeners.elementAt(i);

            if(kType == 3)
            {
                listener.releasedShort(action);
            }
            else if(kType == 2)
            {
                listener.releasedLong(action);
            }
        }
    }

    // ------- KActionListener implementation -----------------------------------
    /**
    * This method is not used for the {@link KMonthView} panel.
    * @param action the component that has fired a new longPress action
    */
    public void longPress(KAction action)
    {
        // empty implementation
    }

    /**
    * This method is not used for the {@link KMonthView} panel.
    * @param action the component that the rising edge action has been fired for
    */
    public void risingEdge(KAction action)
    {
        // empty implementation
    }

    /**
    * If the next month button was pressed it fires a new {@link KAction} event
    * of type 7 to the releasedLong() method of the listeners.
    * If the previous month button was pressed it fires a new KAction event
    * of type 6 to the releasedLong() method of the listeners.
    * In all other cases the method calls {@link #press(KAction)}.
    * @see #nextMonth
    * @see #prevMonth
    * @see #press(KAction)
    * @param action the component that has fired a new releasedLong action
    */
    public void releasedLong(KAction action)
    {
        // Arrow presses only fire type 7 (next) or 6 (previous); the caller is expected to switch
        // the month with setMonth.
        if(action.getSource().equals(nextMonth))
        {
            fireKActionEvent(7, 2);
        }
        else if(action.getSource().equals(prevMonth))
        {
            fireKActionEvent(6, 2);
        }
        else
        {
            press(action);
        }
    }

    /**
    * If the next month button was pressed it fires a new KAction event
    * of type 7 to the releasedShort() method of the listeners.
    * If the previous month button was pressed it fires a new KAction event
    * of type 6 to the releasedShort() method of the listeners.
    * In all other cases the method calls {@link #press(KAction)}.
    * @param action the component that has fired a new <b>released</b> action
    * @see #nextMonth
    * @see #prevMonth
    * @see #press(KAction)
    */
    public void releasedShort(KAction action)
    {
        if(action.getSource().equals(nextMonth))
        {
            fireKActionEvent(7, 3);
        }
        else if(action.getSource().equals(prevMonth))
        {
            fireKActionEvent(6, 3);
        }
        else
        {
            press(action);
        }
    }

    /**
     * Chooses how day presses behave in press; it takes effect from the next press.
     */
    public void setSpecial(boolean special)
    {
        this.special = special;
    }

    public boolean isSpecial()
    {
        return special;
    }

}
// end KMonthView
