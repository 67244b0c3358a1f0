/*
 * Read-only view of a logged channel: id, name, unit, subchannels, and registration of
 * ChannelListener callbacks.
 */
package com.zennotec.cp.app.datalogger.data;

public interface LogChannel
{
    public static final int DEFAULT_WINDOW_SIZE_IN_SECONDS = 888;
    
    public int getId();
    public String getName();
    public String getUnit();
    public LogSubChannel[] getSubChannels();
    
    public void addChannelListener(ChannelListener listener);
    public void removeChannelListener(ChannelListener listener);
}
