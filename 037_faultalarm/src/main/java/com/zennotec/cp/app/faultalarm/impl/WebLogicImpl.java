/*
 * Adapts the application's fault-alarm messages for the web interface. It converts each message to
 * a WebMessage in reverse order and notifies a single registered listener on change. The
 * application calls notifyForChange, and the web side registers its listener and reads the
 * converted list.
 */
package com.zennotec.cp.app.faultalarm.impl;

import com.zennotec.cp.app.faultalarm.FAMMessage;
import com.zennotec.cp.app.faultalarm.web.WebChangeListener;
import com.zennotec.cp.app.faultalarm.web.WebLogic;
import com.zennotec.cp.app.faultalarm.web.WebMessage;

import java.util.Vector;

public class WebLogicImpl implements WebLogic
{
    private FAMApplicationImpl wrapper;
    private WebChangeListener listener;
    
    WebLogicImpl(FAMApplicationImpl wrapper)
    {
        this.wrapper = wrapper;
    }
    
    /**
     * Only one listener is held; adding another replaces the first.
     */
    public void addChangeListener(WebChangeListener chListener)
    {
        listener = chListener;
    }

    public void removeChangeListener(WebChangeListener chListener)
    {
        // Clears the current listener whatever argument is passed.
        listener = null;
    }
    
    void notifyForChange()
    {
        if (listener != null)
            listener.changeOccured();
    }

    //-----------------------------
    // WebLogic interface
    //-----------------------------
    
    public Vector getMessages()
    {
        Vector famMsgs = wrapper.getMessages();
        Vector res = new Vector();
        for (int i = 0; i < famMsgs.size(); i++)
        {
            // Inserting at index 0 reverses the order: messages a, b, c become c, b, a.
            res.add(0, getWebMessage((FAMMessage)famMsgs.elementAt(i)));
        }
        return res;
    }
    
    private WebMessage getWebMessage(FAMMessage msg)
    {
        // Text may be null for channels with data type 1; the times are passed as cause,
        // eliminate, ack.
        return new WebMessage(msg.getChannelID(), msg.getMessageText(),
                              msg.getCauseTime(), msg.getEliminateTime(),
                              msg.getAckTime());
    }
}
