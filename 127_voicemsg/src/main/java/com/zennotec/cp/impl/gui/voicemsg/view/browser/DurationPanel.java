/*
 * Shows a message's formatted duration, with an icon-only delete button at the right. The button
 * stays hidden until setEditingEnable(true) is called. A short or long release of the button calls
 * the DeleteMessageHandler with this panel's message index. INDEX_COMPARATOR lets the panels be
 * ordered by that index.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.browser;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QBrush;

import java.util.Comparator;

/** 
 * The panel to contain duration of the {@link MessageNode}. Has a push button
 * that is visible only if the editing process is in progress.
 */
public class DurationPanel extends KPanel
{
    /**
     * Orders panels by ascending message index; for example, 3 against 7 gives −4.
     */
    public static final Comparator INDEX_COMPARATOR = new Comparator()
    {
        public int compare(Object arg0, Object arg1)
        {
            return ((DurationPanel)arg0).messageIndex - ((DurationPanel)arg1).messageIndex;
        }
    };

    private final int ICON_SIZE = KUtils.is9Inch() ? 20 : 26;
    private final int BUTTON_H_PADDING = KUtils.is9Inch() ? 12 : 15;
    /**
     * The button covers the icon plus padding on both sides: 26 + 30 = 56, or 20 + 24 = 44 on
     * 9-inch screens.
     */
    private final int BUTTON_WIDTH = ICON_SIZE + 2 * BUTTON_H_PADDING;

    private KLabel label;
    private KPushButton deleteButton;

    /**
     * Package-private so that the comparator and the button listener can read it directly.
     */
    final int messageIndex;
    DeleteMessageHandler deleteHandler;

    public DurationPanel(int messageIndex, String value, DeleteMessageHandler deleteHandler)
    {
        this.messageIndex = messageIndex;
        this.deleteHandler = deleteHandler;

        label = new KLabel(value);
        label.setForeground(KSkinManager.getColor("SelectionList", "Foreground"));
        add(label);

        // The button has no text and no background brushes, so only its icon is drawn.
        deleteButton = new KPushButton((String)null, false);
        deleteButton.setBackgroundBrush(QBrush.NoBrush);
        deleteButton.setDisabledBackgroundBrush(QBrush.NoBrush);
        deleteButton.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        deleteButton.setSize(BUTTON_WIDTH, ICON_SIZE);
        deleteButton.setIcon(KSkinManager.getImage("08", "003"));
        addButtonListener();
        // Hidden at first; only setEditingEnable shows it.
        deleteButton.setVisible(false);
        add(deleteButton);
    }

    @Override
    protected void release()
    {
        label = null;
        deleteHandler = null;
        super.release();
    }

    public void setHighlighted(boolean isHighlighted)
    {
        label.setHighlighted(isHighlighted);
        deleteButton.setHighlighted(isHighlighted);
        super.setHighlighted(isHighlighted);
    }

    public int getMessageIndex()
    {
        return messageIndex;
    }

    /**
     * Changes only the button's visibility; the label and handler are left unchanged.
     */
    public void setEditingEnable(boolean isEnabled)
    {
        deleteButton.setVisible(isEnabled);
    }

    public void setWidth(double width)
    {
        super.setWidth(width);
        // Pins the button to the right edge and gives the label the rest; for example, a width of
        // 300 puts the button at x = 244 on a non-9-inch screen.
        double buttonX = width - BUTTON_WIDTH;
        label.setWidth(buttonX);
        deleteButton.setPos(buttonX, 0);
    }

    public void setHeight(double height)
    {
        super.setHeight(height);
        label.setHeight(height);
        deleteButton.setHeight(height);
    }

    private void addButtonListener()
    {
        deleteButton.addKActionListener(new KActionAdapter()
        {
            @Override
            public void releasedLong(KAction action)
            {
                // same action
                releasedShort(action);
            }

            @Override
            public void releasedShort(KAction action)
            {
                // Passes the stored message index, leaving the handler to decide what deletion
                // means.
                deleteHandler.deleteMessage(messageIndex);
            }
        });
    }
}
