package com.zennotec.cp.impl.app.web.intercom;

import java.util.Vector;

/**
 * Holds a group name and an ordered list of receiver IDs. Duplicates are allowed on insert and
 * only detected by hasDuplicateReceivers.
 */
public class Group
{
    private String name = null;
    private Vector receivers = null;

    public Group ()
    {
        receivers = new Vector();
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void addReceiver(String receiverID)
    {
        receivers.addElement(receiverID);
    }

    public void removeReceiverAt(int index)
    {
        // Later entries shift down by one, so any stored index past this position becomes stale.
        receivers.removeElementAt(index);
    }

    public void setReceiverAt(int index, String receiverID)
    {
        receivers.setElementAt(receiverID, index);
    }

    public String getReceiverAt(int index)
    {
        return (String)receivers.elementAt(index);
    }

    public int getReceiverCount()
    {
        return receivers.size();
    }

    /**
     * Returns the index in panelList of the first panel that is not already a receiver. With no
     * receivers it returns 0 without checking panelList, even when panelList is empty. With panels
     * [A, B, C] and receivers [A, C] it returns 1, and with receivers [A, B, C] it returns -1.
     */
    public int getNextFreeReceiver(Vector panelList)
    {
        // return 0 means there is no receivers.
        // return index of the panelList means there is found a free receiver.
        // return -1 means there is no more free receiver.

        //if there is no receivers, return the first panel of the panelList
        if (receivers.size() == 0)
        {
            return 0;
        }
        else
        {
            String id = null;

            // if there are receivers, go through the panelList to find a free receiver
            for (int i=0;i<panelList.size();i++)
            {
                id = (String)panelList.elementAt(i);
                // The Vector.indexOf lookup compares with equals, so IDs match by string content,
                // not by reference.
                int index = receivers.indexOf(id);
                if (index == -1)
                {
                    return i;
                }
            }

            // there is no more free receiver.
            return -1;
        }
    }

    /**
     * For each receiver this searches only the later positions, so each pair of entries is checked
     * once. An empty or single-entry group gives false.
     */
    public boolean hasDuplicateReceivers()
    {
        String id = null;
        for (int i=0;i<receivers.size();i++)
        {
            id = (String)receivers.elementAt(i);
            // If i is the last index, i+1 equals size() and indexOf returns -1 without throwing.
            int index = receivers.indexOf(id, i+1);
            if (index != -1)
            {
                return true;
            }
        }
        return false;
    }
}
