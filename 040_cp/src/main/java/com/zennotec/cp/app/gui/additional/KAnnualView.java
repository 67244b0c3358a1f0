/*
 * A component for one month: it holds a month index from 0 to 11, a label looked up in a static
 * name table, and an array of marked day numbers. Painting is left to the look-and-feel UI found
 * under the key "AnnualViewUI". Day counts come from the long and short month tables, with
 * February fixed at 29. A click goes to a single listener as a short release.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;

public class KAnnualView extends PComponent implements Clickable {

    public static final int JANUARY = 0, FEBRUARY = 1, MARCH = 2, APRIL = 3,
            MAY = 4, JUNE = 5, JULY = 6, AUGUST = 7, SEPTEMBER = 8,
            OCTOBER = 9, NOVEMBER = 10, DECEMBER = 11;

    /** months with 31 days */
    public static final int[] longMonths = new int[] { JANUARY, MARCH, MAY,
            JULY, AUGUST, OCTOBER, DECEMBER };

    /** months with 30 days */
    public static final int[] shortMonths = new int[] { APRIL, JUNE,
            SEPTEMBER, NOVEMBER };

    /**
     * Shared by every instance. setNames must run before setMonth or getName(int), otherwise they
     * throw NullPointerException; an id beyond the array throws ArrayIndexOutOfBoundsException.
     */
    protected static String[] months;

    /**
     * Month index, compared against the constants above; it is 0 (JANUARY) until setMonth runs.
     */
    protected int name;

    /**
     * Null until set; getMarkedDays replaces null with an empty array and returns the stored array
     * itself.
     */
    protected int[] marked;

    protected String label;

    private KActionListener listener;

    public KAnnualView() {
        super();

        setOpaque(true);
        setSize(191, 103);
        label = null;

        updateUI();
    }

    public String getName() {
        // Returns the month label, which stays null until setMonth runs.
        return label;
    }

    /**
     * set the month names
     * 
     * @param names
     */
    public static void setNames(String[] names) {
        months = names;
    }

    /**
     * set month and its label
     * 
     * @param id
     *            -> int id
     */
    public void setMonth(int id) {
        name = id;
        this.label = months[id];
    }

    public int getMonth() {
        return name;
    }

    public static String getName(int id) {
        return months[id];
    }

    /**
     * set marked days and refresh component
     * 
     * @param marked
     *            -> array of int to be marked
     */
    public void setMarkedDays(int[] marked) {
        this.marked = marked;
        repaint();
    }

    public int[] getMarkedDays() {
        if (marked == null) {
            marked = new int[0];
        }

        return marked;
    }

    /**
     * Checks the long months, then the short months, then February. Example: name 3 (APRIL) is
     * found in shortMonths and gives 30; 12 matches nothing and throws IllegalStateException.
     */
    public int getDayCount() {
        for (int i = 0; i < longMonths.length; i++) {
            if (longMonths[i] == name) {
                return 31;
            }
        }
        for (int i = 0; i < shortMonths.length; i++) {
            if (shortMonths[i] == name) {
                return 30;
            }
        }
        if (FEBRUARY == name) {
            return 29;
        }
        throw new IllegalStateException("Unknown month ???");
    }

    /**
     * Same lookup as the instance method, for any given id.
     */
    public static int getDayCount(int id) {
        for (int i = 0; i < longMonths.length; i++) {
            if (longMonths[i] == id) {
                return 31;
            }
        }
        for (int i = 0; i < shortMonths.length; i++) {
            if (shortMonths[i] == id) {
                return 30;
            }
        }
        if (FEBRUARY == id) {
            return 29;
        }
        throw new IllegalStateException("Unknown month ???");
    }

    public void updateUI() {
        super.updateUI();
        setUI(LookAndFeel.getLFUI(this));
    }

    public String getUIKey() {
        String s;
        // Stores the default key in the inherited uiKey only when none is set, so a key assigned
        // earlier is kept.
        if (super.uiKey == null) {
            s = "AnnualViewUI";
            super.uiKey = "AnnualViewUI";
        } else {
            s = super.uiKey;
        }
        return s;
    }

    public void fireActionPerformed() {
        // event type 5 signals a click
        KActionListener listener = this.listener;
        if (listener != null) {
            listener.releasedShort(new KAction(this, 5));
        }
    }

    public void setKActionListener(KActionListener listener) {
        this.listener = listener;
    }

    public boolean playTickAt(int x, int y) {
        // Returns true for every position.
        return true;
    }
}
