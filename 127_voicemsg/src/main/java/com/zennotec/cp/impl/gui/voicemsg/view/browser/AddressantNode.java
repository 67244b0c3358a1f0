/*
 * Represents one addressant, identified by its index in a VoiceMessageControl, as a tree node
 * whose children are MessageNode entries. filterNodes splits those children by their delete mark,
 * and the sub-item and marked-for-delete views are built from it. Cell components are built per
 * column, and unread and total counts are queried live from the control on each call. Sorting by
 * name always puts the node with index 0 ahead of any other node.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.browser;

import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.voicemsg.VoiceMessageControl;
import com.zennotec.cp.sys.utils.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Voice Message Applications Tree Node, contains list of Messages.
 */
public class AddressantNode extends TreeNodeImpl implements Comparable
{
    /**
     * A shared zero-length array, returned when no children list exists so that callers never
     * receive null.
     */
    private static final TreeNode[] EMPTY_CHILDREN_ARRAY = new TreeNode[] {};

    // columns
    private static final int COUNT_COLUMN = 1;
    private static final int NAME_COLUMN = 0;

    /**
     * Position of this addressant in the control; it is used for the count queries, and the value
     * 0 marks the 'All' node.
     */
    private final int index;
    private final VoiceMessageControl control;

    public AddressantNode(VoiceMessageControl control, int index, String name)
    {
        super(name);
        this.index = index;
        this.control = control;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Lists only the children not marked for delete, so hasSubItems turns false once every message
     * is marked.
     */
    public TreeNode[] getSubItems()
    {
        return filterNodes(false);
    }

    public TreeNode[] getChildrenMarkedForDelete()
    {
        return filterNodes(true);
    }

    public boolean hasSubItems()
    {
        return getSubItems().length > 0;
    }

    @Override
    public KScrollableComponent getListCellComponent(int column)
    {
        if (column == NAME_COLUMN)
        {
            // The name is drawn flagged whenever the control reports at least one unread message
            // for this index.
            return new NamePanel(super.name, control.getUnreadMsgCount(index) > 0);
        }
        else if (column == COUNT_COLUMN)
        {
            int messagesCount = getMessagesCount();
            // The arrow icon appears only for a positive total, so a count of 0 shows the number
            // alone.
            return new CountPanel(messagesCount, messagesCount > 0);
        }
        else
        {
            throw new IllegalArgumentException("Unexpected column index: " + column);
        }
    }

    public int compareColumns(int column, TreeNodeImpl secondNode)
    {
        AddressantNode other = (AddressantNode)secondNode;
        if (column == NAME_COLUMN)
        {
            return compareNameTo(other);
        }
        else if (column == COUNT_COLUMN)
        {
            // Difference of total counts; for example, 5 against 3 gives 2, which places this node
            // after the other.
            return getMessagesCount() - ((AddressantNode)secondNode).getMessagesCount();
        }
        else
        {
            throw new IllegalArgumentException("Unexpected column index: " + column);
        }
    }

    protected int getMessagesCount()
    {
        return control.getTotalMsgCount(index);
    }

    /**
     * Clears the delete mark on every child, casting each one to MessageNode.
     */
    public void resetMarkedMessages()
    {
        for (Iterator i = super.children.iterator(); i.hasNext();)
        {
            MessageNode node = (MessageNode)i.next();
            node.resetMark();
        }
    }

    /**
     * 'All' items must always appear on top.
     */
    private int compareNameTo(AddressantNode other)
    {
        // The first branch tests this node, so an 'All' node returns -1 before the other node is
        // checked.
        if (isAll())
        {
            return -1;
        }
        else if (other.isAll())
        {
            return 1;
        }
        else
        {
            return super.name.compareTo(((TreeNodeImpl)other).name);
        }
    }

    private boolean isAll()
    {
        return index == 0;
    }

    /**
     * Builds a fresh array on each call and keeps child order; for children A (marked), B and C,
     * passing false yields [B, C] and passing true yields [A].
     */
    private TreeNode[] filterNodes(boolean markedForDelete)
    {
        if (super.children == null)
        {
            return EMPTY_CHILDREN_ARRAY;
        }
        List result = new ArrayList();
        for (Iterator i = super.children.iterator(); i.hasNext();)
        {
            MessageNode child = (MessageNode)i.next();
            if (child.isMarkedForDelete() == markedForDelete)
            {
                result.add(child);
            }
        }
        return (TreeNode[])result.toArray(new TreeNode[result.size()]);
    }

    /**
     * Natural ordering matches the name-column ordering, including the 'All'-first rule.
     */
    public int compareTo(Object o)
    {
        return compareNameTo((AddressantNode)o);
    }
}
