package com.zennotec.cp.app.faultalarm.web;

/**
 * Holds one alarm as reported to web clients. Fields are set once in the constructor and never
 * changed, and its state is read from which times are zero.
 */
public class WebMessage
{
    private String message;
    private int channelId;
    /**
     * Zero here means the time was not supplied.
     */
    private long causeTime = 0;
    private long eliminateTime = 0;
    private long ackTime = 0;
        
    /**
     *  Class constructor.
     *
     *  @param channelId the channel that has generated the alarm.
     *  @param message the message associated with this alarm.
     *  @param causeTime the time the alarm was generated.
     *  @param eliminateTime the time the alarm was eliminated. If this value is 0, then the
     *         alarm is current.
     *  @param ackTime the time the alarm was acknowledged. If this value is 0, then the alarm
     *         is not acknowledged.
     */
    public WebMessage( int channelId, String message, long causeTime, long eliminateTime, long ackTime )
    {
        this.channelId = channelId;
        this.message = message;
        this.causeTime = causeTime;
        this.eliminateTime = eliminateTime;
        this.ackTime = ackTime;
    }
    
    /**
     *  Indicate if the alarm is current or not.
     *
     *  @return true if the alarm is current, false otherwise.
     */
    public boolean isCurrent(   )
    {
        // A zero eliminate time is the only sign the alarm is current, so a real elimination must
        // never be recorded as 0.
        return eliminateTime == 0;
    }
    
    /**
     *  Indicate if the alarm has been acknowledged or not.
     *
     *  @return true if the alarm has been acknowledged, false otherwise.
     */
    public boolean isAcknowledged(   )
    {
        // Acknowledgement is likewise encoded as a nonzero time; an acknowledged and still current
        // alarm has ackTime set and eliminateTime 0.
        return ackTime != 0;
    }
    
    /**
     *  Obtain the time the alarm was caused.
     */
    public long getCauseTime(   )
    {
        return causeTime;
    }
    
    /**
     *  Obtain the eliminate time. If this value is 0, then the
     *  alarm has not yet been eliminated.
     */
    public long getEliminateTime(   )
    {
        return eliminateTime;
    }
    
    /**
     *  Obtain the acknowledge time. If this value is 0, then the alarm
     *  has not yet been acknowledged.
     */
    public long getAcknowledgeTime(   )
    {
        return ackTime;
    }
    
    /**
     *  Obtain the message associated with this alarm.
     */
    public String getMessage(   )
    {
        return message;
    }
    
    /**
     *  Obtain the ID of the channel that generated this alarm.
     */
    public int getChannelId(   )
    {
        return channelId;
    }
}
