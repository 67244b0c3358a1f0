/*
 * Models one fault-alarm event: when it was caused, acknowledged and eliminated, with 0 meaning
 * that step has not happened. Its level and visible text are not stored but resolved through the
 * owning application's channel on each call. Acknowledging and eliminating each happen at most
 * once; acknowledging reports back to the application, and eliminating removes any banner
 * notification attached through setNotificationId. cloneFAMMessageForExport makes a snapshot for
 * background work.
 */
package com.zennotec.cp.app.faultalarm;

import com.zennotec.cp.app.faultalarm.impl.Logger;
import com.zennotec.cp.app.notification.NotificationCenter;

public class FAMMessage
{
    private String messageText;
    private String details;
    /**
     * Epoch milliseconds; a value of 0 means "not yet". isCurrent, isOld and isAcknowledged all
     * rely on this.
     */
    private long causeTime = 0;
    private long ackTime = 0;
    private long eliminateTime = 0;
    private int channelId;
    private FAMApplication logic;
    /**
     * Set only through setNotificationId. notifCenter being non-null marks a notification that can
     * still be removed.
     */
    private int notifId;
    private int notifCategoryId;
    private NotificationCenter notifCenter;
    
    /**
     * Used only by cloneFAMMessageForExport, which fills the fields directly.
     */
    private FAMMessage()
    {
    }
    
    public FAMMessage(int channelId, String message, String details, FAMApplication logic)
    {
        this.logic = logic;
        messageText = message;
        this.channelId = channelId;
        this.details = details;
        // A new message is caused now and is neither acknowledged nor eliminated.
        causeTime = System.currentTimeMillis();
    }
    
    /**
     * Restores a message with stored times; passing 0 keeps that step open.
     */
    public FAMMessage(int channelId, String message, String details, long causeTime, long ackTime, long eliminateTime, FAMApplication logic)
    {
        this.logic = logic;
        messageText = message;
        this.channelId = channelId;
        this.details = details;
        
        this.causeTime = causeTime;
        this.ackTime = ackTime;
        this.eliminateTime = eliminateTime;
    }
    
    /**
     * Returns the type of the message - Hint/Alarm/Fault
     * The type of the message is defined by the type of the channel
     * @return 
     */
    public int getType()
    {
        // The level is read from the channel on each call, so it follows the channel's current
        // configuration.
        FAMChannel chnl = logic.getChannel(channelId);
        return chnl.getType();
    }
    
    public int getChannelID()
    {
        return channelId;
    }
    
    public long getCauseTime()
    {
        return causeTime;
    }
    
    public long getAckTime()
    {
        return ackTime;
    }
    
    public long getEliminateTime()
    {
        return eliminateTime;
    }
    
    public String getMessageText()
    {
        FAMChannel chnl = logic.getChannel(channelId);
        // Channels with data type 1 hide the message's own text and return null; FAMEmailSender
        // then substitutes the channel's default message.
        if (chnl.getDataType() == 1)
            return null;
        else
            return messageText;
    }
    
    public String getDetails() {
        return details;
    }
    
    public boolean isCurrent()
    {
        return eliminateTime == 0;
    }
    
    public boolean isOld()
    {
        // Old means both eliminated and acknowledged. An eliminated but unacknowledged message is
        // neither current nor old.
        return (eliminateTime != 0) && (ackTime != 0);
    }
    
    public boolean isAcknowledged()
    {
        return ackTime != 0;
    }
    
    public void acknowledge()
    {
        // Repeated calls keep the first time and do not notify the application again.
        if (ackTime != 0)
        {
            return;
        }
        
        Logger.debug("Messages for channel: " + channelId + " acknowledged!");
        this.ackTime = System.currentTimeMillis();
        logic.sendMessageAcknowledgedDPs(this);
    }
    
    public void eliminate()
    {
        if (eliminateTime != 0)
        {
            return;
        }
        
        Logger.debug("Messages for channel: " + channelId + " cause eliminated!");
        eliminateTime = System.currentTimeMillis();
        // An eliminated message drops its banner notification as well.
        removeNotification();
    }
    
    public FAMMessage cloneFAMMessageForExport()
    {
        // The notification id, category and center are not copied, so removeNotification on the
        // clone does nothing.
        FAMMessage res = new FAMMessage();
        res.messageText = this.messageText;
        res.details = this.details;
        res.causeTime = this.causeTime;
        res.ackTime = this.ackTime;
        res.eliminateTime = this.eliminateTime;
        res.channelId = this.channelId;
        res.logic = this.logic;
        return res;
    }
    
    public void setNotificationId(int notifId, int categoryId, NotificationCenter notifCenter) {
        this.notifId = notifId;
        this.notifCategoryId = categoryId;
        this.notifCenter = notifCenter;
    }
    
    public int getNotificationId() {
        return notifId;
    }
    
    public void removeNotification() {
        if (notifCenter != null) {
            notifCenter.removeNotification(notifCategoryId, notifId);
            // Clearing the center makes later calls, such as a second eliminate path, no-ops.
            notifCenter = null;
        }
    }
}
