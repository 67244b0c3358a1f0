package com.zennotec.cp.impl.gui.stimer.panels;

import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.stimer.ShortTimer;

/**
 * A list renderer for the Scenes that have timers.
 */
public class ScenesListRenderer extends KListRenderer
    {

    /** Column index of "start scene" check box. */
    public static final int START_SCENE_CHECKBOX = 1;

    /** Column index of "end scene" check box. */
    public static final int END_SCENE_CHECKBOX = 2;

    /** Action listener to use for created check boxes. */
    private final KActionListener actionListener;

    /**
     * Construct a scenes list renderer. Each created check-box will use the same action listener.
     *
     * @param actionListener
     *            the action listener for the check-boxes.
     */
    public ScenesListRenderer(KActionListener actionListener)
        {
        this.actionListener = actionListener;
        }

    /**
     * Create a component for the element and column: a label for the name column, a check box
     * otherwise.
     *
     * @param list
     *            the list being rendered.
     * @param element
     *            the element to render a component for.
     * @param column
     *            the column index to render a component for.
     * @return the component ready for display in the specified column.
     */
    public KScrollableComponent getCellComponent(KList list, Object element, int column)
        {
        // Elements are assumed to be ShortTimer; anything else throws ClassCastException.
        ShortTimer timer = (ShortTimer)element;
        // Column 0 is the name; the column constants below must stay 1 and 2 to match
        // ScenesPanel's header order.
        if (column == 0)
            {
            // Timer's name component
            return new KLabel(timer.getName());
            }
        else
            {
            // Start/End scene checkbox
            KCheckBox checkBox = new KCheckBox();
            checkBox.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
            checkBox.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
            if (column == START_SCENE_CHECKBOX)
                {
                checkBox.setChecked(timer.isStartSceneEnabled());
                }
            else if (column == END_SCENE_CHECKBOX)
                {
                checkBox.setChecked(timer.isEndSceneEnabled());
                }
            else
                {
                // Only three columns exist; a fourth column in the panel would trip this.
                throw new IllegalArgumentException("Illegal column index: " + column);
                }
            // One shared listener serves every check box, so it cannot tell which row or column
            // changed.
            checkBox.addKActionListener(actionListener);
            return checkBox;
            }
        }

    /**
     * Get the amount to inset each column from the edges.
     *
     * @return the column inset amount.
     */
    public int getInsetBetweenColumns()
        {
        // The same inset is used between all columns, taken from the left edge of the base insets.
        return super.COLUMN_INSETS.left;
        }

    }
