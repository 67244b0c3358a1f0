/*
 * Represents one VoiceMessage as a tree node under an AddressantNode, named by the message's
 * formatted timestamp. The name cell is flagged as unread according to the parent addressant's
 * index. The duration cell is a DurationPanel showing mm:ss, and it carries the shared delete
 * handler. The markedForDelete flag set here is what the parent's filterNodes uses to split its
 * children.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.browser;

import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.voicemsg.VoiceMessage;
import com.zennotec.cp.sys.utils.DateUtils;

import java.text.MessageFormat;

/**
 * Voice Message  Tree Node, contains the timestamp of the message. Semantically
 * equal to the {@link com.zennotec.cp.app.voicemsg.VoiceMessage}.
 * 
 */
public class MessageNode extends TreeNodeImpl
{
    // columns
    public static final int NAME_COLUMN = 0;
    public static final int DURATION_COLUMN = 1;

    /**
     * Pads both fields to two digits; for example, 0 minutes and 5 seconds give "00:05".
     */
    private static final String DURATION_FORMAT = "{0,number,00}:{1,number,00}";

    private final int index;
    private final VoiceMessage message;
    private boolean markedForDelete;
    private DeleteMessageHandler deleteHandler;

    public MessageNode(int index, VoiceMessage message, DeleteMessageHandler deleteHandler)
    {
        // The name must be computed before the super call, so a static helper formats it.
        super(getTimestamp(message.getTimestamp()));
        this.deleteHandler = deleteHandler;
        this.index = index;
        this.message = message;
    }

    @Override
    public KScrollableComponent getListCellComponent(int column)
    {
        if (column == NAME_COLUMN)
        {
            // The parent is cast to AddressantNode, because read state is looked up per addressant
            // index.
            AddressantNode addressant = (AddressantNode)super.parent;
            boolean isRead = message.isRead(addressant.getIndex());
            return new NamePanel(super.name, !isRead);
        }
        else if (column == DURATION_COLUMN)
        {
            return new DurationPanel(index, getDurationValue(), deleteHandler);
        }
        else
        {
            throw new IllegalArgumentException("Unexpected column index: " + column);
        }
    }

    public int getIndex()
    {
        return index;
    }

    public int compareColumns(int column, TreeNodeImpl secondNode)
    {
        if (column == NAME_COLUMN)
        {
            // Compares the formatted timestamp strings as text.
            return super.name.compareTo(secondNode.name);
        }
        else if (column == DURATION_COLUMN)
        {
            // The difference of message lengths is narrowed to int to serve as the comparison
            // result.
            return (int)(message.getLength() - ((MessageNode)secondNode).message.getLength());
        }
        else
        {
            throw new IllegalArgumentException("Unexpected column index: " + column);
        }
    }

    private String getDurationValue()
    {
        // The length is divided by 1000 into whole seconds, dropping the remainder; for example,
        // 125400 gives 125 s, which is 2 min 5 s, shown as "02:05".
        long secondsValue = message.getLength() / 1000;
        Long minutes = new Long(secondsValue / 60);
        Long seconds = new Long(secondsValue % 60);
        return MessageFormat.format(DURATION_FORMAT, minutes, seconds);
    }

    private static String getTimestamp(long timestamp)
    {
        return DateUtils.getDateTimeStamp(timestamp, false);
    }

    public boolean isMarkedForDelete()
    {
        return markedForDelete;
    }

    /**
     * Together with markForDelete, toggles the flag that AddressantNode uses to filter its
     * children.
     */
    public void resetMark()
    {
        markedForDelete = false;
    }

    public void markForDelete()
    {
        markedForDelete = true;
    }
}
