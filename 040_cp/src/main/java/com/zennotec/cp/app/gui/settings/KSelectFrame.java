package com.zennotec.cp.app.gui.settings;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KSelectBox;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Color;

/**
 * KSelectFrame.
 * 
 * <pre>
 * Technical note: This componennt assumes, that you use it only inside the 
 *                 given widht
 * </pre>
 */
public class KSelectFrame extends KPanel {

    /** The headline. */
    protected KLabel headline;

    /** The fields. */
    protected KSelectBox select;

    /** The selected index. */
    protected int index = -1;

    /**
     * Creates a new KSelectFrame object.
     */
    public KSelectFrame() {
        // Fixed layout inside 191x75: headline in rows 0-24, select box in rows 26-74.
        super(null, "Select frame");

        setSize(191, 75);

        headline = new KLabel();
        headline.setBounds(0, 0, getWidth(), 25);
        headline.setHorizontalAlignment(10);
        headline.setHorizontalTextPosition(10);
        headline.setText("Value: ");
        Color color = LookAndFeel.getLFColor("SpinButton", "Headline Color");
        headline.setForeground(color);
        add(headline);

        select = new KSelectBox("");
        select.setBounds(0, 26, 191, 49);
        add(select);
    }

    /**
     * Set selection entries.
     * 
     * @param entries as string array
     */
    public void setSelectionEntries(String[] entries) {
        // Old entries are always cleared, so a null array just leaves the box empty; a non-empty
        // array selects its first entry.
        select.clear();
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length; i++) {
            select.addEntry(entries[i]);
        }
        if (entries.length > 0) {
            select.select(0);
        }
    }

    /**
     * Sets the headline string.
     * 
     * @param aHeadline the new headline
     */
    public void setHeadline(String aHeadline) {
        headline.setText(aHeadline);
    }

    /**
     * Set the selected index
     * 
     * @param value the selected index
     */
    public void setSelectedIndex(int value) {
        // The index stored here is the baseline isModified compares the current selection against;
        // before the first call it is -1, so any selection counts as modified.
        index = value;
        select.select(value);
    }

    /**
     * Get the selected index
     * 
     * @return index
     */
    public int getSelectedIndex() {
        return select.getSelectedIndex();
    }

    /**
     * Returns true if something is modified.
     * 
     * @return true if something is modified
     */
    public boolean isModified() {
        return (index != select.getSelectedIndex());
    }

    /**
     * Compares the specified SelectBox.
     * 
     * @param eventSource the given SelectBox
     * 
     * @return true if they are the same
     */
    public boolean compareSelectBox(KSelectBox eventSource) {
        // Identity comparison, meant for telling which box fired a change event.
        if (select == eventSource) {
            return true;
        }
        return false;
    }

    /**
     * Adds the select change listener.
     * 
     * @param aListener the a listener
     */
    public void addSelectChangeListener(ChangeListener aListener) {
        select.addSelectChangeListener(aListener);
    }
}
